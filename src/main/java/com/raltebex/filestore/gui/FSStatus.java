/*
 * Maps an int status code to a 16-pixel icon loaded from /resources/images on the classpath, with
 * BLANK giving no icon at all.
 */
package com.raltebex.filestore.gui;

import javax.swing.ImageIcon;

/**
 * This class contains status information
 */
public class FSStatus
   {
   public static final int BLANK = -1;
   public static final int UNKNOWN = 0;
   public static final int OK = 1;
   public static final int WARNING = 2;
   public static final int ERROR = 3;
   private int status;

   public FSStatus(int status) { this.status = status; }
   public ImageIcon getIcon()
      {
      String icon = null;
      if (status == UNKNOWN) icon = "unknown_16_p.png";
      if (status == OK) icon = "check_16_p.png";
      if (status == WARNING) icon = "warning_16_p.png";
      if (status == ERROR) icon = "error_16_p.png";
      // BLANK returns null before any resource lookup; a code outside the five constants leaves
      // icon null, which StringBuffer appends as the text null.
      if (status == BLANK) return null;
      return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                                  .append(icon).toString()));
      }
   }
