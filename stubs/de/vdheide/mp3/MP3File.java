/*
 * Stand-in for de.vdheide.mp3.MP3File (the de.vdheide.mp3 ID3 library is not served by any
 * repository): the members its callers use, handing the work on to com.mpatric:mp3agic (MPEG
 * header values, ID3v1/ID3v2 tags read and written). Setters change the tag in memory; update()
 * writes the file.
 */
package de.vdheide.mp3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MP3File
{
	File file;
	Mp3File mp3;

	public MP3File(String path) throws IOException, NoMP3FrameException, ID3v2WrongCRCException,
		ID3v2IllegalVersionException, ID3v2DecompressionException
	{
		file = new File(path);
		try
		{
			mp3 = new Mp3File(file);
		}
		catch (UnsupportedTagException e)
		{
			throw new ID3v2IllegalVersionException(e.getMessage(), e);
		}
		catch (InvalidDataException | IllegalArgumentException e)
		{
			// mp3agic throws IllegalArgumentException for a file shorter than a tag
			throw new NoMP3FrameException(e.getMessage(), e);
		}
	}

	/** @return the bitrate in kbit/s (the average of a VBR file) */
	public int getBitrate()
	{
		return mp3.getBitrate();
	}

	/** @return the sample rate in Hz */
	public int getSamplerate()
	{
		return mp3.getSampleRate();
	}

	public boolean getCopyright()
	{
		return mp3.isCopyright();
	}

	/** @return the MPEG version: 1 or 2 (2 also for MPEG 2.5) */
	public int getMPEGLevel()
	{
		return (int) Double.parseDouble(mp3.getVersion());
	}

	/** @return the playing time in seconds */
	public long getLength()
	{
		return mp3.getLengthInSeconds();
	}

	static TagContent text(String s)
	{
		TagContent t = new TagContent();
		t.setContent(s == null || s.length() == 0 ? null : s);
		return t;
	}

	ID3v1 v1()
	{
		return mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
	}

	ID3v2 v2()
	{
		return mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
	}

	ID3v2 v2ForWriting()
	{
		if (!mp3.hasId3v2Tag())
			mp3.setId3v2Tag(new ID3v24Tag());
		return mp3.getId3v2Tag();
	}

	/** the data of the first ID3v2 frame with one of the ids, null when there is none */
	byte[] frameData(String... ids)
	{
		if (v2() == null)
			return null;
		for (String id : ids)
		{
			ID3v2FrameSet set = v2().getFrameSets().get(id);
			if (set != null && !set.getFrames().isEmpty())
				return set.getFrames().get(0).getData();
		}
		return null;
	}

	TagContent textFrame(String... ids) throws FrameDamagedException
	{
		byte[] data = frameData(ids);
		if (data == null)
			return text(null);
		try
		{
			return text(new ID3v2TextFrameData(false, data).getText().toString());
		}
		catch (InvalidDataException e)
		{
			throw new FrameDamagedException(e.getMessage(), e);
		}
	}

	public TagContent getTitle() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getTitle() : v1() != null ? v1().getTitle() : null);
	}

	public TagContent getAlbum() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getAlbum() : v1() != null ? v1().getAlbum() : null);
	}

	public TagContent getArtist() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getArtist() : v1() != null ? v1().getArtist() : null);
	}

	public TagContent getGenre() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getGenreDescription()
			: v1() != null ? v1().getGenreDescription() : null);
	}

	public TagContent getTrack() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getTrack() : v1() != null ? v1().getTrack() : null);
	}

	public TagContent getYear() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getYear() : v1() != null ? v1().getYear() : null);
	}

	/** the band or accompaniment (TPE2) */
	public TagContent getBand() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getAlbumArtist() : null);
	}

	public TagContent getSubtitle() throws FrameDamagedException
	{
		return textFrame("TIT3", "TT3");
	}

	public TagContent getCopyrightText() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getCopyright() : null);
	}

	public TagContent getComposer() throws FrameDamagedException
	{
		return text(v2() != null ? v2().getComposer() : null);
	}

	public TagContent getConductor() throws FrameDamagedException
	{
		return textFrame("TPE3", "TP3");
	}

	public TagContent getBPM() throws FrameDamagedException
	{
		return textFrame("TBPM", "TBP");
	}

	public TagContent getEncodedBy() throws FrameDamagedException
	{
		return textFrame("TENC", "TEN");
	}

	public TagContent getFileOwner() throws FrameDamagedException
	{
		return textFrame("TOWN");
	}

	/** the music CD identifier frame (MCDI), binary */
	public TagContent getCDIdentifier() throws FrameDamagedException
	{
		TagContent t = new TagContent();
		t.binary = frameData("MCDI", "MCI");
		return t;
	}

	public void setTitle(TagContent tag) throws TagFormatException
	{
		v2ForWriting().setTitle(tag.getTextContent());
	}

	public void setAlbum(TagContent tag) throws TagFormatException
	{
		v2ForWriting().setAlbum(tag.getTextContent());
	}

	public void setArtist(TagContent tag) throws TagFormatException
	{
		v2ForWriting().setArtist(tag.getTextContent());
	}

	public void setTrack(TagContent tag) throws TagFormatException
	{
		String s = tag.getTextContent();
		if (s != null && !s.matches("\\d*(/\\d*)?"))
			throw new TagFormatException("track is not a number (or number/total): " + s);
		v2ForWriting().setTrack(s);
	}

	/**
	 * An empty text removes the genre.
	 * @throws TagFormatException when the text is not one of the ID3 genre names
	 */
	public void setGenre(TagContent tag) throws TagFormatException
	{
		try
		{
			if (tag.getTextContent() == null || tag.getTextContent().length() == 0)
				v2ForWriting().clearFrameSet("TCON");
			else
				v2ForWriting().setGenreDescription(tag.getTextContent());
		}
		catch (IllegalArgumentException e)
		{
			throw new TagFormatException("unknown genre: " + tag.getTextContent(), e);
		}
	}

	/**
	 * Writes the tags into the file: the file is written anew beside the old one, which it then
	 * replaces.
	 */
	public void update() throws ID3Exception, ID3v2Exception
	{
		File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		try
		{
			mp3.save(tmp.getPath());
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			mp3 = new Mp3File(file);
		}
		catch (NotSupportedException e)
		{
			throw new ID3v2Exception(e.getMessage(), e);
		}
		catch (UnsupportedTagException e)
		{
			throw new ID3v2Exception(e.getMessage(), e);
		}
		catch (InvalidDataException e)
		{
			throw new ID3v2Exception(e.getMessage(), e);
		}
		catch (IOException e)
		{
			tmp.delete();
			throw new ID3Exception(e.getMessage(), e);
		}
	}
}
