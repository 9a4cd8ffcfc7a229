/*
 * Stand-in for ca.mb.javajeff.jtwain.JTwainException of the JTwain library, a Java binding to a
 * Windows TWAIN scanner driver that cannot be had here (see JTwain).
 */
package ca.mb.javajeff.jtwain;

public class JTwainException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JTwainException(String message)
	{
		super(message);
	}
}
