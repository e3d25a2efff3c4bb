/*
 * Parses a content item JSON into fields: strings, a numeric comment count, tags, and, for polls,
 * the options and the current user's prior vote from the app controller. It also formats the
 * creation date and converts "length" seconds into a minutes:seconds string. Each optional part
 * sits in its own try block, so a bad value leaves that field at its default while the rest still
 * parse.
 */
package com.mibevel.data;

import com.mibevel.core.UpfrontAppController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPItem extends UPObject {
	
	/**
	 * These values are matched against the "type" field. Only ITEM_POLL is tested in this class.
	 */
	public static String ITEM_POLL			= "poll";
	public static String ITEM_TEXT			= "text";
	public static String ITEM_AUDIO			= "audio";		
	public static String ITEM_PHOTO			= "photo";
	public static String ITEM_VIDEO			= "video";		
	public static String ITEM_LIVE_ARCHIVE	= "live_archive";
	
	public String itemId;
	public String title;
	public String type;
	public String creationLocation;
	public int commentsAmount;
	public String canComment;
	public String loves;
	public String shareURL;
	public String bitly;
	public Boolean isFree;
	public String immersive;
	public String shareSubject;
	public String created;
	public String previewImage;
	public String shareImage;
	public String contentURL;
	public String contentURLIOS;
	public String question;
	public String submitText;
	public String hasExpired;
	public String[] tags			= new String[0];
	public JSONObject[] voteOptions;
    
    public String createdTimeFormatted;

	public int duration = 0;
	public String displayDuration;
	public Boolean hasAnswered = false;
	public String userAnswer = null;

	public UPItem(JSONObject p_xData){
		super();
		
		this.itemId 							= this.getStringFromObject("id", p_xData);
		this.title 								= this.getStringFromObject("title", p_xData);
		this.type 								= this.getStringFromObject("type", p_xData);
		this.creationLocation 					= this.getStringFromObject("creation_location", p_xData);
		// A missing or non-numeric comments_amount leaves the count at 0.
		try {
			this.commentsAmount 				= Integer.parseInt(this.getStringFromObject("comments_amount", p_xData), 10);
		} catch(NumberFormatException e) {
		}
		this.canComment 						= this.getStringFromObject("can_comment", p_xData);
		this.loves 								= this.getStringFromObject("loves", p_xData);
		this.shareURL 							= this.getStringFromObject("shareurl", p_xData);
		this.bitly 							= this.getStringFromObject("bitly", p_xData);
		// Only an exact "Y" marks the item free. "N", "y" or a missing key give false.
		this.isFree 							= this.getStringFromObject("is_free", p_xData).equals("Y");
		this.immersive 							= this.getStringFromObject("immersive", p_xData);
		this.shareSubject 						= this.getStringFromObject("share_subject", p_xData);
		this.created 							= this.getStringFromObject("creation_time", p_xData);
		this.previewImage 						= this.getStringFromObject("preview_image", p_xData);
		this.shareImage 						= this.getStringFromObject("share_image", p_xData);
		this.contentURL 						= this.getStringFromObject("content_url", p_xData);
		this.contentURLIOS 						= this.getStringFromObject("content_url_ios", p_xData);
		this.question 							= this.getStringFromObject("question", p_xData);
		this.submitText 						= this.getStringFromObject("submit_text", p_xData);
		this.hasExpired 						= this.getStringFromObject("has_expired", p_xData);
		try {
			// A missing or non-array "tags" leaves the zero-length array set at declaration.
			JSONArray tempArray		= p_xData.getJSONArray("tags");
			this.tags				= new String[tempArray.length()];
			
			for(int i=0;i<tempArray.length();i++) {
				this.tags[i] = tempArray.getString(i);
			}
		} catch(JSONException e) {	
		}
		// Reset to an empty array so non-poll items, or polls whose options fail to parse, still
		// hold a non-null array.
		this.voteOptions					= new JSONObject[0];
		if(this.type.equals(UPItem.ITEM_POLL)) {
			try {
				// The vote lookup runs before the options are read. A non-null answer sets
				// hasAnswered even if "options" turns out to be missing.
				this.userAnswer = UpfrontAppController.getInstance().currentUser.votedResultsValueForItemId(this.itemId);
				if(this.userAnswer !=null) {
					this.hasAnswered = true;
				}
				JSONArray tempArray		= p_xData.getJSONArray("options");
				this.voteOptions		= new JSONObject[tempArray.length()];
				for(int i=0;i<tempArray.length();i++) {
					this.voteOptions[i] = tempArray.getJSONObject(i);
				}
			} catch(JSONException e) {	
			}
		}

        try {
            // creation_time is epoch seconds as text, for example "1700000000". An empty value
            // makes Long.valueOf throw, and the catch leaves "". Formatting uses the device's
            // default locale and time zone.
            long dv = Long.valueOf(this.created)*1000;  // its need to be in milisecond
            Date df = new java.util.Date(dv);
            this.createdTimeFormatted = new SimpleDateFormat("MMM dd yyyy, hh:mm a").format(df);

        }catch(Exception e){
            this.createdTimeFormatted = "";
        }

		try {
			// If length is missing or non-numeric, parseInt throws. duration then stays 0 and
			// displayDuration becomes "".
			this.duration 	= Integer.parseInt(this.getStringFromObject("length", p_xData), 10);

			// Integer division already floors the minutes. For example, length 125 gives minutes 2
			// and seconds 5, shown as " 2:05", because %2d pads a single-digit minute with a
			// space.
			int minutes     = (int) Math.floor(this.duration/60);
			int seconds     = this.duration - minutes*60;
			this.displayDuration = String.format("%2d:%02d", minutes, seconds);
		}catch(Exception e){
			this.displayDuration = "";
		}
		
	}
}
