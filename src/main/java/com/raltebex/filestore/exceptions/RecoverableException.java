/*
 * Checked exception with no-argument, message and cause constructors; toString returns the message
 * alone.
 */
package com.raltebex.filestore.exceptions;

public class RecoverableException extends Exception{

   public RecoverableException(){ super(); }
   public RecoverableException(String msg){ super(msg); }
   public RecoverableException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
