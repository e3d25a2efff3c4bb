/*
 * Lists the topics of one forum, given by the FORUM_ID extra, with two sort filters, a form to
 * post a new topic, and paging that loads more as the user scrolls. fetchData sends the current
 * page, page size and filter. A reply for page 0 replaces the list and reads the server's total,
 * and later pages append to it; each reply rebuilds the adapter. The filter buttons and a
 * successful post reset to page 0, while the scroll listener moves to the next page and uses
 * flagLoading so scrolling does not start a second page fetch while one is pending. Opening a
 * topic or the post form needs either a free forum theme or access to the selected creator.
 */
package com.mibevel.UI.forum;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.mibevel.data.UPTopic;
import com.mibevel.global.UpfrontBottomNav;
import com.mibevel.global.UpfrontTopNav;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontForumTopicsActivity extends UpfrontBaseActivity {

    private AQuery aq;
    private Context mContext;
    /**
     * The forum id from the calling screen; it goes with every topic fetch, every post and every
     * opened topic.
     */
    private String forumId;
    private ListView listView;
    private UpfrontForumTopicAdapter adapter;
    private ArrayList<UPTopic> items;
    private FrameLayout loadingScreen;

    private Button btnMostRecent;
    private Button btnMostActive;
    private Button btnAddTopic;

    private Button btnCancel;
    private Button btnPost;
    private EditText inputTitle;
    private EditText inputMessage;
    private FrameLayout postBar;

    private TextView messageNone;

    /**
     * Zero-based page index sent as pageindex. Page 0 means the reply replaces the list; a higher
     * page means it appends.
     */
    private int currentPage = 0;
    private int itemsPerPage = 20;
    /**
     * The server's total topic count, read only from a page-0 reply. While it is 0, the scroll
     * listener cannot page, and the empty message shows.
     */
    private int totalItemsLimit = 0;
    /**
     * "" asks for most recent and "active" for most active. A reply is also checked against this
     * value to drop pages of a filter the user has left.
     */
    private String filterType = "";
    /**
     * Set by the scroll listener before it fetches a page and cleared when a reply for the current
     * filter comes back.
     */
    private boolean flagLoading = false;

    private RelativeLayout relResults;
    private RelativeLayout relEntry;
    /**
     * One receiver handles three local actions: TOPICS_RELOAD refetches from the first page,
     * TOPIC_UPDATED adds "val" to one topic's count, and SHOW_PUBLIC_PROFILE opens the profile of
     * the topic at "IDX".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println(intent.getAction());

            if (intent.getAction().equals(Constants.NOTIFICATION_TOPICS_RELOAD)) {
                System.out.println("NOTIFICATION_TOPICS_RELOAD");
                currentPage = 0;
                fetchData();
            } else if (intent.getAction().equals(Constants.NOTIFICATION_TOPIC_UPDATED)) {
                System.out.println("UPDATED COUNT");
                // A missing ITEM_IDX gives -1, so items.get throws and the catch leaves the list
                // as it was. For example, a count of 5 with val -1 becomes 4, and a count of 0
                // with val -1 clamps back to 0.
                int itemIdx = intent.getIntExtra("ITEM_IDX", -1);
                int val = intent.getIntExtra("val", 0);

                try {
                    UPTopic i = items.get(itemIdx);
                    i.count += val;
                    if (i.count < 0 ) {
                        i.count = 0;
                    }
                    items.set(itemIdx, i);
                    // The adapter is rebuilt over the same list, and the saved list state is put
                    // back so the user keeps their scroll position rather than jumping to the top.
                    adapter = new UpfrontForumTopicAdapter(UpfrontForumTopicsActivity.this, items);
                    adapter.notifyDataSetChanged();
                    Parcelable state = listView.onSaveInstanceState();
                    listView.setAdapter(adapter);
                    listView.onRestoreInstanceState(state);
                    System.out.println("UPDATED COUNT");
                } catch (Exception  e)
                {

                }
            } else if (intent.getAction().equals(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE)
                    && UpfrontAppController.getInstance().currentTopNavContext == UpfrontForumTopicsActivity.this) {
                // The responses screen on top sends the same action with its own row index, so
                // only the screen in front (whose top nav resumed last) answers.
                Intent nIntent = new Intent(mContext, UpfrontPublicProfileActivity.class);
                // IDX is the adapter's row position, which is also the index into items because
                // the adapter reads this same list in order.
                nIntent.putExtra("USER_ID", items.get(intent.getIntExtra("IDX", -1)).userId);
                startActivity(nIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_topics);

        mContext = this;
        aq = new AQuery(getApplicationContext());

        forumId = getIntent().getExtras().getString("FORUM_ID");

        UpfrontTopNav fragmentTopNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
        fragmentTopNav.colorizeWithCurrentCreator();

        loadingScreen = (FrameLayout)findViewById(R.id.loadingScreen);

        UpfrontBottomNav fragment = (UpfrontBottomNav)getFragmentManager().findFragmentById(R.id.fragmentBottomNav);
        fragment.colorizeWithCurrentCreator();
        fragment.makeSectionActive(fragment.BOTTOM_NAV_SECTION_FORUM);

        btnMostRecent = (Button)findViewById(R.id.btnMostRecent);
        btnMostActive = (Button)findViewById(R.id.btnMostActive);
        btnAddTopic = (Button)findViewById(R.id.btnAddTopic);

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnPost = (Button)findViewById(R.id.btnPost);
        inputTitle = (EditText)findViewById(R.id.inputTopicTitle);
        inputMessage = (EditText)findViewById(R.id.inputMessage);
        postBar = (FrameLayout)findViewById(R.id.postBar);
        messageNone = (TextView)findViewById(R.id.messageNone);

        messageNone.setVisibility(View.GONE);

        // Most Recent starts highlighted, matching the empty filterType of the first fetch.
        setButtonSelected(btnMostRecent);

        relResults = (RelativeLayout)findViewById(R.id.relResults);
        relEntry = (RelativeLayout)findViewById(R.id.relEntry);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reuses the Most Recent handler: it hides the form, shows the results and
                // reloads page 0 unfiltered. Any text already typed stays in the inputs.
                btnMostRecent.callOnClick();
            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is checked before the message, so when both are empty only "Title is
                // required" shows.
                if (inputTitle.getText().length() > 0) {
                    if (inputMessage.getText().length() > 0) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(UpfrontForumTopicsActivity.this.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);

                        Bundle bn = new Bundle();
                        bn.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
                        bn.putString("forumid", forumId);
                        bn.putString("title", inputTitle.getText().toString());
                        bn.putString("text", inputMessage.getText().toString());

                        // On success the loading screen stays up, because the Most Recent reload
                        // started in the callback hides it when its own reply arrives.
                        loadingScreen.setVisibility(View.VISIBLE);
                        aq.ajax(UpfrontAPIBuilder.APIForPostForumTopic(bn), JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                // A post the server took clears the inputs and reloads the list
                                // from page 0. Otherwise the typed text stays and the error shows.
                                if (json != null && json.optString("status").equals("1")) {
                                    inputTitle.setText("");
                                    inputMessage.setText("");
                                    btnMostRecent.callOnClick();
                                } else {
                                    loadingScreen.setVisibility(View.GONE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(UpfrontForumTopicsActivity.this);
                                    builder.setMessage(json != null ? json.optString("msg") : "Your topic could not be posted").setPositiveButton(android.R.string.ok, null).show();
                                }
                            }
                        });
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpfrontForumTopicsActivity.this);
                        builder.setMessage("Message is required").setPositiveButton(android.R.string.ok, null).show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpfrontForumTopicsActivity.this);
                    builder.setMessage("Title is required").setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        btnMostRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relEntry.setVisibility(View.GONE);
                relResults.setVisibility(View.VISIBLE);
                loadingScreen.setVisibility(View.VISIBLE);
                setButtonSelected(btnMostRecent);
                // Resetting to page 0 makes the reply replace the list and read a fresh total for
                // this filter.
                filterType = "";
                currentPage = 0;
                fetchData();
            }
        });

        btnMostActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relEntry.setVisibility(View.GONE);
                relResults.setVisibility(View.VISIBLE);
                loadingScreen.setVisibility(View.VISIBLE);
                setButtonSelected(btnMostActive);
                filterType = "active";
                currentPage = 0;
                fetchData();
            }
        });

        btnAddTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users without access get the access prompt tagged "POST_TOPIC" instead of the
                // form.
                if (UpfrontAppController.getInstance().theme.forumsFree
                        || UpfrontAppController.getInstance().hasAccessToSelectedCreator) {
                    setButtonSelected(btnAddTopic);

                    relResults.setVisibility(View.GONE);
                    relEntry.setVisibility(View.VISIBLE);

                    // Makes the title field focusable, focuses it and asks for the soft keyboard,
                    // so typing can start at once.
                    inputTitle.setFocusableInTouchMode(true);
                    inputTitle.requestFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(inputTitle, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    UpfrontAppController.getInstance().showAllAccessOnlyPrompt(view.getContext(), "POST_TOPIC");
                }
            }
        });

        // The same receiver is registered for all three actions; onDestroy unregisters it once
        // for all.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter(Constants.NOTIFICATION_TOPIC_UPDATED));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter(Constants.NOTIFICATION_TOPICS_RELOAD));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE));

        LinearLayout filterBar = (LinearLayout)findViewById(R.id.filterBar);
        filterBar.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);


        // The list starts empty and the adapter wraps it; the first fetch at the end of onCreate
        // fills it.
        items = new ArrayList<UPTopic>();

        listView = (ListView)findViewById(R.id.listView);
        adapter = new UpfrontForumTopicAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (UpfrontAppController.getInstance().theme.forumsFree
                        || UpfrontAppController.getInstance().hasAccessToSelectedCreator) {
                    // The row position indexes items directly; no header views are added to this
                    // list.
                    UPTopic item = items.get(position);

                    Intent intent = new Intent(mContext, UpfrontForumResponseActivity.class);
                    // The chosen topic is stored on the app controller, and the intent also
                    // carries the forum id, topic id and row index.
                    UpfrontAppController.getInstance().selectedTopic = item;
                    intent.putExtra("FORUM_ID", forumId);
                    intent.putExtra("TOPIC_ID", item.topicId);
                    intent.putExtra("IDX", position);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    // Tracking runs after the next screen has started, and any error it raises is
                    // ignored, so it cannot stop the navigation.
                    try {
                        JSONObject xTrackingObject = new JSONObject();
                        xTrackingObject.put("Topic Name", item.title);

                        UpfrontAppController.getInstance().trackUserEvent("Forum Topic View", xTrackingObject);
                    } catch (Exception ex) {}
                } else {
                    UpfrontAppController.getInstance().showAllAccessOnlyPrompt(listView.getContext(), "VIEW_TOPIC");
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Pages only while fewer topics are loaded than the server's total. For example,
                // with a total of 45: page 0 gives 20 items, reaching the bottom asks for page 1
                // (40 items), then page 2 (45 items), and then 45 < 45 fails, so paging stops.
                if (items.size() < totalItemsLimit
                        && (currentPage * itemsPerPage) <= totalItemsLimit) {
                    // The last row is visible when the first visible index plus the visible count
                    // equals the total. The non-zero check keeps an empty list from counting as
                    // scrolled to the bottom.
                    if(firstVisibleItem + visibleItemCount == totalItemCount
                            && totalItemCount != 0 ) {
                        if(flagLoading == false) {
                            flagLoading = true;

                            currentPage ++;
                            fetchData();
                        }
                    }
                }
            }
        });

        loadingScreen.setVisibility(View.VISIBLE);
        fetchData();
    }

    /**
     * All three buttons are first reset to the theme's highlight colour, then the chosen one is
     * drawn black on white themes and white otherwise.
     */
    private void setButtonSelected(Button p_xBtn)
    {
        btnMostRecent.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
        btnMostActive.setTextColor(btnMostRecent.getCurrentTextColor());
        btnAddTopic.setTextColor(btnMostRecent.getCurrentTextColor());

        if (UpfrontAppController.getInstance().theme.isWhite) {
            p_xBtn.setTextColor(Color.parseColor("#FF000000"));
        } else {
            p_xBtn.setTextColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    private void fetchData()
    {
        // The keyboard is hidden before every fetch, including the reload that follows a post.
        InputMethodManager imm = (InputMethodManager)getSystemService(UpfrontForumTopicsActivity.this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);

        Bundle bn = new Bundle();
        bn.putString("creatorid",
                UpfrontAppController.getInstance().selectedCreator.creatorId);
        bn.putString("forumid",forumId);
        bn.putInt("pageindex", currentPage);
        bn.putInt("pagesize", itemsPerPage);
        bn.putString("type", filterType);
        // The filter is captured when the request is made, so the callback can compare it with the
        // filter in force when the reply arrives.
        final String requestedType = filterType;

        aq.ajax(UpfrontAPIBuilder.APIForForumTopics(bn), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A page of a filter the user has since left is dropped; the new filter's own
                // fetch fills the list and ends the loading.
                if (!requestedType.equals(filterType)) {
                    return;
                }
                if (json != null) {

                    try
                    {
                        // Page 0 swaps in a new list object instead of clearing the old one, and
                        // takes the total from the "total" string, parsed as base 10.
                        if (currentPage == 0) {
                            items = new ArrayList<UPTopic>();
                            totalItemsLimit = Integer.parseInt(json.getString("total"), 10);
                        }

                        JSONArray tempItems = json.getJSONArray("topics");

                        // Each array entry becomes a UPTopic. If parsing fails partway, the
                        // entries added before the failure stay in the list.
                        for(int i = 0; i < tempItems.length(); i ++) {
                            UPTopic item = new UPTopic(tempItems.getJSONObject(i));
                            items.add(item);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();

                    }


                    // A new adapter is needed because page 0 may have replaced the list object.
                    // Page 0 scrolls to the top, while later pages restore the saved state so the
                    // appended rows do not move the view.
                    adapter = new UpfrontForumTopicAdapter(UpfrontForumTopicsActivity.this, items);
                    adapter.notifyDataSetChanged();
                    if (currentPage == 0) {
                        listView.setAdapter(adapter);
                        listView.setSelection(0);
                    } else {
                        Parcelable state = listView.onSaveInstanceState();
                        listView.setAdapter(adapter);
                        listView.onRestoreInstanceState(state);
                    }

                    // The empty message follows the server's total from the last page-0 reply, not
                    // the number of items loaded.
                    if (totalItemsLimit == 0 ) {
                        messageNone.setVisibility(View.VISIBLE);
                    } else {
                        messageNone.setVisibility(View.GONE);
                    }
                } else if (currentPage > 0) {
                    // The page did not come: the next scroll asks for it again.
                    currentPage--;
                }

                // Runs after both good and failed replies, so a failed page clears the flag and
                // the next scroll can try again.
                loadingScreen.setVisibility(View.GONE);
                flagLoading = false;
            }
        });
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
