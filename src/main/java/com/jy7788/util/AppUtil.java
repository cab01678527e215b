package com.jy7788.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {

	/**
	 * Turns each "\\uXXXX" escape into its character and leaves the rest of the text as it is.
	 */
	public static String UnicodeToGB2312(String str) {
		Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char c = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns bm clockwise by degree about its centre; 0 returns bm itself.
	 */
	public static Bitmap rotate(Bitmap bm, float degree) {
		if (degree == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degree, bm.getWidth() / 2f, bm.getHeight() / 2f);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * The size of the file at path in whole kilobytes.
	 */
	public static int computeFileSize(String path) {
		return (int) (new File(path).length() / 1024);
	}
}
