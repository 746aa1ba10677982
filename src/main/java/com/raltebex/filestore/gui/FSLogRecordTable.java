package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.generic.GenericTable;
import com.raltebex.filestore.util.FSLogRecord;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

/**
 * This class provides the learning center (log entry table) for the FileStore
 * Backup utility.
 * <p>
 * The table is represented using a JTable. A custom mouseadaptor is included
 * that will open a web browser window and load the detailled log information
 * for the record selected in the table.
 */
public class FSLogRecordTable extends GenericTable
   {
   FileStoreConfig clientConfig = null;
   private static Logger logger = Logger.getLogger("com.raltebex.filestore");

   /**
    * Construct a Learning center table object
    */
   public FSLogRecordTable(FSLogRecordTableModel tm, FileStoreConfig clientConfig)
      {
      super(tm);
      this.clientConfig = clientConfig;
      setUpBooleanRenderer("clock_run_16_p.png", "user1_into_16_p.png");
      // The listener needs the table to find the selected row and the model to fetch the record
      // behind that row.
      addMouseListener(new FSMouseAdaptor(this, tm));
      }

   /**
    * Inner class/mouse adapter which adds an event listener to open the log file
    * viewer for a selected entry
    */
   public static class FSMouseAdaptor extends MouseAdapter
      {
      FSLogRecordTableModel tm;
      final FSLogRecordTable table;

      public FSMouseAdaptor(FSLogRecordTable table, FSLogRecordTableModel tm)
         { this.table=table; this.tm=tm;  }

      public void mouseClicked(MouseEvent e)
         {
         // Only a double click opens a log, and only when a row is selected; getSelectedRow
         // returns -1 when nothing is.
         if (e.getClickCount() == 2 && table.getSelectedRow() != -1)
           {
           FSLogRecord lr = (FSLogRecord) tm.getRow(table.getSelectedRow());
           String lfile = lr.getLogFile();
           String logDir = table.clientConfig.getProperty("logDirectory");
           String url = new StringBuffer("file://").append(logDir)
                                                   .append(File.separator)
                                                   .append(lfile).toString();
           try {
             // Outside Java Web Start the lookup throws UnavailableServiceException, which is
             // reported as a browser that cannot be launched.
             BasicService bs = (BasicService)
                ServiceManager.lookup("javax.jnlp.BasicService");
             if (bs.isOffline())
                logger.warning("Software is running offline - cannot launch web page");
             else {
                // A false result from showDocument is reported with the same warning as a missing
                // service.
                if (!bs.showDocument(new URL(url)))
                   throw new UnavailableServiceException();
                }
           } catch (UnavailableServiceException ex1) {
              // Service is not supported
              logger.warning("Cannot launch default web browser");
           } catch (Exception ex2) {
              // Any other failure, such as a malformed URL, only logs a warning and the table is
              // left unchanged.
              logger.warning("Cannot load log file for this record");
             };
          }; // End if
        } // End of mouseClicked() method
      } // End of FSMouseAdaptor inner class
   }; // End of FSLogRecordTable class
