/*
 * Shows two pages of tracks in a ViewPager, page 0 from PrivateTracksFragment_ and page 1 from
 * NearbyTracksFragment_, kept in step with the action bar tabs both ways. A swipe selects the
 * matching tab, and a tab selection moves the pager. setupTabs runs only after the
 * annotation-generated code has injected viewPager. Tab position and page index are the same
 * number because both follow TITLES in order.
 */
package com.alrezo;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.alrezo.fragment.NearbyTracksFragment_;
import com.alrezo.fragment.PrivateTracksFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * The user's own tracks and the tracks near the current location, on two tabs. The refresh and
 * add track menu items are left to the visible tab's fragment.
 */
@EActivity(R.layout.activity_tracks)
@OptionsMenu(R.menu.tracks)
public class TracksActivity extends FragmentActivity implements ActionBar.TabListener {

	// the titles of the tabs, in page order
	private static final String[] TITLES = { "My Tracks", "Nearby Tracks" };

	/**
	 * Not private, since the generated subclass assigns it.
	 */
	@ViewById(R.id.pager)
	ViewPager viewPager;

	@AfterViews
	void setupTabs() {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// FragmentPagerAdapter shows the menu of the current page only, so the menu items go to
		// the visible tab.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 1 gives the private tracks page, so adding a page means
				// changing both this choice and TITLES.
				return position == 1 ? new NearbyTracksFragment_() : new PrivateTracksFragment_();
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The adapter and page listener are set before any tab exists, so a tab selected as it is
		// added already has a page to move to.
		for (String title : TITLES) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
