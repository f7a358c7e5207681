/*
 * Lets a logged-in user send a text question to a server, with an optional picture taken by the
 * camera or picked from the gallery. A picked image is copied on a background thread into a
 * per-user folder under a new name made from a timestamp and the device ID. On send, SendToFTP
 * waits for that copy, uploads the picture over FTP if one is set, and otherwise calls Request
 * directly. Request builds a JSON message and sends it over a SyncSocket on a worker thread. It
 * stores the question in the local ReplayAdapter database on a "00" reply and reports every
 * outcome through mHandler, which also turns FTP_UPLOADFILE_SUCCESS into a call to Request.
 */
package com.soldetra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.database.ReplayAdapter;
import com.soldetra.file.CallbackBundle;
import com.soldetra.file.OpenFileDialog;
import com.soldetra.ftpservice.FTPService;
import com.soldetra.net.SyncSocket;
import com.soldetra.utils.KBConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBRequest extends Activity implements View.OnClickListener {
	private ImageButton mBack = null;
	private Button mRequest = null;
	private EditText mQuesText = null;
	private ImageButton mPhotoButton = null;
	private TextView mTitle = null;

	/**
	 * Message codes handled by mHandler; the time-out code is negative so it cannot clash with the
	 * other small positive codes.
	 */
	private static final int NET_STATUS_SUCCESS = 0X00;
	private static final int NET_STATUS_FAILT = 0X01;
	private static final int NET_STATUS_TIME_OUT = -0X01;
	private static final int NO_INPUT = 0X02;
	private static final int FTP_UPLOADFILE_SUCCESS = 0X03;
	private static final int FTP_UPLOADFILE_FAILT = 0X04;
	private static final int NO_FILE_SELECT = 0X05;
	private static int openfileDialogId = 0x0001;
	private String TAG = "KBRequest";
	private String mPhoneID = null;
	/**
	 * Base folders for camera photos (file_str) and copied gallery images (file_bmp); onCreate
	 * appends the login user and a separator to each, so both are per-user.
	 */
	private String file_str = Environment.getExternalStorageDirectory()
			.getPath() + "/SoldeTra/mycamera/Request/";
	private String file_bmp = Environment.getExternalStorageDirectory()
			.getPath() + "/SoldeTra/mycamera/Request/bmp/";
	private String PhotoFile;
	/**
	 * Set by FileRename and joined by SendToFTP before an upload; it stays non-null after the copy
	 * ends, so later joins return at once.
	 */
	private Thread mCopy = null; // copies the chosen picture to PhotoFile
	private Bitmap mBitMap;
	private boolean mFlag = false;
	private SyncSocket sync = null;
	private ProgressDialog progressDialog;
	
	private String mSDCardFilePath;
	
	private JSONObject mSend;
	private JSONObject mRecv;
	private String mCode;
	private String mErrorMSG;
	private String mUser;
	private FTPService ftp;
	/**
	 * True while a picture is meant to go with the question; SendToFTP uses it to choose between
	 * an FTP upload and a plain Request.
	 */
	private boolean mPhoto = false;
	/**
	 * Shared code of the form timestamp plus device ID; it names the picture file, forms
	 * unique_code together with the user name, and is cleared after a successful send.
	 */
	private String mRequestImgCode = null;
	private ReplayAdapter mReplayDb = null;
	/**
	 * Day of the question in yyyy-MM-dd form, set by Request and read once, then cleared, by
	 * SaveInfoToDB.
	 */
	private String mCreateQuestionTime;
	
	private ArrayList<String> MapList = null;
	private HashMap<String, Object> send = null;

	/**
	 * Exposes mHandler so code holding this activity can post the message codes above to the UI
	 * thread.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request);
		// 实例化数据
		mReplayDb = new ReplayAdapter(this);
		// The database adapter is opened here, before any send can reach SaveInfoToDB.
		mReplayDb.open(0);

		KBSpreferences.initPreferences(this);
		// 获取设备ID
		TelephonyManager TelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		String m_szAndroidID = Settings.Secure.getString(this
				.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The device ID is the telephony ID and the Android ID joined as strings; a null part
		// appears as the text "null" because of Java string concatenation.
		mPhoneID = szImei + m_szAndroidID;
		Log.d(TAG, "mPhoneID = " + mPhoneID);
		// 保存设备号
		KBConfig.setDeviceID(mPhoneID);
		// 获取登录用户
		mUser = KBConfig.getLoginUser();

		// Must run after mUser is read, since the folder paths end in the user name; mkdirs below
		// creates any missing parent folders.
		file_bmp += mUser + File.separator;
		file_str += mUser + File.separator;

		File dir_img = new File(file_str);
		if (!dir_img.exists()) {
			dir_img.mkdirs();
		}
		File dir = new File(file_bmp);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		ftp = new FTPService(this, 1);
		progressDialog = new ProgressDialog(KBRequest.this);
		progressDialog.setMessage("正在连接中，请稍后......");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mSend = new JSONObject();
		mRecv = new JSONObject();
		MapList = new ArrayList<String>();
		send = new HashMap<String, Object>();

		mBack = (ImageButton) findViewById(R.id.request_back_button);
		mRequest = (Button) findViewById(R.id.request_config);
		mQuesText = (EditText) findViewById(R.id.request_input);
		mPhotoButton = (ImageButton) findViewById(R.id.request_img);
		mTitle = (TextView) findViewById(R.id.request_title_name);
		mBack.setOnClickListener(this);
		mRequest.setOnClickListener(this);
		mPhotoButton.setOnClickListener(this);
		mTitle.setOnClickListener(this);
	}

	/**
	 * Runs on the UI thread, so every Toast, the progress dialog and the text field are touched
	 * only here and never from the worker threads that post these codes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NET_STATUS_TIME_OUT:
				progressDialog.dismiss();
				ShowCommandText("连接超时！");
				break;
			case NET_STATUS_SUCCESS:
				progressDialog.dismiss();
				ShowCommandText("留言成功！");
				mQuesText.setText("");
				// the next question gets a code of its own and no picture unless one is chosen
				mRequestImgCode = null;
				PhotoFile = null;
				mPhoto = false;
				break;
			case NET_STATUS_FAILT:
				progressDialog.dismiss();
				ShowCommandText(mErrorMSG);
				break;
			case NO_INPUT:
				ShowCommandText("留言为空,请重新输入！");
				break;
			case FTP_UPLOADFILE_SUCCESS:
				Request();
				break;
			case FTP_UPLOADFILE_FAILT:
				// the picture could not be uploaded, so the question is not sent
				ShowCommandText("连接超时！");
				break;
			case NO_FILE_SELECT:
				ShowCommandText("请选择图片文件！");
				break;
			default:
				break;
			}
		}
	};

	// 按钮点击事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.request_back_button:
			this.finish();
			break;
		case R.id.request_config: {
			// Only a wholly empty text is refused here; whitespace counts as input. Request
			// repeats the same check.
			if (mQuesText.getText().toString().equalsIgnoreCase("")) {
				mHandler.sendEmptyMessage(NO_INPUT);
			} else {
				// PhotoFile may be null; SendToFTP then skips the upload unless mPhoto is still
				// true.
				SendToFTP(PhotoFile);
			}
			break;
		}
		case R.id.request_img:
			// Set before the chooser opens; onActivityResult lowers it again if the pick is
			// cancelled with no earlier picture or yields no path.
			mPhoto = true;
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
			break;
		default:
			break;
		}
	}

	// 打开文件夹的Dialog函数
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the file-open dialog id is handled; any other id returns null.
		if (id == openfileDialogId) {
			Map<String, Integer> images = new HashMap<String, Integer>();
			// 下面几句设置各文件类型的图标， 需要你先把图标添加到资源文件夹
			images.put(OpenFileDialog.sRoot, R.drawable.filedialog_root); // 根目录图标
			images.put("..", R.drawable.filedialog_folder_up); // 返回上一层的图标
			images.put(".", R.drawable.filedialog_folder); // 文件夹图标
			images.put("wav", R.drawable.filedialog_wavfile); // wav文件图标
			images.put("", R.drawable.filedialog_wavfile);
			// The dialog lists .jpg files; on a pick, the callback stores the path and runs
			// FileRename exactly as a gallery pick does.
			dialog = OpenFileDialog.createDialog(id, this, "打开文件",
					new CallbackBundle() {
						@Override
						public void callback(Bundle bundle) {
							String filepath = bundle.getString("path");
							KBRequest.this.setTitle(filepath);
							mSDCardFilePath = filepath;
							Log.d(TAG, "mSDCardFilePath = " + mSDCardFilePath);
							FileRename();
						}
					}, ".jpg;", images);
		}
		return dialog;
	}
	
	// 获取到图片之后处理文件
		public void FileRename() {
			// The 17-digit millisecond timestamp followed by the device ID gives the code; the
			// target name is that code plus "01.jpg", the same name Request later sends as
			// image_name.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date curDate = new Date(System.currentTimeMillis());
			String timestamp = formatter.format(curDate);
			String deviceId = KBConfig.getDeviceID();
			Log.d(TAG, "ss = " + deviceId);
			mRequestImgCode = null;
			mRequestImgCode = timestamp + deviceId;
			// 创建目标文件
			PhotoFile = null;
			PhotoFile = file_bmp + mRequestImgCode + "01.jpg";
			File target = new File(PhotoFile);
			if (!target.exists()) {
				try {
					// The empty target is created on the UI thread, so PhotoFile names a real file
					// even before the copy thread writes to it.
					target.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			final File source = new File(mSDCardFilePath);
			// 在后台线程中把所选图片复制到目标文件
			mCopy = new Thread() {
				@Override
				public void run() {
					byte[] data = null;
					FileInputStream in = null;
					try {
						in = new FileInputStream(source);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						// the picture can't be read: the question goes out without it
						mPhoto = false;
						PhotoFile = null;
						mHandler.sendEmptyMessage(NO_FILE_SELECT);
						return;
					}
					try {
						// The whole file is read in one buffer sized by available(), then written
						// to PhotoFile in a single call.
						data = new byte[in.available()];
						in.read(data);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					WriteByteArrayToFile(PhotoFile, data);
					
				}
			};
			mCopy.start();

			Log.d(TAG, "PhotoFile =" + PhotoFile);
		}
		
		// 将图片数据写入本地文件
		public void WriteByteArrayToFile(String fileName, byte[] data) {

			// try-with-resources closes the file even when the write fails; the error is only
			// logged.
			try (RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw")) {
				randomFile.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 在Ftp服务器上创建文件夹
		public void CreateFTPDir() {
			// Connects only when the FTP service reports no connection, then creates the
			// directory.
			if (!ftp.IsConnect()) {
				ftp.Connect("192.168.1.185", 5869, "T", "5");
			}
			ftp.CreateDirs("321/");
		}

		// Toast
		public void ShowCommandText(String t) {
			Toast.makeText(KBRequest.this, t, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onStop() {
			super.onStop();
		}

		// 程序关闭之前
		@Override
		protected void onDestroy() {
			// Closes the FTP service before the activity goes away; the null check covers a
			// destroy that happens before onCreate made it.
			if (ftp != null) {
				ftp.CloseService();
			}
			super.onDestroy();
		}
		
		// 拍照
		public void TakePhoto() {
			// A camera photo is always meant to be sent, so mPhoto is raised at once.
			mPhoto = true;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date curDate = new Date(System.currentTimeMillis());
			String timestamp = formatter.format(curDate);
			String deviceId = KBConfig.getDeviceID();
			Log.d(TAG, "ss = " + deviceId);
			mRequestImgCode = null;
			mRequestImgCode = timestamp + deviceId;
			// 创建照片文件
			PhotoFile = null;
			// Camera photos go to file_str, while gallery copies go to file_bmp; both use the same
			// naming scheme as FileRename.
			PhotoFile = file_str + mRequestImgCode + "01.jpg";
			File photo = new File(PhotoFile);
			
			Log.d(TAG, "PhotoFile =" + PhotoFile);
			if (!photo.exists()) {
				try {
					photo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full picture into this file rather than
			// return a thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, 1);
		}
		
		// 上传文件到Ftp服务器
		public void SendToFTP(String filename) {
			// mPhoto is set when the user starts picking or taking a picture and cleared when no
			// picture file could be had. When it is false, the text is sent at once with no upload.
			// A picture still being copied is waited for, so the whole file is uploaded.
			if (mCopy != null) {
				try {
					mCopy.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// When true, Request runs only after the upload succeeds and FTP_UPLOADFILE_SUCCESS
			// reaches mHandler; a failure posts FTP_UPLOADFILE_FAILT and nothing is sent.
			if (mPhoto) {
				try {
					// Connects only when needed, so repeated sends reuse one FTP session; a failed
					// connect is only logged and the upload is still tried.
					if (!ftp.IsConnect()) {
						ftp.Connect(KBConfiguration.FTP_Host,
								KBConfiguration.FTP_Port,
								KBConfiguration.FTP_User, KBConfiguration.FTP_Pwd);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				// The upload target folder is named after the login user, matching the per-user
				// local folders.
				String path = KBConfig.getLoginUser();
				ftp.UpLoadFile(filename, path);
			} else
				Request();
		}

		// 拍照或选择图片返回
		@Override
		@SuppressLint("NewApi")
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Request code 1 is the camera from TakePhoto and 2 is the gallery chooser from onClick.
			if (resultCode == RESULT_OK) {
				// The camera has already written to PhotoFile, so the result Intent is not read;
				// the decode only checks the photo and logs its size.
				if (requestCode == 1) {
					Bitmap cameraBitmap = BitmapDecode(PhotoFile);
					Log.d(TAG, "camorabitmap = " + cameraBitmap.getByteCount());
				}
				if (requestCode == 2) {
					Uri uri = data.getData();
					Log.d("uri", "uri=" + uri.getPath());
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, proj, null, null,
							null);
					// 查询所选图片的文件路径，查询失败时使用uri的路径
					try {
						// A null cursor or a failing query throws here and falls to the catch,
						// which uses the URI's own path instead.
						if (cursor.moveToFirst()) {
							mSDCardFilePath = cursor.getString(0);
							Log.d(TAG, " mSDCardFilePath 1 =" + mSDCardFilePath);
						}
					} catch (Exception e) {
						mSDCardFilePath = uri.getPath();
						Log.d(TAG, " mSDCardFilePath 2 =" + mSDCardFilePath);
					}
					if (cursor != null)
						cursor.close();
					// With no usable path the picture is dropped so the text can still be sent
					// alone; otherwise the copy starts.
					if (mSDCardFilePath == null) {
						mPhoto = false;
					} else {
						FileRename();
					}
				}

			} else if (requestCode == 2) {
				// a cancelled pick keeps an earlier picture, if any
				mPhoto = PhotoFile != null;
			}
		}

		// 根据屏幕重新设置Bitmap
		public Bitmap BitmapDecode(String FilePath) {
			// Two passes: the first reads only width and height, the second decodes with a sample
			// size fitted to the screen.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(FilePath, opt);
			int picWidth = opt.outWidth;
			int picHeight = opt.outHeight;

			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int screenWidth = display.getWidth();
			@SuppressWarnings("deprecation")
			int screenHeight = display.getHeight();

			opt.inSampleSize = 1;
			// The longer side is compared with the matching screen side; e.g. a 4000x3000 picture
			// on a 1080-wide screen gives 4000 / 1080 = 3 by integer division, and a picture no
			// larger than the screen keeps 1.
			if (picWidth > picHeight) {
				if (picWidth > screenWidth)
					opt.inSampleSize = picWidth / screenWidth;
			} else {
				if (picHeight > screenHeight)
					opt.inSampleSize = picHeight / screenHeight;
			}
			opt.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(FilePath, opt);
		}

		// 请求处理
		public void Request() {
			String content = mQuesText.getText().toString();
			if (content.equalsIgnoreCase("")) {
				mHandler.sendEmptyMessage(NO_INPUT);
			} else {
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				String ques = null;
				try {
					// Converts the text to UTF-8 bytes and straight back, so for well-formed text
					// ques equals content.
					ques = new String(content.getBytes("UTF-8"), "UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				int imagecount = 0;
				// A text-only question still needs a unique code, so one is made here the same way
				// as for pictures; with a picture the existing code is kept, so the server can
				// match the uploaded file.
				if (mRequestImgCode == null) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS");
					java.util.Date CurDate = new java.util.Date(
							System.currentTimeMillis());
					String timestamp = formatter.format(CurDate);
					String deviceId = KBConfig.getDeviceID();
					Log.d(TAG, "ss = " + deviceId);
					mRequestImgCode = null;
					mRequestImgCode = timestamp + deviceId;
				}

				SimpleDateFormat fortime = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date curDate = new java.util.Date(
						System.currentTimeMillis());
				mCreateQuestionTime = fortime.format(curDate);
				
				String user = KBConfig.getLoginUser();
				// The unique code is the user name followed by the timestamp-and-device code.
				String uniqueCode = user + mRequestImgCode;
				Log.d(TAG, "uniqueCode =" + uniqueCode);

				// The list and map are cleared first because they are fields reused on every send.
				MapList.clear();
				MapList.add("login_username");
				MapList.add("unique_code");
				MapList.add("question_content");
				MapList.add("image_total");
				send.clear();
				send.put("login_username", user);
				send.put("unique_code", uniqueCode);
				send.put("question_content", ques);
				send.put("image_name_array", String.valueOf(imagecount));
				JSONObject ImgJSON = new JSONObject();
				// Only a set PhotoFile adds an image name; without it the object stays empty.
				if (PhotoFile != null) {
					imagecount = 1;
					//图片全名
					try {
						ImgJSON.put("image_name",mRequestImgCode+"01.jpg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// The array always holds exactly one element, an empty object when there is no
				// picture.
				JSONArray ImgArray = new JSONArray();
				ImgArray.put(ImgJSON);

				JSONObject SendJSON = new JSONObject();
				try {
					SendJSON.put("login_username", user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					SendJSON.put("unique_code", uniqueCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					SendJSON.put("question_content", ques);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					SendJSON.put("image_name_array", ImgArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Stored in a field so the worker thread and SaveInfoToDB read the same message
				// that was built here.
				mSend = SendJSON;

				new Thread() {
					@Override
					public void run() {
						// Network I/O runs on this worker thread; the UI is updated only through
						// mHandler messages.
						sync = new SyncSocket(KBConfiguration.Socket_Host,
								KBConfiguration.Socket_Port,
								"3006");
						sync.SyncSend(mSend);
						mRecv = sync.GetRecvJSONObject();
						sync = null;

						// A reply without these keys leaves them empty, not at an earlier reply's values
						mCode = "";
						mErrorMSG = "";
						try {
							// If result_code is missing, mCode stays "" and the send is reported
							// as failed; err_msg is read only after result_code succeeds.
							mCode = mRecv.getString("result_code");
							mErrorMSG = mRecv.getString("err_msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only "00" counts as success; the question is saved locally before the UI
						// is told, so the database row exists when the success toast shows.
						if (mCode.equalsIgnoreCase("00")) {
							// 将数据信息保存到数据库
							SaveInfoToDB(true, mSend);
							mHandler.sendEmptyMessage(NET_STATUS_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(NET_STATUS_FAILT);
						}
					}
				}.start();
			}
		}
		
		// 将Request数据保存进数据库
		public void SaveInfoToDB(boolean type, JSONObject save) {
			
			Log.d(TAG, "type =" + type + " save = " + save);
			String user = null;
			String code = null;
			String content = null;
			String dector = null;
			String replayType = null;
			String describe = null;
			String status = null;
			// 写入数据库
			String time = mCreateQuestionTime;
			mCreateQuestionTime = null;
			// true inserts a new question row from a sent message; false updates an existing row
			// from a reply message keyed by unique_code.
			if (type) {
				try {
					user = save.getString("login_username");
					code = save.getString("unique_code");
					content = save.getString("question_content");
					// The row gets the user, code, day and text; the rest are fixed values and
					// nulls passed straight to createDiary.
					long rowId = mReplayDb.createDiary(user,code,time,content,"1",null,"2","留言暂未回复",null,null,null);
					Log.d(TAG, "c =" + String.valueOf(rowId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Keys are read in order; a missing key stops the reading there, leaving that
					// field and the later ones null, and the update below still runs with them.
					code = save.getString("unique_code");
					content = save.getString("msg_reply_content");
					dector = save.getString("msg_reply_author");
					replayType = save.getString("msg_reply_author_type");
					status = save.getString("msg_status");
					describe = save.getString("msg_status_describe");
					Log.d(TAG, "Code =" + code + "Content = " + content + "dector=" + dector + "replayType=" + replayType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// Database errors are caught and logged, so a failed update does not stop the
					// caller.
					mReplayDb.updateReplay(code, status, describe, replayType, dector, content);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
			
		}
}
