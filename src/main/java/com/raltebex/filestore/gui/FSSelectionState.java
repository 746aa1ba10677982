package com.raltebex.filestore.gui;

import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * This class is used to hold selection information
 *
 * <p>Selection states are stored as int values, and assigned the following values:
 * <table>
 *   <tr><td>-1</td><td>Undefined state: initilization value</td></tr>
 *   <tr><td> 0</td><td>Not Selected</td></tr>
 *   <tr><td> 1</td><td>Selected Directly</td></tr>
 *   <tr><td> 2</td><td>Partially Selected: at least one sub-node is selected, but not all</td></tr>
 *   <tr><td> 3</td><td>Excluded Directly</td></tr>
 *   <tr><td> 4</td><td>Selected Indirectly: the parent node was selected</td></tr>
 *  </table>
 * </p>
 */
public class FSSelectionState implements Serializable
   {
   public static final int UNDEFINED = -1;
   public static final int NOT_SELECTED = 0;
   public static final int SELECTED = 1;
   public static final int PARTIALLY_SELECTED = 2;
   public static final int EXCLUDED = 3;
   public static final int PARENT_SELECTED = 4;
   private int state;

   public FSSelectionState(int s) { state = s; }
   /**
    * The default is UNDEFINED, which is what empty placeholder tree nodes use.
    */
   public FSSelectionState() { state = UNDEFINED; }
   public void setState(int s) { state = s; }
   public int getState() { return state; }
   public ImageIcon getIcon()
      {
      String icon = null;
      // UNDEFINED and NOT_SELECTED share one icon, as do SELECTED and PARENT_SELECTED. A state
      // outside -1..4 leaves the name null, so the path ends in "null".
      if (state == UNDEFINED || state == NOT_SELECTED) icon = "selection_16_p.png";
      if (state == SELECTED || state == PARENT_SELECTED) icon = "check2_16_p.png";
      if (state == PARTIALLY_SELECTED) icon = "checks_16_p.png";
      if (state == EXCLUDED) icon = "delete2_16_p.png";
      return new ImageIcon(getClass().getResource(new StringBuffer("/resources/images/")
                                             .append(icon).toString()));
      }
   /**
    * Gives the bare number, e.g. "2" for PARTIALLY_SELECTED, which FileSystemNode.toString
    * appends.
    */
   public String toString() { return Integer.toString(state); }

   }
