package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains logic pertinent to starting and stopping a background task
 * daily at a user defined time.
 */
public class FSTimerController
   {
   Timer timer = null;
   TimerTask task = null;
   private FileStoreConfig config = null;
   private final static long secondsInDay = 86400L;

   public FSTimerController(TimerTask task, FileStoreConfig config)
      {
      this.task = task;
      this.config = config;
      }

   public void start()
      {
      // The timer is a daemon thread so it does not keep the JVM alive. Each start creates a new
      // timer.
      timer = new Timer(true);

      Calendar calendar = Calendar.getInstance();
      // A missing or non-numeric backupStartHour or backupStartMin throws NumberFormatException.
      calendar.set(Calendar.HOUR_OF_DAY,
                   Integer.parseInt(config.getProperty("backupStartHour")));
      calendar.set(Calendar.MINUTE,
                   Integer.parseInt(config.getProperty("backupStartMin")));
      calendar.set(Calendar.SECOND, 0);

      // If the backup time frame start time has already passed for this day, then set it
      // to tomorrow
      if (calendar.getTimeInMillis() < System.currentTimeMillis())
         calendar.add(Calendar.DAY_OF_MONTH, 1);
      // Repeat once a day (period in milliseconds)
      timer.scheduleAtFixedRate(task, calendar.getTime(), 86400000L);
      }

   /**
    * Once stopped, the controller cannot be restarted with the same task, because Timer rejects a
    * task that was already scheduled.
    */
   public void stop()
      {
      if (timer!=null) { timer.cancel(); timer=null; }
      };
   }
