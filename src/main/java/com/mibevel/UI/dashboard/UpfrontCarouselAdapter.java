/*
 * Pages through a JSON array of carousel entries, inflating one row per page and loading the
 * entry's "img" URL into its image. Tapping a page sends a local broadcast: a creator-selected
 * intent with the entry's "cid", or a load-website intent with its "url". ViewPager calls
 * instantiateItem and destroyItem as pages come and go, and the returned page view is itself the
 * key object, matched by identity in isViewFromObject.
 */
package com.mibevel.UI.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.mibevel.Constants;
import com.mibevel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontCarouselAdapter extends PagerAdapter {

    private Context mContext;
    private final JSONArray items;

    public UpfrontCarouselAdapter(Context c, JSONArray p_items) {
        mContext = c;
        items = p_items;
    }

    public int getCount() {
        return items.length();
    }

    /**
     * The older View-based PagerAdapter callback; collection is cast to ViewPager, so the adapter
     * must be attached to one.
     */
    public Object instantiateItem(View collection, final int position) {

        LayoutInflater inflater = ((LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.fragment_carousel_row, null);

        AQuery aq = new AQuery(view);

        try {
            // An entry that is not an object, or has no "img", throws JSONException. The exception
            // is printed, and the page is still added and clickable, just without an image.
            String imageUrl = items.getJSONObject(position).getString("img");
            aq.id(R.id.imageView).image(imageUrl, true, true, 0, 0, null, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        

        ((ViewPager) collection).addView(view,0);
        
        // on click of the item, if it's internal to the app, send notif and go to creator, if it's external, open browser
        view.setOnClickListener(new View.OnClickListener() {


            public void onClick(View view) {
                
                try { 
                    // Reads the entry again at tap time through the captured final position, so
                    // the array's current contents decide the action.
                    final JSONObject obj = items.getJSONObject(position);
                
                    if ( obj.isNull("url") || obj.getString("url").length() <= 10) {
                        Intent intent = new Intent(Constants.NOTIFICATION_SET_CREATOR_SELECTED);
        
                        intent.putExtra("creatorId", obj.getString("cid"));
        
                        // broadcast to UpfrontDashboardActivity and set the creator, and UpfrontGridActivity when it loads
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else {
                        
                        // broadcast to UpfrontDashboardActivity and open the web browser with the URL passed
                        Intent intent = new Intent(Constants.NOTIFICATION_LOAD_WEBSITE);
                        intent.putExtra("url", obj.getString("url"));
                        
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }  
        });
        

        
        

        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state.
        return null;
    }
    
    
}
