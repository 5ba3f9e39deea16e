/*
 * Launches the manifest's launcher activity through Host and polls the current activity. Each time
 * that activity changes, it prints the view tree and saves a PNG. If the number property is set,
 * it also fills and submits the sign-in form. The loop then pumps the host and sleeps 100 ms, for
 * at most 100 rounds (about ten seconds).
 */
package com.elvitro.heyu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the manifest's launcher under Robolectric, follows each activity started, prints its
 * views and saves a screenshot in target/screenshots. With -Dnumber and -Dpassword it signs in on the first screen;
 * -Dlauncher names another launcher of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		if (System.getProperty("launcher") != null) {
			launcher.setClassName(host.app, System.getProperty("launcher"));
		}
		Activity shown = host.launch(launcher);
		int n = 0;
		Activity last = null;
		// The loop stops at the first round divisible by 10 on which the activity has not changed
		// since the last print. For example, if a screen appears at round 3, rounds 4 to 9 keep
		// going and round 10 stops. A change at round 9 instead pushes the stop to round 20.
		for (int i = 0; i < 100 && (last != host.current || i % 10 != 0); i++) {
			if (last != host.current) {
				last = host.current;
				print(last, n++);
				String number = System.getProperty("number");
				// Only a screen with btnNext gets the form filled and clicked, so any other screen
				// is just printed.
				if (number != null && last.findViewById(R.id.btnNext) != null) {
					((TextView) last.findViewById(R.id.editMsisdn)).setText(number);
					((TextView) last.findViewById(R.id.editPassword)).setText(System.getProperty("password"));
					last.findViewById(R.id.btnNext).performClick();
				}
			}
			host.pump();
			Thread.sleep(100);
		}
		System.out.println("[start] stayed on " + host.current.getClass().getName());
	}

	private static void print(Activity a, int n) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("[start] screen " + n + ": " + a.getClass().getName());
		System.out.print(Host.describe(root, "  "));
		// A decor view that has not been laid out has zero size, and Bitmap.createBitmap rejects
		// zero sizes, so 320 by 470 is used instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 320;
		int h = root.getHeight() > 0 ? root.getHeight() : 470;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The counter prefix keeps the files in visit order and keeps them apart when the same
		// activity shows twice.
		File f = new File("target/screenshots/" + n + "-" + a.getClass().getSimpleName() + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[start] screenshot " + f.getPath());
	}
}
