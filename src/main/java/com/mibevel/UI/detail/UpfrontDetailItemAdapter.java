/*
 * Supplies detail pages to a ViewPager: the page count is read from the controller's currentItems
 * on every call, and each page is a new UpfrontDetailItem that carries only its position.
 */
package com.mibevel.UI.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mibevel.core.UpfrontAppController;

/**
 * One UpfrontDetailItem page per loaded item of currentItems, each told its index by "idx".
 */
public class UpfrontDetailItemAdapter extends FragmentStatePagerAdapter {

	public UpfrontDetailItemAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = new UpfrontDetailItem();
		Bundle args = new Bundle();
		args.putInt("idx", i);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// A change in this size must be followed by notifyDataSetChanged, or ViewPager throws.
		return UpfrontAppController.getInstance().currentItems.size();
	}
}
