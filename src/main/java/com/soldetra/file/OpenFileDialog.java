/*
 * Builds the dialog around FileSelectView, a ListView that is both the dialog content and its own
 * click listener. The view keeps the current folder in mPath. refreshFileList rebuilds mList from
 * that folder and sets a fresh adapter, while onItemClick either moves mPath and refreshes or
 * reports the chosen file. createDialog links the dialog back into the view so that a selection
 * can close it.
 */
package com.soldetra.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.soldetra.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file browser dialog. It opens on the external storage folder; the first rows go to the root
 * and to the parent folder, then come the folders and the files with one of the given suffixes
 * (e.g. ".wav;"). Tapping a folder walks into it; tapping a file hands its path to the callback as
 * "path" and closes the dialog. The icons map keys are sRoot, "..", ".", an extension and "".
 */
public class OpenFileDialog {
	private static final String TAG = "OpenFileDialog";
	/**
	 * Public and mutable. It is both the top folder, where no root or parent rows are shown, and
	 * the path the root row jumps to.
	 */
	public static String sRoot = "/";
	private static final String sParent = "..";
	private static final String sFolder = ".";
	private static final String sEmpty = "";

	public static Dialog createDialog(int id, Context context, String title,
			CallbackBundle callback, String suffix, Map<String, Integer> images) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		FileSelectView view = new FileSelectView(builder.getContext(), callback, suffix, images);
		builder.setView(view);
		Dialog dialog = builder.create();
		dialog.setTitle(title);
		// Set after create because the view exists before the dialog; without it a file pick would
		// not close the dialog.
		view.mDialog = dialog;
		return dialog;
	}

	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
		private CallbackBundle mCallback;
		private String mPath = Environment.getExternalStorageDirectory().getPath();
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private String[] mSuffixes;
		private Map<String, Integer> mImages;
		private Dialog mDialog;

		public FileSelectView(Context context, CallbackBundle callback, String suffix,
				Map<String, Integer> images) {
			super(context);
			mCallback = callback;
			// E.g. ".WAV;.mp3" becomes [".wav", ".mp3"]; with a null suffix no file passes accept,
			// so only folders are listed.
			mSuffixes = suffix == null ? new String[0] : suffix.toLowerCase().split(";");
			mImages = images;
			setOnItemClickListener(this);
			refreshFileList();
		}

		private Integer getImageId(String key) {
			if (mImages != null && mImages.containsKey(key)) {
				return mImages.get(key);
			}
			// A key not in the map falls back to the "" icon; with no map at all every icon is
			// null.
			return mImages == null ? null : mImages.get(sEmpty);
		}

		private void addRow(String name, String path, Integer img) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("path", path);
			map.put("img", img);
			mList.add(map);
		}

		private boolean accept(String name) {
			String lower = name.toLowerCase();
			for (String s : mSuffixes) {
				if (s.length() > 0 && lower.endsWith(s)) {
					return true;
				}
			}
			return false;
		}

		private int refreshFileList() {
			File[] files = new File(mPath).listFiles();
			// listFiles gives null for an unreadable folder. The old rows then stay, and -1 tells
			// onItemClick to restore the old path.
			if (files == null) {
				Toast.makeText(getContext(), "无权访问该目录", Toast.LENGTH_SHORT).show();
				return -1;
			}
			mList.clear();
			if (!mPath.equals(sRoot)) {
				addRow(sRoot, sRoot, getImageId(sRoot));
				addRow(sParent, new File(mPath).getParent(), getImageId(sParent));
			}
			// Files are gathered separately and appended after the loop, so every folder row comes
			// before every file row.
			List<Map<String, Object>> fileRows = new ArrayList<Map<String, Object>>();
			for (File file : files) {
				// Folders whose contents cannot be listed are left out.
				if (file.isDirectory() && file.listFiles() != null) {
					addRow(file.getName(), file.getPath(), getImageId(sFolder));
				} else if (file.isFile() && accept(file.getName())) {
					String name = file.getName();
					int dot = name.lastIndexOf('.');
					// The icon key is the lowercase extension without its dot, e.g. "Beat.WAV"
					// looks up "wav".
					String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : sEmpty;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					map.put("path", file.getPath());
					map.put("img", getImageId(ext));
					fileRows.add(map);
				}
			}
			mList.addAll(fileRows);
			setAdapter(new SimpleAdapter(getContext(), mList, R.layout.filedialogitem,
					new String[] { "img", "name", "path" }, new int[] {
							R.id.filedialogitem_img, R.id.filedialogitem_name,
							R.id.filedialogitem_path }));
			// The count of all entries in the folder, including those filtered out.
			return files.length;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String path = (String) mList.get(position).get("path");
			String name = (String) mList.get(position).get("name");
			File file = new File(path);
			// The root and parent rows are matched by name; any other row navigates if its path is
			// a directory.
			if (name.equals(sRoot) || name.equals(sParent) || file.isDirectory()) {
				String old = mPath;
				mPath = path;
				if (refreshFileList() == -1) {
					mPath = old;
				}
			} else {
				Log.d(TAG, "select " + path);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				mCallback.callback(bundle);
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		}
	}
}
