/*
 * Subclasses give each model column's header and content widths; GenericTable takes the larger and
 * multiplies it by seven for preferred pixel width.
 */
package com.raltebex.filestore.generic;

import javax.swing.table.AbstractTableModel;

public abstract class GenericTableModel extends AbstractTableModel {

    public abstract int getHeaderWidth(int column);

    public abstract int getColumnWidth(int column);
}
