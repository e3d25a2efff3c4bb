/*
 * Plays one stream in its own screen. onCreate reads contentURL and creatorId from the intent
 * extras, anchors a media controller to the video view and starts playback at once, then records a
 * tracking event and increments a counter through the app controller. The close button finishes
 * the activity.
 */
package com.mibevel.UI.detail;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;

import org.json.JSONObject;

public class UpfrontLiveActivity extends UpfrontBaseActivity {
	
	
	private VideoView videoView;
	private MediaController mc;
	private AQuery aq;
	
	private String contentURL;
	private String creatorId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		
		videoView = (VideoView)this.findViewById(R.id.videoView);
		
		Button videoBtnClose = (Button)findViewById(R.id.videoBtnClose);
		videoBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mc = new MediaController(this);
		mc.setAnchorView(videoView);
		
		// The contentURL extra must be present, because Uri.parse rejects a null string.
		contentURL = getIntent().getStringExtra("contentURL");
		creatorId = getIntent().getStringExtra("creatorId");
		
		playTheVideo();
		
		// Track event
		JSONObject xTrackingObject = new JSONObject();
		// The event is sent with an empty properties object.
		UpfrontAppController.getInstance().trackUserEvent("Live Stream", xTrackingObject);
		UpfrontAppController.getInstance().mixpanelIncrement("Live Stream View Total");
	}
	
	private void stopAndHideVideo()
	{
	    videoView.stopPlayback();
	    finish();
	}
	
	/**
	 * Sets the view's minimum size to the display's pixel size (for example, 1080 by 1920) so it
	 * covers at least the screen, then attaches the controller and starts the stream.
	 */
	private void playTheVideo()
	{
		// Get screen dimensions
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int h = displaymetrics.heightPixels;
		int w = displaymetrics.widthPixels;
		
		videoView.setMinimumWidth(w);
		videoView.setMinimumHeight(h);
		System.out.println("PLAY: " + contentURL);
		// start video
		Uri uri = Uri.parse(contentURL);
		videoView.setMediaController(mc);
		videoView.setVideoURI(uri);
		videoView.start();
		
	}

	
}
