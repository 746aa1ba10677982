/*
 * General request wrapper: posts any serializable object, gzipped, to a URL and returns the single
 * object the server sends back, read through REPLY_FILTER. Request headers come from the
 * configuration properties, each sent only when present, plus the optional backup root directory.
 * REPLY_FILTER is shared with the download and sync wrappers in this package, so changing it
 * changes what every reply may contain.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.NetworkException;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.generic.GZIPRequestEntity;
import com.raltebex.filestore.generic.ObjectHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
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

/**
 * HTTP wrapper for the protocol data
 */
public class HttpTransaction
{
  /**
   * The classes a server reply may hold: Java's wrappers, strings and collections, the
   * program's own types and the rsync signatures; any other class is refused unread.
   */
  static final ObjectInputFilter REPLY_FILTER = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;com.raltebex.filestore.**;org.metastatic.rsync.*;!*");

  public HttpTransaction()
  {
  }

  /**
   * Returns the deserialized reply unchanged, leaving the cast to the caller; send failures become
   * RecoverableException except an unknown host, which becomes NetworkException.
   */
  public static Object transaction(Object data, String url, Properties config,
                                   String backupRootDir) 
      throws NetworkException, RecoverableException
  {
    ObjectInputStream response = null;
    Object result = null;
    HttpClient client = new HttpClient();
    PostMethod httppost = new PostMethod(url);
    // Up to 10 retries, including requests already sent; a 30-second connection timeout, and a
    // read timeout of 0 for no limit.
    client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                    new DefaultHttpMethodRetryHandler(10, true));
    client.getHttpConnectionManager().getParams()
          .setConnectionTimeout(30000);
    client.getHttpConnectionManager().getParams().setSoTimeout(0);
    try
    {
      // Each value is URL-encoded as UTF-8 so spaces and non-ASCII characters survive, and is
      // skipped when the property is missing; every Java platform supports UTF-8, so the encoding
      // exception is not expected.
      if (config.getProperty("clientAuthPassword") != null)
        httppost.setRequestHeader("clientAuthPassword", 
            URLEncoder.encode(config.getProperty("clientAuthPassword"), "UTF-8"));
      if (config.getProperty("hostName") != null)
        httppost.setRequestHeader("hostName", 
            URLEncoder.encode(config.getProperty("hostName"), "UTF-8"));
      if (config.getProperty("versionsToKeep") != null)
        httppost.setRequestHeader("versionsToKeep", 
            URLEncoder.encode(config.getProperty("versionsToKeep"), "UTF-8"));
      if (config.getProperty("archiveRetention") != null)
        httppost.setRequestHeader("archiveRetention", 
            URLEncoder.encode(config.getProperty("archiveRetention"), "UTF-8"));
      if (config.getProperty("lastBackupWarning") != null)
        httppost.setRequestHeader("lastBackupWarning", 
            URLEncoder.encode(config.getProperty("lastBackupWarning"), "UTF-8"));
      // backupRootDir comes from the argument rather than the properties, and a null argument
      // leaves the header out.
      if (backupRootDir != null)
        httppost.setRequestHeader("backupRootDir", 
            URLEncoder.encode(backupRootDir, "UTF-8"));
      if (config.getProperty("clientOS") != null)
        httppost.setRequestHeader("clientOS", 
            URLEncoder.encode(config.getProperty("clientOS"), "UTF-8"));
      if (config.getProperty("clientOSVersion") != null)
        httppost.setRequestHeader("clientOSVersion", 
            URLEncoder.encode(config.getProperty("clientOSVersion"), "UTF-8"));
      if (config.getProperty("clientJREVersion") != null)
        httppost.setRequestHeader("clientJREVersion", 
            URLEncoder.encode(config.getProperty("clientJREVersion"), "UTF-8"));
      // childrenOnly, compareRootOnly and sizePath are not among FileStoreConfig's defaults, so
      // they are sent only when the caller has put them into the properties passed in.
      if (config.getProperty("childrenOnly") != null)
        httppost.setRequestHeader("childrenOnly", 
            URLEncoder.encode(config.getProperty("childrenOnly"), "UTF-8"));
      if (config.getProperty("compareRootOnly") != null)
        httppost.setRequestHeader("compareRootOnly", 
            URLEncoder.encode(config.getProperty("compareRootOnly"), "UTF-8"));
      if (config.getProperty("sizePath") != null)
        httppost.setRequestHeader("sizePath", 
            URLEncoder.encode(config.getProperty("sizePath"), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RecoverableException("Error encoding HTTP header: " + e.toString());
    }
    try
    {
      httppost.setRequestEntity(new GZIPRequestEntity(new ByteArrayInputStream(
          ObjectHelper.toByteArray(data))));
      // Chunked transfer lets the gzipped body go out without a precomputed length.
      httppost.setContentChunked(true);
      client.executeMethod(httppost);
    }
    catch (HttpException e)
    {
      // HttpException and UnknownHostException are both IOExceptions, so their handlers must
      // precede the general one.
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
      // The filter is set before the first readObject, so a class outside the allowed list is
      // refused with an InvalidClassException, an IOException reported below as Error in response
      // from server.
      response.setObjectInputFilter(REPLY_FILTER);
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
      // Releasing in finally returns the connection even when reading fails.
      httppost.releaseConnection();
      try
      {
        if (response != null) response.close();
      }
      catch (IOException e1)
      {
      }
    }
    return result;
  }
}
