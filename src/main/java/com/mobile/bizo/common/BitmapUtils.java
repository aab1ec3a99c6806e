package com.mobile.bizo.common;

public class BitmapUtils {

	public static class SampleSize {

		/** The smallest power-of-two sample size that keeps the decoded pixel count within maxPixels. */
		public static int calculate(int width, int height, long maxPixels) {
			int sampleSize = 1;
			while ((long) (width / sampleSize) * (height / sampleSize) > maxPixels) {
				sampleSize *= 2;
			}
			return sampleSize;
		}
	}
}
