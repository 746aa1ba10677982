/*
 * Uploads one local file to a URL as a gzip-compressed, chunked HTTP POST and reads back a
 * gzip-compressed serialised Boolean as the server's verdict. transaction first puts the file's
 * metadata and any configured credentials into URL-encoded request headers. It then uploads a
 * temporary copy of the file, checksummed and streamed from that copy, and deletes the copy once
 * the request completes. An unresolvable host or an unknown class in the reply becomes
 * NetworkException; every other failure, including a false reply, becomes RecoverableException.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.LockException;
import com.raltebex.filestore.exceptions.NetworkException;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.generic.GZIPRequestEntity;
import com.raltebex.filestore.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpUploadFile{

   /**
    * config supplies the optional clientAuthPassword and hostName headers and the workDirectory
    * that holds the temporary copy.
    */
   public static void transaction(File clientFile, 
                                  String url, 
                                  Properties config) throws NetworkException, RecoverableException{
   
      ObjectInputStream response = null;
      Object result = null;

      //Create Client
      HttpClient client = new HttpClient();
      PostMethod httppost = new PostMethod(url);
      // Allows up to 10 retries, including retries after the request has already been fully sent.
      client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(10, true));
    
      //30 Second Connection Timeout
      client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
      //No Socket timeout limit
      client.getHttpConnectionManager().getParams().setSoTimeout(0);

      FileInputStream fis = null;
      File tempFile = null;
      try{
         if(config.getProperty("clientAuthPassword") != null){
            httppost.setRequestHeader("clientAuthPassword", URLEncoder.encode(config.getProperty("clientAuthPassword"), "UTF-8"));
         }
         if(config.getProperty("hostName") != null){
            httppost.setRequestHeader("hostName", URLEncoder.encode(config.getProperty("hostName"), "UTF-8"));
         }
         // Name, size and modification time come from the original file, whereas the checksum and
         // body below come from the temporary copy.
         httppost.setRequestHeader("filename", URLEncoder.encode(clientFile.getPath(), "UTF-8"));
         httppost.setRequestHeader("lastmodified", URLEncoder.encode(Long.toString(clientFile.lastModified()), "UTF-8"));
         httppost.setRequestHeader("filelength", URLEncoder.encode(Long.toString(clientFile.length()), "UTF-8"));
      }catch(UnsupportedEncodingException uee){
         throw new RecoverableException(new StringBuffer("Error encoding HTTP header: ").append(uee.toString()).toString());
      }
      try{
         // Checksum and body are both taken from this copy, so they describe the same bytes even
         // if the original changes during the upload.
         tempFile = new File(FSFileUtils.createTempCopy(clientFile, config.getProperty("workDirectory")));
         long checksum = com.raltebex.filestore.util.FileUtils.calcChecksum(tempFile);
         httppost.setRequestHeader("checksum", URLEncoder.encode(Long.toString(checksum), "UTF-8"));

         // Request body is sent gzip-compressed and chunked
         fis = new FileInputStream(tempFile);
         httppost.setRequestEntity(new GZIPRequestEntity( fis ));
         // Chunked transfer lets the body stream out without a Content-Length, which the
         // compressed size cannot supply in advance.
         httppost.setContentChunked(true);

         // The response body is not read here; it is read after the finally block has closed the
         // input stream and deleted the copy, and the connection stays held until
         // releaseConnection.
         client.executeMethod(httppost);

      }catch(com.raltebex.filestore.exceptions.LockException le){
         throw new RecoverableException("File locked by another process");
      }catch(org.apache.commons.httpclient.HttpException e){
         // Fatal protocol violation
         throw new RecoverableException( e );
      }catch(UnknownHostException uhe){
         // Server not available
         throw new NetworkException("Unknown host");
      }catch(FileNotFoundException fnfe){
         // Missing file
         throw new RecoverableException("File not found");
      }catch(UnsupportedEncodingException uee){
         // This handler and the other specific ones above must stay ahead of the IOException
         // handler, because UnsupportedEncodingException, FileNotFoundException,
         // UnknownHostException and HttpException all extend IOException.
         throw new RecoverableException(new StringBuffer("Error encoding HTTP header: ").append(uee.toString()).toString());
      }catch(IOException e){
         // Transport error
         throw new RecoverableException( e );
      }catch(SecurityException se){
         throw new RecoverableException("Read access denied");
      }finally{
         // A failed close is ignored so that the temporary copy is still deleted.
         try{if(fis != null) fis.close();}catch(Exception e){}
         if(tempFile != null) tempFile.delete();
      }
      try{
         // The reply is a gzip stream holding one serialised object. resolveClass admits only
         // java.lang.Boolean and resolveProxyClass rejects every proxy, so any other object fails
         // with InvalidClassException and is reported as an error in the response.
         response = new ObjectInputStream(new GZIPInputStream(httppost.getResponseBodyAsStream())){
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
               if(!Boolean.class.getName().equals(desc.getName())){
                  throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
               }
               return super.resolveClass(desc);
            }
            protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException{
               throw new InvalidClassException("Unexpected proxy class in server response");
            }
         };
         result = response.readObject();
      }catch(IOException e1){
         throw new RecoverableException("Error in response from server");
      }catch(ClassNotFoundException cne){
         throw new NetworkException(cne);
      }finally{
         // Released only after readObject, because the response stream reads from this method's
         // connection.
         httppost.releaseConnection();

         try{if(response != null) response.close();}catch(IOException ioe){}
      }
      // A false reply means the server reported failure; it is made retryable like the other
      // failures.
      if(!((Boolean)result).booleanValue()) throw new RecoverableException("Failure status returned from servlet");
   }

}
