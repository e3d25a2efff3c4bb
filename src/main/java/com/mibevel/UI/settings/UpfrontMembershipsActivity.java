/*
 * Lists the current user's memberships and opens the edit screen for the one tapped. onCreate
 * walks each key of the shared memberships collection and keeps a membership only if it is
 * non-null and UpfrontAppController knows its creator. A tap passes that membership's creatorId as
 * CREATOR_ID to UpfrontMembershipEditActivity.
 */
package com.mibevel.UI.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPMembership;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class UpfrontMembershipsActivity extends UpfrontBaseActivity {

	private UpfrontMembershipsAdapter adapter;
	private ListView listView;
	private ArrayList<UPMembership> items;
	private AQuery aq;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberships);
		mContext=this;
		aq=new AQuery(this);
		items=new ArrayList<UPMembership>();
		Iterator<String> iter = UpfrontAppController.getInstance().currentUser.memberships.keys();
		while (iter.hasNext()) {
		    String key = iter.next();
			// A key whose lookup throws JSONException is skipped without notice, so the list just
			// comes out shorter.
			try {
				UPMembership membership=(UPMembership)UpfrontAppController.getInstance().currentUser.memberships.get(key);
				if (membership!=null) {
					UPCreator creator=UpfrontAppController.getInstance().getCreatorById(membership.creatorId);
					if (creator!=null) {
						items.add(membership);
					}
				}
			} catch (JSONException e) {
			}
		}
		listView=(ListView)findViewById(R.id.listView);
		// The adapter holds this same items list, so a position in the click handler indexes the
		// same membership the row shows.
		adapter=new UpfrontMembershipsAdapter(this,items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UPMembership item=items.get(position);
		    	Intent intent = new Intent(mContext,UpfrontMembershipEditActivity.class);
		    	intent.putExtra("CREATOR_ID", item.creatorId);
				startActivity(intent);
				UpfrontMembershipsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}});
	}

}
