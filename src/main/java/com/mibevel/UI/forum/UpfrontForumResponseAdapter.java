/*
 * Binds the list of topic responses to forum_response_row views for a ListView, keeping the
 * caller's list reference so the count follows whatever the owning activity adds or removes before
 * it sets a new adapter. The row at position 0 in that activity is the topic itself, and rows with
 * isTopic show a title and response count, while other rows show a dimmed flag icon. The reply,
 * delete, avatar and flag controls do no work here: each sends a local broadcast carrying the row
 * position as "IDX", and the activity's receiver looks that index up in its own list.
 */
package com.mibevel.UI.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPTopicResponse;

import java.util.ArrayList;

public class UpfrontForumResponseAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<UPTopicResponse> items;
	/**
	 * Overwritten on every getView call, so it only holds the row most recently bound.
	 */
	private UPTopicResponse item;

	public UpfrontForumResponseAdapter(Context c, ArrayList<UPTopicResponse> items) {
		mContext = c;
		this.items = items;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a row view for each response referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;
		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled, so every text, visibility, alpha and background below is set on both
		// branches of each condition; skipping one would leak state from a previously bound row.
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			// use the custom layout
			v = vi.inflate(R.layout.forum_response_row, null);

		} else {
			v = convertView;
		}

		item = items.get(position);

		TextView username = (TextView) v.findViewById(R.id.userName);
		TextView title = (TextView) v.findViewById(R.id.topicTitle);
		TextView descr = (TextView) v.findViewById(R.id.topicDescr);
		TextView last = (TextView) v.findViewById(R.id.textLast);
		TextView views = (TextView) v.findViewById(R.id.iconFlag);
		TextView comments = (TextView) v.findViewById(R.id.iconChatAmount);
		
		ImageView image = (ImageView) v.findViewById(R.id.imageView);
		Button btnReply = (Button) v.findViewById(R.id.btnReply);
		RelativeLayout underImage = (RelativeLayout) v.findViewById(R.id.underImage);

		// add listener for reply
		btnReply.setTag(position);
		// The position is kept in the view tag and parsed back on click, so a recycled row reports
		// the position it was last bound to.
		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						Constants.NOTIFICATION_SHOW_TOPIC_REPLY);
				intent.putExtra("IDX", Integer.parseInt(v.getTag().toString()));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});

		Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
		// Delete is offered only on rows whose userId equals the current user's userId.
		if(item.userId.equals(UpfrontAppController.getInstance().currentUser.userId)) {
			btnDelete.setVisibility(Button.VISIBLE);
		} else {
			btnDelete.setVisibility(Button.GONE);
		}
		// add listener for delete
		btnDelete.setTag(position);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						Constants.NOTIFICATION_DELETE_TOPIC_REPLY);
				intent.putExtra("IDX", Integer.parseInt(v.getTag().toString()));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});

		// add listener for avatar
		image.setTag(position);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE);
				intent.putExtra("IDX", Integer.parseInt(v.getTag().toString()));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});

		// add listener for views/flag
		views.setTag(position);
		views.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView view = (TextView) v;
				// Only the flag glyph "m", set on non-topic rows below, sends a flag request;
				// topic rows show "C", so tapping that icon does nothing.
				if(view.getText().equals("m")) {
					Intent intent = new Intent(
							Constants.NOTIFICATION_FLAG_RESPONSE);
					intent.putExtra("IDX", Integer.parseInt(v.getTag().toString()));
					LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
				}
			}
		});

		username.setText(item.userName);

		// if topic item
		if(item.isTopic) {
			title.setText(item.topicTitle);
			title.setVisibility(View.VISIBLE);
			views.setVisibility(View.VISIBLE);		
			comments.setVisibility(View.VISIBLE);
			views.setTypeface(UpfrontAppController.getInstance().fontUpfront);
			if(UpfrontAppController.getInstance().theme.isWhite) {
				views.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
				comments.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
			} else {
				views.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
				comments.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
			}
			views.setAlpha(1.0f);
			comments.setText(String.valueOf(item.totalResponses));
			views.setText("C");

		} else {
			title.setText("");
			title.setVisibility(View.GONE);
			// flag icon for responses
			views.setTypeface(UpfrontAppController.getInstance().fontUpfront);
			if(UpfrontAppController.getInstance().theme.isWhite) {
				views.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
			} else {
				views.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
			}
			// Response rows get a faint flag icon at 20% opacity, while topic rows reset it to
			// full opacity above.
			views.setAlpha(0.2f);
			views.setText("m");
			views.setVisibility(View.VISIBLE);
			comments.setVisibility(View.GONE);
		}
		descr.setText(item.msg);
		last.setText(item.createdTimeFormatted);

		// display background
		if(item.isCreator) {
			v.setBackgroundColor(Color.parseColor("#FFDDDDDD"));
		} else {
			v.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
		}

		AQuery q = new AQuery(v);
		// The avatar is loaded through AQuery from the row's userImage URL, with default_avatar
		// given as the fallback image.
		q.id(R.id.imageView).image(item.userImage, false, true, 0, R.drawable.default_avatar, null, 0);

		return v;
	}
}
