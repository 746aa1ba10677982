package com.raltebex.filestore.gui;

import com.raltebex.filestore.generic.GenericTable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * The directory table of the Backup and Recovery tabs. Shows the children of
 * the node selected in the file system tree, with icons for the selection
 * state, file type and status. A click in the first column moves the
 * selection state on, and FSDirTableModel passes the change through the tree.
 *
 * @see FSDirTableModel
 */

public class FSDirTable extends GenericTable
{
  /**
   * Constructor installing the renderers for the model's column classes and
   * the selection editor for the first column.
   *
   * @param tm FSDirTableModel
   */
   
  public FSDirTable(FSDirTableModel tm)
  {
    super(tm);
    
    setDefaultRenderer(FSSelectionState.class, new IconRenderer());
    setDefaultRenderer(FSFileType.class, new IconRenderer());
    setDefaultRenderer(FSStatus.class, new IconRenderer());
    setDefaultRenderer(FSFileLength.class, new LengthRenderer());
    
    setDefaultEditor(FSSelectionState.class, new SelectionEditor());
  }
  
  /**
   * Shows the icon of a selection state, file type or status, centered.
   */
   
  private static class IconRenderer extends DefaultTableCellRenderer
  {
    public IconRenderer()
    {
      super();
      
      setHorizontalAlignment(JLabel.CENTER);
    }
    
    public void setValue(Object value)
    {
      ImageIcon icon = null;
      
      if(value instanceof FSSelectionState) {icon = ((FSSelectionState)value).getIcon();}
      if(value instanceof FSFileType) {icon = ((FSFileType)value).getIcon();}
      if(value instanceof FSStatus) {icon = ((FSStatus)value).getIcon();}
      
      setIcon(icon);
    }
  }
  
  /**
   * Shows the length in bytes, right aligned. A directory whose size has not
   * been calculated has the length -1 and shows blank.
   */
   
  private static class LengthRenderer extends DefaultTableCellRenderer
  {
    public LengthRenderer()
    {
      super();
      
      setHorizontalAlignment(JLabel.RIGHT);
    }
    
    public void setValue(Object value)
    {
      if(value instanceof FSFileLength && ((FSFileLength)value).getLength() >= 0)
      {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setGroupingUsed(true);
        
        setText(formatter.format(((FSFileLength)value).getLength()));
      }
      else
      {
        setText("");
      }
    }
  }
  
  /**
   * Editor for the selection column: the cell is shown as an icon button, and
   * one click moves the state on and commits it through setValueAt.
   */
   
  private static class SelectionEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
  {
    private FSSelectionState currentState;
    private JButton button;
    
    public SelectionEditor()
    {
      button = new JButton();
      button.addActionListener(this);
      button.setBorderPainted(false);
      button.setHorizontalAlignment(SwingConstants.CENTER);
    }
    
    public Object getCellEditorValue()
    {
      return currentState;
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      // A new object, because setValueAt changes the node's own state object
      // while it still reads the requested state.
      currentState = new FSSelectionState(((FSSelectionState)value).getState());
      button.setIcon(currentState.getIcon());
      
      return button;
    }
    
    /**
     * Selected becomes not selected, selected through the parent becomes
     * excluded and back, and every other state becomes selected.
     */
     
    public void actionPerformed(ActionEvent e)
    {
      int state = currentState.getState();
      
      if(state == FSSelectionState.SELECTED) {currentState.setState(FSSelectionState.NOT_SELECTED);}
      else
      if(state == FSSelectionState.PARENT_SELECTED) {currentState.setState(FSSelectionState.EXCLUDED);}
      else
      if(state == FSSelectionState.EXCLUDED) {currentState.setState(FSSelectionState.PARENT_SELECTED);}
      else
      {
        currentState.setState(FSSelectionState.SELECTED);
      }
      
      fireEditingStopped();
    }
  }
}
