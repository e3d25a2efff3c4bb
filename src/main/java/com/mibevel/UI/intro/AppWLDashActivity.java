/*
 * Fills a dashboard of four image rows from the first four entries of the theme's dashboardItems
 * list. The first row loads its "img" image and opens the grid activity when tapped. The other
 * three rows each read "url" and "img", and open the in-app web browser on that url with PAGE_TYPE
 * SPECIAL. Each row is set up in its own try block, so a missing entry or key leaves only that row
 * without an image or click handler while the other rows still load.
 */
package com.mibevel.UI.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.mibevel.R;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.global.UpfrontTopNav;
import com.mibevel.global.UpfrontWebBrowserActivity;

import org.json.JSONObject;

public class AppWLDashActivity extends UpfrontBaseActivity {

    /**
     * The application context, used only to build the Intents; the Activity itself starts them so
     * that the transition override applies.
     */
    private Context mContext;
    private ImageView rowImage1;
    private ImageView rowImage2;
    private ImageView rowImage3;
    private ImageView rowImage4;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wl_dashboard);

        mContext = getApplicationContext();

        // The top nav fragment is found in the inflated layout, so setContentView must run first.
        // It is tinted with the current creator's colours, and its back button is hidden but still
        // takes up space.
        UpfrontTopNav nav = (UpfrontTopNav)getFragmentManager().findFragmentById(R.id.fragmentTopNav);
        nav.colorizeWithCurrentCreator();
        nav.backBtn.setVisibility(View.INVISIBLE);

        rowImage1 = (ImageView)findViewById(R.id.rowImage1);
        rowImage2 = (ImageView)findViewById(R.id.rowImage2);
        rowImage3 = (ImageView)findViewById(R.id.rowImage3);
        rowImage4 = (ImageView)findViewById(R.id.rowImage4);

        // One AQuery serves the whole activity; each id(...) call points it at the next row before
        // loading.
        AQuery aq = new AQuery(this);

        // Row 1 needs only "img"; tapping it opens UpfrontGridActivity with a slide-in-from-right
        // animation.
        try {
            JSONObject object = UpfrontAppController.getInstance().theme.dashboardItems.get(0);
            String imgURL = object.getString("img");

            // Memory and file caching are both on, and the width is 0, so the image is not
            // downscaled as the grid previews are.
            aq.id(rowImage1).progress(R.id.progressBar).image(imgURL, true, true, 0, 0, null,0);

            rowImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // go to the grid view
                    Intent i = new Intent(mContext, UpfrontGridActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

        } catch (Exception e) {
        }

        // dashboardItems.get(1) throws when the list has fewer than two entries, and the empty
        // catch then leaves rowImage2 blank and untappable.
        try {
            JSONObject object = UpfrontAppController.getInstance().theme.dashboardItems.get(1);
            // The click listener captures url, so it must stay effectively final. Because "url" is
            // read before "img", a missing url also skips the image.
            String url = object.getString("url");
            String imgURL = object.getString("img");

            aq.id(rowImage2).progress(R.id.progressBar).image(imgURL, true, true, 0, 0, null,0);

            rowImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the linked page in the web browser
                    Intent i = new Intent(mContext, UpfrontWebBrowserActivity.class);
                    // The browser activity receives the page through these two extras.
                    i.putExtra("PAGE_TYPE", "SPECIAL");
                    i.putExtra("PAGE_URL", url);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

        } catch (Exception e) {
        }

        // Same setup as row 2, for the third entry.
        try {
            JSONObject object = UpfrontAppController.getInstance().theme.dashboardItems.get(2);
            String url = object.getString("url");
            String imgURL = object.getString("img");

            aq.id(rowImage3).progress(R.id.progressBar).image(imgURL, true, true, 0, 0, null,0);

            rowImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the linked page in the web browser
                    Intent i = new Intent(mContext, UpfrontWebBrowserActivity.class);
                    i.putExtra("PAGE_TYPE", "SPECIAL");
                    i.putExtra("PAGE_URL", url);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        } catch (Exception e) {
        }

        // Same setup again, for the fourth entry; any entries after index 3 are ignored.
        try {
            JSONObject object = UpfrontAppController.getInstance().theme.dashboardItems.get(3);
            String url = object.getString("url");
            String imgURL = object.getString("img");

            aq.id(rowImage4).progress(R.id.progressBar).image(imgURL, true, true, 0, 0, null,0);

            rowImage4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the linked page in the web browser
                    Intent i = new Intent(mContext, UpfrontWebBrowserActivity.class);
                    i.putExtra("PAGE_TYPE", "SPECIAL");
                    i.putExtra("PAGE_URL", url);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }
            });

        } catch (Exception e) {
        }
    }

}
