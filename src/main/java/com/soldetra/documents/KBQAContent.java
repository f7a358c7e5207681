/*
 * Shows a read-only list screen. onCreate reads the title and a serialized list of maps from the
 * launching intent and binds each map's question and answer fields to one row; the back button
 * closes the screen.
 */
package com.soldetra.documents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soldetra.activity.R;
import com.soldetra.utils.KBCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the question/answer pairs handed over in "list_data" under the "title" extra.
 */
public class KBQAContent extends Activity implements View.OnClickListener {

	private static String TAG = "KBQAContent";
	private ImageButton mBack;
	private TextView mTitle;
	private ListView mListView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_fetalheart_rate);
		mBack = (ImageButton) findViewById(R.id.qacontent_back_btn);
		mTitle = (TextView) findViewById(R.id.qacontent_title_text);
		mListView = (ListView) findViewById(R.id.qacontent_page_list_view);
		mBack.setOnClickListener(this);

		Intent intent = getIntent();
		mTitle.setText(intent.getStringExtra("title"));
		// The caller must put an ArrayList of HashMap rows under list_data. The cast is unchecked,
		// and the size call below needs the extra to be present.
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("list_data");
		Log.d(TAG, "title " + mTitle.getText() + " pairs " + list.size());
		// Each row reads its text from the keys named by KBCommonUtils.QUESTION_FIELD and
		// ANSWER_FIELD.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.qacontent_list_view_item, new String[] {
						KBCommonUtils.QUESTION_FIELD, KBCommonUtils.ANSWER_FIELD },
				new int[] { R.id.qacontent_list_item_question,
						R.id.qacontent_list_item_answer });
		mListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qacontent_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
