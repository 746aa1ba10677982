/*
 * Checked exception whose toString yields only its message, not the class name.
 */
package com.raltebex.filestore.exceptions;

public class HostNameException extends Exception{

   public HostNameException(){ super(); }
   public HostNameException(String msg){ super(msg); }

   public String toString(){ return this.getMessage(); }
}
