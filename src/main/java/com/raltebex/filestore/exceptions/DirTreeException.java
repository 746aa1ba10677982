/*
 * Checked exception that can wrap a cause; toString returns only the message text.
 */
package com.raltebex.filestore.exceptions;

public class DirTreeException extends Exception{

   public DirTreeException(){ super(); }
   public DirTreeException(String msg){ super(msg); }
   public DirTreeException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
