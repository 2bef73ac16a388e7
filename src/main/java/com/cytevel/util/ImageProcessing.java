/*
 * Scores how alike two bitmaps are by their colour distribution. multiDimHistogramIntersection
 * reads the pixels of both bitmaps and builds one red, one green and one blue histogram per bitmap
 * through calculateIntensityHistogram. It then sums overlap across every (red, blue, green) bin
 * combination. The score is normalised by the smaller total.
 */
package com.cytevel.util;

import android.graphics.Bitmap;

public class ImageProcessing {
	
	/**
	 * binSize must divide 256 evenly. For example, binSize 3 gives an interval of 85, and 255 / 85
	 * = 3 lands past the last index 2. A binSize above 256 makes the interval 0 and the division
	 * throws.
	 */
	public static float multiDimHistogramIntersection(Bitmap b1, Bitmap b2, int binSize) {
		int b2_w = b2.getWidth();
		int b2_h = b2.getHeight();
		
		int[] rgb_2 = new int[b2_h * b2_w];
		b2.getPixels(rgb_2, 0, b2_w ,0 , 0, b2_w, b2_h);
		
		int b1_w = b1.getWidth();
		int b1_h = b1.getHeight();
		
		int[] rgb_1 = new int[b1_h * b1_w];
		b1.getPixels(rgb_1, 0, b1_w ,0 , 0, b1_w, b1_h);
		
		
		int[] red_histogram_1 = new int[binSize];
		int[] green_histogram_1 = new int[binSize];
		int[] blue_histogram_1 = new int[binSize];
		
		int[] red_histogram_2 = new int[binSize];
		int[] green_histogram_2 = new int[binSize];
		int[] blue_histogram_2 = new int[binSize];
		
		calculateIntensityHistogram(rgb_1,red_histogram_1,b1_w,b1_h,0, binSize);
		calculateIntensityHistogram(rgb_1,green_histogram_1,b1_w,b1_h,1, binSize);
		calculateIntensityHistogram(rgb_1,blue_histogram_1,b1_w,b1_h,2, binSize);
		
		calculateIntensityHistogram(rgb_2,red_histogram_2,b2_w,b2_h,0, binSize);
		calculateIntensityHistogram(rgb_2,green_histogram_2,b2_w,b2_h,1, binSize);
		calculateIntensityHistogram(rgb_2,blue_histogram_2,b2_w,b2_h,2, binSize);
		
		long minsum = 0;
		long h1_minsum = 0;
		long h2_minsum = 0; 
		// Each x is the sum of three per-channel bin counts, and every combination is visited, so
		// the loops run binSize cubed times. Totals are kept in long for that reason.
		for(int i=0;i<binSize;i++){
			for(int j=0;j<binSize;j++){
				for(int k=0;k<binSize;k++){
					int x1 = red_histogram_1[i] + blue_histogram_1[j] + green_histogram_1[k],
						x2 = red_histogram_2[i] + blue_histogram_2[j] + green_histogram_2[k];
					minsum += Math.min(x1,x2);
					h1_minsum += x1;
					h2_minsum += x2;
					}
				}
			}
		
		// Each h*_minsum equals 3 * binSize² * samples, so identical inputs give 1.0. Two empty
		// bitmaps give 0/0, which is NaN in float.
		return (float) minsum / (float) Math.min(h1_minsum,h2_minsum);
	}
	
	private static void calculateIntensityHistogram(int[] rgb, int[] histogram,int width, int height, int component, int binSize){
		int maxPixelIntensity = 256;
		int intensityInterval = maxPixelIntensity / binSize;
		
		for(int bin = 0; bin < binSize; bin++) {
			// Zeroing lets a histogram array be reused, since counts are only ever incremented
			// afterwards.
			histogram[bin] = 0;
		}
		
		// component: 0 = red, 1 = green, anything else = blue; only every third pixel is sampled
		if (component == 0){
		for(int pix=0; pix < width * height; pix += 3) {
			int pixVal = (rgb[pix] >> 16) & 0xff;
			pixVal = pixVal / intensityInterval;
			histogram[pixVal]++;
		}
		} else if (component == 1) {
			for(int pix=0; pix < width * height; pix += 3) {
				int pixVal = (rgb[pix] >> 8) & 0xff;
				pixVal = pixVal / intensityInterval;
				histogram[pixVal]++;
			}
		} else {
			for(int pix=0; pix < width * height; pix += 3) {
				int pixVal = rgb[pix] & 0xff;
				pixVal = pixVal / intensityInterval;
				histogram[pixVal]++;
			}
		}	
	}
}
