package com.mibevel.UI.forum;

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
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.settings.UpfrontPublicProfileActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPTopicResponse;
import com.mibevel.global.UpfrontBottomNav;
import com.mibevel.global.UpfrontTopNav;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one forum topic and its responses. The topic is always row 0 of items, followed by the
 * responses in page order. The adapter rows report taps as local broadcasts, which
 * mMessageReceiver handles.
 */
public class UpfrontForumResponseActivity extends UpfrontBaseActivity {

	private AQuery aq;
	// reference to the list of responses (the topic itself comes first)
	private ArrayList<UPTopicResponse> items;

	// reference to the adapter
	private UpfrontForumResponseAdapter adapter;

	// reference to the listview
	private ListView listView;

	private TextView messageNone;

	// loading screen
	private FrameLayout loadingScreen;

	/**
	 * Page 0 is special: it rebuilds the list and re-inserts the topic row, so setting currentPage
	 * to 0 and fetching reloads everything.
	 */
	private int currentPage = 0;
	private int itemsPerPage = 20;
	/**
	 * This is the server "total" plus one for the topic row, so it can be compared directly with
	 * items.size().
	 */
	private int totalItemsLimit = 0;
	/**
	 * Set while a page request is in flight, so repeated onScroll calls don't start duplicate
	 * requests.
	 */
	private boolean flagLoading = false;

	private String forumId;
	private String topicId;

	// id of the response to be removed
	private String removeResponseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_topics);

		this.aq = new AQuery(getApplicationContext());

		// Both extras must be present; getExtras() returning null here throws.
		this.forumId = this.getIntent().getExtras().getString("FORUM_ID");
		this.topicId = this.getIntent().getExtras().getString("TOPIC_ID");

		// colorize the top nav
		UpfrontTopNav topNavFragment = (UpfrontTopNav) getFragmentManager()
				.findFragmentById(R.id.fragmentTopNav);
		topNavFragment.colorizeWithCurrentCreator();

		// get reference to the loading screen
		this.loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);

		// colorize the bottom nav
		UpfrontBottomNav bottomNavFragment = (UpfrontBottomNav) getFragmentManager()
				.findFragmentById(R.id.fragmentBottomNav);
		bottomNavFragment.colorizeWithCurrentCreator();
		bottomNavFragment
				.makeSectionActive(UpfrontBottomNav.BOTTOM_NAV_SECTION_FORUM);

		this.messageNone = (TextView) findViewById(R.id.messageNone);
		this.messageNone.setVisibility(View.GONE);
		
		// filters
		LinearLayout linFilters = (LinearLayout) findViewById(R.id.filterBar);
		linFilters.setVisibility(View.GONE);

		// initialize array
		this.items = new ArrayList<UPTopicResponse>();
		// initiate the listview
		this.listView = (ListView) findViewById(R.id.listView);
		// create an adapter & pass reference to the data
		this.adapter = new UpfrontForumResponseAdapter(this, items);
		// set adapter
		this.listView.setAdapter(adapter);
		// set the listener for item click
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is reached
				if (items.size() < totalItemsLimit
						&& (currentPage * itemsPerPage) <= totalItemsLimit
						&& (firstVisibleItem + visibleItemCount == totalItemCount)
						&& totalItemCount != 0 && !flagLoading) {
					// The flag is set before the page number is advanced and the request starts,
					// so scroll events during the request are ignored.
					flagLoading = true;
					currentPage++;
					fetchData();
				}
			}
		});

		// register for notifs
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_SHOW_TOPIC_REPLY));
		// One receiver is registered for four actions, and onReceive dispatches on the action. The
		// single unregister in onDestroy removes all four.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_DELETE_TOPIC_REPLY));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_FLAG_RESPONSE));

		// show loading screen
		this.loadingScreen.setVisibility(View.VISIBLE);
		// First load runs with currentPage 0, which also adds the topic row.
		this.fetchData();
	}
	
	
	// fetch data
	private void fetchData() {
		// Prepare the parameters
		Bundle data = new Bundle();
		// add the creator
		data.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
		data.putString("forumid", this.forumId);
		data.putString("topicid", this.topicId);
		// add the page index
		data.putInt("pageindex", this.currentPage);
		// add the page size
		data.putInt("pagesize", this.itemsPerPage);

		// Request the responses of the topic
		aq.ajax(UpfrontAPIBuilder.APIForForumResponses(data),
				JSONObject.class, new AjaxCallback<JSONObject>() {
					// A null json leaves the list untouched and steps a later page back, and the
					// loading screen and flag are still reset below.
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						// check if the data was fetched correctly
						if (json != null) {
							try {
								// add the info to the data model
								if (currentPage == 0) {
									// On page 0 the list is replaced rather than cleared. The old
									// adapter still points at the previous list, which is why a
									// new adapter is built below.
									items = new ArrayList<UPTopicResponse>();
									totalItemsLimit = Integer.parseInt(
											json.getString("total"), 10);

									// The topic row comes from the selected topic's JSON, not from
									// this response. It carries the server's response count.
									UPTopicResponse item = new UPTopicResponse(
											UpfrontAppController
													.getInstance().selectedTopic.rawJSON);
									item.totalResponses = totalItemsLimit;
									items.add(item);
									totalItemsLimit++;
								}
								// If "total" or "responses" is missing, the JSONException skips
								// the rest of the parsing. The adapter is still rebuilt with
								// whatever was added.
								JSONArray tempItems = json
										.getJSONArray("responses");
								for (int i = 0; i < tempItems.length(); i++) {
									UPTopicResponse item = new UPTopicResponse(
											tempItems.getJSONObject(i));
									items.add(item);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A fresh adapter is needed because items may be a new list. The saved
							// list state keeps the scroll position across setAdapter.
							adapter = new UpfrontForumResponseAdapter(
									UpfrontForumResponseActivity.this, items);
							adapter.notifyDataSetChanged();
							// save index and top position
							Parcelable state = listView.onSaveInstanceState();
							// update the listview
							listView.setAdapter(adapter);
							// restore previous position
							listView.onRestoreInstanceState(state);
						} else if (currentPage > 0) {
							// The page did not come: the next scroll asks for it again.
							currentPage--;
						}

						// hide loading screen
						loadingScreen.setVisibility(View.GONE);

						// Always cleared, even on failure, so a later scroll can trigger another
						// request.
						flagLoading = false;
					}
				});

	}

	/**
	 * Shifts the topic's response count by val (+1 for a post, -1 for a delete), never below 0. It
	 * also tells the opening screen which row to update. This only happens when the starting
	 * intent carried IDX.
	 */
	private void commentValueChanged(int val) {
		// -1 means this screen was opened without a row index; then neither the broadcast nor the
		// local count change happens.
		int itemIdx = getIntent().getExtras().getInt("IDX", -1);
		System.out.println("IDX ===> " + itemIdx);
		if (itemIdx >= 0) {
			try {
				System.out.println("SENDING ===> " + itemIdx);
				Intent intent = new Intent(Constants.NOTIFICATION_TOPIC_UPDATED);
				intent.putExtra("ITEM_IDX", itemIdx);
				intent.putExtra("val", val);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				// Relies on the topic row being at index 0. An empty list throws here, and the
				// catch below absorbs it.
				UPTopicResponse tr = items.get(0);
				tr.totalResponses = tr.totalResponses + val;
				if(tr.totalResponses < 0) tr.totalResponses = 0;
				items.set(0, tr);

				// update display
				adapter = new UpfrontForumResponseAdapter(this, items);
				adapter.notifyDataSetChanged();
				// save index and top position
				Parcelable state = listView.onSaveInstanceState();
				// update the listview
				listView.setAdapter(adapter);
				// restore previous position
				listView.onRestoreInstanceState(state);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// register notification handler
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// IDX is the adapter position, which is also the index into items. Missing or negative
		// values are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			// show the reply dialog
			if (intent.getAction().equals(Constants.NOTIFICATION_SHOW_TOPIC_REPLY)) {
				final int idx = intent.getIntExtra("IDX", -1);
				if (idx >= 0) {

					final UPTopicResponse tempItem = items.get(idx);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							UpfrontForumResponseActivity.this);
					builder.setTitle("Reply");

					// Set up the input
					final EditText input = new EditText(
							UpfrontForumResponseActivity.this);
					input.setMinLines(3);
					input.setLines(3);
					input.setMaxLines(5);
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					builder.setView(input);

					// Set up the buttons
					builder.setPositiveButton("POST",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String response = input.getText()
											.toString();

									// Empty text is not sent, but the dialog still closes.
									if (response.length() != 0) {
										// Prepare the parameters
										Bundle data = new Bundle();
										// add the creator for which to post
										data.putString("creatorid",
												UpfrontAppController
														.getInstance().selectedCreator.creatorId);
										// add the topic id
										data.putString("topicid", topicId);
										// add the response text
										data.putString("text", response);

										// post the response
										aq.ajax(UpfrontAPIBuilder
												.APIForPostForumResponse(data),
												JSONObject.class,
												new AjaxCallback<JSONObject>() {
													public void callback(
															String url,
															JSONObject json,
															AjaxStatus status) {
														// Any failure here lands in the catch, including a
														// null json when the request failed. The catch
														// reloads from page 0 after 5 seconds.
														try {
															// get id
															String generatedId = json
																	.getString("generated_id");
															// The count is raised once the server has the response.
															commentValueChanged(1);
															// prepare to add
															// to the array
															JSONObject nObject = new JSONObject();
															// - id
															nObject.put("id",
																	generatedId);
															// - msg
															nObject.put("text",
																	response);
															// - user id
															nObject.put(
																	"user_id",
																	UpfrontAppController
																			.getInstance().currentUser.userId);
															// - user name
															nObject.put(
																	"user_name",
																	UpfrontAppController
																			.getInstance().currentUser.name);
															// - image url
															nObject.put(
																	"user_image",
																	UpfrontAppController
																			.getInstance().currentUser.imageURL);
															// - created time
															nObject.put(
																	"creation_time",
																	System.currentTimeMillis() / 1000);

															// The new response is appended locally rather than
															// refetched. Its creation_time is in seconds to
															// match the server's value.
															items.add(new UPTopicResponse(nObject));
															adapter = new UpfrontForumResponseAdapter(
																	UpfrontForumResponseActivity.this,
																	items);
															adapter.notifyDataSetChanged();
															// update the
															// listview
															listView.setAdapter(adapter);
															// Scrolls to the newly added response.
															listView.setSelection(adapter.getCount() - 1);

															// hide loading screen
															loadingScreen.setVisibility(View.GONE);

															// track topic comment
															JSONObject xTrackingObject = new JSONObject();
															xTrackingObject
																	.put("Topic Name",
																			tempItem.topicTitle);
															UpfrontAppController
																	.getInstance()
																	.trackUserEvent(
																			"Forum Comment",
																			xTrackingObject);
														} catch (Exception e) {
															e.printStackTrace();

															// reload the data in 5 seconds
															Handler handler = new Handler();
															handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	currentPage = 0;
																	fetchData();
																}
															}, 5000);
														}
													}
												});
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					builder.show();
				}
			} else if (intent.getAction().equals(
					Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE)) {
				final int idx = intent.getIntExtra("IDX", -1);
				if (idx >= 0) {
					final UPTopicResponse tempItem = items.get(idx);
					Intent nIntent = new Intent(
							UpfrontForumResponseActivity.this,
							UpfrontPublicProfileActivity.class);
					// add user id
					nIntent.putExtra("USER_ID", tempItem.userId);
					// start new activity
					startActivity(nIntent);
					// New screen slides in from the right.
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			} else if (intent.getAction().equals(Constants.NOTIFICATION_FLAG_RESPONSE)) {
				final int idx = intent.getIntExtra("IDX", -1);
				if (idx >= 0) {
					final UPTopicResponse tempItem = items.get(idx);
					// The thank-you dialog in the callback is shown only when the server took the flag.
					new AlertDialog.Builder(UpfrontForumResponseActivity.this)
							.setTitle("Flag Response")
							.setMessage(
									"Are you sure you want to flag this Response for removal?")
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Prepare the parameters
											Bundle data = new Bundle();
											// add the creator
											data.putString(
													"creatorid",
													UpfrontAppController
													.getInstance().selectedCreator.creatorId);
											// add the response id
											data.putString(
													"responseid",
													tempItem.responseId);

											// hide loading screen
											loadingScreen.setVisibility(View.GONE);

											// send the flag request
											aq.ajax(UpfrontAPIBuilder
													.APIForFlagForumResponse(data),
													JSONObject.class,
													new AjaxCallback<JSONObject>() {
												public void callback(
														String url,
														JSONObject json,
														AjaxStatus status) {
													// done, or the reason it was not
													if (json != null && json.optString("status").equals("1")) {
														new AlertDialog.Builder(
																UpfrontForumResponseActivity.this)
														.setTitle("Flagged")
														.setMessage(
																"Thank you, we have flagged this response for removal")
																.setPositiveButton(
																		android.R.string.ok,
																		null).show();
													} else {
														new AlertDialog.Builder(UpfrontForumResponseActivity.this)
																.setMessage(json != null ? json.optString("msg") : "This response could not be flagged")
																.setPositiveButton(android.R.string.ok, null).show();
													}
												}
											});
										}
									})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
									.setIcon(
											android.R.drawable.ic_dialog_alert)
											.show();
				}
			} else if (intent.getAction().equals(Constants.NOTIFICATION_DELETE_TOPIC_REPLY)) {
				final int idx = intent.getIntExtra("IDX", -1);
				if (idx >= 0) {
					final UPTopicResponse tempItem = items.get(idx);
					new AlertDialog.Builder(UpfrontForumResponseActivity.this)
							.setTitle("Delete entry")
							.setMessage(
									"Are you sure you want to delete this entry?")
									.setPositiveButton(android.R.string.yes,							
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Prepare the parameters
											Bundle data = new Bundle();
											// add the creator
											data.putString(
													"creatorid",
													UpfrontAppController
													.getInstance().selectedCreator.creatorId);
											// add the response id
											data.putString(
													"responseid",
													tempItem.responseId);
											// add the topic id
											data.putString(
													"topicid",
													topicId);

											// send remove request to server
											if (tempItem.isTopic) {
												// remove topic
												aq.ajax(UpfrontAPIBuilder.APIForRemoveForumTopic(data),
														JSONObject.class,
														new AjaxCallback<JSONObject>() {
															public void callback(
																	String url,
																	JSONObject json,
																	AjaxStatus status) {

																// hide loading screen
																loadingScreen.setVisibility(View.GONE);

																// The topic itself was deleted, so the topic list is
																// told to reload and this screen closes.
																if (json != null && json.optString("status").equals("1")) {
																	LocalBroadcastManager.getInstance(UpfrontForumResponseActivity.this).sendBroadcast(
																			new Intent(Constants.NOTIFICATION_TOPICS_RELOAD));
																	onBackPressed();
																} else {
																	new AlertDialog.Builder(UpfrontForumResponseActivity.this)
																			.setMessage(json != null ? json.optString("msg") : "This entry could not be deleted")
																			.setPositiveButton(android.R.string.ok, null).show();
																}
															}
														});
												
											} else {		
												// The row is removed locally right after this
												// request is sent, without waiting for the server
												// reply; a refusal loads the server's list again.
												aq.ajax(UpfrontAPIBuilder.APIForRemoveForumResponse(data),
														JSONObject.class,
														new AjaxCallback<JSONObject>() {
															public void callback(
																	String url,
																	JSONObject json,
																	AjaxStatus status) {
																// hide loading screen
																loadingScreen.setVisibility(View.GONE);
																if (json == null || !json.optString("status").equals("1")) {
																	// The count goes back up and the reason shows.
																	commentValueChanged(1);
																	new AlertDialog.Builder(UpfrontForumResponseActivity.this)
																			.setMessage(json != null ? json.optString("msg") : "This entry could not be deleted")
																			.setPositiveButton(android.R.string.ok, null).show();
																	currentPage = 0;
																	fetchData();
																} else if (items.size() + 1 < totalItemsLimit) {
																	// Pages not loaded yet now start one response earlier
																	// on the server, so the pages load again from the first.
																	currentPage = 0;
																	fetchData();
																}
															}
														});
												// remove the item from the list
												items.remove(idx);
												// update display
												adapter = new UpfrontForumResponseAdapter(
														UpfrontForumResponseActivity.this,
														items);
												adapter.notifyDataSetChanged();
												// save index and top position
												Parcelable state = listView.onSaveInstanceState();
												// update the listview
												listView.setAdapter(adapter);
												// restore previous position
												listView
														.onRestoreInstanceState(state);

												// Lowers the topic's count and rebuilds the adapter
												// once more with the updated topic row.
												commentValueChanged(-1);
											}
										}
									})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
									.setIcon(
											android.R.drawable.ic_dialog_alert)
											.show();
				}
			} 
		}
	};

	/**
	 * Unregistering here removes the receiver from all four actions registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		// unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
	}

}
