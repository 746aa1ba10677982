/*
 * Holds the summary of one backup run and converts it to and from a flat ArrayList. The summary
 * covers whether the run was automated, its start and end times, the log file name and six
 * counters. getArrayList and the list constructor share a fixed ten-slot order: automated as a
 * Boolean, start and end as epoch-millisecond Longs, the six counts as Integers, then the log file
 * name.
 */
package com.raltebex.filestore.util;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 *
 * <p>Description: Encapsulates the information that is added to a FileStore log.</p>
 */
public class FSLogRecord implements Serializable {
    private boolean automated;
    private Timestamp startTime;
    private Timestamp endTime;
    private String logFile;
    private int total;
    private int uploaded;
    private int updated;
    private int skipped;
    private int archived;
    private int errors;

    /**
     * stats must hold at least six entries, in the order total, uploaded, updated, skipped,
     * archived, errors. A shorter array throws ArrayIndexOutOfBoundsException, and any extra
     * entries are ignored.
     */
    public FSLogRecord(boolean automated, Timestamp startTime, Timestamp endTime, String logFile, int[] stats) {
        this.automated = automated;
        this.startTime = startTime;
        this.endTime = endTime;
        this.logFile = logFile;
        this.total = stats[0];
        this.uploaded = stats[1];
        this.updated = stats[2];
        this.skipped = stats[3];
        this.archived = stats[4];
        this.errors = stats[5];
    }
    
    /**
     * Reverses getArrayList, so every slot must hold exactly the type cast here or a
     * ClassCastException follows. The log file name is read from the last slot, although the other
     * constructor takes it before the counts.
     */
    public FSLogRecord(ArrayList fields) {
        this.automated = ((Boolean)fields.get(0)).booleanValue();
        this.startTime = new Timestamp(((Long)fields.get(1)).longValue());
        this.endTime = new Timestamp(((Long)fields.get(2)).longValue());
        this.total = ((Integer)fields.get(3)).intValue();
        this.uploaded = ((Integer)fields.get(4)).intValue();
        this.updated = ((Integer)fields.get(5)).intValue();
        this.skipped = ((Integer)fields.get(6)).intValue();
        this.archived = ((Integer)fields.get(7)).intValue();
        this.errors = ((Integer)fields.get(8)).intValue();
        this.logFile = (String)fields.get(9);
    }

    public ArrayList getArrayList() {
        ArrayList retval = new ArrayList();
        retval.add(new Boolean(this.automated));
        // Times travel as millisecond Longs, so any part of a Timestamp finer than a millisecond
        // is not carried through the list.
        retval.add(new Long(this.startTime.getTime()));
        retval.add(new Long(this.endTime.getTime()));
        retval.add(new Integer(this.total));
        retval.add(new Integer(this.uploaded));
        retval.add(new Integer(this.updated));
        retval.add(new Integer(this.skipped));
        retval.add(new Integer(this.archived));
        retval.add(new Integer(this.errors));
        retval.add(this.logFile);
        return retval;
    }
    
    public boolean getAutomated() {
        return this.automated;
    }

    public Timestamp getStartTime() {
        return this.startTime;
    }

    public Timestamp getEndTime() {
        return this.endTime;
    }

    public int getTotal() {
        return this.total;
    }

    public int getUploaded() {
        return this.uploaded;
    }

    public int getUpdated() {
        return this.updated;
    }

    public int getSkipped() {
        return this.skipped;
    }

    public int getArchived() {
        return this.archived;
    }
    
    public int getErrors() {
        return this.errors;
    }
    
    public String getLogFile() {
        return this.logFile;
    }
}
