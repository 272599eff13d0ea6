/*
 * Lists the side-menu entries, each with a numeric code, labels in three languages and a show
 * flag. getLabel picks the label from the app's lang string resource. getBusinessPageType finds an
 * entry by code through a SparseArray built on first use. Two fixed EnumSets give the menu with
 * and without the activation entry.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.util.SparseArray;

import hu.melvono.itaxiku.R;

import java.util.EnumSet;

public enum MenuType {
	ORDERTAXI(0, "Taxi rendelés", "Taxi call", "Taxi bestellen", true),
	PROFILE(1, "Profilom", "My profile", "Mein Profil", true),
	MYORDERS(2, "Rendelés történet", "Orders history", "Bestellen geschichte", true),
	MYPREORDERS(3, "Aktív rendelések", "Active orders", "Aktiv Bestellungen", true),
	TRANSFERTO(4, "Transzfer a reptérre", "Transfer to airport", "Transfer zum Flughafen", true),
	TRANSFERFROM(5, "Transzfer a reptérről", "Transfer from airport", "Transfer vom Flughafen", true),
	ACTIVATION(6, "Aktiválás", "Activation", "Aktivierung", true),
	LOGOUT(7, "Kijelentkezés", "Log out", "Abmelden", true),
	EXIT(8, "Kilépés", "Exit", "Beenden", true),
	POLICY(9, "Felhasználási feltételek", "Term of use", "Nutzungsbedingungen", true),
	USER_MANUAL(10, "Használati útmutató", "User's Guide", "Benutzerhandbuch", true),
	;

	private MenuType(){}

	private MenuType(int code, String label, String labeleng, String labelde, boolean show){
		this.code = code;
		this.label = label;
		this.labeleng = labeleng;
		this.labelde = labelde;
		this.show = show;
	}

	/**
	 * Built lazily on the first lookup and keyed by each constant's code at that moment.
	 */
	private static SparseArray<MenuType> codeToErrorTypeMapping;

	private boolean show;

	private int code;
	private String label;
	private String labeleng;
	private String labelde;

	public boolean isShow() {
		return show;
	}

	/**
	 * Enum constants are app-wide singletons, so changing show, code or label affects every user
	 * of the constant.
	 */
	public void setShow(boolean show) {
		this.show = show;
	}

	public int getCode() {
		return code;
	}

	/**
	 * A change made after the mapping is built is not reflected in getBusinessPageType, which
	 * still finds the constant under its old code.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public String getLabel(Context c) {
		String lang = c.getResources().getString(R.string.lang);
		// "hu" selects label, "de" selects labelde, and any other value, including an unexpected
		// one, falls back to labeleng.
		return lang.equals("hu")?label:lang.equals("de")?labelde:labeleng;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns null for a code with no entry, for example 11 or -1.
	 */
	public static MenuType getBusinessPageType(int i) {
		if (codeToErrorTypeMapping == null) { 	
			initMapping(); 
		} 
		return codeToErrorTypeMapping.get(i); 
	}

	private static void initMapping() { 
		codeToErrorTypeMapping = new SparseArray<MenuType>(); 
		for (MenuType s : values()) { 
			codeToErrorTypeMapping.put(s.code, s); 
		} 
	} 
	
	/**
	 * EnumSet iterates in declaration order, not the order given to of(), so POLICY and
	 * USER_MANUAL come after LOGOUT and EXIT.
	 */
	private static final EnumSet<MenuType> menuWithActivation =
		    EnumSet.of(ORDERTAXI, PROFILE, MYORDERS, MYPREORDERS, TRANSFERTO, TRANSFERFROM, ACTIVATION, POLICY, USER_MANUAL, LOGOUT, EXIT);
	
	/**
	 * Identical to the set above except that ACTIVATION is left out.
	 */
	private static final EnumSet<MenuType> menuWithoutActivation =
		    EnumSet.of(ORDERTAXI, PROFILE, MYORDERS, MYPREORDERS, TRANSFERTO, TRANSFERFROM, POLICY, USER_MANUAL, LOGOUT, EXIT);
	
	/**
	 * Returns the shared set itself, so a caller that modifies it changes it for every later
	 * caller.
	 */
	public static EnumSet<MenuType> getMenuwithactivation() {
		return menuWithActivation;
	}

	public static EnumSet<MenuType> getMenuwithoutactivation() {
		return menuWithoutActivation;
	}
}
