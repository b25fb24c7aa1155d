/*
 * Checks the main screen: the clock text, weather fetched from the test server, the offer of a
 * newer version with its APK download shown in a notification, a reconnect offer when the profile
 * server is unreachable, and a double BACK that deletes outdated poster folders before exiting.
 * The helpers read the latest dialog, toast and TextView text through Robolectric shadows.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private static String text(TextView tv) {
		return tv.getText().toString();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String toastText() {
		return ShadowToast.getLatestToast() == null ? "" : text((TextView) ShadowToast.getLatestToast().getView());
	}

	/** The clock as getCurTime formats it: time, date and weekday in the default zone. */
	private static String clock() {
		// The format matches the screen: HH:mm, a newline, then MM月dd日. DAY_OF_WEEK runs from 1
		// for Sunday to 7, so index 0 gives 天. For example, Wednesday, which is 4, gives 三.
		String s = new SimpleDateFormat("HH:mm\nMM月dd日").format(new Date(System.currentTimeMillis()));
		return s + " 星期" + "天一二三四五六".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
	}

	@Test
	public void clockShowsTimeDateAndWeekday() throws Exception {
		String before = clock();
		MainActivity main = openMain();
		// The clock is read before and after openMain, so a minute boundary passing during the
		// open still matches one of the two readings.
		String after = clock();
		String shown = text((TextView) main.findViewById(R.id.timeTextView));
		assertTrue(shown.matches("\\d\\d:\\d\\d\n\\d\\d月\\d\\d日 星期[一二三四五六天]"));
		assertTrue(shown.equals(before) || shown.equals(after));
	}

	@Test
	public void weatherShowsCityWeatherAndTemperature() throws Exception {
		MainActivity main = openMain();
		final TextView tmpr = (TextView) main.findViewById(R.id.tmprTextView);
		// The weather arrives from a background fetch, so the temperature is awaited before the
		// city and weather line are checked.
		idleUntil(() -> text(tmpr).equals("5℃"));
		assertEquals("上海\n多云转晴", text((TextView) main.findViewById(R.id.weatherTextView)));
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndNotified() throws Exception {
		openMain();
		// Posted tasks run here, so the version check's dialog is shown.
		idleFor(0);
		assertEquals("发现新版本，是否现在更新？", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification has id 1. Its RemoteViews are inflated with apply to read the
		// progress text, which reaches 100% when the file is complete.
		idleUntil(() -> shadowOf(nm).getNotification(1) != null && "已下载100%。请点击安装".equals(text((TextView)
				shadowOf(nm).getNotification(1).contentView.apply(mContext, null).findViewById(R.id.downloadTextView))));
		File apk = new File(LocalProfile.getInstance(mContext).getDataDir() + "/apk/bmt-0.1.0901.apk");
		// The saved APK must be byte for byte the file the test server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/www/apk/bmt.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void unreachableServerOffersReconnect() throws Exception {
		String url = System.getProperty("bmt.profile.url");
		int dead;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			dead = s.getLocalPort();
		}
		// The URL property is set only around the first getInstance, so the singleton keeps the
		// closed port while later readers see the usual URL again.
		System.setProperty("bmt.profile.url", "http://127.0.0.1:" + dead + "/get_profile.php");
		SvrProfile prof = SvrProfile.getInstance(mContext);
		System.setProperty("bmt.profile.url", url);
		MainActivity main = openMain();
		assertEquals(SvrProfile.WEB_FAILED, prof.getStatus());

		ListView lv = (ListView) main.findViewById(R.id.mainListView);
		// Row 1 needs the server profile. With the profile in WEB_FAILED, tapping it offers a
		// reconnect instead.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertEquals("无法连接至服务器，请检查您的网络", dialogMessage());
		// the server is back
		Field f = SvrProfile.class.getDeclaredField("mUrlIp");
		// mUrlIp is private. Reflection points it back at the working URL before the retry is
		// confirmed.
		f.setAccessible(true);
		f.set(prof, url);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> toastText().equals(" 连接成功 "));
	}

	@Test
	public void backTwiceCleansOldPostersAndExits() throws Exception {
		MainActivity main = openMain();
		File data = new File(LocalProfile.getInstance(mContext).getDataDir());
		// Folder names are two yyMMdd dates, start and end. The first ends in the past, and the
		// second ends far in the future.
		File old = new File(data, "200101-200131");
		File current = new File(data, "200101-991231");
		assertTrue(old.mkdirs() && current.mkdirs());

		// The first BACK only warns and cleans the outdated folder; the activity keeps running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(" 再按一次返回退出程序 ", toastText());
		assertFalse(old.exists());
		assertTrue(current.exists());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second BACK finishes the activity and kills the process, which ShadowProcess
		// records.
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
