/*
 * Checked exception; toString returns only the message, so a wrapped cause shows as its own
 * toString.
 */
package com.raltebex.filestore.exceptions;

public class UploadException extends Exception{

   public UploadException(){ super(); }
   public UploadException(String msg){ super(msg); }
   public UploadException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
