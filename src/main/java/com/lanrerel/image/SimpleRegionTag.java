package com.lanrerel.image;

import com.lanrerel.db.Keyword;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * SimpleRegionTag stores a tag and an image region.
 * 
 */
public class SimpleRegionTag implements RegionTag, Serializable
	{
	private static final long serialVersionUID = -2337561975076474822L;
	private Rectangle region;

	private Keyword tag;
	
	/**
	 * Constructor.
	 * 
	 * @param tag the tag name
	 */
	public SimpleRegionTag (String tag)
		{
		// A null region means the tag is attached to no location; setRegion stores null as given.
		this(tag, (Rectangle)null);
		}
	
	/**
	 * Constructor.
	 * 
	 * @param tag the tag name
	 * @param x the x coordinate of the location the tag is attached
	 * @param y the y coordinate of the location the tag is attached
	 */
	public SimpleRegionTag (String tag, int x, int y)
		{
		this(tag, new Point(x, y));
		}
	
	/**
	 * Constructor.
	 * 
	 * @param tag the tag name
	 * @param point the location the tag is attached
	 */
	public SimpleRegionTag (String tag, Point point)
		{
		// The tag is set and checked first; setPoint then replaces the null region left by that
		// constructor.
		this(tag);
		setPoint(point);
		}
		
	public SimpleRegionTag (String tag, Rectangle region)
		{
		this(new Keyword (tag), region);
		}
	
	public SimpleRegionTag (Keyword tag, Rectangle region)
		{
		setTag(tag);
		setRegion(region);
		}
	
	/**
	 * @see RegionTag#getRegion()
	 */
	@Override
	public Rectangle getRegion ()
		{
		return this.region;
		}
	
	public synchronized void setRegion(Rectangle region)
		{
		this.region = region;
		}
	
	public void setPoint (Point point)
		{
		// A point becomes a zero-size rectangle at that spot, e.g. point (5, 7) gives x=5, y=7,
		// width=0, height=0.
		setRegion(point == null ? null : new Rectangle(point));
		}
	
	public void setLocation (int x, int y)
		{
		setPoint(new Point(x, y));
		}
	
	/**
	 * @see RegionTag#getTag()
	 */
	@Override
	public Keyword getTag ()
		{
		return this.tag;
		}
	
	/**
	 * Sets the tag.
	 * 
	 * @param tag the new tag to set
	 */
	public synchronized void setTag (Keyword tag)
		{
		// Every constructor goes through this check, so the tag is never null once an instance
		// exists.
		if (tag == null)
			throw new NullPointerException
				("tag must not be null");
		this.tag = tag;
		}
	
	public void setTag (String tag)
		{
		setTag(new Keyword (tag));
		}
	
	@Override
	public int hashCode ()
		{
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, with null counted as 0, so equal tags
		// always hash alike.
		result = prime * result + ((this.region == null) ? 0 : this.region.hashCode());
		result = prime * result + ((this.tag == null) ? 0 : this.tag.hashCode());
		return result;
		}
	
	@Override
	public boolean equals (Object obj)
		{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a subclass instance never equals a SimpleRegionTag, even with the
		// same tag and region.
		if (getClass() != obj.getClass())
			return false;
		SimpleRegionTag other = (SimpleRegionTag)obj;
		if (this.region == null)
			{
			if (other.region != null)
				return false;
			}
		else if (!this.region.equals(other.region))
			return false;
		if (this.tag == null)
			{
			if (other.tag != null)
				return false;
			}
		else if (!this.tag.equals(other.tag))
			return false;
		return true;
		}
	
	}
