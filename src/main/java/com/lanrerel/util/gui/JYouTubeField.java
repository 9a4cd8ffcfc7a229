package com.lanrerel.util.gui;

import com.lanrerel.net.web.YouTubeVideo;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * A text field for a YouTube video, taking its ID or the address of its page; fires "value" when
 * the text changes.
 */
public class JYouTubeField extends JPanel implements ValueRetriever<YouTubeVideo>, ValueSetter<YouTubeVideo>, EditableComponent
{
	private static final long serialVersionUID = 1L;
	private final JTextField textField = new JTextField(20);

	public JYouTubeField(YouTubeVideo video)
	{
		super(new BorderLayout());
		setRelevantValue(video);
		textField.getDocument().addDocumentListener(new DocumentAdapter()
		{
			@Override
			public void documentUpdated(DocumentEvent ev)
			{
				firePropertyChange("value", null, textField.getText());
			}
		});
		Menus.enableCopyPasteMenu(textField);
		add(textField);
	}

	/**
	 * The video named by the field, or null when it is empty.
	 * 
	 * @throws IllegalArgumentException if the text is no valid video ID or page address
	 */
	public YouTubeVideo getRelevantValue() throws IllegalArgumentException
	{
		String text = textField.getText().trim();
		if (text.isEmpty())
			return null;
		String id = YouTubeVideo.extractID(text);
		return new YouTubeVideo(id == null ? text : id);
	}

	public void setRelevantValue(YouTubeVideo video)
	{
		textField.setText(video == null ? null : video.getID().toString());
	}

	public boolean isEditable()
	{
		return textField.isEditable();
	}

	public void setEditable(boolean flag)
	{
		textField.setEditable(flag);
	}
}
