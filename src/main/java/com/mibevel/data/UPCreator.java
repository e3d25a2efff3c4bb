/*
 * Maps a creator profile JSON to fields. Plain strings are read first, then two optional nested
 * objects, "special_tab" and "meet_creator", each parsed in its own try block. A failure in one
 * block does not affect the other. When a nested object is absent, the defaults declared on the
 * fields stay in place.
 */
package com.mibevel.data;

import org.json.JSONObject;

public class UPCreator extends UPObject {

	public String creatorId;
	public String name;
	public String colorBase;
	public String colorHighlight;
	public String dashImage;
	public String fullImage;
	public String heroImage;
	public String signatureImage;
	
	public Boolean hasSpecialTabButton = false;
	public String specialTabTitle;
	public String specialTabType;
	public String specialTabId;
	public String specialTabURL;
    public String specialIcon = "3";

    public Boolean meetCreator = false;
    public String meetCreatorURL = "";
    public String meetCreatorBGColor = "";
    public String meetCreatorTitle = "";
    public String meetCreatorPopOutValue = "";
    public String meetCreatorColor = "";
    public JSONObject meetCreatorJSON;


	public UPCreator(JSONObject p_xData){
		super();
		
		this.creatorId = this.getStringFromObject("id", p_xData);
		this.name = this.getStringFromObject("name", p_xData);
		this.colorBase = this.getStringFromObject("tint_base", p_xData);
		this.colorHighlight = this.getStringFromObject("tint_highlight", p_xData);
		this.dashImage = this.getStringFromObject("dash_image", p_xData);
		this.fullImage = this.getStringFromObject("full_image", p_xData);
		this.heroImage = this.getStringFromObject("hero_image", p_xData);
		this.signatureImage = this.getStringFromObject("signature_image", p_xData);
		
		try {
			// org.json's getJSONObject throws when the key is missing or is not an object, so this
			// branch is skipped by the exception, not by the null test. A null p_xData also lands
			// in the catch.
			if(p_xData.getJSONObject("special_tab") != null) {
				this.hasSpecialTabButton = true;
				JSONObject obj = p_xData.getJSONObject("special_tab");
				this.specialTabTitle = this.getStringFromObject("title",obj);
				this.specialTabType = this.getStringFromObject("type",obj);
				this.specialTabId = this.getStringFromObject("special_id",obj);
				this.specialTabURL = this.getStringFromObject("url",obj);
                // If "icon" is missing, the lookup returns "" and overwrites the default "3".
                this.specialIcon = this.getStringFromObject("icon",obj);
			}
		}catch(Exception e){
        }


        try {
            // Unlike special_tab, these fields use getString directly. A missing url, bgcolor,
            // color, title or popout throws partway through. meetCreator is then already true, and
            // the later fields keep their "" defaults.
            if(p_xData.getJSONObject("meet_creator") != null) {
                System.out.println("++++++++++++++++++++++++ meet_creator +++++");
                this.meetCreator = true;
                this.meetCreatorJSON = p_xData.getJSONObject("meet_creator");

                this.meetCreatorURL = this.meetCreatorJSON.getString("url");
                String bgColor = this.meetCreatorJSON.getString("bgcolor");

                System.out.println("++++++++++++++++++++++++ bgColor +++++" + bgColor);

                // A bgcolor shorter than two characters, such as "" or "#", falls back to the
                // fixed ARGB color #33FFFFFF.
                if(bgColor.length() < 2){
                    this.meetCreatorBGColor = "#33FFFFFF";
                }else{
                    this.meetCreatorBGColor = bgColor;
                }
                System.out.println("++++++++++++++++++++++++ bgColor +++++" + this.meetCreatorBGColor);

                this.meetCreatorColor = this.meetCreatorJSON.getString("color");
                this.meetCreatorTitle = this.meetCreatorJSON.getString("title");
                this.meetCreatorPopOutValue = this.meetCreatorJSON.getString("popout");
                System.out.println("++++++++++++++++++++++++ " + this.meetCreatorJSON + " +++++");

            }
        }catch(Exception e){
        }


	}
}
