/*
 * Keeps the set, element, directory and file counters of a running backup and shows them on the
 * label as current/total pairs. Each total setter except setTotalSets, each increment and
 * resetState pushes a text update. setCurrSet and setTotalSets only store the value, so the set
 * part of the text changes on the next update another call triggers. Updates are posted to the
 * Swing event thread, so setText runs there whichever thread changes the counters.
 */
package com.raltebex.filestore.gui;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This class contains the logic pertinent to updating the session monitor label
 * that shows the progress of a backup.
 */

public class FSStatusLabel extends JLabel
   {
   private int currSet;
   private int currElement;
   private int currDir;
   private int currFile;
   private int totalSets;
   private int totalElements;
   private int totalDirs;
   private int totalFiles;

   public FSStatusLabel(String text) { super(text); }
   public FSStatusLabel() { };

   public void updateMonitor()
      {
      // The Runnable reads the fields when it runs, not when it is queued, so several quick
      // updates can all show the latest counts; with set 1 of 2 and file 3 of 10 the text ends in
      // File: 3/10.
      Runnable doUpdateText = new Runnable() {
         public void run() {
            setText(new StringBuffer("Backing up set: ").append(currSet).append("/")
                                                        .append(totalSets)
                                                        .append(", Element: ")
                                                        .append(currElement).append("/")
                                                        .append(totalElements)
                                                        .append(", Dir: ")
                                                        .append(currDir).append("/")
                                                        .append(totalDirs)
                                                        .append(", File: ")
                                                        .append(currFile).append("/")
                                                        .append(totalFiles).toString());
         }};
      SwingUtilities.invokeLater(doUpdateText);
      }

   public void setCurrSet (int currSet ) { this.currSet = currSet; }

   public void resetState()
      {
      resetCurrElement(); resetCurrDir(); resetCurrFile();
      // Totals go back to 1 rather than 0, so after a reset each of those parts reads 0/1 until
      // the real totals are set.
      totalElements = 1; totalDirs = 1; totalFiles = 1;
      updateMonitor();
      }

   public void resetCurrElement ()  { currElement  = 0; }
   public void resetCurrDir ()      { currDir      = 0; }
   public void resetCurrFile()      { currFile     = 0; }
   public void setTotalSets (int totalSets)           { this.totalSets=totalSets; }
   public void setTotalElements (int totalElements)   { this.totalElements = totalElements; updateMonitor(); }
   public void setTotalDirs (int totalDirs)           { this.totalDirs = totalDirs; updateMonitor(); }
   public void setTotalFiles (int totalFiles)         { this.totalFiles = totalFiles; updateMonitor(); }
   public void incrementElement()                     { currElement++;      updateMonitor(); }
   public void incrementDir()                         { currDir++;          updateMonitor(); }
   public void incrementFile()                        { currFile++;         updateMonitor(); }

   }
