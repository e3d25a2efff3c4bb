/*
 * Maps a purchasable package from JSON: title, prices, in-app purchase ids for monthly and annual
 * plans, description, access level, plus two raw arrays read from "icons" and "types".
 */
package com.mibevel.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPPackage extends UPObject {
	
	public String title;
	public String price;
    public String priceDisplay;
	public String currency;
	public String priceAnnual;
    public String priceAnnualDisplay;
	public String iOSIAPId;
	public String androidIAPId;
    public String iOSAnnualIAPId;
	public String androidAnnualIAPId;
	public String text;
	public String accessLevel;
	public JSONArray icons;
    public JSONArray iconTitles;
	
	public Boolean hasAnnual = false;
	
	public UPPackage(JSONObject p_xData){
		super();
		
		this.title 				= this.getStringFromObject("name", p_xData);
		this.price 				= this.getStringFromObject("price", p_xData);
        this.priceDisplay 				= this.getStringFromObject("price_display", p_xData);
		this.currency 			= this.getStringFromObject("currency", p_xData);
		this.priceAnnual 		= this.getStringFromObject("price_annual", p_xData);
        this.priceAnnualDisplay 		= this.getStringFromObject("price_annual_display", p_xData);
		this.iOSIAPId 				= this.getStringFromObject("ios_iap_id", p_xData);
		this.androidIAPId 			= this.getStringFromObject("android_iap_id", p_xData);
        this.iOSAnnualIAPId 		= this.getStringFromObject("ios_annual_iap_id", p_xData);
		this.androidAnnualIAPId 	= this.getStringFromObject("android_annual_iap_id", p_xData);
		this.text 				= this.getStringFromObject("text", p_xData);
		this.accessLevel 		= this.getStringFromObject("access_level", p_xData);
		
		// hasAnnual depends on price_annual_display, not price_annual. A package with an annual
		// price but no display text counts as having no annual plan.
		if(this.priceAnnualDisplay.length() > 0) {
			this.hasAnnual = true;
		}

		// Preset to empty arrays so a missing key leaves them non-null. A null p_xData, by
		// contrast, raises NullPointerException, which this catch does not handle.
		this.icons = new JSONArray();
		try {
			this.icons	= p_xData.getJSONArray("icons");
		} catch(JSONException e) {}
        this.iconTitles = new JSONArray();
		try {
			// iconTitles is filled from the "types" key.
			this.iconTitles	= p_xData.getJSONArray("types");
		} catch(JSONException e) {}
		
	}
}
