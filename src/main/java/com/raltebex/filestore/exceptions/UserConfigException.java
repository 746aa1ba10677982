/*
 * Checked exception that can carry a message or a cause; toString returns only getMessage(), which
 * for a cause is the cause's toString.
 */
package com.raltebex.filestore.exceptions;

public class UserConfigException extends Exception{

   public UserConfigException(){ super(); }
   public UserConfigException(String msg){ super(msg); }
   public UserConfigException(Throwable throwable){ super(throwable); }

   public String toString(){ return this.getMessage(); }
}
