/*
 * Shows a creator's content as a paged grid that can be narrowed by seven theme-defined filter
 * buttons or by a search tag. Each filter tap, search or end-of-scroll event sets
 * currentFilterType, searchTag and currentPage, then calls fetchData. fetchData requests one page
 * from the grid API and appends the parsed UPItems to the currentItems list held by
 * UpfrontAppController, then refreshes the adapter. Page 0 clears that list and records the
 * server's total. Later pages are requested only while the loaded count is below that total, and
 * flagLoading allows only one scroll-triggered request at a time. Local broadcasts can start a tag
 * search or toggle the search panel from outside the activity.
 */
package com.mibevel.UI.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.detail.UpfrontDetailActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPItem;
import com.mibevel.global.UpfrontBottomNav;
import com.mibevel.global.UpfrontTopNav;
import com.mibevel.global.UpfrontWebBrowserActivity;
import com.mibevel.utils.VTUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message receiver is registered in onCreate and removed in onDestroy, so broadcasts reach
 * this screen only while it exists.
 */
public class UpfrontGridActivity extends UpfrontBaseActivity {

    private Context mContext;

    private AQuery aq;
    private GridView _xGrid;
    private UpfrontGridItemAdapter _xAdapter;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Sent as the API's search parameter. Every filter tap clears it and searchWithTag sets it.
     */
    private String searchTag = "";
    /**
     * Content-type key sent to the API. The first filter's key replaces this initial value when
     * onCreate clicks the first button.
     */
    private String currentFilterType = "all_3";
    /**
     * Items requested per page. Together with currentPage it gives the API's pagesize and
     * pageindex.
     */
    private int currentPageSize = 20;
    /**
     * Zero-based page index. A value of 0 makes fetchData clear the shared list and read the
     * total, and larger values append.
     */
    private int currentPage = 0;
    private FrameLayout gridTopArea;
    private float mouseStartY = 0;
    private int initScrollTopPos;
    /**
     * True while a scroll-triggered page request is pending. Only onScroll sets it, and every
     * fetchData callback clears it, including one that gets no JSON.
     */
    private Boolean flagLoading = false;
    private FrameLayout loadingScreen;
    private FrameLayout searchHitArea;
    private FrameLayout searchHolder;
    private WebView liveWebView;
    private EditText inputSearch;
    private FrameLayout frameNoResults;
    private Button meetCreatorBtn;
    private RelativeLayout meetCreator;

    private Button filterBtn1;
    private Button filterBtn2;
    private Button filterBtn3;
    private Button filterBtn4;
    private Button filterBtn5;
    private Button filterBtn6;
    private Button filterBtn7;

    private TextView mediaTypeText;
    private RelativeLayout arrowUp;

    private RelativeLayout relFilterBar;
    private FrameLayout sectionTitleArea;

    private View.OnClickListener clickListener;

    /**
     * Text colour of the selected filter button. Outside the Upfront app it is replaced by the
     * theme value.
     */
    private int filterIconOnColor = Color.parseColor("#FFFFFFFF");

    private int gridMediaBarBgColor = Color.parseColor("#FFFFFFFF");
    private int gridMediaBarTextColor = Color.parseColor("#FF000000");

    /**
     * Registered under two actions in onCreate, so onReceive branches on the action string.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Constants.NOTIFICATION_DO_GRID_SEARCH_WITH_TAG)) {

                // The TAG extra is passed through unchanged. A missing extra reaches searchWithTag
                // as null.
                String tagToSearch = intent.getStringExtra("TAG");
                searchWithTag(tagToSearch);

            } else if (intent.getAction().equals(Constants.NOTIFICATION_SHOW_SEARCH)) {

                // Toggle the search view.
                if(searchHolder.getVisibility() == View.VISIBLE) {
                    hideSearchView();
                } else {
                    // The field is cleared first so each opening starts with an empty query. Focus
                    // is granted before showSoftInput so the keyboard targets this field.
                    inputSearch.setText("");
                    searchHolder.setVisibility(View.VISIBLE);
                    inputSearch.setFocusableInTouchMode(true);
                    inputSearch.requestFocus();

                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(inputSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        mContext = this;

        // Theme
        LinearLayout gridHolder = (LinearLayout) findViewById(R.id.gridHolder);
        gridHolder.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.NOTIFICATION_DO_GRID_SEARCH_WITH_TAG));

        // Both registrations use the same receiver object, so the single unregisterReceiver in
        // onDestroy removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.NOTIFICATION_SHOW_SEARCH));

        // Grab references.
        relFilterBar = (RelativeLayout) findViewById(R.id.relFilterBar);
        arrowUp = (RelativeLayout) findViewById(R.id.arrowUp);
        arrowUp.setAlpha(0f);
        mediaTypeText = (TextView) findViewById(R.id.mediaTypeText);
        meetCreator = (RelativeLayout) findViewById(R.id.meetCreator);
        meetCreatorBtn = (Button) findViewById(R.id.meetCreatorBtn);

        gridTopArea = (FrameLayout) findViewById(R.id.gridTopArea);
        loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);
        frameNoResults = (FrameLayout) findViewById(R.id.frameNoResults);
        searchHitArea = (FrameLayout) findViewById(R.id.searchHitArea);
        searchHolder = (FrameLayout) findViewById(R.id.searchHolder);
        liveWebView = (WebView) findViewById(R.id.liveWebView);
        sectionTitleArea = (FrameLayout) findViewById(R.id.sectionTitleArea);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        _xGrid = (GridView) findViewById(R.id.gridGridView);

        // Register menus.
        UpfrontTopNav topNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
        topNav.colorizeWithCurrentCreator();
        topNav.searchBtn.setVisibility(View.VISIBLE);

        // This creator has no search or filter bar.
        if (UpfrontAppController.getInstance().selectedCreator.creatorId.equals("3155544d")) {
            topNav.searchBtn.setVisibility(View.INVISIBLE);
            relFilterBar.setVisibility(View.GONE);
            arrowUp.setVisibility(View.GONE);
            sectionTitleArea.setVisibility(View.GONE);
        }

        if (!Constants.IS_UPFRONT_APP) {
            // Order matters. This hides the back button for non-Upfront builds, and the
            // white-label check below runs afterwards, so a white-label dashboard gets the button
            // back.
            topNav.backBtn.setVisibility(View.INVISIBLE);
        }

        if(UpfrontAppController.getInstance().useWhiteLabelDashboard) {
            topNav.backBtn.setVisibility(View.VISIBLE);
        }

        UpfrontBottomNav bottomNav = (UpfrontBottomNav) getFragmentManager().findFragmentById(R.id.fragmentBottomNav);
        bottomNav.colorizeWithCurrentCreator();
        bottomNav.makeSectionActive(UpfrontBottomNav.BOTTOM_NAV_SECTION_GRID);

        // Hidden unless the creator enables it.
        meetCreator.setVisibility(View.GONE);

        // Style from theme.
        if (!Constants.IS_UPFRONT_APP) {
            // Theme colours apply only outside the Upfront app. Otherwise the white and black
            // field defaults stay in effect.
            filterIconOnColor = UpfrontAppController.getInstance().theme.gridFilterIconOnColor;
            gridMediaBarBgColor = UpfrontAppController.getInstance().theme.gridMediaBarBgColor;
            gridMediaBarTextColor = UpfrontAppController.getInstance().theme.gridMediaBarTextColor;

            sectionTitleArea.setBackgroundColor(gridMediaBarBgColor);
            mediaTypeText.setTextColor(gridMediaBarTextColor);

            Drawable bg = arrowUp.getBackground();
            // MULTIPLY tints the arrow's background drawable with the media-bar colour so the
            // arrow matches the bar it points from.
            bg.setColorFilter(gridMediaBarBgColor, PorterDuff.Mode.MULTIPLY);

            // Meet Creator?
            if(UpfrontAppController.getInstance().selectedCreator.meetCreator) {

                meetCreator.setVisibility(View.VISIBLE);

                // Color.parseColor throws on a malformed colour string. The title and click
                // listener are set first, so the catch leaves a working button in default colours.
                try {

                    System.out.println("MEET SHOW");

                    meetCreatorBtn.setText(UpfrontAppController.getInstance().selectedCreator.meetCreatorTitle);
                    meetCreatorBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("MEET CLICKED");
                            // The URL is read from selectedCreator when the button is tapped, not
                            // when the listener is set up.
                            Intent intent = new Intent(mContext, UpfrontWebBrowserActivity.class);
                            intent.putExtra("PAGE_TYPE", "SPECIAL");

                            intent.putExtra("PAGE_URL", UpfrontAppController.getInstance().selectedCreator.meetCreatorURL);

                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    meetCreatorBtn.setBackgroundColor(Color.parseColor(UpfrontAppController.getInstance().selectedCreator.meetCreatorBGColor));
                    meetCreatorBtn.setTextColor(Color.parseColor(UpfrontAppController.getInstance().selectedCreator.meetCreatorColor));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Live Feed Setup.
        liveWebView.getSettings().setJavaScriptEnabled(true);
        liveWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,String description,String failingUrl) {
            }
        });
        liveWebView.setVisibility(View.GONE);

        inputSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a search. Any other action returns false
                // and is left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchWithTag(inputSearch.getText().toString());
                    hideSearchView();
                    handled = true;
                }
                return handled;
            }
        });

        searchHitArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the area around the search panel closes it without searching.
                hideSearchView();
            }
        });

        // Listeners
        scrollListener = new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /* onScroll
             *
             * Moves the top area along with the grid and loads the next page at the end.
             */
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount)
            {
                // If there AREN'T any more items available, just get out of here.
                // We measure "loaded amount" vs "total amount".
                if (UpfrontAppController.getInstance().currentItems.size() < UpfrontAppController.getInstance().currentItemsTotal) {
                    // This block, including the top-area motion, runs only while the server holds
                    // more items than are loaded. Once everything is loaded, the top area stays
                    // where it was last placed.
                    View firstChild = view.getChildAt(0);

                    // Vars
                    int topY = 0;

                    if (firstChild != null) {
                        // topY estimates how far the grid has scrolled: the hidden part of the
                        // first visible child, plus the rows above it times that child's height,
                        // plus the grid's top padding.
                        topY = -(firstChild.getTop());
                        int currentRow = 0;
                        if (view.getFirstVisiblePosition() == 0) {
                            currentRow = view.getFirstVisiblePosition();
                        } else {
                            // Dividing the position by 2 turns it into a row index for two items
                            // per row. For example, a first visible position of 6 gives row 3.
                            currentRow = view.getFirstVisiblePosition() / 2;
                        }
                        topY += currentRow * firstChild.getHeight();
                        topY += _xGrid.getPaddingTop();

                        // Constraint
                        if (topY > 190) {
                            // topY is kept between 0 and 190. Example: child top -40, row 3,
                            // height 100 and padding 10 give 40 + 300 + 10 = 350, which is clamped
                            // to 190, so gridTopArea sits at y -190.
                            topY = 190;
                        }
                        if (topY < 0) {
                            topY = 0;
                        }

                        // Apply position.
                        gridTopArea.setY(-topY);
                    }

                    // Scroll to end.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                        // The end is reached when first visible plus visible count equals the item
                        // count, e.g. 12 + 8 == 20, and the non-zero check stops an empty grid
                        // from requesting. onScroll fires many times per gesture, so flagLoading
                        // blocks repeats. currentPage is incremented before fetchData so the
                        // request asks for the next page.
                        if (!flagLoading) {
                            flagLoading = true;
                            currentPage++;
                            fetchData();
                        }
                    }
                }
            }
        };

        // Load hero image.
        aq = new AQuery(this);
        aq.id(R.id.gridHeroImage).image(UpfrontAppController.getInstance().selectedCreator.heroImage, false, true, 0, 0, null, 0);

        // Init adapter.
        _xAdapter = new UpfrontGridItemAdapter(this, UpfrontAppController.getInstance().currentItems);
        // The adapter is built over the controller's currentItems list, which fetchData fills
        // before calling notifyDataSetChanged.
        _xGrid.setAdapter(_xAdapter);
        _xGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Only the tapped position is passed on, as STARTING_POINT.
                Intent intent = new Intent(mContext, UpfrontDetailActivity.class);

                Bundle extras = new Bundle();
                extras.putInt("STARTING_POINT", position);
                intent.putExtras(extras);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Attach scroll listener to grid.
        _xGrid.setOnScrollListener(scrollListener);

        // Buttons
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All seven filter buttons share this listener. The Integer tag set further down
                // (1 to 7) selects the entry in theme.gridFilters; for example, tag 3 gives index
                // 2.
                Button filterClicked = (Button) v;
                resetButtons();
                arrowUp.setVisibility(View.VISIBLE);
                filterClicked.setTextColor(filterIconOnColor);
                // Tags are assigned after the listeners but before the first click, so every click
                // finds one.
                int filterIndex = Integer.parseInt(filterClicked.getTag().toString());
                filterIndex--;
                // The filter's key becomes the API content type, and its title becomes the
                // media-bar text.
                currentFilterType = VTUtils.getStringFromObject("key", UpfrontAppController.getInstance().theme.gridFilters.get(filterIndex));
                mediaTypeText.setText(VTUtils.getStringFromObject("title", UpfrontAppController.getInstance().theme.gridFilters.get(filterIndex)));
                // Page 0 makes fetchData replace the list instead of appending to it.
                currentPage = 0;

                // The translation is the button's right edge minus half the arrow width, using
                // integer division. For example, x 100, width 60 and arrow width 21 give 100 + 60
                // - 10 = 150. During onCreate no layout pass has run yet and these values are 0,
                // which is why the arrow move is repeated after a delay at the end of onCreate.
                float newX = filterClicked.getX() + filterClicked.getWidth() - (arrowUp.getWidth() / 2);
                arrowUp.animate()
                       .translationX(newX)
                       .setInterpolator(new OvershootInterpolator(0.85f))
                       .setDuration(300);

                // Choosing a filter drops any active search, so the search parameter goes out
                // empty.
                searchTag = "";
                loadingScreen.setVisibility(View.VISIBLE);

                // This creator has no filter arrow.
                if (UpfrontAppController.getInstance().selectedCreator.creatorId.equals("3155544d")) {
                    arrowUp.setVisibility(View.GONE);
                }

                // Live feed on the seventh filter, only for one specific creator build.
                if("3049544d".equals("3d67544e")) {

                    if (filterIndex == 6) {
                        loadingScreen.setVisibility(View.GONE);
                        liveWebView.setVisibility(View.VISIBLE);
                        liveWebView.loadUrl("http://live.example/stream/?adr=1");
                    } else {
                        liveWebView.setVisibility(View.GONE);
                        liveWebView.loadUrl("");
                        fetchData();
                    }

                } else {
                    fetchData();
                }
            }
        };

        filterBtn1 = (Button) findViewById(R.id.gridFilterBtn1);
        filterBtn2 = (Button) findViewById(R.id.gridFilterBtn2);
        filterBtn3 = (Button) findViewById(R.id.gridFilterBtn3);
        filterBtn4 = (Button) findViewById(R.id.gridFilterBtn4);
        filterBtn5 = (Button) findViewById(R.id.gridFilterBtn5);
        filterBtn6 = (Button) findViewById(R.id.gridFilterBtn6);
        filterBtn7 = (Button) findViewById(R.id.gridFilterBtn7);

        // All seven buttons start with the base font. Buttons whose filter has icon_alt "Y" switch
        // to the extended font below.
        filterBtn1.setTypeface(UpfrontAppController.getInstance().fontUpfront);
        filterBtn2.setTypeface(filterBtn1.getTypeface());
        filterBtn3.setTypeface(filterBtn1.getTypeface());
        filterBtn4.setTypeface(filterBtn1.getTypeface());
        filterBtn5.setTypeface(filterBtn1.getTypeface());
        filterBtn6.setTypeface(filterBtn1.getTypeface());
        filterBtn7.setTypeface(filterBtn1.getTypeface());

        // theme.gridFilters must hold at least seven entries, since get(0) through get(6) are read
        // here and in the click listener.
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(0)).equals("Y")) {
            filterBtn1.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(1)).equals("Y")) {
            filterBtn2.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(2)).equals("Y")) {
            filterBtn3.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(3)).equals("Y")) {
            filterBtn4.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(4)).equals("Y")) {
            filterBtn5.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(5)).equals("Y")) {
            filterBtn6.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }
        if(VTUtils.getStringFromObject("icon_alt", UpfrontAppController.getInstance().theme.gridFilters.get(6)).equals("Y")) {
            filterBtn7.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        }

        // Setup icons.
        filterBtn1.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(0)));
        filterBtn2.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(1)));
        filterBtn3.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(2)));
        filterBtn4.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(3)));
        filterBtn5.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(4)));
        filterBtn6.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(5)));
        filterBtn7.setText(VTUtils.getStringFromObject("icon", UpfrontAppController.getInstance().theme.gridFilters.get(6)));

        filterBtn1.setOnClickListener(clickListener);
        filterBtn2.setOnClickListener(clickListener);
        filterBtn3.setOnClickListener(clickListener);
        filterBtn4.setOnClickListener(clickListener);
        filterBtn5.setOnClickListener(clickListener);
        filterBtn6.setOnClickListener(clickListener);
        filterBtn7.setOnClickListener(clickListener);

        // Tags are 1-based, and the click listener subtracts 1 before indexing gridFilters. They
        // must be set before callOnClick below.
        filterBtn1.setTag(1);
        filterBtn2.setTag(2);
        filterBtn3.setTag(3);
        filterBtn4.setTag(4);
        filterBtn5.setTag(5);
        filterBtn6.setTag(6);
        filterBtn7.setTag(7);

        // Theme
        _xGrid.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        // Pull data.
        loadingScreen.setVisibility(View.VISIBLE);
        // The search panel starts closed. The NOTIFICATION_SHOW_SEARCH broadcast opens it.
        searchHolder.setVisibility(View.GONE);

        // The programmatic click runs the filter listener for the first filter. It sets the type,
        // title and page 0 and starts the first fetch.
        filterBtn1.callOnClick();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Runs after 400 ms, once the buttons have been laid out and have real positions.
                // It also fades the arrow in from the alpha of 0 set earlier in onCreate.
                float newX = filterBtn1.getX() + filterBtn1.getWidth() - (arrowUp.getWidth() / 2);
                arrowUp.animate()
                       .translationX(newX)
                       .alpha(1f)
                       .setInterpolator(new OvershootInterpolator(0.85f))
                       .setDuration(300);
            }
        }, 400);
    }

    /**
     * Paints all seven filter buttons in the inactive colour: highlightColor in the Upfront app,
     * gridFilterIconColor otherwise. The filter listener then recolours the chosen button, while a
     * search leaves them all inactive.
     */
    private void resetButtons() {

        int colorGridFilterIconNOTActiveCOLOR = UpfrontAppController.getInstance().theme.highlightColor;

        if (!Constants.IS_UPFRONT_APP) {
            colorGridFilterIconNOTActiveCOLOR = UpfrontAppController.getInstance().theme.gridFilterIconColor;
        }

        filterBtn1.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn2.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn3.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn4.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn5.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn6.setTextColor(colorGridFilterIconNOTActiveCOLOR);
        filterBtn7.setTextColor(colorGridFilterIconNOTActiveCOLOR);

    }

    /**
     * Builds the grid request from the selected creator, filter type, page size, page index and
     * search tag, then fetches it asynchronously through AQuery. The callback updates the shared
     * item list and the views.
     */
    private void fetchData() {

        Bundle params = new Bundle();
        params.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
        params.putString("contenttype", currentFilterType);
        params.putString("pagesize", Integer.toString(currentPageSize));
        params.putString("pageindex", Integer.toString(currentPage));
        params.putString("search", searchTag);

        // Hidden at the start of every request. Only a page-0 response with a total of 0 shows it
        // again.
        frameNoResults.setVisibility(View.GONE);

        aq.ajax(UpfrontAPIBuilder.APIForGrid(params), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // If valid, move ahead for parsing.
                if (json != null) {

                    // Parse data based on Grid.
                    try {

                        // Pre-clean before we set.
                        if (currentPage == 0) {
                            // The list is cleared only when a response arrives, so the previous
                            // items stay on screen while a new filter or search loads. The total
                            // is read from page 0 only, and later pages keep it.
                            UpfrontAppController.getInstance().currentItems.clear();
                            UpfrontAppController.getInstance().currentItemsTotal = Integer.parseInt(json.getString("total_content_amount"), 10);
                        }

                        // A JSONException stops parsing partway through the array. Items already
                        // added stay in the list, and the views below are still refreshed.
                        JSONArray tempItems = json.getJSONArray("content");

                        for (int i = 0; i < tempItems.length(); i++) {
                            UPItem l_xItem = new UPItem(tempItems.getJSONObject(i));
                            UpfrontAppController.getInstance().currentItems.add(l_xItem);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Force regen.
                    loadingScreen.setVisibility(View.GONE);
                    _xAdapter.notifyDataSetChanged();
                    // sendBroadcastSync delivers to registered receivers before returning, so they
                    // see the enlarged list at once.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(Constants.NOTIFICATION_LOADED_MORE_ITEMS));

                    if (currentPage == 0) {

                        // Reset scrolling.
                        gridTopArea.setY(0);
                        // A page-0 response starts a new result set, so the top area and the grid
                        // return to the top. Setting the scroll listener again below makes
                        // AbsListView call onScroll once, so a first page too short to fill the
                        // grid triggers the next page.
                        _xGrid.setSelection(0);

                        // No results?
                        if(UpfrontAppController.getInstance().currentItemsTotal == 0) {
                            frameNoResults.setVisibility(View.VISIBLE);
                        }

                        // Reattach scroll listener.
                        _xGrid.setOnScrollListener(scrollListener);
                    }
                }

                // Also runs when json is null, so a failed request still removes the loading
                // screen and lets scrolling request again. In that case the adapter is not
                // refreshed.
                loadingScreen.setVisibility(View.GONE);
                flagLoading = false;
            }
        });
    }

    /**
     * Closes the search panel and the keyboard. Called after a search, on a tap on the hit area,
     * and when the show-search broadcast arrives while the panel is open.
     */
    private void hideSearchView() {

        searchHolder.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
    }

    /**
     * Searches within the current filter type. The tag replaces the bar title, the page resets to
     * 0, all buttons show as inactive and the arrow is hidden, while currentFilterType keeps the
     * last filter's key.
     */
    private void searchWithTag(String _tag) {

        mediaTypeText.setText(_tag);
        searchTag = _tag;
        currentPage = 0;
        resetButtons();

        // Hide arrow.
        arrowUp.setVisibility(View.GONE);

        // Get.
        fetchData();
    }

    /**
     * Each branch calls super and plays the same slide-back animation.
     */
    @Override
    public void onBackPressed() {

        if(Constants.IS_UPFRONT_APP) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }

        if(UpfrontAppController.getInstance().useWhiteLabelDashboard) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
	protected void onDestroy() {

        // Removes both action registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}


}
