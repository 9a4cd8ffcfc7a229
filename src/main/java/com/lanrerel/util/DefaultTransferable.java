package com.lanrerel.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Transfers one object within this JVM (as a local object flavor of its class) and as text
 * (its toString).
 */
public class DefaultTransferable implements Transferable
{
	private final Object data;
	private final ArrayList<DataFlavor> flavors = new ArrayList<DataFlavor>();

	public DefaultTransferable(Object data)
	{
		this.data = data;
		if (data != null)
		{
			try
			{
				addSupportedFlavor(new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
					+ ";class=\"" + data.getClass().getName() + "\"", null, data.getClass().getClassLoader()));
			}
			catch (ClassNotFoundException ignore)
			{
				// the class loader of the data knows its class; nothing to add otherwise
			}
		}
		addSupportedFlavor(DataFlavor.stringFlavor);
	}

	protected synchronized void addSupportedFlavor(DataFlavor flavor)
	{
		if (!flavors.contains(flavor))
			flavors.add(flavor);
	}

	public synchronized DataFlavor[] getTransferDataFlavors()
	{
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public synchronized boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavors.contains(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		if (DataFlavor.stringFlavor.equals(flavor))
			return String.valueOf(data);
		return data;
	}
}
