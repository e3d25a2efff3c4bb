/*
 * Inflates the bottom bar and wires its buttons. Grid and forum reuse their screen through
 * openSection, chat and settings open new screens, and the special tab opens the in-app browser on
 * the selected creator's URL. Colours are read from the shared theme each time
 * colorizeWithCurrentCreator runs, and only the active section, grid or forum, is drawn in the
 * highlight colour. Both colour methods use views set in onCreateView, so they must run after the
 * fragment's view exists.
 */
package com.mibevel.global;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mibevel.R;
import com.mibevel.UI.chat.UpfrontChatActivity;
import com.mibevel.UI.forum.UpfrontForumActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.settings.UpfrontSettingsActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPTheme;

/**
 * Bottom bar: grid, forum list, chat room, the creator's special tab (when it has one) and
 * settings. The active section is drawn in the highlight colour.
 */
public class UpfrontBottomNav extends Fragment {

	/**
	 * Values for makeSectionActive; any other value, such as the initial -1, highlights nothing.
	 */
	public static final int BOTTOM_NAV_SECTION_GRID = 0;
	public static final int BOTTOM_NAV_SECTION_FORUM = 1;

	private View holder;
	private Button btnGrid, btnForum, btnChat, btnSpecial, btnSettings;
	private int activeSection = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		holder = inflater.inflate(R.layout.fragment_bottom_nav, container, false);
		btnGrid = (Button) holder.findViewById(R.id.bottomNavBtnGrid);
		btnForum = (Button) holder.findViewById(R.id.bottomNavBtnForum);
		btnChat = (Button) holder.findViewById(R.id.bottomNavBtnChat);
		btnSpecial = (Button) holder.findViewById(R.id.bottomNavBtnSpecial);
		btnSettings = (Button) holder.findViewById(R.id.bottomNavBtnSettings);

		// Grid and forum list go back to their screen when it is already in the stack.
		btnGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSection(UpfrontGridActivity.class);
			}
		});

		btnForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSection(UpfrontForumActivity.class);
			}
		});

		// The chat slides up, as its close slides it down.
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UpfrontChatActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.none);
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UpfrontSettingsActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// Read once when the view is built, so a creator chosen later does not change the special
		// tab until the bar is recreated.
		final UPCreator creator = UpfrontAppController.getInstance().selectedCreator;
		if (creator != null && creator.hasSpecialTabButton) {
			btnSpecial.setVisibility(View.VISIBLE);
			// trim drops the gap when one part is empty; for example, icon "" and title "Shop"
			// give "Shop".
			btnSpecial.setText((creator.specialIcon + " " + creator.specialTabTitle).trim());
			btnSpecial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), UpfrontWebBrowserActivity.class);
					// Any type other than TERMS makes the browser load PAGE_URL.
					i.putExtra("PAGE_TYPE", "SPECIAL");
					i.putExtra("PAGE_URL", creator.specialTabURL);
					startActivity(i);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}

		return holder;
	}

	private void openSection(Class<?> activityClass) {
		Intent i = new Intent(getActivity(), activityClass);
		// CLEAR_TOP finishes the screens above an existing instance of the target, and SINGLE_TOP
		// hands the intent to that instance instead of creating another one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void colorizeWithCurrentCreator() {
		UPTheme theme = UpfrontAppController.getInstance().theme;
		holder.setBackgroundColor(theme.baseColor);
		// The plain text colour is black when the theme is marked white and white otherwise. Chat,
		// special and settings always use it, since only grid and forum can be active.
		int color = theme.isWhite ? Color.BLACK : Color.WHITE;
		btnGrid.setTextColor(activeSection == BOTTOM_NAV_SECTION_GRID ? theme.highlightColor : color);
		btnForum.setTextColor(activeSection == BOTTOM_NAV_SECTION_FORUM ? theme.highlightColor : color);
		btnChat.setTextColor(color);
		btnSpecial.setTextColor(color);
		btnSettings.setTextColor(color);
	}

	/**
	 * Recolours at once, so it must not be called before onCreateView has run.
	 */
	public void makeSectionActive(int section) {
		activeSection = section;
		colorizeWithCurrentCreator();
	}
}
