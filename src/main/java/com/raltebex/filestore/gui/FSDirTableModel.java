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
    return columnNames[col].length();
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
      setValueAt(new FSSelectionState(FSSelectionState.NOT_SELECTED), row, 0);
    }
  }
  
  /**
   * Used by the menu to select all files and directories
   */
   
  public void selectAll()
  {
    for(int row = 0; row < getRowCount(); row++)
    {
      // Column 3 reports leaf nodes as FILE, so leaves get PARENT_SELECTED and every other node gets
      // SELECTED.
      if(((FSFileType)getValueAt(row,3)).getFileType() == FSFileType.FILE) {setValueAt(new FSSelectionState(FSSelectionState.PARENT_SELECTED), row, 0);}
      else
      {
        setValueAt(new FSSelectionState(FSSelectionState.SELECTED), row, 0);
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
                  
            // A directory shows BLANK unless some backup error string starts with its path, in which
            // case it shows ERROR.
            if(!n.isLeaf())
            {
              status = new FSStatus(FSStatus.BLANK);
                    
              Iterator i = fsEngine.getBackupErrors().iterator();
                    
              while(i.hasNext())
              {
               if(((String)i.next()).startsWith(fullPath))
               {
                 status = new FSStatus(FSStatus.ERROR);
                        
                 return status;
               }
              }
            }
            else
            {  
              // The probe carries the file's current modification time. The contains test
              // therefore depends on FSBackupRecord's ordering.
              FSBackupRecord probe = new FSBackupRecord(fullPath, fp.getLastModified(), false);
                
              if(!fsEngine.getBackupRecords().contains(probe))
              {
                status = new FSStatus(FSStatus.UNKNOWN);
              }
              else
              {
                // contains succeeded, so the smallest element at or after the probe is the stored
                // record that matched it. That record carries the logged time and the error flag.
                FSBackupRecord storedRecord = (FSBackupRecord)fsEngine.getBackupRecords().tailSet(probe).first();
                
                // The checks run in order: an error flag gives ERROR, a logged time older than the
                // file's current time gives WARNING, otherwise OK. A path with no record gives UNKNOWN.
                if(storedRecord.getErrorFlag())
                {
                  status = new FSStatus(FSStatus.ERROR);
                }
                else
                if(storedRecord.getLastModified() < probe.getLastModified())
                {
                  status = new FSStatus(FSStatus.WARNING);
                }
                else
                {  
                  status = new FSStatus(FSStatus.OK);
                }
              }
            }
          }
          else
          {
            // In recovery mode the status is always UNKNOWN.
            status = new FSStatus(FSStatus.UNKNOWN);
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
        
      if(currentState.getState() == FSSelectionState.SELECTED)
      {
        
        // If selecting a directory, change the child nodes to the partially 
        // selected state
            
        if(n.isDirectory())
        {
          // The breadth-first walk starts at n itself. Null nodes are skipped, and child
          // directories get SELECTED while files get PARENT_SELECTED.
          for(Enumeration e = n.breadthFirstEnumeration(); e.hasMoreElements();)
          {
            FileSystemNode child = (FileSystemNode)e.nextElement();
                  
            if(!child.getIsNullNode())
            {
              if(child.isDirectory()) 
              {
                child.setState(FSSelectionState.SELECTED);
              }
              else
              {
                child.setState(FSSelectionState.PARENT_SELECTED);
              }
            }
          }
        }
        
        n.setState(FSSelectionState.SELECTED);
            
      }
      else
      if(currentState.getState() == FSSelectionState.NOT_SELECTED)
      {
        // Deselected
            
        for(Enumeration e = n.pathFromAncestorEnumeration(n.getRoot()); e.hasMoreElements();)
        {
          // This path runs from the root down to n and includes n, so n also briefly gets
          // PARTIALLY_SELECTED before it is reset at the end.
          FileSystemNode ancestor = (FileSystemNode)e.nextElement();
          
          ancestor.setState(FSSelectionState.PARTIALLY_SELECTED);
        }
          
        // Deselect all the child nodes
            
        if(n.isDirectory())
        {
          // This covers n and every descendant, null nodes included.
          for(Enumeration e = n.breadthFirstEnumeration(); e.hasMoreElements();)
          {
            ((FileSystemNode)e.nextElement()).setState(FSSelectionState.NOT_SELECTED);
          }
        }
        
        // Files beside a deselected directory, and beside each of its ancestors, which are no
        // longer selected, lose their partial states
        
        if(n.isDirectory())
        {
          // The directory being deselected must have a parent. The sibling files of it and of its
          // ancestors move from PARENT_SELECTED to SELECTED and from EXCLUDED to NOT_SELECTED.
          for(FileSystemNode ancestor = (FileSystemNode)n.getParent(); ancestor != null; ancestor = (FileSystemNode)ancestor.getParent())
          for(Enumeration e = ancestor.children(); e.hasMoreElements();)
          {
            FileSystemNode sibling = (FileSystemNode)e.nextElement();
            
            if(!sibling.isDirectory())
            {
          
              if(sibling.getSelectionState().getState() == FSSelectionState.PARENT_SELECTED)
              {
                sibling.setState(FSSelectionState.SELECTED);
              }
          
              if(sibling.getSelectionState().getState() == FSSelectionState.EXCLUDED)
              {
                sibling.setState(FSSelectionState.NOT_SELECTED);
              }
          
            }
          }
        }       
          
        // This final call overrides the PARTIALLY_SELECTED that the ancestor loop gave n.
        n.setState(FSSelectionState.NOT_SELECTED);
        
        // Ancestors with nothing left selected below them are no longer partially selected
        for(FileSystemNode ancestor = (FileSystemNode)n.getParent(); ancestor != null; ancestor = (FileSystemNode)ancestor.getParent())
        {
          boolean anySelected = false;
          for(Enumeration e = ancestor.children(); e.hasMoreElements();)
          {
            if(((FileSystemNode)e.nextElement()).getSelectionState().getState() > 0) anySelected = true;
          }
          if(!anySelected) ancestor.setState(FSSelectionState.NOT_SELECTED);
        }
      }
      else
      if(currentState.getState() == FSSelectionState.EXCLUDED)
      {
        n.setState(FSSelectionState.EXCLUDED);
      }
      else
      if(currentState.getState() == FSSelectionState.PARENT_SELECTED)
      {
        n.setState(FSSelectionState.PARENT_SELECTED);
      }
      
      // If the directory state is SELECTED all the folders and files will be 
      // in the state SELECTED or PARTIAL selected, and we need to search for 
      // folders that have all their children at the correct state, and set  
      // them to SELECTED too.
      
      if(currentState.getState() == FSSelectionState.SELECTED || currentState.getState() == FSSelectionState.PARENT_SELECTED)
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
            
            // Only SELECTED, EXCLUDED and PARENT_SELECTED count as selected. Once one level gets
            // PARTIALLY_SELECTED, every level above it also gets PARTIALLY_SELECTED.
            if(child.getSelectionState().getState() !=  FSSelectionState.SELECTED && child.getSelectionState().getState() !=  FSSelectionState.PARENT_SELECTED && child.getSelectionState().getState() != FSSelectionState.EXCLUDED)
            {
              allSelected = false;
              break;
            }
          }
          
          if(allSelected) 
          {
            ((FileSystemNode)nodes[i]).setState(FSSelectionState.SELECTED);
            
            // Files under a parent that has just become fully selected move from SELECTED to
            // PARENT_SELECTED, and from NOT_SELECTED to EXCLUDED.
            for(Enumeration e = nodes[i].children(); e.hasMoreElements();)
            {
              FileSystemNode child = (FileSystemNode)e.nextElement();
            
              if(!child.isDirectory())
              {
                if(child.getSelectionState().getState() == FSSelectionState.SELECTED)
                {
                  child.setState(FSSelectionState.PARENT_SELECTED);
                }
                  
                if(child.getSelectionState().getState() == FSSelectionState.NOT_SELECTED)
                {
                  child.setState(FSSelectionState.EXCLUDED);
                }
              }
            }
          }
          else
          {
            ((FileSystemNode)nodes[i]).setState(FSSelectionState.PARTIALLY_SELECTED);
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
