package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends AppTestBase {

	/** The device's address book: contact 7, 张三, with one phone number. */
	public static class AddressBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER});
				if ("7".equals(args[0]))
					c.addRow(new Object[] {"+86 138-0000-1234"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
			c.addRow(new Object[] {7, "张三", 1});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Opens Settings (the local profile read as at the splash), taps an entry and returns the intent it starts. */
	private Intent fromSettings(int entry) {
		LocalProfile.getInstance(mContext).initLocalProf();
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class, new Intent(mContext, SettingActivity.class)).setup().get();
		set.findViewById(entry).performClick();
		return shadowOf(set).getNextStartedActivity();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The receiver as a fresh read of config.txt gives it: {name, number}. */
	private String[] saved() {
		LocalProfile.instance = null;
		LocalProfile p = LocalProfile.getInstance(mContext);
		p.initLocalProf();
		return new String[] {p.getReceiverName(), p.getReceiverNumber()};
	}

	/** The server profile fetched as at the splash, with query added to its URL. */
	private void fetchProfile(String query) {
		String url = System.getProperty("bmt.profile.url");
		System.setProperty("bmt.profile.url", url + query);
		SvrProfile.getInstance(mContext).getProfile(true);
		System.setProperty("bmt.profile.url", url);
	}

	@Test
	public void settingsEntriesOpenTheirScreens() throws Exception {
		// the profile fetched at the splash names the app's own version as the latest
		fetchProfile("?lver=0.1.0815");
		MainActivity main = openMain();
		main.findViewById(R.id.settingButton).performClick();
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		int[] entries = {R.id.receiverButton, R.id.helpButton, R.id.aboutButton};
		Class<?>[] screens = {ReceiverActivity.class, HelperActivity.class, AboutActivity.class};
		for (int i = 0; i < entries.length; i++) {
			set.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		}
		set.findViewById(R.id.upgradeButton).performClick();
		assertEquals("当前已是最新版本!", dialogMessage());
	}

	@Test
	public void upgradeOfUnknownLengthShowsNoNegativeProgress() throws Exception {
		// the profile names a newer version, whose APK comes with no content length
		fetchProfile("?lveraddr=/apk/bmt.apk%3Fchunked");
		LocalProfile.getInstance(mContext).initLocalProf();
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class, new Intent(mContext, SettingActivity.class)).setup().get();
		set.findViewById(R.id.upgradeButton).performClick();
		assertEquals("发现新版本，是否现在更新？", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the main looper's tasks one at a time, so that each text the notification shows is seen
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<String>();
		long end = System.currentTimeMillis() + 20000;
		while (!shown.contains("已下载100%。请点击安装") && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			Notification n = shadowOf(nm).getNotification(1);
			if (n != null)
				shown.add(((TextView) n.contentView.apply(mContext, null).findViewById(R.id.downloadTextView)).getText().toString());
		}
		assertTrue(shown.contains("已下载100%。请点击安装"));
		for (String s : shown)
			assertFalse(s, s.contains("-"));
	}

	@Test
	public void receiverByKeypadOrFromContacts() throws Exception {
		ReceiverActivity rcv = Robolectric.buildActivity(ReceiverActivity.class, fromSettings(R.id.receiverButton)).setup().get();
		TextView shown = (TextView) rcv.findViewById(R.id.receiverTextView);
		rcv.findViewById(R.id.confirmButton).performClick();
		assertEquals("请从通讯录中选择联系人或直接输入号码", dialogMessage());

		for (int key : new int[] {R.id.oneButton, R.id.threeButton, R.id.eightButton, R.id.backspaceButton, R.id.confirmButton})
			rcv.findViewById(key).performClick();
		assertEquals("13", saved()[1]);
		for (int i = 0; i < 12; i++)
			rcv.findViewById(R.id.nineButton).performClick();
		assertEquals("1399999999999", shown.getText().toString());

		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		rcv.findViewById(R.id.addrbookButton).performClick();
		Intent pick = shadowOf(rcv).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(rcv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)));
		assertEquals("张三", shown.getText().toString());
		rcv.findViewById(R.id.confirmButton).performClick();
		String[] r = saved();
		assertEquals("张三", r[0]);
		assertEquals("8613800001234", r[1]);

		// opened again with that receiver and confirmed unchanged, it keeps the name
		rcv = Robolectric.buildActivity(ReceiverActivity.class, fromSettings(R.id.receiverButton)).setup().get();
		rcv.findViewById(R.id.confirmButton).performClick();
		assertEquals("张三", saved()[0]);
	}

	@Test
	public void helpShowsText() {
		HelperActivity help = Robolectric.buildActivity(HelperActivity.class, fromSettings(R.id.helpButton)).setup().get();
		String text = ((TextView) help.findViewById(R.id.helperTV)).getText().toString();
		assertTrue(text.startsWith("\n1、"));
		assertTrue(text.contains("10、如何更新你们的软件"));
		// the scroll view ends at the bottom of the screen under the status bar, so its last line can be seen
		int bottom = help.findViewById(R.id.helperScroll).getBottom();
		assertEquals(CommonUtils.getHeight(help) - CommonUtils.getStatusBarHeight(help), bottom);
	}

	@Test
	public void aboutShowsVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromSettings(R.id.aboutButton)).setup().get();
		assertEquals("版本号：0.1.0815", ((TextView) about.findViewById(R.id.verTextView)).getText().toString());
	}
}
