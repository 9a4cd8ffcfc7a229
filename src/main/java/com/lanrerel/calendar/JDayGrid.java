/*
 * Lays out one day's calendar entries as child components on a time grid, either top to bottom or
 * left to right. Time and pixels are linked by intervalPixel pixels per timeInterval milliseconds,
 * counted from beginTime and snapped to timeSnapInterval. placeEntry turns an entry's begin and
 * end times into offsets, asks the factory for a component, and records it in the entries map.
 * That map is what isCalendarComponent, the resize listener and removeAll rely on. The shared
 * calendar holds the shown day, and both setDate and getTimeFor write into it.
 */
package com.lanrerel.calendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComponent;

public class JDayGrid extends JComponent {

    public static enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private static final long serialVersionUID = -8559281381629803231L;

    static char[] sampleTimeChars = new char[] { '2', '3', ':', '5', '5' };

    /**
     * Default factory: each entry becomes a JCalendarEntry label.
     */
    public static final CalendarEntryComponentFactory defaultFactory = new CalendarEntryComponentFactory() {
        public Component createComponent(Component c, CalendarEntry entry) {
            return new JCalendarEntry(entry);
        }
    };

    // settings:
    protected Color gridColor = Color.GRAY;

    protected Color textColor = Color.BLACK;

    /**
     * Times are milliseconds since the start of the day: 9:00 to 18:00 by default, with a grid
     * line every 30 minutes and snapping to 15 minutes.
     */
    protected int beginTime = 9 * 60 * 60 * 1000;

    protected int endTime = 18 * 60 * 60 * 1000;

    protected int timeInterval = 30 * 60 * 1000;

    protected int timeSnapInterval = 15 * 60 * 1000;

    protected int intervalPixel = 60;

    protected int gridPixel = 200;

    // runtime:

    boolean printText = true;

    Orientation orientation;

    Calendar calendar;

    /**
     * Maps each placed entry to its component; it also decides which children the resize listener
     * stretches.
     */
    HashMap<CalendarEntry, Component> entries = new HashMap<CalendarEntry, Component>();

    CalendarEntryComponentFactory factory;

    public JDayGrid() {
        this(new Date(), Orientation.VERTICAL);
    }

    public JDayGrid(Date date) {
        this(date, Orientation.VERTICAL);
    }

    public JDayGrid(Orientation orientation) {
        this(new Date(), orientation);
    }

    public JDayGrid(Date date, Orientation orientation) {
        this(date, orientation, false);
    }

    public JDayGrid(Date date, Orientation orientation, boolean printText) {
        this(date, orientation, printText, defaultFactory);
    }

    public JDayGrid(Date date, Orientation orientation, boolean printText, CalendarEntryComponentFactory factory) {
        super();
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Seconds are cleared so times built later by getTimeFor land on whole minutes.
        calendar.set(Calendar.SECOND, 0);

        this.orientation = orientation;
        this.printText = printText;
        this.factory = factory;

        setOpaque(true);
        setBackground(Color.WHITE);

        // Computes the initial preferred size, which needs orientation to be set first.
        setGridPixel(gridPixel);

        // Keeps placed entries spanning the full cross-axis: full width when vertical, full height
        // when horizontal. Their position and length along the time axis stay unchanged.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent ev) {
                for (Component c : getComponents()) {
                    if (isCalendarComponent(c)) {
                        Rectangle b = c.getBounds();

                        if (JDayGrid.this.orientation == Orientation.VERTICAL)
                            b.width = getWidth();
                        else
                            b.height = getHeight();

                        c.setBounds(b);
                    }
                }
            }
        });

        setTransferHandler(new DayGridTransferHandler());
    }

    boolean isCalendarComponent(Component comp) {
        for (Component c : entries.values()) {
            if (comp.equals(c)) return true;
        }

        return false;
    }

    public void setComponentFactory(CalendarEntryComponentFactory factory) {
        this.factory = factory;
    }

    public CalendarEntryComponentFactory getComponentFactory() {
        return factory;
    }

    /**
     * Returns null, placing nothing, when the entry is not on the grid's day or is already placed.
     * An entry with no end time gets one interval's length, 60 pixels by default.
     */
    public Component placeEntry(CalendarEntry entry) {
        if (!entry.sameDay(calendar.getTime())) return null;
        if (entries.containsKey(entry)) return null;

        Insets insets = getInsets();

        int offset = getOffset(entry.getBeginTime());
        int offsetEnd = (entry.getEndTime() == null) ? (offset + intervalPixel) : getOffset(entry.getEndTime());

        Component je = factory.createComponent(this, entry);

        if (orientation == Orientation.VERTICAL) {
            // The cross-axis size is at least gridPixel, so entries placed before the first layout
            // still get a usable size.
            int size = (getWidth() > gridPixel) ? getWidth() : gridPixel;
            je.setBounds(insets.left, insets.top + offset, size - insets.left - insets.right, offsetEnd - offset);
        }
        else {
            int size = (getHeight() > gridPixel) ? getHeight() : gridPixel;
            je.setBounds(insets.left + offset, insets.top, offsetEnd - offset, size - insets.top - insets.bottom);
        }

        add(je);
        entries.put(entry, je);

        return je;
    }

    /**
     * Clearing the map lets the same entries be placed again afterwards.
     */
    public void removeAll() {
        entries.clear();
        super.removeAll();
    }

    public Component getComponentFor(CalendarEntry entry) {
        return entries.get(entry);
    }

    Collection<CalendarEntry> getEntries() {
        return entries.keySet();
    }

    /**
     * Drops all placed entries, because placeEntry only accepts entries on the new day.
     */
    public void setDate(Date date) {
        removeAll();
        calendar.setTime(date);
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public boolean getPrintText() {
        return printText;
    }

    public void setPrintText(boolean flag) {
        printText = flag;
    }

    public void setTimeSnapInterval(int snapInterval) {
        timeSnapInterval = snapInterval;
    }

    public int getTimeSnapInterval() {
        return timeSnapInterval;
    }

    public int getGridPixel() {
        return gridPixel;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int millis) {
        timeInterval = millis;
    }

    public int getIntervalPixel() {
        return intervalPixel;
    }

    public void setIntervalPixel(int pixels) {
        intervalPixel = pixels;
    }

    public void setGridPixel(int pixel) {
        gridPixel = pixel;

        // The time-axis length is one interval per step plus one more. With the defaults that is
        // (18h - 9h) / 30min = 18, giving 18 * 60 + 60 = 1140, so the size is 200 x 1140.
        // Horizontal grids swap the two values.
        Dimension preferredSize = new Dimension(gridPixel, (endTime - beginTime) / timeInterval * intervalPixel + intervalPixel);

        if (orientation == Orientation.HORIZONTAL) preferredSize = new Dimension(
                                                                                 preferredSize.height,
                                                                                 preferredSize.width);

        setPreferredSize(preferredSize);
    }

    /**
     * Maps a pixel along the time axis to a time on the grid's day. For example, y = 90 with top
     * inset 0 gives 90 * 1800000 / 60 + 32400000 = 35100000 ms, which is 9:45. It sets hour and
     * minute in the shared calendar, so getDate reflects the change afterwards.
     */
    public Date getTimeFor(Point p) {
        int i = orientation == Orientation.HORIZONTAL ? p.x : p.y;
        i -= (orientation == Orientation.HORIZONTAL) ? getInsets().left : getInsets().top;

        int ms = (int) (i * (double) timeInterval / intervalPixel) + beginTime;

        synchronized (calendar) {
            calendar.set(Calendar.HOUR_OF_DAY, (ms / 3600000) % 24);
            calendar.set(Calendar.MINUTE, (ms / 60000) % 60);

            return calendar.getTime();
        }
    }

    /**
     * Offset in pixels from beginTime for a date's time of day after snapping. With the defaults,
     * 10:07 snaps to 10:00, which is 3600000 ms past 9:00, times 60 / 1800000, giving 120 pixels.
     * Times before beginTime give negative offsets.
     */
    int getOffset(Date date) {
        int tid = new CalendarHelper().timeInDay(date);

        tid = snapMillis(tid);

        int offsetMillis = tid - beginTime;
        return (int) (offsetMillis * ((double) intervalPixel / timeInterval));
    }

    /**
     * Rounds to the nearest snap step, with halves rounding up. With 15-minute steps, 7 minutes
     * gives (420000 + 450000) / 900000 = 0, while 8 minutes gives 1, which is 900000 ms.
     */
    int snapMillis(int millis) {
        return ((millis + (timeSnapInterval / 2)) / timeSnapInterval) * timeSnapInterval;
    }

    protected void paintComponent(Graphics g) {
        // The background is filled here because the grid is declared opaque.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        Insets insets = getInsets();
        int ascent = 0;

        if (printText) {
            FontMetrics fm = g.getFontMetrics();
            ascent = fm.getMaxAscent();
        }

        g.setColor(gridColor);
        // Draws the two axis lines along the inner left and top edges.
        g.drawLine(insets.left, insets.top, insets.left, getHeight() - insets.bottom);
        g.drawLine(insets.left, insets.top, getWidth() - insets.right, insets.top);

        if (orientation == Orientation.VERTICAL) {
            // Draws one grid line every intervalPixel pixels until the inner edge is reached. When
            // printText is set, each line gets a label placed one font ascent below it.
            for (int i = insets.top; i < getHeight() - insets.bottom; i += intervalPixel) {
                g.setColor(gridColor);
                g.drawLine(insets.left, i, getWidth() - insets.right, i);

                if (printText) {
                    g.setColor(textColor);
                    g.drawString(timeTextForPixel(i, insets), insets.left, i + ascent);
                }
            }
        }
        else {
            for (int i = insets.left; i < getWidth() - insets.right; i += intervalPixel) {
                g.setColor(gridColor);
                g.drawLine(i, insets.top, i, getHeight() - insets.bottom);

                if (printText) {
                    g.setColor(textColor);
                    g.drawString(timeTextForPixel(i, insets), i, insets.top + ascent);
                }
            }
        }

        // Called last, so the grid and labels are drawn first.
        super.paintComponent(g);
    }

    private String timeTextForPixel(int offset, Insets insets) {
        // Converts a pixel to minutes of the day. For example, vertical offset 120 with top inset
        // 0 gives 120 * 1800000 / 60000 / 60 = 60, plus 540, which is 600 minutes, labelled
        // "10:00". The long cast keeps the product from overflowing int.
        int min = (int) ((long) (offset - (orientation == Orientation.HORIZONTAL ? insets.left : insets.top)) * timeInterval / 60000L / intervalPixel) + (beginTime / 60000);
        int h = (min / 60) % 24;
        int m = min % 60;

        String s = (h < 10) ? ("0" + h) : String.valueOf(h);
        s += (m < 10) ? ":0" + m : ":" + m;

        return s;
    }
}
