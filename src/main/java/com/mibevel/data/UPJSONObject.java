/*
 * A JSONObject whose putString stores a string value and swallows any exception put raises.
 */
package com.mibevel.data;

import org.json.JSONObject;

public class UPJSONObject extends JSONObject {
	
	public void putString(String p_sKey, String p_sValue) {
		try {
			this.put(p_sKey, p_sValue);
		} catch (Exception e) {}
	}

}
