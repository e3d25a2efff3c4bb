/*
 * Shows another user's profile read-only. onCreate takes the id from the USER_ID extra, blanks the
 * views and calls fetchData, which asks the server for that user. On status "1" the reply becomes
 * a UPUser whose name, bio and image fill the screen, and the loading overlay is hidden after any
 * reply.
 */
package com.mibevel.UI.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.R;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPUser;
import com.mibevel.global.UpfrontTopNav;

import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontPublicProfileActivity extends UpfrontBaseActivity {

    private TextView inputName;
    private TextView inputBio;
    private ImageView userImage;
    private UPUser profileUser;
    private FrameLayout loadingScreen;

    // AQuery
    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_profile);

        UpfrontTopNav topNavFragment = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
        topNavFragment.colorizeWithCurrentCreator();
        // Passed on unchecked; a missing extra reaches fetchData as null.
        String userId = getIntent().getStringExtra("USER_ID");

        aq = new AQuery(this);

        inputName = (TextView)this.findViewById(R.id.userName);
        inputBio = (TextView)this.findViewById(R.id.userBio);
        userImage = (ImageView)this.findViewById(R.id.imageView);
        loadingScreen = (FrameLayout)this.findViewById(R.id.loadingScreen);

        aq = new AQuery(this);

        // Blanking the views keeps layout defaults from showing while the request runs.
        inputName.setText("");
        inputBio.setText("");
        userImage.setImageResource(0);

        fetchData(userId);

    }



    private void fetchData(String userId) {

        Bundle map = new Bundle();
        map.putString("userid",userId);

        aq.ajax(UpfrontAPIBuilder.APIForGetUserById(map), JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                try {
                    if(json != null) {
                        // A reply without "status" throws here; the catch lets the loading screen
                        // still be hidden, leaving the views blank.
                        String code = json.getString("status");
                        if(code.equals("1")) {

                            profileUser = new UPUser(json);

                            // Name and image are shown in both cases; a private profile only
                            // replaces the bio with "Private Profile".
                            if(profileUser.isPublic) {
                                inputName.setText(profileUser.name);
                                inputBio.setText(profileUser.bio);
                                aq.id(userImage).image(profileUser.imageURLForPublicProfile, true,  true, 0, R.drawable.default_avatar, null, 0);
                            }else {
                                inputName.setText(profileUser.name);
                                inputBio.setText("Private Profile");
                                aq.id(userImage).image(profileUser.imageURLForPublicProfile, true,  true, 0, R.drawable.default_avatar, null, 0);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every reply, so a failed or rejected request leaves an empty profile
                // visible with no message.
                loadingScreen.setVisibility(View.GONE);

            }
        });

    }
}
