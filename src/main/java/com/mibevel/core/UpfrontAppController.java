/*
 * Holds app-wide state in one lazily created instance: fonts, theme, current user, selected
 * creator, creator lookup table and analytics handles. initialize must run first, because almost
 * every other method reads mContext, aq or theme, which are only set there. Signed-in user data
 * flows into Mixpanel (when the social-channel flags allow) and into push registration, which
 * sends the registration id to the server and then to Mixpanel. startPolling drives a five-second
 * timer whose ticks fetch live status, then show an alert on the current top context for unseen
 * live content from creators the user belongs to.
 */
package com.mibevel.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.detail.UpfrontLiveActivity;
import com.mibevel.UI.settings.UpfrontGainAccessActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPItem;
import com.mibevel.data.UPTheme;
import com.mibevel.data.UPTopic;
import com.mibevel.data.UPUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for things that persist consistently across the entire application lifecycle.
 * Every running activity in the application can easily access this singleton.
 */
public class UpfrontAppController {
    /**
     * Keys for the cached Google Analytics trackers in mTrackers; each name maps to the tracker
     * XML chosen in getTracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    public Typeface fontUpfront;
    public Typeface fontUpfrontExtended;
    public Context mContext;
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Recomputed by setSelectedCreator from the current user's memberships; it is not refreshed
     * when the user changes.
     */
    public Boolean hasAccessToSelectedCreator = false;
    private AQuery aq;
    public UPCreator selectedCreator;
    public int currentItemsTotal;
    public ArrayList<UPItem> currentItems = new ArrayList<>();
    /**
     * Maps creator id to a UPCreator object stored as a JSON value; getCreatorById casts entries
     * back, so only UPCreator values should be put here.
     */
    public JSONObject allCreators = new JSONObject();
	public String sGK = "";

    private static UpfrontAppController _xInstance = null;
	public UPTheme theme = null;
    public UPTheme originalTheme = null;
    public Boolean playVideo = false;

    private String _sString;
    public Boolean useWhiteLabelDashboard = false;
    public int playVideoIdx = 0;
    public Timer liveStreamTimer;
    /**
     * Content ids already handled by livePollTick; recreated empty by startPolling, which is why
     * polling must be started before any tick runs.
     */
    private JSONObject liveIdsSeen;
    private static MixpanelAPI _xMixPanelInstance = null;
    public UPTopic selectedTopic;
    public UPUser currentUser;
    /**
     * Context that live alerts are shown on; while null, alerts are skipped and the content id is
     * retried on a later tick.
     */
    public Context currentTopNavContext = null;
    private Tracker GATracker = null;

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Private so that getInstance is the only way to obtain the shared instance.
     */
    private UpfrontAppController() {}

    public void initialize(Context appContext) {
        // Initialize our resources
        mContext = appContext;
        // Both icon fonts are loaded from the app's assets folder; a missing file makes
        // Typeface.createFromAsset throw, so initialize would fail before theme and aq are set.
        fontUpfront = Typeface.createFromAsset(appContext.getAssets(), "fonts/UpfrontIconSet.ttf");
        fontUpfrontExtended = Typeface.createFromAsset(appContext.getAssets(), "fonts/UpfrontIconSetExtended.ttf");
        theme = new UPTheme(null);
        aq = new AQuery(appContext);
    }

	// ====== "Singleton" Patterns: Return this static instance, or create new one if not already setup ======
	public static UpfrontAppController getInstance() {
		// Creates the instance on first use without any locking, so the first call is expected to
		// happen on one thread before others share it.
		if(_xInstance == null) {
			_xInstance = new UpfrontAppController();
		}

		return _xInstance;
	}

    public MixpanelAPI getMixPanelInstance() {
        // Built once from mContext and the configured id, so it needs initialize to have run;
        // later calls return the cached instance.
        if(_xMixPanelInstance == null) {
            _xMixPanelInstance =  MixpanelAPI.getInstance(mContext, Constants.MIXPANEL_ID);
        }
        return _xMixPanelInstance;
    }

	// ======================== Public Methods ==========================

    /**
     * Gets the tracker for Google Analytics associated by the tracker name.
     */
    public Tracker getTracker(TrackerName trackerId) {
        // Trackers are created once per name and cached, so repeated calls return the same
        // Tracker.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getInstance().mContext);
            Tracker t;
            /**
             * Depending on the trackerId, we instantiate a new tracker from xml files.
             */
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                // Fallback for any name not handled above; with the current enum values this
                // branch is not reached.
                t = analytics.newTracker(R.xml.app_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public void assignUserWithTracker() {
        // Only reports to Mixpanel when the app is a social channel and an id is configured;
        // currentUser must be non-null here, as nothing in this block catches exceptions.
        if(Constants.IS_SOCIAL_CHANNEL && Constants.MIXPANEL_ID!=null){
            getMixPanelInstance().identify(currentUser.userId);
            getMixPanelInstance().getPeople().identify(currentUser.userId);
            getMixPanelInstance().getPeople().initPushHandling(Constants.WHITE_LABEL_GCM_ID);
            getMixPanelInstance().getPeople().set("$email", currentUser.email);
            getMixPanelInstance().getPeople().set("$name", currentUser.name);
            getMixPanelInstance().getPeople().set("$photo", currentUser.imageURL);
            getMixPanelInstance().getPeople().set("$avatar", currentUser.imageURL);
        }
    }

    public void setMixpanelGCM(String pRegId){

        if(Constants.IS_SOCIAL_CHANNEL && Constants.MIXPANEL_ID!=null) {
            System.out.println("setMixpanelGCM 1" + pRegId);
try {
    // The people profile is identified before the push id is set, so the token attaches to this
    // user; any failure is printed and otherwise ignored.
    getMixPanelInstance().getPeople().identify(currentUser.userId);
    getMixPanelInstance().getPeople().initPushHandling(Constants.WHITE_LABEL_GCM_ID);
    getMixPanelInstance().getPeople().setPushRegistrationId(pRegId);
}catch(Exception e){
e.printStackTrace();
}
            System.out.println("setMixpanelGCM 2");
        }
    }

    public void trackUserEvent(String pEvent,JSONObject pTrackingObject) {

        // Same gate as the other Mixpanel calls; failures from track are logged and swallowed so a
        // tracking error never reaches the caller.
        if(Constants.IS_SOCIAL_CHANNEL && Constants.MIXPANEL_ID!=null) {
            System.out.println("TRACKING : (" + pEvent + ")" + pTrackingObject);
            try {
                getMixPanelInstance().track(pEvent, pTrackingObject);
            }catch(Exception e){
                System.out.println("ERRROR::::::::");
            e.printStackTrace();
            }
        }
    }

    public void mixpanelIncrement(String point) {

        if(Constants.IS_SOCIAL_CHANNEL && Constants.MIXPANEL_ID!=null) {
            System.out.println("mixpanelIncrement : (" + point + ")");
            try {
                // Adds exactly 1 to the named people property each call.
                getMixPanelInstance().getPeople().increment(point, 1);
            }catch(Exception e){
                System.out.println("ERRROR::::::::mixpanelIncrement");
                e.printStackTrace();
            }
        }
    }


    public void registerUserToPushService() {
        // A configured sender id longer than three characters enables push registration; otherwise
        // nothing is registered.
        if (Constants.WHITE_LABEL_GCM_ID.length() > 3) {
            System.out.println("HAVE GCM");
            // Registration is blocking network I/O, so it runs in doInBackground rather than on
            // the calling thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {

                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(mContext);
                        }
                        // Registration is reused as the device token both for the server update
                        // and for Mixpanel below.
                        regid = gcm.register(Constants.WHITE_LABEL_GCM_ID);
                        msg = "Device registered, registration ID=" + regid;

                        System.out.println("GCM" + msg);

                        Bundle params2 = new Bundle();
                        params2.putString("device_type", "android");
                        params2.putString("accountId", "YOUR_UPFRONT_ACCOUNT_ID");
                        // Reads currentUser from the singleton; a null user throws an exception
                        // that the IOException catch does not handle.
                        params2.putString("userId", UpfrontAppController.getInstance().currentUser.userId);
                        params2.putString("device_token", regid);
                        params2.putString("android", "1");

                        aq.ajax(UpfrontAPIBuilder.APIForUpdateDeviceToken(params2), JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                System.out.println("GCMSENT");
                            }
                        });

                        UpfrontAppController.getInstance().setMixpanelGCM(regid);

                    } catch (IOException ex) {
                        // Only IOException from registration is caught; the message is just logged
                        // through onPostExecute.
                        msg = "Error :" + ex.getMessage();
                        System.out.println("EERR" + msg);
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    System.out.println("onPostExecute" + msg);
                }
            }.execute(null, null, null);
        } else {
            System.out.println("NO GCM");
        }
    }

    private void livePollTick() {
        System.out.println("TICK");

        Date currentTime = new Date();
        // Builds a query value that changes every half minute: with seconds 42, 42 / 30 is integer
        // division giving 1, stored as a float, so the suffix reads "1.0"; seconds 0 to 29 give
        // "0.0".
        int seconds = Integer.parseInt(new SimpleDateFormat("ss").format(currentTime));
        float appendStr = seconds / 30;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyMMddHH:mm");
        String currentDateTime = sdf.format(currentTime);

        String appendString = currentDateTime + "-" +appendStr;

        System.out.println("POLL: " + appendString);

        aq.ajax(Constants.LIVE_POLL_URL + "?v=" + appendString, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    try {

                        JSONArray creatorsArray = json.getJSONArray("creators");

                        for (int i = 0; i < creatorsArray.length(); i++) {
                            JSONObject cdata = creatorsArray.getJSONObject(i);
                            // Only entries whose live field is the string "true" are considered; a
                            // missing key throws and ends the loop for this tick.
                            if (cdata.getString("live").equals("true")) {
                                final String contentId = cdata.getString("content_id");
                                final String creatorId = cdata.getString("creator_id");

                                final String contentURL = cdata.getString("content_url");
                                final String msg = cdata.getString("msg");

                                //show push alert
                                if (liveIdsSeen.isNull(contentId)) {

                                    System.out.println("LIVE LIVE LIVE");
                                    System.out.println(cdata.toString());
                                    liveIdsSeen.put(contentId, "Y");

                                    // Alerts are limited to creators the current user has
                                    // membership to, and the creator must be present in
                                    // allCreators.
                                    if (UpfrontAppController.getInstance().currentUser.hasMembershipToCreatorId(creatorId)) {
                                        UPCreator theCreator = UpfrontAppController.getInstance().getCreatorById(creatorId);

                                        System.out.println("CC: " + theCreator);

                                        if (currentTopNavContext != null && theCreator != null) {
                                            System.out.println("CON" + currentTopNavContext);


                                            new AlertDialog.Builder(currentTopNavContext)
                                                    .setTitle(theCreator.name + " - LIVE ALERT")
                                                    .setMessage("LIVE VIDEO: " + msg)

                                                            // Specifying a listener allows you to take an action before dismissing the dialog.
                                                            // The dialog is automatically dismissed when a dialog button is clicked.
                                                    .setPositiveButton("Watch", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent i = new Intent(currentTopNavContext, UpfrontLiveActivity.class);
                                                            // Clears activities above an existing live screen so
                                                            // the new content opens on top of the stack.
                                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            i.putExtra("contentURL", contentURL);
                                                            i.putExtra("creatorId", creatorId);

                                                            currentTopNavContext.startActivity(i);
                                                        }
                                                    })

                                                            // A null listener allows the button to dismiss the dialog and take no further action.
                                                    .setNegativeButton("Cancel", null).show();

                                        } else {
                                            // Unmarks the id when no context or creator was
                                            // available, so the next tick can try to show the
                                            // alert again.
                                            liveIdsSeen.remove(contentId);
                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * currentUser must be set before calling, since access is derived from its memberships.
	 */
	public void setSelectedCreator(UPCreator creator) {
		selectedCreator = creator;

        hasAccessToSelectedCreator = currentUser.hasMembershipToCreatorId(selectedCreator.creatorId);

        if (Constants.IS_UPFRONT_APP) {
            // In the main app the theme colours follow the creator; Color.parseColor throws if the
            // creator's colour strings are not valid colour text.
            theme.baseColor = Color.parseColor(selectedCreator.colorBase);
            theme.highlightColor = Color.parseColor(selectedCreator.colorHighlight);
        } else {
            // Otherwise the creator takes the theme's hero image, overwriting its own.
            creator.heroImage = UpfrontAppController.getInstance().theme.heroImageURI;
        }
	}

    public void startPolling() {
        if (Constants.USE_POLLING) {
            // Resets the seen set, so content already alerted before a restart of polling can
            // alert again.
            liveIdsSeen = new JSONObject();

            // Cancels any previous timer so two pollers never run at once.
            if (liveStreamTimer != null) {
                liveStreamTimer.cancel();
                liveStreamTimer = null;
            }

            liveStreamTimer = new Timer();
            // First tick after 5 seconds, then every 5 seconds, on the Timer's own background
            // thread.
            liveStreamTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    livePollTick();
                }

            }, 5000, 5000);
        }
    }

    public void storeEmailAndPass(String pEmail,String pPass){
        SharedPreferences p = mContext.getSharedPreferences(Constants.APP_PREF_ID, Context.MODE_PRIVATE);
        // Each value is written through its own editor and applied asynchronously.
        p.edit().putString("EMAIL",pEmail).apply();
        p.edit().putString("PASS",pPass).apply();
    }

    public void removeStoredPass(){
        SharedPreferences p = mContext.getSharedPreferences(Constants.APP_PREF_ID, Context.MODE_PRIVATE);
        p.edit().remove("PASS").apply();
    }

    public JSONObject returnStoredEmailAndPass(){
        SharedPreferences p = mContext.getSharedPreferences(Constants.APP_PREF_ID, Context.MODE_PRIVATE);
        // Missing entries come back as empty strings, so callers see empty fields rather than
        // null.
        String sEmail = p.getString("EMAIL","");
        String sPass = p.getString("PASS","");
        JSONObject o = new JSONObject();
        try{
            o.put("email",sEmail);
            o.put("pass",sPass);
        }catch(JSONException e){
        }
        return o;
    }

    public UPCreator getCreatorById(String p_sId) {
        System.out.println("LOOKING FOR (" + p_sId + ")");
        UPCreator tmpCreator = null;

        try {
            // A missing id makes JSONObject.get throw and a non-UPCreator value fails the cast;
            // both are caught and give null.
            tmpCreator = (UPCreator) allCreators.get(p_sId);

            System.out.println("FOUND!! (" + p_sId + ") --> " + tmpCreator.name);
        } catch (Exception e) {
            System.out.println("FAIL!! (" + p_sId + ")");
            tmpCreator = null;
        }

        return tmpCreator;
    }

    /**
     * Shows a dialog on why they need to be an All Access member
     *
     */
    public void showAllAccessOnlyPrompt(final Context pContext, String sType) {
        // Default message, kept for any type not matched below; a null type throws on equals.
        String msg = "You must be an All Access Member to view and post comments";
        if (sType.equals("COMMENTS")) {
            msg = "You must be an All Access Member to view and post comments";
        } else if (sType.equals("POST_TOPIC")) {
            msg = "You must be an All Access Member to create a topic";
        } else if (sType.equals("VIEW_TOPIC")) {
            msg = "You must be an All Access Member to view responses";
        }
        else if (sType.equals("CHAT")) {
            // CHAT skips the dialog and goes straight to the access screen for the selected
            // creator, which must be set.
            Intent i = new Intent(pContext, UpfrontGainAccessActivity.class);
            i.putExtra("CREATOR_ID", getInstance().selectedCreator.creatorId);
            // NEW_TASK is set because the activity is started from mContext, the application
            // context, not from pContext.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
            return;
        }

        new AlertDialog.Builder(pContext)
                .setTitle("ALL ACCESS ONLY")
                .setMessage(msg)

                .setPositiveButton("GAIN ACCESS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(pContext, UpfrontGainAccessActivity.class);
                        i.putExtra("CREATOR_ID", getInstance().selectedCreator.creatorId);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Empty listener, so Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
