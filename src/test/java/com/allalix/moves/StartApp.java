package com.allalix.moves;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import backend.BackendServer;

/**
 * The host's part of starting the app: Robolectric plays the platform. Starts the backend stand-in on
 * localhost, lets Robolectric create MovesApplication from the manifest, starts the launcher Activity (or the
 * one named by -Dactivity=, with -Ddata= as its intent data), runs the main looper, prints the screen's visible
 * texts and view ids and writes target/screen.png.
 *
 * mvn -B test -Dtest=StartApp [-Dactivity=.ui.phone.SummaryActivity] [-Ddata=moves://...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(0);
		System.setProperty("moves.api.url", backend.getUrl());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
					name.startsWith(".") ? "com.allalix.moves" + name : name));
		}
		String data = System.getProperty("data", "");
		if (!data.isEmpty()) {
			intent.setData(Uri.parse(data));
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// windows draw their frames as the looper idles, so the screen's animations run to their end
		ShadowView.setUseRealDrawTraversals(true);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// let posted work and the animations run, as on a device a moment after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getName());
		print(activity, root, "");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen: " + png.getAbsolutePath());
	}

	private static void print(Activity activity, View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(activity.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			line.append(" \"").append(((TextView)view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(activity, group.getChildAt(i), indent + "  ");
			}
		}
	}
}
