/*
 * Logs a three-column summary of a recovery (total, copied, failed) for directories, files and
 * bytes. It reads the counters kept by FSTransferStatistics.
 */
package com.raltebex.filestore.client;

import java.util.logging.Logger;

/**
 * Class used to track and report on the results of a recover operation.
 */
public class FSRecoveryStatistics extends FSTransferStatistics {

    private static Logger logger = Logger.getLogger("com.raltebex.filestore");

    public void writeSummary() {
        logger.info("*** RECOVERY SUMMARY ***");
        logger.info(" \tTotal \tCopied \tFailed");
        logger.info(new StringBuffer("Dirs: \t").append(dirStats[PROCESSED]).append(" \t").append(dirStats[TRANSFERRED]).
        append(" \t").append(dirStats[FAILED]).toString());
        logger.info(new StringBuffer("Files: \t").append(fileStats[PROCESSED]).append(" \t").append(fileStats[TRANSFERRED]).
        append(" \t").append(fileStats[FAILED]).toString());
        // Byte counts are divided by 1024 with integer division, so any count below 1024 prints as
        // 0MB.
        logger.info(new StringBuffer("Bytes: \t").append(byteStats[PROCESSED]/1024).append("MB \t").
        append(byteStats[TRANSFERRED]/1024).append("MB \t").append(byteStats[FAILED]/1024).append("MB").toString());
        logger.info("*** END OF SUMMARY ***");
    }
}
