/*
 * Logs a summary table of a finished backup, then turns the file counters inherited from
 * FSTransferStatistics into an FSLogRecord. That record is appended to fs_log_records.xml in the
 * log file's directory and, if a table model is given, shown there as well. In backup mode 0 it is
 * also posted to the server on a background SwingWorker. setConfig must be called before
 * writeSummary in that mode, because the background send reads the server name from config.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.generic.SwingWorker;
import com.raltebex.filestore.gui.FSLogRecordTableModel;
import com.raltebex.filestore.util.FSLogRecord;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Class used to track and report on the results of a backup operation.
 */
public class FSBackupStatistics extends FSTransferStatistics {

    /**
     * Read only by updateBackupRecords, to find the server name.
     */
    private FileStoreConfig config = null;

    private static Logger logger = Logger.getLogger("com.raltebex.filestore");

    public void setConfig(FileStoreConfig config) {
        this.config = config;
    }

    /**
     * The no-argument override prints nothing; backups report through the six-argument overload
     * below.
     */
    public void writeSummary() { }

    public void writeSummary(int backupMode, boolean automated, 
    Timestamp startTime, Timestamp endTime, File logFile, FSLogRecordTableModel tm) {
        int skipped = 0;
        logger.info("*** BACKUP SUMMARY ***");
        logger.info(" \tTotal \tUploaded \tUpdated \tSkipped \tFailed \tArchived");
        logger.info(new StringBuffer("Dirs: \t").append(dirStats[PROCESSED]).append(" \t- \t- \t- \t").append(dirStats[FAILED]).
        append(" \t").append(dirStats[ARCHIVED]).toString());
        // Skipped is whatever was processed but neither uploaded, updated nor failed: 10
        // processed, 3 uploaded, 2 updated and 1 failed gives 4 skipped.
        skipped = fileStats[PROCESSED] - fileStats[TRANSFERRED] - fileStats[UPDATED] - fileStats[FAILED];
        logger.info(new StringBuffer("Files: \t").append(fileStats[PROCESSED]).append(" \t").append(fileStats[TRANSFERRED]).
        append(" \t").append(fileStats[UPDATED]).append(" \t").append(skipped).append(" \t").
        append(fileStats[FAILED]).append(" \t").append(fileStats[ARCHIVED]).toString());
        skipped = byteStats[PROCESSED] - byteStats[TRANSFERRED] - byteStats[UPDATED] - byteStats[FAILED];
        // Each byte count is divided by 1024 with integer division before printing, so 5120 prints
        // as 5 and 1023 prints as 0.
        logger.info(new StringBuffer("Bytes: \t").append(byteStats[PROCESSED]/1024).append("MB \t").
        append(byteStats[TRANSFERRED]/1024).append("MB \t").append(byteStats[UPDATED]/1024).append("MB \t").
        append(skipped/1024).append("MB \t").append(byteStats[FAILED]/1024).append("MB").toString());
        logger.info("*** END OF SUMMARY ***");

        // Create a log record and write it to the log record file.
        String logDir = logFile.getParent();

        // Skipped subtracts only file failures, but the failed slot adds directory failures too: 2
        // file failures and 1 directory failure store 3.
        int[]stats = new int[6];
        stats[0] = fileStats[PROCESSED];         // total
        stats[1] = fileStats[TRANSFERRED];         // uploaded
        stats[2] = fileStats[UPDATED];         // updated
        stats[3] = stats[0]-stats[1]-stats[2]-fileStats[FAILED];  // skipped
        stats[4] = fileStats[ARCHIVED];         // archived
        stats[5] = fileStats[FAILED] + dirStats[FAILED];         // failed
        FSLogRecord logRecord = new FSLogRecord(automated, startTime, 
        endTime, logFile.getName(), stats);

        // Add the record to the log record list and trim off old records
        ArrayList logRecords = loadLogRecords(logDir);
        // At most one record is removed per call, so a file holding up to 36 records stays at 36
        // after the add, with the oldest dropped.
        if( logRecords.size() > 35 ) logRecords.remove(0);
        logRecords.add(logRecord);

        // Add log record to table model if it exists
        if( tm != null ) tm.addRow(logRecord);
        // The whole list is written back, replacing the previous file contents.
        saveLogRecords(logDir, logRecords);

        // After the log records are saved, send the record to the server asynchronously.
        if( backupMode == 0 ) {
            // The anonymous worker can only read a final local, hence the copy.
            final FSLogRecord r = logRecord;
            final SwingWorker updateWorker = new SwingWorker() {
                public Object construct() {
                    return updateBackupRecords(r);
                }
            };
            // construct runs on a separate thread, so writeSummary returns without waiting for the
            // server.
            updateWorker.start();
        }
    }

    /**
     * Update the backup server by sending a 'log record' via http post. 
     */
    final String updateBackupRecords( FSLogRecord r) { 
        // This read sits outside the try, so an unset config makes the worker fail here rather
        // than being ignored below.
        String httpServerAddress = config.getProperty("serverName");
        try { 
            HttpTransaction.transaction(r, 
            new StringBuffer("https://").append(httpServerAddress).append("/Filestore/LogRecord").toString(), 
            config, "");
        } catch( Exception e ) { 
            // Failures to reach the server are ignored
        } 
        return null;
    }

    /**
     * Get the last backup record.
     */
    public static FSLogRecord getLastBackupRecord(String logDir) {
        FSLogRecord retval = null;
        // The newest record is last, because writeSummary always appends at the end; an absent or
        // empty file gives null.
        ArrayList records = loadLogRecords(logDir);
        if( records.size() != 0 )
            retval = (FSLogRecord)records.get(records.size()-1);
        return retval;
    }
    
    /**
     * Load file log records.
     */     
    public static ArrayList loadLogRecords(String logDir) {
        ArrayList retval = new ArrayList();
        XMLDecoder decoder = null;
        try {
            String in = null;
            // A null directory makes the path relative to the working directory.
            if( logDir == null ) { 
                in = "fs_log_records.xml";
            } else {
                 in = new StringBuffer(logDir).append(File.separator).append("fs_log_records.xml").toString();
            } 
            ArrayList inObj = null;
            decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(in)));
            // The file holds a list of value lists, one per record. Any failure is swallowed, so
            // records converted before an unreadable entry are still returned.
            inObj = (ArrayList)decoder.readObject();
            Iterator i = inObj.iterator();
            while(i.hasNext()) retval.add(new FSLogRecord((ArrayList)i.next()));
        } catch( Exception e ) {
        } finally { 
            if( decoder != null ) decoder.close();
        }
        return retval;
    }

    /**
     * Save file log records.
     */ 
    public void saveLogRecords(String logDir, ArrayList logRecords) {
        XMLEncoder encoder = null;
        try {
            ArrayList outObj = new ArrayList();
            String out = null;
            if( logDir == null ) { 
                out = "fs_log_records.xml";
            } else {
                out = new StringBuffer(logDir).append(File.separator).append("fs_log_records.xml").toString();
            } 
            // FileOutputStream truncates an existing file, and each record is stored through
            // getArrayList, the form that loadLogRecords reads back.
            encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(out)));
            Iterator iter = logRecords.iterator();
            while( iter.hasNext()) outObj.add(((FSLogRecord)iter.next()).getArrayList());
            encoder.writeObject(outObj);
            encoder.close();
        } catch( Exception ex ) {
            // Only logged; the caller gets no sign that the save failed.
            logger.severe("Error saving backup log records");
        } finally { 
            if( encoder != null ) encoder.close();
        } 
    }
}
