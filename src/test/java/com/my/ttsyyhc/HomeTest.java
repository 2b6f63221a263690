package com.my.ttsyyhc;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.my.ttsyyhc.ui.main.HomeActivity;
import com.my.ttsyyhc.ui.tts.TTSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

public class HomeTest extends TestBase {

	@Test
	public void startShowsBothTabsAndAddOpensANewWork() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		home.findViewById(R.id.tabbar_usercenter_id).performClick();
		assertEquals(1, pager.getCurrentItem());
		home.findViewById(R.id.btn_add).performClick();
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), next.getComponent().getClassName());
	}
}
