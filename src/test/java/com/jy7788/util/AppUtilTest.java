package com.jy7788.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	@Test
	public void rotateTurnsAboutTheCentre() {
		Bitmap bm = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		assertSame(bm, AppUtil.rotate(bm, 0));
		Bitmap turned = AppUtil.rotate(bm, 90);
		assertEquals(20, turned.getWidth());
		assertEquals(30, turned.getHeight());
	}

	@Test
	public void computeFileSizeCountsWholeKilobytes() throws Exception {
		File file = File.createTempFile("size", ".jpg");
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(2047);
		assertEquals(1, AppUtil.computeFileSize(file.getPath()));
		raf.setLength(2048);
		assertEquals(2, AppUtil.computeFileSize(file.getPath()));
		raf.close();
		file.delete();
	}
}
