/*
 * Models one taxi order as the server's fields, kept as strings. The constructor copies its 31
 * arguments, turns the accepted flag from text into a boolean, and parses order_date and
 * order_time into a Date once. The public fields can also be read and written directly, bypassing
 * the getters and setters. The private airport, driver and status fields are read through getters,
 * and some of them have no setter. The parsed date is computed only in the constructor, so later
 * changes to the date or time strings do not affect it.
 */
package hu.melvono.itaxiku.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One instance per order record; most values stay as the server's raw strings, so callers parse
 * numbers such as lat, lng or number_of_passangers themselves.
 */
public class Order {

	public String order_id;
	public String user_id;
	public String address;
	public String lat;
	public String lng;
	public String order_date;
	public String order_time;
	public String time_of_save;
	public String number_of_passangers;
	public String aircondition;
	public String wagon;
	public String ring;
	public String pay_mode;
	public String itaxi_id;
	public String plate;
	public String car_type;
	public String car_color;
	/**
	 * Derived in the constructor from the accepted string and afterwards changed only through
	 * setAccepted or direct field access.
	 */
	public boolean accepted;
	
	/**
	 * Cached parse of order_date plus order_time; null when parsing failed, and it never follows
	 * later calls to setOrder_date or setOrder_time, only setOrderDate.
	 */
	private Date orderDate;
	private String driver_name;
	
	private String addres_from_airport;
	
	private String arrival_datetime;
	private String aircraft_number;
	private String arrival_airport;
	private String depatures_airport;
	private String baggage;
	private String table_text;
	private String type;
	private int is_airport;
	
	/**
	 * preorder, lemondott and phone have getters but no setters, so they keep their constructor
	 * values.
	 */
	private String preorder;
	private String lemondott;
	
	private String phone;

	/**
	 * The arguments are positional and almost all are strings, so swapping two neighbours compiles
	 * silently; note that accepted sits between order_time and time_of_save, not next to the
	 * boolean field.
	 */
	public Order(String order_id, String user_id, String address, String lat,
			String lng, String order_date, String order_time, String accepted,
			String time_of_save, String number_of_passangers,
			String aircondition, String wagon, String ring, String pay_mode,
			String itaxi_id, String plate, String car_type, String car_color
			,String driver_name, String address_from_airport, String arrival_datetime, 
			String aircraft_number, String arrival_airport, String depatures_airport, String baggage, 
			String table_text, String type, int is_airport, String preorder,
			String lemondott, String phone) {
		super();
		this.order_id = order_id;
		this.user_id = user_id;
		this.address = address;
		this.lat = lat;
		this.lng = lng;
		this.order_date = order_date;
		this.order_time = order_time;
		this.time_of_save = time_of_save;
		this.number_of_passangers = number_of_passangers;
		this.aircondition = aircondition;
		this.wagon = wagon;
		this.ring = ring;
		this.pay_mode = pay_mode;
		this.itaxi_id = itaxi_id;
		this.plate = plate;
		this.car_type = car_type;
		this.car_color = car_color;
		// Any text other than exactly "0" counts as accepted, so "1", "2" or "" all give true; a
		// null accepted throws NullPointerException and the order is never built.
		this.accepted = !accepted.equals("0");
		this.driver_name = driver_name;
		
		this.addres_from_airport = address_from_airport;
		
		this.arrival_datetime = arrival_datetime;
		this.aircraft_number = aircraft_number;
		this.arrival_airport = arrival_airport;
		this.depatures_airport = depatures_airport;
		this.baggage = baggage;
		this.table_text = table_text;
		this.type = type;
		this.is_airport = is_airport;
		
		this.preorder = preorder;
		this.lemondott = lemondott;
		
		this.phone = phone;
		
		// String.valueOf turns a null order_date into the text "null", which then fails to parse
		// instead of throwing a NullPointerException here.
		String dateString = new StringBuilder(String.valueOf(order_date)).append(" ").append(order_time).toString();
		try {
			// The pattern needs date, space and time with seconds, so a time given without seconds
			// fails to parse; trailing text after the seconds is ignored by parse(String); the
			// device's default time zone is assumed.
			this.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString);
		} catch (ParseException e) {
			// A bad date does not stop construction; the order is still created with orderDate
			// left null, so getOrderDate callers must handle null.
			e.printStackTrace();
		} 
	}

	/**
	 * Returns the phone constructor argument; the getter name differs from the field.
	 */
	public String getDriverPhone() {
		return phone;
	}

	public String getLemondott() {
		return lemondott;
	}

	public String getPreorder() {
		return preorder;
	}

	public boolean isAccepted() {
		return accepted;
	}

	
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getAddress() {
		return address;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getOrder_date() {
		return order_date;
	}

	public String getOrder_time() {
		return order_time;
	}

	public String getTime_of_save() {
		return time_of_save;
	}

	public String getNumber_of_passangers() {
		return number_of_passangers;
	}

	public String getAircondition() {
		return aircondition;
	}

	public String getWagon() {
		return wagon;
	}

	public String getRing() {
		return ring;
	}

	public String getPay_mode() {
		return pay_mode;
	}

	public String getItaxi_id() {
		return itaxi_id;
	}

	public String getPlate() {
		return plate;
	}

	public String getCar_type() {
		return car_type;
	}

	public String getCar_color() {
		return car_color;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
	
	/**
	 * Updates only the string; orderDate keeps the value parsed at construction.
	 */
	public void setOrder_date(String order_date) {
		this.order_date = order_date;
	}
	
	/**
	 * Like setOrder_date, this does not re-parse orderDate.
	 */
	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public void setTime_of_save(String time_of_save) {
		this.time_of_save = time_of_save;
	}

	public void setNumber_of_passangers(String number_of_passangers) {
		this.number_of_passangers = number_of_passangers;
	}

	public void setAircondition(String aircondition) {
		this.aircondition = aircondition;
	}

	public void setWagon(String wagon) {
		this.wagon = wagon;
	}

	public void setRing(String ring) {
		this.ring = ring;
	}

	public void setPay_mode(String pay_mode) {
		this.pay_mode = pay_mode;
	}

	public void setItaxi_id(String itaxi_id) {
		this.itaxi_id = itaxi_id;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}
	
	public void setCar_type(String car_type) {
		this.car_type = car_type;
	}

	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}

	/**
	 * Null when the constructor could not parse the date and time strings.
	 */
	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public String getDriver_name() {
		return driver_name;
	}

	public void setDriver_name(String driver_name) {
		this.driver_name = driver_name;
	}

	public String getAddres_from_airport() {
		return addres_from_airport;
	}

	public void setAddres_from_airport(String addres_from_airport) {
		this.addres_from_airport = addres_from_airport;
	}

	public String getArrival_datetime() {
		return arrival_datetime;
	}

	public String getAircraft_number() {
		return aircraft_number;
	}

	public String getArrival_airport() {
		return arrival_airport;
	}

	public String getDepatures_airport() {
		return depatures_airport;
	}

	public String getBaggage() {
		return baggage;
	}

	public String getTable_text() {
		return table_text;
	}

	public String getType() {
		return type;
	}

	public int getIs_airport() {
		return is_airport;
	}

	public void setArrival_datetime(String arrival_datetime) {
		this.arrival_datetime = arrival_datetime;
	}

	public void setAircraft_number(String aircraft_number) {
		this.aircraft_number = aircraft_number;
	}

	public void setArrival_airport(String arrival_airport) {
		this.arrival_airport = arrival_airport;
	}

	public void setDepatures_airport(String depatures_airport) {
		this.depatures_airport = depatures_airport;
	}

	public void setBaggage(String baggage) {
		this.baggage = baggage;
	}

	public void setTable_text(String table_text) {
		this.table_text = table_text;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIs_airport(int is_airport) {
		this.is_airport = is_airport;
	}
	
}
