/*
 * Accepts drag-and-drop of calendar entries onto a day grid: an offered flavor equal to the
 * calendar entry flavor allows the drop, and the imported entry is handed to the target's
 * placeEntry.
 */
package com.lanrerel.calendar;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class DayGridTransferHandler
extends TransferHandler
{
    private static final long serialVersionUID=0L;

    public DayGridTransferHandler() { }

    public boolean canImport( JComponent comp, DataFlavor[] flavor )
    {
        for(DataFlavor f : flavor) {
            if ( f.equals(CalendarEntry.calendarEntryFlavor) ) { return true; }
        }

        return false;
    }


    public boolean importData( JComponent comp, Transferable t )
    {
        try
        {
            CalendarEntry entry=(CalendarEntry)t.getTransferData(CalendarEntry.calendarEntryFlavor);
            // The target must be a JDayGrid; a null result from placeEntry reports the drop as
            // failed, as do the read errors caught below.
            return ((JDayGrid)comp).placeEntry( entry ) != null;
        }
        catch ( IOException ex ) { }
        catch ( UnsupportedFlavorException ex ) { }

        return false;
    }
}
