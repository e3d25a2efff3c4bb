/*
 * Turns a list of forum topics into list rows showing author, title, description, reply count and
 * last post time. The icon colour comes from the app controller's theme, and a grey background
 * marks topics whose isCreator flag is set. The avatar loads through AQuery with a default image
 * as fallback. Tapping it sends a local profile broadcast that carries the row position, and the
 * list screen maps that position back to a topic. The list is held by reference, so the caller
 * changes it and then rebuilds or notifies the adapter.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPTopic;

import java.util.ArrayList;

public class UpfrontForumTopicAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is kept as is, not copied, so the row count and the row contents follow
     * whatever that list holds when the list view asks.
     */
    private ArrayList<UPTopic> items;


    public UpfrontForumTopicAdapter(Context c, ArrayList<UPTopic> items)
    {
        mContext = c;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // builds the row view for a forum topic
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v;

        if (convertView == null) {
            // if it's not recycled, inflate a new row
            v = mInflater.inflate(R.layout.forum_topic_row, null);
        } else {
            v = convertView;
        }

        TextView username = (TextView)v.findViewById(R.id.userName);
        TextView topicTitle = (TextView)v.findViewById(R.id.topicTitle);
        TextView topicDescr = (TextView)v.findViewById(R.id.topicDescr);
        TextView textLastPost = (TextView)v.findViewById(R.id.textLast);
        TextView iconChat = (TextView)v.findViewById(R.id.iconFlag);
        TextView iconChatAmount = (TextView)v.findViewById(R.id.iconChatAmount);
        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);

        // The position indexes the list directly; the avatar tag below carries this same index.
        UPTopic item = items.get(position);

        username.setText(item.userName);
        topicTitle.setText(item.title);
        topicDescr.setText(item.info);
        iconChatAmount.setText(String.valueOf(item.count));
        textLastPost.setText("Last Post: " + item.lastPostTimeFormatted);

        // The flag view is a TextView, so its look depends on the app font set on it here.
        iconChat.setTypeface(UpfrontAppController.getInstance().fontUpfront);

        // White themes draw the icon and count in the highlight colour; other themes use the base
        // colour.
        if (UpfrontAppController.getInstance().theme.isWhite) {
            iconChat.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
            iconChatAmount.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);
        } else {
            iconChat.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
            iconChatAmount.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
        }

        // Both branches set a colour because a recycled row keeps its old background; without the
        // white case, a reused creator row would stay grey.
        if (item.isCreator) {
            v.setBackgroundColor( Color.parseColor("#FFDDDDDD"));
        } else {
            v.setBackgroundColor( Color.parseColor("#FFFFFFFF"));
        }

        // The tag is rewritten on every bind, so a recycled view always reports its current row.
        // For example, row 3 stores Integer 3, the click turns it into "3" and parses it back to 3
        // as IDX.
        imageView.setTag(Integer.valueOf(position));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Constants.NOTIFICATION_SHOW_PUBLIC_PROFILE);
                intent.putExtra("IDX", Integer.parseInt(view.getTag().toString()));
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
            }
        });

        AQuery aq = new AQuery(v);
        // Loads userImage with the memory cache off and the file cache on, and shows
        // default_avatar when no image can be had.
        aq.id(R.id.imageView).image(item.userImage, false, true, 0, R.drawable.default_avatar, null,0);

        return v;

    }
}
