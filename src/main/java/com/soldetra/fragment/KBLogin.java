/*
 * Runs the login screen, where a user enters a phone number and password, picks dates and either
 * logs in offline or through a socket server. A tap on the finish button calls Login, which either
 * posts the offline message straight to mLocalHandler or starts a worker thread that sends a JSON
 * request and posts a status code back to it. On the main thread, mLocalHandler shows a toast,
 * saves settings and baby info to KBConfig, then sends message 2 to the activity's handler.
 * onAttach must run first because that handler comes from KBMain, and onCreateView must build the
 * views before onResume fills them.
 */
package com.soldetra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.activity.KBMain;
import com.soldetra.activity.R;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.net.SyncSocket;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.utils.KBConfiguration;
import com.soldetra.utils.Md5Cipher;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KBLogin extends Fragment implements View.OnTouchListener,
		View.OnClickListener, MediaPlayer.OnCompletionListener{

	private static final String TAG = "KBLogin";
	/**
	 * These are msg.what values in the mLocalHandler switch, alongside OFFLINE_LOGIN_MODE (2), so
	 * all four must stay distinct.
	 */
	private static final int NET_STATUS_SUCCESS = 0;
	private static final int NET_STATUS_FAILT = 1;
	private static final int NET_STATUS_TIME_OUT = -1;
	
	private EditText mMotherBirthday, mActivityCode;
	private EditText mBabyDueTime,mBabyName, mUserPhone, mUserPass;
	private LinearLayout mLinearLayoutInputInfo, mWelcomeLinearLayout;
	private TextView mMotherText, mCountDownText;
	private TextView mVersion;
	private Button mFinishButton;
	/**
	 * Scratch date shared by onTouch, the picker callbacks and updateDateDisplay; mMonth is
	 * zero-based, as Calendar gives it.
	 */
	private int mDay, mMonth, mYear;
	private MediaPlayer mMediaPlayer;
	private CheckBox mRemPwd, mOffline;
	private Handler mHandler = null;
	private SyncSocket sync = null;
	/**
	 * mRememberPwd is set by the remember checkbox and read by AfterLoginSuccess to decide whether
	 * the password is stored.
	 */
	private boolean mFlag = false, mRememberPwd = false;
	private String mUser, mPwd;
	/**
	 * mLoginRem is loaded from KBConfig in onResume; mOffFlag follows the offline checkbox and is
	 * tested first in Login.
	 */
	private boolean mLoginRem = Boolean.FALSE, mOffFlag = Boolean.FALSE;
	private ProgressDialog progressDialog;

	/**
	 * mSend is built in Login and read by the worker thread; mRecv, mCode and mErrorMSG are
	 * written there and read by mLocalHandler after it gets a message.
	 */
	private JSONObject mSend, mRecv;
	private HashMap<String, Object> mSendContent;
	private ArrayList<String> mSendList, mRecvList;
	private ArrayList<HashMap<String, Object>> mRecvHashMapList = null;
	private String mCode, mErrorMSG;
	private Button mRegister;
	private static final int OFFLINE_LOGIN_MODE = 2;

	@SuppressLint("HandlerLeak")
	private Handler mLocalHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NET_STATUS_TIME_OUT:
				progressDialog.dismiss();

				ShowCommandText(mErrorMSG);	//Show error message
				break;
			case NET_STATUS_SUCCESS:
				progressDialog.dismiss();	//Before save to Preference
				ShowCommandText("登录成功!");
				AfterLoginSuccess();	//set preference
				// Sent only after AfterLoginSuccess has written the settings, so the activity gets
				// the message once they are stored.
				mHandler.sendEmptyMessage(2);
				break;
			case NET_STATUS_FAILT:
				progressDialog.dismiss();
				ShowCommandText(mErrorMSG);	//Show error message
				break;
			case OFFLINE_LOGIN_MODE:
				ShowCommandText("登录成功!");	//Before save to Preference
				AfterOfflineLogin();		//set preference
				mHandler.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		};
	};
	
	public void ShowCommandText(String t) {
		Toast.makeText(getActivity(), t, Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means the fragment can only attach to a KBMain; any other activity throws
        // ClassCastException here.
        mHandler = ((KBMain)activity).getHandler();
    }

	@Override
	public void onResume() {

		// Done before the KBConfig reads below, on every resume.
		KBSpreferences.initPreferences(getActivity());

		// If the read throws NullPointerException, mLoginRem keeps its earlier value, false on a
		// new fragment.
		try {
			mLoginRem = KBConfig.getLoginRem();
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		}
		if (mLoginRem == true) {
			mUser = KBConfig.getLoginUser();
			mPwd = KBConfig.getLoginPwd();
			Log.d("KBLogin", "mUser =" + mUser);
			mUserPhone.setText(mUser);
			mUserPass.setText(mPwd);
			// If the box was unchecked, this fires the mRemPwd listener, which writes the text
			// just set back into KBConfig.
			mRemPwd.setChecked(true);
		}
		super.onResume();
	}
	
	@SuppressLint({ "InflateParams", "CutPasteId" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with a null parent, so the layout's root parameters are not applied from a
		// container.
		View view = inflater.inflate(R.layout.activity_login, null);
		
		Log.d(TAG,"onCreateView...");
		mSend = new JSONObject();
		mRecv = new JSONObject();
		mSendList = new ArrayList<String>();
		mRecvList = new ArrayList<String>();
		mSendContent = new HashMap<String, Object>();
		mRecvHashMapList = new ArrayList<HashMap<String, Object>>();
		
		//get Software Version
		PackageManager manager = getActivity().getPackageManager();
		PackageInfo info = null;
		try {
			 info = manager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = "版本号："+ info.versionName;

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("正在连接中，请稍后......");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mLinearLayoutInputInfo = (LinearLayout) view.findViewById(R.id.login_content_layout);
		mWelcomeLinearLayout = (LinearLayout) view.findViewById(R.id.login_welcome_layout);
		mBabyDueTime = (EditText) view.findViewById(R.id.login_baby_due_time_input);
		mBabyDueTime.setOnTouchListener(this);
		mBabyName = (EditText) view.findViewById(R.id.login_baby_name_input);
		// onTouch has no case for this field and returns false, so it keeps normal text editing.
		mBabyName.setOnTouchListener(this);
		mMotherBirthday = (EditText) view.findViewById(R.id.login_mother_birthday_input);
		mMotherBirthday.setOnTouchListener(this);
		mActivityCode = (EditText) view.findViewById(R.id.login_activity_code_input);
		mMotherText = (TextView) view.findViewById(R.id.welcome_line_text1);
		mCountDownText = (TextView) view.findViewById(R.id.welcome_line_text5);
		mFinishButton = (Button) view.findViewById(R.id.login_finish_btn);
		mFinishButton.setOnClickListener(this);
		mUserPhone = (EditText)view.findViewById(R.id.login_user_phone_input);
		mUserPass = (EditText)view.findViewById(R.id.login_user_pass_input);
		mVersion = (TextView) view.findViewById(R.id.login_version);
		mVersion.setText(version);
		
		//Remember Password Check Box
		mRemPwd = (CheckBox)view.findViewById(R.id.login_check_remem_pass);
		//Off line Check Box
		mOffline = (CheckBox)view.findViewById(R.id.login_offline_mode);
		
		// Checking stores the current field text in KBConfig at once; unchecking clears the stored
		// user and password to empty strings. AfterLoginSuccess later writes both again.
		mRemPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					mRememberPwd = Boolean.TRUE;
					KBConfig.setLoginUser(mUserPhone.getText().toString());
					KBConfig.setLoginPwd(mUserPass.getText().toString());
				}else {
					mRememberPwd = Boolean.FALSE;
					KBConfig.setLoginUser("");
					KBConfig.setLoginPwd("");
				}
				Log.d(TAG, "mRememberPwd =" + mRememberPwd);
			};
		});
		
		// While checked, the phone, password and remember controls are disabled, and Login skips
		// validation and the network entirely.
		mOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					mOffFlag = Boolean.TRUE;
					//Disable the Login control
					mUserPhone.setEnabled(false);
					mRemPwd.setEnabled(false);
					mUserPass.setEnabled(false);
					
				}else {
					mOffFlag = Boolean.FALSE;
					//Enable the Login control
					mUserPhone.setEnabled(true);
					mRemPwd.setEnabled(true);
					mUserPass.setEnabled(true);	
				}
				Log.d(TAG, "mOffFlag =" + mOffFlag);
			};
		});
		
		mRegister = (Button)view.findViewById(R.id.login_register_btn);
		mRegister.setOnClickListener(this);
		// Runs before the layout is shown, on every view creation.
		FirstRun();
		
		//是否已登录
		if (KBConfig.getActivation() == Boolean.TRUE) {
			mLinearLayoutInputInfo.setVisibility(View.VISIBLE);
			mWelcomeLinearLayout.setVisibility(View.GONE);
		} else {
			mLinearLayoutInputInfo.setVisibility(View.VISIBLE);
			mWelcomeLinearLayout.setVisibility(View.GONE);
		}
		return view;
	}

	private void updateDateDisplay(EditText v) {
		// Pads month and day to two digits; mMonth is zero-based, so mMonth 2 and mDay 5 give
		// "-03-05", while mMonth 10 and mDay 12 give "-11-12".
		v.setText(new StringBuilder().append(mYear).append("-")
				.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
				.append((mDay < 10) ? "0" + mDay : mDay));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger lift opens a picker; returning true there consumes it, while other
		// events and views return false and behave normally.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Each picker opens on today's date; the chosen date overwrites the shared fields
			// before it is formatted into the touched field.
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			switch (v.getId()) {
			case R.id.login_baby_due_time_input:
				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mYear = year;
								mMonth = monthOfYear;
								mDay = dayOfMonth;
								updateDateDisplay(mBabyDueTime);
							}
						}, mYear, mMonth, mDay).show();
				return true;
			case R.id.login_mother_birthday_input:
				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mYear = year;
								mMonth = monthOfYear;
								mDay = dayOfMonth;
								updateDateDisplay(mMotherBirthday);
							}
						}, mYear, mMonth, mDay).show();
				return true;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_mother_birthday_input:
			mHandler.sendEmptyMessage(1);
			break;
		case R.id.login_finish_btn:
			Login(Boolean.FALSE);
			break;
		case R.id.login_register_btn:
			mHandler.sendEmptyMessage(7);
			break;
		default:
			break;
		}
	}
	
	/**
	 * With Auto true the stored user and password are sent instead of the field text, but the
	 * fields must still be non-empty to pass the check below.
	 */
	public void Login(boolean Auto) {
	
		/* Off line Login method */
		if(mOffFlag == true) {
			mLocalHandler.sendEmptyMessage(OFFLINE_LOGIN_MODE);
			return;
		}
		 /* Login function */
		if (0 == mUserPhone.getText().length()
				|| 0 == mUserPass.getText().length()) {

			Log.d(TAG,"Parameter is invalid");

			mHandler.sendEmptyMessage(5);
			return;
		}
		// The dialog cannot be dismissed by the user; each result message sent from the worker
		// dismisses it.
		progressDialog.show();
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		String name, pwd;

		if (Auto) {
			name = KBConfig.getLoginUser();
			pwd = KBConfig.getLoginPwd();
			Log.d(TAG, "name =" + name);
		} else {
			name = mUserPhone.getText().toString();
			pwd = mUserPass.getText().toString();
		}

		// Only the result of Md5Cipher.encrypt is sent, never the typed password.
		pwd = Md5Cipher.encrypt(pwd);
		String phoneID = KBMain.GetPhoneID();

		// login_type is "1" normally and "2" once KBConfig reports activation.
		String type = "1";
		// 是否已登录
		if (KBConfig.getActivation() == Boolean.TRUE) {
			type = "2";
		}
		// mSend is built from mSendContent alone, so this list does not reach the server.
		mSendList.add("name");
		mSendList.add("sex");
		mSendList.add("age");
		mSendList.add("due_date");
		mSendList.add("province");
		mSendList.add("city");
		mSendList.add("login_phone_no");
		mSendList.add("login_pwd");
		mSendList.add("active_code");
		mSendList.add("phone_id");
		mSendContent.put("login_username", name);
		mSendContent.put("login_pwd", pwd);
		mSendContent.put("phone_id", phoneID);
		mSendContent.put("login_type", type);
		Log.d(TAG, "name =" + name + "phoneID =" + phoneID);

		// put replaces values under the same keys, so each call sends just these four keys with
		// the latest values.
		mSend = new JSONObject(mSendContent);// JSONObject for Send
		Log.d(TAG, "mSend keys =" + mSend.names());
		Thread thread = new Thread() {
			public void run() {
				// The connection, send and receive all run on this thread, keeping socket work off
				// the main thread.
				sync = new SyncSocket(KBConfiguration.Socket_Host,
						KBConfiguration.Socket_Port, "2005");
				sync.SyncSend(mSend); // Send Data to Server.
				
				mRecv = sync.GetRecvJSONObject(); // Received Data From Server.

				sync = null;
				
				// A reply without these keys leaves them empty, not at an earlier reply's values
				mCode = "";
				mErrorMSG = "";
				try {
					mCode = mRecv.getString("result_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, "mCode =" + mCode);
				// Only "00", in any case, counts as success; a reply without result_code leaves
				// mCode empty and takes the failure branch.
				if (mCode.equalsIgnoreCase("00")) {
					mLocalHandler.sendEmptyMessage(NET_STATUS_SUCCESS);
				} else {
					try {
						// A failure reply without err_msg leaves mErrorMSG empty, so the toast
						// shows no text.
						mErrorMSG = mRecv.getString("err_msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mLocalHandler.sendEmptyMessage(NET_STATUS_FAILT);
				}
			}
		};

		thread.start();
	}
	
	public void AfterOfflineLogin() {
		// Offline login marks the app activated and turns baby mode off without any server check.
		KBConfig.setActivation(Boolean.TRUE);
		KBConfig.setBabyMode(Boolean.FALSE);
		// A fixed user value is stored; the password and remember flag are left as they were.
		String phone = "10000000000";
		KBConfig.setLoginUser(phone);
		SaveBabyInfo();
	}
	
	//Save config parameters after login success
	public void AfterLoginSuccess() {		
		String phone,pass;		
		// The field text is saved even when Login ran with Auto true and sent the stored
		// credentials.
		phone = mUserPhone.getText().toString();
		pass = mUserPass.getText().toString();		
		KBConfig.setLoginRem(mRememberPwd);
		KBConfig.setLoginUser(phone);
		// The password is kept only when remembering is on; otherwise an empty string replaces any
		// earlier one.
		KBConfig.setLoginPwd(mRememberPwd ? pass : "");
		KBConfig.setActivation(Boolean.TRUE);
		SaveBabyInfo();
	}

	//Save the due date and baby name filled in; an empty field keeps the stored value
	private void SaveBabyInfo() {
		if (mBabyDueTime.getText().length() > 0) {
			KBConfig.setDueDate(mBabyDueTime.getText().toString());
		}
		if (mBabyName.getText().length() > 0) {
			KBConfig.setBabyName(mBabyName.getText().toString());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
	
	/**
	 * The SoldeTra folder on external storage marks a completed first run: when it is missing it
	 * is created and KBCommonUtils.FirstRun is called, so deleting it makes the defaults run
	 * again.
	 */
	public void FirstRun() {
		String path = KBCommonUtils.getExternalStoragePath();
		String dir = path + File.separator + "SoldeTra" + File.separator;
		File FileDir = new File(dir);
		Log.d(TAG, "FileDir " + FileDir.getAbsolutePath());
		if (FileDir.exists() == true) {
			Log.d(TAG, "FirstRun 2");
		} else {
			FileDir.mkdirs();
			// the defaults fill only settings not stored yet
			KBCommonUtils.FirstRun();
			Log.d(TAG, "FirstRun");
			
		}
	}
	
}
