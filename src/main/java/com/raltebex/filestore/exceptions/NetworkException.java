/*
 * Checked exception; the Throwable constructor takes the cause's toString as message, which
 * toString then returns.
 */
package com.raltebex.filestore.exceptions;

public class NetworkException extends Exception{

   public NetworkException(){ super(); }
   public NetworkException(String msg){ super(msg); }
   public NetworkException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
