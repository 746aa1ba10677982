/*
 * Builds the status panel at the bottom of the window in three rows. The top row holds the
 * caller's status and backup-set labels, the middle row shows server usage and the last backup,
 * and the bottom row holds a lock icon and a progress bar. The constructor lays out the rows, then
 * shows the last backup from the log directory, an open lock, a stopped bar and unknown usage.
 * setLock and setProgressBar keep counters so that nested start and stop calls pair up.
 * updateUsage runs getUsage off the event thread, and getUsage queries the server and passes the
 * figures back to setUsage through SwingUtilities.invokeLater.
 */
package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FSBackupStatistics;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.HttpTransaction;
import com.raltebex.filestore.generic.SwingWorker;
import com.raltebex.filestore.util.FSLogRecord;

import java.awt.BorderLayout;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** 
 * Defines the panel at the bottom of the window where the status of
 * the backup engine, the server usage and the last backup are displayed.
 */
 
public class FSInfoPanel extends JPanel
{
  private static Logger logger = Logger.getLogger("com.raltebex.filestore");
  
  FileStoreConfig clientConfig = null;
  
  /**
   * 86,400,000 milliseconds, the age limit for showing the check icon beside the last backup.
   */
  final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
  
  /**
   * Number of setLock(true) calls not yet matched by setLock(false); it is clamped so that it
   * never goes below zero.
   */
  int lockCount = 0;
  int progressBarCount = 0;
  
  JLabel iconLabel;
  JLabel lastBackupLabel;
  JLabel usageLabel;
  JProgressBar progressBar;
  
  /**
   * Constructor for the panel - allocates space for the lock icon and 
   * progress bar.
   */

  public FSInfoPanel(JLabel statusLabel, JLabel backupSetLabel, FileStoreConfig clientConfig) 
  {
    this.clientConfig = clientConfig;
    
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    JPanel topPanel = new JPanel(new BorderLayout());
    JPanel middlePanel = new JPanel(new BorderLayout());
    JPanel bottomPanel = new JPanel(new BorderLayout());
    
    topPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),BorderFactory.createEmptyBorder(5,5,5,5)));
    middlePanel.setBorder(BorderFactory.createLoweredBevelBorder());
    bottomPanel.setBorder(BorderFactory.createLoweredBevelBorder());
  
    topPanel.add(statusLabel,BorderLayout.WEST);
    topPanel.add(backupSetLabel,BorderLayout.EAST);
      
    iconLabel = new JLabel("");
    iconLabel.setOpaque(true);
    progressBar = new JProgressBar();
    
    bottomPanel.add(iconLabel,BorderLayout.WEST);
    bottomPanel.add(progressBar,BorderLayout.CENTER);
    
    lastBackupLabel = new JLabel("");
    lastBackupLabel.setOpaque(true);
    lastBackupLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    
    usageLabel = new JLabel("");
    usageLabel.setOpaque(true);
    usageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    
    middlePanel.add(usageLabel,BorderLayout.WEST);
    middlePanel.add(lastBackupLabel,BorderLayout.EAST);
    
    add(topPanel,BorderLayout.NORTH);
    add(middlePanel,BorderLayout.CENTER);
    add(bottomPanel,BorderLayout.SOUTH);
    
    // These calls need the labels and progress bar created above, because they set icons and text
    // on them.
    setLastBackup();
    setLock(false);
    setProgressBar(false);


    // -1 marks usage as unknown, so placeholder text shows until updateUsage gets a reply.
    setUsage(-1, -1);
  }

  /**
   * Reads the last entry from the log file(s) and tells the user when they
   * took place and how many errors occured.
   */
   
  public void setLastBackup()
  {
    FSLogRecord r = FSBackupStatistics.getLastBackupRecord(clientConfig.getProperty("logDirectory"));
    
    if(r == null)
    {
      lastBackupLabel.setText("No record of last backup found.");
      
      lastBackupLabel.setIcon(createImageIcon("warning_16_p.png"));
    }  
    else
    {
      String errorSummary = null;
      int errors = r.getErrors();
      
      if(errors == 0)
      {
        errorSummary = "No errors";
      }
      else
      if(errors == 1)
      {
        errorSummary = "1 error";
      }
      else
      {
        // For example, 3 errors gives "3 errors".
        errorSummary = new StringBuffer(String.valueOf(errors)).append(" errors").toString();
      }
      
      long now = System.currentTimeMillis();
      long then = r.getEndTime().getTime();
      
      // The check icon needs both conditions. A backup that ended 25 hours ago with no errors, or
      // an hour ago with one error, shows the warning icon.
      if(now - then <= MILLISECONDS_IN_DAY && errors == 0)
      {
        lastBackupLabel.setIcon(createImageIcon("check_16_p.png"));
      }
      else
      {  
        lastBackupLabel.setIcon(createImageIcon("warning_16_p.png"));
      }
            
      // Shows the abbreviated day name, then day/month/year and the 24-hour time.
      SimpleDateFormat formatter = new SimpleDateFormat("E dd/MM/yyyy HH:mm:ss");
      
      lastBackupLabel.setText(new StringBuffer("Last backup: ").append(formatter.format(r.getEndTime())).append(" (").append(errorSummary).append(").").toString());
      
    }
  }
  
  /**
   * Shows an open or closed lock icon depending on how many locks are held.
   * 
   * @param lock <b>true</b> to take a lock, <b>false</b> to release one.
   */
 
  public void setLock(boolean lock)
  {
    // For example, true, true, false leaves a count of 1, so the closed lock stays. A surplus
    // release is reset to zero below, so the next true shows the closed lock again.
    if(lock) {lockCount++;} else {lockCount--;}
    
    if(lockCount <= 0)
    {
      lockCount = 0;
    
      iconLabel.setIcon(createImageIcon("lock_open_16_p.png"));
    }
    else
    {
      iconLabel.setIcon(createImageIcon("lock_16_p.png"));
    }
    
  }
  
  /**
   * Simple progress bar - indeterminate while at least one task has
   * started it and not yet stopped it.
   */
 
  public void setProgressBar(boolean run)
  {
    // Same counting as setLock: the bar stays indeterminate until every caller that started it has
    // stopped it.
    if(run) {progressBarCount++;} else {progressBarCount--;}
    
    if(progressBarCount <= 0) 
    {
      progressBarCount = 0;
      
      progressBar.setIndeterminate(false);
    }
    else
    {
      progressBar.setIndeterminate(true);
    }
  }

  private void setUsage(long usage, long limit)
  {
    if(usage == -1 || limit == -1)
    {
      usageLabel.setIcon(createImageIcon("unknown_16_p.png"));
    }
    else
    {
      // Below 99% of the limit gives a check. For example, with a limit of 1000, usage 989 gives a
      // check and 990 gives a warning, because 990 < 990.0 is false.
      if(usage < 0.99 * limit)
      {
        usageLabel.setIcon(createImageIcon("check_16_p.png"));
    
      }
      else
      {  
      
        usageLabel.setIcon(createImageIcon("warning_16_p.png"));
      }
    }
        
    if(usage == -1 || limit == -1)
    {
      usageLabel.setText("Server usage: -- MB / -- MB (-- %)");
    }
    else
    {
      NumberFormat nf = NumberFormat.getInstance();
      // With no fraction digits, the formatted numbers are rounded: usage 250 of 1000 shows as "25
      // %".
      nf.setMaximumFractionDigits(0);
          
      double utilisation = (usage * 100.0)/limit;
          
      usageLabel.setText(new StringBuffer("Server usage: ").append(nf.format(usage)).append(" MB / ").append(nf.format(limit)).append(" MB (").append(nf.format(utilisation)).append(" %)").toString());
    }    
  }
  
  /**
   * Call the getUsage method in a Worker thread
   */
  
  public void updateUsage()
  {
    // The value that construct returns is null and is never used; the result reaches the panel
    // through invokeLater inside getUsage.
    final SwingWorker usageWorker = new SwingWorker() 
    {
      public Object construct() 
      {
        return getUsage();
      }
    };
        
    usageWorker.start();
  }
  
  /**
   * Asks the server how much space the user has already used and
   * what the limit is
   */
   
  final String getUsage()
  {
    String httpServerAddress = clientConfig.getProperty("serverName");
    
    // Both stay -1 if the request fails or the reply has an unexpected type, which gives the
    // unknown display.
    long usage = -1, limit = -1;
    
    Object result = null;
    
    try
    {
      // Any exception from the transaction is dropped, which leaves result null and takes the
      // unknown branch below.
      result = HttpTransaction.transaction(new String(""), new StringBuffer("https://").append(httpServerAddress).append("/Filestore/ServerUsage").toString(), clientConfig, "");
    }
    catch(Exception e) {}
    
    ArrayList retval = null;
    
    // The reply list holds usage at index 0 and the limit at index 1, both as Long. A successful
    // reply also stops future trial prompts.
    if(result != null && result instanceof ArrayList)
    {
      retval = (ArrayList)result;
    
      usage = ((Long)retval.get(0)).longValue();
      limit = ((Long)retval.get(1)).longValue();
      
      clientConfig.setProperty("promptForTrial", "false");
    }
    else
    {
      // Boolean.valueOf is true only for "true", ignoring case, so a missing property never
      // prompts.
      if(Boolean.valueOf(clientConfig.getProperty("promptForTrial")))
      {
        Object[] options = {"Yes", "Ask me later", "Never"};
    
        // The options map to return values 0 for Yes, 1 for Ask me later and 2 for Never. Closing
        // the dialog returns -1, which acts like Ask me later.
        int option = JOptionPane.showOptionDialog(this,"Would you like to register for a free trial account?", new StringBuffer(String.valueOf(clientConfig.getProperty("company"))).append(" Free Trial").toString(),JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,options,options[0]);
        if(option == 0)
        {
          String url = "http://www.filestore.example/registration/trial_reg_form.jsp";
            
          try
          {
            // The lookup throws UnavailableServiceException when JNLP services are missing. A
            // false result from showDocument is turned into the same exception so that both cases
            // log one warning.
            BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
            if(bs.isOffline())
            {
              logger.warning("Software is running offline - cannot launch web page");
            }
            else
            {
              if(!bs.showDocument(new URL(url))) {throw new UnavailableServiceException();}
            }
          }
          catch(UnavailableServiceException ex)
          {
            logger.warning("Cannot launch default web browser");
              
          }
          catch(MalformedURLException e) {}
        }
        
        // Only Never clears the flag; Ask me later leaves it set, so the next failed query asks
        // again.
        if(option == 2)
        {
          clientConfig.setProperty("promptForTrial", "false");
        }
      }
    }

    // Copied into final locals so the anonymous Runnable can capture them.
    final long u = usage;
    final long l = limit;

    Runnable doSetUsage = new Runnable() 
    {
            public void run() 
            {
              setUsage(u,l);
            }
    };
            
    // setUsage changes Swing labels, so it is queued on the event dispatch thread instead of being
    // run from this worker thread.
    SwingUtilities.invokeLater(doSetUsage);    
    
    return null;
  }

  private ImageIcon createImageIcon(String filename)
  {
    String path = new StringBuffer("/resources/images/").append(filename).toString();
    return new ImageIcon(getClass().getResource(path));
  }
}
