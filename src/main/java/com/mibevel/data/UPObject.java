/*
 * Base class that gives every model lenient JSON reads, returning defaults instead of throwing on
 * missing data.
 */
package com.mibevel.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UPObject {
	
	/**
	 * Returns "" for a null object, a missing key, an empty value, or the literal text "null", so
	 * callers can call equals or length without a null check.
	 */
	protected String getStringFromObject(String p_sKey, JSONObject p_xData) {
		String t = "";
		if(p_xData == null) {
			return t;
		}
		try {
			t =	p_xData.getString(p_sKey);
			if(t.equals("null") || t.isEmpty() || t.equals("")) {
				t = "";
			}else{
				t =	p_xData.getString(p_sKey);
			}
		} catch (JSONException e) {
		}
		return t;
	}
	
	/**
	 * Returns 0 for a null object or a key that getInt cannot read as an int.
	 */
	protected int getIntFromObject(String p_sKey, JSONObject p_xData) {
		int i = 0;
		if(p_xData == null) {
			return i;
		}
		try {
			i =	p_xData.getInt(p_sKey);
		} catch (JSONException e) {
		}
		return i;
	}
}
