/*
 * Decodes barcode text from images with the zxing library and draws QR codes into images or GIF
 * streams. Reading converts the image to a BufferedImage, binarizes its luminance and decodes it
 * with MultiFormatReader, so formats other than QR can be read too. Generation asks QRCodeWriter
 * for a square bit matrix of the requested resolution and paints each set cell as one foreground
 * pixel on a background-filled image. The createGif methods encode such an image as GIF bytes held
 * in memory.
 */
package com.lanrerel.image;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.FormatException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * QRCoder allows decoding and encoding 2D-barcodes.
 * 
 */
@ThirdParty("com.google.zxing.Writer")
public class QRCoder {

	/**
	 * Reads a QR Code from the given image.
	 * 
	 * @throws FormatException When the image could not be read
	 */
	public static String readCode(InputStream binaryImage) throws IOException,FormatException {
		return readCode(ImageIO.read(binaryImage));
	}

	/**
	 * Reads a QR Code from the given image.
	 * 
	 * @throws FormatException When the image could not be read
	 */
	public static String readCode(final Image image) throws FormatException {
		// The hybrid binarizer converts luminance to black and white before decoding.
		LuminanceSource source=new BufferedImageLuminanceSource(ImageUtils.renderImage(image));
		BinaryBitmap bbm=new BinaryBitmap(new HybridBinarizer(source));
		Reader reader=new MultiFormatReader();
		Result result;
		
		try {
			result=reader.decode(bbm);
		}
		catch (ReaderException ex) {
			// Any zxing decode failure, including no code being found, is rethrown as
			// FormatException.
			throw new FormatException(ex);
		}
		
		return result.getText();
	}
	
	public static BufferedImage generateQRCode(String code) {
		// Default size is 540 by 540 pixels.
		return generateQRCode(code,540);
	}

	public static BufferedImage generateQRCode(String code,int resolution) {
		return generateQRCode(code,resolution,null,null);
	}

	public static BufferedImage generateQRCode(String code,Color foreground,Color background) {
		return generateQRCode(code,540,foreground,background);
	}

	public static BufferedImage generateQRCode(String code,int resolution,Color foreground,Color background) {
		Writer writer=new QRCodeWriter();
		BitMatrix matrix;
		
		try {
			matrix=writer.encode(code,BarcodeFormat.QR_CODE,resolution,resolution);
		} catch (WriterException ex) {
			// Encoding failures become unchecked exceptions, so callers do not declare
			// WriterException.
			throw new RuntimeException(ex);
		}

		// Null colours default to black on white.
		if(foreground==null) {
			foreground=Color.black;
		}

		if(background==null) {
			background=Color.white;
		}
		
		BufferedImage image=ImageUtils.paintImage(background,new Dimension(resolution,resolution));
		Graphics g=image.getGraphics();
		
		g.setColor(foreground);
		
		// Each matrix cell becomes one pixel, since the matrix was requested at the image's own
		// resolution.
		for(int x=0;x<matrix.getWidth();x++) {
			for(int y=0;y<matrix.getHeight();y++) {
				if(matrix.get(x,y)) {
					g.fillRect(x,y,1,1);
				}
			}
		}
		
		g.dispose();
		
		return image;
	}
	
	public static InputStream createGif(String code) throws IOException {
		return createGif(code,540,null,null);
	}

	public static InputStream createGif(String code,int resolution,Color foreground,Color background) throws IOException {
		BufferedImage image=generateQRCode(code,resolution,foreground,background);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		
		ImageIO.write(image,"gif",out);
		
		// The whole GIF is held in memory and returned as a byte-array stream.
		return new ByteArrayInputStream(out.toByteArray());
	}
}
