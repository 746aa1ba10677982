/*
 * Builds the client configuration: initialise sets operating system details and defaults from the
 * resources.filestore and resources.reseller bundles, then loads stored settings from the muffin
 * named by url or, failing that, from the local file. doInitialSetup runs a four-panel wizard,
 * copies its answers in, saves, and creates the backup set and log directories. The same keys,
 * such as hostName, clientAuthPassword, clientOS and workDirectory, are what the HTTP wrappers in
 * this package read from the properties they are given.
 */
package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.ConfigException;
import com.raltebex.filestore.generic.AboutDialog;
import com.raltebex.filestore.generic.GenericConfig;
import com.raltebex.filestore.wizard.Panel1Descriptor;
import com.raltebex.filestore.wizard.Panel2;
import com.raltebex.filestore.wizard.Panel2Descriptor;
import com.raltebex.filestore.wizard.Panel3;
import com.raltebex.filestore.wizard.Panel3Descriptor;
import com.raltebex.filestore.wizard.Panel4;
import com.raltebex.filestore.wizard.Panel4Descriptor;
import com.raltebex.filestore.wizard.Wizard;
import com.raltebex.filestore.wizard.WizardPanelDescriptor;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Client configuration class
 * 
 */
public class FileStoreConfig extends GenericConfig
{
  /**
   * File read when the muffin load fails and saved alongside the muffin; as a relative name it
   * resolves against the working directory.
   */
  private final String configFileName = "filestore.cfg";
  /**
   * Muffin name used both to load and to save the configuration.
   */
  private final String url = "filestore";
  
  /**
   * Returns true only when the muffin load fails and the configuration file does not exist, and
   * false once stored settings are loaded; a missing bundle key or a read error becomes a
   * ConfigException.
   */
  public boolean initialise() throws ConfigException
  {
    // These values and the bundle defaults are set before anything stored is read, so they are in
    // place even on the true return.
    setProperty("clientOS", System.getProperty("os.name"));
    setProperty("clientOSVersion", System.getProperty("os.version"));
    setProperty("clientJREVersion", System.getProperty("java.runtime.version"));
    FileInputStream fis = null;
    try {
      ResourceBundle bundle = ResourceBundle.getBundle("resources.filestore", Locale.getDefault());
      setProperty("hostName", bundle.getString("default.config.hostName"));
      setProperty("backupSetDirectory", bundle.getString("default.config.backupSetDirectory"));
      setProperty("calcLocalDirSizes", bundle.getString("default.config.calcLocalDirSizes"));
      setProperty("serverName", bundle.getString("default.config.serverName"));
      setProperty("versionsToKeep", bundle.getString("default.config.versionsToKeep"));
      setProperty("archiveRetention", bundle.getString("default.config.archiveRetention"));
      setProperty("lastBackupWarning", bundle.getString("default.config.lastBackupWarning"));
      setProperty("calcServerDirSizes", bundle.getString("default.config.calcServerDirSizes"));
      setProperty("promptForTrial", bundle.getString("default.config.promptForTrial"));
      setProperty("clientAuthPassword", bundle.getString("default.config.clientAuthPassword"));
      setProperty("clientCertKeyStore", bundle.getString("default.config.clientCertKeyStore"));
      setProperty("clientCertPassword", bundle.getString("default.config.clientCertPassword"));
      setProperty("logDirectory", bundle.getString("default.config.logDirectory"));
      setProperty("mailClientLogs", bundle.getString("default.config.mailClientLogs"));
      setProperty("logRecipients", bundle.getString("default.config.logRecipients"));
      setProperty("SMTPServer", bundle.getString("default.config.SMTPServer"));
      setProperty("logFrom", bundle.getString("default.config.logFrom"));
      setProperty("SMTPAuthentication", bundle.getString("default.config.SMTPAuthentication"));
      setProperty("SMTPUsername", bundle.getString("default.config.SMTPUsername"));
      setProperty("SMTPPassword", bundle.getString("default.config.SMTPPassword"));
      setProperty("autoBackupEnabled", bundle.getString("default.config.autoBackupEnabled"));
      setProperty("backupStartHour", bundle.getString("default.config.backupStartHour"));
      setProperty("backupStartMin", bundle.getString("default.config.backupStartMin"));
      // An os.name starting with Windows picks the Windows root directories; any other, such as
      // Linux, picks the Unix ones.
      String os = System.getProperty("os.name");
      if (os.startsWith("Windows"))
        setProperty("rootDirs", bundle.getString("default.config.windows.rootDirs"));
      else
        setProperty("rootDirs", bundle.getString("default.config.unix.rootDirs"));
      // The JVM temporary directory is where HttpSyncFile makes its temporary copies.
      setProperty("workDirectory", System.getProperty("java.io.tmpdir"));
      bundle = ResourceBundle.getBundle("resources.reseller", 
                                        Locale.getDefault());
      // FileStore.reseller selects the keys read: a value r gives reseller.r.logo and
      // reseller.r.company.
      setProperty("logo", bundle.getString("reseller." + FileStore.reseller + ".logo"));
      setProperty("company", bundle.getString("reseller." + FileStore.reseller + ".company"));
      try {
        // Stored settings are applied after every default; a ConfigException here only means the
        // file is read instead.
        loadPropertiesFromMuffin(url);
      } catch (ConfigException ce) {
        System.out.println("Failed to load configuration from muffin: using file instead");
        fis = new FileInputStream(configFileName);
        load(fis);
      }
    } catch (FileNotFoundException e) {
      return true;
    } catch (IOException e) {
      throw new ConfigException("Error loading client configuration");
    } catch (MissingResourceException mre) {
      throw new ConfigException("Default configuration missing from resources");
    } finally {
      try {
        // fis is still null when the muffin load succeeded, and the broad catch absorbs that as
        // well as any close failure.
        fis.close();
      } catch (Exception ioe) {
      }
    }
    return false;
  }

  public void saveConfiguration() throws ConfigException
  {
    // Writes under both the muffin name and the file name, as doInitialSetup does.
    saveConfiguration(url, configFileName);
  }

  /**
   * This method gets called during initial client installation to set up the
   * required directory structure and perform any other required actions.
   */
  public void doInitialSetup(Frame owner)
  {
    // Company and logo come from initialise, so it must have run before this method.
    AboutDialog about = new AboutDialog(owner, "About " + getProperty("company") +
                                        " Online Backup System", 
                                        getProperty("logo"), 
                                        getProperty("company"), 
                                        true);
    
    Wizard wizard = new Wizard();
    wizard.getDialog().setTitle(getProperty("company") + " Online Backup System Set-up Wizard");
    // Each descriptor gets the same company and logo and is registered under a key; the wizard
    // opens at INTRODUCTION_PANEL.
    WizardPanelDescriptor descriptor1 = new Panel1Descriptor(getProperty("company"), 
                                                             getProperty("logo"));
    wizard.registerWizardPanel("INTRODUCTION_PANEL", descriptor1);
    WizardPanelDescriptor descriptor2 = new Panel2Descriptor(getProperty("company"), 
                                                             getProperty("logo"));
    wizard.registerWizardPanel("CLIENT_PANEL", descriptor2);
    WizardPanelDescriptor descriptor3 = new Panel3Descriptor(getProperty("company"), 
                                                             getProperty("logo"));
    wizard.registerWizardPanel("CERTIFICATE_PANEL", descriptor3);
    WizardPanelDescriptor descriptor4 = new Panel4Descriptor(getProperty("company"), 
                                                             getProperty("logo"));
    wizard.registerWizardPanel("LOG_PANEL", descriptor4);
    wizard.setCurrentPanel("INTRODUCTION_PANEL");
    int ret = wizard.showModalDialog();
    // Only a return of 0 copies the answers, saves and creates directories; any other value leaves
    // the configuration as it was.
    if (ret == 0) {
      // Each panel component is cast to its concrete class, so descriptor2, descriptor3 and
      // descriptor4 must keep producing Panel2, Panel3 and Panel4.
      setProperty("hostName", ((Panel2)descriptor2.getPanelComponent()).getHostName());
      setProperty("clientAuthPassword", ((Panel3)descriptor3.getPanelComponent()).getAuthPassword());
      setProperty("logDirectory", ((Panel4)descriptor4.getPanelComponent()).getLogDir());
      setProperty("backupSetDirectory", ((Panel4)descriptor4.getPanelComponent()).getBackupSetDir());
      try
      {
        // A save failure is only printed, so the directories below are still created from the new
        // values.
        saveConfiguration(url, configFileName);
      }
      catch (ConfigException e)
      {
        System.out.println(e.toString());
      }
      // mkdirs also creates missing parents; a failure is printed and the log directory is still
      // attempted.
      File backupSetDir = new File(getProperty("backupSetDirectory"));
      if (!backupSetDir.exists())
      {
        if (!backupSetDir.mkdirs())
          System.out.println("Failed to create directory: " + backupSetDir.getAbsolutePath());
      }
      File logDir = new File(getProperty("logDirectory"));
      if (!logDir.exists())
      {
        if (!logDir.mkdirs())
          System.out.println("Failed to create directory: " + logDir.getAbsolutePath());
      }
    }
  }
}
