/*
 * Shows a swipeable pager of item detail pages, with two overlays on top of it: an inline video
 * player and a fullscreen image viewer. onCreate opens the pager at the index given in the
 * STARTING_POINT extra, hides both overlays and registers one local broadcast receiver for four
 * notifications. Depending on the notification, the receiver rebuilds or refreshes the pager, or
 * opens an overlay for the item at the ITEM_IDX extra. Video state lives in the app controller
 * singleton: playVideo and playVideoIdx let a request made before this screen opened start
 * playback 200 ms after creation, and every play or close clears playVideo. The receiver is
 * unregistered in onDestroy.
 */
package com.mibevel.UI.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPItem;
import com.mibevel.global.UpfrontBottomNav;
import com.mibevel.global.UpfrontTopNav;

public class UpfrontDetailActivity extends FragmentActivity {
	
	private LinearLayout detailActivityHolder;
	private UpfrontTopNav topNav;
	private VideoView videoView;
	private ImageView imageViewFullscreen;
	private MediaController mc;
	private Button videoBtnClose;
	private FrameLayout videoFrame;
	private FrameLayout imageViewFrame;
	private AQuery aq;
	private UPItem item;
	
	private UpfrontDetailItemAdapter detailItemAdapter;
	private ViewPager mViewPager;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only logs the new configuration before the default handling.
	    System.out.println("@@@@@@@@@@@@@@CHANGE" + newConfig);
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set layout
		setContentView(R.layout.activity_detail);
					
		detailActivityHolder = (LinearLayout) findViewById(R.id.detailActivityHolder);
		detailActivityHolder.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
		
		aq = new AQuery(this);
		
		// The top and bottom nav are platform fragments, found through getFragmentManager, while
		// the pager pages use the support fragment manager.
		topNav = (UpfrontTopNav)getFragmentManager().findFragmentById(R.id.fragmentTopNav);
	    topNav.colorizeWithCurrentCreator();
		
	    UpfrontBottomNav bottomNav = (UpfrontBottomNav)getFragmentManager().findFragmentById(R.id.fragmentBottomNav);
	    bottomNav.colorizeWithCurrentCreator();
	    bottomNav.makeSectionActive(UpfrontBottomNav.BOTTOM_NAV_SECTION_GRID);
	    
	    // set up the video elements
	    videoView = (VideoView)this.findViewById(R.id.videoView);
	    imageViewFullscreen = (ImageView)this.findViewById(R.id.imageFullscreen);
	    videoFrame = (FrameLayout)this.findViewById(R.id.videoFrame);
	    imageViewFrame = (FrameLayout)this.findViewById(R.id.imageFullscreenFrame);
	    videoBtnClose = (Button)this.findViewById(R.id.videoBtnClose);
		// Every overlay starts hidden; only playTheVideo and the fullscreen-image branch of the
		// receiver make them visible.
		videoView.setVisibility(View.GONE);
		videoFrame.setVisibility(View.GONE);
		imageViewFrame.setVisibility(View.GONE);
		
		// create pager
		detailItemAdapter =
				new UpfrontDetailItemAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.detailViewPager);
		mViewPager.setAdapter(detailItemAdapter);
		// The starting intent must carry an extras bundle; getInt gives 0 if STARTING_POINT is
		// absent, so the pager then opens on the first page.
		int startingPointIdx = getIntent().getExtras().getInt("STARTING_POINT");
		mViewPager.setCurrentItem(startingPointIdx);
		
		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		      new IntentFilter(Constants.NOTIFICATION_PLAY_VIDEO));
		// The same receiver is registered once per action and tells the actions apart in
		// onReceive, so the single unregisterReceiver call in onDestroy removes all four
		// registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(Constants.NOTIFICATION_COMMENTS_UPDATED));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(Constants.NOTIFICATION_FULLSCREEN_IMAGE));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(Constants.NOTIFICATION_LOADED_MORE_ITEMS));
	    
		// Created and anchored once here; playTheVideo attaches it to the video view on each play.
		mc = new MediaController(this);
		mc.setAnchorView(videoView);
		
		videoBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAndHideVideo();
			}
		});
		
		Button imageFullscreenClosebtn = (Button)this.findViewById(R.id.imageBtnClose);
		imageFullscreenClosebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewFrame.setVisibility(View.GONE);
				// Resource id 0 clears the drawable, so the previous image is not shown the next
				// time the frame opens before the new one loads.
				imageViewFullscreen.setImageResource(0);
				
				
			}
		});
		
		// try play video
		final Handler handler = new Handler();		
		 // The Handler was created on the main thread, so this runs on the UI thread after 200 ms.
		 // If another screen set playVideo before opening this one, the flag is cleared first so
		 // the request is used once, then the video at playVideoIdx starts.
		 handler.postDelayed(new Runnable() {
		   	 @Override
		   	 public void run() {
			   if(UpfrontAppController.getInstance().playVideo)
			   {
				   UpfrontAppController.getInstance().playVideo = false;
				   playTheVideo(UpfrontAppController.getInstance().playVideoIdx);
			   }
		   }
		 }, 200);
		 
			
	}
	
	/**
	 * Stops playback, hides both video views and clears playVideo so the delayed start in onCreate
	 * cannot replay a stale request.
	 */
	private void stopAndHideVideo()
	{
	    videoView.stopPlayback();
	    videoFrame.setVisibility(View.GONE);
	    videoView.setVisibility(View.GONE);
	    UpfrontAppController.getInstance().playVideo = false;
	}
	
	/**
	 * Looks up the item at idx in the controller's currentItems and plays its contentURL inside
	 * the overlay frame, with the shared MediaController attached.
	 */
	private void playTheVideo(int idx)
	{
		// start video
		UPItem item = UpfrontAppController.getInstance().currentItems.get(idx);
		Uri uri = Uri.parse(item.contentURL);
		videoFrame.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);

		videoView.setMediaController(mc);
		videoView.setVideoURI(uri);
		videoView.start();
		
		UpfrontAppController.getInstance().playVideo = false;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The back button comes from the top nav layout and may be absent, hence the null check.
		// Its click goes through onBackPressed, which requests the same slide transition that the
		// listener requests again.
		Button back = (Button)this.findViewById(R.id.topNavBtnBack);
		if (back != null){
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Leaving uses the reverse slide, from the left, to the one used when detail screens open
		// from the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	// Handling the received notification Intents
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    
		  // A fresh adapter is attached so every page is recreated with the updated data. The
		  // position is then restored only when ITEM_IDX lies in 0..currentItemsTotal-1; for
		  // example, with a total of 5, indexes 0 to 4 are accepted, and a missing extra (-1)
		  // leaves the pager unrepositioned.
		  if(intent.getAction().equals(Constants.NOTIFICATION_COMMENTS_UPDATED)){
		
			 detailItemAdapter =
						new UpfrontDetailItemAdapter(getSupportFragmentManager());
				detailItemAdapter.notifyDataSetChanged();
				mViewPager.setAdapter(detailItemAdapter);
				int idx = intent.getIntExtra("ITEM_IDX", -1);
				if(idx >= 0 && idx <= UpfrontAppController.getInstance().currentItemsTotal-1)
				{
					mViewPager.setCurrentItem(idx);
				}
			
		  }
		  else if(intent.getAction().equals(Constants.NOTIFICATION_LOADED_MORE_ITEMS)){
				
					// Notifies the existing adapter instead of replacing it, so the page count
					// grows without resetting the current page.
					detailItemAdapter.notifyDataSetChanged();
					
				
			  }
		  else if(intent.getAction().equals(Constants.NOTIFICATION_PLAY_VIDEO)){
		    	// Records the requested index in the controller and starts playback immediately
		    	// rather than through the delayed start.
		    	int idx = intent.getIntExtra("ITEM_IDX", -1);
		    	UpfrontAppController.getInstance().playVideoIdx = idx;
		    	UpfrontAppController.getInstance().playVideo = false;
		    	playTheVideo(UpfrontAppController.getInstance().playVideoIdx);
		    	
		    }
		  else if(intent.getAction().equals(Constants.NOTIFICATION_FULLSCREEN_IMAGE)){
			      	// Sizes the image view to at least the screen's pixel dimensions, loads the
			      	// item's contentURL into it through AQuery, and only then shows the frame. Any
			      	// exception, including one from a bad ITEM_IDX such as -1, is printed, and the
			      	// frame stays hidden.
			      	int idx = intent.getIntExtra("ITEM_IDX", -1);
			      	try{
			      	UPItem item = UpfrontAppController.getInstance().currentItems.get(idx);
			    	
					// Get screen dimensions
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int h = displaymetrics.heightPixels;
					int w = displaymetrics.widthPixels;
					
					imageViewFullscreen.setMinimumWidth(w);
					imageViewFullscreen.setMinimumHeight(h);
					
					// show image fullscreen
					aq.id(R.id.imageFullscreen).image(item.contentURL, false, true, 0, 0,
							null, 0);
					imageViewFrame.setVisibility(View.VISIBLE);
			      	} catch(Exception e){e.printStackTrace();}
			      	
			    }
		 
		 } 
	};

	@Override
	  protected void onDestroy() {
	    // Removes mMessageReceiver from all four actions it was registered for in onCreate.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onDestroy();
	  }
}
