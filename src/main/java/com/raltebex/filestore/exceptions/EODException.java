/*
 * Checked exception, optionally wrapping a cause, whose toString yields only the message; for a
 * cause, that message is the cause's toString.
 */
package com.raltebex.filestore.exceptions;

public class EODException extends Exception{

   public EODException(){ super(); }
   public EODException(String msg){ super(msg); }
   public EODException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
