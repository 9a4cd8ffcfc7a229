/*
 * Measures how different two images are as the average, over a region, of per-pixel sums of
 * absolute ARGB channel differences. It reports motion when that average reaches the threshold.
 * Stream variants first decode both images with ImageIO.
 */
package com.lanrerel.image;

import com.lanrerel.math.DataPoint;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class MotionDetectorImpl implements MotionDetector {

	/**
	 * Compared against the average per-pixel difference, which ranges from 0 to 4*255 = 1020; the
	 * default is 50.
	 */
	double threshold;

	public MotionDetectorImpl() {
		this(50);
	}
	
	public MotionDetectorImpl(double threshold) {
		this.threshold = threshold;
	}
	
	public synchronized double getThreshold() {
		return threshold;
	}

	public synchronized void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public boolean motionDetected(InputStream imageData1, InputStream imageData2) throws IOException {
		return motionDetected(ImageIO.read(imageData1), ImageIO.read(imageData2));
	}

	@Override
	public boolean motionDetected(BufferedImage image1, BufferedImage image2) {
		final double diff=difference(image1,image2);
		
		// A negative difference, returned for pixel arrays of unequal length, also counts as
		// motion.
		return diff<0 || diff>=threshold;
	}

	public double difference(BufferedImage image1, BufferedImage image2) {
		// The region is sized from image1 alone.
		return difference(image1,image2,new Rectangle(0,0,image1.getWidth(),image1.getHeight()));
	}

	@Override
	public double difference(InputStream imageData1, InputStream imageData2,final Rectangle region) throws IOException {
		return difference(ImageIO.read(imageData1), ImageIO.read(imageData2),region);
	}
	
	@Override
	public double difference(BufferedImage image1, BufferedImage image2,final Rectangle region) {
		final int[] array1=new int[region.width*region.height];
		final int[] array2=new int[region.width*region.height];

		image1.getRGB(region.x,region.y,region.width,region.height,array1,0,region.width);
		image2.getRGB(region.x,region.y,region.width,region.height,array2,0,region.width);

		return compare(array1,array2);
	}
	
	protected double compare(int[] array1,int[] array2) {
		
		// Returns -1 for arrays of unequal length and 0 for empty ones; otherwise the average of
		// the per-pixel differences.
		if(array1.length!=array2.length) {
			return -1;
		}
		
		if(array1.length<1) {
			return 0;
		}
		
		DataPoint dp=new DataPoint();

		for(int i=0;i<array1.length;i++) {
			dp=dp.add(Integer.valueOf(diff(array1[i],array2[i])));
		}
		
		return dp.getAverage();
	}

	/**
	 * For example, 0xFF102030 against 0xFF0F2533 gives 0 for alpha, 1 for red, 5 for green and 3
	 * for blue, a total of 9.
	 */
	protected int diff(int pixel1,int pixel2) {
		final int alpha1=(pixel1>>24)&0xFF;
		final int red1=(pixel1>>16)&0xFF;
		final int green1=(pixel1>>8)&0xFF;
		final int blue1=pixel1&0xFF;	
		
		final int alpha2=(pixel2>>24)&0xFF;
		final int red2=(pixel2>>16)&0xFF;
		final int green2=(pixel2>>8)&0xFF;
		final int blue2=pixel2&0xFF;
		
		int diff=Math.abs(alpha1-alpha2);
		diff+=Math.abs(red1-red2);
		diff+=Math.abs(green1-green2);
		diff+=Math.abs(blue1-blue2);
		
		return diff;
	}
}
