/*
 * Caches a snapshot of a view as a JPEG in the app's private files, along with a text file
 * recording when it was taken, and reads both back. saveCache writes both files, while loadCache
 * and loadCacheDate read them independently and each returns null when its file is missing.
 */
package jp.jalbenor.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public class MyPageCache {
	public void saveCache(Context context, View view) {
		Bitmap bitmap  = getViewBitmap(view);
		// The timestamp has minute precision and ends in the suffix 現在; it becomes the only line
		// of cache_date.txt.
		String date = (String) DateFormat.format("yyyy/MM/dd kk:mm 現在", Calendar.getInstance());
		FileOutputStream fos = null;
		try {
			// Opening with MODE_PRIVATE truncates the old image, so a null bitmap leaves an empty
			// file that loadCache decodes to null, while the date file is still rewritten.
			fos = context.openFileOutput("mypage_cache.jpg", Context.MODE_PRIVATE);
			FileOutputStream fosDate = context.openFileOutput("cache_date.txt", Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fosDate, "UTF-8"));
			writer.append(date);
			writer.close();
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Bitmap getViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		Bitmap drawingCache = view.getDrawingCache();
		if (drawingCache == null) return null;
		// The copy is taken before the drawing cache is disabled, because disabling it destroys
		// the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(drawingCache);
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public Bitmap loadCache(Context context) {
		FileInputStream fis;
		Bitmap bitmap = null;
		try {
			fis = context.openFileInput("mypage_cache.jpg");
			// decodeStream returns null for an empty or undecodable file.
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public String loadCacheDate(Context context) {
		FileInputStream fis;
		ArrayList<String> lineList = new ArrayList<String>();
		String date = null;
		try {
			fis = context.openFileInput("cache_date.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String line = reader.readLine();
			while (line != null) {
				lineList.add(line);
				line = reader.readLine();
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the first line is returned; the result is null when the file is missing or empty.
		if (lineList.size() != 0) {
			date = lineList.get(0);
		}
		return date;
	}
}
