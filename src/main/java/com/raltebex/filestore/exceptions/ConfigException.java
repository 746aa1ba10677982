/*
 * Checked exception whose toString shows just the message, without the class name.
 */
package com.raltebex.filestore.exceptions;

public class ConfigException extends Exception{

   public ConfigException(){ super(); }
   public ConfigException(String msg){ super(msg); }

   public String toString(){ return this.getMessage(); }
}
