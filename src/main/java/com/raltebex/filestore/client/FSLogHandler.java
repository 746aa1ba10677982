package com.raltebex.filestore.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Used to direct log messages to the GUI window
 * This is used to display FS log records in the graphical user interface.
 */
public class FSLogHandler extends Handler {

    /**
    * The JTextPane containing log information
    */
    private JTextPane logTextPane = null;

    /**
    * When in daemon mode, messages go here instead
    */
    private File logFile = null;
    private FileOutputStream fos = null;
    private PrintStream ps = null;

    private void configure() {
        this.setFilter(null);
        try {
            setEncoding(null);
        } catch( Exception e ) { 
            // Try again and give up 
            try {
                setEncoding(null);
            } catch( Exception e2 ) {
                // Nothing can be done about this
            }
        }
    }
   
    /**
     * Constructor for FSLogHandler. 
     */ 
    public FSLogHandler(JTextPane logTextPane) {
        configure();
        this.logTextPane = logTextPane;
    }

    /**
     * Constructor for FSLogHandler (daemon mode). 
     */
    public FSLogHandler(String logFile) throws IOException {
        configure();
        this.logFile = new File(logFile);
        try {
            fos = new FileOutputStream(this.logFile, true);
            ps = new PrintStream(fos, true);
            // Write the HTML header
            ps.println("<html>\n<body>\n");
        } catch( FileNotFoundException e ) {
            throw new IOException(e.toString());
        }
    }


    /** 
     * Write a message to the window or the log file <br>
     * Coloring rules:<br>
     * - Orange bold for warnings<br>
     * - Red bold for severe message 
     */
    public void publish(LogRecord record) {
        Date d = new Date(record.getMillis());
        Time t = new Time(record.getMillis()); 
        String style = null;
        String icon = null;
        String fonttag = null;
        boolean isBold = false;
        if( record.getLevel().equals(Level.SEVERE) ) {
            style = "severe"; 
            icon = "severe_icon";
            fonttag = "<font face='Arial, Helvetica, sans-serif' size='2' color='#FF0000'><b>";
            isBold = true;
        }
        else if( record.getLevel().equals(Level.WARNING) ) { 
            style = "warning"; 
            icon = "warning_icon";
            fonttag = "<font face='Arial, Helvetica, sans-serif' size='2' color='#FFAA00'><b>";
            isBold = true;
        }
        else { 
            style = "regular";  
            icon = "ok_icon";  
            fonttag = "<font face='Arial, Helvetica, sans-serif' size='2' color='#000000'>";
        }

        // Display text in the JTextPane object
        if( logTextPane != null ) {
            StyledDocument doc = logTextPane.getStyledDocument();
            try {
                doc.insertString(doc.getLength(), " ", doc.getStyle(icon));
                doc.insertString(doc.getLength(), 
                new StringBuffer("[").append(t.toString()).append("] ").append(record.getMessage()).append("\n").toString(), doc.getStyle(style));
            }
            catch( BadLocationException ble ) {
                System.err.println("Error writing text to log window");
            } 
            // Scroll to the bottom
            logTextPane.setCaretPosition(doc.getLength());
        } else {
            // Write to file in html 
            ps.println(fonttag);
            ps.println(new StringBuffer("[").
            append(d.toString()).append("]").append("[").append(t.toString()).append("] ").
            append(record.getMessage()).toString());
            if( isBold ) ps.println("</b>");
            ps.println("</font><br />");
        }
    }

    /**
     Close the file if in daemon mode 
     */
    public void close() throws SecurityException {
        if( fos != null ) {
            // Write the HTML footer
            ps.println("</body>\n</html>\n"); 
            ps.flush();
            ps.close();
        }
    }

    public void flush() {
        if( fos != null ) { 
            ps.flush();
        }
    }

    public File getLogFile() {
        return logFile;
    } 

}
