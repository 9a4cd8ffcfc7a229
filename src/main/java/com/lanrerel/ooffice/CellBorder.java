/*
 * Describes a cell border as four sides, each a Type that gives a colour, outer and inner line
 * widths and a line distance. Sides are plain public references, so one Type can serve several
 * sides or borders, and a change to a shared Type shows wherever it is used. setAllFrom copies
 * references, not Type contents.
 */
package com.lanrerel.ooffice;

import com.lanrerel.util.Forgeable;

import java.awt.Color;
import java.io.Serializable;

/**
 * A border class for a plain cell border. A CellBorder consists of top, 
 * bottom, left and right sides, each of whom is a {@link CellBorder.Type}
 * object.
 */
public class CellBorder
	implements
		Forgeable<CellBorder>,
		Serializable
{
	private static final long serialVersionUID = -826747083230918692L;
	
	public static class Type
		implements
			Forgeable<Type>,
			Serializable
	{
		private static final long serialVersionUID = 4576744686414840323L;
			
		public Color color = Color.black;
		public short outerLineWidth = 1;
		public short innerLineWidth = 0;
		public short lineDistance = 0;
		
		public Type ()
		{
			this (Color.black);
		}
		
		public Type (Color color)
		{
			this.color = color;
		}
		
		public Type (Color c, short outerLineWidth, short innerLineWidth, 
			short lineDistance)
		{
			this.color = c;
			this.outerLineWidth = outerLineWidth;
			this.innerLineWidth = innerLineWidth;
			this.lineDistance = lineDistance;
		}
		
		@Override
		public void setAllFrom (Type type)
		{
			// A null source resets the widths to their defaults but sets color to null rather than
			// black.
			if (type == null)
			{								
				color = null;
				outerLineWidth = 1;
				innerLineWidth = 0;
				lineDistance = 0;
			}
			else
			{	
				color = type.color;
				outerLineWidth = type.outerLineWidth;
				innerLineWidth = type.innerLineWidth;
				lineDistance = type.lineDistance;
			}
		}
	}
	
	/**
	 * A single Type with no colour and zero outer width is shared by all four sides, so changing
	 * any side of NO_BORDER changes all of them.
	 */
	public static final CellBorder NO_BORDER = new CellBorder ();
	static
	{
		Type type = new Type (null);
		type.outerLineWidth = 0;
		
		NO_BORDER.top = type;
		NO_BORDER.bottom = type;
		NO_BORDER.left = type;
		NO_BORDER.right = type;
	}
	
	public Type top;
	public Type left;
	public Type right;
	public Type bottom;
	
	/**
	 * All four sides start null.
	 */
	public CellBorder ()
	{
	}
	
	public CellBorder (Type type)
	{
		this (type, type, type, type);		
	}
	
	public CellBorder (Type top, Type bottom, Type left, Type right)
	{
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}
	
	@Override
	public void setAllFrom (CellBorder cb)
	{
		if (cb == null)
		{
			this.top = null;		
			this.bottom = null;	
			this.left = null;	
			this.right = null;		
		}
		else
		{
			this.top = cb.top;		
			this.bottom = cb.bottom;	
			this.left = cb.left;	
			this.right = cb.right;		
		}
	}
}
