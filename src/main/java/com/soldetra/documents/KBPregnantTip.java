/*
 * Shows two numbers derived from the due date stored in KBConfig. KBCommonUtils.getPassedWeeks and
 * KBCommonUtils.daysBetween compute them, and both are set as red text in the week and day views.
 * The back button is the only wired control, and it finishes the activity.
 */
package com.soldetra.documents;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;
import com.soldetra.utils.KBCommonUtils;

public class KBPregnantTip extends Activity implements View.OnClickListener {

	private static String TAG = "KBPregnantTip";
	private ImageButton mBack;
	private TextView mWeek;
	private TextView mDay;
	private String mPassWeek;
	private String mPassDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android throws if a window feature
		// is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pregnant_tip);
		mBack = (ImageButton) findViewById(R.id.pregnant_tip_back_btn);
		mWeek = (TextView) findViewById(R.id.pregnant_tip_week);
		mDay = (TextView) findViewById(R.id.pregnant_tip_day);

		mBack.setOnClickListener(this);

		// Both values are computed once in onCreate, so they are not refreshed while the screen
		// stays open.
		String DueDate = KBConfig.getDueDate();
		mPassWeek = String.valueOf(KBCommonUtils.getPassedWeeks(DueDate));
		mPassDay = String.valueOf(KBCommonUtils.daysBetween(DueDate));
		Log.d(TAG, "DueDate " + DueDate + " mPassWeek " + mPassWeek
				+ " mPassDay " + mPassDay);

		mWeek.setText(mPassWeek);
		mDay.setText(mPassDay);
		mWeek.setTextColor(Color.RED);
		mDay.setTextColor(Color.RED);

		mspWeek = new SpannableString(mPassWeek);
		mspDay = new SpannableString(mPassDay);
	}

	SpannableString mspWeek = null;
	SpannableString mspDay = null;

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener; any other id falls to default and is
		// ignored.
		switch (v.getId()) {
		case R.id.pregnant_tip_back_btn:
			finish();
			break;

		default:
			break;
		}
	}
}
