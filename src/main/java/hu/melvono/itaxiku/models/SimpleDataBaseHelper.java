/*
 * Stores a local list of address strings in a one-table SQLite database managed through
 * SQLiteOpenHelper. The table is created on first use and dropped and rebuilt on a version change.
 * Each add, delete or read opens the database, runs one statement and closes it again, so no
 * connection outlives a call. Duplicates are allowed because the address column has no unique
 * constraint.
 */
package hu.melvono.itaxiku.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.melvono.itaxiku.util.SpecLogger;

import java.util.ArrayList;

public class SimpleDataBaseHelper extends SQLiteOpenHelper{

	/**
	 * Raising this number makes onUpgrade drop the table, erasing every stored address.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "addresses2_db.db";
	public final static SpecLogger logger = new SpecLogger("SimpleDataBaseHelper");

	public SimpleDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		logger.showLog("Database Constructor is done.");
	}
	
	/* 
	 * Tables and entry names.
	 */

	public static final String TABLE_ADDRESSES = "table_simple_addresses";
	public static final String _ID = "_id";
	/**
	 * getAllAddresses reads this as column index 1, so it must stay the second column after _id.
	 */
	public static final String _ADDRESS = "_address";

	/*
	 * Database creation sql statements
	 */
	
	private static final String DATABASE_CREATE = 
			"create table " + TABLE_ADDRESSES +  "(" 
			+ _ID + " integer primary key autoincrement, " 
			+ _ADDRESS + " text not null" + ");";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		logger.showLog("Addresses Database Created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logger.showLog("Updateing databas!");
		// Drops rather than migrates, so all saved rows are lost before onCreate rebuilds an empty
		// table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESSES);
		logger.showLog("Old Database deleted!");
		onCreate(db);
		logger.showLog("New Database created!");
	}
	
	/*
	 * The address operations: add, delete and get.
	 */
	
	public void addAddress(String address){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(_ADDRESS, address);
		
		// The result of insert is ignored, so a failed insert is still logged as inserted.
		db.insert(TABLE_ADDRESSES, null, values);
		db.close();
		
		logger.showLog("Address was inserted into the Database: " + address);
	}
	
	public void deleteAddress(String address){
		// Matching uses LIKE with a bound argument, so % and _ inside the address act as
		// wildcards, ASCII letters match regardless of case, and every matching row, duplicates
		// included, is removed.
		String delete_statement = "DELETE FROM " + TABLE_ADDRESSES + " WHERE " + _ADDRESS + " like ?;";
		
		logger.showLog("DELETE STATEMENT: " + delete_statement);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL(delete_statement, new Object[] { address });
		db.close();
	}
	
	public void deleteAllAddress(){
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes all rows but keeps the table.
		db.delete(TABLE_ADDRESSES, null, null);
		db.close();
	}
	
	public ArrayList<String> getAllAddresses(){
		ArrayList<String> addressesList = new ArrayList<String>();
		
		String address;
		
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ADDRESSES;

		// A writable handle is opened although the method only reads.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// _ID = 0
				
				address = cursor.getString(1);
											
				// Adding address to list
				addressesList.add(address);
				
			} while (cursor.moveToNext());
		}
		
		// return address list
		cursor.close();
		db.close();
		return addressesList;
	}
}
