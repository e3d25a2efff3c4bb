/*
 * Builds a comment model from JSON with string fields and an epoch-seconds "creation_time". A
 * positive past time becomes an abbreviated relative span such as "5 min. ago". A future, zero,
 * negative, missing or non-numeric time leaves the display text empty.
 */
package com.mibevel.data;

import android.text.format.DateUtils;

import java.util.Date;

import org.json.JSONObject;

public class UPComment extends UPObject {
	
	/**
	 * Content type keys with the same values as the ones in UPItem.
	 */
	public static String ITEM_POLL			= "poll";
	public static String ITEM_TEXT			= "text";
	public static String ITEM_AUDIO			= "audio";
	public static String ITEM_PHOTO			= "photo";
	public static String ITEM_VIDEO			= "video";
	public static String ITEM_LIVE_ARCHIVE	= "live_archive";
	
	public String commentId;
	public String msg;
	public String userId;
	public String userName;
	public String userImage;
	public String created;
    public String createdTimeFormatted = "";

	public UPComment(JSONObject p_xData){
		super();
		
		this.commentId = this.getStringFromObject("id", p_xData);
		this.msg = this.getStringFromObject("text", p_xData);
		this.userId = this.getStringFromObject("user_id", p_xData);
		this.userName = this.getStringFromObject("user_name", p_xData);
		this.userImage = this.getStringFromObject("user_image", p_xData);
		this.created = this.getStringFromObject("creation_time", p_xData);

        try {
            // A missing creation_time reads as "", so parseInt throws. The catch below then leaves
            // the text empty, as it does for any non-numeric value.
            int nCreated = Integer.parseInt(created);
            if(nCreated > 0){
                long dv = Long.valueOf(nCreated)*1000;  // its need to be in milisecond
                Date df = new java.util.Date(dv);
                Date dNow = new java.util.Date();
                if (df.getTime() > dNow.getTime()){
                    createdTimeFormatted = "";
                }else{
                    createdTimeFormatted = String.valueOf(android.text.format.DateUtils.getRelativeTimeSpanString(df.getTime(), dNow.getTime(), 0L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
                }
            }
        }catch(Exception e){
            createdTimeFormatted = "";
        }
	}
}
