package com.jy7788.util;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example, left out of the default test run: the app starts from its manifest, the
 * photo named by -Dimage goes through ImageUpload, and -Dmessage goes to the receiver as
 * operation 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadExample {

	private static void print(String what, File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		System.out.println(what + ": " + file + ", " + options.outWidth + "x" + options.outHeight
				+ " px, " + file.length() + " bytes");
	}

	@Test
	public void run() {
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		ImageUpload upload = ImageUpload.getInstance(RuntimeEnvironment.getApplication());
		String image = System.getProperty("image");
		float degree = Float.parseFloat(System.getProperty("degree", "0"));
		int maxSize = Integer.parseInt(System.getProperty("maxSize", "100"));
		print("Watermarked", upload.readFromUri(image, degree, maxSize));
		print("Thumbnail", upload.readFromUriSmall(image, degree));

		ImageUpload.sendMesToActivity(3, System.getProperty("message", ""));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
