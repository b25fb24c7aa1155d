/*
 * Drives the supermarket-poster screens. Main-screen row 2 opens MarketEntryActivity, which lists
 * the city's markets with logos cached on disk. A market row opens DmDetailActivity, which lists
 * dated poster sets and downloads one set at a time. CurStatus marks that download, and
 * notification 2 shows its progress and opens DmImageActivity on the set's folder. Sets live under
 * the data dir as dm, city code, market and yyMMdd-yyMMdd folders, with a done file written last.
 * A throwaway HttpServer checks when MarketSearch and GoodsSearchInBd may send requests, and
 * cleanOutdated's deletions are checked on a built folder tree.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.GoodsSearchInBd;
import com.ixvavan.miscutils.LocUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.MarketSearch;
import com.ixvavan.miscutils.SvrProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MarketEntryActivityTest extends AppTestBase {

	/** 超市海报 on the main screen, then the market list once its rows are in. */
	private MarketEntryActivity openMarkets(MainActivity main) throws Exception {
		((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 2, 2);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(MarketEntryActivity.class.getName(), it.getComponent().getClassName());
		MarketEntryActivity me = Robolectric.buildActivity(MarketEntryActivity.class, it).setup().get();
		final ListView lv = (ListView) me.findViewById(R.id.mainListView);
		// Child 0 is not a market row. The three markets are children 1 to 3, so four children
		// mean all are laid out.
		idleUntil(() -> lv.getChildCount() == 4);
		return me;
	}

	/** The city's markets with logos saved under the data dir and read from disk next time. */
	@Test
	public void marketsOfCityWithLogos() throws Exception {
		MainActivity main = openMain();
		MarketEntryActivity me = openMarkets(main);
		ListView lv = (ListView) me.findViewById(R.id.mainListView);
		String[] names = {"家乐福", "联华超市", "大润发"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) lv.getChildAt(i + 1).findViewById(R.id.nameText)).getText().toString());
		String dir = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/";
		for (String en : new String[] {"carrefour", "lianhua", "rtmart"}) {
			final File logo = new File(dir + en + "/logo.jpg");
			// A logo file exists with length 0 while it is still being written, so a nonzero
			// length marks it as saved.
			idleUntil(() -> logo.length() > 0);
		}
		// a row laid out twice before its logo is saved downloads it twice: every save lands first
		Thread.sleep(500);
		// Posted UI updates from those loads run here, before the files are touched again.
		idleFor(0);

		// a second view asking the same loader for a logo it is still loading gets it too
		AsynImageLoader loader = new AsynImageLoader();
		// The first call starts a load. A second call for the same path while that load is pending
		// either returns the bitmap or sets it on the second view later, and either ends the wait.
		loader.loadDrawableFromLocal(new ImageView(me), dir + "rtmart/logo.jpg");
		final ImageView second = new ImageView(me);
		final Bitmap hit = loader.loadDrawableFromLocal(second, dir + "rtmart/logo.jpg");
		idleUntil(() -> hit != null || second.getDrawable() != null);

		// a logo of another size in its place is what the list shows next time
		try (FileOutputStream out = new FileOutputStream(dir + "lianhua/logo.jpg")) {
			// The file keeps its .jpg name, so only the width of 7 tells the replacement from the
			// downloaded logo.
			Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		me = openMarkets(main);
		// Child 2 is the second market, the one whose logo was replaced.
		final ImageView iv = (ImageView) ((ListView) me.findViewById(R.id.mainListView)).getChildAt(2).findViewById(R.id.marketImage);
		idleUntil(() -> iv.getDrawable() != null);
		assertEquals(7, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

		// a city not among the profile's gcity
		ShadowCityGeocoder.sCity = "深圳";
		giveFix(22.5431, 114.0579);
		// The new fix and city are handled before row 2 is tapped again.
		idleFor(100);
		((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 2, 2);
		// A city missing from the profile's gcity gets this dialog, and no activity is started.
		assertEquals("本栏目尚未支持您所在城市，请浏览其他栏目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Taps row `row` of the market list and opens the DmDetailActivity it starts, its rows in. */
	private DmDetailActivity openSets(MarketEntryActivity me, int row, final int rows) throws Exception {
		ListView lv = (ListView) me.findViewById(R.id.mainListView);
		lv.performItemClick(lv.getChildAt(row), row, row);
		Intent it = shadowOf(me).getNextStartedActivity();
		DmDetailActivity dd = Robolectric.buildActivity(DmDetailActivity.class, it).setup().get();
		final ListView dl = (ListView) dd.findViewById(R.id.dmListView);
		// all rows in, and laid out as far as the screen shows them
		idleUntil(() -> dl.getCount() == rows + 1 && dl.getChildCount() > 1);
		return dd;
	}

	private static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * A market's poster sets; download one, a tap on another meanwhile is told to wait; open it;
	 * the next set downloaded is the one its notification opens; a market with none says so.
	 */
	@Test
	public void posterSetsDownloadAndOpen() throws Exception {
		MarketEntryActivity me = openMarkets(openMain());
		// Market row 1 has two sets.
		DmDetailActivity dd = openSets(me, 1, 2);
		final ListView dl = (ListView) dd.findViewById(R.id.dmListView);
		// A set row shows its start and end dates on three lines.
		assertEquals("2026年12月01日\n至\n2030年12月31日", text(dl, 1, R.id.nameText));
		assertEquals("2025年03月01日\n至\n2025年03月15日", text(dl, 2, R.id.nameText));

		dl.performItemClick(dl.getChildAt(1), 1, 1);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前促销信息尚未下载，是否现在开始下载？", shadowOf(dlg).getMessage());
		// The download has started but none of its progress is handled, so the tap that follows
		// meets the in-progress state.
		confirmDownload();
		dl.performItemClick(dl.getChildAt(2), 2, 2);
		assertEquals("其他促销海报下载中，请等待下载完成再试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		String set = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/carrefour/261201-301231/";
		final File done = new File(set, "done");
		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both are required: done is written by the download, and the 100% text is set through the
		// main looper.
		idleUntil(() -> done.exists() && notifText(nm).endsWith("已下载100%。请点击查看"));
		for (String pic : new String[] {"1.jpg", "2.jpg", "3.jpg"})
			assertEquals(new File("stubs/data/www/dm/sh/carrefour/261201-301231", pic).length(), new File(set, pic).length());

		// A downloaded set opens DmImageActivity with its folder path, which ends in a slash.
		dl.performItemClick(dl.getChildAt(1), 1, 1);
		Intent it = shadowOf(dd).getNextStartedActivity();
		assertEquals(DmImageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(set, it.getStringExtra("path"));

		dl.performItemClick(dl.getChildAt(2), 2, 2);
		confirmDownload();
		final String set2 = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/carrefour/250301-250315/";
		// The wait also needs CurStatus to clear the downloading flag, so the download's end is
		// fully handled before the notification is read.
		idleUntil(() -> new File(set2, "done").exists() && !CurStatus.getInstance(mContext).getDmDling());
		// Notification 2 now opens the second set. Both sides are wrapped in File, which drops the
		// trailing slash before comparing.
		assertEquals(new File(set2), new File(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("path")));

		// Market row 3 has no sets, so a single placeholder row follows item 0.
		final ListView none = (ListView) openSets(me, 3, 1).findViewById(R.id.dmListView);
		assertEquals("尚未收录促销海报", text(none, 1, R.id.nameText));
	}

	/**
	 * Poster sets, more than the screen shows: the list scrolled to its end, the last set downloads,
	 * its row scrolled out of view meanwhile; a quit as a download starts leaves its set not done.
	 */
	@Test
	public void posterSetsScrolledAndQuit() throws Exception {
		MarketEntryActivity me = openMarkets(openMain());
		// Market row 2 has seven sets, more than the screen shows.
		ListView dl = (ListView) openSets(me, 2, 7).findViewById(R.id.dmListView);
		dl.scrollListBy(1000);
		// After scrolling, the last visible child is the last set, which is position 7 because
		// item 0 is not a set.
		dl.performItemClick(dl.getChildAt(dl.getChildCount() - 1), 7, 7);
		confirmDownload();
		// Scrolling back takes that set's row out of view, yet the download must still complete.
		dl.scrollListBy(-1000);
		final File done = new File(LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/lianhua/261210-301231/done");
		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> done.exists() && notifText(nm).endsWith("已下载100%。请点击查看"));

		DmDetailActivity dd2 = openSets(me, 1, 2);
		ListView cl = (ListView) dd2.findViewById(R.id.dmListView);
		cl.performItemClick(cl.getChildAt(1), 1, 1);
		// the user quits the app (second BACK on the main screen) as the download starts
		CurStatus.getInstance(mContext).setQuitApp(true);
		confirmDownload();
		final String set = LocalProfile.getInstance(mContext).getDataDir() + "/dm/sh/carrefour/261201-301231/";
		// The last image is awaited, and the sleep gives any later step time to run. The done file
		// must stay absent because the quit flag was set.
		idleUntil(() -> new File(set, "3.jpg").exists());
		Thread.sleep(500);
		assertFalse(new File(set, "done").exists());
	}

	/**
	 * Confirms the download dialog and runs the main looper only until the dialog is gone: the
	 * download has begun, and none of its messages is handled yet.
	 */
	private void confirmDownload() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is dismissed through the main looper, so one task runs at a time until it is
		// gone. Any download messages queued behind it stay unhandled.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (dlg.isShowing())
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private String notifText(NotificationManager nm) {
		// Poster downloads use notification id 2. Before the first one is posted there is none, so
		// the empty string is returned.
		Notification n = shadowOf(nm).getNotification(2);
		if (n == null)
			return "";
		View v = n.contentView.apply(mContext, null);
		return ((TextView) v.findViewById(R.id.downloadTextView)).getText().toString();
	}

	/**
	 * Rules: no request without the profile's table id or a city; MarketSearch gives null for a
	 * status other than "ok". A server of the test's own gives a profile with an empty table id
	 * and its own address as srvip, answers "none" to the rest and counts those requests.
	 */
	@Test
	public void searchesNeedTableIdOrCityAndStatusOk() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String host = "127.0.0.1:" + srv.getAddress().getPort();
		// Profile requests get JSON whose srvip points back at this server and whose gsbdtbl is
		// empty. Every other path is answered "none" and counted.
		srv.createContext("/", ex -> {
			String body = "{\"status\":\"none\"}";
			if (ex.getRequestURI().getPath().equals("/get_profile.php"))
				body = "{\"srvip\":\"" + host + "\",\"lver\":\"0\",\"lveraddr\":\"\",\"banner\":\"\","
						+ "\"fcity\":\"\",\"gcity\":\"\",\"gsbdtbl\":\"\"}";
			else
				hits.incrementAndGet();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The body length is sent as the content length before the body is written and the
			// exchange is closed.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		String[] keys = {"bmt.profile.url", "bmt.geotable.url"};
		// The old values are restored in the finally block, so later tests reach the usual server.
		String[] old = {System.getProperty(keys[0]), System.getProperty(keys[1])};
		try {
			System.setProperty(keys[0], "http://" + host + "/get_profile.php");
			System.setProperty(keys[1], "http://" + host + "/geotable?id=");
			// getProfile(true) fetches afresh, so the profile comes from this server.
			SvrProfile.getInstance(mContext).getProfile(true);
			// An empty table id means no request is sent and null is returned. hits stays 0.
			assertNull(new GoodsSearchInBd(mContext).getGoodsStructs());

			ShadowCityGeocoder.sCity = null;
			LocUtils.getInstance(mContext).startRequestLocation();
			MarketSearch ms = MarketSearch.getInstance(mContext);
			assertNull(ms.getOneMarket("carrefour"));
			assertNull(ms.getMarketDm("carrefour", "261201-301231"));
			// Without a city, both searches return null and send nothing.
			assertEquals(0, hits.get());

			ShadowCityGeocoder.sCity = "上海";
			giveFix(31.2304, 121.4737);
			idleFor(100);
			assertNull(ms.getOneMarket("carrefour"));
			assertNull(ms.getMarketDm("carrefour", "261201-301231"));
			assertNull(ms.getAllMarket("上海"));
			// With a city, each of the three searches sends one request, is answered "none" and
			// returns null, so the count is 3.
			assertEquals(3, hits.get());
		} finally {
			for (int i = 0; i < keys.length; i++)
				System.setProperty(keys[i], old[i]);
			srv.stop(0);
		}
	}

	/** Rule: a city name with a space goes into the URL encoded: no markets for it, not a hang. */
	@Test
	public void marketSearchesEncodeTheCity() throws Exception {
		SvrProfile.getInstance(mContext).getProfile(true);
		ShadowCityGeocoder.sCity = "Hong Kong";
		LocUtils.getInstance(mContext).startRequestLocation();
		final MarketSearch ms = MarketSearch.getInstance(mContext);
		// within5s bounds each call, so a request that hangs fails the test instead of blocking
		// it.
		assertNull(within5s(() -> ms.getAllMarket("Hong Kong")));
		assertNull(within5s(() -> ms.getOneMarket("carrefour")));
		assertNull(within5s(() -> ms.getMarketDm("carrefour", "261201-301231")));
	}

	/** Rule: cleanOutdated deletes dated folders whose end date has passed, at any depth, and nothing else. */
	@Test
	public void cleanOutdatedDeletesOnlyOutdatedSets() throws Exception {
		File root = new File(mContext.getFilesDir(), "data");
		// The folders to keep are ones without a dated name and a dated folder whose end is far
		// off.
		String[] keep = {"dm/sh/carrefour/logo.jpg", "dm/sh/carrefour/261201-991231/1.jpg", "old/1.jpg"};
		// The dated folders to delete are three and four levels deep, each holding files.
		String[] gone = {"dm/sh/carrefour/140101-140115", "a/b/c/d/130101-130102"};
		for (String f : keep) {
			new File(root, f).getParentFile().mkdirs();
			new File(root, f).createNewFile();
		}
		for (String d : gone) {
			new File(root, d).mkdirs();
			new File(root, d + "/1.jpg").createNewFile();
			new File(root, d + "/done").createNewFile();
		}
		MarketEntryActivity.cleanOutdated(root);
		for (String f : keep)
			assertTrue(f, new File(root, f).exists());
		for (String d : gone) {
			assertFalse(d, new File(root, d).exists());
			// Only the dated folder itself goes; its parent survives.
			assertTrue(new File(root, d).getParentFile().exists());
		}
	}
}
