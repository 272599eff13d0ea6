/*
 * Holds process-wide mutable state as public static fields: the server endpoint URLs, default and
 * current coordinates, screen metrics and the values of the airport transfer forms. Every endpoint
 * is built by concatenation when the class loads, so reassigning API_BASE_URL afterwards leaves
 * the others on the old base. Any code can read or overwrite the fields without locking. Nothing
 * is persisted, so all values return to these initialisers when the process restarts.
 */
package hu.melvono.itaxiku.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

public class Global {
	
	public static String API_BASE_URL = "https://api.example/mobil_app/";

	// Connection and read timeout of the requests to the server, in ms.
	public static int HTTP_TIMEOUT = 15000;

	/**
	 * Some endpoints end in a query flag such as ?save, while others, like API_GET_ADDRESSES, end
	 * in "user_id=" and expect the caller to append the id.
	 */
	public static String API_DRIVER_POS = API_BASE_URL + "userposition.php?save";
	
	public static String API_REG = API_BASE_URL + "userreg.php?reg";
	
	public static String API_PIN_ACTIVATION = API_BASE_URL + "validation.php?valid";
	
	public static String API_LOGIN = API_BASE_URL + "userlogin.php?login";
	
	public static String API_GET_ADDRESSES = API_BASE_URL + "cimek.php?user_id=";
	
	public static String API_ADD_ADDRESS = API_BASE_URL + "cimreg.php?reg";
	
	public static String API_SEND_ORDER = API_BASE_URL + "order_dev.php?order";
	
	public static String API_CHECK_ORDER = API_BASE_URL + "chkorder.php?chkorder";
	
	public static String API_GET_ADDRESS_BY_LOC = API_BASE_URL + "getaddress.php";
	
	public static String API_GET_LOCATION_BYADD = API_BASE_URL + "getaddresscordinate.php";
	
	public static String API_CHECK_LOCATION = API_BASE_URL + "addresscount.php";
	
	public static String API_CHECK_LOCATION_HUNGARY = API_BASE_URL + "addresscount_hungary.php";
	
	public static String API_SAVE_PROFILE = API_BASE_URL + "saveprofile.php";
	
	public static String API_GET_PROFILE = API_BASE_URL +  "getuserprofil.php?uprof";
	
	public static String API_CANCEL_ORDER = API_BASE_URL + "ordercancelafterorder.php";
	
	public static String API_CANCEL_ORDER_UNDER = API_BASE_URL + "ordercancelfromunder.php";
	
	public static String API_CLOSE_ORDER_UNDER = API_BASE_URL + "closeorder.php";
	
	public static String API_RATE_ORDER = API_BASE_URL + "rate.php";
	
	public static String API_GETFEE = API_BASE_URL + "getfee.php";
	
	public static String API_GET_TAXI_DISTANCE = API_BASE_URL + "getdriverdistance.php";
	
	public static String API_NEW_PASS = API_BASE_URL + "usernewpassword.php?newp";
	
	public static String API_SEND_SMS_AGAIN = API_BASE_URL + "getcode.php?recode";
	
	/**
	 * Ends with "uid=", so the user id must be appended to form the request URL.
	 */
	public static String API_GET_PREORDERS = API_BASE_URL + "getpreorder.php?uid=";
	
	public static String API_GET_ORDERS = API_BASE_URL + "getnormalorder.php?uid=";
	
	public static String API_DELETE_ORDER = API_BASE_URL + "deleteorderitem.php?delo";
	
	/**
	 * Coordinates are kept as decimal strings; lat and lng and userLat and userLng start equal but
	 * are separate fields.
	 */
	public static String lat = "47.28";
	public static String lng = "19.05";
	public static String userLat = "47.28";
	public static String userLng = "19.05";
	public static boolean preorder = false;
	public static List<String> addresses = new LinkedList<String>();
	public static String address = " ";
	/**
	 * Starts at 0, 0 rather than null, so readers cannot tell a real position from the unset
	 * default.
	 */
	public static LatLng latlng = new LatLng(0, 0);
	/**
	 * Kept as a string, not a number; callers parse it.
	 */
	public static String distance = "1000";
	/**
	 * count, clickPos, pushTitle, mypos, regid and the other fields without an initialiser start
	 * as null, or false for the booleans, until some code assigns them.
	 */
	public static String count;
	public static LatLng clickPos;
	
	public static boolean full_activation = true;
	
	public static String pushTitle;
	public static String pushSubTitle;
   	
   	public static boolean fromSettings = false;
   	
   	public static Location mypos;
   	
   	/**
   	 * Integer defaults such as computevelocity 500 and whatToLoad 0 carry no unit here; their
   	 * meaning comes from the code that reads them.
   	 */
   	public static int computevelocity = 500;
   	
   	public static float accurancy;
   	
   	public static int whatToLoad = 0;
   	
   	public static boolean fromFee = false;
   	
   	public static boolean fromSend = false;
   	
   	/**
   	 * Stays 0 until screen metrics are stored; ScreenHeight and ScreenWidth default to 0 as well.
   	 */
   	public static double  ScreenInInches = 0;
   	public static int  ScreenHeight;
   	public static int  ScreenWidth;
   	
   	public static String regid;
   	
   	/**
   	 * The airport_to_ values start as empty strings, and their coordinates as "0.0", so unfilled
   	 * fields read as empty rather than null.
   	 */
   	public static String airport_to_address ="";
   	public static String airport_to_datetime = "";
   	public static String airport_to_utasszam = "";
   	public static String airport_to_csomagszam = "";
   	public static String airport_to_order_date = "";
   	public static String airport_to_order_time = "";
   	public static String airport_to_terminal = "";
   	public static String airport_to_address_lat = "0.0";
   	public static String airport_to_address_lng = "0.0";
   	
   	/**
   	 * The airport_from_ values start empty except the fixed default coordinates below, which are
   	 * used until replaced.
   	 */
   	public static String airport_from_terminal  = "";
   	public static String airport_from_arrived_datetime  = "";
   	public static String airport_from_flightnumber  = "";
   	public static String airport_from_city_or_country  = "";
   	public static String airport_from_target_address  = "";
   	public static String airport_from_passager_num  = "";
   	public static String airport_from_baggage_num  = "";
   	public static String airport_from_table_text = "";
    public static String airport_from_lat = "47.4348252";
    public static String airport_from_lng = "19.2577919";
    
    public static String airport_from_order_date = "";
    public static String airport_from_order_time = "";
   
   	/**
   	 * Null until assigned, unlike the addresses list above, which starts as an empty LinkedList.
   	 */
   	public static String[] addresses_array;
   	
   	public static String current_request;
   	
   	public static boolean fromPush;
   	
   	public static String device_model;
   	
   	public static boolean overHoney;
   	
   	public static String order_place;
   	
   	public static boolean fromPreorderPush = false;
   	public static boolean preorderset = false;
   	
}
