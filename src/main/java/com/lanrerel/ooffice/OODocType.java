/*
 * Maps each document kind to its private:factory URL string, the UNO interface class for that kind
 * of document, and its default file extension. The AssertionError branches are reached only if a
 * constant lacks a case.
 */
package com.lanrerel.ooffice;

import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;

public enum OODocType
{
	WRITER, CALC, DRAWING;

	public String getTypeString ()
	{
		switch (this)
		{
			case CALC: return "private:factory/scalc";
			case WRITER: return "private:factory/swriter";
			case DRAWING: return "private:factory/sdraw";
			default: throw new AssertionError ();
		}
	}

	public Class<?> getDocumentClass ()
	{
		switch (this)
		{
			case CALC: return XSpreadsheetDocument.class;
			case WRITER: return XTextDocument.class;
			case DRAWING: return XComponent.class;
			default: throw new AssertionError ();
		}
	}

	public String getFileExtension ()
	{
		switch (this)
		{
			case CALC: return "ods";
			case WRITER: return "odt";
			case DRAWING: return "odg";
			default: throw new AssertionError ();
		}
	}
}
