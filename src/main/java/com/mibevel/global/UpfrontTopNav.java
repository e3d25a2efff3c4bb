/*
 * Inflates the top bar and wires its buttons: back goes to the host's own back handling, settings
 * opens the settings screen, and search sends an app-local broadcast. The buttons are exposed so
 * each screen picks which to show. The colour methods choose a base and highlight pair from the
 * selected creator or the shared theme and paint the bar and every button with it. They use views
 * set in onCreateView, so they must run after that. On resume the bar records its activity in the
 * controller.
 */
package com.mibevel.global;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.settings.UpfrontSettingsActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPTheme;

/**
 * Top bar: back (shown by default), close (hidden until a screen shows it and sets its
 * listener), search and settings (hidden until a screen shows them).
 */
public class UpfrontTopNav extends Fragment {

	/**
	 * Public so each screen can show, hide or rewire these buttons after the fragment's view is
	 * created.
	 */
	public Button backBtn;
	public Button settingsBtn;
	public Button searchBtn;
	public Button topNavBtnClose;
	private View holder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		holder = inflater.inflate(R.layout.fragment_top_nav, container, false);
		backBtn = (Button) holder.findViewById(R.id.topNavBtnBack);
		settingsBtn = (Button) holder.findViewById(R.id.topNavBtnSettings);
		searchBtn = (Button) holder.findViewById(R.id.topNavBtnSearch);
		topNavBtnClose = (Button) holder.findViewById(R.id.topNavBtnClose);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through onBackPressed keeps each screen's own back behaviour, such as the
				// reverse slide in UpfrontWebBrowserActivity.
				getActivity().onBackPressed();
			}
		});

		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UpfrontSettingsActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// The grid listens for this and toggles its search field.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LocalBroadcastManager delivers only to receivers inside this app's process.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.NOTIFICATION_SHOW_SEARCH));
			}
		});

		return holder;
	}

	/**
	 * The live alert opens its dialog on the screen whose top nav resumed last.
	 */
	@Override
	public void onResume() {
		super.onResume();
		UpfrontAppController.getInstance().currentTopNavContext = getActivity();
	}

	public void colorizeWithCurrentCreator() {
		colorizeWithCreator(UpfrontAppController.getInstance().selectedCreator);
	}

	/**
	 * The creator's own tints in the Upfront app; the theme's colours otherwise.
	 */
	public void colorizeWithCreator(UPCreator creator) {
		UPTheme theme = UpfrontAppController.getInstance().theme;
		if (Constants.IS_UPFRONT_APP && creator != null) {
			// On this path colorBase and colorHighlight must be strings that Color.parseColor
			// accepts, as no default is applied.
			colorize(Color.parseColor(creator.colorBase), Color.parseColor(creator.colorHighlight));
		} else {
			colorize(theme.baseColor, theme.highlightColor);
		}
	}

	/**
	 * Puts the original theme colours back into the theme (setSelectedCreator overwrites them in
	 * the Upfront app) and onto the bar.
	 */
	public void resetColors() {
		UPTheme theme = UpfrontAppController.getInstance().theme;
		UPTheme original = UpfrontAppController.getInstance().originalTheme;
		// With no original theme, the shared theme is left as it is and simply repainted.
		if (original != null) {
			// Writes into the shared theme object, so every screen that reads it afterwards sees
			// the restored colours.
			theme.baseColor = original.baseColor;
			theme.highlightColor = original.highlightColor;
		}
		colorize(theme.baseColor, theme.highlightColor);
	}

	private void colorize(int baseColor, int highlightColor) {
		holder.setBackgroundColor(baseColor);
		backBtn.setTextColor(highlightColor);
		settingsBtn.setTextColor(highlightColor);
		searchBtn.setTextColor(highlightColor);
		topNavBtnClose.setTextColor(highlightColor);
	}
}
