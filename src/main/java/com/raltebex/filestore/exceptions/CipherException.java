/*
 * Checked exception whose toString returns just its message, so log lines omit the class name.
 */
package com.raltebex.filestore.exceptions;

public class CipherException extends Exception{

   public CipherException(){ super(); }
   public CipherException(String msg){ super(msg); }
   public CipherException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
