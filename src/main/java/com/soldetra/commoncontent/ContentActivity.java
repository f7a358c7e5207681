/*
 * Displays the common content screen by inflating activity_common_content once the superclass has
 * finished creating the activity.
 */
package com.soldetra.commoncontent;

import android.app.Activity;
import android.os.Bundle;

import com.soldetra.activity.R;

public class ContentActivity extends Activity {
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_common_content);
	   }
}
