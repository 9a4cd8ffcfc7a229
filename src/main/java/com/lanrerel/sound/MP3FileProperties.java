package com.lanrerel.sound;

import com.lanrerel.ThirdParty;
import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.util.Strings;

import de.vdheide.mp3.FrameDamagedException;
import de.vdheide.mp3.ID3v2DecompressionException;
import de.vdheide.mp3.ID3v2IllegalVersionException;
import de.vdheide.mp3.ID3v2WrongCRCException;
import de.vdheide.mp3.MP3File;
import de.vdheide.mp3.NoMP3FrameException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * An object of this class gives read-only access to the
 * properties of mp3 files; this is not a player but simply
 * a way to access the tag and format information.
 */
@ThirdParty("de.vdheide.mp3")
public class MP3FileProperties {
	/**
	 * Fixed at construction; every getter reads from this one parsed file.
	 */
	MP3File mp3file;
	
	/**
	 * Creates a new property object for a mp3 file.
	 * This does not start anything; the music 
	 * (if given a playable mp3 file) does not play
	 * just because this object got created. 
	 * @param mp3File a local file with a mp3 sound
	 * @throws SoundException if something was unplayable
	 * with the given file (wrong format, unreadable etc.)
	 * @see com.lanrerel.sound.MP3Player
	 */
	public MP3FileProperties(File mp3File) throws SoundException {
			// All five checked exceptions from opening the file become a SoundException that keeps
			// the message and cause. Callers therefore handle one exception type.
			try {
				mp3file=new MP3File(mp3File.getPath());
			} catch (IOException e) {
				throw new SoundException(e.getMessage(), e);
			} catch (NoMP3FrameException e) {
				throw new SoundException(e.getMessage(), e);
			} catch (ID3v2WrongCRCException e) {
				throw new SoundException(e.getMessage(), e);
			} catch (ID3v2IllegalVersionException e) {
				throw new SoundException(e.getMessage(), e);
			} catch (ID3v2DecompressionException e) {
				throw new SoundException(e.getMessage(), e);
			}
	}
	
	/**
	 * Returns the internal mp3 object that in turn
	 * is used to read the information from the 
	 * mp3 file.
	 * @return the mp3 object holding the data from the mp3 file
	 */
	public MP3File getMP3File() {
		return mp3file;
	}
	
	/**
	 * Returns all short property information
	 * of the mp3 file data in a map.
	 * @return a map with the mp3 file information from this object
	 */
	public Properties getProperties() {
		Properties map=new Properties();
		map.put("Bitrate",String.valueOf(getBitrate()));
		map.put("Samplerate",String.valueOf(getSamplerate()));
		// The boolean is stored as the text "true" or "false", since Properties values here are
		// strings.
		map.put("Copyright",getCopyright()?"true":"false");
		map.put("MPEG Level",String.valueOf(getMPEGLevel()));
		// The length in milliseconds is turned into text by Stopwatch.timeAsString.
		map.put("length",Stopwatch.timeAsString(getLength()));
		String s;
		// Each tag is read in its own try, so one damaged frame drops only its own key and the
		// rest of the map still fills.
		try {
			s=getTitle();
			// Properties, like Hashtable, rejects null values with NullPointerException, so tags
			// that are not set are left out instead of stored.
			if(s!=null)
				map.put("Title",s);
		} catch (SoundException e) {}
		try {
			s=getAlbum();
			if(s!=null)
				map.put("Album",s);
		} catch (SoundException e) {}
		try {
			s=getArtist();
			if(s!=null)
				map.put("Artist",s);
		} catch (SoundException e) {}
		try {
			s=getGenre();
			if(s!=null)
				map.put("Genre",s);
		} catch (SoundException e) {}
		try {
			s=getBand();
			if(s!=null)
				map.put("Band",s);
		} catch (SoundException e) {}
		try {
			s=getSubtitle();
			if(s!=null)
				map.put("Subtitle",s);
		} catch (SoundException e) {}
		// Unlike Year, Track is stored even when it is -1 because the text was not a plain number.
		try {
			map.put("Track",String.valueOf(getTrack()));
		} catch (SoundException e) {}
		try {
			s=getCopyrightText();
			if(s!=null)
				map.put("Copyright Text",s);
		} catch (SoundException e) {
		}
		try {
			s=getComposer();
			if(s!=null)
				map.put("Composer",s);
		} catch (SoundException e) {}
		try {
			s=getConductor();
			if(s!=null)
				map.put("Conductor",s);
		} catch (SoundException e) {}
		try {
			s=getBPM();
			if(s!=null)
				map.put("Beats Per Minute",s);
		} catch (SoundException e) {}
		try {
			s=getEncodedBy();
			if(s!=null)
				map.put("Encoded By",s);
		} catch (SoundException e) {}
		try {
			s=getFileOwner();
			if(s!=null)
				map.put("File Owner",s);
		} catch (SoundException e) {}
		// Only a positive year is stored, so the -1 from unparsable text is left out, and so is 0.
		try {
			int y=getYear();
			if(y>0)
				map.put("Year",String.valueOf(y));
		} catch (SoundException e) {}
		return map;
	}
	
	/**
	 * Returns a short summary of all properties
	 * of the track as String.
	 * @return all properties 
	 */
	public String getPropertiesAsString() {
		// Pairs are joined with ": " and separated by "\n". Properties keeps no insertion order,
		// so the order of lines is not the order in which they were put.
		return Strings.mapAsString(getProperties(),": ", "\n");
	}
	
	/**
	 * Returns the bitrate of this mp3 file.
	 * @return the bitrate
	 */
	public int getBitrate() {
		return mp3file.getBitrate();
	}
	/**
	 * Returns the sample rate of this mp3 file.
	 * @return the sample rate
	 */
	public int getSamplerate() {
		return mp3file.getSamplerate();
	}
	/**
	 * Returns the copyright info mp3 property
	 * @return copyright property
	 */
	public boolean getCopyright() {
		return mp3file.getCopyright();
	}
	/**
	 * Returns the MPEG level of this mp3 file
	 * @return the MPEG level
	 */
	public int getMPEGLevel() {
		return mp3file.getMPEGLevel();
	}
	/**
	 * Returns the length of the mp3 in milliseconds.
	 * @return the length of this mp3 file in milliseconds
	 */
	public long getLength() {
		// The library length is turned into milliseconds here; 215 becomes 215000. The 1000L makes
		// the product a long.
		return mp3file.getLength()*1000L;
	}
	/**
	 * Returns the song title or null if property is 
	 * not set in the given file.
	 * @return the song title from this mp3 file
	 * @throws SoundException if the song info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getTitle() throws SoundException {
		try {
			// getTextContent may be null when the tag is not set. That null is passed on to the
			// caller.
			return mp3file.getTitle().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the album name or null if property is 
	 * not set in the given file.
	 * @return the album name from this mp3 file
	 * @throws SoundException if the album name could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getAlbum() throws SoundException {
		try {
				return mp3file.getAlbum().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the artist name or null if property is 
	 * not set in the given file.
	 * @return the artist's name from this mp3 file
	 * @throws SoundException if the artist name could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getArtist() throws SoundException {
		try {
			return mp3file.getArtist().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the genre string or null if property is 
	 * not set in the given file.
	 * @return the genre string from this mp3 file
	 * @throws SoundException if the genre could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getGenre() throws SoundException {
		try {
			return mp3file.getGenre().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}

	/**
	 * Returns the name of the band from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the band name from this mp3 file
	 * @throws SoundException if the band info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getBand() throws SoundException {
		try {
			return mp3file.getBand().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the subtitle from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the subtitle from this mp3 file
	 * @throws SoundException if the subtitle info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getSubtitle() throws SoundException {
		try {
			return mp3file.getSubtitle().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the track in the media region from this mp3 
	 * file or -1 if it is not a number.
	 * @return the track from this mp3 file
	 * @throws SoundException if the track info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public int getTrack() throws SoundException {
		try {
			// Integer.parseInt throws NumberFormatException on null or non-numeric text such as
			// "3/12", so both yield -1 rather than an exception.
			return Integer.parseInt(mp3file.getTrack().getTextContent());
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	/**
	 * Returns the year in the album or -1 if it is
	 * not a number.
	 * @return the year from this mp3 file
	 * @throws SoundException if the <code>year</code> could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public int getYear() throws SoundException {
		try {
			// As with getTrack, missing or non-numeric year text yields -1.
			return Integer.parseInt(mp3file.getYear().getTextContent());
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	/**
	 * Returns the copyright text from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the copyright text from this mp3 file
	 * @throws SoundException if the copyright info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getCopyrightText() throws SoundException {
		try {
			return mp3file.getCopyrightText().
					getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the composer name from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the composer name from this mp3 file
	 * @throws SoundException if the composer info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getComposer() throws SoundException {
		try {
			return mp3file.getComposer().
				getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the conductor name from this mp3 
	 * file or null if property is not set in the given file.
	 * Note that the string representing the property of
	 * the mp3 file could be anything that was put into
	 * the mp3 file. 
	 * @return the conductor of this mp3 file
	 * @throws SoundException if the conductor info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getConductor() throws SoundException {
		try {
			return mp3file.getConductor().
					getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the beat per minute as String 
	 * or null if property is not set in the given file.
	 * Note that the string representing this property
	 * of the mp3 file could be anything.
	 * @return the beats per minute of this mp3 file
	 * @throws SoundException if the bpm info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getBPM() throws SoundException {
		try {
			return mp3file.getBPM().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the name of the person who has 
	 * encoded this file from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the name of the person who has encoded this file
	 * @throws SoundException if the encoder info could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getEncodedBy() throws SoundException {
		try {
			return mp3file.getEncodedBy().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the file owner from this mp3 
	 * file or null if property is not set in the given file.
	 * @return the file owner
	 * @throws SoundException if the file owner could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public String getFileOwner() throws SoundException {
		try {
			return mp3file.getFileOwner().getTextContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
	/**
	 * Returns the CD identifier of this mp3 file.
	 * Note that this does not refer to an actual
	 * CD but to a property of the mp3 file.
	 * @return the CD identifier from this mp3 file
	 * @throws SoundException if the CD identifier could
	 * not be retrieved (for instance when this is not
	 * an mp3 file)
	 */
	public byte[] getCDIdentifier() throws SoundException {
		try {
			// Raw bytes are returned rather than text, because this frame's content is read as
			// binary.
			return mp3file.getCDIdentifier().getBinaryContent();
		} catch (FrameDamagedException e) {
			throw new SoundException(e.getMessage(),e);
		}
	}
}
