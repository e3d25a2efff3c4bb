/*
 * Shows a dashboard built from one API response: a grid of creators and a swipeable carousel with
 * dot indicators and an auto-advance timer. Tapping a grid cell, or a carousel entry that names a
 * creator, ends in gotoGridWithCreator, which stores the chosen creator in the shared controller
 * and starts UpfrontGridActivity. Carousel entries with a URL reach the browser through the second
 * local receiver. Both receivers are registered in onCreate and unregistered in onDestroy, and the
 * timer is cancelled in onPause and on any touch of the carousel.
 */
package com.mibevel.UI.dashboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.global.UpfrontTopNav;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontDashboardActivity extends UpfrontBaseActivity {


    private GridView grid;
    /**
     * Starts empty, so the grid adapter made in onCreate shows no cells until buildOutView
     * replaces both the array and the adapter.
     */
    private UPCreator[] creators = new UPCreator[0];
    private UpfrontCarouselAdapter adapter;
    private AQuery aq;
    private ScrollView dashboardScrollView;
    /**
     * Created only when the carousel has more than one entry; it stays null otherwise, which is
     * why every use checks for null.
     */
    private Timer carouselTimer ;
    /**
     * Index of the highlighted dot. The timer runnable and makeDotActive both run on the UI
     * thread, and both update it.
     */
    private int dotsIdx = 0;
    /**
     * One view per carousel entry, filled by buildOutView; null before data arrives.
     */
    private View[] dots;
    
    View loadingScreen;
    private String m_Text = "";
    private EditText myEditText;
    private JSONArray carouselItems;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mContext = this;
        dashboardScrollView = (ScrollView) findViewById(R.id.dashboardScrollView);
        
        // The receivers are registered before fetchData, so carousel taps broadcast after loading
        // always find them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.NOTIFICATION_SET_CREATOR_SELECTED));
        
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverLoadWebsite,
                new IntentFilter(Constants.NOTIFICATION_LOAD_WEBSITE));
        
        loadingScreen = findViewById(R.id.fragmentLoadingScreen);
        
        UpfrontTopNav upTopNav = (UpfrontTopNav)getFragmentManager().findFragmentById(R.id.fragmentTopNav);
        upTopNav.settingsBtn.setVisibility(View.VISIBLE);
        upTopNav.backBtn.setVisibility(View.INVISIBLE);
        
        myEditText = new EditText(UpfrontDashboardActivity.this);
        

        // After 300 ms, asks the input method manager to hide the soft keyboard for myEditText's
        // window token.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {                 
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
            }
        },300);
        

        // Make the grid
        gridAdapter = new UpfrontDashboardGrid(this, this.creators);          
        grid = (GridView) findViewById(R.id.dashboardGridView);

        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Indexes the creators field at click time. After buildOutView, that field is the
                // new array that backs the new adapter, so positions line up.
                gotoGridWithCreator(creators[position]);
            }
        });
 
        
        
        aq = new AQuery(this);

        fetchData();

    }


    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "NOTIFICATION_SET_CREATOR_SELECTED" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String creatorId = intent.getStringExtra("creatorId");
        
        try {
            // An unknown id (null result) or any exception is ignored, so the broadcast then does
            // nothing.
            UPCreator xCreator = UpfrontAppController.getInstance().getCreatorById(creatorId);
            if(xCreator != null)
                gotoGridWithCreator(xCreator);
        } catch (Exception e)  {
            
        }
        
      }
    };
    
    
    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "NOTIFICATION_LOAD_WEBSITE" is broadcasted.
    private BroadcastReceiver mMessageReceiverLoadWebsite = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        
        try {
            // open the browser with the passed URL
           Intent i = new Intent(android.content.Intent.ACTION_VIEW);
           // Any failure here, such as no installed activity able to view the URI, is swallowed,
           // so nothing opens.
           i.setData(Uri.parse( url ));
           startActivity(i);
            
        } catch (Exception e)  {
            
        }
        
      }
    };

    @Override 
    public void onPause() 
    {

        super.onPause();
        
        // The timer is null when the carousel has one entry or fewer, or when data has not loaded
        // yet.
        if (carouselTimer != null)
            carouselTimer.cancel();

    }
    
    @Override 
    public void onResume()    
    {
        super.onResume();        
        // The top nav colours are reset only when IS_UPFRONT_APP is set.
        if(Constants.IS_UPFRONT_APP) {
            UpfrontTopNav upTopNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
            upTopNav.resetColors();
        }            
    }

    @Override
    protected void onDestroy() {
        // Mirrors the two registrations in onCreate; a receiver left registered would keep this
        // activity reachable after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverLoadWebsite);
        super.onDestroy();
    }
    
    /**
     * Query the API
     * 
     * Run the query for the creator data and build the grid view
     */
    private void fetchData() {
        
        // A null json means the request or the JSON parse failed. The dialog's button calls
        // fetchData again, so the user can retry any number of times.
        aq.ajax(UpfrontAPIBuilder.APIForDashboard(), JSONObject.class, new AjaxCallback<JSONObject>() { 
            public void callback(String url, JSONObject json, AjaxStatus status) { 
                if (null != json) {
                    try {
                        buildOutView(json); 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { 
                    new AlertDialog.Builder(UpfrontDashboardActivity.this)
                            .setTitle(getResources().getString(R.string.Connection_Error))
                            .setMessage(getResources().getString(R.string.Please_check_connection))
    
                            .setPositiveButton(getResources().getString(R.string.OK_Try_again), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchData();
                                }
    
                            }).show();
                } 
                
                // Runs on both outcomes, so after a failure the error dialog sits over the empty
                // dashboard.
                loadingScreen.setVisibility(View.GONE);
            }
        });
    }
    
    private void gotoGridWithCreator(UPCreator p_xCreator) {
        
        // The intent carries no creator data; the selection travels only through the shared
        // controller, so it must be set before starting the activity.
        UpfrontAppController.getInstance().setSelectedCreator(p_xCreator);
        
        Intent intent = new Intent(getApplicationContext(), UpfrontGridActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        
    }

    private UpfrontDashboardGrid gridAdapter;

    private void buildOutView(JSONObject p_xJSONObjectReturned) {

        try {
            
            // Replaces the controller's creator map with a new one, so creators from any earlier
            // load are dropped before the new ones are added.
            UpfrontAppController.getInstance().allCreators = new JSONObject();
            
            JSONArray l_aCreators = p_xJSONObjectReturned.getJSONArray("creators");

            // Loop on the incoming blocks and load them create a lookup array and put each item into JSON
            
  
            this.creators = new UPCreator[l_aCreators.length()];
            
            for(int i = 0; i < l_aCreators.length(); i++) {
                
                // The map is keyed by creatorId, so a duplicate id keeps only the later creator in
                // the map, while the array keeps both. A JSONException stops the loop, leaving the
                // slots not yet filled null, and the code below still runs.
                UPCreator l_xCreator = new UPCreator(l_aCreators.getJSONObject(i));
                this.creators[i] = l_xCreator;                                  
                UpfrontAppController.getInstance().allCreators.put(l_xCreator.creatorId, l_xCreator);
                                
            }
            //  end loop blocks
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        

        // A new adapter is made over the new array; the one made in onCreate still points at the
        // old empty array.
        this.gridAdapter = new UpfrontDashboardGrid(getApplicationContext(), this.creators);
        this.gridAdapter.notifyDataSetChanged();
        
    
        grid.setAdapter(this.gridAdapter);

        // figure out the height of the grid
        ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
        // The height is 152 dp per pair of creators, plus one more 152 for an odd count. For
        // example, 5 creators give 152 × 2 = 304, plus 152 = 456 dp, which becomes 912 px at
        // density 2.0.
        int l_nTotalHeight = (152 * (creators.length / 2));
        if((creators.length % 2) == 1)
            l_nTotalHeight += 152;
        
        float ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l_nTotalHeight, this.getResources().getDisplayMetrics());
        layoutParams.height = (int)ht_px;
        grid.setLayoutParams(layoutParams);

        // Animate the grid
        grid.setAlpha(0.0f);
        // The grid is moved 400 px below its current position and made transparent, then animated
        // back to translationY 0 and full opacity over 900 ms, with a slight overshoot.
        grid.setY(grid.getY() + 400);
        
        grid.animate().translationY(0).alpha(1.0f).setInterpolator(new OvershootInterpolator(0.85f))
                .setDuration(900L);
        
        // show the carousel
        LinearLayout dotBar = (LinearLayout) findViewById(R.id.dotBar); 


       
       
        try {
          
            // A missing "carousels" key throws and skips the whole carousel, but the loading
            // screen below is still hidden.
            carouselItems = p_xJSONObjectReturned.getJSONArray("carousels");
            
            dots = new View[carouselItems.length()];
            
            
            for (int i = 0; i < carouselItems.length(); i++) {
                View b = getLayoutInflater().inflate(R.layout.carousel_dot, null);
                dotBar.addView(b);
                
                
                b.setAlpha(0.3f);
                
                dots[i] = b;

            }
            
            // With one entry or none, the dot bar is hidden and no timer is created; with more,
            // the first dot starts at full opacity and the others stay at 0.3.
            if (dots.length > 1)
                dots[0].setAlpha(1.0f);
            else 
                dotBar.setVisibility(View.GONE);
            
            
            adapter = new UpfrontCarouselAdapter(this,carouselItems);
            
            
            final ViewPager carouselPager = (ViewPager) findViewById(R.id.carousel);
            
        
            
            
            carouselPager.setAdapter(adapter);
            carouselPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // When swiping between pages, highlight the
                    // corresponding dot.
                    makeDotActive(position);
                }
            });
            
            
            // keep track when the user manually swipes the carousel
            
            carouselPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A cancelled Timer cannot be scheduled again, so after the first touch the
                    // carousel stops auto-advancing for this activity instance.
                    if (carouselTimer != null)
                        carouselTimer.cancel();

                    // Returning false leaves the event unconsumed, so the pager still handles the
                    // swipe.
                    return false;

                }
            });
            
            
            //set timer that advances the carousel index periodically
            if (dots.length > 1) {
                carouselTimer = new Timer();
                // First fires after 4 s, then every 4 s, and moves the pager on the UI thread.
                // dotsIdx counts 0 up to dots.length - 1, then wraps; with 3 dots: 0,1,2,0.
                carouselTimer.scheduleAtFixedRate(new TimerTask() {
                    
                      @Override
                      public void run() {
                          runOnUiThread(new Runnable() {
                              public void run() {
                                  if(dotsIdx + 1 >= dots.length) {
                                      dotsIdx = 0;
                                  } else {
                                      dotsIdx++;
                                  }
                                  // setCurrentItem fires onPageSelected, which calls makeDotActive
                                  // with the same index, so the dot highlight follows the timer.
                                  carouselPager.setCurrentItem(dotsIdx);
                              }
                          });
                      }
                  }, 4000, 4000);
            }       
            
     
        } catch (JSONException e ) {
            e.printStackTrace();
        } 
        
        loadingScreen.setVisibility(View.GONE);
        
    }
    
    private void makeDotActive(int position) {
        
        try {
            // All dots are dimmed first, so exactly one stays highlighted. Setting dotsIdx to the
            // position makes the timer continue from a page the user chose. Any exception, such as
            // dots still being null, is ignored.
            for (int i = 0; i < dots.length; i++) {
                dots[i].setAlpha(0.3f);    
            }
            
            dotsIdx = position;
            dots[position].setAlpha(1.0f);
        } catch(Exception e) {
            
        }
        
        
    }
    
}
