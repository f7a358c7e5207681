/*
 * Shows a fixed text page from the find_fetal_heart string resource in the default text colour,
 * with a back button that only finishes the activity.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class KBFindHeart extends Activity {

	private ImageButton mBack;
	private TextView mPageText;
	private String mResource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_find_heart);
		
		mBack = (ImageButton) findViewById(R.id.find_heart_back_btn);
		mPageText = (TextView) findViewById(R.id.find_heart_page_text);
		
		Resources res = this.getResources();
		mResource = res.getString(R.string.find_fetal_heart);
		
		mPageText.setText(mResource);
		mPageText.setTextColor(res.getColor(R.color.text_default_color));
		// Back closes this screen and returns to whichever activity started it.
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				KBFindHeart.this.finish();
			}
		});
	}

}
