/*
 * Lists the forums of the creator currently selected in the app controller. onCreate colors the
 * nav fragments, attaches an adapter over an empty list and calls fetchData. The AQuery callback
 * parses the "forums" array into a new list, builds a new adapter over it, and hides the loading
 * screen whether or not data arrived. Tapping a row opens the topics screen with that forum's id
 * and logs a tracking event.
 */
package com.mibevel.UI.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.R;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPForum;
import com.mibevel.global.UpfrontBottomNav;
import com.mibevel.global.UpfrontTopNav;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontForumActivity extends UpfrontBaseActivity {
	private Context mContext;
	private ListView listView;
	private UpfrontForumAdapter forumAdapter;
	private ArrayList<UPForum> items;
	private AQuery aq;
	private FrameLayout loadingScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forums);
		mContext = this;

		UpfrontTopNav topNav = (UpfrontTopNav)getFragmentManager().findFragmentById(R.id.fragmentTopNav);
	    topNav.colorizeWithCurrentCreator();
		
	    UpfrontBottomNav bottomNav = (UpfrontBottomNav)getFragmentManager().findFragmentById(R.id.fragmentBottomNav);
	    bottomNav.colorizeWithCurrentCreator();
	    bottomNav.makeSectionActive(UpfrontBottomNav.BOTTOM_NAV_SECTION_FORUM);
	    
	    loadingScreen = (FrameLayout)this.findViewById(R.id.loadingScreen);
	    
		aq = new AQuery(this);
		items = new ArrayList<UPForum>();
		listView = (ListView)findViewById(R.id.listView);
		forumAdapter = new UpfrontForumAdapter(this, this.items);
		listView.setAdapter(forumAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Reads the items field, which the fetch callback replaces together with the
				// adapter, so a position always maps to the list currently shown.
				UPForum forum = items.get(position);
				Intent i = new Intent(mContext, UpfrontForumTopicsActivity.class);
				i.putExtra("FORUM_ID", forum.forumId);	
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
				// Track event
				try{
					// Tracking runs after the topics screen has already been started, and any
					// failure in it is swallowed, so navigation is unaffected.
					JSONObject xTrackingObject = new JSONObject();
					xTrackingObject.put("Forum Name", forum.title);
					UpfrontAppController.getInstance().trackUserEvent("Forum View", xTrackingObject);
					
				}catch(Exception ex){}
			}
		});
		
		this.fetchData();
	}
	
	private void fetchData()
	{
		Bundle map = new Bundle();
		// A creator must already be selected in the controller, because its id becomes the
		// creatorid query parameter.
		map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
		
		String url = UpfrontAPIBuilder.APIForForums(map);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				if (json != null){
					// Remove old items and parse data
					try{
						// The field is replaced before parsing. If a JSONException stops the loop
						// partway, items keeps the forums parsed so far, and the adapter below
						// shows them.
						items = new ArrayList<UPForum>();
						JSONArray tempItems = json.getJSONArray("forums");
						for (int i=0;i<tempItems.length();i++)
						{
							JSONObject jItem = tempItems.getJSONObject(i);
							UPForum item = new UPForum(jItem);
							items.add(item);
						}
					}catch(JSONException e){e.printStackTrace();}
					
					// A new adapter is needed because the old one still holds the previous list
					// reference.
					forumAdapter = new UpfrontForumAdapter(UpfrontForumActivity.this, items);
					forumAdapter.notifyDataSetChanged();
					listView.setAdapter(forumAdapter);
				}
				// Runs on both success and a null response; after a failed fetch, the list stays
				// as it was.
				loadingScreen.setVisibility(View.GONE);
			}
		});
	}
}
