/*
 * Downloads one file from the server into a target directory. The file name is serialized, gzipped
 * and posted with authentication, host and OS headers; the gzipped reply holds two serialized
 * Longs, the file length and checksum, then the file's bytes. After copying, the size and checksum
 * on disk are checked against those two values.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.NetworkException;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.generic.GZIPRequestEntity;
import com.raltebex.filestore.generic.ObjectHelper;
import com.raltebex.filestore.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * HTTP wrapper for the file download operation
 * 
 */
public class HttpDownloadFile
{
  public HttpDownloadFile()
  {
  }

  /**
   * Failures worth retrying surface as RecoverableException; an unknown host or an unknown reply
   * class surfaces as NetworkException.
   */
  public static void transaction(String fileName, String url, Properties config, String targetDir) 
  throws NetworkException, RecoverableException
  {
    // String.valueOf turns a missing clientOS into the text null, so the test is false instead of
    // failing.
    boolean isWindowsClient = String.valueOf(config.getProperty("clientOS")).startsWith("Windows");
    int BUFFER_SIZE = 4096;
    byte[] buffer = new byte[BUFFER_SIZE];
    ObjectInputStream objResponse = null;
    GZIPInputStream response = null;
    Object result = null;
    HttpClient client = new HttpClient();
    PostMethod httppost = new PostMethod(url);
    // Up to 10 retries, even after the request was sent; a 30-second connect timeout, and a read
    // timeout of 0 so a long download never times out.
    client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                    new DefaultHttpMethodRetryHandler(10, true));
    client.getHttpConnectionManager().getParams()
          .setConnectionTimeout(30000);
    client.getHttpConnectionManager().getParams().setSoTimeout(0);
    try
    {
      if (config.getProperty("clientAuthPassword") != null)
        httppost.setRequestHeader("clientAuthPassword", 
            URLEncoder.encode(config.getProperty("clientAuthPassword"), "UTF-8"));
      if (config.getProperty("hostName") != null)
        httppost.setRequestHeader("hostName", 
            URLEncoder.encode(config.getProperty("hostName"), "UTF-8"));
      if (config.getProperty("clientOS") != null)
        httppost.setRequestHeader("clientOS", 
            URLEncoder.encode(config.getProperty("clientOS"), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RecoverableException("Error encoding HTTP header: " + e.toString());
    }
    try
    {
      httppost.setRequestEntity(new GZIPRequestEntity(new ByteArrayInputStream(
          ObjectHelper.toByteArray(fileName))));
      httppost.setContentChunked(true);
      client.executeMethod(httppost);
    }
    catch (HttpException e)
    {
      throw new RecoverableException(e);
    }
    catch (UnknownHostException e)
    {
      // UnknownHostException and HttpException are IOExceptions, so these handlers must precede
      // the general one.
      throw new NetworkException("Unknown host");
    }
    catch (IOException e)
    {
      throw new RecoverableException(e);
    }
    try
    {
      long fileLength = 0;
      long checksum = 0;
      long totalBytes = 0;
      response = new GZIPInputStream(httppost.getResponseBodyAsStream());                
      objResponse = new ObjectInputStream(response);
      objResponse.setObjectInputFilter(HttpTransaction.REPLY_FILTER);
      result = objResponse.readObject();
      // A first object that is not a Long leaves fileLength at 0, so nothing is copied and only an
      // empty file can pass the checks.
      if (result instanceof Long)
      {
        fileLength = ((Long)result).longValue();
      }
      result = objResponse.readObject();
      if (result instanceof Long)
      {
        checksum = ((Long)result).longValue();
      }
      String modName = null;
      if (isWindowsClient)
      {
        // Colons are removed so a drive letter becomes a directory: targetDir D:\restore and
        // fileName C:\docs\a.txt give D:\restore\C\docs\a.txt.
        modName = fileName.replaceAll(":", "");
      }
      else
      {
        modName = fileName;
      }
      // The parent is everything before the last separator of the joined path, D:\restore\C\docs
      // in that example, and it is created before the file is opened.
      int i = (targetDir + File.separator + modName).lastIndexOf(File.separatorChar);
      File f = new File((targetDir + File.separator + modName).substring(0, i));
      if (!f.exists())
      {
        if (!f.mkdirs())
        {
          throw new RecoverableException("Failed to create directory: " +
              f.getAbsolutePath());
        }
      }
      FileOutputStream fos = new FileOutputStream(targetDir + File.separator + modName);
      try
      {
        int len = 0;
        // Copying stops once totalBytes reaches fileLength: a 10000-byte file read in full buffers
        // takes 4096, 4096 and 1808 bytes.
        while (totalBytes < fileLength)
        {
          len = response.read(buffer, 0, BUFFER_SIZE);  
          if (len != -1)
          {
            totalBytes += len;
            fos.write(buffer, 0, len);          
          }
          else
          {
            // stream ended early; the size check below reports it
            break;
          }
        }
        fos.flush();
      }
      finally
      {
        fos.close();
      }
      File downloaded = new File(targetDir + File.separator + modName);
      // The length on disk is compared, so a stream that ended early is reported here.
      if (downloaded.length() != fileLength)
      {
        throw new RecoverableException("File size different to that on server");
      }
      if (FileUtils.calcChecksum(downloaded) != checksum)
      {
        // This IOException is caught below and reported as Error in response from server.
        throw new IOException("Checksum error following file download");
      }
    }
    catch (FileNotFoundException e)
    {
      throw new RecoverableException("Error creating local file in target directory");      
    }
    catch (IOException e)
    {
      // A class refused by REPLY_FILTER raises InvalidClassException, an IOException, so it also
      // ends here.
      throw new RecoverableException("Error in response from server");
    }
    catch (ClassNotFoundException e)
    {
      throw new NetworkException(e);
    }
    finally
    {
      // Released on every path, including the exceptions above.
      httppost.releaseConnection();
      try
      {
        if (response != null) response.close();
      }
      catch (IOException e1)
      {
      }
    }
  }
}
