package com.mibevel.core;

import android.app.Activity;

/**
 * Common parent of the app's screens (all but the detail pager). The top and bottom nav bars are
 * framework fragments, found with getFragmentManager().
 */
public class UpfrontBaseActivity extends Activity {
}
