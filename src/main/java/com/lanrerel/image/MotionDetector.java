package com.lanrerel.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compares two frames. MJPEGHandler calls motionDetected with the previous and new frame to raise
 * alerts, and difference over the whole frame only for motion logging.
 */
public interface MotionDetector {

	/**
	 * Compares two images and determines if motion has been detected.
	 * 
	 * @return true: if motion has been detected
	 */
	public boolean motionDetected(final BufferedImage image1,final BufferedImage image2);

	/**
	 * Compares two images and determines if motion has been detected.
	 * 
	 * @return true: if motion has been detected
	 */
	public boolean motionDetected(final InputStream imageData1,final InputStream imageData2) throws IOException;

	/**
	 * Compares two images in the given region and determines the difference
	 * between the regions.
	 * 
	 * @param region The region that should be compared within the images
	 */
	public double difference(final InputStream imageData1,final InputStream imageData2,final Rectangle region) throws IOException;

	/**
	 * Compares two images in the given region and determines the difference
	 * between the regions.
	 * 
	 * @param region The region that should be compared within the images
	 */
	public double difference(final BufferedImage image1,final BufferedImage image2,final Rectangle region);
}
