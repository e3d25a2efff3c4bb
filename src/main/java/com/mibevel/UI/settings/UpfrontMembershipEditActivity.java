/*
 * Shows one creator's membership with four contact-preference check boxes and saves them to the
 * server. onCreate reads the creator id from the CREATOR_ID extra. It then looks up the current
 * user's membership and the creator through the shared UpfrontAppController, loads the creator's
 * hero image and name, and sets the boxes from the membership's flags. Saving sends the four
 * choices as Y/N strings, and only a reply with status "1" copies them onto the shared membership
 * object, where other screens holding it see the change. Tapping the title-change text opens
 * UpfrontGainAccessActivity for the same creator.
 */
package com.mibevel.UI.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.R;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPMembership;

import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontMembershipEditActivity extends UpfrontBaseActivity {

	private Context mContext;
	private TextView textTitleChange;
	private CheckBox phoneCalls;
	private CheckBox emailAlerts;
	private CheckBox textMessages;
	private CheckBox pushNotifications;
	private Button buttonSave;
	private UPCreator creator;
	private UPMembership membership;
	private AQuery aq;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberhip_edit);
		String creatorId=getIntent().getStringExtra("CREATOR_ID");
		mContext=this;
		membership=null;
		// If this lookup throws, onCreate returns right after setContentView, with no views bound
		// and no listeners set.
		try {
			membership=(UPMembership)UpfrontAppController.getInstance().currentUser.memberships.get(creatorId);
		} catch (JSONException e){
			e.printStackTrace();
			return;
		}
		creator=UpfrontAppController.getInstance().getCreatorById(creatorId);
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		// load images
		aq = new AQuery(this);
		// The progress bar shows while the hero image loads, and both the memory and file caches
		// are enabled for it.
		aq.id(R.id.imageView).progress(R.id.progressBar).image(creator.heroImage, true, true,0, 0, null, 0);
		((TextView)findViewById(R.id.textTitle1)).setText(creator.name);
		phoneCalls=(CheckBox)findViewById(R.id.checkBox1);
		emailAlerts=(CheckBox)findViewById(R.id.checkBox2);
		textMessages=(CheckBox)findViewById(R.id.checkBox3);
		pushNotifications=(CheckBox)findViewById(R.id.checkBox4);
		buttonSave=(Button)findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				buttonSave.setEnabled(false);
				// save here!
				final Bundle params=new Bundle();
				params.putString("creatorid", creator.creatorId);
				params.putString("email", emailAlerts.isChecked()?"Y":"N");
				params.putString("phonecalls", phoneCalls.isChecked()?"Y":"N");
				params.putString("push", pushNotifications.isChecked()?"Y":"N");
				params.putString("sms", textMessages.isChecked()?"Y":"N");
				// The in-memory membership takes the sent values only once the server has stored
				// them.
				aq.ajax(UpfrontAPIBuilder.APIForSetNotifications(params), JSONObject.class, new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						// optString gives an empty string for a missing status, so a reply without
						// one takes the error branch. A null object means no JSON came back, and
						// then the generic connection error string is shown. Otherwise the
						// server's msg field is shown.
						if(object != null && object.optString("status").equals("1")) {
							membership.canCall=params.getString("phonecalls").equals("Y");
							membership.canEmail=params.getString("email").equals("Y");
							membership.canSms=params.getString("sms").equals("Y");
							membership.canPush=params.getString("push").equals("Y");
							Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), object != null ? object.optString("msg") : getResources().getString(R.string.Connection_Error), Toast.LENGTH_SHORT).show();
						}
					}	
				});
				// aq.ajax is asynchronous, so the re-enable runs as soon as the request is queued,
				// not when it completes.
				buttonSave.setEnabled(true);
			}
		});
		textTitleChange=(TextView)findViewById(R.id.textTitleChange);
		textTitleChange.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		    	// The same creator id is passed on under the same CREATOR_ID key that this screen
		    	// reads.
		    	Intent intent = new Intent(mContext,UpfrontGainAccessActivity.class);
		    	intent.putExtra("CREATOR_ID", creator.creatorId);
				startActivity(intent);
				UpfrontMembershipEditActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		// The boxes are set after both listeners are attached, from the in-memory membership that
		// a successful save updates.
		phoneCalls.setChecked(membership.canCall);
		emailAlerts.setChecked(membership.canEmail);
		textMessages.setChecked(membership.canSms);
		pushNotifications.setChecked(membership.canPush);
	}

}
