/*
 * Receives raw frame bytes through handle, keeps a bounded cache of the most recent frames, and
 * records arrival times in a sliding window used to estimate the frame rate. When the worker
 * reports it is idle, handle queues a job that decodes the bytes through createImage and compares
 * the result with the previous image through the motion detector. On motion that job runs the
 * alert tasks, then stores the image as current and passes it to every registered image handler.
 * Frames that arrive while the worker is busy are only cached and counted. The job pauses for
 * idleTime after a decode, which limits how often frames are decoded.
 */
package com.lanrerel.image;

import com.lanrerel.util.Handler;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Processor;
import com.lanrerel.util.Task;
import com.lanrerel.util.ThreadWorker;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MJPEGHandler implements ValueRetriever<BufferedImage>,Handler<byte[],IOException> {

	private BufferedImage currentImage;
	/**
	 * Raw bytes of the latest frames, oldest first; handle trims it to at most cacheSize entries.
	 */
	private LinkedList<byte[]> cache=new LinkedList<byte[]>();
	/**
	 * Wall-clock time at which currentImage was last replaced.
	 */
	private long timestamp=0;
	protected final ThreadWorker worker=new ThreadWorker();
	private int cacheSize;
	private int idleTime;
	private final Logger logger=new Logger();
	private Processor<BufferedImage,IOException> imageProcessor;
	/**
	 * Incremented for every frame passed to handle, whether or not it is decoded.
	 */
	private long counter=0;
	/**
	 * Incremented only when a frame was decoded and became the current image.
	 */
	private long imageCount=0;
	/**
	 * Arrival times of recent frames with the oldest at index 0, guarded by its own monitor rather
	 * than by this handler.
	 */
	private ArrayList<Long> fpslist=new ArrayList<Long>();
	private long framesTimePeriod=8*1000;
	
	/**
	 * After an alert, motion checks are skipped until more than this many milliseconds have
	 * passed.
	 */
	private long alertPeriod=500;
	private long lastAlert=0;
	private final ArrayList<Handler<BufferedImage,?>> imageHandlerList=new ArrayList<Handler<BufferedImage,?>>();
	private MotionDetector motionDetector;
	private final ArrayList<Task<?>> alertTaskList=new ArrayList<Task<?>>();
	private boolean enableMotionLogging;
	/**
	 * Result of the latest motion check; it keeps its value while checks are suppressed by
	 * alertPeriod.
	 */
	private boolean alert;
	
	/**
	 * Defaults to 10 cached frames and 150 ms of idle time.
	 */
	public MJPEGHandler() {
		this(10);
	}

	public MJPEGHandler(int cacheSize) {
		this(cacheSize,150);
	}
	
	public MJPEGHandler(int cacheSize,int idleTimeInMillis) {
		
		this.cacheSize=cacheSize;
		idleTime=idleTimeInMillis;
		worker.setDaemon(true);
	}
	
	public synchronized Logger getLogger() {
		return logger;
	}
	
	public boolean isEnableMotionLogging() {
		return enableMotionLogging;
	}

	public void setEnableMotionLogging(boolean flag) {
		enableMotionLogging=flag;
	}

	public synchronized boolean addImageHandler(Handler<BufferedImage,?> imageHandler) {
		return imageHandlerList.add(imageHandler);
	}
	
	public synchronized boolean removeImageHandler(Handler<BufferedImage,?> imageHandler) {
		return imageHandlerList.remove(imageHandler);
	}
	
	public long getAlertPeriod() {
		return alertPeriod;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public synchronized void setIdleTime(int millis) {
		idleTime=millis;
	}

	public void setAlertPeriod(long alertPeriod) {
		if(alertPeriod<0) {
			throw new IllegalArgumentException("alertPeriod must not be negative: "+alertPeriod);
		}
		this.alertPeriod=alertPeriod;
	}

	public MotionDetector getMotionDetector() {
		return motionDetector;
	}

	public synchronized void setMotionDetector(MotionDetector motionDetector) {
		this.motionDetector = motionDetector;
	}

	public synchronized boolean addAlertTask(Task<?> alertTask) {
		return alertTaskList.add(alertTask);
	}
	
	public synchronized boolean removeAlertTask(Task<?> alertTask) {
		return alertTaskList.remove(alertTask);
	}
	
	public long getLastAlert() {
		return lastAlert;
	}

	public boolean isInAlert() {
		return alert;
	}

	public long getCount() {
		return counter;
	}
	
	public void resetCount() {
		counter=0;
	}
	
	public long getImageCount() {
		return imageCount;
	}
	
	public void resetImageCount() {
		imageCount=0;
	}
	
	public long getFramesTimePeriod() {
		return framesTimePeriod;
	}

	/**
	 * The window must span at least one second.
	 */
	public void setFramesTimePeriod(long millis) {
		
		if(millis<1000) {
			throw new IllegalArgumentException("must be at least 1s: "+millis);
		}
		
		framesTimePeriod=millis;
	}

	/**
	 * Divides the number of timestamps in the window by the seconds since the oldest one; for
	 * example 40 frames with the oldest 8000 ms ago give 40/8.0 = 5.0. An empty window gives 0,
	 * and a window starting in the current millisecond gives Double.MAX_VALUE.
	 */
	public double getFramesPerSecond() {
		synchronized (fpslist) {
			long now=System.currentTimeMillis();
			
			if(fpslist.isEmpty()) {
				return 0;
			}
			
			long time=now-fpslist.get(0);

			if(time==0) {
				return Double.MAX_VALUE;
			}
			
			return fpslist.size()/(time/1000.);
		}
	}
	
	@Override
	public BufferedImage getRelevantValue() throws IOException {
		return getCurrentImage();
	}

	/**
	 * @return the currentImage
	 */
	public BufferedImage getCurrentImage() {
		return currentImage;
	}

	/**
	 * @return the timestamp
	 */
	public synchronized long getTimestamp() {
		return timestamp;
	}

	public synchronized byte[][] getCachedImages() {
		return cache.toArray(new byte[cache.size()][]);
	}
	
	/**
	 * @return the imageProcessor
	 */
	public Processor<BufferedImage, IOException> getImageProcessor() {
		return imageProcessor;
	}

	/**
	 * @param imageProcessor the imageProcessor to set
	 */
	public synchronized void setImageProcessor(Processor<BufferedImage, IOException> imageProcessor) {
		this.imageProcessor = imageProcessor;
	}

	/**
	 * Returns null for null input or fewer than 100 bytes; otherwise decodes with the AWT toolkit,
	 * renders into a BufferedImage and applies the image processor if one is set.
	 */
	public BufferedImage createImage(final byte[] bytes) throws IOException {
		if(bytes==null) {
			return null;
		}
		
		if(bytes.length<100) {
			return null;
		}
		
		try {
			BufferedImage image=ImageUtils.renderImage(Toolkit.getDefaultToolkit().createImage(bytes));
		
			// Read into a local so a concurrent setImageProcessor cannot change it between the
			// null check and the call.
			Processor<BufferedImage, IOException> ip=imageProcessor;
			
			if(ip!=null) {
				image=ip.process(image);
			}
			
			return image;
		}
		catch (IOException ex) {
			// IOExceptions propagate to the caller, while any other failure yields null, which the
			// worker job treats as a skipped frame.
			throw ex;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns -1 when no detector is set; otherwise compares the whole area of image1.
	 */
	protected double calculateMotion(BufferedImage image1,BufferedImage image2) {
		MotionDetector md=motionDetector;
		
		if(md==null) {
			return -1;
		}

		final Rectangle region=new Rectangle(0,0,image1.getWidth(),image1.getHeight());
		return md.difference(image1,image2,region);
			
	}
	
	/**
	 * Iterates over a snapshot array; an exception from one handler is logged and the remaining
	 * handlers still run.
	 */
	protected synchronized void notifyImageHandler(BufferedImage image) {
		
		for(Object handler : imageHandlerList.toArray()) {
			
			try {
				((Handler<BufferedImage,?>)handler).handle(MJPEGHandler.this, image);
			}
			catch(Exception ex) {
				logger.log(handler, ex);
			}
		}
	}
	
	/**
	 * Runs each alert task from a snapshot array, logging failures so one failing task does not
	 * stop the others.
	 */
	protected synchronized void notifyAlert() {
		for(Object task : alertTaskList.toArray()) {
			try {
				((Task<?>)task).runTask();
			}
			catch(Exception ex) {
				logger.log(task, ex);
			}
		}
	}
	
	@Override
	public synchronized void handle(final Object source,final byte[] bytes) throws IOException {
		counter++;

		final long now=System.currentTimeMillis();
		
		synchronized (fpslist) {
			fpslist.add(now);
			
			// Drops timestamps older than framesTimePeriod; the one just added has age 0, so the
			// list never empties here.
			while((now-fpslist.get(0))>framesTimePeriod) {
				fpslist.remove(0);
			}
		}
		
		// For a positive cacheSize this evicts the oldest frames so that after the add the cache
		// holds at most cacheSize entries.
		while(cache.size()>=cacheSize) {
			cache.removeFirst();
		}
		
		cache.add(bytes);
		logger.log(this,Level.FINER,"receiving new image data");

		// While a decode job is pending or running, the frame stays only in the cache.
		if(!worker.isIdle()) {
			return;
		}
		
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				
				try {
					BufferedImage image = createImage(bytes);
				
					if(image==null) {
						return;
					}
					
					MotionDetector md=motionDetector;

					// A comparison needs a previous image, so the first decoded frame simply
					// becomes the current one.
					if(md!=null && currentImage!=null) {
						try {
							// The logged motion level is computed separately from the detection
							// decision below.
							if(enableMotionLogging) {
								double motion=calculateMotion(currentImage,image);
								logger.log(this, Level.INFO, "motion level: "+motion,motion);
							}
							
							// For example, with alertPeriod 500 and lastAlert 1000, a frame
							// stamped 1400 skips detection and leaves alert unchanged, while one
							// stamped 1501 is checked again.
							if(now-lastAlert>alertPeriod) {
								if(md.motionDetected(currentImage,image)) {
									notifyAlert();
									alert=true;
									lastAlert=now;
									logger.log(this,Level.ALERT, "motion detected");
								}
								else {
									alert=false;
								}
							}
						}
						catch (NoSuchElementException ignore) {}
					}
					
					// Replaced only after the comparison, so the next frame is compared against
					// this one.
					currentImage=image;
					timestamp=System.currentTimeMillis();
					imageCount++;

					notifyImageHandler(currentImage);
					logger.log(this,Level.FINE,"new image set");
				} catch (Exception ex) {
					ex.printStackTrace();
					
					logger.log(this,Level.WARNING,ex,"could not create image from received bytes");
				}
				
				// Reached after a decoded frame or a failure, but not when createImage returned
				// null, since that path returns early.
				Misc.pause(idleTime);
			}
		};

		// The worker thread is started lazily with the first frame that is scheduled for decoding.
		if(!worker.isAlive()) {
			worker.start();
		}
		
		worker.execute(r);				
	}

	@Override
	protected void finalize() throws Throwable {
		worker.endAfterLast();
	}
}
