package com.raltebex.filestore.client;

/**
 * Abstract class used to record statistics for an FS backup or restore operation.
 */
public abstract class FSTransferStatistics {
     
    protected int[] dirStats = new int[5];
    protected int[] fileStats = new int[5];
    protected int[] byteStats = new int[5];
    public static final int PROCESSED = 0;
    public static final int TRANSFERRED = 1;
    public static final int UPDATED = 2;
    public static final int FAILED = 3;
    public static final int ARCHIVED = 4;  
    
    /**
     * Resets the statistics in the structure.
     */
    public void reset() {
        for( int i = 0; i < dirStats.length; i++ ) { dirStats[i] = 0; }
        for( int i = 0; i < fileStats.length; i++ ) { fileStats[i] = 0; }
        for( int i = 0; i < byteStats.length; i++ ) { byteStats[i] = 0; }
    } 
    
    /**
     * Must be implemented to print a summary of the backup statistics.
     */
    public abstract void writeSummary();

    /**
     * Increment byte statistics. 
     */
    public void incrementByteStats(int elem, int increment) {
        this.byteStats[elem] += increment;  
    }

    /**
     * Increment dir statistics.
     */
    public void incrementDirStats(int elem) {
        this.dirStats[elem]++;
    }
    
    /**
     * Increment file statistics.
     */
    public void incrementFileStats(int elem) {
        this.fileStats[elem]++;
    } 

    /**
     * Return true if there were any fails.
     */
    public boolean failuresReported() {
        if( (this.dirStats[FAILED] > 0) || (this.fileStats[FAILED] > 0) ) 
            return true;
        return false;
    }
   
    /**
     * Get file statistics.
     */
    public int[] getFileStats() {
        return fileStats;
    }

    /**
     * Get directory statistics. 
     */
    public int[] getDirStats() {
        return dirStats;
    }

}
