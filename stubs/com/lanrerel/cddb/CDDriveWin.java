/*
 * Stand-in for CDDriveWin, the Windows CD drive reached through a native DLL (a device that cannot
 * be had here). The disc's table of contents is read from a text file holding a CDDB query string
 * as Debian's cd-discid prints it ("discid ntrks off1 .. offN nsecs"). The file of drive i is
 * named by the setting cddb.drive.<i>.toc; no setting or no file means no disc in the drive.
 */
package com.lanrerel.cddb;

import com.lanrerel.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CDDriveWin
	implements CDDrive
{
	int index;

	public CDDriveWin ()
	{
		this(0);
	}

	public CDDriveWin (int index)
	{
		this.index=index;
	}

	File tocFile ()
	{
		String name=Settings.getProperty("cddb.drive."+index+".toc", null);
		return name==null ? null : new File(name);
	}

	public boolean isCDAvailable ()
	{
		File f=tocFile();
		return f!=null && f.isFile();
	}

	public CDID getCDID ()
	{
		if (!isCDAvailable()) return null;
		try
		{
			return new CDID(new String(Files.readAllBytes(tocFile().toPath()),
				StandardCharsets.UTF_8).trim());
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
