/*
 * Robolectric tests cover asking an expert. Questions typed in KBQuestion or KBRequest are sent
 * over a socket to SyncServerStub, and any picture goes first by FTP to LoopbackFtp. Questions are
 * stored through ReplayAdapter and listed in KBQuestion's AutoListView, and replies that come back
 * are shown in the row and in KBReplay. setUp fixes the device identity and login, starts the stub
 * on a free port and points the socket host and port at it; tearDown stops it. Sends run off the
 * main thread, so the helpers poll the main looper until a toast or a value appears, and column
 * reads the first stored row.
 */
package com.soldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.activity.KBMotherLog;
import com.soldetra.activity.KBQuestion;
import com.soldetra.activity.KBReplay;
import com.soldetra.activity.KBRequest;
import com.soldetra.activity.R;
import com.soldetra.autolistview.AutoListView;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.database.ReplayAdapter;
import com.soldetra.stubs.SyncServerStub;
import com.soldetra.utils.KBConfiguration;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Expert questions: KBQuestion, KBRequest and KBReplay against the server stand-in and an embedded FTP server. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
	/**
	 * Login number of the test user; unique codes start with it, and uploads go into a folder of
	 * this name.
	 */
	private static final String USER = "13800000000";
	private SyncServerStub stub;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Grants the phone-state permission and fixes the device ID and Android ID, so identity
		// reads return set values.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		KBSpreferences.initPreferences(app);
		KBConfig.setLoginUser(USER);
		KBConfig.setActivation(true);
		stub = new SyncServerStub();
		KBConfiguration.Socket_Host = "127.0.0.1";
		// The stub listens on a free port, and the app is pointed at it.
		KBConfiguration.Socket_Port = stub.start(0);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void questionIsSentStoredListedAndALaterReplyReachesTheRowAndKBReplay() throws Exception {
		Activity log = Robolectric.buildActivity(KBMotherLog.class).setup().get();
		log.findViewById(R.id.mother_log_exper_question).performClick();
		KBQuestion q = Robolectric.buildActivity(KBQuestion.class, shadowOf(log).getNextStartedActivity()).setup().get();
		((EditText) q.findViewById(R.id.question_content)).setText("32周胎动变少怎么办？");
		// The send is asynchronous; the success toast marks the point where the stub has received
		// the question.
		q.findViewById(R.id.question_config).performClick();
		waitForToast("留言成功！");
		assertEquals(1, stub.questions().size());
		JSONObject sent = stub.questions().get(0);
		assertEquals("32周胎动变少怎么办？", sent.getString("question_content"));
		String code = sent.getString("unique_code");
		// The question's unique code begins with the login number, and it later matches the reply.
		assertTrue(code.startsWith(USER));

		// pull-to-refresh lists the stored question and asks for replies: none given yet
		AutoListView list = (AutoListView) q.findViewById(R.id.question_reply_list);
		// A downward drag starts a refresh, which lists stored questions and asks the stub for
		// replies.
		pull(list);
		waitForToast("请求回复成功！");
		assertEquals(3, list.getAdapter().getCount()); // header, the question, footer
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("32周胎动变少怎么办？", text(row, R.id.list_view_item_request));
		// The row carries today's date in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row, R.id.list_view_item_time));
		assertEquals("未回复", text(row, R.id.list_view_item_status));

		// the doctor answers later; the next visit's pull brings it to the row
		stub.reply(code, "王医生", "1", "左侧卧位数胎动，两小时少于10次请就医。");
		q.finish();
		// A new KBQuestion stands for the next visit.
		q = Robolectric.buildActivity(KBQuestion.class).setup().get();
		list = (AutoListView) q.findViewById(R.id.question_reply_list);
		pull(list);
		// Waits until the stored row's status column changes to "0".
		waitFor(() -> "0".equals(column("status")));
		assertEquals("王医生", column("dector"));

		// Position 1 is the first question, because position 0 is the header.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		ShadowActivity.IntentForResult toReplay = shadowOf(q).getNextStartedActivityForResult();
		assertEquals(KBReplay.class.getName(), toReplay.intent.getComponent().getClassName());
		KBReplay r = Robolectric.buildActivity(KBReplay.class, toReplay.intent).setup().get();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(r, R.id.replay_time));
		assertEquals("已回复", text(r, R.id.replay_status));
		// Replied questions show their status in green.
		assertEquals(Color.GREEN, ((TextView) r.findViewById(R.id.replay_status)).getCurrentTextColor());
		assertEquals("医生回复：", text(r, R.id.replay_dector_type));
		assertEquals("王医生", text(r, R.id.replay_dector));
		assertEquals("左侧卧位数胎动，两小时少于10次请就医。", text(r, R.id.replay_content).trim());
		assertEquals(View.VISIBLE, r.findViewById(R.id.replay_content_title).getVisibility());
	}

	@Test
	public void listShowsTenRowsThenLoadsTheRestAtTheFooter() {
		ReplayAdapter db = new ReplayAdapter(app);
		db.open(1);
		// Twelve rows are written straight into the database; dates follow i % 9 + 1, so i = 9
		// gives 2024-05-01 and i = 12 gives 2024-05-04.
		for (int i = 1; i <= 12; i++) {
			db.createDiary(USER, "code" + i, "2024-05-0" + (i % 9 + 1), "问题" + i, "1", null, "2", null, null, null, null);
		}
		KBQuestion q = Robolectric.buildActivity(KBQuestion.class).setup().get();
		AutoListView list = (AutoListView) q.findViewById(R.id.question_reply_list);
		// 12 items are the header, the first 10 rows and the footer.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(View.VISIBLE, q.findViewById(R.id.more).getVisibility());

		// Scrolling to the footer loads the rest: 14 items are the header, 12 rows and the footer.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() == 14);
		// With the header at 0, position 12 holds the twelfth stored question.
		assertEquals("问题12", text(list.getAdapter().getView(12, null, list), R.id.list_view_item_request));
		assertEquals(View.GONE, q.findViewById(R.id.more).getVisibility());
		assertEquals(View.VISIBLE, q.findViewById(R.id.loadFull).getVisibility());
	}

	@Test
	public void emptyInputSendsNothingAndServerDownShowsTheTimeout() {
		KBRequest r = Robolectric.buildActivity(KBRequest.class).setup().get();
		r.findViewById(R.id.request_config).performClick();
		// Runs the click's posted work so that the empty-input toast is shown.
		idle();
		assertEquals("留言为空,请重新输入！", ShadowToast.getTextOfLatestToast());

		// With the stub stopped, nothing accepts the connection, so both the send and the refresh
		// time out.
		stub.stop();
		ReplayAdapter db = new ReplayAdapter(app);
		db.open(1);
		// A stored row gives the list something to refresh.
		db.createDiary(USER, USER + "1", "2024-05-01", "早前的问题", "1", null, "2", null, null, null, null);
		KBQuestion q = Robolectric.buildActivity(KBQuestion.class).setup().get();
		((EditText) q.findViewById(R.id.question_content)).setText("还在吗？");
		q.findViewById(R.id.question_config).performClick();
		waitForToast("网络超时!");
		pull((AutoListView) q.findViewById(R.id.question_reply_list));
		waitForToast("连接超时！");
		assertTrue(stub.questions().isEmpty());
		// The failed send adds no row.
		assertEquals(1, db.getAllNotes().getCount());
	}

	@Test
	public void pictureQuestionIsUploadedByFtpThenSentWithItsImageName() throws Exception {
		File home = Files.createTempDirectory("ftp-home").toFile();
		// The question FTP account with a 300-second idle timeout.
		FtpServer ftp = LoopbackFtp.start(KBConfiguration.FTP_User, KBConfiguration.FTP_Pwd, home, 300);
		try {
			KBQuestion q = Robolectric.buildActivity(KBQuestion.class).setup().get();
			q.findViewById(R.id.question_request).performClick();
			KBRequest r = Robolectric.buildActivity(KBRequest.class, shadowOf(q).getNextStartedActivity()).setup().get();

			// the host's image picker hands back a file
			File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/belly.jpg");
			picked.getParentFile().mkdirs();
			byte[] jpeg = new byte[3000];
			// A fixed seed gives the same 3000 bytes on every run.
			new java.util.Random(7).nextBytes(jpeg);
			Files.write(picked.toPath(), jpeg);
			r.findViewById(R.id.request_img).performClick();
			Intent chooser = shadowOf(r).getNextStartedActivityForResult().intent;
			// The chooser wraps the actual image pick intent.
			Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals("image/*", pick.getType());
			shadowOf(r).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			File bmp = new File(Environment.getExternalStorageDirectory(), "SoldeTra/mycamera/Request/bmp/" + USER);
			// The picture is copied into the user's bmp folder; the test waits until the copy is
			// complete by checking its length.
			waitFor(() -> bmp.listFiles().length == 1 && bmp.listFiles()[0].length() == jpeg.length);
			String name = bmp.listFiles()[0].getName();

			((EditText) r.findViewById(R.id.request_input)).setText("这张B超单正常吗？");
			r.findViewById(R.id.request_config).performClick();
			waitForToast("留言成功！");
			// The upload lands in the user's folder on the FTP server, unchanged.
			assertArrayEquals(jpeg, Files.readAllBytes(new File(home, USER + "/" + name).toPath()));
			JSONObject sent = stub.questions().get(0);
			assertEquals("这张B超单正常吗？", sent.getString("question_content"));
			assertEquals(name, sent.getJSONArray("image_name_array").getJSONObject(0).getString("image_name"));
			// The image name is the question's code without the user prefix, followed by "01.jpg".
			assertEquals(USER + name.replace("01.jpg", ""), sent.getString("unique_code"));
			assertEquals("这张B超单正常吗？", column("request"));
			// A successful send clears the input box.
			assertEquals("", text(r, R.id.request_input));
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void aReplyWithoutResultCodeIsShownAsAFailureInEachSend() throws Exception {
		// Each reply given here is an empty JSON object, so none carries a result code.
		ServerSocket ss = LoginTest.answering("{}", "{}", "{}");
		KBConfiguration.Socket_Port = ss.getLocalPort();
		KBRequest r = Robolectric.buildActivity(KBRequest.class).setup().get();
		((EditText) r.findViewById(R.id.request_input)).setText("在吗？");
		r.findViewById(R.id.request_config).performClick();
		// The count shows that each send produced exactly one toast, whatever its text.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		ReplayAdapter db = new ReplayAdapter(app);
		db.open(1);
		db.createDiary(USER, USER + "1", "2024-05-01", "早前的问题", "1", null, "2", null, null, null, null);
		KBQuestion q = Robolectric.buildActivity(KBQuestion.class).setup().get();
		((EditText) q.findViewById(R.id.question_content)).setText("在吗？");
		q.findViewById(R.id.question_config).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		q = Robolectric.buildActivity(KBQuestion.class).setup().get(); // each send first on its screen
		pull((AutoListView) q.findViewById(R.id.question_reply_list));
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		// Failed sends store nothing beyond the row added above.
		assertEquals(1, db.getAllNotes().getCount());
		// Closes the socket that served the three replies.
		ss.close();
	}

	@Test
	public void questionsAfterACancelledPickOrAnUnreadablePictureGoOutAloneWithCodesOfTheirOwn() throws Exception {
		KBConfiguration.FTP_Host = "127.0.0.1"; // no upload is due; a wrong one stays on loopback
		KBRequest r = Robolectric.buildActivity(KBRequest.class).setup().get();
		EditText in = (EditText) r.findViewById(R.id.request_input);
		r.findViewById(R.id.request_img).performClick();
		// A cancelled pick must leave the request with no picture.
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		for (String text : new String[] { "第一问", "第二问" }) {
			in.setText(text);
			r.findViewById(R.id.request_config).performClick();
			// The input clears once a send completes, which paces the next send.
			waitFor(() -> "".equals(in.getText().toString()));
		}
		r.findViewById(R.id.request_img).performClick();
		Uri gone = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg"));
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gone));
		// A picked file that does not exist is refused with a toast.
		waitForToast("请选择图片文件！");
		in.setText("第三问");
		r.findViewById(R.id.request_config).performClick();
		// All three questions reach the stub.
		waitFor(() -> stub.questions().size() == 3);
		// Questions sent one after another each get their own code.
		assertNotEquals(stub.questions().get(0).getString("unique_code"), stub.questions().get(1).getString("unique_code"));
		// The third question's image entry has no name, because no picture was kept.
		assertFalse(stub.questions().get(2).getJSONArray("image_name_array").getJSONObject(0).has("image_name"));
	}

	@Test
	public void aFailedPictureUploadShowsTheTimeoutAndSendsNothing() throws Exception {
		// The port is taken and then released, so connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		KBConfiguration.FTP_Host = "127.0.0.1";
		KBConfiguration.FTP_Port = closed.getLocalPort();
		closed.close();
		KBRequest r = Robolectric.buildActivity(KBRequest.class).setup().get();
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/belly.jpg");
		picked.getParentFile().mkdirs();
		Files.write(picked.toPath(), new byte[300]);
		r.findViewById(R.id.request_img).performClick();
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		((EditText) r.findViewById(R.id.request_input)).setText("这张B超单正常吗？");
		r.findViewById(R.id.request_config).performClick();
		waitForToast("连接超时！");
		// The failed upload stops the question from being sent.
		assertTrue(stub.questions().isEmpty());
	}

	/**
	 * Reads the named column of the first stored row. It needs at least one row, because
	 * moveToFirst on an empty cursor leaves getString nothing to read.
	 */
	private String column(String name) {
		ReplayAdapter db = new ReplayAdapter(app);
		db.open(0);
		Cursor c = db.getAllNotes();
		c.moveToFirst();
		String v = c.getString(c.getColumnIndexOrThrow(name));
		c.close();
		db.close();
		return v;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Drags from y 10 to y 400 on the list with one down, two moves and an up, which is enough to
	 * start a pull-to-refresh.
	 */
	private static void pull(AutoListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Each round advances the main looper's clock by 50 ms, so delayed posts run, before checking
	 * the condition. It sleeps 20 ms between rounds and fails after 10 seconds of wall time.
	 */
	private static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
