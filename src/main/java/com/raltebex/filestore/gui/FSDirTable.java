package com.raltebex.filestore.gui;

import com.raltebex.filestore.generic.GenericTable;

// SKELETON: to be written for real
public class FSDirTable extends GenericTable {
    public FSDirTable(FSDirTableModel tm) { super(tm); }
}
