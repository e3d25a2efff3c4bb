/*
 * Draws each membership as a row with the creator's name, an all-access label, a member-since
 * line, a crown for founding members and the creator's image. It keeps the caller's list itself,
 * not a copy, and looks up each creator again from UpfrontAppController on every getView call.
 */
package com.mibevel.UI.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPMembership;

import java.util.ArrayList;

public class UpfrontMembershipsAdapter extends BaseAdapter {
	
	private Context mContext;
    private ArrayList<UPMembership> items;
    private AQuery aq;
    
    public UpfrontMembershipsAdapter(Context context,ArrayList<UPMembership> itms) {
        mContext = context;
        items = itms;
    }
    
    

	@Override
    public int getCount() {
        return items.size();
    }

    /**
     * getItem and getItemId return null and 0 for every position, so callers must index the list
     * they passed in, as UpfrontMembershipsActivity does.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		// A recycled row keeps its old content, so each field below is reset or rewritten for the
		// current position.
		if (convertView == null) {
			v = inflater.inflate(R.layout.memberhips_row, null);
		}
		// A new AQuery bound to this row is made on each call so that the image load targets this
		// row's views.
		aq=new AQuery(v);
		TextView textTitle1 = (TextView)v.findViewById(R.id.textTitle1); 
		TextView textTitle2 = (TextView)v.findViewById(R.id.textTitle2); 
		TextView textTitle3 = (TextView)v.findViewById(R.id.textTitle3);
		TextView textCrown = (TextView)v.findViewById(R.id.crown);
		TextView textCount = (TextView)v.findViewById(R.id.textCount);
		textCount.setTypeface(UpfrontAppController.getInstance().fontUpfront);		
		textCrown.setTypeface(UpfrontAppController.getInstance().fontUpfront);
        ImageView imageView = (ImageView)v.findViewById(R.id.userImage);
        // Clearing the image first stops a recycled row from showing the previous creator's
        // picture while the new one loads.
        imageView.setImageResource(0);
        UPMembership item = items.get(position);
        if (item.foundingMember==true) 
        	textCrown.setVisibility(View.VISIBLE);
        else
        	textCrown.setVisibility(View.GONE);
        UPCreator creator=UpfrontAppController.getInstance().getCreatorById(item.creatorId);
        if (creator!=null) {
	        textTitle1.setText(creator.name);
			textTitle2.setText(mContext.getResources().getString(R.string.ALL_ACCESS));
			// For a founding member the line reads FOUNDING, a space, MEMBER_SINCE, a space and
			// the upper-cased formatted date. Other members get the same line without the FOUNDING
			// prefix.
			textTitle3.setText(((item.foundingMember)?mContext.getResources().getString(R.string.FOUNDING)+" ":"")+mContext.getResources().getString(R.string.MEMBER_SINCE)+" "+item.membershipDateFormatted.toUpperCase());
			aq.id(R.id.userImage).image(creator.fullImage, true, true,0, 0, null, 0);
        } else {
			imageView.setImageResource(0);
			textTitle1.setText("");
			textTitle2.setText("");
			textTitle3.setText("");
        }
		return v;
    }
}
