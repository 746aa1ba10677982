package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FSBackupRecord;
import com.raltebex.filestore.client.FileStoreEngine;
import com.raltebex.filestore.generic.GenericTableModel;
import com.raltebex.filestore.util.FileProperties;

import java.sql.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 *
 * Implements a TableModel class for the file tree. Gets information about
 * each file on the client, and the backup log to work out the status of
 * the file or directory.
 */

public class FSDirTableModel extends GenericTableModel
{
  /**
   * Sizes both header arrays. getValueAt handles indices 0 to 4 by name, and sends every other
   * index to the status branch.
   */
  private static final int COLUMN_COUNT = 6;

  private int mode;
  private boolean isWindowsClient;
  private Vector rows = new Vector();
  private String columnNames[] = new String[COLUMN_COUNT];
  private Class columnClasses[] = new Class[COLUMN_COUNT];
  private DefaultTreeModel treeModel;

  private FileStoreEngine fsEngine;
  
  /**
   * Constructor setting the mode (0 = BACKUP, otherwise RECOVERY)
   *
   * @param mode BACKUP or RECOVERY
   * @param props Implementation properties
   */
 
  public FSDirTableModel(int mode, Properties props)
  {
    this.mode  = mode;
    // props must hold "clientOS". If it is missing, startsWith is called on null and throws
    // NullPointerException.
    isWindowsClient = props.getProperty("clientOS").startsWith("Windows");
    
    // Only 0 gives the backup headers. Any other mode value gets the recovery headers.
    if(mode == 0)
    {
      columnNames[0] = "Backup";
    }
    else
    {
      columnNames[0] = "Recover";
    }
    
    columnNames[1] = "Name";
    columnNames[2] = "Size";
    columnNames[3] = "Type";
    if(mode == 0) {columnNames[4] = "Last modified";} else {columnNames[4] = "Last version";}
    if(mode == 0) {columnNames[5] = "Status";} else {columnNames[5] = "History";}
    
    // getColumnWidth matches these classes by their full names, so changing a class here also
    // changes that column's width.
    columnClasses[0] = FSSelectionState.class;
    columnClasses[1] = String.class;
    columnClasses[2] = FSFileLength.class;
    columnClasses[3] = FSFileType.class;
    columnClasses[4] = Date.class;
    columnClasses[5] = FSStatus.class;
  }
  
  /**
   * Constructor with three paramaters - mode, properties and fsEngine (link to the GUI)
   */
   
  public FSDirTableModel(int mode, Properties props, FileStoreEngine fsEngine) 
  {
    this(mode, props);
    
    this.fsEngine = fsEngine;
  }
  
  /**
   * Link to the treeModel
   *
   * @param m DeafultTreeModel
   * @see DefaultTreeModel
   */
   
  public void setTreeModel(DefaultTreeModel m)
  {
    treeModel = m;
  }
  
  /**
   * Return the column header width information.
   *
   * @param col Column index number
   */
  
  public int getHeaderWidth(int col)
  {
    // Measured in characters of the header text. For example, "Last modified" gives 13.
    int columnWidth = columnNames[col].length();

    return columnWidth;
  }
  
  /**
   *Return the column width information.
   *
   * @param col Column index number
   */
   
  public int getColumnWidth(int col)
  {
    // 255 is kept only when the column class matches none of the names below.
    int columnWidth = 255; // Default value
    
    if(getColumnClass(col).getName().compareTo("com.raltebex.filestore.gui.FSSelectionState") == 0)
    {
      columnWidth = 1;
    }
    else
    if(getColumnClass(col).getName().compareTo("java.lang.String") == 0)
    {
      columnWidth = 40;
    }
    else
    if(getColumnClass(col).getName().compareTo("com.raltebex.filestore.gui.FSFileLength") == 0)
    {
      columnWidth = 5;
    }  
    else
    if(getColumnClass(col).getName().compareTo("com.raltebex.filestore.gui.FSFileType") == 0)
    {
      columnWidth = 1;
    }  
    else
    if(getColumnClass(col).getName().compareTo("java.sql.Date") == 0)
    {
      columnWidth = 5;
    }
    else
    if(getColumnClass(col).getName().compareTo("com.raltebex.filestore.gui.FSStatus") == 0)
    {
      columnWidth = 1;
    }
    
    return columnWidth;
  }
  
  public void clear()
  {
    rows.removeAllElements();
    
    fireTableChanged(null);
  }
  
    public void addRow(FileSystemNode n)
    {
      // Nodes without FileProperties are never stored, but the change event is still fired.
      if(n.getFileProperties() != null) {rows.addElement(n);}
      
      fireTableChanged(null);
    }
    
    public void updateRow(FileSystemNode n, int row)
    {
      // row must already exist, or setElementAt throws. A node without properties leaves the old
      // entry in place, yet the row is still reported as updated.
      if(n.getFileProperties() != null) {rows.setElementAt(n,row);}
      
      fireTableRowsUpdated(row, row);
    }

  /**
   * Modify the name of the file or directory (i.e. remove the leading \
   * or /).
   *
   * @param name Filename
   */
   
  private String modifyName(String name)
  {
    String modName = null;
    
    // On Windows, UNC names and drive names such as "C:\" stay whole, while "\Temp" becomes
    // "Temp". charAt(1) needs at least two characters.
    if(isWindowsClient)
    {
      if(name.startsWith("\\\\") || name.charAt(1) == ':')
      {
        modName = name; 
      }
      else
      {
        modName = name.substring(1);
      }
    }
    else
    {
      // "/" alone stays as it is, and "/home" becomes "home".
      if(name.compareTo("/") == 0) {modName = name;}
      else
      {
        modName = name.substring(1);
      }
    }
    
    return modName;  
  }
  
  /**
   * Used by the menu to clear the selection state of all files and directories
   */
   
  public void clearAll()
  {
    // Each row goes through setValueAt, so every deselection also cascades through the tree.
    for(int row = 0; row < getRowCount(); row++)
    {
      setValueAt(new FSSelectionState(0), row, 0);
    }
  }
  
  /**
   * Used by the menu to select all files and directories
   */
   
  public void selectAll()
  {
    for(int row = 0; row < getRowCount(); row++)
    {
      // Column 3 reports leaf nodes as FILE, so leaves get state 4 and every other node gets state
      // 1.
      if(((FSFileType)getValueAt(row,3)).getFileType() == FSFileType.FILE) {setValueAt(new FSSelectionState(4), row, 0);}
      else
      {
        setValueAt(new FSSelectionState(1), row, 0);
      }
    }
  }

  public int getColumnCount()
  {
    return COLUMN_COUNT;
  }

  public String getColumnName(int columnIndex)
  {
    return columnNames[columnIndex];
  }

  public Class getColumnClass(int columnIndex)
  {
    return columnClasses[columnIndex];
  }

  public int getRowCount() 
  {
    return rows.size();
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // An index outside the rows throws ArrayIndexOutOfBoundsException.
    FileSystemNode n = (FileSystemNode)rows.elementAt(rowIndex);
    FileProperties fp = n.getFileProperties();
    
    if(fp != null)
    {
      switch(columnIndex)
      {
        case 0:
          return n.getSelectionState();
        case 1:
          // Any name containing "archive," is shown as fixed text instead of its path.
          if(fp.getFileName().indexOf("archive,") != -1)
          {
            return "FILE ARCHIVE";
          }
          else
          {
            return modifyName(fp.getFileName());
          }
        case 2:
          return new FSFileLength(fp.getLength());
        case 3:
          // The type comes from leaf status, not from the properties. Non-leaf nodes derive their
          // type from the name.
          if(n.isLeaf()) {return new FSFileType(FSFileType.FILE);}
          else
          {
            return new FSFileType(fp.getFileName(), isWindowsClient);
          }
        case 4:
          return new Date(fp.getLastModified());
        default:
          // Every column index above 4 lands here.
          FSStatus status = null;
          if(mode == 0)
          {
            // The same full path is the prefix tested against error entries and the key used to
            // look up backup records.
            String fullPath = FileSystemTree.getFullPath(new TreePath(n.getPath()));
                  
            // A directory shows -1 unless some backup error string starts with its path, in which
            // case it shows 3.
            if(!n.isLeaf())
            {
              status = new FSStatus(-1);
                    
              Iterator i = fsEngine.getBackupErrors().iterator();
                    
              while(i.hasNext())
              {
               if(((String)i.next()).startsWith(fullPath))
               {
                 status = new FSStatus(3);
                        
                 return status;
               }
              }
            }
            else
            {  
              // The probe carries the file's current modification time. The contains test
              // therefore depends on FSBackupRecord's ordering.
              FSBackupRecord r1 = new FSBackupRecord(fullPath, fp.getLastModified(), false);
                
              if(!fsEngine.getBackupRecords().contains(r1))
              {
                status = new FSStatus(0);
              }
              else
              {
                // contains succeeded, so the smallest element at or after the probe is the stored
                // record that matched it. That record carries the logged time and the error flag.
                FSBackupRecord r2 = (FSBackupRecord)fsEngine.getBackupRecords().tailSet(r1).first();
                
                // The checks run in order: an error flag gives 3, a logged time older than the
                // file's current time gives 2, otherwise 1. A path with no record gives 0.
                if(r2.getErrorFlag())
                {
                  status = new FSStatus(3);
                }
                else
                if(r2.getLastModified() < r1.getLastModified())
                {
                  status = new FSStatus(2);
                }
                else
                {  
                  status = new FSStatus(1);
                }
              }
            }
          }
          else
          {
            // In recovery mode the status is always 0.
            status = new FSStatus(0);
          }
          
          
          return status;
      }
    }
    else
    {
      // A node without properties yields null for every column.
      return null;
    }
  }

  /**
   * Only the selection column is editable
   */
  
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    if(columnIndex == 0) {return true;}
    else
    {
      return false;
    }
  }

  /**
   * Modifies the selection state of a cell to reflect changes in the
   * directory tree.
   */
   
  public void setValueAt(Object value, int rowIndex, int columnIndex) 
  {
    // Other columns or value types are ignored, and no event is fired for them.
    if(columnIndex == 0 && value instanceof FSSelectionState) 
    {
      FileSystemNode n = (FileSystemNode)rows.elementAt(rowIndex);
      FSSelectionState currentState = (FSSelectionState)value;
      
      // Selected
        
      if(currentState.getState() == 1)
      {
        
        // If selecting a directory, change the child nodes to the partially 
        // selected state
            
        if(n.isDirectory())
        {
          // The breadth-first walk starts at n itself. Null nodes are skipped, and child
          // directories get 1 while files get 4.
          for(Enumeration e = n.breadthFirstEnumeration(); e.hasMoreElements();)
          {
            FileSystemNode child = (FileSystemNode)e.nextElement();
                  
            if(!child.getIsNullNode())
            {
              if(child.isDirectory()) 
              {
                child.setState(1);
              }
              else
              {
                child.setState(4);
              }
            }
          }
        }
        
        n.setState(1);
            
      }
      else
      if(currentState.getState() == 0)
      {
        // Deselected
            
        for(Enumeration e = n.pathFromAncestorEnumeration(n.getRoot()); e.hasMoreElements();)
        {
          // This path runs from the root down to n and includes n, so n also briefly gets 2 before
          // it is reset at the end.
          FileSystemNode ancestor = (FileSystemNode)e.nextElement();
          
          ancestor.setState(2);
        }
          
        // Deselect all the child nodes
            
        if(n.isDirectory())
        {
          // This covers n and every descendant, null nodes included.
          for(Enumeration e = n.breadthFirstEnumeration(); e.hasMoreElements();)
          {
            ((FileSystemNode)e.nextElement()).setState(0);
          }
        }
        
        // Files beside a deselected directory, and beside each of its ancestors, which are no
        // longer selected, lose their partial states
        
        if(n.isDirectory())
        {
          // The directory being deselected must have a parent. The sibling files of it and of its
          // ancestors move from 4 to 1 and from 3 to 0.
          for(FileSystemNode a = (FileSystemNode)n.getParent(); a != null; a = (FileSystemNode)a.getParent())
          for(Enumeration e = a.children(); e.hasMoreElements();)
          {
            FileSystemNode sibling = (FileSystemNode)e.nextElement();
            
            if(!sibling.isDirectory())
            {
          
              if(sibling.getSelectionState().getState() == 4)
              {
                sibling.setState(1);
              }
          
              if(sibling.getSelectionState().getState() == 3)
              {
                sibling.setState(0);
              }
          
            }
          }
        }       
          
        // This final call overrides the 2 that the ancestor loop gave n.
        n.setState(0);
        
        // Ancestors with nothing left selected below them are no longer partially selected
        for(FileSystemNode a = (FileSystemNode)n.getParent(); a != null; a = (FileSystemNode)a.getParent())
        {
          boolean anySelected = false;
          for(Enumeration e = a.children(); e.hasMoreElements();)
          {
            if(((FileSystemNode)e.nextElement()).getSelectionState().getState() > 0) anySelected = true;
          }
          if(!anySelected) a.setState(0);
        }
      }
      else
      if(currentState.getState() == 3)
      {
        n.setState(3);
      }
      else
      if(currentState.getState() == 4)
      {
        n.setState(4);
      }
      
      // If the directory state is SELECTED all the folders and files will be 
      // in the state SELECTED or PARTIAL selected, and we need to search for 
      // folders that have all their children at the correct state, and set  
      // them to SELECTED too.
      
      if(currentState.getState() == 1 || currentState.getState() == 4)
      {
        // Walks up from the parent to the root. For a path root, A, B, f, i takes 2 (B), then 1
        // (A), then 0 (root).
        TreeNode[] nodes = n.getPath();
  
        for(int i = nodes.length - 2; i >= 0; i--)
        {
          boolean allSelected = true;
          
          for(Enumeration e = nodes[i].children(); e.hasMoreElements();)
          {
            FileSystemNode child = (FileSystemNode)e.nextElement();
            
            // Only states 1, 3 and 4 count as selected. Once one level gets 2, every level above
            // it also gets 2.
            if(child.getSelectionState().getState() !=  1 && child.getSelectionState().getState() !=  4 && child.getSelectionState().getState() != 3)
            {
              allSelected = false;
              break;
            }
          }
          
          if(allSelected) 
          {
            ((FileSystemNode)nodes[i]).setState(1);
            
            // Files under a parent that has just become fully selected move from 1 to 4.
            for(Enumeration e = nodes[i].children(); e.hasMoreElements();)
            {
              FileSystemNode child = (FileSystemNode)e.nextElement();
            
              if(!child.isDirectory())
              {
                if(child.getSelectionState().getState() == 1)
                {
                  child.setState(4);
                }
                  
                if(child.getSelectionState().getState() == 0)
                {
                  child.setState(3);
                }
              }
            }
          }
          else
          {
            ((FileSystemNode)nodes[i]).setState(2);
          }
        }
      }
          
      // A single full refresh is fired after all the tree states have changed.
      fireTableDataChanged();
    }
  }

  public Object getRow(int row)
  {
    // Returns the stored node itself, so changes made through it show in the table.
    return rows.elementAt(row);
  }
}
