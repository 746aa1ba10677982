package com.raltebex.filestore.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and backup set (.set) files.
 */

public class BackupSetFilter extends FileFilter
{
  /**
   * Accept all directories and files with the .set extension
   *
   * @param f File
   */
   
  public boolean accept(File f)
  {
    if(f.isDirectory()) {return true;}
    
    String ext = getExtension(f.getName());
    
    return ext != null && ext.equals("set");
  }
  
  public String getDescription()
  {
    return "Backup sets (*.set)";
  }
  
  /**
   * Return the extension of a file name in lower case, e.g. "set" for
   * "Daily.SET".
   *
   * @param name File name
   * @return The text after the last dot, or null when there is none
   */
   
  public static String getExtension(String name)
  {
    String ext = null;
    int i = name.lastIndexOf('.');
    
    if(i > 0 && i < name.length() - 1)
    {
      ext = name.substring(i + 1).toLowerCase();
    }
    
    return ext;
  }
}
