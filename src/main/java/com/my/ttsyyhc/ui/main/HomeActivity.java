/*
 * Hosts two pages in a ViewPager: works at index 0 and the user centre at index 1. Tab clicks move
 * the pager, and each page change updates the tab backgrounds, so both swiping and tapping keep
 * the tabs in step. The add button opens TTSActivity. Each creation also starts an update check
 * and calls ApplyManager.applyIfDue.
 */
package com.my.ttsyyhc.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.update.UpdateChecker;
import com.my.ttsyyhc.bl.apply.ApplyManager;
import com.my.ttsyyhc.ui.main.fragment.UserCenterFragment;
import com.my.ttsyyhc.ui.main.fragment.WorkFragment;
import com.my.ttsyyhc.ui.tts.TTSActivity;

/**
 * The home screen: the works tab and the user-centre tab in a pager, and the add button that starts a new work.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	private ViewPager pager;
	private View listTab;
	private View userTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		listTab = findViewById(R.id.tabbar_list_id);
		userTab = findViewById(R.id.tabbar_usercenter_id);
		listTab.setOnClickListener(this);
		userTab.setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);

		// getItem returns from this fixed array, so the count is 2 and the positions match the tab
		// indices.
		final Fragment[] pages = {new WorkFragment(), new UserCenterFragment()};
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Also fires after a tab click, since setCurrentItem to a different page triggers
				// onPageSelected.
				selectTab(position);
			}
		});
		// Needed because onPageSelected does not fire for the initial page.
		selectTab(0);

		new UpdateChecker(this).checkUpdate();
		ApplyManager.applyIfDue(this);
	}

	/**
	 * Only 0 and 1 highlight a tab; any other position leaves both unselected.
	 */
	private void selectTab(int position) {
		listTab.setBackgroundResource(position == 0 ? R.drawable.tabbar_list_selected : R.drawable.tabbar_list);
		userTab.setBackgroundResource(position == 1 ? R.drawable.tabbar_user_selected : R.drawable.tabbar_user);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tabbar_list_id) {
			pager.setCurrentItem(0);
		} else if (v.getId() == R.id.tabbar_usercenter_id) {
			pager.setCurrentItem(1);
		} else if (v.getId() == R.id.btn_add) {
			startActivity(new Intent(this, TTSActivity.class));
		}
	}
}
