/*
 * Shows one item from the shared list held by UpfrontAppController in a detail screen, laying out
 * text, photo, audio, video or poll content according to the item's type. onCreateView reads the
 * list position from the arguments, picks a locked or unlocked mode from the item's isFree flag
 * and the controller's access flag, and wires the comment, love, tag and share controls. Fields
 * set in onCreateView are read later by the click listeners, by setMenuVisibility and by
 * showVotingResults, so those must run only after the view has been built. Playback and the
 * full-screen image are requested by local broadcast; poll votes and loves go to the server
 * through AQuery.
 */
package com.mibevel.UI.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.settings.UpfrontGainAccessActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontDetailItem extends Fragment {

	/**
	 * The item shown, taken from the controller's currentItems at currentIdx; it stays null until
	 * onCreateView runs, which setMenuVisibility checks before using it.
	 */
	private UPItem item;
	private AQuery aq;
	private int currentIdx;
	private VideoView videoViewAudio;
	private FrameLayout audioPlayerView;
	/**
	 * vote is created only for poll items, so showVotingResults, which hides it, can only be used
	 * on polls.
	 */
	private Button vote, btnSubscribe, btnHeart;	
	/**
	 * Holds the poll's radio buttons and, after voting, the results table that replaces them.
	 */
	private RadioGroup rGroup;
	private View.OnClickListener radioListener;	
	View.OnClickListener clickListenerComments, clickListenerLove, clickListenerTag;
	private MediaController mc;
	private LinearLayout framePoll, tagsArea;
	private FrameLayout frameText, frameImage, frameVideo, frameAudio;
	private RelativeLayout lockedOverlay;
	RelativeLayout detailTopMediaHolder;
	private ScrollView scrollView;
	private TextView iconHeartText, lockedInnerText;
	private TextView textPageOf;
	TextView detailTextTop;
	
	/**
	 * Chosen in onCreateView: in locked mode it blurs each loaded bitmap, otherwise it just shows
	 * it. The photo and video previews both load through it.
	 */
	private BitmapAjaxCallback bitmapAjaxCallback;
	/**
	 * True when the item is paid and the user lacks access; while true, the listeners for image,
	 * audio, video and voting are never attached, so those taps do nothing.
	 */
	private Boolean inLockedMode=false;
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
        View currentView = inflater.inflate(R.layout.fragment_detail, container, false);
        
        detailTopMediaHolder = (RelativeLayout) currentView.findViewById(R.id.detailTopMediaHolder);
        frameText = (FrameLayout) currentView.findViewById(R.id.frameText);
        frameImage = (FrameLayout) currentView.findViewById(R.id.frameImage);
        frameVideo = (FrameLayout) currentView.findViewById(R.id.frameVideo);
        frameAudio = (FrameLayout) currentView.findViewById(R.id.frameAudio);
        audioPlayerView = (FrameLayout) currentView.findViewById(R.id.audioPlayerView);
        framePoll = (LinearLayout) currentView.findViewById(R.id.framePoll);
        tagsArea = (LinearLayout) currentView.findViewById(R.id.tagsArea);
        lockedOverlay = (RelativeLayout) currentView.findViewById(R.id.lockedOverlay);
        videoViewAudio = (VideoView) currentView.findViewById(R.id.videoViewAudio);
        scrollView = (ScrollView) currentView.findViewById(R.id.scrollView);
        btnSubscribe = (Button) currentView.findViewById(R.id.btnSubscribe);
        lockedInnerText = (TextView) currentView.findViewById(R.id.lockedInnerText);
        
        // The caller must put an int "idx" into the arguments to index currentItems; Bundle.getInt
        // returns 0 if the key is absent.
        currentIdx = getArguments().getInt("idx");
        item = UpfrontAppController.getInstance().currentItems.get(currentIdx);
        TextView textPageOf = (TextView) currentView.findViewById(R.id.textPageOf);
        TextView detailTextTop = (TextView) currentView.findViewById(R.id.detailTextTop);
        TextView detailDescr = (TextView) currentView.findViewById(R.id.detailDescr);
        detailDescr.setText(item.title);
        
        aq = new AQuery(currentView);
                
        // Shows the media controller with no timeout once the audio stream is prepared. Preparing
        // only starts from the audio button's click, by which time mc has been created further
        // down.
        videoViewAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            	mc.show(0);
            }
        });
        
        // Page label such as "1 <of> 12" for index 0 in a list of 12, built from the position plus
        // one and the list size.
        textPageOf.setText( (currentIdx+1)+" "+this.getResources().getString(R.string.of)+" "+UpfrontAppController.getInstance().currentItems.size());
        mc = new MediaController(currentView.getContext());

        ImageView imageView = (ImageView)currentView.findViewById(R.id.detailImageView);
        // Every content frame and the audio player start hidden, and the type branch below shows
        // only the one that fits.
        frameText.setVisibility(View.GONE);
        frameImage.setVisibility(View.GONE);
        frameVideo.setVisibility(View.GONE);
        frameAudio.setVisibility(View.GONE);
        framePoll.setVisibility(View.GONE);
        videoViewAudio.setVisibility(View.GONE);
        audioPlayerView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        
        if((item.isFree == false) && (UpfrontAppController.getInstance().hasAccessToSelectedCreator == false)) {
        	// Apply paywall for paid items when not subscribed
            inLockedMode = true;
            lockedOverlay.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
            lockedOverlay.setAlpha(0.85f);
            // The media holder is made almost transparent under the 0.85-alpha overlay;
            // setMenuVisibility later fades it back to full alpha once the page is visible.
            detailTopMediaHolder.setAlpha(0.02f);
            lockedOverlay.setVisibility(View.VISIBLE);
            if (UpfrontAppController.getInstance().theme.isWhite) lockedInnerText.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
			btnSubscribe.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(UpfrontDetailItem.this.getActivity(), UpfrontGainAccessActivity.class);
					intent.putExtra("CREATOR_ID", UpfrontAppController.getInstance().selectedCreator.creatorId);
					startActivity(intent);
					UpfrontDetailItem.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
            
            bitmapAjaxCallback = new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// The plain bitmap is set first, so if the blur throws, the empty catch leaves
					// the unblurred image in place.
					iv.setImageBitmap(bm);
					try {
						RenderScript rs = RenderScript.create(iv.getContext());
						Allocation input = Allocation.createFromBitmap(rs, bm, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
						Allocation output = Allocation.createTyped(rs, input.getType());
						// The blur output goes into a mutable copy of the source bitmap because
						// copyTo needs a writable bitmap of matching size and config. The radius
						// of 24 is near ScriptIntrinsicBlur's upper limit of 25.
						Bitmap outBitmap = bm.copy(bm.getConfig(),true);
						ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
						script.setRadius(24.f);
						script.setInput(input);
						script.forEach(output);
						output.copyTo(outBitmap);
						iv.setImageBitmap(outBitmap);	
						rs.destroy();	
					}
					catch(Exception e) {}
				}
			};
        } else {
        	inLockedMode = false;
        	lockedOverlay.setVisibility(View.GONE);
        	bitmapAjaxCallback = new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					iv.setImageBitmap(bm);
				}
			};
        }
        
        if (item.type.equals(UPItem.ITEM_TEXT)) {
        	// Text items get a minimum media height of 320 pixels, since they have no image to
        	// give the holder a size.
        	detailTopMediaHolder.setMinimumHeight(320);
	        frameText.setVisibility(View.VISIBLE);
	    	
	    	// A locked text item hides its body behind a fixed private-message string, and the
	    	// description below is cleared so the title is not shown twice.
	    	if (inLockedMode) detailTextTop.setText(this.getResources().getString(R.string.Private_Message));
	    	else detailTextTop.setText(item.title);
	    	detailDescr.setText("");
	    	
	    	TextView quote1 = (TextView) currentView.findViewById(R.id.grid_text_quote1);
	    	TextView quote2 = (TextView) currentView.findViewById(R.id.grid_text_quote2);
	    	if (UpfrontAppController.getInstance().theme.isWhite) {
		    	detailTextTop.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
	    		quote1.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
	    	} else {
		    	detailTextTop.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
	    		quote1.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
	    	}
	    	// Both quote marks take one colour from the theme and the same glyph in the app font;
	    	// the second is rotated 180 degrees so it mirrors the first.
	    	quote2.setTextColor(quote1.getCurrentTextColor());
	    	quote1.setText("T");
	    	quote1.setTypeface(UpfrontAppController.getInstance().fontUpfront);
	    	quote2.setText("T");
	    	quote2.setTypeface(UpfrontAppController.getInstance().fontUpfront);
	    	quote2.setRotation(180);
	    	
        } else if (item.type.equals(UPItem.ITEM_PHOTO)) {
        	frameImage.setVisibility(View.VISIBLE);
        	if (!inLockedMode) imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// A tap on the image asks, by local broadcast, for a full-screen view of the
                	// item at this list position; the receiver is not in this class.
                	Intent intent = new Intent(Constants.NOTIFICATION_FULLSCREEN_IMAGE);
                	intent.putExtra("ITEM_IDX", currentIdx);
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                }
            });
            // AQuery loads the content URL into the image view with the progress bar shown,
            // skipping the memory cache but using the file cache, and passes the bitmap to the
            // callback chosen above.
            aq.id(R.id.detailImageView).progress(R.id.progressBar).image(item.contentURL, false, true, 0, 0, bitmapAjaxCallback);
        } else if (item.type.equals(UPItem.ITEM_AUDIO)) {
        	frameAudio.setVisibility(View.VISIBLE);
        	Button audioButton = (Button) currentView.findViewById(R.id.audioButton);
        	audioButton.setTypeface(UpfrontAppController.getInstance().fontUpfront);
        	audioButton.setText("/");
        	if (UpfrontAppController.getInstance().theme.isWhite) frameAudio.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
        	else frameAudio.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);	
        	// Tapping plays the audio URL in the hidden VideoView, with the media controller
        	// anchored to it; the first tap makes the player views visible.
        	if (!inLockedMode) audioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                	mc.setAnchorView(videoViewAudio);
                	videoViewAudio.setVisibility(View.VISIBLE);
                	audioPlayerView.setVisibility(View.VISIBLE);
                	Uri uri = Uri.parse(item.contentURL);
                	videoViewAudio.setMediaController(mc);
                	videoViewAudio.setVideoURI(uri);
        			videoViewAudio.start();
                }
            });
        	TextView audioTimeCode = (TextView) currentView.findViewById(R.id.audioTimeCode);
    		audioTimeCode.setText(item.displayDuration);
    		
        } else if (item.type.equals(UPItem.ITEM_VIDEO)||item.type.equals(UPItem.ITEM_LIVE_ARCHIVE)) {	        
        	frameVideo.setVisibility(View.VISIBLE);
	        
	        // Video and live-archive items show only a preview image here; playback is requested
	        // by broadcast with the item index.
	        aq.id(R.id.detailVideoImageView).progress(R.id.videoProgressBar).image(item.previewImage, false, true, 0, 0, bitmapAjaxCallback);
	        
	        Button videoPlayBtn = (Button) currentView.findViewById(R.id.videoPlayBtn);
	        videoPlayBtn.setTypeface(UpfrontAppController.getInstance().fontUpfront);
	        videoPlayBtn.setText("/");
	        if (!inLockedMode) videoPlayBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view)
	            {
	            	Intent intent = new Intent(Constants.NOTIFICATION_PLAY_VIDEO);
	            	intent.putExtra("ITEM_IDX", currentIdx);
	                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
	            }
	        });
	        
	        TextView videoTimeCode = (TextView) currentView.findViewById(R.id.videoTimeCode);
	        // Live-archive items prefix the duration with the recorded-live string, separated by "
	        // - ".
	        if (item.type.equals(UPItem.ITEM_LIVE_ARCHIVE)) videoTimeCode.setText(this.getResources().getString(R.string.RECORDED_LIVE)+" - "+item.displayDuration);
	        else videoTimeCode.setText(item.displayDuration);
        	
        } else if (item.type.equals(UPItem.ITEM_POLL)) {
        	
        	// The vote button starts disabled and dimmed to 0.3 alpha; radioListener enables it on
        	// the first option tap, so a radio button is always checked by the time the vote
        	// listener runs.
        	vote = new Button(currentView.getContext()); 
			vote.setEnabled(false);
			vote.setAlpha(0.3f);
			if (!inLockedMode) vote.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int radioButtonID = rGroup.getCheckedRadioButtonId();
				    RadioButton radioButton = (RadioButton) rGroup.findViewById(radioButtonID); 
				    
				    // The tag holds the option's "item" value, set when the radio buttons are
				    // built, and is sent to the server as optionid.
				    final String val = (String) radioButton.getTag();
				    final String textVal = (String)radioButton.getText();
					
				    Bundle map = new Bundle();
					map.putString("creatorid", UpfrontAppController.getInstance().selectedCreator.creatorId);
					map.putString("itemid", item.itemId);
					map.putString("optionid", val);
					// Once the server has recorded the answer, the item is marked answered, the
					// chosen option id is stored in votes under the item id, and the results are
					// drawn with bars.
					aq.ajax(UpfrontAPIBuilder.APIForAnswerPoll(map), JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status)
						{
							// Only a status of "1" counts as success. Otherwise the server's msg,
							// or a connection message when there is no JSON, is shown, and nothing
							// changes locally.
							if (json == null || !json.optString("status").equals("1")) {
								new AlertDialog.Builder(getActivity())
								.setMessage(json == null ? getResources().getString(R.string.Please_check_connection) : json.optString("msg"))
								.setPositiveButton(android.R.string.ok, null)
								.show();
								return;
							}
							item.hasAnswered = true;						
							try {
								UpfrontAppController.getInstance().currentUser.votes.put(item.itemId, val);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							showVotingResults(true);
						}
					});
					
					// The tracking event is sent right after the request is queued, whatever the
					// server later answers.
					try {
						JSONObject xTrackingObject = new JSONObject();
						xTrackingObject.put("Question Name", item.question);
						xTrackingObject.put("Answer Chosen", textVal);
						UpfrontAppController.getInstance().trackUserEvent("Question Answered", xTrackingObject);
					} catch (Exception e) {}	
				
				}
			});
			// The vote button swaps base and highlight colours by theme: on a white theme the
			// background is the highlight colour and the text the base colour.
			vote.setText(item.submitText);	
			if (UpfrontAppController.getInstance().theme.isWhite) {
				vote.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
				vote.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
			} else {
				vote.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
				vote.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
			}
			vote.setPadding(20, 15, 20, 15);
			
        	framePoll.setVisibility(View.VISIBLE);
			TextView pollQuestion = (TextView) currentView.findViewById(R.id.pollQuestion);
			pollQuestion.setText(item.question);
			
			RadioButton rb;
			rGroup = new RadioGroup(currentView.getContext());
			rGroup.setPadding(0, 0, 0, 20);
			
			radioListener = new View.OnClickListener() { 
		        public void onClick(View v) { 
		    	    vote.setEnabled(true);
		    	    vote.setAlpha(1.0f);
		        } 
		    };
	        
			JSONObject obj;
			// Each option object needs "text" and "item" strings. If either is missing, getString
			// throws and that option's button is never added to the group.
			for (int i=0; i<item.voteOptions.length; i++) {
				obj = item.voteOptions[i];
				rb = new RadioButton(currentView.getContext());
				rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				rb.setPadding(0, 15, 0, 15);
				rb.setOnClickListener(radioListener);
				try {
					rb.setText(obj.getString("text"));
					rb.setTag(obj.getString("item"));
					rGroup.addView(rb);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			framePoll.addView(rGroup);
			framePoll.addView(vote);
			
			// An item answered earlier shows results at once, but with displayBars false the bars
			// stay at zero alpha. setMenuVisibility later redraws them animated.
			if (item.hasAnswered && !inLockedMode) showVotingResults(false);
        } 

		TextView swipeArrowRight = (TextView) currentView.findViewById(R.id.swipeArrowRight);
		TextView swipeArrowLeft = (TextView) currentView.findViewById(R.id.swipeArrowLeft);
		TextView swipeArrowRightText = (TextView) currentView.findViewById(R.id.swipeArrowRightText);
		TextView swipeArrowLeftText = (TextView) currentView.findViewById(R.id.swipeArrowLeftText);
		swipeArrowLeft.setText("<");
		swipeArrowRight.setText(">");
		swipeArrowRight.setTypeface(UpfrontAppController.getInstance().fontUpfront);
		swipeArrowLeft.setTypeface(UpfrontAppController.getInstance().fontUpfront);
		swipeArrowRight.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
		swipeArrowLeft.setTextColor(swipeArrowRight.getCurrentTextColor());
		
		// The left arrow is hidden on the first item and the right arrow on the last. The right
		// check uses currentItemsTotal, while the page label uses the list's size.
		if (currentIdx == 0) {
			swipeArrowLeft.setVisibility(View.INVISIBLE);
			swipeArrowLeftText.setVisibility(View.INVISIBLE);
		} else {
			swipeArrowLeft.setVisibility(View.VISIBLE);
			swipeArrowLeftText.setVisibility(View.VISIBLE);
		}
		if (currentIdx >= UpfrontAppController.getInstance().currentItemsTotal - 1) {
			swipeArrowRight.setVisibility(View.INVISIBLE);
			swipeArrowRightText.setVisibility(View.INVISIBLE);
		} else {
			swipeArrowRight.setVisibility(View.VISIBLE);
			swipeArrowRightText.setVisibility(View.VISIBLE);
		}
		
		clickListenerComments = new View.OnClickListener() {
    	    public void onClick(View v) {             
    	    	// Comments open only if the user has access to the creator or the theme allows
    	    	// free comment viewing; otherwise the controller shows its access prompt.
    	    	if ((UpfrontAppController.getInstance().hasAccessToSelectedCreator == false) && (UpfrontAppController.getInstance().theme.freeCommentingView == false)) {
        		    UpfrontAppController.getInstance().showAllAccessOnlyPrompt(v.getContext(), "COMMENTS");
        		} else {
		    		Intent intent = new Intent(v.getContext(), UpfrontCommentsActivity.class);
		    		intent.putExtra("ITEM_ID", item.itemId);
		    		intent.putExtra("ITEM_IDX", currentIdx);
		    		startActivity(intent);
		    		UpfrontDetailItem.this.getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.none);
		    	}
    	    } 
    	};
    	
    	clickListenerTag = new View.OnClickListener() {
    	    public void onClick(View v) {         
    	    	Button b = (Button) v;
    	    	// For one hard-coded creator id a tag tap does nothing. For any other creator it
    	    	// broadcasts a grid search for the tag text and closes this activity.
    	    	if (UpfrontAppController.getInstance().selectedCreator.creatorId.equals("3155544d")==false) {
		    		Intent intent = new Intent(Constants.NOTIFICATION_DO_GRID_SEARCH_WITH_TAG);
		        	intent.putExtra("TAG", b.getText());
		            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
		            UpfrontDetailItem.this.getActivity().finish();
    	    	}
    	    } 
    	};
    	
    	clickListenerLove = new View.OnClickListener() {
    	    public void onClick(View v) {         
				Bundle map = new Bundle();
				int nval;
				map.putString("itemid", item.itemId);
				// Love is a toggle decided by the user's current love list. The count text, the
				// stored item.loves and the heart colour all change before the request goes out.
				if (UpfrontAppController.getInstance().currentUser.lovesItemId(item.itemId)) {
					map.putString("val", "N");
    				UpfrontAppController.getInstance().currentUser.addRemoveLoveForId(item.itemId, false);
    				// The new count is item.loves plus or minus one, floored at 0, and is kept in
    				// item.loves so the next tap counts from it.
    				nval = Integer.parseInt(item.loves)-1;
    				if (nval<0) nval = 0;
    				iconHeartText.setText(""+nval);
    			} else {
    				map.putString("val", "Y");
    				nval = Integer.parseInt(item.loves)+1;
    				// Either path floors the count at 0, so loves "-3" on the add path gives -2,
    				// which is clamped to 0.
    				if (nval<0) nval = 0;
    				iconHeartText.setText(""+nval);
    				UpfrontAppController.getInstance().currentUser.addRemoveLoveForId(item.itemId, true);
    			}
    			item.loves = ""+nval;
    			checkLove();
    			// The server response is ignored, so the local count and love state stay as set
    			// above whatever the reply.
    			aq.ajax(UpfrontAPIBuilder.APIForLove(map), JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {}
				});
				
				try {
					JSONObject xTrackingObject = new JSONObject();
					if (item.type.equals(UPItem.ITEM_POLL)) xTrackingObject.put("Item Name", item.question);
					else xTrackingObject.put("Item Name", item.title);
					xTrackingObject.put("Item Type", item.type);
					UpfrontAppController.getInstance().trackUserEvent("Like", xTrackingObject);
					UpfrontAppController.getInstance().mixpanelIncrement("Like Total");
				} catch (Exception e) {}
    	    } 
    	};
		     	
    	TextView dateTime = (TextView) currentView.findViewById(R.id.detailTimestamp);
    	dateTime.setText(item.createdTimeFormatted);
    	
    	TextView iconComment = (TextView) currentView.findViewById(R.id.detailIconComment);
    	iconComment.setTypeface(UpfrontAppController.getInstance().fontUpfront);
    	
    	Button btnComments = (Button) currentView.findViewById(R.id.detailBtnComments);
    	// Appends "s" unless the count is exactly one, so 0 and 3 read as plural and 1 as
    	// singular.
    	btnComments.setText( item.commentsAmount+" "+this.getResources().getString(R.string.Comment)+(item.commentsAmount==1?"":"s") );    	
    	btnHeart = (Button) currentView.findViewById(R.id.detailBtnLoves);
    	btnHeart.setTypeface(UpfrontAppController.getInstance().fontUpfront);
    	btnHeart.setText( "h" );
    	iconHeartText = (TextView) currentView.findViewById(R.id.detailIconHeartCount);
    	iconHeartText.setText(item.loves);
    	
    	Button btnShareFB = (Button) currentView.findViewById(R.id.detailBtnShareFB);
    	btnShareFB.setTypeface(UpfrontAppController.getInstance().fontUpfront);
    	btnShareFB.setText( "Z" );
    	Button btnShareTW = (Button) currentView.findViewById(R.id.detailBtnShareTW);
    	btnShareTW.setTypeface(UpfrontAppController.getInstance().fontUpfront);
    	btnShareTW.setText( "w" );
    	Button btnShareEM = (Button) currentView.findViewById(R.id.detailBtnShareEM);
    	btnShareEM.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
    	btnShareEM.setText( "4" );

    	// Most icon colours are copied from this button's current colour, so changing the
    	// highlight colour here recolours the share, heart, comment and timestamp views together.
    	btnShareFB.setTextColor( UpfrontAppController.getInstance().theme.highlightColor);
    	btnShareTW.setTextColor( btnShareFB.getCurrentTextColor() );
    	btnShareEM.setTextColor( btnShareFB.getCurrentTextColor() );
    	btnHeart.setTextColor( btnShareFB.getCurrentTextColor() );
    	iconComment.setTextColor( btnShareFB.getCurrentTextColor() );
    	dateTime.setTextColor( btnShareFB.getCurrentTextColor() );
    	// The comment count is the highlight colour on white themes and opaque white otherwise;
    	// the heart count and the description copy it.
    	if (UpfrontAppController.getInstance().theme.isWhite) btnComments.setTextColor( UpfrontAppController.getInstance().theme.highlightColor );
		else btnComments.setTextColor( Color.parseColor("#FFFFFFFF") );
    	iconHeartText.setTextColor( btnComments.getCurrentTextColor());
    	detailDescr.setTextColor( btnComments.getCurrentTextColor());
    	
    	// All three share buttons do the same thing: socialShare sends the item's share URL
    	// through the system chooser.
    	btnShareFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	socialShare();
            }
        });
    	btnShareTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	socialShare();
            }
        });
    	btnShareEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	socialShare();
            }
        });

		currentView.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);
    	btnComments.setOnClickListener(clickListenerComments);
    	iconComment.setOnClickListener(clickListenerComments);
    	iconHeartText.setOnClickListener(clickListenerLove);
    	btnHeart.setOnClickListener(clickListenerLove);
    	
    	// Each tag becomes a transparent, small-text button that runs clickListenerTag, which
    	// reads the tag back from the button's text.
    	tagsArea.removeAllViewsInLayout();
    	tagsArea.setBackgroundColor(Color.parseColor("#00000000"));
	    for (int i=0; i<item.tags.length; i++) {
			Button b = new Button(currentView.getContext());
			b.setText(item.tags[i]);
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			b.setTextColor( UpfrontAppController.getInstance().theme.highlightColor);
			b.setBackgroundColor(Color.parseColor("#00000000"));
			b.setOnClickListener(clickListenerTag);
			tagsArea.addView(b);
		}
    	
    	TextView textLocation = (TextView) currentView.findViewById(R.id.textLocation);
    	// The location is shown only when it is longer than two characters; shorter values hide
    	// the view.
    	if (item.creationLocation.length()>2) {
	    	textLocation.setText(item.creationLocation);
	    	textLocation.setVisibility(View.VISIBLE);
	    	textLocation.setTextColor(dateTime.getCurrentTextColor());
    	} else {
    		textLocation.setVisibility(View.GONE);
    	}
    	
		try {
			JSONObject xTrackingObject = new JSONObject();
			if (item.type.equals(UPItem.ITEM_POLL)) xTrackingObject.put("Item Name", item.question);
			else xTrackingObject.put("Item Name", item.title);
			String trackType = item.type;
			// Upper-cases the first character of the type to name the view event, so a type "abc"
			// gives "Abc View". An empty type makes substring throw, and the catch drops the
			// event.
			trackType = trackType.substring(0, 1).toUpperCase() + trackType.substring(1);
			UpfrontAppController.getInstance().trackUserEvent(trackType+" View", xTrackingObject);
		} catch (Exception e) {}
		
    	// Sets the heart's colour from the love state now that btnHeart exists; checkLove needs
    	// btnHeart assigned first.
    	checkLove();

		return currentView;
    }
    
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // The 100 ms delay gives layout time to run, so the media holder's width and height
            // are measured when they are copied onto the overlay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	// item is null until onCreateView has run, so a visibility change before that
                	// does nothing.
                	if (item!=null) {
	                	if (item.hasAnswered) showVotingResults(true);
	                	try {
	                		// The lock test is repeated from the controller rather than read from
	                		// inLockedMode. The overlay is sized to cover the media holder
	                		// exactly, which then fades to full alpha beneath it.
	                		if ((item.isFree == false) && (UpfrontAppController.getInstance().hasAccessToSelectedCreator == false)) {
		            		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(detailTopMediaHolder.getWidth(), detailTopMediaHolder.getHeight());
		            		    lockedOverlay.setLayoutParams(layoutParams);
		                		detailTopMediaHolder.animate().alpha(1.0f);
	                		}
	                	} catch(Exception e) {}
                	}
                }
            }, 100);
        } else {
        	// Leaving the page stops audio that is still playing and hides the player, so it does
        	// not keep sounding from an off-screen page.
        	if (videoViewAudio!=null) {
	            if(videoViewAudio.isPlaying()) videoViewAudio.stopPlayback();
	            videoViewAudio.setVisibility(View.GONE);
        	}
        }
    }
    
    private void checkLove() {
    	// Red marks an item the user loves, the highlight colour one they don't. Any exception,
    	// such as a missing user or button, leaves the colour unchanged.
    	try {
			if (UpfrontAppController.getInstance().currentUser.lovesItemId(item.itemId)) btnHeart.setTextColor(Color.parseColor("#FFFF0000"));
			else btnHeart.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
    	} catch (Exception e) {}
    }
    
    /**
     * Replaces the poll's radio buttons and vote button with a table of option rows, each showing
     * a bar and a percentage. With displayBars true the bars slide in; with false they stay
     * invisible.
     */
    private void showVotingResults(Boolean displayBars) {
    	WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Bar widths are derived from the full display width in pixels, not from the width of this
		// view.
		int width = size.x;    
    	
		rGroup.removeAllViewsInLayout();
		vote.setVisibility(View.GONE);
		
		TableLayout lay = new TableLayout(this.getActivity());
		lay.setPadding(20, 0, 20, 0);
		lay.setStretchAllColumns(true);

		// Each option counts as votes plus one, and the total starts at one more. For votes 3 and
		// 5 the total is 1+4+6=11, so no option gets 0% and division by zero cannot happen.
		int totalScore = 1;
		JSONObject obj;
		try { for (int i=0; i<item.voteOptions.length; i++) {
		 		obj = item.voteOptions[i];
		 		int val = obj.getInt("votes");
		 		totalScore += val + 1;
		 	}
		} catch (JSONException e) { e.printStackTrace(); }
		
		int finalWidth, finalScore, percentageGiven=0;
		long delay = 0;
	 	for (int i=0; i<item.voteOptions.length; i++) {
	 		
	 		obj = item.voteOptions[i];
	 		TableRow tr = new TableRow(this.getActivity());

		    try {
		    	RelativeLayout rl = new RelativeLayout(this.getActivity());
		    	rl.setBackgroundColor(Color.parseColor("#FF777777"));		    	
		    	TextView bg = new TextView(this.getActivity());
		    	bg.setGravity(Gravity.FILL_VERTICAL);
			    TextView tv = new TextView(this.getActivity());
			    tv.setText(obj.getString("text"));
			    tv.setSingleLine(false);
			    tv.setPadding(10, 10, 10, 20);
			    tv.setTextColor(Color.parseColor("#FFFFFFFF"));
			    tv.setGravity(Gravity.FILL);
			    TextView total = new TextView(this.getActivity());
			    total.setPadding(5, 10, 0, 10);
			    total.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			    
			    if (UpfrontAppController.getInstance().theme.isWhite) bg.setBackgroundColor( UpfrontAppController.getInstance().theme.highlightColor );
		    	else bg.setBackgroundColor( UpfrontAppController.getInstance().theme.baseColor );
			   
			    double score = obj.getInt("votes");
			 	score += 1;
			 	// Percentages are floored, so with a total of 11, votes 3 give floor(4/11*100)=36.
			 	score = Math.floor(score/totalScore*100);

			 	finalScore = (int) score;
			 	// Caps each share so the running sum never passes 100, and the last option takes
			 	// whatever is left. For 3 and 5 votes the result is 36% and 64%, always summing to
			 	// exactly 100.
			 	if (percentageGiven + finalScore >= 100) finalScore = 100 - percentageGiven;
				if (i==item.voteOptions.length-1) finalScore = 100 - percentageGiven;
			 	percentageGiven += finalScore;
			 	
			 	// 210 pixels are reserved for padding and the percentage column. On a 1080-pixel
			 	// screen a 36% bar is 870*36/100=313 pixels wide.
			 	finalWidth = (width - 150 - 60) * finalScore / 100;
			 	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(finalWidth, LinearLayout.LayoutParams.MATCH_PARENT);  
			 	bg.setLayoutParams(layoutParams);
			    bg.setAlpha(0.0f);
			    // The bar starts one width to the left and fully transparent. When animated it
			    // slides to x=0 and fades in over 400 ms.
			    bg.setX(-finalWidth);
			    if (displayBars) {
				    bg.animate().setStartDelay(delay).x(0.0f).alpha(1.0f).setDuration(400);
				    delay += 0.8;
			    }
			    
			    total.setText( "  "+String.valueOf(finalScore) + "%");
			    total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			    total.setWidth(130);
			    total.setGravity(Gravity.FILL);
			    
			    tv.setWidth(width - 150 - 60);
			    rl.addView(bg);
			    rl.addView(tv);
			    rl.setMinimumWidth(width - 150 - 60);

			    tr.addView(rl);
			    tr.addView(total);
		    	
		    } catch (JSONException e) {}
	
		    // Each row is added even if the option's JSON failed to parse, leaving an empty row,
		    // and is followed by a 3-pixel white spacer.
		    lay.addView(tr);
		    
		    TextView spacer = new TextView(this.getActivity());
		    spacer.setPadding(0, 1, 0, 1);
		    spacer.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
		    spacer.setHeight(3);
		    lay.addView(spacer);
	 	}
	 	
	 	// The table goes inside rGroup, whose radio buttons were removed above, so calling this
	 	// again rebuilds the results rather than adding a second table.
	 	rGroup.addView(lay);
    }

    /**
     * Sends the item's share URL as plain text through the system chooser with an empty title,
     * then records a share event and increments the share total.
     */
    public void socialShare() {
    	String message = item.shareURL;
    	Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(share, ""));
        
        try {
	        JSONObject xTrackingObject = new JSONObject();
	        // Poll items are named by their question and other items by their title, the same rule
	        // the love and view events use.
	        if (item.type.equals(UPItem.ITEM_POLL)) xTrackingObject.put("Item Name", item.question);
	        else xTrackingObject.put("Item Name", item.title);
	        xTrackingObject.put("Item Type", item.type);
	        UpfrontAppController.getInstance().trackUserEvent("Share", xTrackingObject);
	        UpfrontAppController.getInstance().mixpanelIncrement("Share Total");	
	    } catch (Exception e) {}
    }

}
