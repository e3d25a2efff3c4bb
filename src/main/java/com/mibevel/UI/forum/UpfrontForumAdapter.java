/*
 * Supplies forum rows to a ListView from a list shared by reference with its caller. The count is
 * the list size. Each row shows a forum's title and its count, colored from the current theme. A
 * forum_row view is inflated only when no recycled view is offered.
 */
package com.mibevel.UI.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPForum;

import java.util.ArrayList;

public class UpfrontForumAdapter extends BaseAdapter {
    private Context mContext;

    
    private ArrayList<UPForum> items;

    public UpfrontForumAdapter(Context c, ArrayList<UPForum> items) {
        mContext = c;
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0 for every position; the forum
     * activity reads its own list by position instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create or reuse a forum row view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
    	View grid;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
        	// Inflating with a null parent means the row root's layout params are not applied.
        	grid = inflater.inflate(R.layout.forum_row, null);
        }
        else
        	grid = convertView;
          
            TextView textTitle = (TextView)grid.findViewById(R.id.textTitle);
            TextView textCount = (TextView)grid.findViewById(R.id.textCount);

            UPForum forum = this.items.get(position);
            
            textTitle.setText(forum.title);
            textCount.setText(forum.count);
            // The theme colors are read on every bind, and the count badge reverses them,
            // highlight behind base-colored text.
            textCount.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);
            textCount.setTextColor(UpfrontAppController.getInstance().theme.baseColor);
            
            return grid;
       
    }
    
}
