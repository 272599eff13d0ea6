/*
 * Builds one table keyed by order id, with the COLUMNS names as text columns and a final integer
 * is_airport column. addPreorder pairs its arguments with COLUMNS by position, so both lists must
 * keep the same order. activateOrder later changes one column of an existing row. Each method
 * opens and closes its own writable database.
 */
package hu.melvono.itaxiku.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.melvono.itaxiku.util.SpecLogger;

/**
 * The pre-orders sent from this device, one row each, with the columns of Order.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising it makes onUpgrade drop and rebuild the table, so every stored pre-order is lost.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "preorders_db.db";
	public final static SpecLogger logger = new SpecLogger("DataBaseHelper");

	public static final String TABLE_PREORDERS = "table_preorders";
	public static final String _ORDER_ID = "order_id";
	public static final String _ACCEPTED = "accepted";

	/*
	 * The columns after the order id, in addPreorder's order.
	 */
	private static final String[] COLUMNS = { "address", "lat", "lng", "order_date", "order_time", _ACCEPTED, "time_of_save",
			"number_of_passangers", "aircondition", "wagon", "ring", "pay_mode", "itaxi_id", "plate", "car_type", "car_color",
			"driver_name", "address_from_airport", "arrival_datetime", "aircraft_number", "arrival_airport", "depatures_airport",
			"baggage", "table_text", "type" };

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The result has the form: create table table_preorders(order_id text primary key, address
		// text, …, type text, is_airport integer);
		StringBuilder create = new StringBuilder("create table " + TABLE_PREORDERS + "(" + _ORDER_ID + " text primary key");
		for (String column : COLUMNS)
			create.append(", ").append(column).append(" text");
		// Added outside COLUMNS because it is the only integer column.
		create.append(", is_airport integer);");
		db.execSQL(create.toString());
		logger.showLog("Preorders Database Created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: the old rows are discarded whatever oldVersion is.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREORDERS);
		onCreate(db);
	}

	public void addPreorder(String order_id, String address, String lat, String lng, String order_date, String order_time,
			String accepted, String time_of_save, String number_of_passangers, String aircondition, String wagon, String ring,
			String pay_mode, String itaxi_id, String plate, String car_type, String car_color, String driver_name,
			String address_from_airport, String arrival_datetime, String aircraft_number, String arrival_airport,
			String depatures_airport, String baggage, String table_text, String type, int is_airport) {
		// Must match COLUMNS index for index. For example, values[5] is accepted and is stored
		// under COLUMNS[5]. A swap here would put data under the wrong column with no error.
		String[] values = { address, lat, lng, order_date, order_time, accepted, time_of_save, number_of_passangers, aircondition,
				wagon, ring, pay_mode, itaxi_id, plate, car_type, car_color, driver_name, address_from_airport, arrival_datetime,
				aircraft_number, arrival_airport, depatures_airport, baggage, table_text, type };
		ContentValues row = new ContentValues();
		row.put(_ORDER_ID, order_id);
		for (int i = 0; i < COLUMNS.length; i++)
			row.put(COLUMNS[i], values[i]);
		row.put("is_airport", is_airport);
		SQLiteDatabase db = getWritableDatabase();
		// CONFLICT_REPLACE removes any row with the same order_id before inserting, so saving an
		// order twice leaves one row.
		db.insertWithOnConflict(TABLE_PREORDERS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
		logger.showLog("Preorder was inserted into the Database: " + order_id);
	}

	/**
	 * Marks the pre-order as accepted once a taxi has taken it.
	 */
	public void activateOrder(String order_id) {
		ContentValues row = new ContentValues();
		row.put(_ACCEPTED, "1");
		SQLiteDatabase db = getWritableDatabase();
		// The id is bound as a parameter. An unknown id changes no rows and raises nothing.
		db.update(TABLE_PREORDERS, row, _ORDER_ID + " = ?", new String[] { order_id });
		db.close();
	}
}
