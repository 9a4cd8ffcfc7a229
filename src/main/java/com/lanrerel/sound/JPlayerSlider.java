/*
 * A slider and a time label that follow a SoundPlayer's position and let the user seek by
 * dragging. A 250 ms Swing timer and jukebox state events both call updatePosition. The change
 * listener seeks only after the user lets go, and the updating flag keeps the timer's own changes
 * from being taken as seeks. The timer runs only while the panel is in a displayed hierarchy.
 */
package com.lanrerel.sound;

import com.lanrerel.calendar.Stopwatch;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the playback position of a player (0 to 1000 of its length) with the time played, and
 * seeks when the user moves the slider.
 */
public class JPlayerSlider extends JPanel implements JukeBox.Listener
{
    private static final long serialVersionUID = 4300263813306221416L;
    SoundPlayer player;
    JSlider slider = new JSlider(0, 1000, 0);
    JLabel time = new JLabel(Stopwatch.timeAsString(0));
    /** set while the position is shown, so the change is not taken for a seek */
    boolean updating;
    Timer timer;

    public JPlayerSlider(SoundPlayer player)
    {
        super(new BorderLayout());
        this.player = player;
        add(slider);
        add(time, BorderLayout.EAST);
        slider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                long length = JPlayerSlider.this.player.getMicrosecondLength();
                // For example, releasing the slider at 500 with a length of 3,000,000 µs seeks to
                // 1,500,000 µs. Changes made during a drag are ignored until the value settles.
                if (!updating && !slider.getValueIsAdjusting() && length > 0)
                    JPlayerSlider.this.player.setMicrosecondPosition(length * slider.getValue() / 1000);
            }
        });
        timer = new Timer(250, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updatePosition();
            }
        });
        timer.start();
    }

    public JSlider getSlider()
    {
        return slider;
    }

    void updatePosition()
    {
        // Skipped while the user drags, so polling does not pull the knob away from the user's
        // hand.
        if (slider.getValueIsAdjusting())
            return;
        long length = player.getMicrosecondLength();
        long position = player.getMicrosecondPosition();
        // setValue fires stateChanged at once, so the flag must already be set here or the
        // displayed position would be sent back as a seek.
        updating = true;
        slider.setValue(length > 0 && position > 0 ? (int) Math.min(1000, position * 1000 / length) : 0);
        updating = false;
        // The position is in microseconds, so dividing by 1000 gives milliseconds. Math.max turns
        // a negative position into 0.
        time.setText(Stopwatch.timeAsString(Math.max(0, position) / 1000));
    }

    public void stateChange(JukeBox jukeBox, int type)
    {
        if (type == PLAYING_NEW_SONG || type == MUSIC_STOPPED)
            updatePosition();
    }

    public void removeNotify()
    {
        // Stops polling while the panel is not shown, and addNotify restarts it when the panel is
        // added again.
        timer.stop();
        super.removeNotify();
    }

    public void addNotify()
    {
        super.addNotify();
        timer.start();
    }
}
