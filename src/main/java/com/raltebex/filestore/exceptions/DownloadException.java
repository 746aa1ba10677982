/*
 * Checked exception whose toString yields only its message, or null when none was given.
 */
package com.raltebex.filestore.exceptions;

public class DownloadException extends Exception{

   public DownloadException(){ super(); }
   public DownloadException(String msg){ super(msg); }

   public String toString(){ return this.getMessage(); }
}
