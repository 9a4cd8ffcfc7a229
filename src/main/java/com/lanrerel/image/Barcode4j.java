/*
 * Renders barcodes through the Barcode4j library, using one generator picked by Type and a
 * resolution in dpi. Both are set on construction and can be changed later. createImage draws a
 * message into an in-memory black-and-white image. writeImage streams the barcode as PNG to the
 * caller's stream and then closes that stream. getType works the other way, mapping the current
 * generator's class back to a Type.
 */
package com.lanrerel.image;

import com.lanrerel.ThirdParty;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code128.EAN128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import org.krysalis.barcode4j.impl.fourstate.RoyalMailCBCBean;
import org.krysalis.barcode4j.impl.fourstate.USPSIntelligentMailBean;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Class to create barcodes using Barcode4j.
 */
@ThirdParty("org.krysalis.barcode4j")
public class Barcode4j {
	
	/**
	 * Each constant with a case in getGenerator yields a new generator bean on every call. UPCEAN
	 * and UPCEB have no case, so they reach the default branch and throw AssertionError, and so do
	 * setType and the constructor when given them.
	 */
	public enum Type {
		DATA_MATRIX, PDF417, CODE128, CODE39,
		CODABAR, EAN128, EAN8, EAN13,
		INTERLEAVED2OF5, ITF14, POSTNET, ROYAL_MAIL,
		UPCA, UPCE, UPCEAN, UPCEB, USPS;
		
		public BarcodeGenerator getGenerator() {
			switch(this) {
			case DATA_MATRIX: return new DataMatrixBean();				
			case PDF417: return new PDF417Bean();
			case CODE128: return new Code128Bean();
			case CODE39: return new Code39Bean();
			case CODABAR: return new CodabarBean();
			case EAN128: return new EAN128Bean();
			case EAN8: return new EAN8Bean();
			case EAN13: return new EAN13Bean();
			case INTERLEAVED2OF5: return new Interleaved2Of5Bean();
			case ITF14: return new ITF14Bean();
			case POSTNET: return new POSTNETBean();
			case ROYAL_MAIL: return new RoyalMailCBCBean();
			case UPCA: return new UPCABean();
			case UPCE: return new UPCEBean();
			case USPS: return new USPSIntelligentMailBean();
			default: throw new AssertionError();
			}
		}
	}
	
	private BarcodeGenerator generator;
	private int dpi;
	
	/**
	 * Defaults to a Data Matrix generator at 150 dpi.
	 */
	public Barcode4j() {
		this(Type.DATA_MATRIX, 150);
	}
	
	public Barcode4j(Type type, int dpi) {
		setType(type);
		this.dpi = dpi;
	}
	
	public synchronized BarcodeGenerator getGenerator() {
		return generator;
	}
	
	public synchronized void setGenerator(BarcodeGenerator generator) {
		this.generator=generator;
	}
	
	/**
	 * Builds a fresh generator for every Type in declaration order and returns the first whose
	 * class equals the current generator's class. Types that throw AssertionError are skipped. If
	 * the generator came from setGenerator with a class that no Type produces, the result is null.
	 */
	public Type getType() {
		for (Type type : Type.values()) {
			BarcodeGenerator candidate;
			try {
				candidate = type.getGenerator();
			} catch (AssertionError e) {
				// this type has no generator of its own
				continue;
			}
			if (candidate.getClass().equals(generator.getClass()))
				return type;
		}
		return null;
	}
	
	public synchronized void setType(Type type) {
		generator = type.getGenerator();
	}
	
	public int getDpi() {
		return dpi;
	}
	
	public synchronized void setDpi(int dpi) {
		this.dpi = dpi;
	}
	
	/**
	 * The canvas is built with no antialiasing and orientation 0. finish() has to run before
	 * getBufferedImage so that the drawing is complete when the image is taken.
	 */
	public BufferedImage createImage(String message) throws IOException {
		BitmapCanvasProvider canvas = new BitmapCanvasProvider(
			dpi, 
			BufferedImage.TYPE_BYTE_BINARY, 
			false, 
			0);
		generator.generateBarcode(canvas, message);
		canvas.finish();
		return canvas.getBufferedImage();
	}
	
	/**
	 * Same rendering as createImage, but the canvas encodes straight into out as PNG. out is
	 * closed here, so the caller cannot write to it afterwards.
	 */
	public void writeImage(String message, OutputStream out)throws IOException {
		BitmapCanvasProvider canvas = new BitmapCanvasProvider(
				out,
				"image/x-png",
				dpi, 
				BufferedImage.TYPE_BYTE_BINARY, 
				false, 
				0);
			generator.generateBarcode(canvas, message);
			canvas.finish();
			out.close();
	}

}
