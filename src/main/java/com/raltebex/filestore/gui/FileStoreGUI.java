/*
 * Builds the backup client's main Swing window and turns menu and toolbar actions into backup,
 * recovery, configuration and backup-set operations. These operations run on the shared engine,
 * configuration and store objects handed to the constructor. The constructor may run the setup
 * wizard, then starts the schedule timer, attaches a log handler that writes into the log text
 * pane, and lays out the menus, toolbars and three tabs (backup, recovery, client log). Every menu
 * item and button registers the frame itself as listener, and actionPerformed tells them apart by
 * comparing the event source with the stored widget fields. Long operations run in SwingWorker
 * subclasses whose finished callbacks re-enable the buttons and reset the information panel, and
 * the nested timer task starts scheduled backups the same way.
 */
package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FSLogHandler;
import com.raltebex.filestore.client.FileStore;
import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.FileStoreEngine;
import com.raltebex.filestore.exceptions.ConfigException;
import com.raltebex.filestore.generic.AboutDialog;
import com.raltebex.filestore.generic.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * FileStoreGUI. Provides a graphical User interface to FileStore or
 * launches a wizard to configure the software if this was not done
 * already.
 *
 */
public class FileStoreGUI extends JFrame implements ActionListener {

    /** <code>FileStoreConfig</code> instance. */
    FileStoreConfig clientConfig = null;

    /** <code>FileStoreEngine</code> instance. */
    FileStoreEngine fsEngine = null;

    /** <code>FileStore</code> instance. */
    FileStore fs = null;

    /** <code>FSTimerController</code> instance. */
    private FSTimerController timerController = null;

    /** <code>SwingWorker</code> instance for backup module. */
    private SwingWorker backupWorker = null;

    /** <code>SwingWorker</code> instance for recovery module. */
    private SwingWorker recoveryWorker = null;

    /** Application <code>ResourceBundle</code>. */
    private ResourceBundle bundle = null;

    /** Name of current backup set. */
    private String currentBackupSet = null;

    /** Local filesystem browser tree. */
    FileSystemTree localFSTree;

    /** Server filesystem browser tree. */
    FileSystemTree serverFSTree;

    /** Directory table for backups. */
    private FSDirTable backupDirTable;

    /** Directory table for recoveries. */
    private FSDirTable recoveryDirTable;

    /** Directory table model for backups. */
    private FSDirTableModel backupDirTableModel;

    /** Directory table model for recoveries. */
    private FSDirTableModel recoveryDirTableModel;

    /** Table model for log records. */
    FSLogRecordTableModel logRecordTableModel;

    /** Information panel. */
    FSInfoPanel infoPanel;

    /** Status display label. */
    FSStatusLabel statusLabel;

    /**
     * Shared font applied to menus, menu items, tabs, titled borders, text buttons and labels so
     * they all render alike.
     */
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Widgets are kept as fields because actionPerformed identifies the clicked control by
     * reference. The add and remove drive buttons are only created when clientOS starts with
     * "Windows", and the four folder shortcut buttons only when it starts with "Windows" or "Mac".
     * Otherwise they stay null, and since an event source is never null, the matching branches in
     * actionPerformed simply never fire.
     */
    private JButton addDriveButton;
    private JButton backupToMediaButton;
    private JButton backupToServerButton;
    private JButton cancelBackupButton;
    private JButton cancelRecoveryButton;
    private JButton clearBackupSelectionButton;
    private JButton clearRecoverySelectionButton;
    private JButton configButton;
    private JButton exitButton;
    private JButton helpButton;
    private JButton myDocumentsButton;
    private JButton myMusicButton;
    private JButton myPicturesButton;
    private JButton myVideosButton;
    private JButton recoverFromMediaButton;
    private JButton recoverFromServerButton;
    private JButton removeDriveButton;
    private JButton saveConfigButton;
    private JButton selectAllBackupButton;
    private JButton selectAllRecoveryButton;
    private JButton viewLogButton;
    private JEditorPane aboutEditorPane;
    private JLabel backupSetLabel;
    private JMenuBar menuBar;
    private JMenuItem aboutMenuItem;
    private JMenuItem backupToMediaMenuItem;
    private JMenuItem backupToServerMenuItem;
    private JMenuItem clearLogMenuItem;
    private JMenuItem configMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem faqMenuItem;
    private JMenuItem helpMenuItem;
    private JMenuItem loadMenuItem;
    private JMenuItem recoverFromMediaMenuItem;
    private JMenuItem recoverFromServerMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem selectBackupSetsMenuItem;
    private JMenuItem setRunTimeMenuItem;
    private JPasswordField passwordField;
    private JTabbedPane tabbedPane;
    private JTextPane logTextPane;
    private JToolBar toolBar;
    private JToolBar windowsToolBar;

    /** Default logger. */
    static Logger logger = Logger.getLogger("com.raltebex.filestore");

    /** Custom log handler for logging to text pane. */
    private static FSLogHandler lh;


    /**
     * Constructor for the GUI.
     *
     * @param fs <code>FileStore</code> instance.
     * @param clientConfig <code>FileStoreConfig</code> instance.
     * @param fsEngine <code>FileStoreEngine</code> instance.
     * @param runWizard Run wizard flag.
     */
    public FileStoreGUI(
        FileStore fs,
        FileStoreConfig clientConfig,
        FileStoreEngine fsEngine,
        boolean runWizard) {
        // The three collaborators are stored before anything else because the wizard call,
        // initialiseTimer and initComponents all read them through these fields.
        this.fs = fs;
        this.clientConfig = clientConfig;
        this.fsEngine = fsEngine;

        // Set MacOS X menu bar force flag here
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // The second property names the application menu on the Mac; it uses the same
        // company-based title that setTitle applies to the frame further down.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", clientConfig.getProperty("company") + " Online Backup System");

        // The wizard runs before initialiseTimer, so the timer controller reads autoBackupEnabled
        // and the schedule after any changes the setup made to clientConfig.
        if (runWizard) {
            clientConfig.doInitialSetup(this);
        }
        initialiseTimer();

        // Initialise text pane and custom log handler
        logTextPane = createTextPane();
        // lh is static, so constructing a second window replaces this reference while the earlier
        // handler stays attached to the shared logger.
        try {
            lh = new FSLogHandler(logTextPane);
            lh.setFormatter(new SimpleFormatter());
            // Level.ALL on the handler lets every record the logger passes through reach the pane,
            // so filtering is left to the logger's own level.
            lh.setLevel(Level.ALL);
        } catch (SecurityException e) {
            System.out.println("Caller does not have permission to use logger");
        }
        logger.addHandler(lh);
        // Logged after addHandler so this startup line already appears in the log pane.
        logger.info("Starting " + clientConfig.getProperty("company") + " Online Backup System");

        setTitle(clientConfig.getProperty("company") + " Online Backup System");
        // Window listeners are notified before JFrame applies its default close operation, so
        // tidy_up saves records and configuration before either this explicit exit or
        // EXIT_ON_CLOSE ends the process.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                tidy_up();
                System.exit(0);
            }
        });
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JFrame.setDefaultLookAndFeelDecorated(true);
        initComponents();
        // Must follow initComponents, which is where statusLabel is created; before that call the
        // field is still null.
        this.fsEngine.setStatusLabel(statusLabel);
    }


    /**
     * Sets up all Swing menus and menu items for the main window.
     */
    public void initComponents() {
        // Create menu bar
        menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.setFont(font);
        menuBar.add(fileMenu);

        // Every item registers this frame as its listener and actionPerformed dispatches on the
        // identity of the source, so a new item needs both a field and a matching branch there.
        loadMenuItem = new JMenuItem("Load Backup Set...", KeyEvent.VK_L);
        loadMenuItem.setFont(font);
        loadMenuItem.addActionListener(this);
        fileMenu.add(loadMenuItem);

        fileMenu.addSeparator();

        saveMenuItem = new JMenuItem("Save Backup Set", KeyEvent.VK_S);
        saveMenuItem.setFont(font);
        saveMenuItem.addActionListener(this);
        fileMenu.add(saveMenuItem);

        saveAsMenuItem = new JMenuItem("Save As...", KeyEvent.VK_A);
        saveAsMenuItem.setFont(font);
        saveAsMenuItem.addActionListener(this);
        fileMenu.add(saveAsMenuItem);

        fileMenu.addSeparator();

        configMenuItem = new JMenuItem("Configuration...", KeyEvent.VK_C);
        configMenuItem.setFont(font);
        configMenuItem.addActionListener(this);
        fileMenu.add(configMenuItem);

        fileMenu.addSeparator();

        exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        exitMenuItem.setFont(font);
        exitMenuItem.addActionListener(this);
        fileMenu.add(exitMenuItem);

        // Backup menu
        JMenu backupMenu = new JMenu("Backup");
        backupMenu.setMnemonic(KeyEvent.VK_B);
        backupMenu.setFont(font);
        menuBar.add(backupMenu);

        backupToServerMenuItem = new JMenuItem("Backup to Server", KeyEvent.VK_S);
        backupToServerMenuItem.setFont(font);
        backupToServerMenuItem.addActionListener(this);
        backupMenu.add(backupToServerMenuItem);

        backupMenu.addSeparator();

        backupToMediaMenuItem = new JMenuItem("Backup to Local Media", KeyEvent.VK_M);
        backupToMediaMenuItem.setFont(font);
        backupToMediaMenuItem.addActionListener(this);
        backupMenu.add(backupToMediaMenuItem);

        // Recovery menu
        JMenu recoveryMenu = new JMenu("Recovery");
        recoveryMenu.setMnemonic(KeyEvent.VK_R);
        recoveryMenu.setFont(font);
        menuBar.add(recoveryMenu);

        recoverFromServerMenuItem = new JMenuItem("Recover from Server", KeyEvent.VK_S);
        recoverFromServerMenuItem.setFont(font);
        recoverFromServerMenuItem.addActionListener(this);
        recoveryMenu.add(recoverFromServerMenuItem);

        recoveryMenu.addSeparator();

        recoverFromMediaMenuItem = new JMenuItem("Recover from Local Media", KeyEvent.VK_M);
        recoverFromMediaMenuItem.setFont(font);
        recoverFromMediaMenuItem.addActionListener(this);
        recoveryMenu.add(recoverFromMediaMenuItem);

        // Scheduling menu
        JMenu schedulingMenu = new JMenu("Scheduling");
        schedulingMenu.setMnemonic(KeyEvent.VK_S);
        schedulingMenu.setFont(font);
        menuBar.add(schedulingMenu);

        setRunTimeMenuItem = new JMenuItem("Set Run Time...", KeyEvent.VK_T);
        setRunTimeMenuItem.setFont(font);
        setRunTimeMenuItem.addActionListener(this);
        schedulingMenu.add(setRunTimeMenuItem);

        schedulingMenu.addSeparator();

        selectBackupSetsMenuItem = new JMenuItem("Select Backup Sets...", KeyEvent.VK_S);
        selectBackupSetsMenuItem.setFont(font);
        selectBackupSetsMenuItem.addActionListener(this);
        schedulingMenu.add(selectBackupSetsMenuItem);

        // Log menu
        JMenu logMenu = new JMenu("Log");
        logMenu.setMnemonic(KeyEvent.VK_L);
        logMenu.setFont(font);
        menuBar.add(logMenu);

        clearLogMenuItem = new JMenuItem("Clear Log", KeyEvent.VK_C);
        clearLogMenuItem.setFont(font);
        clearLogMenuItem.addActionListener(this);
        logMenu.add(clearLogMenuItem);

        // Help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.setFont(font);
        menuBar.add(helpMenu);

        helpMenuItem = new JMenuItem("Online Help", KeyEvent.VK_O);
        helpMenuItem.setFont(font);
        helpMenuItem.addActionListener(this);
        helpMenu.add(helpMenuItem);

        faqMenuItem = new JMenuItem("FAQ", KeyEvent.VK_Q);
        faqMenuItem.setFont(font);
        faqMenuItem.addActionListener(this);
        helpMenu.add(faqMenuItem);

        helpMenu.addSeparator();

        aboutMenuItem = new JMenuItem("About", KeyEvent.VK_A);
        aboutMenuItem.setFont(font);
        aboutMenuItem.addActionListener(this);
        helpMenu.add(aboutMenuItem);

        // Create toolbar
        toolBar = new JToolBar();

        // Icons come from createImageIcon, which resolves each file name under /resources/images
        // on the class path.
        backupToServerButton = new JButton(createImageIcon("server_from_client_24_p.png"));
        backupToServerButton.setToolTipText("Backup current set to server");
        backupToServerButton.addActionListener(this);
        toolBar.add(backupToServerButton);

        backupToMediaButton = new JButton(createImageIcon("cd_into_24_p.png"));
        backupToMediaButton.setToolTipText("Backup current set to local media");
        backupToMediaButton.addActionListener(this);
        toolBar.add(backupToMediaButton);

        cancelBackupButton = new JButton(createImageIcon("stop_24_p.png"));
        cancelBackupButton.setToolTipText("Cancel backup");
        // The cancel buttons start disabled. changeBackupButtons and changeRecoveryButtons enable
        // each one only while its matching start controls are disabled, which is while a worker is
        // running.
        cancelBackupButton.setEnabled(false);
        cancelBackupButton.addActionListener(this);
        toolBar.add(cancelBackupButton);

        recoverFromServerButton = new JButton(createImageIcon("server_to_client_24_p.png"));
        recoverFromServerButton.setToolTipText("Start recovery from server");
        recoverFromServerButton.addActionListener(this);
        toolBar.add(recoverFromServerButton);

        recoverFromMediaButton = new JButton(createImageIcon("cd_out_24_p.png"));
        recoverFromMediaButton.setToolTipText("Start recovery from local media");
        recoverFromMediaButton.addActionListener(this);
        toolBar.add(recoverFromMediaButton);

        cancelRecoveryButton = new JButton(createImageIcon("stop_24_p.png"));
        cancelRecoveryButton.setToolTipText("Cancel recovery");
        cancelRecoveryButton.setEnabled(false);
        cancelRecoveryButton.addActionListener(this);
        toolBar.add(cancelRecoveryButton);

        viewLogButton = new JButton(createImageIcon("scroll_view_24_p.png"));
        viewLogButton.setToolTipText("View client log");
        viewLogButton.addActionListener(this);
        toolBar.add(viewLogButton);

        configButton = new JButton(createImageIcon("preferences_24_p.png"));
        configButton.setToolTipText("Configure backup system");
        configButton.addActionListener(this);
        toolBar.add(configButton);

        helpButton = new JButton(createImageIcon("help2_24_p.png"));
        helpButton.setToolTipText("Access online help pages");
        helpButton.addActionListener(this);
        toolBar.add(helpButton);

        // A non-floatable toolbar cannot be dragged out of the panel, so the layout built here
        // stays fixed.
        toolBar.setFloatable(false);

        JPanel toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
        // The 10-pixel empty border lines the toolbar up with the 10-pixel side margins given to
        // the tabbed pane below.
        toolBarPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        toolBarPanel.add(toolBar);

        // Create Windows icons toolbar
        if (
            clientConfig.getProperty("clientOS").startsWith("Windows") ||
            clientConfig.getProperty("clientOS").startsWith("Mac")) {
            // Evaluated once so each shortcut button below picks either the Windows caption or the
            // Mac one; the same icons and action branches serve both platforms.
            boolean isWindows = clientConfig.getProperty("clientOS").startsWith("Windows"); 
            windowsToolBar = new JToolBar();

            myDocumentsButton = new JButton(createImageIcon("briefcase2_document_24_p.png"));
            if (isWindows) {
                myDocumentsButton.setToolTipText("Go to My Documents");
            } else {
                myDocumentsButton.setToolTipText("Go to Documents");
            }
            myDocumentsButton.addActionListener(this);
            windowsToolBar.add(myDocumentsButton);

            myPicturesButton = new JButton(createImageIcon("camera2_24_p.png"));
		if (isWindows) {
	            myPicturesButton.setToolTipText("Go to My Pictures");
		} else {
			myPicturesButton.setToolTipText("Go to Pictures");
		}
            myPicturesButton.addActionListener(this);
            windowsToolBar.add(myPicturesButton);

            myMusicButton = new JButton(createImageIcon("cd_music_24_p.png"));
            if (isWindows) {
            	myMusicButton.setToolTipText("Go to My Music");
		} else {
			myMusicButton.setToolTipText("Go to Music");
		}
            myMusicButton.addActionListener(this);
            windowsToolBar.add(myMusicButton);

            myVideosButton = new JButton(createImageIcon("videocamera_24_p.png"));
            if (isWindows) {
                myVideosButton.setToolTipText("Go to My Videos");
            } else {
                myVideosButton.setToolTipText("Go to Movies");
            }
            myVideosButton.addActionListener(this);
            windowsToolBar.add(myVideosButton);

            windowsToolBar.setFloatable(false);
            // The shortcut toolbar sits to the right of the main toolbar because the panel uses an
            // X-axis box layout.
            toolBarPanel.add(windowsToolBar);
        }

        // Create main layout panel with tabbed pane
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(font);
        tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        // This preferred size, together with the other preferred sizes, is what pack uses at the
        // end to size the whole window.
        tabbedPane.setPreferredSize(new Dimension(800, 450));

        // Backup panel
        JPanel bp = null;   // local buttons panel
        JPanel localBrowserPanel = new JPanel(new BorderLayout());
        JPanel backupDirTablePanel = new JPanel(new BorderLayout());
        // The false argument turns off continuous layout, so the two sides are laid out again only
        // when a divider drag ends rather than while it moves.
        JSplitPane backupPanel = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            false,
            localBrowserPanel,
            backupDirTablePanel);

        // The backup model is built with 0 plus the engine, while the recovery model further down
        // gets 1 and no engine. The same model object is passed to both the table and the local
        // tree.
        backupDirTableModel = new FSDirTableModel(0, clientConfig, fsEngine);
        backupDirTable = new FSDirTable(backupDirTableModel);

        // Local file browser ("backup")
        localBrowserPanel.setBorder(new TitledBorder(null, "Local file browser", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        localBrowserPanel.setPreferredSize(new Dimension(300, 300));

        // The third argument is true for this local tree and false for the server tree built
        // further down.
        localFSTree = new FileSystemTree(clientConfig, backupDirTableModel, true);
        JScrollPane localBrowserScrollPane = new JScrollPane(localFSTree);
        localBrowserPanel.add(localBrowserScrollPane, BorderLayout.CENTER);
        // The drive buttons are only offered on Windows, matching addDrive, which accepts only
        // drive-letter roots and UNC paths.
        if (clientConfig.getProperty("clientOS").startsWith("Windows")) {
            bp = new JPanel(new FlowLayout());
            addDriveButton = new JButton("Add drive");
            addDriveButton.setFont(font);
            addDriveButton.setIcon(createImageIcon("harddisk_add_24_s.png"));
            addDriveButton.setToolTipText("Add drive or network location to browser");
            addDriveButton.addActionListener(this);
            bp.add(addDriveButton);
            removeDriveButton = new JButton("Remove drive");
            removeDriveButton.setFont(font);
            removeDriveButton.setIcon(createImageIcon("harddisk_delete_24_s.png"));
            removeDriveButton.setToolTipText("Remove drive or network location from browser");
            removeDriveButton.addActionListener(this);
            bp.add(removeDriveButton);
            localBrowserPanel.add(bp, BorderLayout.SOUTH);
        }

        // Backup directory table
        backupDirTablePanel.setBorder(new TitledBorder(null, "Directory content", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        backupDirTablePanel.setPreferredSize(new Dimension(300, 300));
        JScrollPane backupDirTableScrollPane = new JScrollPane(backupDirTable);
        backupDirTablePanel.add(backupDirTableScrollPane, BorderLayout.CENTER);
        bp = new JPanel(new FlowLayout());
        selectAllBackupButton = new JButton("Select all");
        selectAllBackupButton.setFont(font);
        selectAllBackupButton.setIcon(createImageIcon("check2_24_s.png"));
        selectAllBackupButton.setToolTipText("Select all items for backup");
        selectAllBackupButton.addActionListener(this);
        bp.add(selectAllBackupButton);
        clearBackupSelectionButton = new JButton("Clear selection");
        clearBackupSelectionButton.setFont(font);
        clearBackupSelectionButton.setIcon(createImageIcon("selection_delete_24_s.png"));
        clearBackupSelectionButton.setToolTipText("Clear all selected items");
        clearBackupSelectionButton.addActionListener(this);
        bp.add(clearBackupSelectionButton);
        backupDirTablePanel.add(bp, BorderLayout.SOUTH);
        // Tabs are added in the order Backup, Recovery, Client log, giving indices 0, 1 and 2. The
        // setSelectedIndex(2) and setSelectedIndex(0) calls in actionPerformed depend on this
        // order.
        tabbedPane.addTab("Backup", null, backupPanel, "Select local directories for backup");

        // Recovery panel
        JPanel serverBrowserPanel = new JPanel(new BorderLayout());
        JPanel recoveryDirTablePanel = new JPanel(new BorderLayout());
        JSplitPane recoveryPanel = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            false,
            serverBrowserPanel,
            recoveryDirTablePanel);

        // No engine is passed here, unlike the backup model above.
        recoveryDirTableModel = new FSDirTableModel(1, clientConfig);
        recoveryDirTable = new FSDirTable(recoveryDirTableModel);

        // Server file browser ("recovery")
        serverBrowserPanel.setBorder(new TitledBorder(null, "Server file browser", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        serverBrowserPanel.setPreferredSize(new Dimension(300, 300));

        serverFSTree = new FileSystemTree(clientConfig, recoveryDirTableModel, false);
        JScrollPane serverBrowserScrollPane = new JScrollPane(serverFSTree);
        serverBrowserPanel.add(serverBrowserScrollPane, BorderLayout.CENTER);

        // Recovery directory table
        recoveryDirTablePanel.setBorder(new TitledBorder(null, "Directory content", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        recoveryDirTablePanel.setPreferredSize(new Dimension(300, 300));
        JScrollPane recoveryDirTableScrollPane = new JScrollPane(recoveryDirTable);
        recoveryDirTablePanel.add(recoveryDirTableScrollPane, BorderLayout.CENTER);
        bp = new JPanel(new FlowLayout());
        selectAllRecoveryButton = new JButton("Select all");
        selectAllRecoveryButton.setFont(font);
        selectAllRecoveryButton.setIcon(createImageIcon("check2_24_s.png"));
        selectAllRecoveryButton.setToolTipText("Select all items for recovery");
        selectAllRecoveryButton.addActionListener(this);
        bp.add(selectAllRecoveryButton);
        clearRecoverySelectionButton = new JButton("Clear selection");
        clearRecoverySelectionButton.setFont(font);
        clearRecoverySelectionButton.setIcon(createImageIcon("selection_delete_24_s.png"));
        clearRecoverySelectionButton.setToolTipText("Clear all selected items");
        clearRecoverySelectionButton.addActionListener(this);
        bp.add(clearRecoverySelectionButton);
        recoveryDirTablePanel.add(bp, BorderLayout.SOUTH);
        tabbedPane.addTab("Recovery", null, recoveryPanel, "Select files on server for recovery");

        // Client log panel
        JPanel logTextPanel = new JPanel(new BorderLayout());
        JPanel logTablePanel = new JPanel(new BorderLayout());
        JSplitPane clientLogPanel = new JSplitPane(
            JSplitPane.VERTICAL_SPLIT,
            false,
            logTextPanel,
            logTablePanel);

        // Client log text
        logTextPanel.setBorder(new TitledBorder(null, null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        logTextPanel.setPreferredSize(new Dimension(300, 150));

        // Reuses the pane created in the constructor, which is already attached to the logger
        // through lh and may already hold startup messages.
        JScrollPane logScrollPane = new JScrollPane(logTextPane);
        logTextPanel.add(logScrollPane, BorderLayout.CENTER);

        // Backup record table
        logRecordTableModel = new FSLogRecordTableModel(clientConfig.getProperty("logDirectory"));
        FSLogRecordTable logRecordTable = new FSLogRecordTable(logRecordTableModel, clientConfig);

        logTablePanel.setBorder(new TitledBorder(null, "Backup log records", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font));
        logTablePanel.setPreferredSize(new Dimension(300, 150));

        JScrollPane tableScrollPane = new JScrollPane(logRecordTable);
        logTablePanel.add(tableScrollPane, BorderLayout.CENTER);

        tabbedPane.addTab("Client log", null, clientLogPanel, "View client log");

        // Information panel
        statusLabel = new FSStatusLabel("System ready.");
        statusLabel.setFont(font);
        backupSetLabel = new JLabel("Current backup set: [NEW]");
        backupSetLabel.setFont(font);
        infoPanel = new FSInfoPanel(statusLabel, backupSetLabel, clientConfig);
        // Called once at startup and again after each backup finishes and after configuration
        // changes, keeping the usage figures current.
        infoPanel.updateUsage();

        getContentPane().add(toolBarPanel, BorderLayout.NORTH);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(infoPanel, BorderLayout.SOUTH);

        setJMenuBar (menuBar);
        // Packing after the menu bar and all content are added lets the frame size itself from
        // their preferred sizes.
        this.pack();
    }


    /**
     * Handler to process user interaction with the various Swing
     * GUI elements such as menu items, toolbar buttons, etc.
     *
     * @param evt The <code>ActionEvent</code> to process.
     */
    public void actionPerformed(ActionEvent evt) {
         // The branches are independent if statements rather than an else chain. Because each
         // widget field is a distinct object, one event matches at most one branch.
         Object source = evt.getSource();

        // File menu.
        if (source == exitMenuItem) {
            // The Exit menu takes the same path as closing the window: save through tidy_up, then
            // end the process.
            tidy_up();
            System.exit(0);
        }
        if (source == loadMenuItem) {
            loadBackupSet();
        }
        if (source == saveMenuItem) {
            // currentBackupSet is null until a set has been loaded or saved under a name, so the
            // first Save behaves like Save As.
            if (currentBackupSet != null) {
                try {
                    // Only the OK answer overwrites the named set; cancelling or closing the
                    // dialog leaves the file untouched.
                    if (JOptionPane.showInternalConfirmDialog(
                        getContentPane(),
                        "Overwrite backup set: " + currentBackupSet + "?",
                        null,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                        saveBackupSet(currentBackupSet);
                    }
                } catch (IOException e) {}
            } else {
                saveAsBackupSet();
            }
        }
        if (source == saveAsMenuItem) {
            saveAsBackupSet();
        }

        // Backup menu and toolbar button
        if (source == backupToServerButton || source == backupToServerMenuItem ||
            source == backupToMediaButton || source == backupToMediaMenuItem) {
            // Flag to differentiate between types of backup
            final int backupMode;   // 0 -> server, 1 -> media
            if (source == backupToServerButton || source == backupToServerMenuItem) {
                backupMode = 0;
            } else {
                backupMode = 1;
            }
            boolean cancelBackup = false;
            // Declared final and assigned on both branches so the anonymous worker below can
            // capture them, since a local used inside an anonymous class must be final.
            final String targetDir, passwd;
            if (backupMode == 1) {
                // For non-server backups, display directory selection
                // dialog to choose target directory
                final ArrayList dirElements = new ArrayList();
                // A single entry asks for one target directory, which getDirectory(0) returns
                // below. The true argument is the same require-password flag that the recovery
                // branch passes, so the dialog also asks for a password.
                dirElements.add("Directory to backup files to:");

                FSDirSelectDialog dirSelect = new FSDirSelectDialog(
                    this,
                    "Backup files",
                    dirElements,
                    true,
                    createImageIcon("cd_into_48_s.png"));
                // The directory and password are read before the return value is checked; when the
                // dialog was cancelled, they are simply never used.
                targetDir = dirSelect.getDirectory(0);
                passwd = dirSelect.getPassword();
                // Any return value other than CANCEL_OPTION lets the backup go ahead.
                if (dirSelect.getReturnValue() == JOptionPane.CANCEL_OPTION) {
                    // Cancel button clicked.
                    cancelBackup = true;
                }
            } else {
                targetDir = null;
                passwd = null;
            }
            if (!cancelBackup) {
                // Disabling the start controls stops a second manual backup being started from
                // these controls while this worker runs, and the same call enables the cancel
                // button.
                changeBackupButtons(false);
                // Index 2 is the Client log tab, so the user watches log output while the backup
                // runs.
                tabbedPane.setSelectedIndex(2);
                if (backupMode == 0) {
                    statusLabel.setText("Starting backup to server...");
                    // Only server backups lock the information panel; media backups leave it
                    // unlocked but still show the progress bar.
                    infoPanel.setLock(true);
                } else {
                    statusLabel.setText("Starting backup to local media...");
                }
                infoPanel.setProgressBar(true);
                // Statistics are reset before the worker is created, so the summary written in
                // finished counts only this run.
                fsEngine.resetBackupStats();

                backupWorker = new SwingWorker() {
                    FSLogHandler fh = null;
                    // Captured when the anonymous worker is constructed, just before start, and
                    // paired with the end time taken in finished for the summary.
                    Timestamp startTime = new Timestamp(System.currentTimeMillis());

                    // construct holds the long-running work: it opens a per-run log handler (flag
                    // true here, false for recoveries), resets the engine's status label and
                    // returns doBackup's result for finished to display.
                    public Object construct() {
                        // Create FSLogHandler for Logger
                        fh = FileStore.createLogHandler(
                            clientConfig.getProperty("logDirectory"), true);
                        // Reset backup engine status label
                        fsEngine.initialiseStatusLabel(1, 1);
                        // Do the backup
                        return fsEngine.doBackup(
                            backupMode,
                            targetDir,
                            passwd,
                            localFSTree);
                    }

                    public void finished() {
                        // Relies on fh having been set in construct. The handler's log file and
                        // the record table model are given to the summary writer together with the
                        // start and end times.
                        fsEngine.writeBackupSummary(
                            backupMode,
                            false,
                            startTime,
                            new Timestamp(System.currentTimeMillis()),
                            fh.getLogFile(),
                            logRecordTableModel);
                        // Removing and then closing the per-run handler stops the shared logger
                        // from writing later messages into this run's file.
                        logger.removeHandler(fh);
                        fh.close();

                        changeBackupButtons(true);
                        // get returns what construct returned, so the status label shows the
                        // string form of doBackup's result.
                        statusLabel.setText(get().toString());
                        infoPanel.setLastBackup();
                        infoPanel.setLock(false);
                        infoPanel.setProgressBar(false);
                        infoPanel.updateUsage();
                    }
                };
                backupWorker.start();
            }
        }

        // Backup cancel button
        if (source == cancelBackupButton) {
            statusLabel.setText("Cancelling backup...");
            // interrupt only signals the worker. The buttons and information panel are reset at
            // once here without waiting for the worker to stop.
            backupWorker.interrupt();
            changeBackupButtons(true);
            infoPanel.setLock(false);
            infoPanel.setProgressBar(false);
        }

        // Recovery menu and toolbar button
        if (source == recoverFromServerButton || source == recoverFromServerMenuItem ||
            source == recoverFromMediaButton || source == recoverFromMediaMenuItem) {
            final int recoveryMode;

            // Choose mode of this recovery:
            // 0 -> serverRecovery, 1 -> mediaRecovery
            if (source == recoverFromServerButton || source == recoverFromServerMenuItem) {
                recoveryMode = 0;
            } else {
                recoveryMode = 1;
            }

            // Display directory selection dialog
            final ArrayList dirElements = new ArrayList();
            // Media recovery asks for a source directory and a password in addition to the target,
            // while server recovery asks only for the target.
            boolean requirePassword = false;
            String icon = null;
            if (recoveryMode == 1) {
                dirElements.add("Directory to recover files from:");
                requirePassword = true;
                icon = "cd_out_48_s.png";
            } else {
                icon = "server_to_client_48_s.png";
            }
            dirElements.add("Directory to recover files to:");
            FSDirSelectDialog dirSelect = new FSDirSelectDialog(
                this,
                "Recover files",
                dirElements,
                requirePassword,
                createImageIcon(icon));
            final String sourceDir, targetDir, passwd;
            // Dialog entry indices depend on the mode. With media, entry 0 is the source and entry
            // 1 the target; with server, the only entry, 0, is the target.
            if (recoveryMode == 1) {
                sourceDir = dirSelect.getDirectory(0);
                targetDir = dirSelect.getDirectory(1);
                passwd = dirSelect.getPassword();
            } else {
                targetDir = dirSelect.getDirectory(0);
                sourceDir = null;
                passwd = null;
            }
            // If OK button clicked, start recovery worker thread
            if (dirSelect.getReturnValue() == JOptionPane.OK_OPTION) {
                changeRecoveryButtons(false);
                infoPanel.setProgressBar(true);
                // Only server recoveries lock the information panel, mirroring the backup branch.
                if (recoveryMode == 0) {
                    infoPanel.setLock(true);
                }
                tabbedPane.setSelectedIndex(2);
                statusLabel.setText("Starting recovery...");
                // Reset before the worker starts so the summary written in finished covers this
                // recovery alone.
                fsEngine.resetRecoveryStats();

                recoveryWorker = new SwingWorker() {
                    FSLogHandler fh = null;

                    public Object construct() {
                        // Create FSLogHandler for Logger
                        fh = FileStore.createLogHandler(
                            clientConfig.getProperty("logDirectory"), false);

                        return fsEngine.doRecovery(
                            recoveryMode,
                            targetDir, sourceDir, passwd,
                            serverFSTree);
                    }

                    public void finished() {
                        // No times or table model are passed to the recovery summary, unlike the
                        // backup summary above.
                        fsEngine.writeRecoverySummary();
                        logger.removeHandler(fh);
                        fh.close();

                        changeRecoveryButtons(true);
                        statusLabel.setText(get().toString());
                        infoPanel.setLock(false);
                        infoPanel.setProgressBar(false);
                    }
                };
                recoveryWorker.start();
            }
        }

        // Recovery cancel button
        if (source == cancelRecoveryButton) {
            statusLabel.setText("Cancelling recovery...");
            // Same pattern as the backup cancel: signal the worker, then reset the controls
            // immediately.
            recoveryWorker.interrupt();
            changeRecoveryButtons(true);
            infoPanel.setLock(false);
            infoPanel.setProgressBar(false);
        }

        // "Add drive" button to add filesystem roots for browsing (Windows only)
        if (source == addDriveButton) {
            JFileChooser chooser = new JFileChooser();
            chooser.setApproveButtonText("Add drive");
            chooser.setDialogTitle("Add drive");
            // Directories only, since addDrive checks the chosen path for a drive root or UNC
            // form.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            int returnVal = chooser.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // addDrive saves the configuration itself; the local tree is rebuilt only when it
                // reports that the path was added.
                if (addDrive(
                    chooser.getSelectedFile().getAbsolutePath(),
                    clientConfig)) {
                    // Drive added, so rebuild the local tree
                    localFSTree.reconfigureTree(clientConfig);
                }
            }
        }

        // "Remove drive" button to remove filesystem roots used for browsing (Windows only)
        if (source == removeDriveButton) {
            TreePath tp = localFSTree.getSelectionPath();
            // A path count of 2 means the selection is one level below the tree root, that is, one
            // of the root directory entries; the root itself and deeper nodes are ignored.
            if (tp != null && tp.getPathCount() == 2) {
                // rootDirs is a '|'-separated list. The loop rebuilds it without the entry whose
                // full path matches the selection, prefixing every kept token with '|'. For
                // example, 'C:\|D:\' with D:\ selected becomes '|C:\'. StringTokenizer skips the
                // empty leading token when this loop reads the list again.
                StringTokenizer rootDirs = new StringTokenizer(clientConfig.getProperty("rootDirs"), "|");
                StringBuffer newRootDirs = new StringBuffer();
                String nextToken = null;

                while (rootDirs.hasMoreTokens()) {
                    nextToken = rootDirs.nextToken();
                    // compareTo returning 0 means exact string equality, so an entry is removed
                    // only when it matches the tree's full path character for character.
                    if (nextToken.compareTo(FileSystemTree.getFullPath(tp)) != 0) {
                        newRootDirs.append("|");
                        newRootDirs.append(nextToken);
                    }
                }
                try {
                    // Saved at once so the removal persists across restarts, as additions do in
                    // addDrive.
                    clientConfig.setProperty("rootDirs", newRootDirs.toString());
                    clientConfig.saveConfiguration();
                } catch (ConfigException e) {}
                // Both trees are rebuilt from the updated configuration so neither keeps showing
                // the removed root.
                localFSTree.reconfigureTree(clientConfig);
                serverFSTree.reconfigureTree(clientConfig);
            }
        }

        // "Clear selection" button for the backup table
        if (source == clearBackupSelectionButton) {
            // These four select and clear branches delegate to the table models that back the two
            // directory tables.
            backupDirTableModel.clearAll();
        }

        // "Clear selection" button for the recovery table
        if (source == clearRecoverySelectionButton) {
            recoveryDirTableModel.clearAll();
        }

        // "Select all" button for the backup table
        if (source == selectAllBackupButton) {
            backupDirTableModel.selectAll();
        }

        // "Select all" button for the recovery table
        if (source == selectAllRecoveryButton) {
            recoveryDirTableModel.selectAll();
        }

        // Clear Log    
        if (source == clearLogMenuItem) {
            // Only the pane's document is emptied; the handler attached in the constructor keeps
            // appending new messages afterwards.
            logTextPane.setText(null);
        }

        // Configuration dialog
        if (source == configButton || source == configMenuItem) {
            // A new dialog is created on each open, so it starts from the current clientConfig
            // values.
            FSConfigDialog configDialog = new FSConfigDialog(this, clientConfig);
            // Reset modified flags in configuration dialog
            configDialog.resetModifiedFlags();

            // Pop up the configuration dialog
            configDialog.setVisible(true);
            // The flags are read right after setVisible(true), so this relies on the dialog
            // blocking until it closes, as a modal dialog does.
            if (configDialog.getModified()) {
                // Set properties in FileStoreEngine instance
                fsEngine.setProperties(configDialog.getConfig());

                // Reconfigure filesystem tree if host name changed
                if (configDialog.getHostNameModified()) {
                    // Both trees are rebuilt only when the host name changed; other edits leave
                    // the trees as they are.
                    localFSTree.reconfigureTree(clientConfig);
                    serverFSTree.reconfigureTree(clientConfig);
                }
                infoPanel.updateUsage();

                // Restart timer
                timerController.stop();
                // The old controller is stopped first. initialiseTimer then builds a fresh one and
                // starts it only if autoBackupEnabled is still true, so turning automatic backups
                // off in the dialog leaves no schedule running.
                initialiseTimer();
            }
        }

        // Set run time
        if (source == setRunTimeMenuItem) {
            // The dialog is given the configuration object to edit.
            SchedulingDialog schDialog = new SchedulingDialog(this, clientConfig);

            // Pop up the run time scheduling dialog
            schDialog.setVisible(true);
        }

        // Select backup sets dialog for scheduling
        if (source == selectBackupSetsMenuItem) {
            BackupSetDialog bsDialog = new BackupSetDialog(this, clientConfig);

            try {
                // If populateTableModel throws IOException, the dialog is never shown.
                bsDialog.populateTableModel();

                // Pop up backup sets selection dialog
                bsDialog.setVisible(true);
            } catch (IOException e) {}
        }

        // View log tab
        if (source == viewLogButton) {
            // Index 2 is the Client log tab, as set by the order of addTab calls in
            // initComponents.
            tabbedPane.setSelectedIndex(2);
        }

        // Online help
        if (source == helpMenuItem || source == helpButton || source == faqMenuItem) {
            String url = null;
            // The FAQ item opens the FAQ page; the help menu item and help button both open the
            // help index.
            if (source == faqMenuItem) {
                url = "http://www.backup-vendor.example/faq.html";
            } else {
                url = "http://www.backup-vendor.example/software_help/help_index.html";
            }
            try {
                // BasicService exists only when the program was launched through JNLP. In any
                // other launch, lookup throws UnavailableServiceException and the warning below is
                // logged.
                BasicService bs =
                    (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
                // Checked first because showDocument cannot reach a web page while the JNLP client
                // reports it is offline.
                if (bs.isOffline()) {
                    logger.warning("Software is running offline - cannot launch web page");
                } else {
                    // A false return from showDocument is turned into the same exception, so both
                    // failures end in one warning.
                    if (!bs.showDocument(new URL(url))) {
                        throw new UnavailableServiceException();
                    }
                }
            } catch (UnavailableServiceException ex) {
                logger.warning("Cannot launch default web browser");
            } catch (MalformedURLException e) {}
        }

        // About
        if (source == aboutMenuItem) {
            // Title, logo and company name all come from the configuration.
            new AboutDialog(this,
                "About " + clientConfig.getProperty("company") + " Online Backup System",
                clientConfig.getProperty("logo"),
                clientConfig.getProperty("company"), true);
        }

        // My documents button on browser (Windows/Mac OS X toolbar only)
        if (source == myDocumentsButton) {
            // Switching to the Backup tab first makes the expanded local tree visible; the other
            // three shortcut buttons follow the same pattern.
            tabbedPane.setSelectedIndex(0);
            localFSTree.autoExpand(
                FileSystemTree.DOCUMENTS);
        }

        // My Pictures button on browser (Windows/Mac OS X toolbar only)
        if (source == myPicturesButton) {
            tabbedPane.setSelectedIndex(0);
            localFSTree.autoExpand(
                FileSystemTree.PICTURES);
        }

        // My Music button on browser (Windows/Mac OS X toolbar only)
        if (source == myMusicButton) {
            tabbedPane.setSelectedIndex(0);
            localFSTree.autoExpand(
                FileSystemTree.MUSIC);
        }

        // My Videos button on browser (Windows/Mac OS X toolbar only)
        if (source == myVideosButton) {
            tabbedPane.setSelectedIndex(0);
            localFSTree.autoExpand(
                FileSystemTree.VIDEOS);
        }
    }
    

    /**
     * Clean up and ensure any system resources are closed/released.
     * Make particular note of the currently open log file.
     */
    final void tidy_up() {
        // Called from both the window-closing listener and the Exit menu, always just before
        // System.exit.
        logger.info("Shutting down " + clientConfig.getProperty("company") + " Online Backup System");        
        // Ensure records file is saved
        try {
            // Records are saved before the configuration, each in its own try block, so a failure
            // in one still lets the other run. Both catch Exception and only log, so shutdown
            // always continues.
            fsEngine.saveFSBackupRecords();
        } catch (Exception e) {
            logger.warning("Error saving backup records and errors to filesystem");
        }
        // Save possible configuration changes to disk
        try {
            clientConfig.saveConfiguration();
        } catch (Exception e) {
            logger.warning("Error saving client configuration");
        }
    }


    /**
     * Returns a resource from the JAR file using the <resources.filestore>
     * bundle specified for current locale.
     *
     * @param key Resource bundle key.
     * @return Value of resource.
     */
    public String getString(String key) {
        // Returns null when the key is missing, after logging it at severe level.
        String value = null;

        try {
            value = getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            logger.severe("Error loading application resource: " + key);
        }
        return value;
    }


    /**
     * Loads resource bundle specified on first call. Repeated requests
     * will return the cached <code>ResourceBundle</code>.
     *
     * @return <code>ResourceBundle</code> instance.
     */
    private ResourceBundle getResourceBundle() {
        // The bundle is cached in a field; if loading fails, it stays null and the next call tries
        // to load it again.
        if (bundle == null) {
            try {
                // The base name resources.filestore is looked up for the default locale on the
                // class path.
                bundle = ResourceBundle.getBundle("resources.filestore");
            } catch (MissingResourceException e) {
                logger.severe("Error loading application resource");
            }
        }
        return bundle;
    }


    /**
     * Returns an <code>ImageIcon</code> for the named image in the
     * resources image directory.
     *
     * @param filename File name of the image.
     * @return <code>ImageIcon</code> instance of image.
     */
    public ImageIcon createImageIcon(String filename) {
        // The leading slash makes getResource resolve from the class path root rather than from
        // this class's package.
        String path = "/resources/images/" + filename;
        return new ImageIcon(getClass().getResource(path));
    }


    /**
     * Changes status of backup buttons and menu items between
     * enabled and disabled states.
     *
     * @param state Button state (true for all enabled, else false).
     */
    final void changeBackupButtons(boolean state) {
        backupToServerButton.setEnabled(state);
        backupToServerMenuItem.setEnabled(state);
        backupToMediaButton.setEnabled(state);
        backupToMediaMenuItem.setEnabled(state);
        // The cancel button always takes the opposite state, so either the start controls or
        // cancel are usable, never both.
        cancelBackupButton.setEnabled(!state);
    }


    /**
     * Changes status of recovery buttons and menu items between
     * enabled and disabled states.
     *
     * @param status Button status (true for all enabled, else false).
     */
    final void changeRecoveryButtons(boolean status) {
        recoverFromServerButton.setEnabled(status);
        recoverFromServerMenuItem.setEnabled(status);
        recoverFromMediaButton.setEnabled(status);
        recoverFromMediaMenuItem.setEnabled(status);
        // Same pattern as changeBackupButtons, applied to the recovery controls.
        cancelRecoveryButton.setEnabled(!status);
    }


    /**
     * Creates client log file <code>JTextPane</code> with character styles.
     *
     * @return The created <code>JTextPane</code> instance.
     */
    private JTextPane createTextPane() {
        JTextPane tp = new JTextPane();
        // Read-only, so the pane's text changes only through code such as the log handler and the
        // Clear Log action.
        tp.setEditable(false);

        StyledDocument doc = tp.getStyledDocument();
        // def is the default style of the shared default StyleContext. regular derives from it,
        // and the font family and size set on def afterwards still reach regular and every style
        // below through that parent chain.
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style regular = doc.addStyle("regular", def);
        StyleConstants.setFontFamily(def, "Dialog");
        StyleConstants.setFontSize(def, 12);

        // The warning and severe styles inherit from regular and add only bold text and a colour.
        Style style = doc.addStyle("warning", regular);
        StyleConstants.setBold(style, true);
        StyleConstants.setForeground(style, new Color(255, 170, 0)); // orange

        style = doc.addStyle("severe", regular);
        StyleConstants.setBold(style, true);
        StyleConstants.setForeground(style, Color.RED);

        // Text inserted with an icon style is displayed as that icon, giving a 16-pixel marker per
        // level. Styles are looked up by name in the document, so renaming one here affects any
        // code that applies it by that name.
        style = doc.addStyle("ok_icon", regular);
        StyleConstants.setIcon(style, createImageIcon("check_16_p.png"));

        style = doc.addStyle("warning_icon", regular);
        StyleConstants.setIcon(style, createImageIcon("warning_16_p.png"));

        style = doc.addStyle("severe_icon", regular);
        StyleConstants.setIcon(style, createImageIcon("error_16_p.png"));

        return tp;
    }


    /**
     * Load a previously saved backup set.
     */
    private void loadBackupSet() {
        // Load backup set - see JFileChooser documentation
        JFileChooser chooser = new JFileChooser(clientConfig.getProperty("backupSetDirectory"));
        chooser.setApproveButtonText("Load");
        chooser.setDialogTitle("Load");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The backup-set filter and file view shape how the chooser lists and shows files in the
        // configured backupSetDirectory.
        chooser.addChoosableFileFilter(new BackupSetFilter());
        chooser.setFileView(new BackupSetFileView());

        int returnVal = chooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Only the bare file name is passed to the tree, so the directory part of the chosen
            // file is dropped.
            String fileName = chooser.getSelectedFile().getName();
            try {
                localFSTree.loadBackupSet(fileName);
                // The current set and its label change only after loadBackupSet succeeds; on
                // IOException, the previous set stays current.
                currentBackupSet = fileName;
                backupSetLabel.setText("Current backup set: " + currentBackupSet);
            } catch (IOException e) {}
        }
    }


    /**
     * Save currently selected backup set to a new file.
     */
    private void saveAsBackupSet() {
        // Save the current selection as backup set
        JFileChooser chooser = new JFileChooser(clientConfig.getProperty("backupSetDirectory"));
        chooser.setApproveButtonText("Save");
        chooser.setDialogTitle("Save As");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(new BackupSetFilter());
        chooser.setFileView(new BackupSetFileView());

        int returnVal = chooser.showSaveDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // As in loading, only the bare file name is kept; the directory part of the choice is
            // not passed on.
            String selectedName = chooser.getSelectedFile().getName();
            String backupSet = null;

            // Ensure backup set file name has .set extension
            String ext = BackupSetFilter.getExtension(selectedName);
            if (ext != null) {
                if (!ext.equals("set")) {
                    backupSet = selectedName + ".set";
                } else {
                    backupSet = selectedName;
                }
            } else {
                backupSet = selectedName + ".set";
            }

            try {
                // currentBackupSet and the label are updated only after the save succeeds, so a
                // failed save keeps the old name.
                saveBackupSet(backupSet);
                currentBackupSet = backupSet;
                backupSetLabel.setText("Current backup set: " + currentBackupSet);
            } catch (IOException e) {}
        }
    }


    /**
     * Method to actually save backup set on filesystem.
     *
     * @param backupSet Name of backup set to create on filesystem.
     */
    private void saveBackupSet(String backupSet) throws IOException {
        try {
            // On failure, a warning naming the set is logged and a fresh IOException is thrown,
            // which tells callers to skip updating currentBackupSet.
            localFSTree.saveBackupSet(backupSet);
        } catch (IOException e) {
            logger.warning("Error saving backup set: " + backupSet);
            throw new IOException();
        }
    }


    /**
     * Method to add drive to list of roots for filesystem browsing.
     * Adds file to current list of roots, returning true on success.
     * Called by addDriveButton.actionPerformed().
     *
     * @param f Path of drive or network location to add.
     * @param config <code>FileStoreConfig</code> instance.
     * @return True if file added successfully, else false.
     */
    public static boolean addDrive(String f, FileStoreConfig config) {
        String rootDirs = config.getProperty("rootDirs");
        boolean driveAdded = false;

        // A valid Windows drive
        if (f.length() == 3 && f.endsWith(":\\") && rootDirs.indexOf(f) == -1) {
            driveAdded = true;
        }
        // UNC path
        if (f.startsWith("\\\\") && rootDirs.indexOf(f) == -1) {
            driveAdded = true;
        }
        if (driveAdded) {
            // Appended with a '|' separator, so 'C:\' plus 'D:\' gives 'C:\|D:\', then saved at
            // once; a save failure is ignored and true is still returned.
            config.setProperty("rootDirs", rootDirs + "|" + f);
            try {
                config.saveConfiguration();
            } catch (ConfigException e) {}
        }
        // Paths that are neither a drive root nor a UNC path, or that are already listed, return
        // false with the configuration unchanged.
        return driveAdded;
    }


    /**
     * Get scheduling timer controller.
     *
     * @return The <code>FSTimerController</code> instance being used.
     */
    public FSTimerController getTimerController() {
        return timerController;
    }


    /**
     * Create an <code>FSTimerController</code> instance.
     */
    public void initialiseTimer() {
        // A fresh controller is built on every call, with a task bound to this window, so callers
        // stop the previous one first, as actionPerformed does.
        timerController = new FSTimerController(
            new AutomatedBackupTask(this), clientConfig);
        boolean backupEnabled =
            Boolean.valueOf(clientConfig.getProperty("autoBackupEnabled")).booleanValue();

        if (backupEnabled) {
            timerController.start();
        }
    }


    /** Class to implement an automated (timed) backup task. */
    static class AutomatedBackupTask extends TimerTask {
        /**
         * Held so the task can reach the window's buttons, labels, store and backupWorker field.
         */
        final FileStoreGUI gui;

        /**
         * Constructor for the AutomatedBackupTask.
         *
         * @param gui Handle to <code>FileStoreGUI</code> instance.
         */
        AutomatedBackupTask(FileStoreGUI gui) {
            this.gui = gui;
        }

        public void run() {
            // Widget changes are queued with invokeLater so they run on the Swing event thread
            // rather than on the thread running this task.
            Runnable doUpdateButtons = new Runnable() {
                public void run() {
                    gui.changeBackupButtons(false);
                    gui.statusLabel.setText("Running automated backup...");
                    gui.infoPanel.setLock(true);
                    gui.infoPanel.setProgressBar(true);
                }
            };
            // invokeLater only queues the update, and the worker is started right after, so the
            // button changes may take effect after the backup has begun.
            SwingUtilities.invokeLater(doUpdateButtons);

            // Run the actual backup
            gui.backupWorker = new SwingWorker() {
                public Object construct() {
                    // Unlike the manual backup path, no per-run log handler is opened and no
                    // statistics are reset here; the store's automated backup gets the record
                    // table model directly.
                    return gui.fs.runAutomatedBackup(true, gui.logRecordTableModel);
                }

                public void finished() {
                    // finished mirrors the manual backup's cleanup: re-enable buttons, show the
                    // result from get, and refresh the information panel.
                    gui.changeBackupButtons(true);
                    gui.statusLabel.setText(get().toString());
                    gui.infoPanel.setLastBackup();
                    gui.infoPanel.setLock(false);
                    gui.infoPanel.setProgressBar(false);
                    gui.infoPanel.updateUsage();
                }
            };
            // Storing the worker in gui.backupWorker means the cancel button interrupts this
            // automated run just like a manual one.
            gui.backupWorker.start();
        }
    }

}
