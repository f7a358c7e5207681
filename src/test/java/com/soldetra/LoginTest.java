/*
 * Drives KBMain's login screen against SyncServerStub on a loopback port, with the app pointed
 * there through the static host and port in KBConfiguration. Offline logins and logins refused
 * before any connection are checked right after idling the main looper; online logins run on their
 * own thread, so the tests poll for the toast that ends them before checking whether KBMain
 * switched to the fetal-music screen and what KBConfig stored. Two tests call SyncSocket directly,
 * with good and damaged frames, against the server or answering(), which replies with chosen text
 * or stays silent.
 */
package com.soldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.activity.KBMain;
import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.documents.KBPregnantTip;
import com.soldetra.net.SyncSocket;
import com.soldetra.stubs.SyncServerStub;
import com.soldetra.utils.KBConfiguration;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** KBMain and KBLogin against the server stand-in over a real socket on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Created per test with the one account the online logins use, and stopped in tearDown.
	 */
	private SyncServerStub server;

	@Before
	public void setUp() throws Exception {
		KBSpreferences.destroy(); // static: drop the previous test's application
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The permission lets the telephony id set next be read; KBMain.GetPhoneID joins it with
		// ANDROID_ID, giving 860000000000001a1b2c3.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		server = new SyncServerStub();
		server.addAccount("13800000000", "secret");
		// Both fields are static, so each test sets them again; start(0) binds a free port and
		// returns it, and tests needing another server overwrite the port afterwards.
		KBConfiguration.Socket_Host = "127.0.0.1";
		KBConfiguration.Socket_Port = server.start(0);
	}

	@After
	public void tearDown() {
		// Stopping frees the port and the server's thread before the next test starts its own.
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the latest toast says text (the login runs on its own thread). */
	private static void awaitToast(String text) throws InterruptedException {
		// Polls for up to 15 s: each pass sleeps 20 ms so the login thread can work, then idles so
		// a toast it posted gets shown.
		long end = System.currentTimeMillis() + 15000;
		while (!text.equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
		// One more idle runs whatever was queued after the toast, before the caller checks which
		// screen is shown.
		idle();
	}

	private static KBMain start() {
		KBMain main = Robolectric.buildActivity(KBMain.class).setup().get();
		// Lets work posted during startup run before the test reads the fields.
		idle();
		return main;
	}

	private static void login(KBMain main, String phone, String pwd, boolean remember) {
		((EditText) main.findViewById(R.id.login_user_phone_input)).setText(phone);
		((EditText) main.findViewById(R.id.login_user_pass_input)).setText(pwd);
		if (remember) {
			// The checkbox is clicked, not set, so this relies on it starting unchecked.
			main.findViewById(R.id.login_check_remem_pass).performClick();
		}
		main.findViewById(R.id.login_finish_btn).performClick();
		// An offline login, or one refused before connecting, is settled here; an online one is
		// still running on its thread.
		idle();
	}

	private static void assertOnLogin(KBMain main) {
		assertNotNull(main.findViewById(R.id.login_finish_btn));
		// fm_baby_mode_btn belongs to the fetal-music screen, so its absence means that screen is
		// not attached.
		assertNull(main.findViewById(R.id.fm_baby_mode_btn));
		assertEquals(View.GONE, main.findViewById(R.id.menu_buttoms_rg).getVisibility());
	}

	private static void assertOnFetalMusic(KBMain main) {
		assertNull(main.findViewById(R.id.login_finish_btn));
		assertTrue(main.findViewById(R.id.fm_baby_mode_btn).isShown());
		assertTrue(main.findViewById(R.id.menu_buttoms_rg).isShown());
		// The menu must also have the fetal-music entry checked.
		assertEquals(R.id.fetal_music_rb, ((android.widget.RadioGroup) main.findViewById(R.id.menu_buttoms_rg)).getCheckedRadioButtonId());
	}

	@Test
	public void offlineLoginOpensFetalMusicWithMenu() {
		KBMain main = start();
		assertOnLogin(main);
		main.findViewById(R.id.login_offline_mode).performClick();
		// Offline mode disables both inputs, and the finish button then logs in with no network.
		assertFalse(main.findViewById(R.id.login_user_phone_input).isEnabled());
		assertFalse(main.findViewById(R.id.login_user_pass_input).isEnabled());
		main.findViewById(R.id.login_finish_btn).performClick();
		idle();
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		assertOnFetalMusic(main);
		assertTrue(KBConfig.getActivation());
		// Offline login stores this fixed user name.
		assertEquals("10000000000", KBConfig.getLoginUser());
		// With no name entered, the home title shows the default name followed by 宝宝.
		assertEquals("Kitty宝宝", ((TextView) main.findViewById(R.id.fm_baby_name)).getText().toString());
	}

	@Test
	public void dueDateAndBabyNameFilledInAtLoginFeedHomeTitleAndPregnantTip() {
		// The due date is set 100 days ahead of today so the tip's counts follow from it.
		LocalDate due = LocalDate.now().plusDays(100);
		KBMain main = start();
		long t = SystemClock.uptimeMillis();
		// The due-date field opens its picker on a touch ACTION_UP, not on a click.
		main.findViewById(R.id.login_baby_due_time_input).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The field shows the date as yyyy-MM-dd, the same form as LocalDate.toString().
		assertEquals(due.toString(), ((EditText) main.findViewById(R.id.login_baby_due_time_input)).getText().toString());
		((EditText) main.findViewById(R.id.login_baby_name_input)).setText("豆豆");
		main.findViewById(R.id.login_offline_mode).performClick();
		main.findViewById(R.id.login_finish_btn).performClick();
		idle();
		assertEquals("豆豆宝宝", ((TextView) main.findViewById(R.id.fm_baby_name)).getText().toString());
		KBPregnantTip tip = Robolectric.buildActivity(KBPregnantTip.class).setup().get();
		// The week is the whole number of weeks from the due date minus ten months to today,
		// worked out the same way here.
		assertEquals(String.valueOf(ChronoUnit.DAYS.between(due.minusMonths(10), LocalDate.now()) / 7),
				((TextView) tip.findViewById(R.id.pregnant_tip_week)).getText().toString());
		assertEquals("99", ((TextView) tip.findViewById(R.id.pregnant_tip_day)).getText().toString());
	}

	@Test
	public void storedBabyNameOutlivesAMissingSoldeTraFolder() {
		// Preferences are bound before KBMain starts so the name is stored first, and starting
		// must leave it in place.
		KBSpreferences.initPreferences(RuntimeEnvironment.getApplication());
		KBConfig.setBabyName("豆豆");
		start();
		assertEquals("豆豆", KBConfig.getBabyName());
	}

	@Test
	public void onlineLoginIsSavedAndRememberedPasswordRefilled() throws Exception {
		KBMain main = start();
		assertEquals("860000000000001a1b2c3", KBMain.GetPhoneID());
		login(main, "13800000000", "secret", true);
		awaitToast("登录成功!");
		assertOnFetalMusic(main);
		assertTrue(KBConfig.getActivation());
		// The remember choice is itself stored, and a second KBMain refills phone, password and
		// checkbox from it.
		assertTrue(KBConfig.getLoginRem());

		KBMain again = start();
		assertEquals("13800000000", ((EditText) again.findViewById(R.id.login_user_phone_input)).getText().toString());
		assertEquals("secret", ((EditText) again.findViewById(R.id.login_user_pass_input)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.login_check_remem_pass)).isChecked());
	}

	@Test
	public void onlineLoginWithoutRememberStoresNoPassword() throws Exception {
		login(start(), "13800000000", "secret", false);
		awaitToast("登录成功!");
		assertEquals("13800000000", KBConfig.getLoginUser());
		// Without remember the password is stored as an empty string.
		assertEquals("", KBConfig.getLoginPwd());
	}

	@Test
	public void loginReplyWithoutResultCodeOrNotJsonShowsTheFailure() throws Exception {
		// The first connection gets an err_msg with no result_code, the second a body that is not
		// JSON.
		ServerSocket ss = answering("{\"err_msg\":\"服务器忙\"}", "oops");
		KBConfiguration.Socket_Port = ss.getLocalPort();
		KBMain main = start();
		login(main, "13800000000", "secret", false);
		// A missing result code counts as failure and the server's err_msg is shown.
		awaitToast("服务器忙");
		login(main, "13800000000", "secret", false);
		// An unreadable reply is reported the same as an unreachable server.
		awaitToast("网络超时!");
		assertOnLogin(main);
		assertFalse(KBConfig.getActivation());
		ss.close();
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStaysOnLogin() throws Exception {
		KBMain main = start();
		login(main, "13800000000", "wrong", false);
		// The message shown comes from the server's reply.
		awaitToast("密码错误");
		assertOnLogin(main);
		assertFalse(KBConfig.getActivation());
	}

	@Test
	public void serverDownShowsTimeout() throws Exception {
		// A free port taken from the OS, so connecting to it is refused at once.
		ServerSocket free = new ServerSocket(0);
		KBConfiguration.Socket_Port = free.getLocalPort();
		free.close(); // nothing listens there now
		KBMain main = start();
		login(main, "13800000000", "secret", false);
		awaitToast("网络超时!");
		assertOnLogin(main);
	}

	@Test
	public void emptyFieldAsksForBothAndRegisterOpensPortal() {
		KBMain main = start();
		// An empty password is refused before any connection, with a toast asking for both fields.
		login(main, "13800000000", "", false);
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
		assertOnLogin(main);

		main.findViewById(R.id.login_register_btn).performClick();
		idle();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The register button opens the KBConfiguration.Web_Forget_Pwd address in a browser
		// intent.
		assertEquals(KBConfiguration.Web_Forget_Pwd, web.getDataString());
	}

	@Test
	public void menuSwitchesFragmentsAndExitAsksThenLeaves() {
		KBMain main = start();
		main.findViewById(R.id.login_offline_mode).performClick();
		main.findViewById(R.id.login_finish_btn).performClick();
		idle();
		main.findViewById(R.id.fm_baby_mode_btn).performClick(); // no device on the jack: code 4
		idle();
		assertEquals("请先将胎心设备插入耳机孔", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.quotations_rb).performClick();
		idle();
		// Each menu entry replaces the fragment, so views of the previous one are gone from the
		// hierarchy.
		assertTrue(main.findViewById(R.id.history_gridview).isShown());
		assertNull(main.findViewById(R.id.fm_baby_mode_btn));
		main.findViewById(R.id.common_sense_rb).performClick();
		idle();
		assertTrue(main.findViewById(R.id.commom_sense_gridview).isShown());
		assertNull(main.findViewById(R.id.history_gridview));
		main.findViewById(R.id.fetal_music_rb).performClick();
		idle();
		assertOnFetalMusic(main);

		main.findViewById(R.id.fetal_music_exit_button).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Exit only asks; the activity finishes on the positive answer.
		assertFalse(main.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	/** SyncSocket's frame (lengths in bytes, XOR checksum) as the stand-in checks it, both ways. */
	@Test
	public void syncSocketFrameIsAcceptedAndABadOneRejected() throws Exception {
		// The question's Chinese text makes byte lengths differ from character counts.
		JSONObject q = new JSONObject().put("login_username", "13800000000").put("unique_code", "c1")
				.put("question_content", "宝宝心率一百五正常吗？");
		SyncSocket sync = new SyncSocket("127.0.0.1", KBConfiguration.Socket_Port, "3006");
		sync.SyncSend(q);
		assertEquals(0, sync.GetFlag());
		assertEquals("00", sync.GetRecvJSONObject().getString("result_code"));
		// The server stores the question exactly as sent.
		assertEquals(q.toString(), server.questions().get(0).toString());

		for (int at : new int[] { -2, 2 }) { // the checksum byte; the length's low byte
			SyncSocket bad = new SyncSocket("127.0.0.1", KBConfiguration.Socket_Port, "3006");
			// SyncPackage builds the frame into mSend and mSendLen; one byte is changed before
			// NetSocket sends that same frame.
			bad.SyncPackage();
			byte[] frame = (byte[]) field(bad, "mSend");
			int len = (Integer) field(bad, "mSendLen");
			frame[at < 0 ? len + at : at] -= 1;
			bad.NetSocket();
			// Either kind of damage is answered with code 98 and 数据包错误.
			assertEquals("98", bad.GetRecvJSONObject().getString("result_code"));
			assertEquals("数据包错误", bad.GetRecvJSONObject().getString("err_msg"));
		}
		// Neither damaged frame stored a question.
		assertEquals(1, server.questions().size());
	}

	/** One SyncSocket used again: a reply, then none within the receive time (~20 s), then a body that is no JSON. */
	@Test
	public void syncSocketReportsAMissingOrUnreadableReplyAsFailedWithoutTheEarlierOne() throws Exception {
		// Replies in order: a full answer, silence until the client gives up, then text that is no
		// JSON.
		ServerSocket ss = answering("{\"result_code\":\"00\",\"msg_reply_array\":[]}", null, "oops");
		SyncSocket sync = new SyncSocket("127.0.0.1", ss.getLocalPort(), "4004");
		sync.SyncSend(new JSONObject());
		assertEquals(0, sync.GetFlag());
		for (int i = 0; i < 2; i++) {
			sync.SyncSend(new JSONObject());
			assertEquals(-1, sync.GetFlag());
			// Each failure sets flag -1 and a result_code of -1 in the received object.
			assertEquals("-1", sync.GetRecvJSONObject().getString("result_code"));
			// The received object is replaced on each call, so the first reply's msg_reply_array
			// is not left over.
			assertFalse(sync.GetRecvJSONObject().has("msg_reply_array"));
		}
		ss.close();
	}

	/** Answers its n-th connection on loopback with the n-th text in SyncSocket's reply frame, or never for null. */
	static ServerSocket answering(String... replies) throws IOException {
		// Bound to loopback with a backlog of 50 on a free port; callers read the port with
		// getLocalPort().
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (String r : replies) {
					Socket s = ss.accept();
					// A single read of up to 4096 bytes is taken as the whole request.
					s.getInputStream().read(new byte[4096]);
					// For null the connection stays open with no reply, so the client waits out
					// its receive time.
					if (r != null) {
						// The body is two 0x01 bytes, 0000, the reply text, then 0x00 and 0x03,
						// all as UTF-8; for oops that is 12 bytes.
						byte[] b = ("\1\1" + "0000" + r + "\0\3").getBytes(StandardCharsets.UTF_8);
						// The header is 2 followed by the body length, high byte first, so oops
						// gives {2, 0, 12}.
						s.getOutputStream().write(new byte[] { 2, (byte) (b.length >> 8), (byte) b.length });
						s.getOutputStream().write(b);
						s.close();
					}
				}
			} catch (IOException e) {
				// closed by the test
			}
		}).start();
		return ss;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
