/*
 * Holds an integer kind for an entry in the file tree or table and turns it into a small icon
 * loaded from the classpath image folder. The name-based constructor picks ARCHIVE when the name
 * contains "archive," and DIRECTORY otherwise; on Windows clients, drive-letter, floppy and
 * network prefixes can then override that choice.
 */
package com.raltebex.filestore.gui;

import javax.swing.ImageIcon;

/**
 * Icons to diplay in the tree for the different types of file and
 * directory.
 */
 
public class FSFileType
{
  public final static int DIRECTORY = 0;
  public final static int FILE = 1;
  public final static int HARD_DISK = 2;
  public final static int FLOPPY_DISK = 3;
  public final static int NETWORKED_DISK = 4;
  public final static int HOST = 5;
  public final static int CLOSED_DIRECTORY = 6;
  public final static int ARCHIVE = 7;
  
  private int fileType;
  
  public FSFileType(int type) { fileType = type; }
  
  public FSFileType(String name, boolean isWindowsClient) 
  {
    if(name.indexOf("archive,") != -1)
    {
      fileType = ARCHIVE;
    }
    else
    {
      fileType = FSFileType.DIRECTORY;
    }
    
    // These checks run in order and later ones win. For example, "A:\" first matches the colon
    // test (HARD_DISK) and then becomes FLOPPY_DISK, while "\\server" becomes NETWORKED_DISK. The
    // colon test assumes the name has at least two characters.
    if(isWindowsClient)
    {
      if(name.charAt(1) == ':') { fileType = FSFileType.HARD_DISK; }
      if(name.startsWith("A:")) { fileType = FSFileType.FLOPPY_DISK; }
      if(name.startsWith("\\\\")) { fileType = FSFileType.NETWORKED_DISK; }
    }
  }
  
  /**
   * Returns the icon display for the file/directory. Returns different
   * icon objects for different types of directory.
   *
   * @return The image icon.
   * @see ImageIcon
   */
  
  public ImageIcon getIcon()
  {
    // A type outside the eight constants matches no branch and leaves icon null.
    String icon = null;
    
    if(fileType == FSFileType.DIRECTORY) {icon = "folder_16_p.png";}
    if(fileType == FSFileType.FILE)      {icon = "document_16_p.png";} 
    if(fileType == FSFileType.HARD_DISK) {icon = "harddisk_16_p.png";} 
    if(fileType == FSFileType.FLOPPY_DISK) {icon = "disk_blue_16_p.png";}
    if(fileType == FSFileType.NETWORKED_DISK) {icon = "harddisk_network_16_p.png";}
    if(fileType == FSFileType.HOST) {icon = "workstation1_16_p.png";}
    if(fileType == FSFileType.CLOSED_DIRECTORY) {icon = "folder_closed_16_p.png";}
    if(fileType == FSFileType.ARCHIVE) {icon = "cabinet_16_p.png";}
    
    // The leading slash makes getResource resolve from the classpath root instead of this class's
    // package.
    return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/").append(icon).toString()));
  }
  
  public int getFileType() { return fileType; }
  
}
