/*
 * Exercises the history and tips tabs of KBMain, plus the help, pregnancy tip and content screens.
 * openTab builds KBMain, logs in offline and clicks a bottom menu tab. record writes fake record
 * files into the audio directory with a five-byte .af. cells reads each grid child into a
 * "time|time info|info" string, and setMode picks a filter from the history mode dialog. Tests
 * compare those strings with expected lists and follow the started intents to KBPlayWave,
 * KBPlayMusic, KBPregnantTip and KBQAContent.
 */
package com.soldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldetra.activity.KBFindHeart;
import com.soldetra.activity.KBMain;
import com.soldetra.activity.KBPlayMusic;
import com.soldetra.activity.KBPlayWave;
import com.soldetra.activity.R;
import com.soldetra.commoncontent.ContentActivity;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.documents.KBPregnantTip;
import com.soldetra.documents.KBQAContent;
import com.soldetra.fragment.KBFetalMusic;
import com.soldetra.utils.KBCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** KBQuotations (history), KBCommonSense (tips) -> KBQAContent / KBPregnantTip, KBFindHeart, ContentActivity. */
@RunWith(RobolectricTestRunner.class)
public class TipsHistoryTest {
	/**
	 * The order matters: record writes only the first `files` extensions, so files = 2 gives just
	 * .wav and .af.
	 */
	private static final String[] EXT = { ".wav", ".af", ".pcm", ".fl", ".tl" };
	private Application app;
	private KBMain main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		KBSpreferences.initPreferences(app);
	}

	private static void idle() {
		// Advances the main looper clock by 50 ms, running tasks posted with short delays as well
		// as those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Starts the app, logs in offline and opens a tab of the bottom menu. */
	private View openTab(int tab) {
		main = Robolectric.buildActivity(KBMain.class).setup().get();
		idle();
		main.findViewById(R.id.login_offline_mode).performClick();
		main.findViewById(R.id.login_finish_btn).performClick();
		idle();
		main.findViewById(tab).performClick();
		idle();
		// Returns the fragment container, whose views the tab has just filled.
		return main.findViewById(R.id.fragement_content);
	}

	/** A record as KBRecordWave / KBCreateMusic leave it: the files and the .af bytes rate, type, week, day, play time. */
	private static void record(String dir, String stamp, int rate, int type, int week, int day, int play, int files) throws Exception {
		for (int i = 0; i < files; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, stamp + EXT[i]));
			// Only the .af gets content; the other files stay empty.
			if (EXT[i].equals(".af")) {
				// The values are narrowed to bytes, so 142 is stored as one byte and read back
				// with & 0xff.
				out.write(new byte[] { (byte) rate, (byte) type, (byte) week, (byte) day, (byte) play });
			}
			out.close();
		}
	}

	private static List<String> cells(GridView grid) {
		idle();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View c = grid.getChildAt(i);
			l.add(((TextView) c.findViewById(R.id.hi_time)).getText() + "|" + ((TextView) c.findViewById(R.id.hi_time_info)).getText()
					+ "|" + ((TextView) c.findViewById(R.id.hi_info)).getText());
		}
		return l;
	}

	private static void setMode(View root, int item) {
		root.findViewById(R.id.history_set_mode).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Judging by the assertions below, item 0 filters baby records, 1 adult, 2 music, and 3
		// shows all.
		shadowOf(d).clickOnItem(item);
		idle();
	}

	@Test
	public void historyListsFiltersOpensAndDeletesRecords() throws Exception {
		KBConfig.setLoginUser("10000000000");
		String dir = KBCommonUtils.getAudioPath();
		// A baby record of type 1 at week 24, an adult record of type 0, and a music record of
		// type 2 that has only .wav and .af files and a play time of 33.
		record(dir, "20240301083000", 142, 1, 24, 110, 0, 5);
		record(dir, "20240302093000", 76, 0, 24, 109, 0, 5);
		record(dir, "20240303103000", 0, 2, 0, 0, 33, 2);
		// A file that is not a record must not appear in the grid.
		new File(dir, "notes.txt").createNewFile();
		// the code's order: the .wav files as the folder lists them, last one first
		List<String> want = new ArrayList<String>();
		// Each .wav is inserted at the front, so the expected list reverses the folder's listing
		// order.
		for (File f : new File(dir).listFiles()) {
			String n = f.getName();
			if (n.endsWith(".wav")) {
				want.add(0, n.startsWith("20240301") ? "01/03|24周|142平均心率"
						: n.startsWith("20240302") ? "02/03|成人|76平均心率" : "03/03||心动音乐");
			}
		}
		View root = openTab(R.id.quotations_rb);
		GridView grid = (GridView) root.findViewById(R.id.history_gridview);
		assertEquals(want, cells(grid));

		setMode(root, 0);
		assertEquals(List.of("01/03|24周|142平均心率"), cells(grid));
		setMode(root, 1);
		assertEquals(List.of("02/03|成人|76平均心率"), cells(grid));
		setMode(root, 2);
		assertEquals(List.of("03/03||心动音乐"), cells(grid));
		// Tapping a music record opens KBPlayMusic with the wav path and the play time from the
		// fifth .af byte.
		grid.getChildAt(0).findViewById(R.id.hi_imageview).performClick();
		Intent music = shadowOf(main).getNextStartedActivity();
		assertEquals(KBPlayMusic.class.getName(), music.getComponent().getClassName());
		assertEquals(dir + "/20240303103000.wav", music.getStringExtra("save_path"));
		assertEquals(33, music.getIntExtra("play_time", 0));
		setMode(root, 3);
		assertEquals(want, cells(grid));

		View baby = grid.getChildAt(want.indexOf("01/03|24周|142平均心率"));
		baby.findViewById(R.id.hi_imageview).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(KBPlayWave.class.getName(), play.getComponent().getClassName());
		assertEquals("24周", play.getStringExtra("title"));
		// KBPlayWave is passed the .pcm name, even though the grid lists records by their .wav.
		assertEquals("20240301083000.pcm", ((KBHistoryRecordData) play.getSerializableExtra("data")).getFileName());

		// long press: delete mode, the delete icon removes the record and its five files
		baby.findViewById(R.id.hi_imageview).performLongClick();
		idle();
		// Delete mode hides the mode button and shows the delete icon on the cell.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.history_set_mode).getVisibility());
		int at = want.indexOf("01/03|24周|142平均心率");
		View del = grid.getChildAt(at).findViewById(R.id.hi_delete_imageview);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		want.remove(at);
		assertEquals(want, cells(grid));
		for (String e : EXT) {
			assertFalse(e, new File(dir, "20240301083000" + e).exists());
		}
		// The other records' files must stay in place.
		assertTrue(new File(dir, "20240302093000.tl").exists());
		// a tap in delete mode leaves it instead of opening the record
		int adult = want.indexOf("02/03|成人|76平均心率");
		grid.getChildAt(adult).findViewById(R.id.hi_imageview).performClick();
		idle();
		assertEquals(View.VISIBLE, root.findViewById(R.id.history_set_mode).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(adult).findViewById(R.id.hi_delete_imageview).getVisibility());
		// No activity may be started by the tap that leaves delete mode.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// a record deleted under a filter is not listed again under 显示全部
		setMode(root, 1);
		grid.getChildAt(0).findViewById(R.id.hi_imageview).performLongClick();
		idle();
		grid.getChildAt(0).findViewById(R.id.hi_delete_imageview).performClick();
		setMode(root, 3);
		// The adult record deleted under the filter is also gone from the full list.
		want.remove(adult);
		assertEquals(want, cells(grid));
	}

	@Test
	public void historyBackReturnsToTheFirstTab() {
		openTab(R.id.quotations_rb).findViewById(R.id.history_back_btn).performClick();
		idle();
		// The back button swaps the content back to the KBFetalMusic fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragement_content) instanceof KBFetalMusic);
	}

	@Test
	public void theUsersDueDateAndBabyNameOutliveTheFirstOpeningOfTheHistory() {
		new File(Environment.getExternalStorageDirectory(), "SoldeTra").mkdirs(); // the app ran before
		// Values are set before the history is first opened, and must read back unchanged
		// afterwards.
		KBConfig.setDueDate("2026-09-01");
		KBConfig.setBabyName("豆豆");
		openTab(R.id.quotations_rb);
		assertEquals("2026-09-01", KBConfig.getDueDate());
		assertEquals("豆豆", KBConfig.getBabyName());
	}

	@Test
	public void historyDatesAMusicRecordByTheSecondsOfItsName() throws Exception {
		KBConfig.setLoginUser("10000000000");
		// The name has 17 digits, and the date shown, 05/12, comes from its leading day and month
		// digits.
		record(KBCommonUtils.getAudioPath(), "20261205235930500", 0, 2, 0, 0, 5, 2); // KBCreateMusic adds milliseconds
		View root = openTab(R.id.quotations_rb);
		assertEquals(List.of("05/12||心动音乐"), cells((GridView) root.findViewById(R.id.history_gridview)));
	}

	@Test
	public void tipsCellsOpenPregnantTipAndQAContentWithTheArrayPairs() {
		View root = openTab(R.id.common_sense_rb);
		GridView grid = (GridView) root.findViewById(R.id.commom_sense_gridview);
		idle();
		// The grid has four cells: the first opens KBPregnantTip, and the other three open
		// KBQAContent.
		assertEquals(4, grid.getChildCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(KBPregnantTip.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Arrays are indexed by cell; slot 0 is unused because cell 0 opens the pregnancy tip
		// instead.
		int[] arrays = { 0, R.array.common_sence_fetal_rate, R.array.common_sence_fetal_rate_knowlege, R.array.common_sence_common_question };
		for (int cell = 1; cell < 4; cell++) {
			View v = grid.getChildAt(cell);
			grid.performItemClick(v, cell, cell);
			Intent qa = shadowOf(main).getNextStartedActivity();
			assertEquals(KBQAContent.class.getName(), qa.getComponent().getClassName());
			String[] pairs = app.getResources().getStringArray(arrays[cell]);
			// Each array alternates question and answer, so it must be non-empty and of even
			// length.
			assertTrue(pairs.length >= 2 && pairs.length % 2 == 0);

			KBQAContent page = Robolectric.buildActivity(KBQAContent.class, qa).setup().get();
			idle();
			assertEquals(((TextView) v.findViewById(R.id.ItemText)).getText().toString(),
					((TextView) page.findViewById(R.id.qacontent_title_text)).getText().toString());
			ListView list = (ListView) page.findViewById(R.id.qacontent_page_list_view);
			// The list holds one row per question and answer pair, in array order.
			assertEquals(pairs.length / 2, list.getAdapter().getCount());
			for (int i = 0; i < pairs.length / 2; i++) {
				View row = list.getAdapter().getView(i, null, list);
				assertEquals(pairs[2 * i], ((TextView) row.findViewById(R.id.qacontent_list_item_question)).getText().toString());
				assertEquals(pairs[2 * i + 1], ((TextView) row.findViewById(R.id.qacontent_list_item_answer)).getText().toString());
			}
			page.findViewById(R.id.qacontent_back_btn).performClick();
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void pregnantTipShowsWeeksPassedAndDaysToTheDueDate() {
		LocalDate today = LocalDate.now();
		LocalDate due = today.plusDays(100);
		LocalDate soon = today.plusDays(3).plusMonths(10); // ten months before it lies 3 days ahead
		// The expected values are computed from today's date, so the cases hold on any day the
		// test runs.
		Object[][] cases = {
				// due date, weeks since (due - 10 months), days left (whole days: a partial today is dropped)
				{ due.toString(), ChronoUnit.DAYS.between(due.minusMonths(10), today) / 7, 99L },
				{ soon.toString(), 0L, ChronoUnit.DAYS.between(today, soon) - 1 },
				{ today.toString(), ChronoUnit.DAYS.between(today.minusMonths(10), today) / 7, -1L },
				{ "not a date", 0L, 0L } };
		for (Object[] c : cases) {
			KBConfig.setDueDate((String) c[0]);
			KBPregnantTip tip = Robolectric.buildActivity(KBPregnantTip.class).setup().get();
			// The due date is the assertion message, so a failure names its case.
			assertEquals((String) c[0], String.valueOf(c[1]), ((TextView) tip.findViewById(R.id.pregnant_tip_week)).getText().toString());
			assertEquals((String) c[0], String.valueOf(c[2]), ((TextView) tip.findViewById(R.id.pregnant_tip_day)).getText().toString());
			tip.findViewById(R.id.pregnant_tip_back_btn).performClick();
			assertTrue(tip.isFinishing());
		}
	}

	@Test
	public void findHeartShowsItsHelpAndContentActivityOpensOnItsLayout() {
		KBFindHeart help = Robolectric.buildActivity(KBFindHeart.class).setup().get();
		assertEquals(app.getString(R.string.find_fetal_heart),
				((TextView) help.findViewById(R.id.find_heart_page_text)).getText().toString());
		help.findViewById(R.id.find_heart_back_btn).performClick();
		assertTrue(help.isFinishing());

		// ContentActivity must show the test_content string in its page text.
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
		assertEquals(app.getString(R.string.test_content),
				((TextView) content.findViewById(R.id.content_page_text)).getText().toString());
	}
}
