/*
 * One profile per process: the fields are static, so each setter overwrites the previous value. id
 * and pass can be set but have no getters here. Every field is null until it is set.
 */
package hu.melvono.itaxiku.models;

/**
 * The profile of the logged-in user, as GetProfile last read it.
 */
public class User {

	private static String id;
	private static String name;
	private static String email;
	private static String pass;
	private static String regdate;
	private static String phonenumber;

	public static void setId(String id) {
		User.id = id;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		User.name = name;
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		User.email = email;
	}

	public static void setPass(String pass) {
		User.pass = pass;
	}

	public static String getRegdate() {
		return regdate;
	}

	public static void setRegdate(String regdate) {
		User.regdate = regdate;
	}

	public static String getPhonenumber() {
		return phonenumber;
	}

	public static void setPhonenumber(String phonenumber) {
		User.phonenumber = phonenumber;
	}
}
