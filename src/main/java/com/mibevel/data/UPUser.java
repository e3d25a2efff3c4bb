/*
 * Parses the user part of an API answer into typed fields and three JSON lookups: memberships by
 * creator id, votes by item id, and loves as a set of item ids. The query methods only test these
 * lookups, and addRemoveLoveForId edits the loves set in place. Each optional block is parsed in
 * its own try, so a missing or malformed block leaves its lookup empty and the others intact.
 */
package com.mibevel.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user from the login, getUser or getUserById answer, whose user keys sit beside "status".
 */
public class UPUser extends UPObject {

	public String token;
	public String userId;
	public String email;
	public String name;
	public String imageURL;
	public String imageURLForPublicProfile;
	public String bio;
	public String postalCode;
	public String mobile;
	public String gender;
	public Boolean isPublic;
	/**
	 * Seconds since the epoch, negative before 1970. 0 means no birthday is set, and
	 * birthdayFormatted stays "".
	 */
	public int birthdayInt;
	public String birthdayFormatted = "";
	/**
	 * UPMembership objects keyed by creator id. get() throws JSONException for a creator without
	 * one, which callers treat as "no membership".
	 */
	public JSONObject memberships = new JSONObject();
	/**
	 * Poll answers: item id to the chosen option id.
	 */
	public JSONObject votes = new JSONObject();
	/**
	 * Loved item ids, each mapped to "Y".
	 */
	public JSONObject loves = new JSONObject();

	public UPUser(JSONObject p_xData){
		super();

		this.token 						= this.getStringFromObject("token", p_xData);
		this.userId 					= this.getStringFromObject("id", p_xData);
		this.email 						= this.getStringFromObject("email", p_xData);
		this.name 						= this.getStringFromObject("name", p_xData);
		this.imageURL 					= this.getStringFromObject("image", p_xData);
		this.imageURLForPublicProfile 	= this.getStringFromObject("user_image", p_xData);
		this.bio 						= this.getStringFromObject("bio", p_xData);
		this.postalCode 				= this.getStringFromObject("zipcode", p_xData);
		this.mobile 					= this.getStringFromObject("mobile", p_xData);
		this.gender 					= this.getStringFromObject("gender", p_xData);
		this.isPublic 					= this.getStringFromObject("public", p_xData).equals("Y");
		this.birthdayInt 				= this.getIntFromObject("birthday", p_xData);
		// Only 0 is skipped, so negative pre-1970 values are formatted too. For example, 86400 is
		// 01/02/1970 at UTC but 01/01/1970 in any zone west of UTC.
		if(this.birthdayInt != 0) {
			// Seconds to milliseconds, read back in the device's time zone like the profile saves it.
			this.birthdayFormatted = new SimpleDateFormat("MM/dd/yyyy").format(new Date(this.birthdayInt*1000L));
		}

		try {
			// A membership that fails to parse (UPMembership throws on a non-numeric "seen") is skipped.
			JSONArray tempArray = p_xData.getJSONArray("memberships");
			for(int i=0;i<tempArray.length();i++) {
				try {
					UPMembership membership = new UPMembership(tempArray.getJSONObject(i));
					// A second membership for the same creator replaces the first.
					this.memberships.put(membership.creatorId, membership);
				} catch(Exception e) {}
			}
		} catch(Exception e) {}

		try {
			// The server's object replaces the empty default as it is; a missing or non-object
			// votes key keeps the default empty.
			this.votes = p_xData.getJSONObject("votes");
		} catch(Exception e) {}

		try {
			JSONArray tempArray = p_xData.getJSONArray("loves");
			for(int i=0;i<tempArray.length();i++) {
				// Only the key matters: "Y" just gives it a non-null value, because JSONObject
				// drops a key whose value is null.
				this.loves.put(tempArray.getString(i), "Y");
			}
		} catch(Exception e) {}
	}

	public Boolean hasMembershipToCreatorId(String p_sCreatorId) {
		return this.memberships.has(p_sCreatorId);
	}

	/**
	 * The option id this user chose in the poll, or null when the user has not voted.
	 */
	public String votedResultsValueForItemId(String p_sItemId) {
		// isNull is true both for a missing key and for a JSON null, so either one gives null.
		if(this.votes.isNull(p_sItemId)) {
			return null;
		}
		// optString turns a numeric option id into its string form.
		return this.votes.optString(p_sItemId);
	}

	public Boolean lovesItemId(String p_sItemId) {
		return this.loves.has(p_sItemId);
	}

	public void addRemoveLoveForId(String p_sItemId, Boolean p_bLove) {
		try {
			if(p_bLove) {
				this.loves.put(p_sItemId, "Y");
			} else {
				// Removing an id that was never loved changes nothing.
				this.loves.remove(p_sItemId);
			}
		} catch(JSONException e) {}
	}
}
