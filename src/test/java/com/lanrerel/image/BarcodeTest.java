/*
 * Renders codes with each of the project's writers and decodes them with zxing. The checks confirm
 * that both the symbology and the text survive the round trip.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

/**
 * Codes written by Barcode4j, QRCoder and ImageUtils read back by zxing.
 */
public class BarcodeTest
{
	@Test
	public void writtenCodesDecodeBack() throws Exception
	{
		// A Code 128 symbol, with 150 passed to the constructor as is.
		assertDecodes(BarcodeFormat.CODE_128, "LANRE-42", new Barcode4j(Barcode4j.Type.CODE128, 150).createImage("LANRE-42"));
		// The default Barcode4j writer must produce a Data Matrix, as the expected format shows.
		assertDecodes(BarcodeFormat.DATA_MATRIX, "data matrix 7", new Barcode4j().createImage("data matrix 7"));
		assertDecodes(BarcodeFormat.QR_CODE, "https://127.0.0.1/q?x=1", QRCoder.generateQRCode("https://127.0.0.1/q?x=1"));
		// QRCoder must also read back its own generated code.
		assertEquals("round trip", QRCoder.readCode(QRCoder.generateQRCode("round trip")));
		// The symbology is chosen by the name "Code128"; false is passed as is.
		assertDecodes(BarcodeFormat.CODE_128, "ABC123", ImageUtils.generateBarcodeImage("ABC123", "Code128", false));
	}

	/**
	 * Binarizes the image and lets zxing try every format with TRY_HARDER; decode throws if no
	 * code is found, and both the format and the text must match.
	 */
	private static void assertDecodes(BarcodeFormat format, String text, BufferedImage image) throws Exception
	{
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
		Result result = new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		assertEquals(format, result.getBarcodeFormat());
		assertEquals(text, result.getText());
	}
}
