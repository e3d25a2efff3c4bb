/*
 * Holds a forum entry's title, text, count and id, each read from JSON as a string and empty when
 * absent or "null".
 */
package com.mibevel.data;

import org.json.JSONObject;

public class UPForum extends UPObject {
	
	public String title;
	public String text;
	public String count;
	public String forumId;

	public UPForum(JSONObject p_xData){
		super();
		
		this.title 	= this.getStringFromObject("title", p_xData);
		this.text 	= this.getStringFromObject("text", p_xData);
		this.count 	= this.getStringFromObject("count", p_xData);
		this.forumId 	= this.getStringFromObject("forumid", p_xData);
	}
}
