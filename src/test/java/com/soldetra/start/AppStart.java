package com.soldetra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.activity.KBMain;
import com.soldetra.stubs.SyncServerStub;
import com.soldetra.utils.KBConfiguration;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric as its host: it does what a phone does (external storage mounted,
 * the manifest's permissions granted, a device id), starts the server stand-in on loopback and points
 * KBConfiguration at it, opens the launcher KBMain, prints the texts shown on the screen and writes a
 * screenshot of the window to target/kbmain.png.
 * System property "accounts" (mvn ... exec:exec -Daccounts=FILE): a file of "phone password" lines for the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppStart.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(perms);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");

		SyncServerStub server = new SyncServerStub();
		String accounts = System.getProperty("accounts", "");
		if (!accounts.isEmpty()) {
			server.loadAccounts(new File(accounts));
		}
		KBConfiguration.Socket_Host = "127.0.0.1";
		KBConfiguration.Socket_Port = server.start(0);
		System.out.println("server stand-in on 127.0.0.1:" + KBConfiguration.Socket_Port);

		try {
			KBMain main = Robolectric.buildActivity(KBMain.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View decor = main.getWindow().getDecorView();
			System.out.println("--- KBMain shows:");
			printTexts(decor);

			File out = new File("target", "kbmain.png");
			out.getParentFile().mkdirs();
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			FileOutputStream os = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("--- screenshot: " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (t.getText().length() > 0 && t.getTransformationMethod() != null) {
				s = t.getTransformationMethod().getTransformation(s, t); // a password shows as dots
			}
			if (s != null && s.length() > 0) {
				System.out.println(s);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
