/*
 * Wraps one FTPClient whose every use is queued on a single-thread executor. Connecting, creating
 * folders, uploading and closing therefore never overlap, and only that thread touches the client.
 * Connect stores its task in mLogin so an upload can log in again after a dropped session, and
 * changeToDirs always walks from the login folder saved in mHome. Callers must call Connect before
 * uploading; CloseService ends the executor, after which no further call can be queued.
 */
package com.soldetra.ftpservice;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.soldetra.activity.KBPlayMusic;
import com.soldetra.activity.KBPlayWave;
import com.soldetra.activity.KBRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP uploads for KBPlayWave (type 0), KBRequest (type 1) and KBPlayMusic (type 2). Every call runs
 * on one worker thread, in call order; an upload's result goes to the caller's getHandler() as
 * 3 (success) or 4 (failure).
 */
public class FTPService {
	private static final String TAG = "FTPService";

	private static final int FTP_UPLOADFILE_SUCCESS = 3;
	private static final int FTP_UPLOADFILE_FAILT = 4;

	private Activity mActivity;
	private int mType;
	private FTPClient mFtp = new FTPClient();
	private String mHome = "/";
	/**
	 * volatile because IsConnect reads it on the caller's thread while the worker writes it.
	 */
	private volatile boolean mConnect = false;
	private Runnable mLogin = null; // the last Connect, run again when the server has closed the session
	private ExecutorService mWorker = Executors.newSingleThreadExecutor();

	public FTPService(Activity activity, int type) {
		mActivity = activity;
		mType = type;
	}

	/**
	 * mActivity must be of the class matching mType, or the cast fails.
	 */
	private Handler getHandler() {
		switch (mType) {
		case 0:
			return ((KBPlayWave) mActivity).getHandler();
		case 1:
			return ((KBRequest) mActivity).getHandler();
		default:
			return ((KBPlayMusic) mActivity).getHandler();
		}
	}

	public boolean IsConnect() {
		return mConnect;
	}

	public void Connect(final String host, final int port, final String user, final String pwd) {
		mWorker.execute(mLogin = new Runnable() {
			public void run() {
				// A repeated Connect while already logged in does nothing.
				if (mConnect) {
					return;
				}
				try {
					mFtp.setConnectTimeout(5000);
					mFtp.connect(host, port);
					if (FTPReply.isPositiveCompletion(mFtp.getReplyCode()) && mFtp.login(user, pwd)) {
						mFtp.enterLocalPassiveMode();
						mFtp.setFileType(FTP.BINARY_FILE_TYPE);
						// Saved so every changeToDirs starts from the login folder rather than
						// wherever the last upload left the client.
						mHome = mFtp.printWorkingDirectory();
						mConnect = true;
					} else {
						mFtp.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						mFtp.disconnect();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				Log.d(TAG, "Connect " + host + ":" + port + " " + mConnect);
			}
		});
	}

	// 在服务器上逐级创建目录，并进入该目录
	private boolean changeToDirs(String dirs) throws IOException {
		mFtp.changeWorkingDirectory(mHome);
		for (String dir : dirs.split("/")) {
			// Empty parts from leading, trailing or doubled slashes are skipped, e.g. "/rec/a/"
			// visits rec, then a.
			if (dir.length() == 0) {
				continue;
			}
			if (!mFtp.changeWorkingDirectory(dir)) {
				// The result of makeDirectory is ignored; the change of folder that follows
				// decides success.
				mFtp.makeDirectory(dir);
				if (!mFtp.changeWorkingDirectory(dir)) {
					return false;
				}
			}
		}
		return true;
	}

	public void CreateDirs(final String dirs) {
		mWorker.execute(new Runnable() {
			public void run() {
				try {
					if (mConnect) {
						changeToDirs(dirs);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void UpLoadFile(final String localPath, final String remoteDir) {
		mWorker.execute(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					try {
						if (mConnect) {
							// A NOOP tests whether the server still holds the session.
							mFtp.sendNoOp();
						}
					} catch (IOException e) { // the server closed the session (idle timeout): connect again
						mFtp.disconnect();
						mConnect = false;
						// Runs the saved login inline on this worker thread, so the upload below
						// sees its result.
						mLogin.run();
					}
					if (mConnect && changeToDirs(remoteDir)) {
						File file = new File(localPath);
						InputStream in = new FileInputStream(file);
						ok = mFtp.storeFile(file.getName(), in);
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "UpLoadFile " + localPath + " -> " + remoteDir + " " + ok);
				// A result is sent in every case, and not being connected reports failure.
				getHandler().sendEmptyMessage(ok ? FTP_UPLOADFILE_SUCCESS : FTP_UPLOADFILE_FAILT);
			}
		});
	}

	public void CloseService() {
		mWorker.execute(new Runnable() {
			public void run() {
				try {
					if (mFtp.isConnected()) {
						mFtp.logout();
						mFtp.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mConnect = false;
			}
		});
		// After shutdown the queued close still runs, but any later task is rejected.
		mWorker.shutdown();
	}
}
