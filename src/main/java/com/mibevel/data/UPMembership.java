/*
 * Reads a membership record from JSON: string fields, several "Y"-coded flags as booleans, a
 * non-negative seen count, and a membership date formatted as text from epoch seconds.
 */
package com.mibevel.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UPMembership extends UPObject {
	
	public String creatorId;
	public String accessLevel;
	public String nextAccessLevel;
	public String membershipDate;
    public boolean foundingMember;
	public String purchasedLocation;
	public String emailFrequency;
	public Boolean canEmail;
	public Boolean canSms;
	public Boolean canCall;
	public Boolean canPush;
	public Boolean specialMembership;
	public int seen;
    public String membershipDateFormatted;

	

	public UPMembership(JSONObject p_xData){
		super();
		
		this.creatorId 			= this.getStringFromObject("id", p_xData);
		this.accessLevel 		= this.getStringFromObject("access_level", p_xData);
		this.nextAccessLevel 	= this.getStringFromObject("next_access_level", p_xData);
		this.membershipDate 	= this.getStringFromObject("membership_date", p_xData);
        // Only an exact "Y" is true. "N", lowercase "y" or a missing key give false.
        this.foundingMember 	= this.getStringFromObject("founding_member", p_xData).equals("Y");
		this.purchasedLocation 	= this.getStringFromObject("purchased_location", p_xData);
		this.emailFrequency 	= this.getStringFromObject("email_frequency", p_xData);
		this.canEmail 			= this.getStringFromObject("can_email", p_xData).equals("Y");
		this.canSms 			= this.getStringFromObject("can_sms", p_xData).equals("Y");
		this.canCall 			= this.getStringFromObject("can_call", p_xData).equals("Y");
		this.canPush 			= this.getStringFromObject("can_push", p_xData).equals("Y");
		this.specialMembership 	= this.getStringFromObject("special_membership", p_xData).equals("Y");
        
        // A missing, empty or null seen counts as 0. Not caught, so a non-numeric seen throws out
        // of the constructor. Negative values are clamped to 0.
        String seenStr = this.getStringFromObject("seen", p_xData);
        this.seen = seenStr.isEmpty() ? 0 : Integer.parseInt(seenStr, 10);
        if(this.seen < 0){
            this.seen = 0;
        }

		try {
			// membership_date is epoch seconds as text. For example, "86400" becomes 86400000 ms,
			// which is Jan 02 1970 in UTC. An empty or non-numeric value makes Long.valueOf throw,
			// and the formatted date becomes "".
			long dv = Long.valueOf(this.membershipDate)*1000;  // its need to be in milisecond
			Date df = new java.util.Date(dv);
			this.membershipDateFormatted = new SimpleDateFormat("MMM dd yyyy").format(df);
		
		}catch(Exception e){
			this.membershipDateFormatted = "";
		}
		
	}
}
