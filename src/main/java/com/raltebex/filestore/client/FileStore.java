package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.ConfigException;
import com.raltebex.filestore.gui.BackupSetDialog;
import com.raltebex.filestore.gui.FSLogRecordTableModel;
import com.raltebex.filestore.gui.FileStoreGUI;
import com.raltebex.filestore.gui.FileSystemTree;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.mail.MessagingException;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * The <B>FileStore</B> class acts as the main class
 * for the entire application.
 */
public class FileStore {		
	private boolean runWizard; // should the configuration wizard be run?
	private FileStoreEngine fsEngine = null; // file store engine instance
	private FileStoreConfig clientConfig = null; // client configuration
	private static Logger logger = Logger.getLogger("com.raltebex.filestore"); // main logger
	private JLabel statusLabel = null; // used to show status of backup
	public static String reseller = null; // reseller id 
	
	/** Creates a new instance of FileStore */
	public FileStore() {
		// load and initialise configuration information
		try {
			clientConfig = new FileStoreConfig();
			runWizard = clientConfig.initialise();
		}
		catch(ConfigException e) {
			System.err.println(e.toString());
			System.exit(1);
		}
		
		// set conversion flags if we're running the wizard
		if(runWizard){
			// set conversion flags
			clientConfig.setProperty("selectedSetsConverted", "true");
			clientConfig.setProperty("backupSetsConverted", "true");
			clientConfig.setProperty("backupSetsConverted2", "true");
			clientConfig.setProperty("clientAuthMechanism", "password");
		}
		else {
			// call relevant conversion routines
			FileFormatConversion.convertSelectedSets(clientConfig);
			FileFormatConversion.convertSets(clientConfig);
			FileFormatConversion.convertSets2(clientConfig);
			
			// default auth mechanism for existing clients
			if(clientConfig.getProperty("clientAuthMechanism") == null) clientConfig.setProperty("clientAuthMechanism", "certificate");
		}
		
		// initialise FileStoreEngine instance
		fsEngine = new FileStoreEngine(clientConfig);
	}
	
	/**
	 * Creates a file handler for the logging process
	 *
	 * @param logDir
	 * @param backup
	 *
	 * @return FSLogHandler object
	 */	
	public static FSLogHandler createLogHandler(String logDir, boolean backup) {
		FSLogHandler fh = null;
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy_HHmm");		
		String dateStamp = formatter.format(new Date(System.currentTimeMillis()));		
		String logName = null;
		if(backup) {
			logName = "dt_backup_" + dateStamp + ".html";			
		}
		else {
			logName = "dt_recovery_" + dateStamp + ".html";
		}
		try {
			if(logDir.compareTo("")==0) {
				fh = new FSLogHandler(logName);
			}	
			else {					
				File d = new File(logDir);					
				if(!d.exists()) {						
					if(!d.mkdirs()) {							
						fh = new FSLogHandler(logName);
					}
					else {
						fh = new FSLogHandler(logDir + File.separator + logName);
					}
				}																	
				else {						
					fh = new FSLogHandler(logDir + File.separator + logName);
				}				
			}	
			// set simple formatting			
			fh.setFormatter(new SimpleFormatter());
			// log all levels
			fh.setLevel(Level.ALL);			
		}
		catch(IOException e) {
			System.out.println("Error configuring client logging");
			System.exit(1);
		}
		catch(SecurityException e) {
			System.out.println("Caller does not have permission to use logger");
		}		
		// add filehandler to logger
		logger.addHandler(fh);
		// set logging level
		logger.setLevel(Level.ALL);
		
		return fh;
	}
	
	/**
	 * Sets up logging and loads backup sets. Calls the {@link FileStoreEngine#doBackup doBackup}
	 * method of the file store engine and emails the log file to the specified recipients.
	 *
	 * @return the status of the automated backup after the attempted backup
	 */	
	public String runAutomatedBackup(boolean fromTimer, FSLogRecordTableModel tm) {
		String backupSetDir = null;
		String retval = null; 
		ArrayList selectedSets = null; 
		ObjectInputStream ois = null;
		
		// setup logging
		FSLogHandler fh = createLogHandler(clientConfig.getProperty("logDirectory"), true);		
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		
		// start backup
		logger.info("Starting automated backup");
		
		// get tree ready
		FileSystemTree fsTree = new FileSystemTree(clientConfig, null, true);
		
		// get backup set directory
		if(clientConfig.getProperty("backupSetDirectory").compareTo("")==0) backupSetDir = "";
		else backupSetDir = clientConfig.getProperty("backupSetDirectory") + File.separator;
		// load selected sets
		selectedSets = BackupSetDialog.loadSelectedSets(backupSetDir);
		if(selectedSets.size()!=0) {
			// reset backup statistics in backup engine
			fsEngine.resetBackupStats();
			
			// iterate through selected backup sets and load each into
			// the filesystemtree object
			int currSet = 0;
			Iterator i = selectedSets.iterator();
			while(i.hasNext()) {
				// display current backup set number to user
				++currSet;
				String set = (String)i.next();
				logger.info("Processing backup set " + set);
				try {
					fsTree.loadBackupSet(set);
					if(fromTimer) fsEngine.initialiseStatusLabel(currSet, selectedSets.size());
					retval = (String)fsEngine.doBackup(0, null, null, fsTree);
					if(retval.compareTo("Backup cancelled.")==0) {
						logger.removeHandler(fh);
						fh.close();
						return "Automated backup cancelled.";
					}
				}
				catch(IOException e) {
					logger.severe("Error processing backup set " + set + ": abandoned");
				}
			}
			// write backup summary
			fsEngine.writeBackupSummary(0, true, startTime, new Timestamp(System.currentTimeMillis()), fh.getLogFile(), tm);			
		} //end of if (select.size != 0)
		else {
			// no selected sets. Warn user
			logger.warning("No backup sets selected for automated backup");				
		} // end of else				
		
		// mail logs to recipients
		if(Boolean.valueOf(clientConfig.getProperty("mailClientLogs")).booleanValue()==true) {
			Properties mailProps = new Properties();
			String dateStamp = new java.sql.Date(System.currentTimeMillis()).toString();
			mailProps.setProperty("mail.send.from", clientConfig.getProperty("logFrom"));
			mailProps.setProperty("mail.send.subject", "Auto backup log from " + clientConfig.getProperty("hostName") + " (" + dateStamp + ")");
			mailProps.setProperty("mail.send.to", clientConfig.getProperty("logRecipients"));
			mailProps.setProperty("mail.send.host", clientConfig.getProperty("SMTPServer"));
			mailProps.setProperty("mail.send.auth", clientConfig.getProperty("SMTPAuthentication"));
			mailProps.setProperty("mail.send.user", clientConfig.getProperty("SMTPUsername"));
			mailProps.setProperty("mail.send.pass", clientConfig.getProperty("SMTPPassword"));					
			try {
				fh.flush();
				LogMailSender.send(mailProps, fh.getLogFile());
				logger.info("Log successfully emailed to recipients");
			}
			catch(MessagingException e) {
				logger.warning("Error emailing log to recipients: " + e.toString());
			}
		} // end of if (Mail Logs)
		
		// clean up if we ran from console
		if(!fromTimer) tidy_up();
		
		logger.removeHandler(fh);
		fh.close();		
		if(retval==null) retval = "Automated backup failed.";
		return retval;		
	}	
	
	// cached class whose loader is registered with the look and feel defaults
	static Class fileStoreClass;	
	
	/** Sets the look and feel of the GUI */	
	private void initLookAndFeel() {		
		try {
			// on a mac use the system look and feel
 			if(System.getProperty("os.name").startsWith("Mac")){
				// mrj.version is required to be present
				if(System.getProperty("mrj.version")!=null) UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				else {
					logger.severe(clientConfig.getProperty("company") + " Online Backup System requires Mac OS X");
					System.exit(1);
				}
			}
			else {
				// we are *not* on a mac. Use Alloy if possible
				AlloyLookAndFeel.setProperty("alloy.licenseCode", "ALLOY_LICENSE_CODE");
				AlloyLookAndFeel.setProperty("alloy.theme", "default");
				UIManager.setLookAndFeel(new AlloyLookAndFeel());				
			}
		}
		catch(Exception e) {
			logger.warning("Error getting look and feel");
		}		
		
		// register this class's loader with the look and feel defaults
		UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();		
		Class c = fileStoreClass;
		if(c==null) {
			try {	
				c = Class.forName("com.raltebex.filestore.client.FileStore");
			}
			catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			fileStoreClass = c;
		}
		lookAndFeelDefaults.put("ClassLoader", c.getClassLoader());
	}
	
	/** Creates and displays the GUI */
	private void createAndShowGUI() {
		// set look and feel
		initLookAndFeel();		
		
		FileStoreGUI gui = new FileStoreGUI(this, clientConfig, fsEngine, runWizard);
		// lastly show the GUI
		gui.setVisible(true);		
	}	
	
	/**
	 * Calls the {@link #createAndShowGUI createAndShowGUI} method after scheduling
	 * it as an event on the EDT
	 */
	private void startGUI() {
		SwingUtilities.invokeLater(new Runnable () {
			public void run() {
				createAndShowGUI();						
			}
		});
	}
	
	/**
	 * Called when application is being terminated. Saves the backup records
	 * and the client configuration to disk
	 */
	private void tidy_up() {
		try { fsEngine.saveFSBackupRecords(); }
		catch(IOException e) { logger.warning("Error saving backup records and errors to filesystem"); }
		try { clientConfig.saveConfiguration(); }
		catch(Exception e) { logger.warning("Error saving client configuration"); }
	}
	
	/**
	 * Gets reseller id and automated backup flag from command line and instantiates
	 * a new FileStore object. Runs an automated backup or calls the
	 * {@link #startGUI startGUI} method
	 *
	 * @param args array containing the reseller id and automated backup flag
	 */	
	public static void main(String[] args) {
		reseller = "raltebex";
		boolean automatedBackup = false;
		
		if(args.length==2) {
			reseller = args[0];
			automatedBackup = Boolean.valueOf(args[1]).booleanValue();
		}
		
		FileStore fs = new FileStore();
		
		// run backup if in headless mode
		if(automatedBackup) {
			fs.runAutomatedBackup(false, null);
			System.exit(0);
		}		
		else fs.startGUI();		
	} 	
}
