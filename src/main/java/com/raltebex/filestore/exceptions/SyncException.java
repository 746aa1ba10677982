/*
 * Checked exception whose toString gives just the message, so callers that print it see no class
 * name.
 */
package com.raltebex.filestore.exceptions;

/**
 * Thrown if synchronisation fails
 */
public class SyncException extends Exception{

   public SyncException(){ super(); }
   public SyncException(String msg){ super(msg); }

   public String toString(){ return this.getMessage(); }
}
