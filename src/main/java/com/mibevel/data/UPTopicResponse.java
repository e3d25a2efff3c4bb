/*
 * Builds one responses-screen row from JSON the same way UPTopic builds a topic: strings go
 * through the UPObject helper, "Y" flags become Booleans, count becomes totalResponses, and a
 * creation-time label is fixed when the row is built.
 */
package com.mibevel.data;

import java.util.Date;

import org.json.JSONObject;

/**
 * A row of the responses screen: a response, or the topic itself (made from UPTopic.rawJSON), which
 * is the only kind with a title.
 */
public class UPTopicResponse extends UPObject {

	public String responseId;
	public String topicTitle;
	public String msg;
	public String userId;
	public String userName;
	public String userImage;
	public Boolean isCreator;
	public Boolean isTopic;
	public int totalResponses;
	public String createdTimeFormatted = "";

	public UPTopicResponse(JSONObject p_xData){
		super();

		this.responseId 	= this.getStringFromObject("id", p_xData);
		this.topicTitle 	= this.getStringFromObject("title", p_xData);
		this.msg 			= this.getStringFromObject("text", p_xData);
		this.userId 		= this.getStringFromObject("user_id", p_xData);
		this.userName 		= this.getStringFromObject("user_name", p_xData);
		this.userImage 		= this.getStringFromObject("user_image", p_xData);
		this.isCreator 		= this.getStringFromObject("is_creator", p_xData).equals("Y");
		// Only the title tells the two kinds apart, so a topic whose title is "" would count as a
		// response.
		this.isTopic 		= this.topicTitle.length() > 0;
		this.totalResponses = this.getIntFromObject("count", p_xData);

		// creation_time is in seconds. Missing, zero or future times leave the label "".
		long nCreated = this.getIntFromObject("creation_time", p_xData) * 1000L;
		long nNow = new Date().getTime();
		// The label is computed once against nNow, so it ages only when the row is rebuilt.
		if(nCreated > 0 && nCreated <= nNow) {
			this.createdTimeFormatted = String.valueOf(android.text.format.DateUtils.getRelativeTimeSpanString(nCreated, nNow, 0L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
		}
	}
}
