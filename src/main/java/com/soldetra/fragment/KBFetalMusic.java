/*
 * Runs the fetal-music screen: it wires the buttons, shows the baby's name and tracks whether a
 * headset is plugged in. A headset-plug receiver is registered in onActivityCreated and
 * unregistered in onDestroy. It posts to a local Handler, which updates the connection display and
 * sets mHeadsetPlugIn. onClick reads that flag to choose between opening the recording screen and
 * sending a code to the host's Handler, which is fetched in onAttach.
 */
package com.soldetra.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldetra.activity.KBMain;
import com.soldetra.activity.KBMotherLog;
import com.soldetra.activity.KBRecordWave;
import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;

public class KBFetalMusic extends Fragment implements android.view.View.OnClickListener {

	private final static String TAG = "KBFetalMusic";
	private Button mMotherLogButton = null;
	private RadioButton mAdultModeRB, mBabyModeRB;
	private Button mAdultModeBtn,mBabyModeBtn, mMoreButton;
	private ImageView mConnectImageView;
	private TextView mConnectText;
	private TextView mBabyName;
	/**
	 * Starts false and changes only when the headset message is handled; it gates the baby-mode
	 * screen.
	 */
	private boolean mHeadsetPlugIn = false;

	private Handler mHand = null;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host to KBMain, so attaching to any other activity throws ClassCastException;
		// the returned handler receives the codes sent from onClick.
		mHand = ((KBMain)activity).getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_fetal_music, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdultModeRB = (RadioButton) getActivity().findViewById(R.id.fm_adult_mode_rb);
		mAdultModeRB.setOnClickListener(this);
		mBabyModeRB = (RadioButton) getActivity().findViewById(R.id.fm_baby_mode_rb);
		mBabyModeRB.setOnClickListener(this);
		mAdultModeBtn = (Button) getActivity().findViewById(R.id.fm_adult_mode_btn);
		mAdultModeBtn.setOnClickListener(this);
		mBabyModeBtn = (Button) getActivity().findViewById(R.id.fm_baby_mode_btn);
		mBabyModeBtn.setOnClickListener(this);
		mConnectImageView = (ImageView) getActivity().findViewById(R.id.fm_connect_info_image);
		mConnectText = (TextView) getActivity().findViewById(R.id.fm_connect_info_text);
		mMoreButton = (Button) getActivity().findViewById(R.id.fetal_music_exit_button);
		mMoreButton.setOnClickListener(this);

		mMotherLogButton = (Button) getActivity().findViewById(R.id.fm_pregnant_woman_log_button);
		mMotherLogButton.setOnClickListener(this);
		 
	    // The headset-plug broadcast is sticky, so registering delivers the current state right
	    // away and sets the connection display without waiting for a plug event.
	    getActivity().registerReceiver(mHeadSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	    mBabyName = (TextView) getActivity().findViewById(R.id.fm_baby_name);
	    String info = getString(R.string.rw_baby_info);
	    info = String.format(info, KBConfig.getBabyName());
		mBabyName.setText(info);
	}
	
	@Override
	public void onDestroy() {
		// Balances the registration in onActivityCreated; skipping it would leak the receiver.
		getActivity().unregisterReceiver(mHeadSetReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fm_adult_mode_rb:
		// Adult mode and the log button below both open the mother-log screen.
		case R.id.fm_adult_mode_btn:
			Intent intent = new Intent();
			intent.setClass(getActivity(), KBMotherLog.class);
			startActivity(intent);
			break;
			
		case R.id.fm_baby_mode_rb:
		case R.id.fm_baby_mode_btn:
			// Without a headset the recording screen is not opened, and the host handler gets code
			// 4 instead.
			if (mHeadsetPlugIn) {
				Intent intent2 = new Intent();
				Bundle bundle = new Bundle();
				boolean mode = KBConfig.getBabyMode();
				// Passes the stored baby mode to the recording screen under the key baby_mode.
				bundle.putBoolean("baby_mode", mode);
				intent2.putExtras(bundle);
				intent2.setClass(getActivity(), KBRecordWave.class);
				startActivity(intent2);
			} else {
				// message code handled by the main activity's handler
				mHand.sendEmptyMessage(4);
			}
			break;

		case R.id.fetal_music_exit_button:
			mHand.sendEmptyMessage(8);
			break;

		case R.id.fm_pregnant_woman_log_button:
			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), KBMotherLog.class);
			startActivity(intent2);
			break;

		default:
			break;
		}

	}
	
	/**
	 * HEADSET_PLUG_IN and HANDLER_HEADSET_PLUG share the value 1 but apply to different message
	 * fields, arg1 and what.
	 */
	private final static int HEADSET_PLUG_IN = 1;
	private final static int HEADSET_PLUG_OUT = 2;
	private final static int HANDLER_HEADSET_PLUG = 1;
	
	/**
	 * Bound to the Looper of the thread that constructs the fragment; it is the only code that
	 * changes the connection views and mHeadsetPlugIn.
	 */
	private Handler mHandler = new Handler ()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_HEADSET_PLUG:
				// arg1 carries the plug state set by the receiver; any other value is only logged.
				if (msg.arg1 == HEADSET_PLUG_IN) 
				{
					mConnectImageView.setImageResource(R.drawable.connect_pic);
					mConnectText.setText(R.string.fm_device_connected);
					mConnectText.setBackgroundResource(R.drawable.btn_connect);
					mHeadsetPlugIn = true;
				} 
				else if (msg.arg1 == HEADSET_PLUG_OUT)
				{
					mConnectImageView.setImageResource(R.drawable.unconnect_pic);
					mConnectText.setText(R.string.fm_device_not_connect);
					mConnectText.setBackgroundResource(R.drawable.btn_unconnect);
					mHeadsetPlugIn = false;
				}
				else
				{
					Log.d(TAG, "This is not support.");
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) == true) {
				// A state of 1 means plugged and 0 means unplugged; a missing extra reads as 0 and
				// so counts as unplugged, and any other value is ignored.
				if (intent.getIntExtra("state", 0) == 1) {
					Log.d(TAG, "This is headphone plugged.");
					Message msg = mHandler.obtainMessage(HANDLER_HEADSET_PLUG,
							HEADSET_PLUG_IN, 0);
					mHandler.sendMessage(msg);
				} else if (intent.getIntExtra("state", 0) == 0) {
					Log.d(TAG, "This is headphone unplugged.");
					Message msg = mHandler.obtainMessage(HANDLER_HEADSET_PLUG,
							HEADSET_PLUG_OUT, 0);
					mHandler.sendMessage(msg);
				}
			}

		}

	};

}
