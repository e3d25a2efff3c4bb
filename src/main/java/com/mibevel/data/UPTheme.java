/*
 * Turns the theme JSON into ready-to-use values: ARGB colour ints, "Y" flags as Booleans, image
 * URIs as strings, the share-text object and the grid-filter and dashboard entry lists. Each read
 * goes either through a helper that falls back or through its own try block, so bad input leaves a
 * default instead of stopping the constructor. Building a theme also writes the controller's
 * useWhiteLabelDashboard. The last theme built therefore decides that flag, and one without
 * dashboard items clears it.
 */
package com.mibevel.data;

import android.graphics.Color;

import com.mibevel.core.UpfrontAppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The white-label look and rules from loadConfig's wldata.theme. A null object, a missing key or
 * an unreadable colour keeps the default, so new UPTheme(null) works on every screen.
 */
public class UPTheme extends UPObject {

	public int baseColor;
	public int highlightColor;
	public int loginButtonBg;
	public int loginButtonText;
	public int loginBottomText;
	public int loginFieldBg;
	public int loginFieldText;
	public int loginFieldHintText;
	public int settingsIconColor;
	public int settingsIconTextColor;
	public int gridFilterIconColor;
	public int gridFilterIconOnColor;
	public int gridMediaBarBgColor;
	public int gridMediaBarTextColor;

	public Boolean isWhite;
	public Boolean customLock;
	public Boolean forumsFree;
	public Boolean freeCommenting;
	public Boolean freeCommentingView;

	public String heroImageURI;
	public String lockImageURI;
	public String loginImageURI;
	public String logoImageURI;

	public JSONObject shareAppText;
	public ArrayList<JSONObject> gridFilters = new ArrayList<JSONObject>();
	public ArrayList<JSONObject> dashboardItems = new ArrayList<JSONObject>();

	public UPTheme(JSONObject p_xData){
		super();

		// Defaults are #AARRGGBB strings: the base falls back to opaque black and the highlight to
		// opaque white.
		this.baseColor 				= this.getColorFromObject("base_color", p_xData, "#FF000000");
		this.highlightColor 		= this.getColorFromObject("highlight_color", p_xData, "#FFFFFFFF");
		this.loginButtonBg 			= this.getColorFromObject("login_button_bg", p_xData, "#FFFFFFFF");
		this.loginButtonText 		= this.getColorFromObject("login_button_text", p_xData, "#FF000000");
		this.loginBottomText 		= this.getColorFromObject("login_bottom_text", p_xData, "#FFFFFFFF");
		// The first byte is alpha: 0x33 is 51 of 255, so the field background defaults to about
		// 20% white. The 0x99 used for the hint and filter icons is 153, about 60%.
		this.loginFieldBg 			= this.getColorFromObject("login_field_bg", p_xData, "#33FFFFFF");
		this.loginFieldText 		= this.getColorFromObject("login_field_text", p_xData, "#FFFFFFFF");
		this.loginFieldHintText 	= this.getColorFromObject("login_field_hint_text", p_xData, "#99FFFFFF");
		this.settingsIconColor 		= this.getColorFromObject("settings_icon_color", p_xData, "#FFFFFFFF");
		this.settingsIconTextColor 	= this.getColorFromObject("settings_icon_text_color", p_xData, "#FFFFFFFF");
		this.gridFilterIconColor 	= this.getColorFromObject("grid_filter_icon_color", p_xData, "#99FFFFFF");
		this.gridFilterIconOnColor 	= this.getColorFromObject("grid_filter_icon_on_color", p_xData, "#FFFFFFFF");
		this.gridMediaBarBgColor 	= this.getColorFromObject("grid_media_bar_bg_color", p_xData, "#FFFFFFFF");
		this.gridMediaBarTextColor 	= this.getColorFromObject("grid_media_bar_text_color", p_xData, "#FF000000");

		// Like the membership flags, only the exact value "Y" gives true.
		this.isWhite 				= this.getStringFromObject("is_white", p_xData).equals("Y");
		this.customLock 			= this.getStringFromObject("custom_lock", p_xData).equals("Y");
		this.forumsFree 			= this.getStringFromObject("forums_free", p_xData).equals("Y");
		this.freeCommenting 		= this.getStringFromObject("free_commenting", p_xData).equals("Y");
		this.freeCommentingView 	= this.getStringFromObject("free_commenting_view", p_xData).equals("Y");

		// A missing key gives "" here, so these fields are never null.
		this.heroImageURI 			= this.getStringFromObject("hero_image", p_xData);
		this.lockImageURI 			= this.getStringFromObject("lock_image", p_xData);
		this.loginImageURI 			= this.getStringFromObject("login_image", p_xData);
		this.logoImageURI 			= this.getStringFromObject("logo_image", p_xData);

		// Set first so that a missing or non-object share_app_text, or a null p_xData whose call
		// throws and is caught, leaves an empty object instead of null.
		this.shareAppText = new JSONObject();
		try {
			this.shareAppText = p_xData.getJSONObject("share_app_text");
		} catch(Exception e) {}

		try {
			// Entries are added one at a time, so an entry that is not an object ends the copy
			// there but keeps those already added.
			JSONArray tempArray = p_xData.getJSONArray("grid_filters");
			for(int i=0;i<tempArray.length();i++) {
				this.gridFilters.add(tempArray.getJSONObject(i));
			}
		} catch(Exception e) {}

		try {
			JSONArray tempArray = p_xData.getJSONArray("dashboard_items");
			for(int i=0;i<tempArray.length();i++) {
				this.dashboardItems.add(tempArray.getJSONObject(i));
			}
		} catch(Exception e) {}
		// The intro opens the white-label dashboard instead of the grid when the theme has items.
		UpfrontAppController.getInstance().useWhiteLabelDashboard = this.dashboardItems.size() > 0;
	}

	/**
	 * parseColor rejects the "" that a missing key yields, as well as any text it does not know,
	 * and the throw selects the default. For example, "#80FF0000" parses to 0x80FF0000,
	 * half-transparent red.
	 */
	private int getColorFromObject(String p_sKey, JSONObject p_xData, String p_sDefault) {
		try {
			return Color.parseColor(this.getStringFromObject(p_sKey, p_xData));
		} catch(Exception e) {
			return Color.parseColor(p_sDefault);
		}
	}
}
