package com.telmerix.hello;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is its host: creates hello as Android would,
 * opens each screen with its tab button and writes target/screen-<name>.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY);
		hello app = Robolectric.buildActivity(hello.class).setup().get();
		int[] tabs = {R.id.tabbPhone, R.id.tabbContacts, R.id.tabbLogin, R.id.tabbHistory};
		for (AppScreen screen : AppScreen.values()) {
			app.findViewById(tabs[screen.ordinal()]).performClick();
			shadowOf(getMainLooper()).idle();
			View root = app.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote target/screen-" + screen + ".png");
		}
	}
}
