package com.rallenex.parabenslite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Util {

	/**
	 * A value as one field of the backup file, which is a single line of ","-separated fields in
	 * ";"-ended records: "%", ",", ";" and line breaks become "%25", "%2C", "%3B", "%0A" and "%0D".
	 * Values without them are written as they are.
	 */
	public static String backupField(String value) {
		return value.replace("%", "%25").replace(",", "%2C").replace(";", "%3B").replace("\n", "%0A").replace("\r", "%0D");
	}

	/** The value of a backup field that backupField wrote. */
	public static String restoredField(String field) {
		return field.replace("%2C", ",").replace("%3B", ";").replace("%0A", "\n").replace("%0D", "\r").replace("%25", "%");
	}

	public static class BitmapLoader {

		/**
		 * Decodes the image file scaled down by a power of two, so that it stays at least about
		 * width x height. The bounds are read first, so the full image is never decoded.
		 */
		public static Bitmap loadBitmap(String path, int width, int height) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		}
	}
}
