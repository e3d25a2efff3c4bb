/*
 * Settings screen that shows the signed-in user's name and round-cropped avatar, applies the
 * theme, and routes six buttons plus the avatar to the profile, invite email, memberships, terms,
 * access card and logout. onCreate does all the wiring: it reads currentUser and theme from the
 * UpfrontAppController singleton, loads the avatar through AQuery with a shared callback, then
 * attaches the click listeners. Memberships and access card are gated by the same rule, which
 * depends on Constants.IS_UPFRONT_APP. A local broadcast receiver is registered at the end of
 * onCreate and removed in onDestroy, and it reloads the avatar when an avatar-updated notification
 * arrives.
 */
package com.mibevel.UI.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.intro.UpfrontActivityIntro;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.global.UpfrontWebBrowserActivity;
import com.mibevel.utils.VTUtils;

import org.json.JSONObject;

public class UpfrontSettingsActivity extends UpfrontBaseActivity {

    /**
     * Holds the activity so the anonymous listeners can build Intents, since inside them "this" is
     * the listener and not the activity.
     */
    private android.content.Context mContext;
    private AQuery aq;
    /**
     * Shared by the first avatar load in onCreate and by the reload in mMessageReceiver, so both
     * apply the same fallback and cropping.
     */
    private BitmapAjaxCallback bitmapAjaxCallback;
    private Button btnProfile, btnInvite, btnMemberships, btnTerms, btnAccessCard, btnLogout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        this.mContext = this;

        // Assumes currentUser is already set by the time this screen opens; a null currentUser
        // would throw here.
        TextView username = (TextView)findViewById(R.id.textView);
        username.setText(UpfrontAppController.getInstance().currentUser.name);

        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        aq = new AQuery(this);

        // Runs after AQuery finishes fetching the avatar.
        bitmapAjaxCallback = new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                // A status code below 200 shows the bundled default avatar. Any code of 200 or
                // above passes the bitmap to VTUtils.getCroppedBitmap.
                if (status.getCode() < 200) iv.setImageResource(R.drawable.default_avatar);
                else iv.setImageBitmap(VTUtils.getCroppedBitmap(bm));
            }
        };

        // Black is used for the app's own build; other builds replace it below with the theme's
        // settingsIconColor before the buttons are coloured.
        int colorForIcon = Color.BLACK;

        // Non-Upfront builds also take the base background colour and recolour the text views
        // found under layoutMainView.
        if(!Constants.IS_UPFRONT_APP) {
            LinearLayout layoutMainView = (LinearLayout) findViewById(R.id.layoutMainView);
            layoutMainView.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

            colorForIcon = UpfrontAppController.getInstance().theme.settingsIconColor;
            VTUtils.loopThroughAndFindTextViewsChangeColor(layoutMainView, UpfrontAppController.getInstance().theme.settingsIconTextColor);
        }
        // AQuery arguments: cache in memory and on file, target width 0 so the image is not
        // downsampled, default_avatar as the fallback, then bitmapAjaxCallback for the final
        // bitmap.
        aq.id(R.id.imageView).image(UpfrontAppController.getInstance().currentUser.imageURL, true, true, 0, R.drawable.default_avatar, bitmapAjaxCallback);

        btnProfile = (Button)findViewById(R.id.btn1);
        btnInvite = (Button)findViewById(R.id.btn2);
        btnMemberships = (Button)findViewById(R.id.btn3);
        btnTerms = (Button)findViewById(R.id.btn4);
        btnAccessCard = (Button)findViewById(R.id.btn5);
        btnLogout = (Button)findViewById(R.id.btn6);

        btnProfile.setTypeface(UpfrontAppController.getInstance().fontUpfront);
        // The other buttons copy btnProfile's typeface, so btnProfile must get the font first.
        btnInvite.setTypeface(btnProfile.getTypeface());
        btnMemberships.setTypeface(btnProfile.getTypeface());
        btnTerms.setTypeface(btnProfile.getTypeface());
        btnAccessCard.setTypeface(btnProfile.getTypeface());
        btnLogout.setTypeface(btnProfile.getTypeface());

        btnProfile.setTextColor(colorForIcon);
        btnInvite.setTextColor(colorForIcon);
        btnMemberships.setTextColor(colorForIcon);
        btnTerms.setTextColor(colorForIcon);
        btnAccessCard.setTextColor(colorForIcon);
        btnLogout.setTextColor(colorForIcon);

        // Tapping the avatar does the same as the profile button.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UpfrontProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UpfrontProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an HTML share intent whose subject and body come from the "subject" and
                // "body" keys of theme.shareAppText. The recipient list holds one empty address so
                // the user fills it in the chosen app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, VTUtils.getStringFromObject("subject", UpfrontAppController.getInstance().theme.shareAppText));
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(VTUtils.getStringFromObject("body", UpfrontAppController.getInstance().theme.shareAppText)));
                // The chooser lets the user pick any app that handles ACTION_SEND, not only email
                // clients.
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.Send_email)));

                // Tracking runs after the chooser is started and any exception is dropped, so a
                // tracking failure never blocks the invite.
                try {
                    JSONObject xTrackingObject = new JSONObject();
                    UpfrontAppController.getInstance().trackUserEvent("Friend Invite", xTrackingObject);
                } catch (Exception e) {}
            }
        });


        btnMemberships.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Product-specific "Coming Soon" notice instead of the memberships page
                if ("3049544d".equals("7749544d"))
                {
                    new AlertDialog.Builder(UpfrontSettingsActivity.this)
                            .setTitle("The VIP Corner - Coming Soon")
                            .setMessage("In the VIP Corner, Alex will be engaging her most loyal fans like never before! She will be hosting LIVE Chats regularly, LIVE Streaming her enjoyable moments, and reaching out to her fans directly via text messages and voicemails. So stay tuned and we will notify you when it launches!\u200b")
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }


                // Decides whether to block with a dialog. Non-Upfront builds show it when
                // hasAccessToSelectedCreator is false. The Upfront build shows it when
                // currentUser.memberships is empty. Example: Upfront build with 0 memberships
                // shows the "No memberships" dialog, while 2 memberships opens
                // UpfrontMembershipsActivity.
                Boolean showPrompt = true;
                if(!Constants.IS_UPFRONT_APP){
                    if (!UpfrontAppController.getInstance().hasAccessToSelectedCreator) showPrompt = true;
                    else showPrompt = false;
                } else {
                    if(UpfrontAppController.getInstance().currentUser.memberships.length() == 0)
                        showPrompt = true;
                    else
                        showPrompt = false;

                }
                if(showPrompt){
                    new AlertDialog.Builder(UpfrontSettingsActivity.this)
                    .setTitle(getResources().getString(R.string.No_Memberships))
                    .setMessage(getResources().getString(R.string.Currently_no_membership))
                    .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Intent intent = new Intent(mContext, UpfrontMembershipsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UpfrontWebBrowserActivity.class);
                // The "PAGE_TYPE" extra set to "TERMS" is the only data handed to
                // UpfrontWebBrowserActivity.
                intent.putExtra("PAGE_TYPE", "TERMS");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        btnAccessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gating rule as the memberships button, but with a "Restricted" alert and an
                // alert icon. Any change to the rule should be made in both places.
                Boolean showPrompt = true;
                    if(!Constants.IS_UPFRONT_APP){

                        if (!UpfrontAppController.getInstance().hasAccessToSelectedCreator) showPrompt = true;
                        else showPrompt = false;

                    } else {

                        if(UpfrontAppController.getInstance().currentUser.memberships.length() == 0)
                            showPrompt = true;
                        else
                            showPrompt = false;

                    }
                    if(showPrompt){
                        new AlertDialog.Builder(UpfrontSettingsActivity.this)
                                .setTitle(getResources().getString(R.string.Restricted))
                                .setMessage(getResources().getString(R.string.Once_VIP))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    } else {
                        Intent intent = new Intent(mContext, UpfrontAccessCardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracking reads userId and name before the stored password is removed, and any
                // exception is dropped so logout always continues.
                try {
                    JSONObject xTrackingObject = new JSONObject();
                    xTrackingObject.put("User ID", UpfrontAppController.getInstance().currentUser.userId);
                    xTrackingObject.put("Name", UpfrontAppController.getInstance().currentUser.name);
                    UpfrontAppController.getInstance().trackUserEvent("Log-out", xTrackingObject);
                } catch (Exception e) {}

                UpfrontAppController.getInstance().removeStoredPass();

                Intent intent = new Intent(mContext, UpfrontActivityIntro.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above UpfrontActivityIntro if it
                // is already in the task. Otherwise a new intro is started on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The slide direction is reversed from the other buttons, so logout animates as
                // going back.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Registered last in onCreate, after aq and bitmapAjaxCallback exist, because the receiver
        // uses both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_AVATAR_UPDATED));
    }

    /**
     * Created with the activity, before onCreate runs, so it is already non-null when registered.
     * On each NOTIFICATION_AVATAR_UPDATED broadcast it reloads currentUser.imageURL.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            aq.id(R.id.imageView).image(UpfrontAppController.getInstance().currentUser.imageURL, true, true, 0, R.drawable.default_avatar, bitmapAjaxCallback);
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
