/*
 * A DatabaseException subtype for wrong data, whose four constructors pass a message, a cause, or
 * both up to the superclass.
 */
package com.lanrerel.db;

/**
 * An exception to be thrown when wrong data is detected.
 */
public class WrongDataException extends DatabaseException
{
   private static final long serialVersionUID = 8989631584876334155L;
   public WrongDataException( )
   {
      super( );
   }

   public WrongDataException( String message )
   {
      super( message );
   }

   public WrongDataException( Throwable cause )
   {
      // The cause's own message becomes this exception's message.
      super( cause.getMessage( ) , cause );
   }

   public WrongDataException( String message , Throwable cause )
   {
      super( message , cause );
   }
}
