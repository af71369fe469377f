/*
 * Runs the start-up flow under Robolectric and checks which activity each step starts. A first
 * splash run must lead to the what's-new pages. Paging to the last page must move the enabled dot
 * there. The start button must open DlnaActivity, finish the page and store isShowCategories as
 * true. splashOpens is called twice, and the second call expects DlnaActivity once that flag has
 * been written in between.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.MainActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.activity.whatnews.ScrollLayout;
import com.lorderex.share.activity.whatnews.WhatsNewActivity;
import com.lorderex.share.tools.SavePreferencesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the splash, the what's-new pages and the categories screen on later starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Drives the splash through its lifecycle and waits, with a limit of 6000 passed to
	 * Hosts.waitUntil, until the activity is finishing. It then returns the intent that activity
	 * started, and the caller reads the target class name from it.
	 */
	private Intent splashOpens() {
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		Hosts.waitUntil(() -> splash.get().isFinishing(), 6000);
		return shadowOf(splash.get()).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsWhatsNewAndItsButtonOpensCategoriesFromThenOn() {
		assertEquals(WhatsNewActivity.class.getName(), splashOpens().getComponent().getClassName());

		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		ViewGroup dots = whatsNew.findViewById(R.id.point_layout);
		// The dot at the current page's index is the enabled one, so on the first page dot 0 is
		// enabled.
		assertTrue(dots.getChildAt(0).isEnabled());
		// the page switcher reports the page it moved to
		((ScrollLayout) whatsNew.findViewById(R.id.scroll_layout)).snapToScreen(dots.getChildCount() - 1);
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(dots.getChildCount() - 1).isEnabled());

		View start = whatsNew.findViewById(R.id.start);
		start.performClick();
		assertEquals(DlnaActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
		assertTrue(whatsNew.isFinishing());
		// The start button must have saved this flag as true, and the splash run below is expected
		// to go straight to DlnaActivity with it set.
		assertTrue(new SavePreferencesData(RuntimeEnvironment.getApplication()).getBooleanData("isShowCategories"));

		assertEquals(DlnaActivity.class.getName(), splashOpens().getComponent().getClassName());
	}
}
