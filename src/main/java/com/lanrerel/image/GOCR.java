/*
 * Runs the external gocr executable on an image and returns the recognized text. Each call creates
 * a temp output file and starts the process with -i for the image and -o for the output file. It
 * drains the process's output and error streams, waits for the process to end, and reads the
 * output file as a string. Temp files are deleted in finally blocks, and the synchronized methods
 * let only one recognition run at a time per instance.
 */
package com.lanrerel.image;

import com.lanrerel.NativeCode;
import com.lanrerel.io.Data;
import com.lanrerel.io.MyFile;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

@NativeCode("gocr048.exe")
public class GOCR {
	
	private final String execFileName;
	
	public GOCR() {
		this("C:\\tools\\bin\\gocr048.exe");
	}
	
	public GOCR(String execFileName) {
		this.execFileName = execFileName;
	}
	
	public GOCR(File execFile) {
		this(execFile.toString());
	}
	
	public String getExecFileName() {
		return execFileName;
	}
	
	public synchronized String recognize(File imageFile) 
		throws IOException, InterruptedException 
	{
		File outFile = File.createTempFile("jout", ".txt");
		try {
			ProcessBuilder pb = new ProcessBuilder(
					execFileName, "-i", imageFile.toString(), "-o", outFile.toString());
			Process p = pb.start();
			// Standard output is discarded and standard error is collected into a buffer, both
			// before waitFor.
			Data.drain(p.getInputStream(), Data.SINK, false);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			Data.drain(p.getErrorStream(), bout, true);
			p.waitFor();
			// Throws FileNotFoundException if the output file no longer exists after the process
			// ends.
			if (!outFile.exists())
				throw new FileNotFoundException(outFile.toString());
			return new MyFile(outFile).getContentAsString();
		} finally {
			if (outFile.exists())
				outFile.delete();
		}
	}
	
	public synchronized String recognize(Image image) 
			throws IOException, InterruptedException 
	{
		// The Image is first rendered and written as a PNG temp file, because the executable reads
		// from a file path.
		File imageFile = File.createTempFile("jimg", ".png");
		File outFile = File.createTempFile("jout", ".txt");
		try {
			ImageIO.write(ImageUtils.renderImage(image), "png", imageFile);
			ProcessBuilder pb = new ProcessBuilder(
				execFileName, "-i", imageFile.toString(), "-o", outFile.toString());
			Process p = pb.start();
			Data.drain(p.getInputStream(), Data.SINK, false);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			Data.drain(p.getErrorStream(), bout, true);
			p.waitFor();
			if (!outFile.exists())
				throw new FileNotFoundException(outFile.toString());
			return new MyFile(outFile).getContentAsString();
		} finally {
			if (imageFile.exists())
				imageFile.delete();
			if (outFile.exists())
				outFile.delete();
		}
	}
}
