package com.raltebex.filestore.generic;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * JTable that installs dd/MM/yyyy date editing, integer editing and per-type renderers, and sets
 * column widths from its model's width hints on every model change.
 */
public class GenericTable extends JTable {

    /**
     * These class fields are resolved on first use by whichever setUp method runs first, and are
     * shared by all tables.
     */
    static Class booleanClass;
    static Class dateClass;
    static Class sqlDateClass;
    static Class sqlTimestampClass;
    static Class shortClass;
    static Class integerClass;
    static Class byteClass;


    // -----------------------------------------------------------------------
    // G E N E R A L
    // -----------------------------------------------------------------------

    public GenericTable(GenericTableModel tm) {
        super(tm);
        // These run after super(tm), so they replace JTable's built-in defaults for the same
        // classes. Boolean columns keep JTable's default until setUpBooleanEditor or
        // setUpBooleanRenderer is called.
        setUpDefaultEditors();
        setUpDefaultRenderers();
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * JTable's constructor already delivers a model event, so widths are set before this
     * constructor's body runs. Every event, even a single-cell update, resets all preferred
     * widths.
     */
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // The cast requires the model to still be a GenericTableModel; any other model makes this
        // throw ClassCastException.
        initColumnWidths((GenericTableModel) getModel());
    }

    /**
     * Reformat the table.
     * 
     * @param tm GenericTableModel
     */
    public void initColumnWidths(GenericTableModel tm) {

        TableColumn   column    = null;
        int           headerW   = 0;
        int           contentW  = 0;

        // Each model column's width goes to the view column that shows it, wherever the user
        // has moved it.
        for (int i=0; i < tm.getColumnCount(); i++) {

            column   = getColumnModel().getColumn(convertColumnIndexToView(i));
            headerW  = tm.getHeaderWidth(i);
            contentW = tm.getColumnWidth(i);
            // E.g. header 5 and content 12 give max 12, so the preferred width is 12 * 7 = 84.
            column.setPreferredWidth(Math.max(headerW, contentW) * 7);
        }
    }

    private void setUpDefaultEditors() {

        // Add in the editor objects for the different data types.
        setUpDateCellEditor();
        // Only java.lang.Integer gets an editor here. Short, Byte and Boolean columns get none
        // from this method.
        setUpIntegerCellEditor();
    }


    /**
     * Installs an icon toggling editor for Boolean columns.
     * 
     * @param trueIcon
     * @param falseIcon
     */
    public void setUpBooleanEditor(String trueIcon, String falseIcon) {

        if (booleanClass == null) {
            try {
                booleanClass = Class.forName("java.lang.Boolean");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        // Each call creates a new editor, which replaces the previous one for every Boolean
        // column.
        setDefaultEditor(booleanClass, new BooleanEditor(this, trueIcon, falseIcon));
    }


    /**
     * Field Class Renderer for all object types.
     */
    private void setUpDefaultRenderers() {

        // Add in the renderer objects for the different data types.
        if (dateClass == null) {
            try {
                dateClass = Class.forName("java.util.Date");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(dateClass, new DateRenderer(this));

        // java.sql.Date
        if (sqlDateClass == null) {
            try {
                sqlDateClass = Class.forName("java.sql.Date");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(sqlDateClass, new DateRenderer(this));

        // java.sql.Timestamp
        if (sqlTimestampClass == null) {
            try {
                sqlTimestampClass = Class.forName("java.sql.Timestamp");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(sqlTimestampClass, new DateRenderer(this));

        // java.lang.Short
        if (shortClass == null) {
            try {
                shortClass = Class.forName("java.lang.Short");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(shortClass, new ShortRenderer(this));

        // java.lang.Integer
        if (integerClass == null) {
            try {
                integerClass = Class.forName("java.lang.Integer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(integerClass, new IntegerRenderer(this));

        // java.lang.Byte
        if (byteClass == null) {
            try {
                byteClass = Class.forName("java.lang.Byte");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultRenderer(byteClass, new ByteRenderer(this));
    }

    /**
     * Installs an icon renderer for Boolean columns.
     * 
     * @param trueIcon
     * @param falseIcon
     */
    public void setUpBooleanRenderer(String trueIcon, String falseIcon) {

        if (booleanClass == null) {
            try {
                booleanClass = Class.forName("java.lang.Boolean");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        setDefaultRenderer(booleanClass, new BooleanRenderer(this, trueIcon, falseIcon));
    }


    /**
     * Installs the date editor for java.util.Date, java.sql.Date and
     * java.sql.Timestamp columns.
     */
    private void setUpDateCellEditor() {

        // Construct a new field that allows 10 columns (characters)
        final JTextField dateField = new JTextField(10);

        // Change the alignment of the text in the field to be right
        // aligned, this is the
        // JTextField method for changing alignment
        dateField.setHorizontalAlignment(JTextField.RIGHT);

        // Editor for dates, entered as dd/MM/yyyy
        DefaultCellEditor dateEditor = new DefaultCellEditor(dateField) {

            /**
             * getCellEditorValue
             * 
             * @return Object
             */
            public Object getCellEditorValue() {

                Date               date  = null;
                // Parsing is lenient by default, so "31/02/2024" rolls over into March rather than
                // failing.
                SimpleDateFormat   sdf   = new SimpleDateFormat("dd/MM/yyyy");

                try {
                    // The date is taken at midnight in the default time zone. Text after a valid
                    // date is ignored, so "25/12/2020xyz" still parses.
                    date = sdf.parse(dateField.getText());
                } catch (ParseException e) {

                    // Invalid Date Entered
                    System.err.println("Invalid date entered.");
                    // Zero millis stands for "no date": the editor and DateRenderer both show it
                    // blank, so invalid input empties the cell. The model always receives a Long
                    // of epoch millis, never a Date.
                    return new Long(0);
                }

                // Return the date as milliseconds
                return new Long(date.getTime());
            }

            /**
             * getTableCellEditorComponent
             * 
             * @param table
             * @param value
             * @param isSelected
             * @param row
             * @param column
             * @return Component
             */
            public Component getTableCellEditorComponent(
                    JTable table, Object value, boolean isSelected,
                    int row, int column) {

                // Store the date as a string to display to the screen
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                // The value must be null or a Date. A Date at epoch 0 is shown blank, matching the
                // 0 returned for invalid input.
                if (value != null && ((Date) value).getTime() != 0) {
                    dateField.setText(sdf.format(value));
                }
                else {
                    dateField.setText("");
                }

                // Select the current text
                dateField.selectAll();

                // Return the editor field
                return dateField;
            }
        };

        // Start the editing of the cell after a single click
        dateEditor.setClickCountToStart(1);

        // Use this date cell editor for the date class types
        if (dateClass == null) {
            try {
                dateClass = Class.forName("java.util.Date");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultEditor(dateClass, dateEditor);

        // java.sql.Date
        if (sqlDateClass == null) {
            try {
                sqlDateClass = Class.forName("java.sql.Date");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultEditor(sqlDateClass, dateEditor);

        // java.sql.Timestamp
        if (sqlTimestampClass == null) {
            try {
                sqlTimestampClass = Class.forName("java.sql.Timestamp");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultEditor(sqlTimestampClass, dateEditor);
    }

    /**
     * setUpIntegerCellEditor
     */
    private void setUpIntegerCellEditor() {

        // Construct a new field that allows 20 columns (characters)
        final JTextField intField = new JTextField(20);

        // Change the alignment of the text in the field to be right
        // aligned, this is the
        // JTextField method for changing alignment
        intField.setHorizontalAlignment(JTextField.RIGHT);

        // Editor for integers
        DefaultCellEditor intEditor = new DefaultCellEditor(intField) {

            /**
             * getCellEditorValue
             * 
             * @return Object
             */
            public Object getCellEditorValue() {

                // Text with spaces, grouping separators or a value outside int range fails here
                // and yields 0, e.g. "1,000" or "2147483648".
                try {

                    // Validate the input as a number
                    Integer.parseInt(intField.getText());
                } catch (NumberFormatException e) {

                    // Invalid number entered
                    System.err.println("Invalid number entered.");
                    return new Integer(0);
                }

                // Return the entered number
                return new Integer(intField.getText());
            }

            /**
             * getTableCellEditorComponent
             * 
             * @param table
             * @param value
             * @param isSelected
             * @param row
             * @param column
             * @return Component
             */
            public Component getTableCellEditorComponent(
                    JTable table, Object value, boolean isSelected,
                    int row, int column) {

                // The value must be non-null. It is shown as plain toString digits, not the
                // grouped form IntegerRenderer draws, so the text parses back unchanged.
                intField.setText(value.toString());

                // Select the current text
                intField.selectAll();

                // Return the editor field
                return intField;
            }
        };

        // Start the editing of the cell after a single click
        intEditor.setClickCountToStart(1);

        // Use this integer cell editor for the Integer class type
        if (integerClass == null) {
            try {
                integerClass = Class.forName("java.lang.Integer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        setDefaultEditor(integerClass, intEditor);
    }


    // -----------------------------------------------------------------------
    // E D I T O R   E M B E D D E D   C L A S S E S
    // -----------------------------------------------------------------------

    /**
     * BooleanEditor Class.
     */
    public static class BooleanEditor extends AbstractCellEditor
                                     implements TableCellEditor,
                                     ActionListener {

        /**
         * The editor shows the cell as an icon button, and one click both flips the value and
         * commits it. This holds the state being edited: it is set from the cell when editing
         * starts and flipped on each click.
         */
        Boolean   currentState;

        JButton   button;

        String    falseIcon     = null;

        String    trueIcon      = null;

        final GenericTable table;


        // -------------------------------------------------------------------
        // C L A S S   I M P L E M E N T A T I O N  
        // -------------------------------------------------------------------

        public BooleanEditor(GenericTable table,
                             String trueIcon,
                             String falseIcon) {

            this.table = table;

            // Initialize the localized variables
            this.falseIcon  = falseIcon;
            this.trueIcon   = trueIcon;

            // Create a new button based on an initial
            button = new JButton();
            button.addActionListener(this);
            // With no border, only the state icon shows.
            button.setBorderPainted(false);
            button.setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * getCellEditorValue
         * 
         * @return Object
         */
        public Object getCellEditorValue() {
            return currentState;
        }

        /**
         * getTableCellEditorComponent
         * 
         * @param table
         * @param value
         * @param isSelected
         * @param row
         * @param column
         * @return Component
         */
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected,
                int row, int column) {

            // The value must be a non-null Boolean, because getIcon and actionPerformed unbox it.
            currentState = ((Boolean) value);
            button.setIcon(getIcon());
            return button;
        }

        /**
         * actionPerformed
         * 
         * @param e
         */
        public void actionPerformed(ActionEvent e) {

            // Toggle the state when the button is pressed
            if (currentState) {
                currentState = false;
            }
            else {
                currentState = true;
            }

            // Set the icon based on the current state
            button.setIcon(getIcon());

            // Fire off the editor stopped event so that the table picks up
            // the new value through getCellEditorValue
            fireEditingStopped();
        }

        /**
         * Return the ImageIcon that matches the current state.
         * 
         * @return ImageIcon
         */
        private ImageIcon getIcon() {

            // Icon names are appended to /resources/images/ and loaded from the classpath on every
            // call, e.g. "on.png" becomes "/resources/images/on.png".
            if (currentState) {

                // Return the true version
                return (new ImageIcon(getClass().getResource(
                            new StringBuffer("/resources/images/").append(
                              trueIcon).toString())));
            }

            // Return the false version
            return (new ImageIcon(getClass().getResource(
                        new StringBuffer("/resources/images/").append(
                          falseIcon).toString())));
        }
    }

    /**
     * DateRenderer Class.
     */
    public static class DateRenderer extends DefaultTableCellRenderer {

        final GenericTable table;

        /**
         * Construct a new Date renderer.
         * 
         * @param table
         */
        public DateRenderer(GenericTable table) {

            super();

            this.table = table;

            // Left align the dates in the rendered column
            setHorizontalAlignment(JLabel.LEFT);
        }

        /**
         * setValue
         * 
         * @param value
         */
        public void setValue(Object value) {

            // The object value is the date stored as a java.util.date object
            if (value != null &&
                (((Date) value).getTime() != 0)) {

                // The value must be null or a Date. Epoch 0 shows blank, as in the date editor.
                SimpleDateFormat   sdf   = null;

                // java.sql.Date and Timestamp both extend java.util.Date, so a Timestamp passes
                // this check and the Timestamp check. Each later match overwrites sdf, so the most
                // specific test must stay last.
                if (value instanceof Date) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy (E)");
                }

                if (value instanceof java.sql.Date) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                }

                if (value instanceof Timestamp) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss (E)");
                }

                // Set the value in the chosen format
                setText(sdf.format(value));
            }
            else {

                // Simple set the value as a blank string
                setText("");
            }
        }
    }

    /**
     * BooleanRenderer Class.
     */
    public static class BooleanRenderer extends DefaultTableCellRenderer {

        String trueIcon         = null;

        String falseIcon        = null;


        // -------------------------------------------------------------------
        // C L A S S   I M P L E M E N T A T I O N  
        // -------------------------------------------------------------------

        final GenericTable table;


        /**
         * Construct a new Boolean renderer.
         * 
         * @param table
         * @param trueIcon
         * @param falseIcon
         */
        public BooleanRenderer(GenericTable table,
                               String trueIcon,
                               String falseIcon) {

            super();

            this.table = table;

            // Center the icons in the column
            setHorizontalAlignment(JLabel.CENTER);

            this.trueIcon  = trueIcon;
            this.falseIcon = falseIcon;
        }

        /**
         * setValue
         * 
         * @param value
         */
        public void setValue(Object value) {

            // No icon unless the value is a java.lang.Boolean
            setIcon(null);
            if ((value != null) &&
                (value instanceof Boolean)) {

                // The icon files are reloaded from /resources/images/ on the classpath each time a
                // cell is rendered.
                if (((Boolean) value).booleanValue()) {

                    // Show the true version
                    setIcon(new ImageIcon(getClass().getResource(
                                new StringBuffer(
                                  "/resources/images/").append(trueIcon).toString())));
                }
                else {

                    // Show the false version
                    setIcon(new ImageIcon(getClass().getResource(
                                new StringBuffer(
                                  "/resources/images/").append(falseIcon).toString())));
                }
            }
        }
    }

    /**
     * ShortRenderer Class.
     */
    public static class ShortRenderer extends DefaultTableCellRenderer {

        final GenericTable table;

        /**
         * Construct a new Short renderer.
         * 
         * @param table
         */
        public ShortRenderer(GenericTable table) {

            super();

            this.table = table;

            // Center the icons in the column
            setHorizontalAlignment(JLabel.CENTER);
        }

        /**
         * setValue
         * 
         * @param value
         */
        public void setValue(Object value) {

            // The object value is a java.lang.Short
            if (value != null &&
                value instanceof Short) {

                // Zero shows a check, anything else a warning
                if (((Short) value).shortValue() == 0) {

                    setIcon(new ImageIcon(getClass().getResource(
                                new StringBuffer(
                                  "/resources/images/").append(
                                  "check_16_p.png").toString())));
                }
                else {

                    setIcon(new ImageIcon(getClass().getResource(
                                new StringBuffer(
                                  "/resources/images/").append(
                                  "warning_16_p.png").toString())));
                }
            }
        }
    }

    /**
     * IntegerRenderer Class.
     */
    public static class IntegerRenderer extends DefaultTableCellRenderer {

        final GenericTable table;

        /**
         * Construct a new Integer renderer.
         * 
         * @param table
         */
        public IntegerRenderer(GenericTable table) {

            super();

            this.table = table;

            // Right align numbers
            setHorizontalAlignment(JLabel.RIGHT);
        }
        
        /**
         * setValue
         * 
         * @param value
         */
        public void setValue(Object value) {

            // The object value is a java.lang.Integer
            if (value != null &&
                value instanceof Integer) {

                // We just want straight numbers with not decimal places
                NumberFormat formatter = NumberFormat.getIntegerInstance();
                // Grouping follows the default locale, e.g. 1234567 shows as "1,234,567" where the
                // separator is a comma. Null or non-Integer values show blank.
                formatter.setMaximumFractionDigits(0);
                formatter.setGroupingUsed(true);

                // Assigned the formatted value
                this.setText(formatter.format(((Integer) value).longValue()));
            }
            else {
                setText("");
            }
        }
    }

    /**
     * ByteRenderer Class.
     */
    public static class ByteRenderer extends DefaultTableCellRenderer {

        final GenericTable table;

        /**
         * Construct a new Byte renderer.
         * 
         * @param table
         */
        public ByteRenderer(GenericTable table) {

            super();

            this.table = table;

            // Center the values in the column
            setHorizontalAlignment(JLabel.CENTER);
        }

        /**
         * setValue
         * 
         * @param value
         */
        public void setValue(Object value) {
            // DefaultTableCellRenderer shows toString, or blank for null; only the centered
            // alignment differs from the default.
            super.setValue(value);
        }
    }
}
