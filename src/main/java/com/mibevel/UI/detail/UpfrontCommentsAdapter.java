/*
 * Binds each comment in the list it is given to a comment_row view showing author, text, formatted
 * time and avatar. The remove, flag and avatar controls store the row position in their tag and,
 * when clicked, send a local broadcast (delete, flag or show profile) with it as IDX. The
 * listening activity uses IDX to index its own list, so the adapter must be built over that same
 * list. Only rows written by the current user show the remove button.
 */
package com.mibevel.UI.detail;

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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPComment;

import java.util.ArrayList;

public class UpfrontCommentsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<UPComment> items;
	/**
	 * These three fields are overwritten on every getView call and hold only the row bound last.
	 */
	private int idx;
	
	private Button btnRemove;
	
	private UPComment item;
	
	public UpfrontCommentsAdapter(Context c, ArrayList<UPComment> items) {
		mContext = c;
		this.items = items;
	}

	public int getCount() {
		//the number of elements
		return items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused when offered; every text, tag, visibility and listener below is
		// set again so nothing from the row's earlier position remains.
		if (convertView == null) {
			v = inflater.inflate(R.layout.comment_row, null);
		} else {
			v = convertView;
		}
		idx = position;
		item = items.get(idx);
		
		TextView username = (TextView) v.findViewById(R.id.userName);
		TextView topicDescr = (TextView) v.findViewById(R.id.topicDescr);
		TextView textLastPost = (TextView) v.findViewById(R.id.textLast);
		Button iconFlag = (Button) v.findViewById(R.id.iconFlag);

		username.setText(item.userName);
		iconFlag.setTypeface(UpfrontAppController.getInstance().fontUpfront);
		iconFlag.setTextColor(Color.parseColor("#FF666666"));
		topicDescr.setText(item.msg);
		textLastPost.setText(item.createdTimeFormatted);
		
		btnRemove = (Button) v.findViewById(R.id.btnRemove);
		// The tag is parsed back to an int on click and sent as IDX.
		btnRemove.setTag(idx);
		
		// The remove button shows only when the comment's userId matches the current user's.
		if(item.userId.equals(UpfrontAppController.getInstance().currentUser.userId)){
			btnRemove.setVisibility(View.VISIBLE);
		} else {
			btnRemove.setVisibility(View.GONE);
		}
		
		iconFlag.setTag(idx);
		
		ImageView userImage = (ImageView) v.findViewById(R.id.imageView);
		userImage.setTag(idx);
		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView b = (ImageView) v;
				Intent intent = new Intent(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE);
				intent.putExtra("IDX", Integer.parseInt( b.getTag().toString() ,10));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});
		
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				Intent intent = new Intent(Constants.NOTIFICATION_DELETE_COMMENT);
				intent.putExtra("IDX", Integer.parseInt( b.getTag().toString() ,10));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});
		iconFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				Intent intent = new Intent(Constants.NOTIFICATION_FLAG_COMMENT);
				intent.putExtra("IDX", Integer.parseInt( b.getTag().toString() ,10));
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
			}
		});
		
		AQuery aq = new AQuery(v);
		// Loads the avatar with AQuery, skipping the memory cache but using the file cache, and
		// falling back to default_avatar.
		aq.id(R.id.imageView).image(item.userImage, false, true, 0, R.drawable.default_avatar, null, 0);
		
		return v;
	}
}
