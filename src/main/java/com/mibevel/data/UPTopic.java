/*
 * Copies one topic's JSON into typed fields through the UPObject helpers and fixes a relative
 * last-post label against the clock at the moment of construction; the label is not refreshed
 * afterwards.
 */
package com.mibevel.data;

import java.util.Date;

import org.json.JSONObject;

/**
 * A forum topic row. rawJSON is kept so the responses screen can build its topic row from it.
 */
public class UPTopic extends UPObject {

	public String topicId;
	public String title;
	public String info;
	public int count;
	public String userId;
	public String userName;
	public String userImage;
	public Boolean isCreator;
	public String lastPostTimeFormatted = "";
	public JSONObject rawJSON;

	public UPTopic(JSONObject p_xData){
		super();

		// Held by reference, not copied, so later edits to that object show here.
		this.rawJSON 	= p_xData;
		this.topicId 	= this.getStringFromObject("id", p_xData);
		this.title 		= this.getStringFromObject("title", p_xData);
		this.info 		= this.getStringFromObject("text", p_xData);
		this.count 		= this.getIntFromObject("count", p_xData);
		this.userId 	= this.getStringFromObject("user_id", p_xData);
		this.userName 	= this.getStringFromObject("user_name", p_xData);
		this.userImage 	= this.getStringFromObject("user_image", p_xData);
		this.isCreator 	= this.getStringFromObject("is_creator", p_xData).equals("Y");

		// last_post_time is in seconds. Missing, zero or future times leave the label "".
		long nLast = this.getIntFromObject("last_post_time", p_xData) * 1000L;
		long nNow = new Date().getTime();
		// The int seconds become a long through the 1000L factor; in int arithmetic any value past
		// 2,147,483 seconds would overflow.
		if(nLast > 0 && nLast <= nNow) {
			this.lastPostTimeFormatted = String.valueOf(android.text.format.DateUtils.getRelativeTimeSpanString(nLast, nNow, 0L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
		}
	}
}
