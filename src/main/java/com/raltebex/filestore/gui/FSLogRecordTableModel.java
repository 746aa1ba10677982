package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FSBackupStatistics;
import com.raltebex.filestore.generic.GenericTableModel;
import com.raltebex.filestore.util.FSLogRecord;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provides the table model for the log records.
 */
public class FSLogRecordTableModel extends GenericTableModel
   {

   /**
    * COLUMN_COUNT sizes both arrays and must match the ten names and classes set in the
    * constructor. getValueAt reads the record's values by the same index.
    */
   private static final int COLUMN_COUNT = 10;
   private Vector rows = new Vector();
   private String[] columnNames = new String[COLUMN_COUNT];
   private Class[] columnClasses = new Class[COLUMN_COUNT];
   /**
    * These class objects are cached in statics and shared by all instances, so each one is loaded
    * only on first use.
    */
   static Class booleanClass, timestampClass, integerClass, shortClass;

  /**
   * Construct a log table model object
   */
  public FSLogRecordTableModel(String logDir)
    {
    columnNames[0] = "Mode";
    columnNames[1] = "Start Time";
    columnNames[2] = "End Time";
    columnNames[3] = "Files processed";
    columnNames[4] = "Uploaded";
    columnNames[5] = "Updated";
    columnNames[6] = "Skipped";
    columnNames[7] = "Archived";
    columnNames[8] = "Errors";
    columnNames[9] = "Status";

    // The column classes drive getColumnWidth, getValueAt and the table's default renderers:
    // Boolean for the mode, Timestamp for the times, Integer for the counts and Short for the
    // status.
    columnClasses[0] = (booleanClass != null) ? booleanClass :
      (booleanClass = classForName("java.lang.Boolean"));
    columnClasses[1] = (timestampClass != null) ? timestampClass :
      (timestampClass = classForName("java.sql.Timestamp"));
    columnClasses[2] = (timestampClass != null) ? timestampClass :
      (timestampClass = classForName("java.sql.Timestamp"));
    columnClasses[3] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[4] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[5] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[6] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[7] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[8] = (integerClass != null) ? integerClass :
      (integerClass = classForName("java.lang.Integer"));
    columnClasses[9] = (shortClass != null) ? shortClass :
      (shortClass = classForName("java.lang.Short"));

    // Every record under logDir is loaded at construction, and each addRow call notifies the
    // listeners.
    ArrayList logRecords = FSBackupStatistics.loadLogRecords(logDir);

    Iterator irecords = logRecords.iterator();
    while ( irecords.hasNext() )
       addRow((FSLogRecord) irecords.next());
    }

  public int getHeaderWidth(int col)
    { return columnNames[col].length(); }

  public int getColumnWidth(int col)
    {
    int columnWidth;
    // Widths are relative weights. Boolean and Short columns get 1, Timestamp columns get 40 and
    // the Integer counts get 5.
    if (getColumnClass(col).getName().compareTo("java.lang.Boolean") == 0)
       columnWidth = 1;
    else if (getColumnClass(col).getName().compareTo("java.sql.Timestamp") == 0)
       columnWidth = 40;
    else if (getColumnClass(col).getName().compareTo("java.lang.Short") == 0)
       columnWidth = 1;
    else
       columnWidth = 5;
    return columnWidth;
    }

  /**
   * Add a log record (a row in the table)
   * @param r a log record
   */
  public void addRow(FSLogRecord r)
    {
    // A null record is not added, but the listeners are still notified.
    if (r != null)
       rows.addElement(r);
    fireTableChanged(null);
    }

  /**
   * Returns the number of columns in the model.
   *
   * @return the number of columns in the model
   */
  public int getColumnCount()
    {
    return COLUMN_COUNT;
    }

  /**
   * Returns the name for the column.  Used for display in the header of the table.
   *
   * @param columnIndex column index
   * @return the name of the column
   */
  public String getColumnName(int columnIndex)
    {
    return columnNames[columnIndex];
    }

  /**
   * Returns the class of the column type.  Used by table to choose a default
   * renderer.
   *
   * @param columnIndex the index of the column
   * @return the class of the column values
   */
  public Class getColumnClass(int columnIndex)
    {
    return columnClasses[columnIndex];
    }

  /**
   * Returns the number of rows in the model. A JTable uses
   * this method to determine how many rows it should display.  This method should be
   * quick, as it is called frequently during rendering.
   *
   * @return the number of rows in the model
   */
  public int getRowCount()
    {
    return rows.size();
    }

  /**
   * Returns the value for the cell at <code>columnIndex</code> and
   * <code>rowIndex</code>.
   *
   * @param rowIndex the row whose value is to be queried
   * @return the value Object at the specified cell
   */
  public Object getValueAt(int rowIndex, int columnIndex)
    {
    // A rowIndex outside 0..getRowCount()-1 throws ArrayIndexOutOfBoundsException from elementAt.
    FSLogRecord record = (FSLogRecord) rows.elementAt(rowIndex);
    ArrayList values = record.getArrayList();
    // A record without a value list shows every cell as empty.
    if (values != null)
       {
       // Times are stored as Long milliseconds and wrapped here, so 0L shows the epoch. The status
       // column is derived from the error count in column 8: 0 errors gives Short 0 and any other
       // count gives 1.
       if (getColumnClass(columnIndex).getName().compareTo("java.sql.Timestamp") == 0)
          return new java.sql.Timestamp((Long) values.get(columnIndex));
       else if (columnIndex <= 8)
          return values.get(columnIndex);
       else if ((Integer) values.get(8) == 0)
          return new Short((short) 0);   // no errors
       else
          return new Short((short) 1);
       }
    else
       return null;
    }

  /**
   * Helper version of Class.forName(...)
   */
  static Class classForName(String cl)
    {
    try {
      return Class.forName(cl);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an Error, so construction fails instead of leaving a column
      // class null.
      throw new NoClassDefFoundError(e.getMessage());
    }
    };

  /**
   * Returns the stored FSLogRecord, which callers cast.
   */
  public Object getRow(int row) { return rows.elementAt(row); }

  };
