/*
 * Hosts the app's one fragment container and the bottom menu, and acts as the message hub that
 * fragments reach through getHandler. Each message code in mHandler maps to one UI action, such as
 * showing a toast, viewing KBConfiguration.Web_Forget_Pwd or confirming exit. onCreate must run
 * first: it loads preferences, builds the device id into the static mPhoneID and into KBConfig,
 * and hides the menu until code 2 arrives. Menu selections and the login message both end in
 * ShowFragment, which swaps whatever fragment sits in the container.
 */
package com.soldetra.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.fragment.KBCommonSense;
import com.soldetra.fragment.KBFetalMusic;
import com.soldetra.fragment.KBLogin;
import com.soldetra.fragment.KBQuotations;
import com.soldetra.fragment.KBTool;
import com.soldetra.utils.KBConfiguration;

/**
 * The launcher. It opens on KBLogin; after a login (handler code 2) the bottom menu switches
 * KBFetalMusic, KBQuotations, KBCommonSense and KBTool in the fragment container.
 */
public class KBMain extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "KBMain";
	/**
	 * Static so GetPhoneID works without an instance; it stays null until the first onCreate has
	 * run.
	 */
	private static String mPhoneID = null;
	private RadioGroup mMenuRG;

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the activity, the
	 * main thread, and messages sent from any thread are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "msg.what =" + msg.what);
			switch (msg.what) {
			case 2:	// logged in
				mMenuRG.setVisibility(View.VISIBLE);
				// Checking a button that is already checked fires no change event. So when the
				// music tab is already selected the fragment is shown directly; otherwise check()
				// triggers onCheckedChanged, which shows it.
				if (mMenuRG.getCheckedRadioButtonId() == R.id.fetal_music_rb) {
					ShowFragment(new KBFetalMusic());
				} else {
					mMenuRG.check(R.id.fetal_music_rb);
				}
				break;
			case 4:	// baby mode with no device on the headset jack
				ShowCommandText("请先将胎心设备插入耳机孔");
				break;
			case 5:	// phone or password empty
				ShowCommandText("请输入手机号和密码");
				break;
			case 7:	// register / forget password
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KBConfiguration.Web_Forget_Pwd)));
				break;
			case 8:	// exit
				new AlertDialog.Builder(KBMain.this)
						.setMessage("确定退出吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton("取消", null)
						.show();
				break;
			default:
				break;
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The device id: IMEI followed by ANDROID_ID, read when KBMain is created.
	 */
	public static String GetPhoneID() {
		return mPhoneID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		KBSpreferences.initPreferences(this);

		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		String szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mPhoneID = szImei + szAndroidID;
		Log.d(TAG, "mPhoneID = " + mPhoneID);
		KBConfig.setDeviceID(mPhoneID);

		mMenuRG = (RadioGroup) findViewById(R.id.menu_buttoms_rg);
		mMenuRG.setOnCheckedChangeListener(this);
		// Stays hidden until message 2 makes it visible, so the tabs cannot be reached from the
		// login screen.
		mMenuRG.setVisibility(View.GONE);
		ShowFragment(new KBLogin());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.fetal_music_rb:
			ShowFragment(new KBFetalMusic());
			break;
		case R.id.quotations_rb:
			ShowFragment(new KBQuotations());
			break;
		case R.id.common_sense_rb:
			ShowFragment(new KBCommonSense());
			break;
		case R.id.tool_rb:
			ShowFragment(new KBTool());
			break;
		default:
			break;
		}
	}

	private void ShowFragment(Fragment f) {
		// replace removes whatever fragment is in the container, so only one tab fragment exists
		// at a time, and a new instance is built on every switch.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragement_content, f).commit();
	}

	public void ShowCommandText(String t) {
		Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
	}
}
