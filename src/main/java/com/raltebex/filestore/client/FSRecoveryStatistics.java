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
        logger.info(new StringBuffer("Dirs: \t").append(dirStats[0]).append(" \t").append(dirStats[1]).
        append(" \t").append(dirStats[3]).toString());
        logger.info(new StringBuffer("Files: \t").append(fileStats[0]).append(" \t").append(fileStats[1]).
        append(" \t").append(fileStats[3]).toString());
        logger.info(new StringBuffer("Bytes: \t").append(byteStats[0]/1024).append("MB \t").
        append(byteStats[1]/1024).append("MB \t").append(byteStats[3]/1024).append("MB").toString());
        logger.info("*** END OF SUMMARY ***");
    }
}
