package com.raltebex.filestore.gui;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

/**
 * File chooser view giving backup set (.set) files their own type
 * description and icon. Other files keep the look and feel's view.
 */

public class BackupSetFileView extends FileView
{
  private ImageIcon setIcon = new ImageIcon(getClass().getResource("/resources/images/check2_16_p.png"));
  
  public String getTypeDescription(File f)
  {
    if("set".equals(BackupSetFilter.getExtension(f.getName()))) {return "Backup set";}
    
    return null;
  }
  
  public Icon getIcon(File f)
  {
    if("set".equals(BackupSetFilter.getExtension(f.getName()))) {return setIcon;}
    
    return null;
  }
}
