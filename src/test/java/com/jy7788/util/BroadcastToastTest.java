package com.jy7788.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastToastTest {

	@Before
	public void setUp() {
		new ImageUpload(RuntimeEnvironment.getApplication());
	}

	private String toastFor(int operation, String desc) {
		ShadowToast.reset();
		ImageUpload.sendMesToActivity(operation, desc);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void receiverShowsDescForOperationsTwoAndThree() {
		assertEquals("\\u4f60ok", toastFor(2, "\\u4f60ok"));
		assertEquals("\u4f60ok", toastFor(3, "\\u4f60ok"));
		assertNull(toastFor(1, "ignored"));
		assertNull(toastFor(2, ""));
		assertNull(toastFor(3, ""));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.stoa"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unicodeToGB2312TurnsEscapesIntoCharacters() {
		assertEquals("a\u4f60b \u597d\\u12", AppUtil.UnicodeToGB2312("a\\u4f60b \\u597D\\u12"));
	}

	@Test
	public void releasedContextStopsHelpersUntilSetAgain() {
		ImageUpload upload = ImageUpload.getInstance(RuntimeEnvironment.getApplication());
		upload.releaseContext();
		try {
			ImageUpload.sendMesToActivity(2, "hi");
			throw new AssertionError("sent without a context");
		} catch (NullPointerException expected) {
		}
		upload.setContext(RuntimeEnvironment.getApplication());
		assertEquals("hi", toastFor(2, "hi"));
	}
}
