/*
 * Checked exception for backup errors; toString gives only the message, without the class name.
 */
package com.raltebex.filestore.exceptions;

public class BackupException extends Exception{

   public BackupException(){ super(); }
   public BackupException(String msg){ super(msg); }
   public BackupException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
