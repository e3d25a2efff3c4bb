/*
 * Feeds a fixed array of creators to the dashboard GridView. Each cell loads the creator's
 * dashImage through AQuery with a progress bar, hides the view-count text and shows the creator's
 * name. The array cannot be swapped, so new data needs a new adapter instance.
 */
package com.mibevel.UI.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPCreator;

/**
* A custom grid displays images
* 
* <p>Used for the main grid dislpay</p>
*/
public class UpfrontDashboardGrid extends BaseAdapter {
    private Context mContext;
    private final UPCreator[] creators;

    public UpfrontDashboardGrid(Context c, UPCreator[] creators) {
        this.mContext = c;
        this.creators = creators;
    }

    public int getCount() {
        return this.creators.length;
    }

    public Object getItem(int position) {
        // Returns null for every position, so click handlers must index the creator array
        // themselves.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        LayoutInflater li = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled cell is reused; the image, the hidden view count and the name are all set
        // again below, so no stale values remain.
        if (convertView == null) {
            grid = li.inflate(R.layout.grid_dashboard, null);
        } else {
            grid = convertView;
        }

        UPCreator xCreator = creators[position];

        AQuery aq = new AQuery(grid);

        // Uses the memory and file caches with no target width and no fallback image, showing
        // progressBar while the image loads.
        aq.id(R.id.grid_image).progress(R.id.progressBar).image(xCreator.dashImage, true, true, 0, 0, null, 0);

        // hide the view count text
        TextView viewcount = (TextView)grid.findViewById(R.id.viewcount);
        viewcount.setVisibility(View.GONE);
        
        //set grid view text
        TextView grid_text = (TextView)grid.findViewById(R.id.grid_text);
        grid_text.setText(xCreator.name);

        if (!UpfrontAppController.getInstance().currentUser.hasMembershipToCreatorId(xCreator.creatorId)) {
        }

        return grid;
    }

}
