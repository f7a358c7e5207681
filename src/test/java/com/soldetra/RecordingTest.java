/*
 * Runs the recording flow end to end under Robolectric, and checks the analysis classes directly.
 * A synthetic heartbeat stands in for the microphone through ShadowAudioRecord. KBMain is logged
 * in offline and routed to KBRecordWave, a recording is started and then stopped through the start
 * toggle and its confirm dialog, and the saved .pcm/.wav/.af/.fl/.tl files and the KBPlayWave
 * screen are checked. Tests share the application, the list of opened controllers that tearDown
 * shuts down, and the generator's sample counter n, which the helpers poll to measure how much
 * audio was read. The later tests drive HeartBeat, KBWaveFromData, KBRecordWaveView and
 * KBWaveFormatHdr directly with the same generator.
 */
package com.soldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soldetra.activity.KBFindHeart;
import com.soldetra.activity.KBMain;
import com.soldetra.activity.KBMotherLog;
import com.soldetra.activity.KBPlayWave;
import com.soldetra.activity.KBRecordWave;
import com.soldetra.activity.R;
import com.soldetra.analysis.KBAnalysisDataListener;
import com.soldetra.analysis.KBWaveFormatHdr;
import com.soldetra.analysis.KBWaveFromData;
import com.soldetra.analysis.KBWaveFromDataListener;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.heartbeatcalc.HeartBeat;
import com.soldetra.heartbeatcalc.HeartBeatFactory;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.view.KBRecordWaveView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** KBFetalMusic -> KBRecordWave (mic fed a synthetic heartbeat) -> KBPlayWave, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * The doppler on the mic: a 50 ms thump (150 Hz burst) every beat over gaussian noise, 8000 Hz mono
	 * 16 bit, served no faster than speed x real time, as a phone's AudioRecord blocks.
	 */
	static class Heartbeat implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * bpm of 0 means no thumps at all, amp is the thump's peak amplitude, and noise is the
		 * standard deviation of the gaussian noise.
		 */
		final int bpm, amp, noise;
		final double speed;
		/**
		 * A fixed seed makes every run produce the same noise, so rate results repeat exactly.
		 */
		final Random rnd = new Random(7);
		/**
		 * n counts samples generated so far and is read from the test thread to measure progress;
		 * t0 is the nanoTime of the first read, with 0 meaning not started yet.
		 */
		long n = 0, t0 = 0;

		Heartbeat(int bpm, int amp, int noise, double speed) {
			this.bpm = bpm; this.amp = amp; this.noise = noise; this.speed = speed;
		}

		short next() {
			double v = rnd.nextGaussian() * noise;
			// 480000 / bpm is the beat period in samples (60 s x 8000 Hz / bpm): at 140 bpm it is
			// 3428, so k runs 0..3427. With bpm 0, k is pinned at 400 and the thump branch is
			// never taken.
			int k = bpm == 0 ? 400 : (int) (n % (480000 / bpm));
			if (k < 400) {
				// The first 400 samples of each period (50 ms at 8000 Hz) carry a 150 Hz sine
				// under a half-sine envelope that rises from 0 to amp at k = 200 and falls back to
				// 0 at k = 400.
				v += amp * Math.sin(Math.PI * k / 400) * Math.sin(2 * Math.PI * 150 * k / 8000.0);
			}
			n++;
			// The value is clamped to the 16-bit range before the cast, so large noise saturates
			// instead of wrapping sign.
			return (short) Math.max(-32768, Math.min(32767, Math.round(v)));
		}

		byte[] bytes(int samples) {
			byte[] b = new byte[samples * 2];
			for (int i = 0; i < samples; i++) {
				short s = next();
				// The samples are little-endian, low byte first, as 16-bit PCM in a wav file
				// expects.
				b[2 * i] = (byte) s;
				b[2 * i + 1] = (byte) (s >> 8);
			}
			return b;
		}

		@Override
		public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
			if (t0 == 0) t0 = System.nanoTime();
			// This is the time at which the samples after this read are due at speed x real time,
			// minus the elapsed ms. For example, with n = 8000, size = 2000 bytes (1000 samples)
			// and speed 1, the target is 9000 / 8 = 1125 ms; after 1000 ms elapsed it sleeps 125
			// ms. At speed 8 the target is about 141 ms.
			long wait = (long) ((n + size / 2) * 1e3 / 8000 / speed) - (System.nanoTime() - t0) / 1000000;
			if (wait > 0) {
				// An interrupted read returns 0 bytes and consumes no samples.
				try { Thread.sleep(wait); } catch (InterruptedException e) { return 0; }
			}
			// The whole requested size is always filled; size is taken as even, two bytes per
			// sample.
			System.arraycopy(bytes(size / 2), 0, data, off, size);
			return size;
		}
	}

	private Application app;
	/**
	 * Every controller added here is paused, stopped and destroyed after the test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage is reported as mounted, so the audio directory under external storage is usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both permissions are granted up front, so no runtime permission request interrupts the
		// flow.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		// destroy before init makes each test start from a freshly initialised preferences object,
		// so a mode stored by an earlier test doesn't carry over.
		KBSpreferences.destroy();
		KBSpreferences.initPreferences(app);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy(); // stops the mic thread
		ShadowAudioRecord.clearSource();
	}

	private static void idle() {
		// Runs every task already due on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms and runs the main looper each time, so UI updates posted from the
	 * recording thread are applied. It fails with "timed out: what" once ms have passed without ok
	 * becoming true.
	 */
	private static void await(String what, long ms, BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int rate(String s) {
		s = s.trim();
		// Non-numeric text such as "---" gives -1, so callers can simply test for a value > 0.
		return s.matches("\\d+") ? Integer.parseInt(s) : -1;
	}

	private <T extends android.app.Activity> T open(Class<T> c, Intent i) {
		// setup() drives the activity through create, start and resume before it is returned.
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		opened.add(ctl);
		idle();
		return ctl.get();
	}

	/** Start toggle on, wait until samples audio samples went by. */
	private static void record(KBRecordWave rw, Heartbeat mic, int samples) throws InterruptedException {
		rw.findViewById(R.id.rw_start_button).performClick();
		// The count is taken after the click, so only samples read while recording are counted
		// toward samples.
		long from = mic.n;
		await("recording", 20000, () -> mic.n - from >= samples);
	}

	/** Start toggle off, confirm; returns the KBPlayWave intent. */
	private static Intent stop(KBRecordWave rw) {
		rw.findViewById(R.id.rw_start_button).performClick();
		// Switching the toggle off raises a confirm dialog; its positive button accepts the stop.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // JUMP_TO is sent at uptime 1000 ms
		assertTrue(rw.isFinishing());
		Intent next = shadowOf(rw).getNextStartedActivity();
		assertEquals(KBPlayWave.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static File[] recordFiles() {
		// Exactly one .pcm must exist, and its base path gives the names of the four sibling
		// files.
		File[] pcm = new File(KBCommonUtils.getAudioPath()).listFiles((d, n) -> n.endsWith(".pcm"));
		assertEquals(1, pcm.length);
		String base = pcm[0].getPath().replace(".pcm", "");
		File[] f = new File[5];
		// The order is fixed: index 0 pcm, 1 wav, 2 af, 3 fl, 4 tl, and the tests index the result
		// by it.
		String[] ext = { ".pcm", ".wav", ".af", ".fl", ".tl" };
		for (int i = 0; i < 5; i++) {
			f[i] = new File(base + ext[i]);
			assertTrue(f[i] + " missing", f[i].exists());
		}
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void babyModeHeartbeatIsRecordedSavedAndPlayedBack() throws Exception {
		// A 140 bpm beat with amplitude 8000 over noise 400, served at real time.
		Heartbeat mic = new Heartbeat(140, 8000, 400, 1);
		ShadowAudioRecord.setSource(mic);
		KBMain main = open(KBMain.class, new Intent(app, KBMain.class));
		main.findViewById(R.id.login_offline_mode).performClick();
		main.findViewById(R.id.login_finish_btn).performClick(); // offline login stores adult mode
		idle();
		// The adult mode button opens KBMotherLog with no device check.
		main.findViewById(R.id.fm_adult_mode_btn).performClick();
		assertEquals(KBMotherLog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.fm_baby_mode_btn).performClick();
		idle();
		// With no headset plugged in, baby mode starts nothing and shows a toast and the
		// not-connected text instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("请先将胎心设备插入耳机孔", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.fm_device_not_connect), text(main, R.id.fm_connect_info_text));

		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); // the doppler goes in
		idle();
		assertEquals(app.getString(R.string.fm_device_connected), text(main, R.id.fm_connect_info_text));
		// The stored offline mode is adult, so the tools switch is flipped to baby before baby
		// mode is tried again.
		setModeOnToolsTab(main, true);
		main.findViewById(R.id.fm_baby_mode_btn).performClick();
		Intent toRecord = shadowOf(main).getNextStartedActivity();
		assertEquals(KBRecordWave.class.getName(), toRecord.getComponent().getClassName());
		assertTrue(toRecord.getBooleanExtra("baby_mode", false));

		KBRecordWave rw = open(KBRecordWave.class, toRecord);
		assertEquals("宝宝模式", text(rw, R.id.rw_baby_info));
		assertEquals("---", text(rw, R.id.rw_recordwave_heart_beat));
		// Waits until the live rate label turns from "---" into a number.
		await("live rate", 20000, () -> rate(text(rw, R.id.rw_recordwave_heart_beat)) > 0);
		assertEquals(140, rate(text(rw, R.id.rw_recordwave_heart_beat)), 3);

		// 2 s of audio at 8000 samples per second.
		record(rw, mic, 2 * 8000);
		KBPlayWave pw = open(KBPlayWave.class, stop(rw));
		File[] f = recordFiles();
		byte[] pcm = Files.readAllBytes(f[0].toPath());
		byte[] wav = Files.readAllBytes(f[1].toPath());
		byte[] af = Files.readAllBytes(f[2].toPath());
		// The file must hold at least 2 s (2 x 8000 samples x 2 bytes = 32000 bytes) and come in
		// whole 2000-byte blocks.
		assertTrue(pcm.length >= 2 * 16000 && pcm.length % 2000 == 0);
		short peak = 0;
		// Each 16-bit sample is rebuilt from its little-endian pair; the low byte is masked with
		// 0xff so its sign bit doesn't spread into the high byte.
		for (int i = 0; i < pcm.length; i += 2) peak = (short) Math.max(peak, Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff))));
		// Noise of deviation 400 stays far below 7000, so a larger peak shows the 8000-amplitude
		// thumps were kept.
		assertTrue("thumps in the pcm: " + peak, peak > 7000);
		// The header is for PCM (format 1), 8000 Hz, mono, 16 bit, with a RIFF size of 36 + data
		// length and the data length itself.
		assertArrayEquals(new KBWaveFormatHdr(1, 8000, 1, 16).createPcmWavHdr(36 + pcm.length, pcm.length), Arrays.copyOf(wav, 44));
		// Everything after the 44 header bytes must equal the .pcm bytes exactly.
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
		// The .af holds four bytes: the average rate, the mode flag, then the week and day that
		// the title below uses.
		assertEquals(4, af.length);
		assertEquals(140, af[0] & 0xff, 3);
		assertEquals(1, af[1]); // baby mode
		String[] fl = read(f[3]).split(","), tl = read(f[4]).split(",");
		// Rates in .fl and times in .tl pair up one to one.
		assertEquals(fl.length, tl.length);
		for (String b : fl) assertEquals(140, Integer.parseInt(b), 3);
		// The last time stamp is the duration in seconds, pcm bytes / 16000 (8000 samples x 2
		// bytes); 32000 bytes gives 2.0.
		assertEquals(pcm.length / 16000f, Float.parseFloat(tl[tl.length - 1]), 0.001f);

		assertEquals((af[2] & 0xff) + "周" + (af[3] & 0xff) + "天", text(pw, R.id.record_title_name));
		assertEquals(String.format(app.getString(R.string.record_heart_beat), af[0] & 0xff), text(pw, R.id.record_average_freq));
		// The rounded seconds are split into minutes and seconds for the record_time format; 2 s
		// gives 0 and 2.
		int secs = Math.round(pcm.length / 16000f);
		assertEquals(String.format(app.getString(R.string.record_time), secs / 60, secs % 60), text(pw, R.id.record_time_length));
		// pcm.length / 16 is the duration in ms: bytes / 16000 s x 1000. The reported media length
		// therefore matches the recording.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(pcm.length / 16, 0));
		pw.findViewById(R.id.record_start_button).performClick();
		// 1.1 s of playback on the looper clock moves the shown position to one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("00:01", text(pw, R.id.record_time));
		assertEquals(140, rate(text(pw, R.id.record_freq)), 3);
	}

	@Test
	public void playWaveReleasesEachPlayerAndOffersStartAgain() throws Exception {
		// Every MediaPlayer the activity creates is collected, so it can be checked for release
		// later.
		List<MediaPlayer> made = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, sp) -> made.add(p));
		// The data source is read out of a private field. Only an existing file gets a 2000 ms
		// media info, so preparing a missing wav fails.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new File((String) ReflectionHelpers.getField(ds, "dataSource")).exists()
				? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);
		// The record names a .pcm, and playback looks for the .wav of the same stamp in the audio
		// directory.
		ActivityController<KBPlayWave> c = Robolectric.buildActivity(KBPlayWave.class, new Intent().putExtra("title", "")
				.putExtra("data", new KBHistoryRecordData("20261216120000.pcm", "16/12", "", 130, 0))).setup();
		View start = c.get().findViewById(R.id.record_start_button);
		start.performClick(); // the wav is missing: nothing plays
		assertEquals(View.VISIBLE, start.getVisibility());
		// An empty wav is enough, because the media info provider only checks that the file
		// exists.
		assertTrue(new File(KBCommonUtils.getAudioPath(), "20261216120000.wav").createNewFile());
		start.performClick();
		assertEquals(View.INVISIBLE, start.getVisibility());
		c.pause().stop().restart().start().resume(); // left while playing
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		// 3 s runs past the 2000 ms media length, so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // to the end
		assertEquals(View.VISIBLE, start.getVisibility());
		// Three clicks made three players: the failed one, the one left by the pause, and the one
		// played to the end. Each must be in the released END state.
		assertEquals(3, made.size());
		for (MediaPlayer p : made) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		c.pause().stop().destroy();
	}

	/** The tools tab's switch, from the state the stored mode gives it; then back to the fetal music tab. */
	private static void setModeOnToolsTab(KBMain main, boolean baby) {
		main.findViewById(R.id.tool_rb).performClick();
		idle();
		ToggleButton mode = (ToggleButton) main.findViewById(R.id.tool_select_mode_switch);
		// Before the click, the switch must show the opposite of the wanted mode: unchecked when
		// going to baby and checked when going back. The click then flips it, so checked stands
		// for baby.
		assertEquals(!baby, mode.isChecked());
		mode.performClick();
		main.findViewById(R.id.fetal_music_rb).performClick();
		idle();
	}

	@Test
	public void toolsTabSwitchedOffOpensRecordingInAdultMode() {
		KBMain main = open(KBMain.class, new Intent(app, KBMain.class));
		main.findViewById(R.id.login_offline_mode).performClick();
		main.findViewById(R.id.login_finish_btn).performClick();
		idle();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Switching to baby and straight back to adult must leave adult stored, so the same button
		// opens recording in adult mode.
		setModeOnToolsTab(main, true);
		setModeOnToolsTab(main, false);
		idle();
		main.findViewById(R.id.fm_baby_mode_btn).performClick();
		KBRecordWave rw = open(KBRecordWave.class, shadowOf(main).getNextStartedActivity());
		assertEquals("成人模式", text(rw, R.id.rw_baby_info));
	}

	@Test
	public void silenceShowsNoRateAndTheAverageSkipsZeros() throws Exception {
		// Activation and a login user are set in the config directly, so KBRecordWave can be
		// opened without going through KBMain.
		KBConfig.setActivation(true);
		KBConfig.setLoginUser("10000000000");
		// No beats and noise of only 20, served at 8 x real time.
		Heartbeat mic = new Heartbeat(0, 0, 20, 8);
		ShadowAudioRecord.setSource(mic);
		KBRecordWave rw = open(KBRecordWave.class, new Intent(app, KBRecordWave.class).putExtra("baby_mode", true));
		rw.findViewById(R.id.rw_find_heart).performClick();
		assertEquals(KBFindHeart.class.getName(), shadowOf(rw).getNextStartedActivity().getComponent().getClassName());
		// More than 5 s worth of samples must be read with no rate shown.
		await("5 s of silence", 20000, () -> mic.n > 5 * 8000);
		assertEquals("---", text(rw, R.id.rw_recordwave_heart_beat));

		record(rw, mic, 8000);
		// Rates are fed straight into the activity's listener method, in addition to the zeros the
		// silent input produces.
		rw.onReceiveBpmEvent(true, 140);
		rw.onReceiveBpmEvent(true, 143);
		idle();
		assertEquals(141, rw.getAverageFrequence()); // 283 / 2, the silent zeros are skipped
		KBPlayWave pw = open(KBPlayWave.class, stop(rw));
		File[] f = recordFiles();
		List<String> fl = new ArrayList<>(Arrays.asList(read(f[3]).split(",")));
		// One entry is written per analysis result, so the recorded silence leaves many zeros.
		assertTrue(fl.size() > 8);
		// Once the zeros are dropped, only the two injected rates remain, in order.
		fl.removeIf("0"::equals);
		assertEquals(Arrays.asList("140", "143"), fl);
		// The .af byte 0 stores the same average, 141.
		assertEquals(141, Files.readAllBytes(f[2].toPath())[0] & 0xff);
		assertEquals(String.format(app.getString(R.string.record_heart_beat), 141), text(pw, R.id.record_average_freq));
	}

	@Test
	public void recordingGoesOnAfterAPauseAndACancelledStop() throws Exception {
		KBConfig.setActivation(true);
		// A beating source at 8 x real time, so a second of audio takes about 125 ms of wall time.
		Heartbeat mic = new Heartbeat(140, 8000, 400, 8);
		ShadowAudioRecord.setSource(mic);
		ActivityController<KBRecordWave> c = Robolectric.buildActivity(KBRecordWave.class,
				new Intent(app, KBRecordWave.class).putExtra("baby_mode", true)).setup();
		opened.add(c);
		KBRecordWave rw = c.get();
		rw.findViewById(R.id.rw_stop_button).performClick(); // nothing is recorded yet
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		record(rw, mic, 8000);
		// A pause and resume while recording must not stop or restart it.
		c.pause().resume();
		// Real sleep lets the reader thread advance; the looper is then advanced 1 s so the
		// elapsed-time label refreshes.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(rw, R.id.rw_heart_beat_time).matches("00:0[1-9]")); // the elapsed time goes on
		ToggleButton toggle = rw.findViewById(R.id.rw_start_button);
		toggle.performClick();
		// Cancelling the stop dialog must leave the toggle on and keep recording.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(toggle.isChecked());
		long from = mic.n;
		// More audio must be read after the cancel, and it is appended to the same file.
		await("recording goes on", 20000, () -> mic.n - from >= 8000);
		stop(rw);
		assertTrue(recordFiles()[0].length() >= 2 * 16000); // one file holds both parts
	}

	@Test
	public void recordingCurveIsDrawnInsideTheChartOnceItFillsIt() throws Exception {
		KBConfig.setActivation(true);
		Heartbeat mic = new Heartbeat(140, 8000, 400, 8);
		ShadowAudioRecord.setSource(mic);
		KBRecordWave rw = open(KBRecordWave.class, new Intent(app, KBRecordWave.class).putExtra("baby_mode", true));
		// Recording only starts once a live rate is shown, so the curve gets real points.
		await("live rate", 20000, () -> rate(text(rw, R.id.rw_recordwave_heart_beat)) > 0);
		record(rw, mic, 21 * 8000); // a point per 125 ms: more than a screen's width / 2
		View wave = rw.findViewById(R.id.rw_wave_view);
		float[] right = { 0 };
		// This Canvas subclass draws nothing and only keeps the largest end x of any line the view
		// draws.
		wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				right[0] = Math.max(right[0], x1);
			}
		});
		// The curve's right end must lie within 10 px of the right edge but not past it.
		assertTrue(right[0] + " in " + wave.getWidth(), right[0] > wave.getWidth() - 10 && right[0] < wave.getWidth());
	}

	@Test
	public void recordingCurveLiesOnTheGridsRows() {
		KBRecordWaveView wave = new KBRecordWaveView(app);
		wave.layout(0, 0, 500, 800); // the grid's rows: (880 - 20 - 60) / 16 = 50 px
		// Three points, all at 150.
		wave.updateVisualizer(new float[] { 150, 150, 150 });
		List<Float> y = new ArrayList<>();
		wave.draw(new Canvas(Bitmap.createBitmap(500, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				y.add(y0);
				y.add(y1);
			}
		});
		// At least one line must be drawn, or the loop below would pass with no values.
		assertTrue(!y.isEmpty());
		for (float v : y) assertEquals(20 + 6 * 50, v, 0.01f); // 150 is the sixth row below 210
	}

	@Test
	public void heartBeatCalcFindsThePulseRateInTheModeRange() {
		// 32000 samples is 4 s at 8000 Hz.
		short[] babyTrain = new short[32000], adultTrain = new short[32000];
		Heartbeat baby = new Heartbeat(140, 8000, 400, 1), adult = new Heartbeat(75, 8000, 400, 1);
		for (int i = 0; i < 32000; i++) { babyTrain[i] = baby.next(); adultTrain[i] = adult.next(); }
		// The factory default is used for the baby train, and NORMAL_MODE for the adult one.
		HeartBeat calc = HeartBeatFactory.create();
		calc.setSampleFrequency(8000);
		// The second argument is the reference rate; 0 is used here, while the next test passes
		// 140.
		calc.setSampleData(babyTrain, 0);
		calc.start();
		assertEquals(140, calc.getBpmRaw(), 2);
		assertEquals(140, calc.getBpmPrefer(), 2);
		calc = HeartBeatFactory.create(HeartBeat.NORMAL_MODE);
		calc.setSampleFrequency(8000);
		calc.setSampleData(adultTrain, 0);
		calc.start();
		assertEquals(75, calc.getBpmRaw(), 2);
		calc.setSampleData(babyTrain, 0); // 140 is above the adult range: every other beat, 70, is found
		calc.start();
		assertEquals(70, calc.getBpmRaw(), 2);
	}

	@Test
	public void heartBeatCalcPrefersTheRateNearTheReferenceAtAnySampleRate() {
		HeartBeat calc = HeartBeatFactory.create();
		calc.setSampleFrequency(8000);
		// A 140 bpm train with a reference of 140: the raw and preferred rates must both land near
		// it.
		calc.setSampleData(train(new Heartbeat(140, 8000, 400, 1), 32000), 140);
		calc.start();
		assertEquals(140, calc.getBpmRaw(), 2);
		assertEquals(140, calc.getBpmPrefer(), 2);
		// a beat every 4800 samples read at 11025 Hz is 100 * 11025 / 8000 = 138 bpm
		calc.setSampleFrequency(11025);
		// 4 s of samples at the new rate, generated with a 100 bpm period of 4800 samples.
		calc.setSampleData(train(new Heartbeat(100, 8000, 400, 1), 4 * 11025), 0);
		calc.start();
		assertEquals(138, calc.getBpmRaw(), 2);
	}

	private static short[] train(Heartbeat beat, int samples) {
		short[] s = new short[samples];
		for (int i = 0; i < samples; i++) s[i] = beat.next();
		return s;
	}

	@Test
	public void waveFromDataWaitsForAWindowAgreesBeforeShowingAndResetsOnQuiet() {
		List<Integer> bpm = new ArrayList<>();
		float[][] chart = new float[1][];
		// Chunks below are 1000 samples (2000 bytes) each, fed at 8000 Hz.
		KBWaveFromData w = new KBWaveFromData(160, 8000, 125, true);
		w.setAnalyzeDataListener(new KBAnalysisDataListener() {
			public void onBpmAnalyze(boolean mode, int b) { assertTrue(mode); bpm.add(b); }
		});
		w.setWaveFromDataListener(new KBWaveFromDataListener() {
			public void onWaveFromData(float[] wave, boolean[] tags) { chart[0] = wave; }
			public void onWaveFormPeak() { }
		});
		Heartbeat beat = new Heartbeat(140, 8000, 400, 1), quiet = new Heartbeat(0, 0, 20, 1);
		// With false, only rates are reported and no chart points are made.
		for (int i = 0; i < 40; i++) w.inputData(beat.bytes(1000), false, 2000);
		// 32 chunks fill the 4 s window; then the raw rate needs 13 of 16 agreeing results first
		int first = bpm.indexOf(bpm.stream().filter(b -> b > 0).findFirst().get());
		// The first non-zero rate must come after the window fills (32 chunks) and before the 40th
		// chunk.
		assertTrue("first rate at chunk " + first, first > 32 && first < 40);
		assertEquals(140, bpm.get(39), 3);
		assertNull(chart[0]); // no chart before start
		// With true, a chart point is emitted, and its value is the current rate.
		w.inputData(beat.bytes(1000), true, 2000);
		assertEquals(140, chart[0][0], 3);
		// A single quiet chunk drops the reported rate to 0 and the chart point to 0.
		w.inputData(quiet.bytes(1000), true, 2000);
		assertEquals(0, (int) bpm.get(41));
		assertEquals(0, chart[0][1], 0);
		for (int i = 0; i < 30; i++) w.inputData(beat.bytes(1000), false, 2000);
		assertEquals(0, (int) bpm.get(71)); // the window refills from scratch
	}

	@Test
	public void waveHeaderBytes() {
		// 44100 Hz stereo 16-bit with 70000 data bytes. The RIFF size 70036 is 0x011194, stored 94
		// 11 01 00; the rate 44100 is 0xAC44; the byte rate 44100 x 2 x 2 = 176400 is 0x02B110;
		// block align is 4; and the data size 70000 is 0x011170. All are little-endian.
		byte[] h = new KBWaveFormatHdr(1, 44100, 2, 16).createPcmWavHdr(36 + 70000, 70000);
		assertArrayEquals(new byte[] { 'R', 'I', 'F', 'F', (byte) 0x94, 0x11, 0x01, 0, 'W', 'A', 'V', 'E',
				'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 2, 0, 0x44, (byte) 0xAC, 0, 0, 0x10, (byte) 0xB1, 0x02, 0,
				4, 0, 16, 0, 'd', 'a', 't', 'a', 0x70, 0x11, 0x01, 0 }, h);
		// Format 3 with 32-bit samples gives null instead of a header.
		assertNull(new KBWaveFormatHdr(3, 8000, 1, 32).createPcmWavHdr(36, 0)); // only PCM
	}
}
