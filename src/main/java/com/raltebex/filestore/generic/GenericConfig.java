/*
 * Base for configuration objects that are a Properties map stored through the Java Web Start
 * PersistenceService, with the entry keyed by a URL relative to the application's codebase.
 * Subclasses implement initialise. Loading reads the stored entry into this map, and saving writes
 * it back, falling back to a local properties file. Any failure, including JNLP services being
 * unavailable, is printed and turned into a ConfigException.
 */
package com.raltebex.filestore.generic;

import com.raltebex.filestore.exceptions.ConfigException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;

public abstract class GenericConfig extends Properties{
				
   public abstract boolean initialise() throws ConfigException;
				
   protected void loadPropertiesFromMuffin( String url ) throws ConfigException{
				
      try{
					
         BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
         PersistenceService ps = (PersistenceService)ServiceManager.lookup("javax.jnlp.PersistenceService");

         // The relative url is resolved against the codebase, so the entry belongs to this
         // application's codebase.
         URL configURL = new URL(bs.getCodeBase(), url);
         FileContents fc = ps.get( configURL );
         InputStream is = fc.getInputStream();
         try{ load( is ); }finally{ is.close(); }
					
      }catch(Exception e){
					
         System.out.println( e.toString() );
         throw new  ConfigException();
      }
   }
				
   /**
    * If the write to the persistence store fails for any reason, the properties go to
    * configFileName instead; only a failing file write raises ConfigException.
    */
   protected void saveConfiguration( String url, String configFileName) throws ConfigException{
      FileOutputStream fos = null;
      try{
         try{
            savePropertiesToMuffin( url );
         }catch(ConfigException e){
            System.out.println("Failed to save configuration to muffin: using file instead");
            // Failed to save configuration to muffin: use file instead
            fos = new FileOutputStream(configFileName);
            store(fos, null);
         }
      }catch(IOException ie){
         throw new ConfigException("Error saving configuration");
      }finally{
         try{ fos.close(); }catch(Exception e){}
      }
   }
				
   /**
    * Synchronized so that one save's delete, create and write steps are not interleaved with
    * another save on the same object.
    */
   protected synchronized void savePropertiesToMuffin( String url ) throws ConfigException{
      try{
         BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
         PersistenceService ps = (PersistenceService)ServiceManager.lookup("javax.jnlp.PersistenceService");
         URL configURL = new URL(bs.getCodeBase(), url);
         // Any existing entry is removed first so that the new one starts empty; an absent entry
         // raises FileNotFoundException, which is ignored.
         try{
            FileContents fc = ps.get( configURL );
            if( fc != null ){
               ps.delete( configURL );
            }
         }catch( FileNotFoundException fnfe ){}
         // Requests a maximum size of 4096 bytes for the entry; a write that fails through the
         // catch below sends saveConfiguration to the file fallback.
         ps.create(configURL, 4096L );
         FileContents fc = ps.get( configURL );
         OutputStream os = fc.getOutputStream(false);
         try{
            store(os, null );
            os.flush();
         }finally{
            os.close();
         }
      }catch(Exception e){
         System.out.println(e.toString());
         throw new ConfigException();
      }
   }
}
