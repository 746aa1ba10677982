/*
 * Checked exception whose toString drops the class name that Throwable normally puts before the
 * message.
 */
package com.raltebex.filestore.exceptions;

public class TransformException extends Exception{

   public TransformException(){ super(); }
   public TransformException(String msg){ super(msg); }
   public TransformException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
