/*
 * Swing action that saves the icon supplied by a retriever to a file. It asks the user for a
 * format from ImageIO's writer names and for a target file in a chooser filtered by that format.
 * It then applies ensureExtension to the chosen file and confirms before overwriting. Finally it
 * writes the rendered image in the chosen format.
 */
package com.lanrerel.image;

import com.lanrerel.Settings;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.Placeholder;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.gui.MyAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveImageAction extends MyAbstractAction {
	
	private static final long serialVersionUID=-9193539065787038731L;
	protected ValueRetriever<ImageIcon> retriever;

	public SaveImageAction(Component parent,ImageIcon image) {
		// Wraps the given icon in a Placeholder retriever.
		this(parent,new Placeholder<ImageIcon>(image));
	}

	public SaveImageAction(Component parent,ValueRetriever<ImageIcon> retriever) {
		super(
			Language.getString("SaveImageAction.actionName"),
			Language.getString("SaveImageAction.actionDescription"),
			new ImageIcon(Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif")),parent);
		
		this.retriever=retriever;
	}
	
	@Override
	public void performAction(ActionEvent ev,final Component parent) throws Exception {
		// The icon is fetched when the action runs, not when it is built.
		ImageIcon imageIcon=retriever.getRelevantValue();
		String[] formats=ImageIO.getWriterFormatNames();
		int choice;
		
		choice=JOptionPane.showOptionDialog(
				parent,Language.getString("SaveImageAction.chooseFileFormat"),
				Language.getString("SaveImageAction.saveImage"),JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,null,formats,null);
		
		// The dialog was dismissed without a choice.
		if(choice==JOptionPane.CLOSED_OPTION) {
			return;
		}
		
		// The dialog options are the format names, so the returned index selects the format.
		String format=formats[choice];
		JFileChooser jfc=new JFileChooser();
		
		// The icon description, if present, is offered as the default file name.
		if(imageIcon.getDescription()!=null) {
			jfc.setSelectedFile(new File(imageIcon.getDescription()));
		}
		jfc.setFileFilter(new ExtensionFileFilter(format,format+" files (*."+format+")"));
		
		choice=jfc.showSaveDialog(parent);
		
		if(choice!=JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		File file=jfc.getSelectedFile();
		// The file returned by ensureExtension is the one checked for existence and written.
		file=new MyFile(file).ensureExtension(format);

		if(file.exists()) {
			choice=JOptionPane.showConfirmDialog(
					parent,
					Language.getString("SaveImageAction.fileExistsMessage"));
				
			// Only OK proceeds; No, Cancel or closing the dialog leave the existing file
			// untouched.
			if(choice!=JOptionPane.OK_OPTION) {
				return;
			}
		}
		
		// The Image is rendered into a BufferedImage because ImageIO.write needs a RenderedImage.
		ImageIO.write(ImageUtils.renderImage(imageIcon.getImage()),format,file);
	}
}
