/*
 * Drives the two diary flows reached from KBMotherLog through Robolectric activities: the mother
 * diary (KBMotherDiary listing, KBDiary editing) and the antenatal record (KBAntenatelDiary
 * listing, KBCreateDiary form with camera photos). Each step clicks a view, idles the main looper,
 * takes the next started intent to build the child activity, and once the child has finished
 * destroys it and hands a result back to the list before the list is checked again. Assertions
 * read the visible rows and, for fields the list does not show, the tables through DiaryDbAdapter
 * or RecordDbAdapter.
 */
package com.soldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldetra.activity.KBAntenatelDiary;
import com.soldetra.activity.KBCreateDiary;
import com.soldetra.activity.KBDiary;
import com.soldetra.activity.KBMotherDiary;
import com.soldetra.activity.KBMotherLog;
import com.soldetra.activity.KBQuestion;
import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.database.DiaryDbAdapter;
import com.soldetra.database.RecordDbAdapter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The two diaries reached from KBMotherLog: the mother diary (KBMotherDiary/KBDiary) and the antenatal diary (KBAntenatelDiary/KBCreateDiary). */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	@Before
	public void setUp() {
		// KBSpreferences keeps its state in statics, so without destroy() the previous test's
		// application and saved values would carry over into this one.
		KBSpreferences.destroy();
		KBSpreferences.initPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs every task queued on the main looper so far; clicks, dialog buttons and delivered
	 * results post work there, and that work must run before the next assertion can see its
	 * effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void answer(int button) {
		// Presses a button on the most recently shown dialog, so each call must follow the step
		// that opened that dialog; if that step showed none, an older dialog would be pressed
		// instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static void pickDate(int y, int m, int d) {
		// Months are zero-based here as in DatePicker, so pickDate(2024, 2, 5) picks 5 March,
		// which the antenatal form shows as 2024-3-5.
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateDate(y, m, d);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
		// Pops the next intent that from started, so calls must follow the order of the starts;
		// the class check fails at once if the click opened some other screen.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building with that same intent hands the child whatever extras the list put on it;
		// setup() runs it through create, start and resume.
		return Robolectric.buildActivity(c, i).setup();
	}

	/** The child screen has finished: the system destroys it and hands its result back to the list. */
	private static void back(Activity list, ActivityController<?> child) {
		// The child must have finished by itself, after a save, a delete or an answered prompt; a
		// prompt still waiting leaves it unfinished and fails here.
		assertTrue(child.get().isFinishing());
		// Robolectric does not tear a finished activity down, so its lifecycle is run to destroy
		// by hand.
		child.pause().stop().destroy();
		// The result always arrives as RESULT_CANCELED with no data, so the list can only learn of
		// a change from the database, not from anything the child returned.
		shadowOf(list).receiveResult(child.getIntent(), Activity.RESULT_CANCELED, null);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tapRow(Activity a, int row) {
		ListView list = a.findViewById(R.id.note_list);
		// Clicks the row at that adapter position with the adapter's own item id, as a real tap
		// passes them; no row view is needed.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		idle();
	}

	private static String rowTitle(Activity a, int row) {
		ListView list = a.findViewById(R.id.note_list);
		// Builds the row's view from the adapter with no recycled view, so the title can be read
		// without layout or scrolling.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.note_list_title)).getText().toString();
	}

	private static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.note_list)).getAdapter().getCount();
	}

	@Test
	public void motherLogOpensTheDiariesAndTheExpertQuestions() {
		KBMotherLog log = Robolectric.buildActivity(KBMotherLog.class).setup().get();
		ListView list = log.findViewById(R.id.mother_log_list);
		// The position is also passed as the id; entry 2 opens the expert questions and entry 1
		// the antenatal diary.
		list.performItemClick(null, 2, 2);
		assertEquals(KBQuestion.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		Intent antenatal = shadowOf(log).getNextStartedActivity();
		assertEquals(KBAntenatelDiary.class.getName(), antenatal.getComponent().getClassName());
		// The antenatal diary learns its mode from the DIARY_MODE extra; a missing extra would
		// read back as 0.
		assertEquals(KBMotherLog.DIARY_BABY, antenatal.getIntExtra(KBMotherLog.DIARY_MODE, 0));
		// The shortcut buttons open the same screens as the list entries; each
		// getNextStartedActivity takes the intent of the click just made.
		click(log, R.id.mother_log_mother_diary);
		Intent mother = shadowOf(log).getNextStartedActivity();
		assertEquals(KBMotherDiary.class.getName(), mother.getComponent().getClassName());
		assertEquals(KBMotherLog.DIARY_MOTHER, mother.getIntExtra(KBMotherLog.DIARY_MODE, 0));
		click(log, R.id.mother_log_exper_question);
		assertEquals(KBQuestion.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void motherDiaryCreatesEditsAndDeletesAnEntry() {
		KBMotherLog log = Robolectric.buildActivity(KBMotherLog.class).setup().get();
		((ListView) log.findViewById(R.id.mother_log_list)).performItemClick(null, 0, 0);
		// Entry 0 of the log list opens the mother diary, which starts with no rows.
		KBMotherDiary list = open(log, KBMotherDiary.class).get();
		assertEquals(0, rows(list));

		click(list, R.id.note_new_button);
		ActivityController<KBDiary> diary = open(list, KBDiary.class);
		((EditText) diary.get().findViewById(R.id.diary_content_edit)).setText("  今天宝宝踢了我三下 ");
		// Saving trims the body, as the editor shows on reopening, and the row's title is its
		// first six characters, 今天宝宝踢了.
		click(diary.get(), R.id.diary_modify_button);
		back(list, diary);
		assertEquals(1, rows(list));
		assertEquals("今天宝宝踢了", rowTitle(list, 0));
		Cursor row = (Cursor) ((ListView) list.findViewById(R.id.note_list)).getAdapter().getItem(0);
		// The created column is written as year/month/day, two spaces, then hour:minute, each part
		// zero-padded.
		assertTrue(row.getString(row.getColumnIndexOrThrow("created")).matches("\\d{4}/\\d{2}/\\d{2}  \\d{2}:\\d{2}"));

		// a changed entry asks on back; confirming saves it
		tapRow(list, 0);
		diary = open(list, KBDiary.class);
		EditText edit = diary.get().findViewById(R.id.diary_content_edit);
		assertEquals("今天宝宝踢了我三下", edit.getText().toString());
		// A change made straight through the Editable must also mark the entry as changed, so that
		// back prompts below.
		edit.getText().insert(0, "嗨");
		click(diary.get(), R.id.diary_back_button);
		assertEquals("内容已修改是否保存？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		back(list, diary);
		// Saving an opened entry updates its row rather than adding one, and the title is
		// recomputed from the new body's first six characters.
		assertEquals(1, rows(list));
		assertEquals("嗨今天宝宝踢", rowTitle(list, 0));
		row = (Cursor) ((ListView) list.findViewById(R.id.note_list)).getAdapter().getItem(0);
		assertEquals("嗨今天宝宝踢了我三下", row.getString(row.getColumnIndexOrThrow("body")));

		tapRow(list, 0);
		diary = open(list, KBDiary.class);
		click(diary.get(), R.id.diary_delete_button);
		// Delete asks first; only the positive answer removes the row and finishes the editor.
		assertEquals("确认删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		back(list, diary);
		assertEquals(0, rows(list));
	}

	@Test
	public void editedDiaryAsksOnBackAfterAPasteOrAWordReplacementAndNotWhenUntouched() {
		// The row is seeded straight into the database before the list opens, so the list shows it
		// from its first query.
		DiaryDbAdapter db = new DiaryDbAdapter(RuntimeEnvironment.getApplication());
		db.open(1);
		db.createDiary("今天很好", "今天很好");
		db.close();
		KBMotherDiary list = Robolectric.buildActivity(KBMotherDiary.class).setup().get();
		// Three visits: an append, a replacement of the first two characters, and none; the
		// untouched visit must finish on back with no prompt, or back() fails.
		for (int edit = 0; edit < 3; edit++) {
			tapRow(list, 0);
			ActivityController<KBDiary> diary = open(list, KBDiary.class);
			Editable t = ((EditText) diary.get().findViewById(R.id.diary_content_edit)).getText();
			if (edit == 0) t.append("，真好");
			if (edit == 1) t.replace(0, 2, "昨天");
			click(diary.get(), R.id.diary_back_button);
			if (edit < 2) answer(AlertDialog.BUTTON_POSITIVE);
			back(list, diary);
		}
		Cursor row = (Cursor) ((ListView) list.findViewById(R.id.note_list)).getAdapter().getItem(0);
		// Both saved edits add up: 今天很好 becomes 今天很好，真好, then its first two characters become 昨天.
		assertEquals("昨天很好，真好", row.getString(row.getColumnIndexOrThrow("body")));
	}

	@Test
	public void anOlderDatabaseIsMadeAnewWhenADiaryListOpens() {
		// An existing notepad.db at version 5 whose diary, record and request tables hold only
		// _id.
		File f = RuntimeEnvironment.getApplication().getDatabasePath("notepad.db");
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		for (String t : new String[] { "diary", "record", "request" }) old.execSQL("create table " + t + "(_id integer primary key)");
		old.setVersion(5);
		old.close();
		KBAntenatelDiary list = Robolectric.buildActivity(KBAntenatelDiary.class).setup().get();
		// Opening the list must not fail on the old tables' missing columns, and it shows no rows.
		assertEquals(0, rows(list));
	}

	@Test
	public void motherDiarySavesNoEmptyBodyAndCancelledBackSavesNothing() {
		KBMotherDiary list = Robolectric.buildActivity(KBMotherDiary.class).setup().get();
		click(list, R.id.note_new_button);
		ActivityController<KBDiary> diary = open(list, KBDiary.class);
		EditText edit = diary.get().findViewById(R.id.diary_content_edit);
		edit.setText("   ");
		click(diary.get(), R.id.diary_modify_button);
		// A body of only spaces is refused with a toast and the editor stays open.
		assertEquals("日志内容为空,请重新输入!", ShadowToast.getTextOfLatestToast());
		assertFalse(diary.get().isFinishing());

		// Once the text differs from what was loaded, back prompts; the negative answer finishes
		// without saving.
		edit.append("好");
		click(diary.get(), R.id.diary_back_button);
		answer(AlertDialog.BUTTON_NEGATIVE);
		back(list, diary);
		assertEquals(0, rows(list));
		// Besides the list, the table itself is read, and getAllNotes must return nothing.
		DiaryDbAdapter db = new DiaryDbAdapter(list);
		db.open(0);
		Cursor c = db.getAllNotes();
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	/** Plays the host's camera: writes a w x h picture to the EXTRA_OUTPUT file and returns OK. */
	private static String takePhoto(KBCreateDiary form, int w, int h) throws Exception {
		click(form, R.id.antenatel_diary_select_photo);
		// The form must ask for a full-size capture into a file of its own choosing, passed as
		// EXTRA_OUTPUT.
		Intent capture = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// ImageIO runs on the test JVM and writes a black JPEG of exactly w x h, so sizes read
		// back later tell the photos apart.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		// RESULT_OK comes with no data intent, so the form has to load the picture from the path
		// it chose itself.
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		return out.getPath();
	}

	private static ContentValues record(Activity a) {
		RecordDbAdapter db = new RecordDbAdapter(a);
		db.open(0);
		Cursor c = db.getAllNotes();
		ContentValues row = new ContentValues();
		// With no row the ContentValues stays empty, and getAsString then returns null.
		if (c.moveToFirst()) DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();
		db.close();
		return row;
	}

	@Test
	public void photoOnAnEditedAntenatalRecordIsNamedAfterItsStoredPhotos() throws Exception {
		KBAntenatelDiary list = Robolectric.buildActivity(KBAntenatelDiary.class).setup().get();
		click(list, R.id.note_new_button);
		ActivityController<KBCreateDiary> form = open(list, KBCreateDiary.class);
		String p0 = takePhoto(form.get(), 300, 900);
		click(form.get(), R.id.antenatel_diary_finish_btn);
		// The finish button asks about the next checkup alarm; the negative answer skips it and
		// the record is still saved.
		answer(AlertDialog.BUTTON_NEGATIVE);
		back(list, form);

		tapRow(list, 0);
		form = open(list, KBCreateDiary.class);
		String p1 = takePhoto(form.get(), 200, 200);
		// A photo taken while editing is numbered after those already stored, 日志1 rather than 日志0,
		// so it gets a new file.
		assertEquals(p0.replace("日志0.jpg", "日志1.jpg"), p1);
		// Photo 0 keeps its 900 px height, so the second photo did not overwrite it.
		assertEquals(900, ImageIO.read(new File(p0)).getHeight());
		// the record keeps the photo taken while editing
		click(form.get(), R.id.antenatel_diary_finish_btn);
		answer(AlertDialog.BUTTON_NEGATIVE);
		back(list, form);
		// path lists every photo with a semicolon after each, in the order taken, and count
		// matches the number of entries.
		assertEquals(p0 + ";" + p1 + ";", record(list).getAsString("path"));
		assertEquals(2, (int) record(list).getAsInteger("count"));
	}

	@Test
	public void antenatalDiaryCreatesWithPhotosEditsAndDeletesARecord() throws Exception {
		KBMotherLog log = Robolectric.buildActivity(KBMotherLog.class).setup().get();
		// The antenatal diary is also reached through its own button on the log screen.
		click(log, R.id.mother_log_antenatel_diary);
		KBAntenatelDiary list = open(log, KBAntenatelDiary.class).get();
		click(list, R.id.note_new_button);
		ActivityController<KBCreateDiary> form = open(list, KBCreateDiary.class);
		KBCreateDiary f = form.get();

		click(f, R.id.antenatel_diary_time_input);
		pickDate(2024, 2, 5);
		// The form shows the picked date without zero padding.
		assertEquals("2024-3-5", text(f, R.id.antenatel_diary_time_input));
		((EditText) f.findViewById(R.id.antenatel_diary_weight_input)).setText("55.5");
		click(f, R.id.antenatel_diary_high);
		((EditText) f.findViewById(R.id.antenatel_diary_baby_input)).setText("145");
		String p0 = takePhoto(f, 300, 900);
		Gallery gallery = f.findViewById(R.id.antenatel_diary_gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		Bitmap shown = ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable()).getBitmap();
		// The gallery shows the photo at full size while the preview beside it is halved, 300 x
		// 900 to 150 x 450.
		assertEquals(300, shown.getWidth());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) f.findViewById(R.id.antenatel_diary_show_photo)).getDrawable()).getBitmap();
		assertEquals(150, thumb.getWidth());
		assertEquals(450, thumb.getHeight());
		String p1 = takePhoto(f, 200, 200);
		assertEquals(2, gallery.getAdapter().getCount());

		click(f, R.id.antenatel_diary_finish_btn);
		assertEquals("请设置下次的产检闹钟", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive answer to the alarm prompt opens a date picker for the next checkup.
		answer(AlertDialog.BUTTON_POSITIVE);
		pickDate(2024, 3, 2);
		// The alarm date is stored zero-padded, unlike the record date, and month index 3 stands
		// for April.
		assertEquals("2024-04-02", KBConfig.getNextDueDate());
		// Saving a new record counts one checkup.
		assertEquals(1, KBConfig.getAntenatelNum());
		back(list, form);
		assertEquals(1, rows(list));
		ContentValues c = record(list);
		// The title carries the ordinal of the checkup.
		assertEquals("第1次产检日志", c.getAsString("title"));
		assertEquals("2024-3-5", c.getAsString("date"));
		assertEquals("55.5", c.getAsString("weight"));
		// The high radio button is stored as blood 1, and low as 0 further down.
		assertEquals("1", c.getAsString("blood"));
		assertEquals("145", c.getAsString("heart"));
		assertEquals(2, (int) c.getAsInteger("count"));
		assertEquals(p0 + ";" + p1 + ";", c.getAsString("path"));

		// editing fills the form from the row (photos read back from the path) and updates it
		tapRow(list, 0);
		form = open(list, KBCreateDiary.class);
		f = form.get();
		assertEquals("2024-3-5", text(f, R.id.antenatel_diary_time_input));
		assertEquals("55.5", text(f, R.id.antenatel_diary_weight_input));
		assertEquals("145", text(f, R.id.antenatel_diary_baby_input));
		assertTrue(((RadioButton) f.findViewById(R.id.antenatel_diary_high)).isChecked());
		Gallery edited = f.findViewById(R.id.antenatel_diary_gallery);
		assertEquals(2, edited.getAdapter().getCount());
		Bitmap second = ((BitmapDrawable) ((ImageView) edited.getAdapter().getView(1, null, edited)).getDrawable()).getBitmap();
		// The second photo is read back from its file at its own 200 px height.
		assertEquals(200, second.getHeight());
		((EditText) f.findViewById(R.id.antenatel_diary_weight_input)).setText("56");
		click(f, R.id.antenatel_diary_low);
		click(f, R.id.antenatel_diary_finish_btn);
		answer(AlertDialog.BUTTON_NEGATIVE);
		back(list, form);
		c = record(list);
		assertEquals("56", c.getAsString("weight"));
		assertEquals("0", c.getAsString("blood"));
		assertEquals("第1次产检日志", c.getAsString("title"));
		// Editing keeps the title and counts no further checkup.
		assertEquals(1, KBConfig.getAntenatelNum());

		tapRow(list, 0);
		form = open(list, KBCreateDiary.class);
		click(form.get(), R.id.antenatel_diary_dele_button);
		// Delete here asks nothing: it toasts and finishes at once.
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		back(list, form);
		assertEquals(0, rows(list));
	}
}
