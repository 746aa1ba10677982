/*
 * createTempCopy throws this checked exception, with the file path as message, when it cannot take
 * a shared lock.
 */
package com.raltebex.filestore.exceptions;

public class LockException extends Exception{

   public LockException(){ super(); }
   public LockException(String msg){ super(msg); }
   public LockException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
