/*
 * Checked exception; built with no argument its message is null, and toString then returns null.
 */
package com.raltebex.filestore.exceptions;

public class RecoveryException extends Exception{

   public RecoveryException(){ super(); }
   public RecoveryException(String msg){ super(msg); }
   public RecoveryException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
