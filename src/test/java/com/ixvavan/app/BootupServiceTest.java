/*
 * Checks that a boot broadcast starts BootupService, and that the service fetches the server's
 * notifier and posts it with the expected title, text and tap target. It also checks that the
 * version the service stores stops the same notifier from being shown on the next boot. The
 * service is created directly from the started intent, and the test waits on the service's
 * notifier thread, which it reads by reflection.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocalProfile;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BootupServiceTest extends AppTestBase {

	/** Creates the service as the system would for this intent and waits for its notifier fetch. */
	private void runService(Intent started) throws Exception {
		// Cleared so the service reads the stored profile from disk, as it would after a real
		// boot.
		LocalProfile.instance = null;
		BootupService s = Robolectric.buildService(BootupService.class, started).create().get();
		Field f = BootupService.class.getDeclaredField("mNotifThd");
		f.setAccessible(true);
		((Thread) f.get(s)).join(20000);
		// Runs the looper tasks that are already due, such as posts the thread made before it
		// ended.
		idleFor(0);
	}

	@Test
	public void bootShowsANewerNotifierOnce() throws Exception {
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the main looper deliver the broadcast to its receiver.
		idleFor(0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BootupService.class.getName(), started.getComponent().getClassName());

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		runService(started);
		// Looked up by the id the service posts it with.
		Notification n = shadowOf(nm).getNotification(3);
		// Inflates the custom content view so that its text views can be read.
		View v = n.contentView.apply(mContext, null);
		assertEquals("新年团购季", ((TextView) v.findViewById(R.id.newsTitleTextView)).getText().toString());
		assertEquals("本周起各大超市海报已更新，快来看看身边的优惠吧", ((TextView) v.findViewById(R.id.newsTextView)).getText().toString());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		LocalProfile.instance = null;
		// Reloaded from disk, so the assertion sees the version the service saved rather than a
		// value held in memory.
		LocalProfile.getInstance(mContext).initLocalProf();
		assertEquals("20261201", LocalProfile.getInstance(mContext).getNotifierVersion());

		// next boot, that version stored: nothing new
		nm.cancelAll();
		// Same intent, but now the stored version equals the server's.
		runService(started);
		assertNull(shadowOf(nm).getNotification(3));
	}
}
