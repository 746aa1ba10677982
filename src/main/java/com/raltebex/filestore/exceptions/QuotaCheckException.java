package com.raltebex.filestore.exceptions;

/**
 * Thrown if disk quota cannot be checked
 */
public class QuotaCheckException extends Exception{

   public QuotaCheckException(){ super(); }
   public QuotaCheckException(String msg){ super(msg); }
   public QuotaCheckException(Throwable throwable){ super(throwable); }

   /**
    * Message only; for a wrapped cause this is the cause's toString().
    */
   public String toString(){ return this.getMessage(); }
}
