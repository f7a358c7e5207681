/*
 * Robolectric tests follow a recording from KBPlayWave into KBCreateMusic, where a background
 * sample is picked through KBSelectFile or file dialogs and mixed, and then into KBPlayMusic. They
 * also check sharing, which is an FTP upload followed by a send intent. setUp logs in a fixed user
 * and makes the shadow MediaPlayer report a 10-second file only where the path exists and throw on
 * calls made in the wrong state. Tests write synthetic WAVs with wav into the user's audio folder,
 * where the screens load them. Work done off the main thread is awaited by polling the main
 * looper, and result intents are fed back by hand with receiveResult.
 */
package com.soldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soldetra.activity.KBCreateMusic;
import com.soldetra.activity.KBPlayMusic;
import com.soldetra.activity.KBPlayWave;
import com.soldetra.activity.KBSelectFile;
import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.utils.KBConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Music: KBPlayWave -> KBCreateMusic (KBSelectFile, file dialogs, mix) -> KBPlayMusic, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Login number of the test user; it also names the user's folder under Audio and the upload
	 * folder on the FTP server.
	 */
	private static final String USER = "13800138000";
	/**
	 * Timestamp-shaped base name for recordings; recordIntent and the .wav files both use it.
	 */
	private static final String REC = "20261216120000";

	/**
	 * Gives each share test an empty FTP home, so an uploaded file can only come from that test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folder for recordings and mixes; the first test's dialog walk reaches it as SoldeTra, Audio,
	 * then the user folder.
	 */
	private File audio;
	/**
	 * Folder that receives the copied background samples; tests read and empty it directly.
	 */
	private File local;

	@Before
	public void setUp() {
		// Marks external storage as mounted so the screens can read and write their audio folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		KBSpreferences.initPreferences(RuntimeEnvironment.getApplication());
		KBConfig.setLoginUser(USER);
		KBConfig.setActivation(true);
		// as on a phone, a file that is not there is no source
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new File((String) ReflectionHelpers.getField(ds, "dataSource")).exists()
				? new ShadowMediaPlayer.MediaInfo(10000, 0) : null);
		// as on a phone, a call in the wrong player state throws
		ShadowMediaPlayer.setCreateListener((p, sp) -> sp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Read only after the login user is set, so it resolves to that user's folder.
		audio = new File(KBCommonUtils.getAudioPath());
		// the app keeps the storage path of the first sandbox that loads KBSelectFile
		local = new File(ReflectionHelpers.getStaticField(KBSelectFile.class, "FILEPATH") + "/SoldeTra/local");
	}

	@Test
	public void titleButtonOpensCreateMusicWherePickedFilesBecomeItsTracks() throws Exception {
		// Two seconds of audio: 32000 data bytes after the 44-byte header.
		File rec = wav(new File(audio, REC + ".wav"), 2, 7);
		KBPlayWave play = Robolectric.buildActivity(KBPlayWave.class, recordIntent()).setup().get();
		play.findViewById(R.id.record_tilte_button).performClick();
		// Taking the next started activity consumes it, so each later call sees only newer starts.
		Intent toCreate = shadowOf(play).getNextStartedActivity();
		assertEquals(KBCreateMusic.class.getName(), toCreate.getComponent().getClassName());
		assertEquals(rec.getPath(), toCreate.getStringExtra("filename"));
		KBCreateMusic create = Robolectric.buildActivity(KBCreateMusic.class, toCreate).setup().get();
		// The fetal label shows the recording's name without its .wav extension.
		assertEquals(REC, text(create, R.id.create_music_select_fetal));

		// KBSelectFile: its first visit copies the three samples and lists them, then returns the picked one
		create.findViewById(R.id.create_music_select_local).performClick();
		// The intent is kept so that the picked result can be delivered back against it.
		Intent toSelect = shadowOf(create).getNextStartedActivityForResult().intent;
		// Emptied before KBSelectFile is built, so its first-visit copy runs and exactly the three
		// samples are listed.
		freshInstall();
		KBSelectFile select = Robolectric.buildActivity(KBSelectFile.class, toSelect).setup().get();
		ListView list = select.findViewById(R.id.select_file_list);
		assertEquals(3, list.getCount());
		// Rows are matched by display name, not by position.
		click(list, "天鹅-圣桑");
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// The result is the sample's path in the local folder, with no extension.
		assertEquals(local + "/天鹅-圣桑", shadowOf(select).getResultIntent().getStringExtra("result"));
		// Robolectric does not carry results between separately built activities, so this delivers
		// the result by hand.
		shadowOf(create).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("天鹅-圣桑", text(create, R.id.create_music_select_local));

		// dialog 0 browses the storage for a .wav and hands its path back; dialog 1 lists .mp3 only
		create.findViewById(R.id.create_music_select_local_fetal).performClick();
		ListView files = listIn(ShadowDialog.getLatestDialog());
		// Each click opens a folder, and the last click picks the recording; the picked path ends
		// up as the activity title.
		for (String dir : new String[] { "SoldeTra", "Audio", USER, rec.getName() }) {
			click(files, dir);
		}
		assertEquals(rec.getPath(), create.getTitle().toString());
		create.findViewById(R.id.create_music_select_local_bg).performClick();
		files = listIn(ShadowDialog.getLatestDialog());
		// The same walk in the background dialog ends in the user's folder, where only the .wav
		// file exists.
		for (String dir : new String[] { "SoldeTra", "Audio", USER }) {
			click(files, dir);
		}
		assertEquals(2, files.getCount()); // root and parent rows, no .wav
	}

	@Test
	public void saveMixesRecordingWithDefaultBackgroundIntoAMusicRecord() throws Exception {
		// Empties the samples so the default background is copied fresh in this run; the
		// comparison below reads that copy.
		freshInstall();
		// 180 seconds makes the recording the longer track, so it sets the mix's length and
		// header.
		File rec = wav(new File(audio, REC + ".wav"), 180, 7);
		Intent in = new Intent().putExtra("play_time", 2).putExtra("filename", rec.getPath());
		KBCreateMusic create = Robolectric.buildActivity(KBCreateMusic.class, in).setup().get();
		List<Boolean> written = new ArrayList<Boolean>(); // whether the .af is there as KBPlayMusic is started
		// The monitor runs as KBPlayMusic is started and records whether the .af file already
		// exists then, so a late write would record false. Returning null lets the start go ahead
		// normally.
		ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				written.add(new File(intent.getStringExtra("save_path").replace(".wav", ".af")).exists());
				return null;
			}
		});
		create.findViewById(R.id.create_music_play_save).performClick();
		// Confirms the save dialog; the mix is then written asynchronously, so the test polls
		// below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !written.isEmpty());
		// Exactly one start was seen, and the .af file existed at that moment.
		assertEquals(List.of(true), written);
		Intent toPlay = shadowOf(create).getNextStartedActivity();
		assertEquals(KBPlayMusic.class.getName(), toPlay.getComponent().getClassName());
		File out = new File(toPlay.getStringExtra("save_path"));
		File af = new File(out.getPath().replace(".wav", ".af"));
		assertEquals(audio, out.getParentFile());
		// The mix gets a fresh 17-digit name in the same folder as the recording.
		assertTrue(out.getName(), out.getName().matches("\\d{17}\\.wav"));

		// the longer recording gives length and header; the background loops over it, 16-bit samples added and clipped
		byte[] f = Files.readAllBytes(rec.toPath());
		byte[] b = Files.readAllBytes(new File(local, "摇篮曲-舒伯特.wav").toPath());
		byte[] m = Files.readAllBytes(out.toPath());
		assertEquals(f.length, m.length);
		assertArrayEquals(Arrays.copyOf(f, 44), Arrays.copyOf(m, 44));
		ByteBuffer fs = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer bs = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer ms = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		// Walks every 16-bit sample. The background index wraps at its own data length, so byte 44
		// + L of the mix pairs with the background's byte 44 again. The first recording sample is
		// the bytes 0 and 7, which is 7 * 256 = 1792. A sum such as 40000 is clipped to 32767, and
		// the last 44 bytes are expected to be zero.
		for (int i = 44; i < m.length; i += 2) {
			int sum = fs.getShort(i) + bs.getShort(44 + (i - 44) % (b.length - 44));
			short want = (short) (i < m.length - 44 ? Math.max(-32768, Math.min(32767, sum)) : 0);
			assertEquals("sample at byte " + i, want, ms.getShort(i));
		}
		// The .af file beside the mix holds exactly these five bytes.
		assertArrayEquals(new byte[] { 0, 2, 0, 0, 2 }, Files.readAllBytes(af.toPath()));
		KBHistoryRecordData history = new KBHistoryRecordData(out.getName());
		// The mix's own file name parses as a history record, with type 2.
		assertTrue(history.parse());
		assertEquals(2, history.getType());

		KBPlayMusic music = Robolectric.buildActivity(KBPlayMusic.class, toPlay).setup().get();
		// 180 seconds shows as 03:00.
		assertEquals("03:00", text(music, R.id.paly_music_length));
	}

	@Test
	public void saveWithTheRecordingGoneShowsAToastAndMixesNothing() throws Exception {
		// The file is never written, so the save has no recording to mix.
		Intent in = new Intent().putExtra("filename", new File(audio, REC + ".wav").getPath());
		KBCreateMusic create = Robolectric.buildActivity(KBCreateMusic.class, in).setup().get();
		create.findViewById(R.id.create_music_play_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so that the toast is shown before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择播放曲目", ShadowToast.getTextOfLatestToast());
		// Null means that no screen was started.
		assertEquals(null, shadowOf(create).getNextStartedActivity());
	}

	@Test
	public void createMusicPlaysBothTracksAtTheSeekBarsVolumesAndAgainAfterTheyEnd() throws Exception {
		freshInstall();
		// The shadow player treats any existing file as 10 seconds long, whatever its size.
		File rec = wav(new File(audio, REC + ".wav"), 2, 7);
		KBCreateMusic create = Robolectric.buildActivity(KBCreateMusic.class,
				new Intent().putExtra("filename", rec.getPath())).setup().get();
		// The two players are private fields, so they are read by reflection.
		MediaPlayer fetal = ReflectionHelpers.getField(create, "mMediaFetalMusicPlayer");
		MediaPlayer bg = ReflectionHelpers.getField(create, "mMediaBgMusicPlayer");
		ToggleButton both = create.findViewById(R.id.create_music_play_lisener);
		both.performClick();
		assertTrue(fetal.isPlaying() && bg.isPlaying());
		((SeekBar) create.findViewById(R.id.create_music_fetal_voice)).setProgress(40);
		((SeekBar) create.findViewById(R.id.create_music_bg_voice)).setProgress(35);
		// Progress is divided by 100: 40 becomes 0.4 on the right channel only, and 35 becomes
		// 0.35 on the left channel only for the background.
		assertEquals(0.4f, shadowOf(fetal).getRightVolume(), 1e-6);
		assertEquals(0f, shadowOf(fetal).getLeftVolume(), 0);
		assertEquals(0.35f, shadowOf(bg).getLeftVolume(), 1e-6);
		assertEquals(0f, shadowOf(bg).getRightVolume(), 0);

		// 11 seconds passes the 10-second length that setUp gives every existing file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the background's end stops both
		assertFalse(both.isChecked() || fetal.isPlaying() || bg.isPlaying());
		// Playing again after completion would throw under the emulated state checks unless the
		// players are made ready again.
		both.performClick();
		assertTrue(fetal.isPlaying() && bg.isPlaying());
	}

	@Test
	public void createMusicPlaysAgainAfterTheBackgroundPickLeftTheScreen() throws Exception {
		File rec = wav(new File(audio, REC + ".wav"), 2, 7);
		ActivityController<KBCreateMusic> c = Robolectric.buildActivity(KBCreateMusic.class,
				new Intent().putExtra("filename", rec.getPath())).setup();
		KBCreateMusic create = c.get();
		MediaPlayer fetal = ReflectionHelpers.getField(create, "mMediaFetalMusicPlayer");
		MediaPlayer bg = ReflectionHelpers.getField(create, "mMediaBgMusicPlayer");
		ToggleButton both = create.findViewById(R.id.create_music_play_lisener);
		// Round 0 leaves the screen while it is idle; round 1 leaves it while both players run.
		for (int round = 0; round < 2; round++) { // the second time both play as the screen is left
			create.findViewById(R.id.create_music_select_local).performClick();
			Intent toSelect = shadowOf(create).getNextStartedActivityForResult().intent;
			// Pause and stop mimic the create screen being covered by the picker.
			c.pause().stop();
			KBSelectFile select = Robolectric.buildActivity(KBSelectFile.class, toSelect).setup().get();
			click(select.findViewById(R.id.select_file_list), "天鹅-圣桑");
			// Restart, then the result, then resume, in the order Android delivers a result to a
			// returning activity.
			c.restart();
			shadowOf(create).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
			c.resume();
			create.findViewById(R.id.create_music_start_stop).performClick();
			assertTrue(fetal.isPlaying());
			both.performClick();
			assertTrue(both.isChecked() && fetal.isPlaying() && bg.isPlaying());
			create.findViewById(R.id.create_music_start_stop).performClick(); // its button then shows pause
		}
	}

	@Test
	public void playMusicCountsTimeAndStepsWithinTheCodesBounds() throws Exception {
		// Four recordings of 3, 4, 5 and 6 seconds; the name ends in k, and step k sets their
		// bytes, so k = 0 is silence.
		for (int k = 0; k < 4; k++) {
			wav(new File(audio, "2026121612000000" + k + ".wav"), 3 + k, k);
		}
		List<String> order = new ArrayList<String>();
		// The expected track indexes below refer to this listing order.
		for (File file : audio.listFiles()) {
			order.add(file.getAbsolutePath());
		}
		KBPlayMusic music = Robolectric.buildActivity(KBPlayMusic.class,
				new Intent().putExtra("save_path", order.get(1))).setup().get();
		// The track at index 1 has (64044 - 44) / 16000 = 4 seconds.
		int len = seconds(order.get(1));
		assertEquals("2026-12-16", text(music, R.id.paly_music_file_date));
		assertEquals(String.format("00:%02d", len), text(music, R.id.paly_music_length));

		music.findViewById(R.id.play_music_start).performClick();
		// The run time reads 00:01 right after start, and one second of looper time later it reads
		// 00:02.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:01", text(music, R.id.paly_music_run_time));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:02", text(music, R.id.paly_music_run_time));
		// Progress is elapsed seconds as a percent with integer division: for 4 seconds, 200 / 4 =
		// 50.
		assertEquals(200 / len, ((ProgressBar) music.findViewById(R.id.play_music_progress)).getProgress());

		// next steps up to the last track, previous down to the first
		int[] clicks = { R.id.play_music_next, R.id.play_music_next, R.id.play_music_before, R.id.play_music_before,
				R.id.play_music_before };
		// Starting at 1: next, next gives 2 then 3, and previous three times gives 2, 1 and 0.
		int[] expect = { 2, 3, 2, 1, 0 };
		for (int i = 0; i < clicks.length; i++) {
			music.findViewById(clicks[i]).performClick();
			MediaPlayer player = ReflectionHelpers.getField(music, "mMusicPlayer");
			// Each step loads the expected file into the same player field and plays it; the end
			// time shows that file's length.
			assertEquals(DataSource.toDataSource(order.get(expect[i])), shadowOf(player).getDataSource());
			assertTrue(player.isPlaying());
			assertEquals(String.format("00:%02d", seconds(order.get(expect[i]))), text(music, R.id.paly_music_end_time));
		}
	}

	@Test
	public void shareUploadsTheWavAndHandsTheLinkToTheChatApp() throws Exception {
		File home = tmp.newFolder("ftp");
		// The audio FTP account with a 300-second idle timeout, so the session stays open through
		// the test.
		FtpServer server = LoopbackFtp.start(KBConfiguration.FTP_Audio_User, KBConfiguration.FTP_Audio_Pwd, home, 300);
		try {

			// A one-second mix, named like the ones KBPlayMusic receives.
			File mix = wav(new File(audio, REC + "123.wav"), 1, 3);
			KBPlayMusic music = Robolectric.buildActivity(KBPlayMusic.class,
					new Intent().putExtra("save_path", mix.getPath())).setup().get();
			music.findViewById(R.id.paly_music_share_btn).performClick();
			// Any dialog counts here, because none has been shown yet.
			AlertDialog targets = shareTargets(null);
			// On the music screen, item 1 sends to the timeline screen.
			assertUploadedAndShared(music, targets, 1, mix, home, "ShareToTimeLineUI");

			File rec = wav(new File(audio, REC + ".wav"), 1, 5);
			KBPlayWave play = Robolectric.buildActivity(KBPlayWave.class, recordIntent()).setup().get();
			play.findViewById(R.id.record_share_btn).performClick();
			// Passing the previous dialog makes the wait hold out for a new one; on the recording
			// screen, item 0 sends to the image share screen.
			assertUploadedAndShared(play, shareTargets(targets), 0, rec, home, "ShareImgUI");
		} finally {
			server.stop();
		}
	}

	@Test
	public void playWaveSharesAgainAfterTheFtpServerClosedTheIdleSession() throws Exception {
		File home = tmp.newFolder("ftp");
		// A 1-second idle timeout, so the server drops the session between the two shares.
		FtpServer server = LoopbackFtp.start(KBConfiguration.FTP_Audio_User, KBConfiguration.FTP_Audio_Pwd, home, 1);
		try {
			File rec = wav(new File(audio, REC + ".wav"), 1, 5);
			KBPlayWave play = Robolectric.buildActivity(KBPlayWave.class, recordIntent()).setup().get();
			play.findViewById(R.id.record_share_btn).performClick();
			AlertDialog first = shareTargets(null);
			// Removes the first upload, so the check below can pass only if the second share
			// uploads again.
			new File(home, USER + "/" + rec.getName()).delete();
			Thread.sleep(3000); // the server closes the idle session
			play.findViewById(R.id.record_share_btn).performClick();
			assertUploadedAndShared(play, shareTargets(first), 0, rec, home, "ShareImgUI");
		} finally {
			server.stop();
		}
	}

	/**
	 * Checks that the uploaded copy under the user's FTP folder matches the WAV byte for byte. It
	 * then checks that the share dialog offers two targets and that picking one sends the link,
	 * built from FTP_Share, the user and the file name, to the chat app's screen class.
	 */
	private void assertUploadedAndShared(Activity activity, AlertDialog targets, int which, File wav, File home,
			String screen) throws Exception {
		assertArrayEquals(Files.readAllBytes(wav.toPath()),
				Files.readAllBytes(new File(home, USER + "/" + wav.getName()).toPath()));
		assertEquals(2, shadowOf(targets).getItems().length);
		shadowOf(targets).clickOnItem(which);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm.ui.tools." + screen, sent.getComponent().getClassName());
		assertEquals(KBConfiguration.FTP_Share + "subFolder=" + USER + "&audioFile=" + wav.getName(),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Waits for a dialog that is newer than before; the upload must finish before that dialog
	 * appears, and the dialog is returned.
	 */
	private AlertDialog shareTargets(AlertDialog before) throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		return dialog;
	}

	/** As on a fresh install: the local folder holds no sample. */
	private void freshInstall() {
		// The folder may not exist yet, which gives an empty loop. Only its direct files are
		// deleted.
		for (File old : local.exists() ? local.listFiles() : new File[0]) {
			old.delete();
		}
	}

	private Intent recordIntent() {
		// Builds the extras KBPlayWave expects: the title and a history record named after REC.
		return new Intent().putExtra("title", REC)
				.putExtra("data", new KBHistoryRecordData(REC + ".pcm", "16/12", "", 130, 0));
	}

	/** An 8000 Hz mono 16-bit WAV of the given seconds, data bytes i * step. */
	private static File wav(File f, int secs, int step) throws Exception {
		// 8000 samples of 2 bytes give 16000 bytes per second.
		int n = secs * 16000;
		ByteBuffer h = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian header: RIFF size 36 + n, a 16-byte fmt chunk, PCM format 1, one channel,
		// 8000 Hz, byte rate 16000, block align 2, 16 bits, and data size n.
		h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			// Each byte wraps modulo 256; step 0 gives silence.
			h.put((byte) (i * step));
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(h.array());
		}
		return f;
	}

	private static int seconds(String path) {
		// The inverse of wav: (length - 44) / 16000, which rounds down.
		return (int) ((new File(path).length() - 44) / 16000);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (name.equals(item instanceof Map ? ((Map<String, Object>) item).get("name") : item)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static ListView listIn(Dialog dialog) {
		assertTrue(dialog.isShowing());
		// Finds the list inside the dialog's view tree.
		return find(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first ListView found, or null.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Polls for up to 15 seconds of wall time. It idles the main looper between 20 ms sleeps, so
	 * that work posted from background threads runs.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void playMusicOpensWithoutItsFileAndPlaysAgainAfterLeavingTheScreen() throws Exception {
		// The file is never written, so the player reports no source.
		KBPlayMusic gone = Robolectric.buildActivity(KBPlayMusic.class,
				new Intent().putExtra("save_path", new File(audio, REC + "000.wav").getPath())).setup().get();
		// With no source, the length stays 00:00, and the screen still opens.
		assertEquals("00:00", text(gone, R.id.paly_music_length));
		File wav = wav(new File(audio, REC + "001.wav"), 3, 1);
		ActivityController<KBPlayMusic> c = Robolectric.buildActivity(KBPlayMusic.class,
				new Intent().putExtra("save_path", wav.getPath())).setup();
		ToggleButton start = c.get().findViewById(R.id.play_music_start);
		start.performClick();
		c.pause().stop().restart().start().resume(); // left while playing, which pauses it
		start.performClick();
		// The second click after the screen returns must start playing again.
		assertTrue(start.isChecked() && ((MediaPlayer) ReflectionHelpers.getField(c.get(), "mMusicPlayer")).isPlaying());
	}
}
