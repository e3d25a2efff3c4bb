/*
 * Shows the comments of one item as a paged list and lets the user post, delete or flag a comment
 * or open its author's profile. fetchData loads pages into the shared items list, and each load,
 * post or delete rebuilds the adapter over that list. Row controls in UpfrontCommentsAdapter send
 * local broadcasts carrying the row index, and mMessageReceiver turns these into confirm dialogs
 * and server calls. Posting and deleting keep totalItemsLimit and the item's comment count in the
 * controller's currentItems in step through commentValueChanged.
 */
package com.mibevel.UI.detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.settings.UpfrontPublicProfileActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPComment;
import com.mibevel.data.UPItem;
import com.mibevel.global.UpfrontTopNav;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontCommentsActivity extends UpfrontBaseActivity {

	private AQuery aq;
	private String itemId;
	/**
	 * Index of this item in the controller's currentItems; it is -1 when the ITEM_IDX extra is
	 * absent, and commentValueChanged then does nothing.
	 */
	private int itemIdx;
	private FrameLayout loadingScreen;
	
	private UpfrontCommentsAdapter adapter;
	private ListView listView;
	/**
	 * Zero-based page sent as pageindex; a response for page 0 replaces the whole list rather than
	 * appending to it.
	 */
	private int currentPage = 0;
	private int itemsPerPage = 10;
	/**
	 * Total comment count from the server's totalComments, then moved by one on each post or
	 * delete; while it is 0, before the first page arrives, the scroll listener never loads more.
	 */
	private int totalItemsLimit = 0;
	/**
	 * Set before a page request and cleared in the fetchData callback on success and failure
	 * alike, so scrolling cannot start a second request while one is pending.
	 */
	private boolean flagLoading = false;
	
	private ArrayList<UPComment> items;
	private EditText inputAddComment;
	private Button btnPost;
	
	/**
	 * Comment picked by the most recent row broadcast; the delete path copies it into a final
	 * local before its request so a later broadcast cannot change which comment is removed.
	 */
	private UPComment tempComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		
		aq = new AQuery(getApplicationContext());
		
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		itemId = getIntent().getExtras().getString("ITEM_ID");
		itemIdx = getIntent().getExtras().getInt("ITEM_IDX", -1);
		
		UpfrontTopNav topNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
		topNav.colorizeWithCurrentCreator();
		topNav.backBtn.setVisibility(View.INVISIBLE);
		topNav.topNavBtnClose.setVisibility(View.VISIBLE);
		topNav.topNavBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);
		
		inputAddComment = (EditText) findViewById(R.id.inputAddComment);
		btnPost = (Button) findViewById(R.id.btnPost);
		
		/*
		* Theming
		*/
		inputAddComment.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
		inputAddComment.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
		inputAddComment.setHintTextColor(UpfrontAppController.getInstance().theme.highlightColor);
		btnPost.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
		btnPost.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
		
		// One receiver handles all three actions, and the single unregister in onDestroy removes
		// it for all of them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		      new IntentFilter(Constants.NOTIFICATION_DELETE_COMMENT));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(Constants.NOTIFICATION_FLAG_COMMENT));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE));
		
		items = new ArrayList<UPComment>();
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new UpfrontCommentsAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//check if need load more
				if(items.size() < totalItemsLimit && currentPage*itemsPerPage <= totalItemsLimit){
					// The bottom is reached when the last visible row is the last row; the
					// non-zero check keeps an empty list from triggering a load.
					if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=0){
						if(flagLoading == false){
							flagLoading = true;
							// The page is advanced before the request, and fetchData steps it back
							// if the response is null.
							currentPage++;
							fetchData();
						}
					}
				}
				
			}
		});
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputAddComment.getWindowToken(), 0);
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Posting needs the same access as flagging; otherwise the all-access prompt is
				// shown instead.
				if(UpfrontAppController.getInstance().hasAccessToSelectedCreator || UpfrontAppController.getInstance().theme.freeCommenting) {
					if(inputAddComment.getText().length()<1){
						//error message
						new AlertDialog.Builder(v.getContext())
						.setMessage(getResources().getString(R.string.Message_is_required))
						.setPositiveButton(android.R.string.ok, null)
						.show();
						return;
					}
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputAddComment.getWindowToken(), 0);
					
					// Captured as final so the callback builds the comment from what was sent,
					// even if the field is edited while the request runs.
					final String sendingMsg = inputAddComment.getText().toString();
					
					//app call
					Bundle map = new Bundle();
					map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
					map.putString("itemid", itemId);
					map.putString("comment", sendingMsg);
					loadingScreen.setVisibility(View.VISIBLE);
					aq.ajax(UpfrontAPIBuilder.APIForComment(map), JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							try {
								// A null response, or one without generated_id, throws here and
								// lands in the catch, keeping the typed message.
								String generatedId = json.getString("generated_id");
								inputAddComment.setText("");
								// The new comment is built locally from the current user and the
								// generated id instead of reloading the list; creation_time is in
								// seconds.
								JSONObject nObject = new JSONObject();
								nObject.put("id", generatedId);
								nObject.put("text", sendingMsg);
								nObject.put("user_id", UpfrontAppController.getInstance().currentUser.userId);
								nObject.put("user_name", UpfrontAppController.getInstance().currentUser.name);
								nObject.put("user_image", UpfrontAppController.getInstance().currentUser.imageURL);
								nObject.put("creation_time", System.currentTimeMillis()/1000);
								
								// Newest comment goes to the top, and the total is raised with it
								// so the scroll check still compares like with like.
								items.add(0, new UPComment(nObject));
								totalItemsLimit++;
								// A fresh adapter is set over the same list, and setSelection(0)
								// scrolls to the new comment.
								adapter = new UpfrontCommentsAdapter(UpfrontCommentsActivity.this, items);
								adapter.notifyDataSetChanged();
								listView.setAdapter(adapter);
								listView.setSelection(0);
								loadingScreen.setVisibility(View.GONE);
								commentValueChanged(1);
								
								UPItem i = UpfrontAppController.getInstance().currentItems.get(itemIdx);
								JSONObject xTrackingObject = new JSONObject();
								xTrackingObject.put("Item Name",i.title);
								xTrackingObject.put("Item Type",i.type);
								UpfrontAppController.getInstance().trackUserEvent("Comment",xTrackingObject);
								
								UpfrontAppController.getInstance().mixpanelIncrement("Comment Total");
								
							} catch (Exception e) {
								e.printStackTrace();
								// After five seconds the list reloads from page 0; the loading
								// screen shown before the request stays up until that fetch's
								// callback hides it.
								new Handler().postDelayed(
									new Runnable() { public void run() { currentPage=0; fetchData(); }}, 5000
								);
							}
						}
					});
					//end app call
				} else {
					UpfrontAppController.getInstance().showAllAccessOnlyPrompt(UpfrontCommentsActivity.this, "COMMENTS");
				}
			}
		});
		
		loadingScreen.setVisibility(View.VISIBLE);
		fetchData();		
	}
	
	/**
	 * Adds direction (+1 or -1) to the item's comment count, clamped at zero, writes the item back
	 * and broadcasts NOTIFICATION_COMMENTS_UPDATED with ITEM_IDX so other screens can refresh it.
	 * Any exception is swallowed, leaving the count unchanged.
	 */
	private void commentValueChanged(int direction){
		if(itemIdx >=0){
			try {
				UPItem i = UpfrontAppController.getInstance().currentItems.get(itemIdx);
				i.commentsAmount += direction;
				if(i.commentsAmount<0)
					i.commentsAmount = 0;
				UpfrontAppController.getInstance().currentItems.set(itemIdx, i);
				
				Intent intent = new Intent(Constants.NOTIFICATION_COMMENTS_UPDATED);
				intent.putExtra("ITEM_IDX", itemIdx);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Requests page currentPage with itemsPerPage comments for this item. Because a page-0
	 * response replaces the items object, every response rebuilds the adapter so it points at the
	 * current list.
	 */
	private void fetchData(){
		//app call
		Bundle map = new Bundle();
		map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
		map.putString("itemid", itemId);
		map.putInt("pageindex", currentPage);
		map.putInt("pagesize", itemsPerPage);
		aq.ajax(UpfrontAPIBuilder.APIForGetComments(map), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					try {
						if(currentPage==0){
							// A new list object: any adapter made before this still holds the old
							// list.
							items = new ArrayList<UPComment>();
							totalItemsLimit = Integer.parseInt(json.getString("totalComments"), 10);
						}
						
						JSONArray tempItems = json.getJSONArray("comments");
						UPComment item;
						for(int x=0;x<tempItems.length();x++){
							item = new UPComment(tempItems.getJSONObject(x));
							// A comment posted here shifts the server's pages, so a page can start
							// with one already shown.
							boolean shown = false;
							// Example: after one post the list holds 11 comments, and server page
							// 1 now starts at the comment that was tenth before, already at index
							// 10 here, so it is skipped.
							for(UPComment c : items) shown |= c.commentId.equals(item.commentId);
							if(!shown) items.add(item);
						}
					} catch (JSONException e) {
					}
					
					adapter = new UpfrontCommentsAdapter(UpfrontCommentsActivity.this, items);
					adapter.notifyDataSetChanged();
					// The scroll position is saved around setAdapter so appending a page does not
					// jump the list back to the top.
					Parcelable state = listView.onSaveInstanceState();
					listView.setAdapter(adapter);
					listView.onRestoreInstanceState(state);
				} else if(currentPage>0){
					// The failed page is asked for again on the next scroll.
					currentPage--;
				}
				// Runs on success and failure, so the loading screen and the loading guard are
				// always released.
				loadingScreen.setVisibility(View.GONE);
				flagLoading = false;
			}
		});
	}
	
	//Listeners
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Constants.NOTIFICATION_DELETE_COMMENT)){
				// IDX is the row position the adapter stored in the button's tag and indexes items
				// directly.
				final int idx = intent.getIntExtra("IDX", 0);
				tempComment = items.get(idx);
				
				new AlertDialog.Builder(UpfrontCommentsActivity.this)
				.setTitle(getResources().getString(R.string.Remove_Comment))
				.setMessage(getResources().getString(R.string.Remove_Comment_are_you_sure))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//app call
						Bundle map = new Bundle();
						map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
						map.putString("itemid", itemId);
						map.putString("commentid", tempComment.commentId);
						final UPComment removing = tempComment;
						
						aq.ajax(UpfrontAPIBuilder.APIForRemoveComment(map), JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								// The row goes only once the server has removed the comment.
								if(json == null || !json.optString("status").equals("1")){
									new AlertDialog.Builder(UpfrontCommentsActivity.this)
									.setMessage(json == null ? getResources().getString(R.string.Please_check_connection) : json.optString("msg"))
									.setPositiveButton(android.R.string.ok, null)
									.show();
									return;
								}
								// Removes the comment captured when the dialog was confirmed
								// rather than an index, since the list may have changed while the
								// request ran.
								items.remove(removing);
								totalItemsLimit--;
								adapter = new UpfrontCommentsAdapter(UpfrontCommentsActivity.this, items);
								adapter.notifyDataSetChanged();
								listView.setAdapter(adapter);
								//subtract 1 from the comment amount
								commentValueChanged(-1);
								// Pages not loaded yet now start one comment earlier on the
								// server, so the pages load again from the first.
								if(items.size() < totalItemsLimit){
									currentPage=0;
									fetchData();
								}
							}
						});
						//end app call
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else if(intent.getAction().equals(Constants.NOTIFICATION_FLAG_COMMENT)){
				//check that a user with All Access 
				if(UpfrontAppController.getInstance().hasAccessToSelectedCreator || UpfrontAppController.getInstance().theme.freeCommenting) {
					final int idx = intent.getIntExtra("IDX", 0);
					tempComment = items.get(idx);
					
					new AlertDialog.Builder(UpfrontCommentsActivity.this)
					.setTitle(getResources().getString(R.string.Flag_Comment))
					.setMessage(getResources().getString(R.string.Flag_Comment_are_you_sure))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//app call
							Bundle map = new Bundle();
							map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
							map.putString("itemid", itemId);
							map.putString("commentid", tempComment.commentId);
							
							loadingScreen.setVisibility(View.GONE);
							aq.ajax(UpfrontAPIBuilder.APIForFlagComment(map), JSONObject.class, new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url, JSONObject json, AjaxStatus status) {
									// Only status "1" counts as flagged; otherwise the dialog
									// shows the server's msg, or the connection message when there
									// is no response.
									boolean flagged = json != null && json.optString("status").equals("1");
									new AlertDialog.Builder(UpfrontCommentsActivity.this)
									.setMessage(flagged ? getResources().getString(R.string.Flag_Comment_done)
											: json == null ? getResources().getString(R.string.Please_check_connection) : json.optString("msg"))
									.setPositiveButton(android.R.string.ok, null)
									.show();	
								}
							});
							
							//end app call
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//do nothing
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();	
				//if not ask for it!
				} else {
					UpfrontAppController.getInstance().showAllAccessOnlyPrompt(UpfrontCommentsActivity.this, "COMMENTS");
				}
			} else if(intent.getAction().equals(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE)){
				final int idx = intent.getIntExtra("IDX", 0);
				// Opens the author's public profile by user id, sliding in from the right.
				tempComment = items.get(idx);
				
				Intent nIntent = new Intent(UpfrontCommentsActivity.this, UpfrontPublicProfileActivity.class);
				nIntent.putExtra("USER_ID", tempComment.userId);
				
				startActivity(nIntent);
				overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops broadcasts from reaching this finished
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // The close and back paths both leave with a slide-down animation.
        overridePendingTransition(R.anim.none, R.anim.slide_out_down);
	}
}
