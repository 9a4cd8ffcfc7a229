package com.lanrerel.sound;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.util.gui.CloseButton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**JMP3Player is a standalone MP3 player based on JPlayer and MP3Player.
 */
@ThirdParty("de.vdheide.mp3")
public class JMP3Player extends JPlayer
{ 
  /**Version identification for serialization.*/
  private static final long serialVersionUID = 7594568934803176046L;

  /** creates a JPlayer for decoding MP3 files using the MP3Player.*/
  public JMP3Player()
  {
    filter.addType("mp3"); 
    fileChooser.setFileFilter(new ExtensionFileFilter("mp3","MP3 files (*.mp3)"));
    // If the MP3Player cannot be created the user is told why, and player keeps whatever value
    // it had before this line.
    try {player=new MP3Player();} catch (SoundException e) {
      JOptionPane.showMessageDialog(this,"MP3 decoder could not be created: "+e.getMessage(),"MP3 player",JOptionPane.ERROR_MESSAGE);
    }
    JMenuItem item=new JMenuItem("see MP3 info");
    item.addActionListener(this);
    // Assumes the inherited menu bar has at least three menus; the item goes into the third.
    getJMenuBar().getMenu(2).add(item);
  }
  
  /** responds to clicks in menus; shows the MP3 info dialog on request */
  public void actionPerformed(ActionEvent e)
  {
    // Let the superclass handle its own commands first; a JMenuItem's action command defaults to
    // its text, so this matches the item added in the constructor.
    super.actionPerformed(e);
    if ("see MP3 info".equals(e.getActionCommand())) {
      // The dialog is modal, so setVisible blocks until the dialog is closed.
      JDialog d=new JDialog(this,true);
      JPanel p= new JPanel(new BorderLayout());
      String s="<html><br>MP3 decoder by javaZOOM<br>(see http://www.javazoom.net)";
      s+="<p>MP3 properties by de.vdheide.mp3";
      s+="<br>(see http://www.vdheide.de)";
      p.add(new JLabel(s));
      p.add(new JLabel("MP3 info"),BorderLayout.NORTH);
      p.add(new CloseButton(d),BorderLayout.SOUTH);
      d.getContentPane().add(p);
      d.pack();
      d.setLocationRelativeTo(this);
      d.setVisible(true);
      return;
    }
  }
  
  /** creates a JPlayer and makes it visible */
  public static void main(String[] args)
  {
    new JMP3Player().setVisible(true);
  }
}
