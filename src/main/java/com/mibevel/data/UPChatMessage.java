/*
 * Builds a chat message model from a JSON object. String fields are copied through the inherited
 * lenient lookup, which yields "" for absent or "null" values. A display time is derived from an
 * epoch-seconds "date": a positive past value becomes an abbreviated relative span, a future one
 * becomes an empty string, and zero or missing becomes the current local time as "hh:mm a".
 */
package com.mibevel.data;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UPChatMessage extends UPObject {
	
	public String messageId;
	public String msg;
	public String asset;
	public String userId;
    public String userName;
    public String userImage;
	public String agnt;
    public Boolean foundingMember;
    public Boolean isCreator;
    public int created = 0;
    public String createdTimeFormatted;

	public UPChatMessage(JSONObject p_xData){
		super();
        if(p_xData != null){
        System.out.println("CHAT DATA + " + p_xData.toString());
        }
		this.messageId = this.getStringFromObject("id", p_xData);
		this.msg = this.getStringFromObject("message", p_xData);
		this.asset = this.getStringFromObject("asset", p_xData);
		this.userId = this.getStringFromObject("user_id", p_xData);
        this.userName = this.getStringFromObject("name", p_xData);
        this.userImage = this.getStringFromObject("img", p_xData);
		this.agnt = this.getStringFromObject("agnt", p_xData);
        // Only the exact strings "Y" and "true" give true. Because the lookup returns "" rather
        // than null for a missing key, absent flags become false instead of throwing.
        this.foundingMember = this.getStringFromObject("fm", p_xData).equals("Y");
        this.isCreator = this.getStringFromObject("isc", p_xData).equals("true");
        
        this.createdTimeFormatted = "";

        try {
            this.created = this.getIntFromObject("date",p_xData);
            System.out.println("INT::::; " + this.created);
            // getIntFromObject returns 0 for a missing or non-integer date, so that case takes the
            // else branch and shows the current time rather than a span.
            if(this.created > 0){
                // The multiplication is done on a long. For example, 1700000000 seconds gives
                // 1700000000000 ms, which would overflow an int.
                long dv = Long.valueOf(this.created)*1000;  // its need to be in milisecond
                Date df = new java.util.Date(dv);
                Date dNow = new java.util.Date();
                if (df.getTime() > dNow.getTime()){
                    this.createdTimeFormatted = "";
                }else{
                    this.createdTimeFormatted = String.valueOf(android.text.format.DateUtils.getRelativeTimeSpanString(df.getTime(), dNow.getTime(), 0L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE));
                }
            }else{
                Date dNow = new java.util.Date();
                this.createdTimeFormatted = new SimpleDateFormat("hh:mm a").format(dNow);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}
}
