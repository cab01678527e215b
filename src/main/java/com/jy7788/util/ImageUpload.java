/*
 * Turns bitmaps and image files into JPEG files in one shared directory, picked at construction: a
 * photo folder on external storage when it is mounted, else the app cache. Large images are shrunk
 * by decoding with a sample size, re-encoding and measuring until the file fits a size limit, then
 * rotated, watermarked to suit the picture and written out. A separate path makes 120x120
 * thumbnails with an "s_" prefix. The Context and directory are static, so a constructor or
 * getInstance must run before the static writers, and the resource, query and broadcast methods
 * need a Context that is still set.
 */
package com.jy7788.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jy7788.screen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageUpload {
	
	/**
	 * Shared by every instance and static helper. Each constructor call or setContext replaces it,
	 * and after releaseContext the methods that use it need a new setContext.
	 */
	private static Context mContext = null;
	private static ImageUpload instance = null;
	/**
	 * Every file written here lands in this directory, and static methods such as writeToCache
	 * depend on a constructor having set it.
	 */
	private static File cacheDir;  
	 
	public  ImageUpload(Context c){
		mContext = c;
		setFileDir();
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore c, so a new Context has to go
	 * through setContext.
	 */
	public static ImageUpload getInstance(Context c) {
		if (instance == null) {
			instance = new ImageUpload(c);
		}
		return instance;
	}
	
	public void setContext(Context c) {
		mContext = c;
	}
	
	public void releaseContext() {
		mContext = null;
	}
	
	private void setFileDir() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"7788Assis/photo");
		} else {
			// MEDIA_MOUNTED means external storage is writable, so any other state falls back to
			// the app-private cache.
			cacheDir = mContext.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	public File getFileDir(){
		return cacheDir;
	}
	
	
	public String saveBitmapReturnPath(Bitmap bm,int maxSize){
		String path = writeToCache(bm,maxSize);
		return path;
	}
	
			
	/**
	 * writeToCache saves bm as <millis>.jpg in cacheDir, and readFromUri then writes its shrunk,
	 * watermarked result under that same name in cacheDir, replacing the first file.
	 */
	public File formatFileFromBitmap(Bitmap bm,int maxsize){
		String path = writeToCache(bm,maxsize);
		File dfile = readFromUri(path,0.0f,maxsize);
		return dfile;
	}
	
	
	/**
	 * Scales bm, saves it, then rereads it through readFromUriSmall, leaving <millis>.jpg and
	 * s_<millis>.jpg in cacheDir. The passed bitmap ends up recycled either way, so callers must
	 * not draw it afterwards.
	 */
	public File formatFileFromBitmapSmall(Bitmap bm){
		Bitmap temp = zoomImg(bm);
		// zoomImg may hand back bm itself, for example for an input already 120x120, so bm is
		// recycled here only when a new bitmap was made.
		if(bm != null && bm != temp && !bm.isRecycled()){
			bm.recycle();
		}
		String path = writeToCache(temp,0);
		if(temp != null && !temp.isRecycled()){
			temp.recycle();
		}
		File dfile = readFromUriSmall(path,0.0f);
		System.gc();
		return dfile;
	}
	
	public File readFromUriSmall(String stringUri,float degree) {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

		// This bounds-only pass fills outWidth and outHeight without allocating pixels, so
		// changeOptionSmall can choose a sample size before the real decode.
		bitmapFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);

		bitmapFactoryOptions = changeOptionSmall(bitmapFactoryOptions);

		Bitmap bm = BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);
		// Sampling only comes near the target size, so zoomImg then forces exactly 120x120.
		bm = zoomImg(bm);

		bm = AppUtil.rotate(bm, degree);

		FileOutputStream fos = null;
		String fileName = stringUri.substring(stringUri.lastIndexOf("/") + 1,
				stringUri.length());
		
		// The prefix keeps the thumbnail apart from a source file of the same name in cacheDir.
		File targetFile = new File(cacheDir, "s_" + fileName);
		try {
			fos = new FileOutputStream(targetFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
					bm.recycle();
					System.gc();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return targetFile;
	}
	

	/**
	 * Decodes with changeOption's sample size, with no rotation and no watermark; the sample size
	 * stops at 8.
	 */
	public static Bitmap readBitmapFromPath(String stringUri) {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

		bitmapFactoryOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);

		bitmapFactoryOptions = changeOption(bitmapFactoryOptions);

		Bitmap bm = BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);

		return bm;
	}
	

	/**
	 * Encodes at JPEG quality 80 under the current time in milliseconds, so two calls in the same
	 * millisecond write the same file. The path is returned even when the stream could not be
	 * opened.
	 */
	public static String writeToCache(Bitmap bitmap,int maxSize) {
		FileOutputStream fos = null;
		File targetFile = null;
		try {
			targetFile = new File(cacheDir, new Date().getTime() + ".jpg");
			fos = new FileOutputStream(targetFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return targetFile.getAbsolutePath();
	}
	
	public static BitmapFactory.Options changeOption(
			BitmapFactory.Options bitmapFactoryOptions) {
		// Example: 5000x3000 gives h about 1.46 and w about 2.44, so all_Ratio is 2.44 and
		// inSampleSize is 4, which decodes about 1250x750.
		double h = bitmapFactoryOptions.outHeight / 2048.0;
		double w = bitmapFactoryOptions.outWidth / 2048.0;

		double all_Ratio = 0.0;
		if (h > 1 || w > 1) {
			if (h > w) {
				all_Ratio = h;
			} else {
				all_Ratio = w;
			}
		}

		// all_Ratio stays 0 when neither side exceeds 2048, which lands in the first branch.
		if (all_Ratio <= 1) {
			bitmapFactoryOptions.inSampleSize = 1;
		} else if (all_Ratio > 1 && all_Ratio < 2) {
			bitmapFactoryOptions.inSampleSize = 2;
		} else if (all_Ratio >= 2 && all_Ratio < 4) {
			bitmapFactoryOptions.inSampleSize = 4;
		} else if (all_Ratio >= 4) {
			bitmapFactoryOptions.inSampleSize = 8;
		}

		bitmapFactoryOptions.inJustDecodeBounds = false;

		return bitmapFactoryOptions;
	}
	
	public static BitmapFactory.Options changeOptionSmall(
			BitmapFactory.Options bitmapFactoryOptions) {
		// This is integer division before widening. Example: 600x1000 gives h 5 and w 8, so
		// inSampleSize is 8.
		double h = bitmapFactoryOptions.outHeight / 120;
		double w = bitmapFactoryOptions.outWidth / 120;

		// When neither quotient exceeds 1, as for a 120x120 image, inSampleSize keeps its default
		// and the decode is full size.
		if (h > 1 || w > 1) {
			if (h > w) {
				bitmapFactoryOptions.inSampleSize = (int) Math.ceil(h);
			} else {
				bitmapFactoryOptions.inSampleSize = (int) Math.ceil(w);
			}
		}
		
		bitmapFactoryOptions.inJustDecodeBounds = false;

		return bitmapFactoryOptions;
	}
	
	
	/**
	 * Returns the MediaStore DATA column of the first row, or null without one, and needs
	 * mContext to be set.
	 */
	public static String getRealPathFromURI(Uri contentUri) {
		String filePath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		ContentResolver mContentResolver = mContext.getContentResolver();
		Cursor cursor = mContentResolver.query(contentUri, proj, null, null,
				null);
		if (cursor == null) {
			return null;
		}
		// getColumnIndexOrThrow throws IllegalArgumentException if the provider's result has no
		// DATA column.
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (cursor.moveToFirst()) {
			filePath = cursor.getString(column_index);
		}

		cursor.close();

		return filePath;
	}
	
	
	/**
	 * Returns a mutable ARGB_8888 copy of src with a watermark drawn 5 pixels in from the top-left
	 * corner. src is recycled, so callers keep only the returned bitmap.
	 */
	private Bitmap createWaterMark(Bitmap src) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();

		// The copy is needed because a Canvas draws only into a mutable bitmap, and decoded
		// bitmaps are immutable by default.
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);

		if (src != null && !src.isRecycled()) {
			src.recycle();
			System.gc();
		}

		int resId = ImageUpload.getWaterImage(w, h);

		Bitmap wmsrc = drawableToBitmap(resId);

		cv.drawBitmap(wmsrc, 5, 5, null);

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}
	
	
	/**
	 * Scales each axis on its own, so the aspect ratio is not kept. Example: 480x240 gives factors
	 * 0.25 and 0.5, and the result is 120x120.
	 */
	public static Bitmap zoomImg(Bitmap bm) {

		int width = bm.getWidth();
		int height = bm.getHeight();
		int newWidth = 120;
		int newHeight = 120;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	private Bitmap drawableToBitmap(int resId) {
		Drawable drawable = mContext.getResources().getDrawable(resId);
		// The backing bitmap takes the drawable's intrinsic size. An alpha config is used only for
		// a drawable that is not opaque, and RGB_565 otherwise.
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(bitmap);
		
		// Each watermark level is drawn at a fixed size of about 3.5:1, from 75x21 up to 500x143,
		// and an unknown id falls back to the smallest.
		switch (resId) {
		case R.drawable.wa1:
			drawable.setBounds(0, 0, 75, 21);
			break;
		case R.drawable.wa2:
			drawable.setBounds(0, 0, 100, 29);
			break;
		case R.drawable.wa3:
			drawable.setBounds(0, 0, 150, 43);
			break;
		case R.drawable.wa4:
			drawable.setBounds(0, 0, 200, 57);
			break;
		case R.drawable.wa5:
			drawable.setBounds(0, 0, 250, 71);
			break;
		case R.drawable.wa6:
			drawable.setBounds(0, 0, 300, 86);
			break;
		case R.drawable.wa7:
			drawable.setBounds(0, 0, 350, 100);
			break;
		case R.drawable.wa8:
			drawable.setBounds(0, 0, 400, 114);
			break;
		case R.drawable.wa9:
			drawable.setBounds(0, 0, 450, 129);
			break;
		case R.drawable.wa10:
			drawable.setBounds(0, 0, 500, 143);
			break;
		default:
			drawable.setBounds(0, 0, 75, 21);
			break;
		}

		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * MyBroadcastReceiver handles this action, showing desc as a toast for operation 2 and 3.
	 * Needs mContext to be set.
	 */
	public static void sendMesToActivity(int operation, String desc) {
		Intent intent = new Intent();
		intent.putExtra("operation", operation);
		intent.putExtra("desc", desc);
		intent.setAction("android.intent.action.stoa");
		mContext.sendBroadcast(intent);
	}

	// Picks the largest watermark that fits a quarter of the width and an eighth of the height
	private static int getWaterImage(int w, int h) {
		int resourceId = R.drawable.wa1;

		int wa = 1;
		int wl = 0;
		int hl = 0;
		int widths = w / 4;
		if (widths <= 100) {
			wl = 1;
		} else if (widths > 100 && widths <= 150) {
			wl = 2;
		} else if (widths > 150 && widths <= 200) {
			wl = 3;
		} else if (widths > 200 && widths <= 250) {
			wl = 4;
		} else if (widths > 250 && widths <= 300) {
			wl = 5;
		} else if (widths > 300 && widths <= 350) {
			wl = 6;
		} else if (widths > 350 && widths <= 400) {
			wl = 7;
		} else if (widths > 400 && widths <= 450) {
			wl = 8;
		} else if (widths > 450 && widths <= 500) {
			wl = 9;
		} else if (widths > 500) {
			wl = 10;
		}

		int heights = h / 8;
		if (heights <= 29) {
			hl = 1;
		} else if (heights > 29 && heights <= 44) {
			hl = 2;
		} else if (heights > 44 && heights <= 58) {
			hl = 3;
		} else if (heights > 58 && heights <= 73) {
			hl = 4;
		} else if (heights > 73 && heights <= 87) {
			hl = 5;
		} else if (heights > 87 && heights <= 101) {
			hl = 6;
		} else if (heights > 101 && heights <= 115) {
			hl = 7;
		} else if (heights > 115 && heights <= 129) {
			hl = 8;
		} else if (heights > 129 && heights <= 143) {
			hl = 9;
		} else if (heights > 143) {
			hl = 10;
		}

		// The smaller level wins, so the mark fits both limits. Example: 800x600 gives widths 200
		// so wl is 3, and heights 75 so hl is 5, which picks wa3 at 150x43.
		if (wl < hl) {
			wa = wl;
		} else {
			wa = hl;
		}

		switch (wa) {
		case 1:
			resourceId = R.drawable.wa1;
			break;
		case 2:
			resourceId = R.drawable.wa2;
			break;
		case 3:
			resourceId = R.drawable.wa3;
			break;
		case 4:
			resourceId = R.drawable.wa4;
			break;
		case 5:
			resourceId = R.drawable.wa5;
			break;
		case 6:
			resourceId = R.drawable.wa6;
			break;
		case 7:
			resourceId = R.drawable.wa7;
			break;
		case 8:
			resourceId = R.drawable.wa8;
			break;
		case 9:
			resourceId = R.drawable.wa9;
			break;
		case 10:
			resourceId = R.drawable.wa10;
			break;
		}

		return resourceId;
	}
	
	
	
	/**
	 * Writes a rotated, watermarked JPEG named after the source file into cacheDir. Sources larger
	 * than maxSize, as measured by AppUtil.computeFileSize, go through the shrink loop, and
	 * smaller ones are decoded at full size.
	 */
	public File readFromUri(String stringUri,float degree,int maxSize) {
		int inSampleSize = get_inSampleSize(stringUri);
		int f_size = AppUtil.computeFileSize(stringUri);

		Bitmap bm = null;
		if (f_size > maxSize){
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inSampleSize = inSampleSize;				
			bitmapFactoryOptions.inJustDecodeBounds = false;
			bm=BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);

			String tempPath = writeToCache(bm, -1);
			f_size = AppUtil.computeFileSize(tempPath);
			
			// Re-decode the original with a coarser sample size until the encoded size fits
			while(f_size > maxSize){
				// Each pass decodes the original again with a larger step, for example 4, then 6,
				// then 8, and leaves one more <millis>.jpg in cacheDir.
				inSampleSize += 2;
				bitmapFactoryOptions.inSampleSize = inSampleSize;		
				bitmapFactoryOptions.inJustDecodeBounds = false;
				bm=BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);
				f_size = AppUtil.computeFileSize(writeToCache(bm, -1));
			}
			
			bm = AppUtil.rotate(bm, degree);
			// createWaterMark recycles the rotated bitmap and returns a new one.
			bm = createWaterMark(bm);


			FileOutputStream fos = null;
			String fileName = stringUri.substring(stringUri.lastIndexOf("/") + 1,
					stringUri.length());
			File targetFile = new File(cacheDir, fileName);
			try {
				fos = new FileOutputStream(targetFile);
				bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();

						bm.recycle();
						System.gc();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return targetFile;
		}else{
			
			bm=BitmapFactory.decodeFile(stringUri);	
			bm = AppUtil.rotate(bm, degree);
			bm = createWaterMark(bm);


			FileOutputStream fos = null;
			String fileName = stringUri.substring(stringUri.lastIndexOf("/") + 1,
					stringUri.length());
			File targetFile = new File(cacheDir, fileName);
			try {
				fos = new FileOutputStream(targetFile);
				bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();

						bm.recycle();
						System.gc();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return targetFile;
		}
	}
	
	/**
	 * Runs the same shrink loop as readFromUri but skips the watermark and final file and returns
	 * the rotated bitmap, which the caller now owns. Temporary files from the loop stay in
	 * cacheDir.
	 */
	public Bitmap readFromPath(String stringUri,float degree,int maxSize) {
		int inSampleSize = get_inSampleSize(stringUri);
		int f_size = AppUtil.computeFileSize(stringUri);

		Bitmap bm = null;
		if (f_size > maxSize){
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inSampleSize = inSampleSize;				
			bitmapFactoryOptions.inJustDecodeBounds = false;
			bm=BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);

			String tempPath = writeToCache(bm, -1);
			f_size = AppUtil.computeFileSize(tempPath);
			
			// Re-decode the original with a coarser sample size until the encoded size fits
			while(f_size > maxSize){
				inSampleSize += 2;
				bitmapFactoryOptions.inSampleSize = inSampleSize;		
				bitmapFactoryOptions.inJustDecodeBounds = false;
				bm=BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);
				f_size = AppUtil.computeFileSize(writeToCache(bm, -1));
			}
			
			bm = AppUtil.rotate(bm, degree);

		}else{
			bm=BitmapFactory.decodeFile(stringUri);	
			bm = AppUtil.rotate(bm, degree);	
		}
		
		return bm;
	}
	
	
	/**
	 * Makes a cheap starting sample size from a bounds-only decode, based on how many times 800
	 * fits into the longer side.
	 */
	public static int get_inSampleSize(String stringUri)
	{
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(stringUri, bitmapFactoryOptions);
		
		int heights = bitmapFactoryOptions.outHeight;
		int widths = bitmapFactoryOptions.outWidth;
		
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
			System.gc();
		}
		
		int inSampleSize = 1;
		
		// A square image, or a portrait one at most 800 high, falls through to the width test.
		if(heights > widths && heights > 800){
			inSampleSize = heights / 800; 
		}else if(widths > 800){
			inSampleSize = widths / 800;
		}
		
		// Odd results are bumped up, so the value is always even and at least 2. Examples:
		// 3264x2448 gives 4, 1000x700 gives 1 then 2, and 500x400 gives 2.
		if(inSampleSize % 2 > 0){
			inSampleSize ++;
		}
		return inSampleSize;
	}
}
