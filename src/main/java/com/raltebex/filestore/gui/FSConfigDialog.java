/*
 * Builds a modal dialog for editing a FileStoreConfig in place. The dialog has four pages (client,
 * server, security and log), and a CardLayout shows one page at a time, chosen by buttons down the
 * left side. The constructor loads each config property into a control. OK then runs
 * saveConfiguration, which copies the controls back and writes the config, while Cancel only
 * disposes the dialog. changeAuthenticationMechanism and changeControlState keep the enabled state
 * of dependent controls in line with the radio buttons and check boxes. Log recipients are held
 * twice, as list model entries and as the pipe-separated logRecipients string, and the two inner
 * listeners update both together. After the dialog closes, the owner reads the flags and the
 * config through the getters.
 */
package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.exceptions.ConfigException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own ActionListener for every plain button and radio button, as the ItemListener for
 * the two log check boxes, and as the ListSelectionListener for the recipients list. The add and
 * remove recipient buttons use the inner listener classes instead.
 */
public class FSConfigDialog extends JDialog implements ActionListener, ItemListener, ListSelectionListener{

  /**
   * The caller's own config object, not a copy. saveConfiguration edits it in place, so the caller
   * sees the changes through getConfig even when writing it out fails.
   */
  private FileStoreConfig config;
  private Font font;
  
  /**
   * title, configPanel, titlePanel, configElementsPanel and configElementButton are four-element
   * arrays indexed by page: 0 client, 1 server, 2 security, 3 log.
   */
  private JLabel title[], 
                 certPasswordLabel,
                 certLabel,
                 authLabel,
                 SMTPUserLabel,
                 SMTPPassLabel,
                 SMTPServerLabel,
                 recipientsLabel,
                 logFromLabel;
  
  private JComboBox archiveComboBox,
                    backupWarningComboBox;
  
  private JButton selectBackupSetDirButton,
                  selectWorkDirButton,
                  selectLogDirButton,
                  selectCertButton,
                  addRecipientButton,
                  removeRecipientButton;
  
  private JButton configElementButton[], ok, cancel;
                  
  private JList recipientsList;
  private DefaultListModel recipientsListModel;
  /**
   * Pipe-separated working copy of the log recipients, for example "a@x|b@y". It is seeded from
   * the config and changed only by the recipient listeners until OK writes it back, so Cancel
   * leaves the config's value untouched.
   */
  private String logRecipients;
  
  private JPanel buttonPanel, 
                 configPanel[],
                 titlePanel[],
                 configElementsPanel[],
                 configButtonPanel,
                 cardPanel;
  
  private CardLayout cardLayout;
  
  private JRadioButton passwordButton,
                       certificateButton;
  
  private JTextField hostNameTextField,
                     backupSetDirTextField, 
                     workDirTextField,
                     versionsTextField,
                     authTextField,
                     certTextField,
                     certPasswordTextField,
                     logDirTextField,
                     SMTPServerTextField,
                     logFromTextField,
                     SMTPUserTextField,
                     recipientTextField;
  
  private JPasswordField SMTPPasswordField;
  
  private JCheckBox localDirSizesCheckBox,
                    serverDirSizesCheckBox,
                    emailLogsCheckBox,
                    SMTPAuthenticationCheckBox,
                    emailSummaryCheckBox;
  
  private static Logger logger = Logger.getLogger("com.raltebex.filestore");
  
  /**
   * modified becomes true only after the config has been written successfully. hostNameModified
   * becomes true when OK is pressed with a host name different from the stored one, even if the
   * write then fails. Both stay set until resetModifiedFlags.
   */
  private boolean modified = false,
                  hostNameModified = false;

  /**
   * The owner must be a FileStoreGUI, because icons and combo box strings are fetched through
   * casts to it; any other Frame causes a ClassCastException here. Passing true to the superclass
   * makes the dialog modal, so showing it blocks the caller until OK or Cancel disposes it.
   */
  public FSConfigDialog(Frame owner, FileStoreConfig config) { 
    
    super(owner, "System configuration", true);
    
    this.config = config;
    
    font = new Font("Dialog", Font.PLAIN, 12);
    
    // Read once here because the recipient listeners edit this string rather than the config,
    // which keeps Cancel free of side effects.
    logRecipients = config.getProperty("logRecipients");
    
    // Configuration items are displayed in a panel of CardLayout,
    // which is flipped based on user selection of item.
    
    getContentPane().setLayout(new BorderLayout());
    
    cardPanel = new JPanel();
    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);
    cardPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    // The buttons selecting the viewable panel are displayed in a separate panel,
    // which is always present and is assigned to the WEST region of the BorderLayout    
    
    configButtonPanel = new JPanel();
    configButtonPanel.setLayout(new GridBagLayout());
    configButtonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    // This one constraints object is reused for every component on every page. GridBagLayout
    // copies the constraints when a component is added, so later changes don't move earlier
    // components. Each field keeps its last value, though, so every add must reset the gridwidth,
    // gridx and insets it depends on.
    GridBagConstraints c = new GridBagConstraints();
    c.fill =  GridBagConstraints.HORIZONTAL;
    
    // Create buttons representing system configuration items
    
    configElementButton = new JButton[4];
    // Creates the four page buttons. Each one reports to actionPerformed, which maps button i to
    // the card named by the string of i.
    for (int i=0; i<4; i++) {
      configElementButton[i] = new JButton();
      configElementButton[i].setVerticalTextPosition(AbstractButton.BOTTOM);
      configElementButton[i].setHorizontalTextPosition(AbstractButton.CENTER);
      configElementButton[i].addActionListener(this);
    }
    
    // Distribute buttons in the button panel (far left)
    
    c.gridx=0; c.gridy=0;
    configElementButton[0].setText("Client");
    configElementButton[0].setIcon(((FileStoreGUI)owner).createImageIcon("workstation1_48_s.png"));
    configElementButton[0].setToolTipText("Client settings");
    
    configButtonPanel.add(configElementButton[0], c);
    c.gridy=1;
    configElementButton[1].setText("Server");
    configElementButton[1].setIcon(((FileStoreGUI)owner).createImageIcon("server_48_s.png"));
    configElementButton[1].setToolTipText("Server settings");
    configButtonPanel.add(configElementButton[1], c);
    c.gridy=2;
    configElementButton[2].setText("Security");
    configElementButton[2].setIcon(((FileStoreGUI)owner).createImageIcon("id_card_48_s.png"));
    configElementButton[2].setToolTipText("Security settings");
    configButtonPanel.add(configElementButton[2], c);
    c.gridy=3;
    configElementButton[3].setText("Log");
    configElementButton[3].setIcon(((FileStoreGUI)owner).createImageIcon("scroll_48_s.png"));
    configElementButton[3].setToolTipText("Log settings");
    configButtonPanel.add(configElementButton[3], c);

    // The action buttons panel is present in every panel
    // and is assigned to the SOUTH of the BorderLayout
    
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(new JSeparator(), BorderLayout.NORTH);
    Box buttonBox = new Box(BoxLayout.X_AXIS);
    buttonBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    ok = new JButton("OK");
    ok.setFont(font);
    ok.setIcon(((FileStoreGUI)owner).createImageIcon("check_24_s.png"));
    ok.addActionListener(this);
    buttonBox.add(ok);
    
    cancel = new JButton("Cancel");
    cancel.setFont(font);
    cancel.setIcon(((FileStoreGUI)owner).createImageIcon("delete2_24_s.png"));
    cancel.addActionListener(this);
    buttonBox.add(cancel);
    
    buttonPanel.add(buttonBox, BorderLayout.EAST);
    
    // Create elements for viewable part of panel as follows:
    // GridBagLayout gives multiple elements in same gridy value the same 'row'
    // 'configPanel' serves to hold separate element panels
    // 'titlePanel' holds individual panel headings
    // 'configElementsPanel' holds the components of an individual panel
    
    title = new JLabel[4];
    configPanel = new JPanel[4];    
    titlePanel = new JPanel[4];    
    configElementsPanel = new JPanel[4];
    for (int i=0; i<4; i++) {
      // Each page's controls sit in their own grid, framed by an etched border and inner padding,
      // below a title panel that holds a heading and a separator.
      configElementsPanel[i] = new JPanel(new GridBagLayout());
      configElementsPanel[i].setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(),
                                       BorderFactory.createEmptyBorder(20, 10, 10, 10)));
      configPanel[i] = new JPanel(new BorderLayout());
      titlePanel[i] = new JPanel(new BorderLayout());
      title[i] = new JLabel();
    }
    
    // Configure client settings elements
    
    title[0] = new JLabel("Client settings");
    title[0].setFont(new Font("Dialog", Font.BOLD, 14));
    titlePanel[0].add(title[0], BorderLayout.NORTH);
    titlePanel[0].add(new JSeparator(), BorderLayout.SOUTH);
    JLabel hostNameLabel = new JLabel("Host name:");
    hostNameLabel.setFont(font);
    hostNameLabel.setToolTipText("The name of this computer as referred to by the server");
    // The client page grid has five columns. Labels sit in column 0, the host name spans columns
    // 1–2 (gridwidth 2), the directory fields span columns 1–3 (gridwidth 3), and the Select...
    // buttons sit in column 4.
    c.gridwidth = 1; c.gridx = 0; c.gridy = 0; 
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[0].add(hostNameLabel, c);
    hostNameTextField = new JTextField(config.getProperty("hostName"), 20);
    hostNameTextField.setFont(font);
    c.gridwidth = 2; c.gridx = 1;
    configElementsPanel[0].add(hostNameTextField, c);
    JLabel backupSetDirLabel = new JLabel("Backup set directory:");
    backupSetDirLabel.setFont(font);
    backupSetDirLabel.setToolTipText("Local directory in which defined backup sets will be stored");
    c.gridwidth = 1; c.gridx = 0; c.gridy = 1;
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[0].add(backupSetDirLabel, c);
    backupSetDirTextField = new JTextField(config.getProperty("backupSetDirectory"), 35);
    backupSetDirTextField.setFont(font);
    // Read-only, so the path can change only through the directory chooser in actionPerformed,
    // which writes an absolute path.
    backupSetDirTextField.setEditable(false);
    c.gridwidth = 3; c.gridx = 1;
    c.insets = new Insets(10, 0, 0, 20);
    configElementsPanel[0].add(backupSetDirTextField, c);
    selectBackupSetDirButton = new JButton("Select...");
    selectBackupSetDirButton.setFont(font);
    selectBackupSetDirButton.setIcon(((FileStoreGUI)owner).createImageIcon("folder_16_s.png"));
    selectBackupSetDirButton.addActionListener(this);
    c.gridwidth = 1; c.gridx = 4;
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[0].add(selectBackupSetDirButton, c);
    JLabel workDirLabel = new JLabel("Work directory:");
    workDirLabel.setFont(font);
    workDirLabel.setToolTipText("Specify a work directory for the application");
    c.gridx = 0; c.gridy = 2;
    c.insets = new Insets(10, 0, 20, 0);
    configElementsPanel[0].add(workDirLabel, c);
    workDirTextField = new JTextField(config.getProperty("workDirectory"), 35);
    workDirTextField.setFont(font);
    workDirTextField.setEditable(false);
    c.gridwidth = 3; c.gridx = 1;
    c.insets = new Insets(10, 0, 20, 20);
    configElementsPanel[0].add(workDirTextField, c);
    selectWorkDirButton = new JButton("Select...");
    selectWorkDirButton.setFont(font);
    selectWorkDirButton.setIcon(((FileStoreGUI)owner).createImageIcon("folder_16_s.png"));
    selectWorkDirButton.addActionListener(this);
    c.gridwidth = 1; c.gridx = 4;
    c.insets = new Insets(10, 0, 20, 0);
    configElementsPanel[0].add(selectWorkDirButton, c);
    localDirSizesCheckBox = new JCheckBox("Calculate local directory sizes", 
                                      Boolean.valueOf(config.getProperty("calcLocalDirSizes")).booleanValue());
    localDirSizesCheckBox.setFont(font);
    localDirSizesCheckBox.setToolTipText("Check this to calculate the sizes of all local directories in the Backup panel");
    c.gridx = 1; c.gridy = 3; 
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[0].add(localDirSizesCheckBox, c);
    
    // Configure server settings elements
    
    title[1].setText("Server settings");
    title[1].setFont(new Font("Dialog", Font.BOLD, 14));
    titlePanel[1].add(title[1], BorderLayout.NORTH);
    titlePanel[1].add(new JSeparator(), BorderLayout.SOUTH);
    JLabel archiveLabel = new JLabel("Days to keep deleted files/directories for:");
    archiveLabel.setFont(font);
    archiveLabel.setToolTipText("Specify how long locally deleted files and directories should be retained on the server");
    c.gridx = 0; c.gridy = 0; 
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[1].add(archiveLabel, c);
    archiveComboBox = new JComboBox();
    archiveComboBox.setFont(font);
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive0"));
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive1"));
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive2"));
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive3"));
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive4"));
    archiveComboBox.addItem(((FileStoreGUI)owner).getString("configuration.archive5"));
    // A non-editable JComboBox ignores setSelectedItem for a value that is not one of its items.
    // The first item added then stays selected, and that item's text is what saveConfiguration
    // stores.
    archiveComboBox.setSelectedItem(config.getProperty("archiveRetention"));
    c.gridx = 1; 
    c.insets = new Insets(0, 0, 20, 20);
    configElementsPanel[1].add(archiveComboBox, c);
    JLabel versionsLabel = new JLabel("Versions to keep:");
    versionsLabel.setFont(font);
    versionsLabel.setToolTipText("Specify how many versions of local files should be retained on the server");
    c.gridx = 2; c.gridy = 0;
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[1].add(versionsLabel, c);
    // Kept as free text, and saveConfiguration stores whatever is typed without checking it is a
    // number.
    versionsTextField = new JTextField(config.getProperty("versionsToKeep"), 4);
    versionsTextField.setFont(font);
    c.gridx = 3;
    configElementsPanel[1].add(versionsTextField, c);
    JLabel warningLabel = new JLabel("Time after which backup warning should be sent:");
    warningLabel.setFont(font);
    warningLabel.setToolTipText("Specify the delay following the last backup after which a warning email should be sent");
    c.gridx = 0; c.gridy = 1;
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[1].add(warningLabel, c);
    backupWarningComboBox = new JComboBox();
    backupWarningComboBox.setFont(font);
    backupWarningComboBox.addItem(((FileStoreGUI)owner).getString("configuration.lastBackup0"));
    backupWarningComboBox.addItem(((FileStoreGUI)owner).getString("configuration.lastBackup1"));
    backupWarningComboBox.addItem(((FileStoreGUI)owner).getString("configuration.lastBackup2"));
    backupWarningComboBox.addItem(((FileStoreGUI)owner).getString("configuration.lastBackup3"));
    backupWarningComboBox.setSelectedItem(config.getProperty("lastBackupWarning"));
    c.gridx = 1; 
    c.insets = new Insets(0, 0, 20, 20);
    configElementsPanel[1].add(backupWarningComboBox, c);  
    serverDirSizesCheckBox = new JCheckBox("Calculate server directory sizes", 
                                           Boolean.valueOf(config.getProperty("calcServerDirSizes")).booleanValue());
    serverDirSizesCheckBox.setFont(font);
    serverDirSizesCheckBox.setToolTipText("Check this to calculate the sizes of all server directories in the Recovery panel");
    c.gridx = 0; c.gridy = 2; 
    c.insets = new Insets(0, 0, 5, 0);
    configElementsPanel[1].add(serverDirSizesCheckBox, c);   

    // Configure security settings elements
    
    title[2].setText("Security settings");
    title[2].setFont(new Font("Dialog", Font.BOLD, 14));
    titlePanel[2].add(title[2], BorderLayout.NORTH);
    titlePanel[2].add(new JSeparator(), BorderLayout.SOUTH);
    JLabel authMechLabel = new JLabel("Authentication mechanism:");
    authMechLabel.setFont(font);
    c.gridx = 0; c.gridy = 0; 
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[2].add(authMechLabel, c);
    passwordButton = new JRadioButton("Password only");
    passwordButton.setFont(font);
    passwordButton.addActionListener(this);
    c.gridx = 1;
    configElementsPanel[2].add(passwordButton);
    certificateButton = new JRadioButton("Client certificate");
    certificateButton.setFont(font);
    certificateButton.addActionListener(this);
    c.gridx = 2;
    configElementsPanel[2].add(certificateButton);
    // The ButtonGroup makes the two radio buttons mutually exclusive, so saveConfiguration can
    // test passwordButton alone.
    ButtonGroup group = new ButtonGroup();
    group.add(passwordButton);
    group.add(certificateButton);
    // Only the exact value "password" selects password mode; any other stored value selects the
    // certificate button.
    if (config.getProperty("clientAuthMechanism").compareTo("password")==0)
      passwordButton.setSelected(true);
    else
      certificateButton.setSelected(true);
    authLabel = new JLabel("Authentication password:");
    authLabel.setFont(font);
    authLabel.setToolTipText("Authentication password supplied to you by "+config.getProperty("company"));
    c.gridx = 0; c.gridy = 1;
    c.insets = new Insets(20, 0, 0, 0);
    configElementsPanel[2].add(authLabel, c);
    // A JPasswordField held in a JTextField reference, so the value is masked on screen while
    // getText still reads it in saveConfiguration.
    authTextField = new JPasswordField(config.getProperty("clientAuthPassword"), 20);
    authTextField.setFont(font);
    c.gridx = 1; 
    configElementsPanel[2].add(authTextField, c);
    certLabel = new JLabel("Client certificate:");
    certLabel.setFont(font);
    certLabel.setToolTipText("Reference to the location of the client certificate supplied to you by "+config.getProperty("company"));
    c.gridx = 0; c.gridy = 2;
    configElementsPanel[2].add(certLabel, c);
    certTextField = new JTextField(config.getProperty("clientCertKeyStore"), 35);
    certTextField.setFont(font);
    certTextField.setEditable(false);
    c.gridwidth = 3; c.gridx = 1;
    c.insets = new Insets(20, 0, 0, 20);
    configElementsPanel[2].add(certTextField, c);
    selectCertButton = new JButton("Select...");
    selectCertButton.setFont(font);
    selectCertButton.setIcon(((FileStoreGUI)owner).createImageIcon("folder_16_s.png"));
    selectCertButton.addActionListener(this);
    c.gridwidth = 1; c.gridx = 4;
    c.insets = new Insets(20, 0, 0, 0);
    configElementsPanel[2].add(selectCertButton, c);
    certPasswordLabel = new JLabel("Certificate password:");
    certPasswordLabel.setFont(font);
    certPasswordLabel.setToolTipText("Client certificate password supplied to you by "+config.getProperty("company"));
    c.gridx = 0; c.gridy = 3;
    c.insets = new Insets(10, 0, 0, 0);
    configElementsPanel[2].add(certPasswordLabel, c);
    certPasswordTextField = new JPasswordField(config.getProperty("clientCertPassword"), 20);
    certPasswordTextField.setFont(font);
    c.gridx = 1; 
    configElementsPanel[2].add(certPasswordTextField, c);
    // Must run after every security control exists, because it enables or disables them all. It
    // matches the initial enabled state to the radio button chosen from the config.
    changeAuthenticationMechanism(certificateButton.isSelected());
    
    // Configure log settings elements
    
    title[3].setText("Log settings");
    title[3].setFont(new Font("Dialog", Font.BOLD, 14));
    titlePanel[3].add(title[3], BorderLayout.NORTH);
    titlePanel[3].add(new JSeparator(), BorderLayout.SOUTH);
    JLabel logDirLabel = new JLabel("Log directory:");
    logDirLabel.setFont(font);
    logDirLabel.setToolTipText("Local directory into which logs and system configuration will be written");
    c.gridwidth = 1; c.gridx = 0; c.gridy = 0;
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[3].add(logDirLabel, c);
    logDirTextField = new JTextField(config.getProperty("logDirectory"), 35);
    logDirTextField.setFont(font);
    logDirTextField.setEditable(false);
    c.gridwidth = 3; c.gridx = 1;
    c.insets = new Insets(0, 0, 20, 20);
    configElementsPanel[3].add(logDirTextField, c);
    selectLogDirButton = new JButton("Select...");
    selectLogDirButton.setFont(font);
    selectLogDirButton.setIcon(((FileStoreGUI)owner).createImageIcon("folder_16_s.png"));
    selectLogDirButton.addActionListener(this);
    c.gridwidth = 1; c.gridx = 4;
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[3].add(selectLogDirButton, c);
    emailLogsCheckBox = new JCheckBox("Email client logs", 
                                      Boolean.valueOf(config.getProperty("mailClientLogs")).booleanValue());
    emailLogsCheckBox.setFont(font);
    emailLogsCheckBox.setToolTipText("Check this box to email client log following an automated backup run");
    // The listener is attached after the box is built with its initial state, so no item event
    // fires during construction. The initial enabling is done once at the end of the constructor
    // instead.
    emailLogsCheckBox.addItemListener(this);
    c.gridx = 1; c.gridy = 1;
    c.insets = new Insets(0, 0, 5, 0);
    configElementsPanel[3].add(emailLogsCheckBox, c);
    recipientsLabel = new JLabel("Recipients:");
    recipientsLabel.setFont(font);
    recipientsLabel.setToolTipText("Add email recipients of client log to this list");
    c.gridx = 0; c.gridy = 2;
    configElementsPanel[3].add(recipientsLabel, c); 
    recipientsListModel = new DefaultListModel();
    // Fills the list model from the config, so it must run after the model is created and before
    // the JList is built on it.
    populateListModel();
    recipientsList = new JList(recipientsListModel);
    recipientsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    recipientsList.setVisibleRowCount(3);
    // The prototype value fixes the cell width, and with three visible rows it sets the list's
    // preferred size regardless of its contents.
    recipientsList.setPrototypeCellValue("firstname.lastname@company.co.uk");  
    recipientsList.addListSelectionListener(this);
    JScrollPane listScrollPane = new JScrollPane(recipientsList,
                                                 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    c.gridwidth = 4; c.gridx = 1;
    configElementsPanel[3].add(listScrollPane, c); 
    addRecipientButton = new JButton("Add");
    addRecipientButton.setFont(font);
    addRecipientButton.setIcon(((FileStoreGUI)owner).createImageIcon("add2_16_s.png")); 
    // Starts disabled; the shared AddRecipientListener enables it once text is typed into the
    // recipient field and disables it again when the field becomes empty.
    addRecipientButton.setEnabled(false);
    // One listener object serves both as the Add button's click handler and as the recipient
    // field's document listener, and it drives the button's enabled state.
    AddRecipientListener addRecipientListener = new AddRecipientListener(addRecipientButton);
    addRecipientButton.addActionListener(addRecipientListener);
    c.gridwidth = 1; c.gridx = 3; c.gridy = 3;
    c.insets = new Insets(0, 0, 20, 0);
    configElementsPanel[3].add(addRecipientButton, c); 
    recipientTextField = new JTextField("", 35);
    recipientTextField.setFont(font);
    recipientTextField.getDocument().addDocumentListener(addRecipientListener);
    c.gridwidth = 2; c.gridx = 1;
    configElementsPanel[3].add(recipientTextField, c);
    removeRecipientButton = new JButton("Remove");
    removeRecipientButton.setFont(font);
    removeRecipientButton.setIcon(((FileStoreGUI)owner).createImageIcon("delete2_16_s.png")); 
    // Enabled by valueChanged only while a list entry is selected. RemoveRecipientListener relies
    // on that selection being present.
    removeRecipientButton.setEnabled(false);
    removeRecipientButton.addActionListener(new RemoveRecipientListener());
    c.gridwidth = 1; c.gridx = 4;
    configElementsPanel[3].add(removeRecipientButton, c); 
    SMTPServerLabel = new JLabel("Outgoing mail server (SMTP):");
    SMTPServerLabel.setFont(font);
    SMTPServerLabel.setToolTipText("The name of your outgoing SMTP server");
    c.gridx = 0; c.gridy = 4;
    c.insets = new Insets(0, 0, 5, 0);
    configElementsPanel[3].add(SMTPServerLabel, c);
    SMTPServerTextField = new JTextField(config.getProperty("SMTPServer"), 35);
    SMTPServerTextField.setFont(font);   
    c.gridwidth = 3; c.gridx = 1;
    configElementsPanel[3].add(SMTPServerTextField, c);
    logFromLabel = new JLabel("Email sender:");
    logFromLabel.setFont(font);
    logFromLabel.setToolTipText("The email address from which the log is to be sent");
    c.gridwidth = 1; c.gridx = 0; c.gridy = 5; 
    configElementsPanel[3].add(logFromLabel, c);
    logFromTextField = new JTextField(config.getProperty("logFrom"), 35);
    logFromTextField.setFont(font);
    c.gridwidth = 3; c.gridx = 1;
    configElementsPanel[3].add(logFromTextField, c);
    SMTPAuthenticationCheckBox = new JCheckBox("Requires authentication", 
                                               Boolean.valueOf(config.getProperty("SMTPAuthentication")).booleanValue());
    SMTPAuthenticationCheckBox.setFont(font);
    SMTPAuthenticationCheckBox.setToolTipText("Check this box if your SMTP server requires user authentication");
    SMTPAuthenticationCheckBox.addItemListener(this);
    c.gridwidth = 1; c.gridx = 1; c.gridy = 6;
    configElementsPanel[3].add(SMTPAuthenticationCheckBox, c);
    SMTPUserLabel = new JLabel("Username:");
    SMTPUserLabel.setFont(font);
    c.gridx = 0; c.gridy = 7; 
    configElementsPanel[3].add(SMTPUserLabel, c);
    SMTPUserTextField = new JTextField(config.getProperty("SMTPUsername"), 20);
    SMTPUserTextField.setFont(font);
    c.gridwidth = 2; c.gridx = 1;
    configElementsPanel[3].add(SMTPUserTextField, c);
    SMTPPassLabel = new JLabel("Password:");
    SMTPPassLabel.setFont(font);
    c.gridwidth = 1; c.gridx = 0; c.gridy = 8; 
    configElementsPanel[3].add(SMTPPassLabel, c);
    SMTPPasswordField = new JPasswordField(config.getProperty("SMTPPassword"), 20);
    SMTPPasswordField.setFont(font);
    c.gridwidth = 2; c.gridx = 1;
    configElementsPanel[3].add(SMTPPasswordField, c);  
    
    // Enable controls based on configuration
    
    changeControlState(emailLogsCheckBox);
    
    // Put the finishing touches on the panel
        
    for (int i=0; i<4; i++) {
      configPanel[i].add(titlePanel[i], BorderLayout.NORTH);
      configPanel[i].add(configElementsPanel[i], BorderLayout.CENTER);
    }
    
    // Put the panel elements into the card panel
    
    for (int i=0; i<4; i++) {
      // The card names "0" to "3" must match the names used by the page buttons in
      // actionPerformed.
      cardPanel.add(configPanel[i], Integer.toString(i));
    }
    
    // Lay out the dialog
    
    getContentPane().add(configButtonPanel, BorderLayout.WEST);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    
    // Make the OK button the default button
    
    getRootPane().setDefaultButton(ok);   
    
    // Size the window
    
    pack();
    setResizable(false);
  }
  
  /**
   * Copies every setting control back into the config, then asks the config to write itself. If a
   * ConfigException occurs, it only logs a warning: the in-memory config keeps the new values,
   * modified stays false, and the caller still closes the dialog.
   */
  private void saveConfiguration() {
    
    // Copy the control values into the configuration
    
    if (config.getProperty("hostName").compareTo(hostNameTextField.getText()) != 0)
      hostNameModified = true;
    // The comparison above must run before this overwrite, or the host name change could never be
    // detected.
    config.setProperty("hostName", hostNameTextField.getText());
    config.setProperty("backupSetDirectory", backupSetDirTextField.getText());
    config.setProperty("workDirectory", workDirTextField.getText());
    config.setProperty("calcLocalDirSizes", Boolean.toString(localDirSizesCheckBox.isSelected()));
    config.setProperty("versionsToKeep",versionsTextField.getText());  
    config.setProperty("archiveRetention", (String) archiveComboBox.getSelectedItem());
    config.setProperty("lastBackupWarning", (String) backupWarningComboBox.getSelectedItem());  
    config.setProperty("calcServerDirSizes", Boolean.toString(serverDirSizesCheckBox.isSelected())); 
    // Stores only "password" or "certificate", which the constructor reads back by testing for
    // "password".
    if (passwordButton.isSelected())
      config.setProperty("clientAuthMechanism", "password");
    else
      config.setProperty("clientAuthMechanism", "certificate");
    // Values from disabled fields are saved too, so switching the mechanism keeps both the
    // password and the certificate settings.
    config.setProperty("clientAuthPassword", authTextField.getText());
    config.setProperty("clientCertKeyStore", certTextField.getText());
    config.setProperty("clientCertPassword", certPasswordTextField.getText()); 
    config.setProperty("logDirectory", logDirTextField.getText());
    config.setProperty("mailClientLogs", Boolean.toString(emailLogsCheckBox.isSelected()));
    // Stores the edited pipe-separated string, not the list model. The stored order is the order
    // recipients were added, which can differ from the order shown in the list.
    config.setProperty("logRecipients", logRecipients);
    config.setProperty("SMTPServer", SMTPServerTextField.getText());
    config.setProperty("logFrom", logFromTextField.getText());
    config.setProperty("SMTPAuthentication", Boolean.toString(SMTPAuthenticationCheckBox.isSelected()));
    config.setProperty("SMTPUsername", SMTPUserTextField.getText());
    // getPassword returns a char array, which is turned into a String to be stored as a property.
    config.setProperty("SMTPPassword", String.valueOf(SMTPPasswordField.getPassword()));

    // Save the configuration  

    try {

      // Only a write that returns without exception marks the dialog as having saved changes.
      config.saveConfiguration();     
      modified = true;
      logger.info("Client configuration saved");
      
    } catch (ConfigException e) {
      
      logger.warning("Error saving client configuration");
      
    }  
    
  }
 
  /**
   * Each source is tested in its own if, so one event can run only the branch for its own
   * component. OK saves and then disposes whether or not the write succeeded, while Cancel
   * disposes without touching the config.
   */
  public void actionPerformed(ActionEvent evt) {
    
    Object source = evt.getSource();
    
    // Handle the OK button
    
    if (source == ok) {
      // Save the configuration
      saveConfiguration();
      
      // Exit dialog
      
      dispose();   
    } 
    
    // Handle the CANCEL button
    
    if (source == cancel)
      dispose();
    
    // Handle the other buttons
    
    for (int i = 0; i < 4; i++) {
        // Shows the card whose name is this button's index, matching the names given when the
        // cards were added.
        if (source == configElementButton[i])
          cardLayout.show(cardPanel, Integer.toString(i));  
    } 
    
    if (source == selectBackupSetDirButton) {
      // Each chooser runs modally over this dialog, and only an approved selection replaces the
      // field's text, so cancelling the chooser keeps the old path.
      JFileChooser chooser = new JFileChooser();
      chooser.setApproveButtonText("Select");
      chooser.setDialogTitle("Select");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
        backupSetDirTextField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
    
    if (source == selectWorkDirButton) {
      JFileChooser chooser = new JFileChooser();
      chooser.setApproveButtonText("Select");
      chooser.setDialogTitle("Select");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
        workDirTextField.setText(chooser.getSelectedFile().getAbsolutePath());
    } 
    
    if (source == selectLogDirButton) {
      JFileChooser chooser = new JFileChooser();
      chooser.setApproveButtonText("Select");
      chooser.setDialogTitle("Select");
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
        logDirTextField.setText(chooser.getSelectedFile().getAbsolutePath());
    } 
    
    if (source == selectCertButton) {
      JFileChooser chooser = new JFileChooser();
      chooser.setApproveButtonText("Select");
      chooser.setDialogTitle("Select");
      // Unlike the three directory choosers, this one selects a single file, the certificate key
      // store.
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
        certTextField.setText(chooser.getSelectedFile().getAbsolutePath());
    } 
    
    // Passes true only when the certificate button fired, so selecting the password button turns
    // certificate mode off.
    if (source == certificateButton || source == passwordButton)
        changeAuthenticationMechanism((source == certificateButton));
       
  }
  
  /**
   * Enables exactly one side: the authentication password when certEnabled is false, or the
   * certificate path, its Select button and its password when it is true. It also runs from the
   * constructor to set up the initial state.
   */
  public void changeAuthenticationMechanism(boolean certEnabled) {
    
    authLabel.setEnabled(!certEnabled);
    authTextField.setEnabled(!certEnabled);
    certLabel.setEnabled(certEnabled);
    certTextField.setEnabled(certEnabled);
    selectCertButton.setEnabled(certEnabled);
    certPasswordLabel.setEnabled(certEnabled);
    certPasswordTextField.setEnabled(certEnabled);
    
  }
  
  public void itemStateChanged(ItemEvent evt) {

    changeControlState(evt.getItemSelectable());
    
  }   
  
  /**
   * source decides which rules apply. The email logs box controls the whole recipient and mail
   * group. The SMTP box controls only the username and password, which need both boxes checked to
   * be enabled.
   */
  private void changeControlState(Object source) {
    
    boolean emailLogsSelected = emailLogsCheckBox.isSelected();
    boolean smtpAuthSelected = SMTPAuthenticationCheckBox.isSelected();
    
    if (source == emailLogsCheckBox) {
      
      recipientsLabel.setEnabled(emailLogsSelected);
      recipientsList.setEnabled(emailLogsSelected);
      recipientTextField.setEnabled(emailLogsSelected);
      SMTPServerLabel.setEnabled(emailLogsSelected);
      SMTPServerTextField.setEnabled(emailLogsSelected);
      logFromLabel.setEnabled(emailLogsSelected);
      logFromTextField.setEnabled(emailLogsSelected);
      SMTPAuthenticationCheckBox.setEnabled(emailLogsSelected);
      
      // Turning emailing off also clears the list selection, which fires valueChanged and keeps
      // the Remove button off. Turning it back on does not re-enable Add until text is typed into
      // the recipient field.
      if (!emailLogsSelected) {
        addRecipientButton.setEnabled(false);
        removeRecipientButton.setEnabled(false);
        recipientsList.clearSelection();
        SMTPUserLabel.setEnabled(false);
        SMTPUserTextField.setEnabled(false);
        SMTPPassLabel.setEnabled(false);
        SMTPPasswordField.setEnabled(false);
      } else {
        SMTPUserLabel.setEnabled(smtpAuthSelected);
        SMTPUserTextField.setEnabled(smtpAuthSelected);
        SMTPPassLabel.setEnabled(smtpAuthSelected);
        SMTPPasswordField.setEnabled(smtpAuthSelected);
      }
      
    }
    
    // This branch runs only while the SMTP box is enabled, which needs emailing to be on, so the
    // email logs box's own state is left untouched here.
    if (source == SMTPAuthenticationCheckBox) {
      
      SMTPUserLabel.setEnabled(smtpAuthSelected);
      SMTPUserTextField.setEnabled(smtpAuthSelected);
      SMTPPassLabel.setEnabled(smtpAuthSelected);
      SMTPPasswordField.setEnabled(smtpAuthSelected);
      
    }
    
  }
  
  /**
   * Splits the stored recipient string on '|'. StringTokenizer skips empty tokens, so "|a|c" and
   * "a||c" both give the entries a and c in order; duplicate entries are kept.
   */
  private void populateListModel() {

    StringTokenizer recipients = new StringTokenizer(config.getProperty("logRecipients"), "|");
    
    while(recipients.hasMoreTokens()) {    
      recipientsListModel.addElement(recipients.nextToken());
    }
  }
  
  /**
   * Ignores the intermediate events of a drag. Once the selection settles, Remove is enabled only
   * if some entry is selected (index not -1).
   */
  public void valueChanged(ListSelectionEvent e) {
    
    if (!e.getValueIsAdjusting()) {
      if (recipientsList.getSelectedIndex() == -1)
        removeRecipientButton.setEnabled(false);
      else
        removeRecipientButton.setEnabled(true);
    }

  }
  
  /**
   * Lets the owner clear both flags, for example before showing the same dialog again, since
   * neither is reset anywhere else.
   */
  public void resetModifiedFlags() {
    
    modified = false;
    hostNameModified = false;
    
  }
    
  public boolean getModified() {
    
    return modified;
    
  }
  
  public boolean getHostNameModified() {
  
    return hostNameModified;
    
  }
  
  public FileStoreConfig getConfig() {
    
    return config;
    
  }
  
  /**
   * Removes the selected entry from both the list model and logRecipients. It requires a
   * selection, which the Remove button's enabled state ensures, because the selected value is
   * compared against each token.
   */
  class RemoveRecipientListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      StringTokenizer recipients = new StringTokenizer(logRecipients, "|");
      StringBuffer newRecipients = new StringBuffer();
      while(recipients.hasMoreTokens()) {    
        String nextToken = recipients.nextToken();
        // Every token equal to the selected value is dropped from the string, while the model
        // loses only the one selected entry. Each kept token is written with a leading separator,
        // so removing "b" from "a|b|c" gives "|a|c", which populateListModel still reads as a and
        // c.
        if (nextToken.compareTo((String)recipientsList.getSelectedValue()) != 0) {
          newRecipients.append("|");
          newRecipients.append(nextToken);
        }
      }
      logRecipients = newRecipients.toString();
      int index = recipientsList.getSelectedIndex();
      recipientsListModel.remove(index);
      int size = recipientsListModel.getSize();
      if (size == 0)
        removeRecipientButton.setEnabled(false);
      else { 
        // Keeps a selection after removal. For example, with three entries, removing index 2
        // leaves two, so the selection moves to index 1; removing index 0 selects the entry that
        // moved into index 0.
        if (index == recipientsListModel.getSize())
          index--;
        recipientsList.setSelectedIndex(index);
        recipientsList.ensureIndexIsVisible(index);
      }
    }
    
  }
  
  /**
   * Adds the typed address when Add is clicked. Its document callbacks enable the Add button when
   * text is inserted and disable it when the field becomes empty.
   */
  class AddRecipientListener implements ActionListener, DocumentListener {
    private boolean alreadyEnabled = false;
    private JButton button;

    public AddRecipientListener(JButton button) {
      this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
      String name = recipientTextField.getText();
      // Rejects an empty entry or one already in the model (exact, case-sensitive equals),
      // returning focus to the field with its text selected so it can be retyped.
      if ((name.equals("")) || (alreadyInList(name))) {
        recipientTextField.requestFocusInWindow();
        recipientTextField.selectAll();
      } else {
        int index = recipientsList.getSelectedIndex();
        // Inserts just below the current selection, or at the top when nothing is selected. For
        // example, with index 1 selected, the new entry goes to index 2.
        if (index == -1)
          index = 0;
        else 
          index++;
        recipientsListModel.insertElementAt(recipientTextField.getText(), index);
        // The string always gets the new address at its end, whatever its list position. An empty
        // string takes the address alone, so no leading separator is added.
        if (logRecipients.length() == 0)
          logRecipients = recipientTextField.getText();
        else
          logRecipients =new StringBuffer(logRecipients).append("|").append(recipientTextField.getText()).toString();
        recipientTextField.requestFocusInWindow();
        // Clearing the field fires removeUpdate on an empty document, which turns the Add button
        // off until more text is typed.
        recipientTextField.setText("");
        // Selecting the new entry fires valueChanged, which enables the Remove button.
        recipientsList.setSelectedIndex(index);
        recipientsList.ensureIndexIsVisible(index);
      }
    }

    protected boolean alreadyInList(String name) {
      return recipientsListModel.contains(name);
    }

    /**
     * Any inserted text makes the field non-empty, so the Add button can be turned on without
     * checking the length.
     */
    public void insertUpdate(DocumentEvent e) {
      enableButton();
    }

    /**
     * After a deletion the field may be empty, in which case the Add button is turned off.
     */
    public void removeUpdate(DocumentEvent e) {
      handleEmptyTextField(e);
    }

    /**
     * Attribute changes go through the same empty check, and the button is enabled only when text
     * remains.
     */
    public void changedUpdate(DocumentEvent e) {
      if (!handleEmptyTextField(e))
        enableButton();
    }

    /**
     * Turns the button on unless alreadyEnabled is set; the flag is cleared whenever the field
     * empties.
     */
    private void enableButton() {
      if (!alreadyEnabled) {
        button.setEnabled(true);
      }
    }

    /**
     * Returns true, after disabling the button and clearing alreadyEnabled, when the document has
     * no characters; otherwise it returns false and changes nothing.
     */
    private boolean handleEmptyTextField(DocumentEvent e) {
      if (e.getDocument().getLength() <= 0) {
        button.setEnabled(false);
        alreadyEnabled = false;
        return true;
      }
      return false;
    }
  }
  
}
