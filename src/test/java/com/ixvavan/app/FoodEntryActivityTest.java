/*
 * Drives the food-deal screens under Robolectric: main-screen row 0 opens FoodEntryActivity, whose
 * shop list is paged in from the test server each time it is scrolled to its loading footer. A
 * shop row opens ShopDetailActivity, and a deal row there opens DealDetailActivity, which can send
 * the deal's link by SMS or open OriUrlActivity. Robolectric starts no activity by itself, so each
 * helper builds the next activity from the Intent the previous one recorded. openFood must run
 * first, and openDeal chains the shop tap and the deal tap. Dialogs, toasts, sent SMS and WebView
 * loads are read back through shadows.
 */
package com.ixvavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The food deals list, shop, deal, sending a link by SMS, the original web page. */
public class FoodEntryActivityTest extends AppTestBase {

	/**
	 * Taps 美食团购 on the main screen, once the splash's fix and profile are had, opens what it
	 * starts and waits for the first page (5 shops) or the failure (no footer).
	 */
	private FoodEntryActivity openFood() throws Exception {
		MainActivity main = openMain();
		// Only the Intent the main screen recorded is returned here; nothing is started until the
		// next activity is built from it.
		Intent it = click(main, (ListView) main.findViewById(R.id.mainListView), 0);
		assertEquals(FoodEntryActivity.class.getName(), it.getComponent().getClassName());
		// setup() runs create, start and resume, so the first page fetch begins here.
		FoodEntryActivity fe = Robolectric.buildActivity(FoodEntryActivity.class, it).setup().get();
		final ListView lv = (ListView) fe.findViewById(R.id.mainListView);
		// Two outcomes end the wait: five rows mean the first page arrived, and no footer means
		// the fetch failed, which the unreachable-server test depends on.
		idleUntil(() -> rows(lv) == 5 || lv.getFooterViewsCount() == 0);
		return fe;
	}

	/** Clicks row pos of lv and returns the activity intent that started. */
	private Intent click(Activity a, ListView lv, int pos) {
		// A fresh row view from the adapter stands in for the tapped child, with pos as both
		// position and id. getNextStartedActivity gives null when the tap started nothing.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	private String text(ListView lv, int pos, int id) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private int rows(ListView lv) {
		// The adapter a ListView returns counts footer views too, so they are subtracted. For
		// example, 5 shops plus the loading footer give a count of 6 and 5 rows.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** Scrolls the list to its footer and lets the fling end there. */
	private void scrollToFooter(FoodEntryActivity fe, ListView lv) {
		// The last position is the footer, so selecting it brings the footer on screen as a user's
		// scroll would.
		lv.setSelection(lv.getCount() - 1);
		idleFor(100);
		// The scroll listener is given the idle state directly, since selecting a row delivers no
		// scroll-state change. After this event the test expects the next page to load.
		fe.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void foodListNearestFirstPagedToEndRow() throws Exception {
		FoodEntryActivity fe = openFood();
		final ListView lv = (ListView) fe.findViewById(R.id.mainListView);
		// The expected first page, nearest shop first.
		String[] near = {"福寿面馆", "江南小笼", "弄堂人家本帮菜", "川味坊", "海鲜大排档"};
		for (int i = 0; i < near.length; i++)
			assertEquals(near[i], text(lv, i, R.id.summaryText));
		// A single price has a space after the sign, while a price range is written low to high,
		// joined by a dash.
		assertEquals("¥ 25.0", text(lv, 0, R.id.priceText));
		assertEquals("¥88.0 - ¥168.0", text(lv, 2, R.id.priceText));

		scrollToFooter(fe, lv);
		// a tap on the loading footer opens nothing
		assertEquals(null, click(fe, lv, 5));
		// The second page adds three shops, and the footer stays because more may follow.
		idleUntil(() -> rows(lv) == 8);
		assertEquals("粤式茶餐厅", text(lv, 5, R.id.summaryText));
		assertEquals(1, lv.getFooterViewsCount());

		scrollToFooter(fe, lv);
		// The next scroll reaches the end: the footer is removed, and a ninth row carries the
		// no-more-restaurants text.
		idleUntil(() -> lv.getFooterViewsCount() == 0);
		assertEquals(9, rows(lv));
		assertEquals("没有更多餐厅了。。。", text(lv, 8, R.id.summaryText));
	}

	@Test
	public void foodServerUnreachableShowsNoRowsNoFooter() throws Exception {
		int port;
		// Port 0 picks a free port. Closing the socket at once leaves a port that refuses
		// connections.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// the profile is had, then the food server it names can't be reached
		SvrProfile.ProfileStruct prof = SvrProfile.getInstance(mContext).getProfile(true);
		// mainIP is private, so reflection points the profile just fetched at the closed port.
		// openFood's wait then ends on the footer being gone.
		Field ip = SvrProfile.ProfileStruct.class.getDeclaredField("mainIP");
		ip.setAccessible(true);
		ip.set(prof, "127.0.0.1:" + port);
		ListView lv = (ListView) openFood().findViewById(R.id.mainListView);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void shopShowsItsDealsWithSources() throws Exception {
		FoodEntryActivity fe = openFood();
		ListView lv = (ListView) fe.findViewById(R.id.mainListView);
		String[][] want = {{"江南小笼", "黄浦区西藏中路120号", "来自大众点评", "来自百度糯米"},
				{"弄堂人家本帮菜", "黄浦区南京东路218号", "来自大众点评", "来自美团"}};
		// Shop s sits in list row s + 1, so the second and third shops are checked.
		for (int s = 0; s < want.length; s++) {
			ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class, click(fe, lv, s + 1)).setup().get();
			// shopListView holds the header row with name and address. briefDealListView has one
			// row per deal, each naming its source in detailText.
			ListView head = (ListView) shop.findViewById(R.id.shopListView);
			ListView deals = (ListView) shop.findViewById(R.id.briefDealListView);
			assertEquals(want[s][0], text(head, 0, R.id.summaryText));
			assertEquals(want[s][1], text(head, 0, R.id.detailText));
			assertEquals(2, deals.getAdapter().getCount());
			assertEquals(want[s][2], text(deals, 0, R.id.detailText));
			assertEquals(want[s][3], text(deals, 1, R.id.detailText));
		}
	}

	/** Opens deal 0 of the shop in row shopRow, tapping the shop, then the deal. */
	private ActivityController<DealDetailActivity> openDeal(FoodEntryActivity fe, int shopRow) {
		ListView lv = (ListView) fe.findViewById(R.id.mainListView);
		ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class, click(fe, lv, shopRow)).setup().get();
		// Deal row 0 of the shop is tapped, and its Intent builds the deal screen.
		Intent it = click(shop, (ListView) shop.findViewById(R.id.briefDealListView), 0);
		return Robolectric.buildActivity(DealDetailActivity.class, it).setup();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dealShowsDetailNotesAndCallsShop() throws Exception {
		FoodEntryActivity fe = openFood();
		DealDetailActivity deal = openDeal(fe, 1).get();
		assertEquals("江南小笼", text(deal, R.id.dealTitleTextView));
		assertEquals("人民广场店", text(deal, R.id.dealShopTextView));
		// The deal price and the original price are separated by two spaces.
		assertEquals("¥ 39  ¥ 58", text(deal, R.id.priceTextView));
		assertEquals("有效期：2026年12月1日至2030年12月31日\n使用时间：10:00-21:00\n预约提醒：无需预约\n"
				+ "规则提醒：每张团购券限1人使用，不再与店内其他优惠同享\n", text(deal, R.id.dealNoteTextView));
		final ShadowWebView web = shadowOf((WebView) deal.findViewById(R.id.dealWebView));
		// the HTML as fetched, not as a data: URL, which cuts it at '#' and decodes '%'
		idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h3>鲜肉小笼两笼</h3>"));

		// The phone button starts ACTION_CALL with a tel: URI holding the shop's number.
		deal.findViewById(R.id.dealPhoneITBtn).performClick();
		Intent call = shadowOf(deal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-63510003", call.getData().toString());

		// a shop with no branch shows its name in the branch row
		assertEquals("福寿面馆", text(openDeal(fe, 0).get(), R.id.dealShopTextView));
	}

	private AlertDialog tapSend(Activity a) {
		a.findViewById(R.id.sendButton).performClick();
		// Only the send button's dialog is shown, so the latest dialog is that one.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's positive button, whose handler runs on the main looper. */
	private void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
	}

	private String message(AlertDialog d) {
		// android.R.id.message is the platform id of an AlertDialog's message text.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The SMS last sent goes to 13800138000 and holds url; its "sent" result toasts toast. */
	private void assertSmsSent(String url, int result, String toast) throws Exception {
		// The shadow SmsManager records the last sendTextMessage call, including the PendingIntent
		// given as its sent intent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		// The message text is passed as the failure message, so a mismatch shows what was sent.
		assertTrue(sms.getText(), sms.getText().contains(url));
		// Sending the PendingIntent with a result code acts as the radio's report. The toast
		// chosen depends on this code: RESULT_OK gives success, and RESULT_ERROR_NO_SERVICE gives
		// failure.
		sms.getSentIntent().send(result);
		idleFor(100);
		// The toast uses the app's own layout, so its text is under the app's R.id.message. trim()
		// drops the padding spaces.
		View tv = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(toast, ((TextView) tv).getText().toString().trim());
	}

	@Test
	public void dealSendsLinkBySmsAfterReceiverIsSet() throws Exception {
		// Shop row 1 is opened, and the controller is kept so the deal screen can be paused and
		// resumed later.
		ActivityController<DealDetailActivity> ctl = openDeal(openFood(), 1);
		DealDetailActivity deal = ctl.get();
		AlertDialog d = tapSend(deal);
		assertEquals("尚未设置当前接收人，是否现在设置？", message(d));
		confirm(d);
		// Confirming the no-receiver dialog sends the user to ReceiverActivity.
		assertEquals(ReceiverActivity.class.getName(), shadowOf(deal).getNextStartedActivity().getComponent().getClassName());

		// back from ReceiverActivity with a receiver saved: the send is offered at once
		LocalProfile.getInstance(mContext).setReceiver("妈妈", "13800138000");
		// A pause and a resume stand in for returning. The resume finds the saved receiver and
		// shows the send dialog without another tap.
		ctl.pause().resume();
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("将要帮您转发此条精选信息至妈妈", message(d));
		confirm(d);
		// The link sent is the deal's own page on the test server, with the deal id as its query.
		String oriUrl = "http://127.0.0.1:" + sServer.getPort() + "/deal.html?id=d104";
		assertSmsSent(oriUrl, Activity.RESULT_OK, "短信发送成功!");

		// a second send toasts its result once
		int shown = ShadowToast.shownToastCount();
		confirm(tapSend(deal));
		assertSmsSent(oriUrl, Activity.RESULT_OK, "短信发送成功!");
		// The count rises by exactly one only if the second send's single result gives a single
		// toast.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void originalPageLoadsSendsBySmsAndShowsErrors() throws Exception {
		// The receiver's name is empty, so the send dialog names the number instead.
		LocalProfile.getInstance(mContext).setReceiver("", "13800138000");
		DealDetailActivity deal = openDeal(openFood(), 1).get();
		deal.findViewById(R.id.originBtn).performClick();
		// The origin button's Intent builds OriUrlActivity, which loads the deal page URL into its
		// WebView.
		OriUrlActivity ori = Robolectric.buildActivity(OriUrlActivity.class, shadowOf(deal).getNextStartedActivity()).setup().get();
		String url = "http://127.0.0.1:" + sServer.getPort() + "/deal.html?id=d104";
		WebView wv = (WebView) ori.findViewById(R.id.webView);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());

		AlertDialog d = tapSend(ori);
		assertEquals("将要帮您转发此条精选信息至13800138000", message(d));
		confirm(d);
		// a failed send tells the user
		assertSmsSent(url, android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE, "短信发送失败!请检查您的网络状态.");

		// The client's error callback is called directly. It replaces the page with text that
		// shows the error code.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_CONNECTION_REFUSED", url);
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("错误代码 : -2"));
	}
}
