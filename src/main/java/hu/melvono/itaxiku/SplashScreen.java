/*
 * Runs once at launch. It picks the layout, fills the static Global fields that later screens
 * read, and starts ItaxikService. It asks GCM for a registration only when none is stored, then
 * after a fixed delay replaces itself with MainActivity.
 */
package hu.melvono.itaxiku;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.android.gcm.GCMRegistrar;

import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.Settings;

/**
 * The launcher: shows the splash in the app's language, fills the device globals, starts the
 * location service, registers for push messages once, then opens MainActivity.
 */
public class SplashScreen extends Activity {

	private static final int SPLASH_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lang string resource depends on the locale, so the Hungarian layout is used only
		// where it resolves to "hu".
		if (getString(R.string.lang).equals("hu"))
			setContentView(R.layout.activity_splashscreen_hu);
		else
			setContentView(R.layout.activity_splashscreen);

		Global.device_model = Build.MODEL;
		// executeOnExecutor exists from API 11 (Honeycomb) on.
		Global.overHoney = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixels divided by dots per inch give inches on each axis, and the diagonal follows from
		// Pythagoras: 720/320 = 2.25 and 1280/320 = 4.0 give about 4.59.
		Global.ScreenInInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));

		startService(new Intent(this, ItaxikService.class));
		// An empty id means the device has not registered yet.
		if (GCMRegistrar.getRegistrationId(this).equals(""))
			GCMRegistrar.register(this, Settings.GCMAPIKEY);

		// The Handler is created on the UI thread, so the runnable runs there. finish() keeps the
		// splash out of the back stack.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, MainActivity.class));
				finish();
			}
		}, SPLASH_MS);
	}
}
