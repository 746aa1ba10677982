/*
 * Checked exception whose toString returns only the message, which is null after the no-argument
 * constructor.
 */
package com.raltebex.filestore.exceptions;

public class ClientAuthException extends Exception{

   public ClientAuthException(){ super(); }
   public ClientAuthException(String msg){ super(msg); }
   public ClientAuthException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
