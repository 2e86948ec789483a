package com.rallenex.parabenslite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Util {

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
