/*
 * Sends the changes in one local file to the server in rsync fashion over two posts. The first
 * post sends the file's path to RequestSignature and receives the signatures of the server's copy;
 * the client then makes a temporary copy, checksums it and computes deltas against those
 * signatures. The second post sends the deltas to ApplyDelta with path, timestamp, length and
 * checksum headers and expects a Boolean status. The steps must run in this order, since each
 * consumes the previous one's output.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.LockException;
import com.raltebex.filestore.exceptions.NetworkException;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.generic.GZIPRequestEntity;
import com.raltebex.filestore.generic.ObjectHelper;
import com.raltebex.filestore.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.metastatic.rsync.Rdiff;

/**
 * HTTP wrapper for transferring a set of rsync deltas to the server
 * 
 * OutOfMemoryErrors are expected
 */
public class HttpSyncFile
{
  public HttpSyncFile()
  {
  }

  /**
   * Throws RecoverableException for failures worth retrying, NetworkException for an unknown host,
   * an unknown reply class or a missing algorithm, and rethrows OutOfMemoryError from delta
   * generation.
   */
  public static void transaction(File clientFile, String urlRoot, Properties config) 
      throws NetworkException, RecoverableException, OutOfMemoryError
  {
    List sigs = null;
    List deltas = null;
    Rdiff rdiff = null;
    ObjectInputStream response = null;
    Object result = null;
    HttpClient client = new HttpClient();
    PostMethod httppost = null;
    String signatureUrl = null;
    String deltaUrl = null;
    // Same settings as the other wrappers: 10 retries even after sending, a 30-second connect
    // timeout and no read timeout; this client is reused for both posts.
    client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                    new DefaultHttpMethodRetryHandler(10, true));
    client.getHttpConnectionManager().getParams()
    .setConnectionTimeout(30000);
    client.getHttpConnectionManager().getParams().setSoTimeout(0);
    signatureUrl = urlRoot + "/Filestore/RequestSignature";
    httppost = new PostMethod(signatureUrl);
    try
    {
      if (config.getProperty("clientAuthPassword") != null)
        httppost.setRequestHeader("clientAuthPassword", 
            URLEncoder.encode(config.getProperty("clientAuthPassword"), "UTF-8"));
      if (config.getProperty("hostName") != null)
        httppost.setRequestHeader("hostName", 
            URLEncoder.encode(config.getProperty("hostName"), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RecoverableException("Error encoding HTTP header: " + e.toString());
    }
    try
    {
      httppost.setRequestEntity(new GZIPRequestEntity(new ByteArrayInputStream(
          ObjectHelper.toByteArray(clientFile.getPath()))));
      httppost.setContentChunked(true);
      client.executeMethod(httppost);
    }
    catch (HttpException e)
    {
      throw new RecoverableException(e);
    }
    catch (UnknownHostException e)
    {
      throw new NetworkException("Unknown host");
    }
    catch (IOException e)
    {
      throw new RecoverableException(e);
    }
    try
    {
      response = new ObjectInputStream(new GZIPInputStream(
          httppost.getResponseBodyAsStream()));
      response.setObjectInputFilter(HttpTransaction.REPLY_FILTER);
      result = response.readObject();
      // A Boolean reply is a status and only false fails; any other reply is taken as the
      // signature list for the server's copy of the file.
      if (result instanceof Boolean)
      {
        if (!((Boolean)result).booleanValue())
        {
          throw new RecoverableException("Failure status returned from servlet");
        }
      }
      else
      {
        sigs = (List)result;
      }
    }
    catch (IOException e)
    {
      throw new RecoverableException("Error in response from server");
    }
    catch (ClassNotFoundException e)
    {
      throw new NetworkException(e);
    }
    finally
    {
      // The first connection is released and its stream closed before the deltas are computed, so
      // no connection is held during that work.
      httppost.releaseConnection();
      try
      {
        if (response != null) response.close();
      }
      catch (IOException e1)
      {
      }
    }
    FileInputStream in = null;
    File tempFile = null;
    long checksum = 0;
    try
    {
      rdiff = new Rdiff();
      // Deltas and checksum both come from a temporary copy made in workDirectory, so they
      // describe the same content even if the original changes meanwhile.
      tempFile = new File(FSFileUtils.createTempCopy(clientFile, 
          config.getProperty("workDirectory")));
      checksum = FileUtils.calcChecksum(tempFile);
      in = new FileInputStream(tempFile);
      deltas = rdiff.makeDeltas(sigs, in);
    }
    catch (OutOfMemoryError e)
    {
      // References to the signatures and deltas are dropped and a collection requested before the
      // error is rethrown, so the caller handles it without those references held.
      sigs = null;
      deltas = null;
      rdiff = null;
      System.gc();
      throw e;
    }
    catch (LockException e)
    {
      // Lock, missing-file and access problems are all reported as recoverable.
      throw new RecoverableException("File locked by another process");
    }
    catch (FileNotFoundException e)
    {
      throw new RecoverableException("File not found");
    }
    catch (SecurityException e)
    {
      throw new RecoverableException("Read access denied");
    }
    catch (IOException e)
    {
      throw new RecoverableException("Error generating delta on client");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new NetworkException("Security algorithm exception");
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      catch (IOException e)
      {
      }
      // The temporary copy is deleted on every path, including failures.
      if (tempFile != null) tempFile.delete();
    }
    deltaUrl = urlRoot + "/Filestore/ApplyDelta";
    httppost = new PostMethod(deltaUrl);
    try
    {
      if (config.getProperty("clientAuthPassword") != null)
        httppost.setRequestHeader("clientAuthPassword", 
            URLEncoder.encode(config.getProperty("clientAuthPassword"), "UTF-8"));
      if (config.getProperty("hostName") != null)
        httppost.setRequestHeader("hostName", 
            URLEncoder.encode(config.getProperty("hostName"), "UTF-8"));
      httppost.setRequestHeader("filename", 
          URLEncoder.encode(clientFile.getPath(), "UTF-8"));
      // Timestamp and length are read from the original file at this point, while the checksum
      // comes from the temporary copy made earlier.
      httppost.setRequestHeader("timestamp", 
          URLEncoder.encode(Long.toString(clientFile.lastModified()), "UTF-8"));
      httppost.setRequestHeader("filelength", 
          URLEncoder.encode(Long.toString(clientFile.length()), "UTF-8"));
      httppost.setRequestHeader("checksum", 
          URLEncoder.encode(Long.toString(checksum), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RecoverableException("Error encoding HTTP header: " + e.toString());
    }
    try
    {
      // The whole delta list is serialized into a byte array before posting, so a large delta set
      // is held in memory twice.
      httppost.setRequestEntity(new GZIPRequestEntity(new ByteArrayInputStream(
          ObjectHelper.toByteArray(deltas))));
      httppost.setContentChunked(true);
      client.executeMethod(httppost);
    }
    catch (HttpException e)
    {
      throw new RecoverableException(e);
    }
    catch (UnknownHostException e)
    {
      throw new NetworkException("Unknown host");
    }
    catch (IOException e)
    {
      throw new RecoverableException(e);
    }
    try
    {
      response = new ObjectInputStream(new GZIPInputStream(
          httppost.getResponseBodyAsStream()));
      response.setObjectInputFilter(HttpTransaction.REPLY_FILTER);
      result = response.readObject();
    }
    catch (IOException e)
    {
      throw new RecoverableException("Error in response from server");
    }
    catch (ClassNotFoundException e)
    {
      throw new NetworkException(e);
    }
    finally
    {
      httppost.releaseConnection();
      try
      {
        if (response != null) response.close();
      }
      catch (IOException e)
      {
      }
    }
    // The final reply is cast to Boolean; false becomes a RecoverableException.
    if (!((Boolean)result).booleanValue())
    {
      throw new RecoverableException("Failure status returned from servlet");
    }
  }
}
