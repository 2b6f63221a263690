/*
 * Drives the home screen's user tab through Robolectric the way a user would. Each test clicks a
 * view, takes the activity it started from the shadow with next(), builds it with setup(), and
 * types into its fields. Accounts, coins and gift cards are seeded or read through StubServer, and
 * the app's replies arrive on background threads, so outcomes are awaited with waitFor rather than
 * asserted at once. UserSession is one instance shared by every screen. Setup logs it out, and
 * several tests change its fields directly to steer what the app does next.
 */
package com.my.ttsyyhc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.ui.main.HomeActivity;
import com.my.ttsyyhc.ui.usercenter.AboutActivity;
import com.my.ttsyyhc.ui.usercenter.CoinMarketActivity;
import com.my.ttsyyhc.ui.usercenter.FindpasswordActivity;
import com.my.ttsyyhc.ui.usercenter.GiftcardWebActivity;
import com.my.ttsyyhc.ui.usercenter.HelpActivity;
import com.my.ttsyyhc.ui.usercenter.InputRecommendActivity;
import com.my.ttsyyhc.ui.usercenter.LoginActivity;
import com.my.ttsyyhc.ui.usercenter.ModifyActivity;
import com.my.ttsyyhc.ui.usercenter.MyRecommendActivity;
import com.my.ttsyyhc.ui.usercenter.PreLoginActivity;
import com.my.ttsyyhc.ui.usercenter.RegisterActivity;
import com.my.ttsyyhc.ui.usercenter.SettingsActivity;
import com.my.ttsyyhc.ui.usercenter.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user tab of the home screen, used as a new user would, against the server stand-in. */
public class UserCenterTest extends TestBase {
	/**
	 * Text the username view shows while no one is logged in; tests compare against it at the
	 * start and again after logging out.
	 */
	private static final String LOGGED_OUT = "点击登录，领取金币";
	private HomeActivity home;

	@Before
	public void newUserOnTheUserTab() throws Exception {
		// Logging out first means each test starts without a session, whatever an earlier test
		// left in the shared UserSession.
		UserSession.getInstance(RuntimeEnvironment.getApplication()).logout();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tabbar_usercenter_id).performClick();
		// A non-empty help URL means the config fetched at startup has arrived, so the help pages
		// and ad views later in a test see the server's values.
		waitFor(() -> !ConfigManager.getInstance(home).getHelpUrl().isEmpty());
	}

	@Test
	public void newUserSeesLoginHintAndLoginOnlyEntriesAskToLogIn() throws Exception {
		assertEquals(LOGGED_OUT, text(home, R.id.username));
		assertTrue(text(home, R.id.coin_count).startsWith("金币数："));
		// Each of these entries first shows a confirm alert. Pressing its positive button and
		// idling the looper lets the LoginActivity start be recorded before next() reads it.
		for (int entry : new int[]{R.id.recommend_get_coin, R.id.inputrecommend, R.id.buy_coin}) {
			home.findViewById(entry).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(next(home) instanceof LoginActivity);
		}
		// Once this package is registered with the shadow package manager, the avatar leads to
		// PreLoginActivity instead of the plain LoginActivity.
		install("com.tencent.mm");
		assertTrue(click(home, R.id.usericon) instanceof PreLoginActivity);
	}

	@Test
	public void logInWithEmailShowsTheUserAndTheServerCoins() throws Exception {
		String email = email();
		// addUser returns the id the server assigns; that id is part of the coin_count text
		// checked at the end.
		String id = StubServer.addUser(email, "secret");
		StubServer.setCoins(id, 30);
		LoginActivity login = click(home, R.id.usericon);
		login.findViewById(R.id.confirm).performClick();
		// An empty email is rejected before any request, so the toast is already there without
		// waiting.
		assertEquals("请输入您的邮箱", ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_email, email);
		type(login, R.id.input_pd, "wrong");
		login.findViewById(R.id.confirm).performClick();
		// A wrong password is refused by the server, and the reply comes back on a background
		// thread, hence waitFor.
		waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing()); // the user corrects the password on the same screen
		assertFalse(UserSession.getInstance(home).isLoggedIn());

		type(login, R.id.input_pd, "secret");
		login.findViewById(R.id.confirm).performClick();
		// coin_count joins id and balance, so id 7 with 30 coins reads "用户ID：7   金币数：30", proving
		// home received the login.
		waitFor(() -> text(home, R.id.coin_count).equals("用户ID：" + id + "   金币数：30"));
	}

	@Test
	public void closedHomeScreenNoLongerHearsUserUpdates() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// The count includes the receiver of setUp's home; building and destroying a second home
		// must leave it unchanged, so the destroyed one unregistered.
		int listening = app.getReceiversForIntent(new Intent("UserInfoUpdate")).size();
		Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		assertEquals(listening, app.getReceiversForIntent(new Intent("UserInfoUpdate")).size());
	}

	@Test
	public void registerFromTheLoginScreenSavesTheSession() throws Exception {
		LoginActivity login = click(home, R.id.usericon);
		// With no session the avatar opens LoginActivity, whose skip button leads to registration.
		RegisterActivity register = click(login, R.id.skip);
		type(register, R.id.input_email, email());
		type(register, R.id.input_pd, "pw1");
		type(register, R.id.confirm_pd, "pw2");
		register.findViewById(R.id.confirm).performClick();
		// Mismatched passwords are caught on the device, so the toast is checked right after the
		// click.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.confirm_pd, "pw1");
		register.findViewById(R.id.confirm).performClick();
		// The screen finishes only after the server accepts the account.
		waitFor(register::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The id is taken from the session because the server assigns it; a new account starts at
		// zero coins.
		String id = UserSession.getInstance(home).userId;
		waitFor(() -> text(home, R.id.coin_count).equals("用户ID：" + id + "   金币数：0"));
	}

	@Test
	public void resetPasswordByEmail() throws Exception {
		String email = email();
		StubServer.addUser(email, "pw");
		FindpasswordActivity find = click(click(home, R.id.usericon), R.id.forget_pd);
		// An address that was never added to StubServer gets the not-registered toast, while the
		// seeded one gets the mail-sent toast.
		type(find, R.id.input_mail, "nobody@example.com");
		find.findViewById(R.id.confirm).performClick();
		waitFor(() -> "该邮箱未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(find, R.id.input_mail, email);
		find.findViewById(R.id.confirm).performClick();
		waitFor(() -> "重置密码的邮件已发送".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInThroughWeChatThenQQ() throws Exception {
		install("com.tencent.mm");
		PreLoginActivity pre = click(home, R.id.usericon);
		// With the package installed, this button logs in and finishes the screen; the session
		// name's prefix shows which kind of login ran.
		pre.findViewById(R.id.sign_weixin_btn).performClick();
		waitFor(pre::isFinishing);
		assertTrue(UserSession.getInstance(home).name.startsWith("weixin用户"));
		waitFor(() -> text(home, R.id.username).startsWith("weixin用户"));

		UserSession.getInstance(home).logout();
		// The package is still installed, so the avatar again opens PreLoginActivity, and its
		// other-login button leads to LoginActivity with the qq button.
		LoginActivity login = click(click(home, R.id.usericon), R.id.sign_other_btn);
		login.findViewById(R.id.qq).performClick();
		waitFor(login::isFinishing);
		assertTrue(UserSession.getInstance(home).name.startsWith("qq用户"));
	}

	@Test
	public void userInfoOpensTheThreeModifyScreensAndLogsOutOnlyWhenSynced() throws Exception {
		// register() leaves a logged-in session, so the avatar opens UserInfoActivity.
		register();
		UserInfoActivity info = click(home, R.id.usericon);
		int[] rows = {R.id.username_layout, R.id.phonenm_layout, R.id.wx_layout};
		String[] hints = {"请输入您的用户名", "请输入您的手机号", "请输入您的微信"};
		for (int i = 0; i < rows.length; i++) {
			ModifyActivity modify = click(info, rows[i]);
			// Each row opens the same ModifyActivity; its input hint tells which field it edits.
			assertEquals(hints[i], ((EditText) modify.findViewById(R.id.input)).getHint().toString());
		}
		// Because the local balance differs from the server's, the first quit shows the
		// network-error toast and starts a sync. Once coinBalance is back at the server's 0, the
		// second quit finishes.
		UserSession.getInstance(home).coinBalance = 5; // the server's balance differs from the local one
		info.findViewById(R.id.quit).performClick();
		assertEquals("网络异常，请稍候重试！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> UserSession.getInstance(home).coinBalance == 0); // the sync it started
		info.findViewById(R.id.quit).performClick();
		assertTrue(info.isFinishing());
		waitFor(() -> text(home, R.id.username).equals(LOGGED_OUT));
	}

	@Test
	public void modifyScreenKeepsWhatIsTypedOnlyWhenTheServerTakesIt() throws Exception {
		String email = email();
		StubServer.addUser(email, "pw");
		logIn(email);
		home.findViewById(R.id.usericon).performClick();
		// Built through a controller instead of click() so it can be paused and resumed later to
		// reload its fields.
		ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup();
		ModifyActivity name = modify(info.get(), R.id.username_layout, "新名字");
		waitFor(name::isFinishing);
		ModifyActivity phone = modify(info.get(), R.id.phonenm_layout, "13800000000");
		waitFor(phone::isFinishing);
		// Resuming makes the screen reread the session, so the saved name and phone appear.
		info.pause().resume();
		assertEquals("新名字", text(info.get(), R.id.username));
		assertEquals("13800000000", text(info.get(), R.id.phonenm));
		waitFor(() -> text(home, R.id.username).equals("新名字"));

		UserSession session = UserSession.getInstance(home);
		// The server refuses a user id it does not know, so the modify screen stays open and the
		// session keeps the earlier name.
		session.userId = "0"; // a user id the server does not know
		ModifyActivity refused = modify(info.get(), R.id.username_layout, "别的名字");
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		assertEquals("新名字", session.name);

		// After logging in again the session holds both values, so the edits were stored on the
		// server and not only on the device.
		session.logout();
		logIn(email);
		assertEquals("新名字", session.name);
		assertEquals("13800000000", session.telephone);
	}

	@Test
	public void bothPaymentsEndUnpaid() throws Exception {
		String id = register();
		CoinMarketActivity market = click(home, R.id.buy_coin);
		// Without the apps installed, each payment button stops at a not-installed toast.
		market.findViewById(R.id.wxpay).performClick();
		assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
		market.findViewById(R.id.alipay).performClick();
		assertEquals("支付宝未安装", ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm");
		install("com.eg.android.AlipayGphone");
		// A coin package is chosen first. The first payment button then shows an order dialog that
		// closes when the attempt ends, and the second ends with a payment-failed toast.
		market.findViewById(R.id.coin3_layout).performClick();
		market.findViewById(R.id.wxpay).performClick();
		Dialog order = ShadowDialog.getLatestDialog();
		waitFor(() -> !order.isShowing());
		market.findViewById(R.id.alipay).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// The server's balance for the id is still 0 after both attempts.
		assertEquals(0, StubServer.getCoins(id));
	}

	@Test
	public void giftCardAddsCoinsOnlyWhenTheServerKnowsItAndItsPageGetsTheSession() throws Exception {
		String id = register();
		CoinMarketActivity market = click(home, R.id.buy_coin);
		// An unknown card is reported in an alert message, read through alertMessage().
		type(market, R.id.coin_edittext, "NO-SUCH-CARD");
		market.findViewById(R.id.activation_btn).performClick();
		waitFor(() -> "礼品卡无效或已使用".equals(alertMessage()));

		// The card name includes the user id, so each run adds a card no earlier test used; its
		// 100 coins must show in the alert and on home.
		StubServer.addGiftCard("CARD-" + id, 100);
		type(market, R.id.coin_edittext, "CARD-" + id);
		market.findViewById(R.id.activation_btn).performClick();
		waitFor(() -> "金币：100".equals(alertMessage()));
		waitFor(() -> text(home, R.id.coin_count).endsWith("金币数：100"));

		GiftcardWebActivity page = click(market, R.id.giftcard_layout);
		// The gift card page's WebView URL carries the user id and the session's sid as query
		// parameters.
		assertEquals("http://api.example/tts/page/giftcard.html?userid=" + id + "&sid=" + UserSession.getInstance(home).sid,
				Shadows.shadowOf((WebView) page.findViewById(R.id.giftcard_webview)).getLastLoadedUrl());
	}

	@Test
	public void showOwnRecommendCodeAndEnterSomeoneElses() throws Exception {
		String first = register();
		MyRecommendActivity mine = click(home, R.id.recommend_get_coin);
		// The first account's recommend code shown on screen equals its user id.
		assertEquals(first, text(mine, R.id.code));

		UserSession.getInstance(home).logout();
		// A second account then enters the first one's code and gets the activated toast.
		register();
		InputRecommendActivity input = click(home, R.id.inputrecommend);
		type(input, R.id.input_code, first);
		input.findViewById(R.id.confirm).performClick();
		waitFor(input::isFinishing);
		assertEquals("推荐码已激活", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpEarnCoinsAndAboutPagesOpen() throws Exception {
		HelpActivity help = click(home, R.id.help);
		assertEquals("http://api.example/tts/page/help.html", lastUrl(help));
		// earn_coin reuses HelpActivity with its own title and page.
		HelpActivity earn = click(home, R.id.earn_coin);
		assertEquals("赚金币", text(earn, R.id.title));
		assertEquals("http://api.example/tts/page/earncoin.html", lastUrl(earn));
		AboutActivity about = click(home, R.id.about);
		assertEquals("版本 1.0", text(about, R.id.textView2));
		assertEquals("客服邮箱：support@example.com", text(about, R.id.textView3));
	}

	@Test
	public void clipboardSettingDecidesWhetherANewWorkStartsFromTheClipboard() throws Exception {
		((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "剪贴板里的文字"));
		// The checkbox is toggled on the settings screen, and each btn_add click builds a fresh
		// screen, so the setting is read anew each time.
		SettingsActivity settings = click(home, R.id.settings);
		CheckBox clipboard = (CheckBox) settings.findViewById(R.id.clipboard_btn);
		clipboard.setChecked(false);
		assertFalse(text(click(home, R.id.btn_add), R.id.content).contains("剪贴板里的文字"));
		clipboard.setChecked(true);
		assertTrue(text(click(home, R.id.btn_add), R.id.content).contains("剪贴板里的文字"));
	}

	@Test
	public void adsShowWhenTheConfigSaysSo() throws Exception {
		// Built after setUp's config arrived; idling runs its posted work so the ad views are
		// filled.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		assertEquals("广告 257597", text(again, R.id.TMBrView));
		assertEquals("广告 257598", text(again, R.id.TMAw1));
		ExpandableListView works = (ExpandableListView) again.findViewById(R.id.exp_list);
		// Tapping the first sample opens the play screen, which shows an interstitial dialog whose
		// first content child holds the ad text.
		waitFor(() -> works.getExpandableListAdapter() != null && works.getExpandableListAdapter().getChildrenCount(0) > 0);
		works.performItemClick(null, works.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		next(again);
		ViewGroup interstitial = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertEquals("广告 257599", ((TextView) interstitial.getChildAt(0)).getText().toString());
	}

	// ---- helpers: how a user moves between screens ----

	private String register() throws Exception {
		// With no session the avatar opens LoginActivity, and skip opens registration; both
		// password fields get the same value.
		RegisterActivity register = click(click(home, R.id.usericon), R.id.skip);
		type(register, R.id.input_email, email());
		type(register, R.id.input_pd, "pw");
		type(register, R.id.confirm_pd, "pw");
		register.findViewById(R.id.confirm).performClick();
		waitFor(register::isFinishing);
		String id = UserSession.getInstance(home).userId;
		// The trailing space stops a prefix match: id 1 would otherwise also match the text for id
		// 12.
		waitFor(() -> text(home, R.id.coin_count).startsWith("用户ID：" + id + " "));
		return id;
	}

	/**
	 * Assumes the account's password is "pw", as every addUser call that precedes it uses.
	 */
	private void logIn(String email) throws Exception {
		LoginActivity login = click(home, R.id.usericon);
		type(login, R.id.input_email, email);
		type(login, R.id.input_pd, "pw");
		login.findViewById(R.id.confirm).performClick();
		waitFor(login::isFinishing);
	}

	/**
	 * Returns without waiting, so callers decide whether to wait for the screen to finish or for a
	 * refusal toast.
	 */
	private static ModifyActivity modify(Activity info, int row, String value) throws Exception {
		ModifyActivity modify = click(info, row);
		type(modify, R.id.input, value);
		modify.findViewById(R.id.confirm).performClick();
		return modify;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T click(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return (T) next(from);
	}

	@SuppressWarnings("unchecked")
	private static Activity next(Activity from) throws Exception {
		// Building with the recorded intent passes its extras to the new screen; the class is
		// found by the component's name.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A minimal PackageInfo is enough for the app's check that this package is installed.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		Shadows.shadowOf(home.getPackageManager()).installPackage(info);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String lastUrl(Activity activity) {
		return Shadows.shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	private static String alertMessage() {
		// Returns null until an alert has been shown, so waitFor conditions can compare against it
		// before any alert exists.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

	private static String email() {
		// nanoTime makes each address unique within the run, so registrations and addUser calls
		// never collide.
		return "u" + System.nanoTime() + "@example.com";
	}

	private static void idle() {
		// Runs the main looper's pending tasks once, without the polling and timeout of waitFor.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
