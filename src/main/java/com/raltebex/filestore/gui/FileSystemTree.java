package com.raltebex.filestore.gui;

import com.raltebex.filestore.client.FileStoreConfig;
import com.raltebex.filestore.client.HttpTransaction;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.generic.SwingWorker;
import com.raltebex.filestore.util.DirTree;
import com.raltebex.filestore.util.FileComparator;
import com.raltebex.filestore.util.FileList;
import com.raltebex.filestore.util.FileProperties;

import java.awt.Component;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Manages the file system view
 *
 */

public class FileSystemTree extends JTree implements TreeExpansionListener, TreeSelectionListener {
    
    private FileSystemNode rootNode;
    private DefaultTreeModel treeModel;
    private FSDirTableModel tableModel;
    private FileStoreConfig config;
    private SortedSet selectionStates;
    private SwingWorker localWorker = null;
    private SwingWorker serverWorker = null;
    private String httpServerAddress;
    private int mode;
    private boolean isMacClient;
    private boolean isLocal;
    private boolean isWindowsClient;
    private static Logger logger = Logger.getLogger("com.raltebex.filestore");
    
    public static int DOCUMENTS = 0;
    public static int PICTURES = 1;
    public static int MUSIC = 2;
    public static int VIDEOS = 3;
    
    /** Constructor
     *
     * @param  c          the configuration
     * @param  tm         the directory model which is used to hold directory and
     *                    sub directory information in the bottom panel
     * @param  isLocal    true if this tree is for the local file system
     */
    public FileSystemTree(FileStoreConfig c, FSDirTableModel tm, boolean isLocal) {
	
	this.config = c;
        this.httpServerAddress = config.getProperty("serverName");
        isWindowsClient = config.getProperty("clientOS").startsWith("Windows");
        isMacClient = config.getProperty("clientOS").startsWith("Mac");

	tableModel = tm;
        this.isLocal = isLocal;

        selectionStates = Collections.synchronizedSortedSet(new TreeSet(new FileComparator()));

	initialiseTree();
        setEditable(false);
        getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
        setShowsRootHandles(true);

        // Register listener for expand and select tree nodes
        this.addTreeExpansionListener(this);
        this.addTreeSelectionListener(this);

        this.setCellRenderer(new CellRenderer(this, isLocal, isWindowsClient));
        
    }
    
    /**
     * Initialise the tree model and add the host as the root node
     */

    private void initialiseTree() {
        
        rootNode = new FileSystemNode(new FileProperties(config.getProperty("hostName"), 0L),
                                      new FSSelectionState(FSSelectionState.NOT_SELECTED));
        treeModel = new DefaultTreeModel(rootNode);
        
        // Pass the tree model to the table model
        if (tableModel != null) {
            tableModel.setTreeModel(treeModel);
        }
        
        setModel(treeModel);

        if (rootNode.getChildCount() == 0) {
	    addNullNode(rootNode);
        }
    }
    
    /** Reset the root node from the configuration and reload the tree
     *
     * @param p the new properties (not used)
     */
    
    public void reconfigureTree(Properties p) {

        rootNode.setFileProperties(new FileProperties(config.getProperty("hostName"), 0L));
        treeModel.reload(rootNode);
        fireTreeExpanded(new TreePath(rootNode.getPath()));

    }
    
    /** Add a directory or file to the tree model and make visible
     *
     * @param parent       the parent node where the child node should be added
     * @param childObject  the object to insert
     * @param index        insert before this index value
     * @param selectionState the selection state to to assigned to the new node
     * @return the newly inserted node
     */

    public FileSystemNode addObject(FileSystemNode parent, Object childObject, int index, int selectionState) {
        
        FileSystemNode childNode = new FileSystemNode((FileProperties)childObject, new FSSelectionState(selectionState));
                        
        if (parent == null) {
            parent = rootNode;
        }
        
	treeModel.insertNodeInto(childNode, parent, index);
        
        return childNode;

    }

    /** Add a new null node to the tree model so that nodes of a new directory
     *  are identified as requiring to be expanded
     *
     * @param parent the parent node where the child should be added
     */

    public void addNullNode(FileSystemNode parent) {
        
        // Add null node to ensure that the directory is identified as something
        // that can be expanded

        FileSystemNode nullNode = new FileSystemNode(new FileProperties(),
                                                     new FSSelectionState(FSSelectionState.UNDEFINED),
                                                     true);

        if (parent == null) {
            parent = rootNode;
        }
        
	treeModel.insertNodeInto(nullNode, parent, 0);

    }

    /** Refresh the information in a tree node from the file system
    *
    * @param  tp  the tree path identifying the tree node to reload
    */

    private void reloadNode(TreePath tp) {
        
        ArrayList nodeContent = null;      // Holds file and directory listing for node to be reloaded
        FileList dirList = null;
        FileList fileList = null;
        FileProperties fp = null;
        FileSystemNode childNode = null;
	FileSystemNode existingNode = null;
        FileSystemNode node = (FileSystemNode)tp.getLastPathComponent();
        
        if (getIsLocal()) {
            if (tp.getPathCount() == 1) {
                nodeContent = getRootDirectories();
            } else {
                nodeContent = getLocalDir(tp);
            }
        } else {
            try {
                nodeContent = getRemoteDir(tp);
            } catch (RecoverableException e) {
                // A failed request leaves the node as it is
                return;
            }
        }

	// If nodeContent == null then assume that the directory has been removed and
        // remove all child nodes and make this node non expandable
        
	if (nodeContent == null) {
            node.removeAllChildren();
	    addNullNode(node);
	    collapsePath(tp);
	} else {
	    dirList = (FileList)nodeContent.get(0);
	    fileList = (FileList)nodeContent.get(1);

	    if ((dirList.size() == 0) && (fileList.size() == 0)) {
		collapsePath(tp);
	    } else {
		try {
                    if (dirList.size() != 0) {
                        Collections.sort(dirList, new FileComparator());
                    }
                    
                    if (fileList.size() != 0) {
                        Collections.sort(fileList, new FileComparator());
                    }

		} catch (ClassCastException e) {}
	        
		// Update existing node if the file or directory already exists
	        // or create a new node
	        
		ArrayList nodesToAdd = new ArrayList();
		ArrayList nodesToRemove = new ArrayList();
	        
		// Add all children to remove list
	        
		for (Enumeration e = node.children(); e.hasMoreElements() ;) {
		    nodesToRemove.add(e.nextElement());
		}
	        
		// Process list of directories
	        
		Iterator i = dirList.iterator();
		while(i.hasNext()) {
		    fp = (FileProperties)i.next();
		    boolean matchFound = false;
		    for (Enumeration e = node.children(); e.hasMoreElements() ;) {
			existingNode = (FileSystemNode)e.nextElement();
			if (!existingNode.getIsNullNode() &&
                            existingNode.getFileName().compareTo(fp.getFileName()) == 0) {
			    existingNode.setLastModified(fp.getLastModified());
			    nodesToRemove.remove(existingNode);
			    matchFound = true;
			    break;
			} 
		    }
		    if (!matchFound) {
			nodesToAdd.add(fp);
		    }
		}
	        
		// Process list of files

		Iterator fileIter = fileList.iterator();
		while(fileIter.hasNext()) {
		    fp = (FileProperties)fileIter.next();
		    boolean matchFound = false;
		    for (Enumeration e = node.children(); e.hasMoreElements() ;) {
			existingNode = (FileSystemNode)e.nextElement();
			if (!existingNode.getIsNullNode() &&
                            existingNode.getFileName().compareTo(fp.getFileName()) == 0) {
			    existingNode.setLastModified(fp.getLastModified());
			    existingNode.setLength(fp.getLength());
			    nodesToRemove.remove(existingNode);
			    matchFound = true;
			    break;
			}
		    }
		    if (!matchFound) {
			nodesToAdd.add(fp);
		    }
		}
	        
		// Remove any nodes that no longer exist
	                
		Iterator removeIter = nodesToRemove.iterator();

		while(removeIter.hasNext()) {
		    node.remove((FileSystemNode)removeIter.next());
		}
	                
		// Add remaining files and directories to the tree

		int selectionState = FSSelectionState.UNDEFINED;
		Iterator addIter = nodesToAdd.iterator();
	        
		while(addIter.hasNext()) {

		    fp = (FileProperties)addIter.next();

		    // Get a list of existing children
		    dirList.clear();
		    fileList.clear();
		    for (Enumeration e = node.children(); e.hasMoreElements() ;) {
			FileProperties fpExisting = ((FileSystemNode)e.nextElement()).getFileProperties();
			if (fpExisting.getIsDirectory()) {
			    dirList.add(fpExisting);
			} else {
			    fileList.add(fpExisting);
			}
		    }
		    
		    int index = 0;
				
		    // Ensure that the new node is added in the correct sort order
		
		    try {
			if (fp.getIsDirectory()) {
			    dirList.add(fp);
			    Collections.sort(dirList, new FileComparator());
			    index = dirList.indexOf(fp);
			} else {
			    fileList.add(fp);
			    Collections.sort(fileList, new FileComparator());
			    index = fileList.indexOf(fp) + dirList.size();
			}
		    } catch (ClassCastException ex) {}

		    selectionState = FSSelectionState.UNDEFINED;    // Default selection state
		    int parentState = node.getSelectionState().getState();

		    // If directory parent state is full, new child files and dirs state is reset
	            
		    if (parentState == FSSelectionState.PARTIALLY_SELECTED) {
			selectionState = FSSelectionState.NOT_SELECTED;
		    }
	            
		    // If new file and parent state is recurse then new object state is calculated
		    // based on what the parent directory will do
	            
		    if (!fp.getIsDirectory() && (parentState == FSSelectionState.SELECTED)) {
			selectionState = FSSelectionState.PARENT_SELECTED;
		    }
	            
		    // If selectionState has not been calculated then it takes the value of the parent state
		    if (selectionState == FSSelectionState.UNDEFINED) {
			selectionState = parentState;
		    }
	            
		    childNode = addObject(node, fp, index, selectionState);

		    if (fp.getIsDirectory()) {
			childNode.setAllowsChildren(true);
			addNullNode(childNode);
		    } else {
			childNode.setAllowsChildren(false);
		    }

		}
	    }
        }
	                
        treeModel.reload(node);
        
    }

    /** Communicate with the server and retrieve the directory contents of
     *  the requested directory
     *
     * @param  tp  the TreePath identifying the directory to retrieve
     * @return an ArrayList containing directory and file listing, or null if the
     *         server does not hold the directory
     * @throws RecoverableException if the request fails
     */

    private ArrayList getRemoteDir(TreePath tp) throws RecoverableException {
       
        String path = getFullPath(tp);
        if (path.compareTo("") == 0) path = "/";
        Object response = null;
        
        // Retrieve directory contents
        
        try {
            config.setProperty("childrenOnly", "true");
            response = HttpTransaction.transaction(path,
                                        new StringBuffer("https://").append(httpServerAddress).append("/Filestore/CompareDirs").toString(),
                                        config,
                                        path);
        } catch (Exception e) {
            logger.severe("Error expanding remote directory listing: " + e.toString());
            throw new RecoverableException(e);
        }
        // The server answers FALSE for response directory it does not hold
        return (response instanceof ArrayList) ? (ArrayList)response : null;
    }

    /** Get the contents of a local directory
     *
     * @param  tp  the TreePath identifying the directory to retrieve
     * @return an ArrayList containing listing of sub directories and files
     */

    public ArrayList getLocalDir(TreePath tp) {
        
        String path = getFullPath(tp);
        FileList fileList = new FileList();
	FileList dirList = new FileList();
        
        // Use DirTree object to retrieve the file and directory listing
        
        try {

	    DirTree dt = new DirTree(path);
            dt.getFileInfo(fileList, dirList, false, true);

        } catch (Exception ex) {
            return null;
        }
        
	ArrayList listing = new ArrayList();
	listing.add(dirList);
	listing.add(fileList);
        
        return listing;
    }
    
    /** Return the un-expanded path of the specified tree path to identify the file system directory
     *
     * @param tp  TreePath representing an expanded path
     * @return a String containing the full path to the directory
     */

    public static String getFullPath(TreePath tp) {
        StringBuffer path = new StringBuffer();
        int j = tp.getPathCount();
        
        for (int i = 1 ; i < j ; i++) {
            FileSystemNode n = (FileSystemNode)tp.getPathComponent(i);
            if (path.length() == 0) {
                path.append(n.getFileProperties().getFileName());
            } else if (path.charAt(path.length() -1) == File.separatorChar) {
                path.append(n.getFileProperties().getFileName().substring(1));
            } else {
                path.append(n.getFileProperties().getFileName());
            }
        }

        return path.toString();
    }

    /** Return the value of the isLocal variable
     *
     * @return a boolean indicating if the object is used for local or remote files
     */

    private boolean getIsLocal() {
        return isLocal;
    }

    /** Return the value of the isWindowsClient variable
     *
     * @return a boolean indicating whether the client machine is a Windows machine
     */

    private boolean getIsWindowsClient() {
        return isWindowsClient;
    }

    /** Update the table model when a node is selected in the tree model
     *
     * @param  tp  the TreePath identifying the directory where the details in
     *             the table need to be updated
     */

    private void updateTableModel(TreePath tp) {
        
        tableModel.clear();

        final FileSystemNode n = (FileSystemNode)tp.getLastPathComponent();
        final String path = getFullPath(tp);

        // Cancel any background threads still recalculating directory sizes

	if (n.getChildCount() != 0) {
            if (localWorker != null) {
                localWorker.interrupt();
            }
            if (serverWorker != null) {
                serverWorker.interrupt();
            }
        }

        // Add file and directory entries to the table model
        
        for (int i = 0 ; i < n.getChildCount() ; i++) {
            FileSystemNode child = (FileSystemNode)n.getChildAt(i);
            if (!child.getIsNullNode()) {
                tableModel.addRow(child);             // Add file or a directory                
            }
        }

        // Start worker thread to recalculate directory sizes for the currently
        // selected node

        // Recalculate directory sizes for a local directory
        
        if (getIsLocal() && Boolean.valueOf(config.getProperty("calcLocalDirSizes")).booleanValue()) {
            localWorker = new SwingWorker() {
                public Object construct() {
                    return calcLocalDirSizes(n, path);
                }
            };

            localWorker.start();
 
        }

        // Recalculate directory sizes for a remote directory
        
        if (!getIsLocal() && Boolean.valueOf(config.getProperty("calcServerDirSizes")).booleanValue()) {
            serverWorker = new SwingWorker() {
                public Object construct() {
                    return calcServerDirSizes(n, path);
                }
            };

            serverWorker.start();
        }
   }

    /** Calculate the sizes of the directories for the currently selected node in the
     * tree model and then update the table model
     *
     * @param  n    the node for which the directory sizes are to be calculated
     * @param  path the full path to the node so that the path to each of the sub
     *               directories can be constructed
     */
    
    final String calcLocalDirSizes(FileSystemNode n, String path) {
        
        int pos = 0;

        if (Thread.interrupted()) return null;
        for (Enumeration e = n.children() ; e.hasMoreElements() ;) {
            
            FileSystemNode child = (FileSystemNode)e.nextElement();
            try {
                if (child.isDirectory()) {
                    
                    String sizePath = new StringBuffer(path).append(child.getFileName()).toString();
                    long dirSize = 0;

                    try {
                        FileList fl = new FileList();
                        DirTree d = new DirTree(sizePath);

                        d.getFileInfo(fl, null, true, false);
                        for (Iterator i = fl.iterator() ; i.hasNext() ;) {
                            FileProperties fp = (FileProperties)i.next();
                            dirSize = dirSize + fp.getLength();
                            i.remove();
                            if (Thread.interrupted()) return null;
                        }
                    }
                    catch (InterruptedException ex) { return null; }
                    catch (Exception ex) {
                            continue;
                    }
                    
                    // Set as a final variables
                    
                    child.setLength(dirSize);
                    final FileSystemNode c = child;
                    final int p = pos;

                    // Update table on awt thread
                    
                    Runnable doUpdateModel = new Runnable() {
                        public void run() {
                            tableModel.updateRow(c, p);
                        }
                    };

                    SwingUtilities.invokeLater(doUpdateModel);
                }
                if (Thread.interrupted()) return null;
            }
            finally {
                pos++;
            }
        }
        return null;
    }

    /** Calculate the sizes of the directories for the currently selected node in the
     * tree model and then update the table model
     *
     * @param  n    the node for which the directory sizes are to be calculated
     * @param  path the full path to the node so that the path to each of the sub
     *               directories can be constructed
     */

    final String calcServerDirSizes(FileSystemNode n, String path) {

        int pos = 0;
        
        if (Thread.interrupted()) return null;
        for (Enumeration e = n.children() ; e.hasMoreElements() ;) {
            
            FileSystemNode child = (FileSystemNode)e.nextElement();
            try {
                if (child.isDirectory()) {
                    
                    String sizePath = new StringBuffer(path).append(child.getFileName()).toString();
                    Object result = null;
                    config.setProperty ("sizePath", sizePath);
                    try { 
                        result = HttpTransaction.transaction(
                            "",
                            new StringBuffer("https://").append(httpServerAddress).append("/Filestore/DirSize").toString(),
                            config,
                            "");
                    } catch (Exception ex) {
                            continue;
                    }

                    if (Thread.interrupted()) return null;
                    
                    long dirSize = 0;
                    if (result != null && result instanceof Long) dirSize = ((Long)result).longValue();
                    
                    // Set as a final variables
                    
                    child.setLength(dirSize);
                    final FileSystemNode c = child;
                    final int p = pos;
                    
                    // Update table on awt thread
                    
                    Runnable doUpdateModel = new Runnable() {
                            public void run() {
                                tableModel.updateRow(c, p);
                            }
                        };
                        
                    SwingUtilities.invokeLater(doUpdateModel);
                }
                
                if (Thread.interrupted()) return null;
            }
            
            finally {
                pos++;
            }
        }
        return null;
    }

    /** Get a list of the root file system directories
     *
     * @return an ArrayList containing listing of sub directories
     */

    private ArrayList getRootDirectories() {

        FileList dirList = new FileList();
        FileList fileList = new FileList();

        // No files available in the root directory
        
        StringTokenizer rootDirs = new StringTokenizer(config.getProperty("rootDirs"), "|");
        
        while (rootDirs.hasMoreTokens()) {
            dirList.add(new FileProperties(rootDirs.nextToken(), 0L));
        }

        ArrayList listing = new ArrayList();
        listing.add(dirList);
        listing.add(fileList);

        return listing;
   }

    /** Load an existing local backup set configuration and update the tree and table models
     *
     * @param  set String containing the backup set configuration file name
     * @throws IOException if the backup set file cannot be opened or cannot be cast into ArrayList object
     */

    public void loadBackupSet(String set) throws IOException {

        String backupSetDir = null;
        XMLDecoder is = null;
        
        if (config.getProperty("backupSetDirectory").compareTo("") == 0) {
            backupSetDir = "";
        } else {
            backupSetDir = new StringBuffer(config.getProperty("backupSetDirectory")).append(File.separator).toString();
        }

        try {
            ArrayList inObj = null;
            is = new XMLDecoder(new BufferedInputStream(new FileInputStream(new StringBuffer(backupSetDir).append(set).toString())));
            inObj = (ArrayList)is.readObject();

            initialiseTree();

            boolean nullNodeRemoved = false;
            Iterator i = inObj.iterator();
            while (i.hasNext()) {
                ArrayList row = (ArrayList)i.next();
                int level = ((Integer)row.get(0)).intValue();
                FileSystemNode parent = (FileSystemNode)row.get(1);
                FileSystemNode child = (FileSystemNode)row.get(2);
                
                // Remove the null node inserted when the tree was initialised
                // and attach level 1 nodes to the root node
                
                if (level == 1) {
                    
                    if (!nullNodeRemoved) {
                        rootNode.remove(0);
                        nullNodeRemoved = true;
                    }
                    parent = rootNode;
                }
                
                parent.add(child);
            }

            treeModel.reload();
            fireTreeExpanded(new TreePath(rootNode.getPath()));
            if (tableModel != null) {
                updateTableModel(new TreePath(rootNode.getPath()));
            }

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (is != null) is.close();
        }
    }

    /** Save an existing backup set configuration to an XML file
     *
     * @param  set String containing the backup set configuration file name
     * @throws IOException if the XML file cannot be written
     */

    public void saveBackupSet(String set) throws IOException {

        String backupSetDir = null;
        XMLEncoder os = null;
        
        if (config.getProperty("backupSetDirectory").compareTo("") == 0) {
            backupSetDir = "";
        } else {
            backupSetDir = new StringBuffer(config.getProperty("backupSetDirectory")).append(File.separator).toString();
        }

        try {
            ArrayList outObj = new ArrayList();

            // Store the level, parent node and node for each tree object
            // at level >0.  Level 0 has no parent node.
            
            for (Enumeration e = rootNode.breadthFirstEnumeration() ; e.hasMoreElements() ;) {
                FileSystemNode n = (FileSystemNode)e.nextElement();
                
                if (!n.getIsNullNode() && n.getLevel() != 0) {
                    ArrayList row = new ArrayList();
                    row.add(new Integer(n.getLevel()));
                    row.add((FileSystemNode)n.getParent());
                    row.add(n);
                    outObj.add(row);
                }
            }
            
            os = new XMLEncoder(new BufferedOutputStream(
                                new FileOutputStream(new StringBuffer(backupSetDir).append(set).toString())));
            os.writeObject(outObj);

        os.close();
        
        } catch (Exception ex) {
            throw new IOException();
        } finally {
            if (os != null) os.close();
        }
   }

    /** Return an ArrayList of FileList objects for files, directories and
     * excluded files for all selected nodes in the tree model
     *
     * @return an ArrayList containing FileList objects for files, directories and
     * excluded files for all selected nodes in the tree model
     */

    public ArrayList getSelectedElements() {

	ArrayList retval = new ArrayList();
	FileList dirList = new FileList();
	FileList fileList = new FileList();
	FileList excludedList = new FileList();

	for (Enumeration e = rootNode.breadthFirstEnumeration() ; e.hasMoreElements() ;) {

	    FileSystemNode n = (FileSystemNode)e.nextElement();
            
            if (n.getIsNullNode() || n.getLevel() <= 0) continue;
	    
            if (n.getSelectionState().getState() == FSSelectionState.SELECTED) {
		
                // Do NOT include a selected object in the list if its parent is also selected
                
                if (n.getLevel() != 1) {
		    if (((FileSystemNode)n.getParent()).getSelectionState().getState() ==
                            FSSelectionState.SELECTED) continue;
                }
		
                if (n.isDirectory()) {
                    dirList.add(new FileProperties(getFullPath(new TreePath(n.getPath())),
                                                  0L, -1L));
                } else {
                    fileList.add(new FileProperties(getFullPath(new TreePath(n.getPath())), 
                                                   n.getLastModified(), n.getLength()));
			}
	
            } else if (n.getSelectionState().getState() == FSSelectionState.EXCLUDED) {
		    excludedList.add(new FileProperties(getFullPath(new TreePath(n.getPath())), 
                                                        n.getLastModified(), n.getLength()));
            }
	}
	
	retval.add(dirList);
	retval.add(fileList);
	retval.add(excludedList);
        
	return retval;
	
    }

    /** Expand the tree node pointed to the home directory of the current
     * user
     *
     * @param target one of DOCUMENTS, PICTURES, MUSIC or VIDEOS
     */

    public void autoExpand(int target) {

        boolean driveLevel = true;
        
        FileSystemNode n = rootNode;
        fireTreeExpanded(new TreePath(n.getPath()));

        // If Mac OS X then expand the "/" level, otherwise no need - it doesn't exist

        if (isMacClient) n = autoExpandNode(n, File.separator);
        
        StringTokenizer homeDir = new StringTokenizer(System.getProperty("user.home"), File.separator);

        while (homeDir.hasMoreTokens()) {

            // If Windows client, then expand the drive first

	    if (driveLevel && isWindowsClient) {
                driveLevel = false;
                n = autoExpandNode(n, new StringBuffer(homeDir.nextToken()).append(File.separator).toString());
            }

            n = autoExpandNode(n, new StringBuffer(File.separator).append(homeDir.nextToken()).toString());
        }

        // Expand the "Documents" or "My Documents" directories and the
        // sub directory for the target

        if (isWindowsClient) {
            n = autoExpandNode(n, new StringBuffer(File.separator).append("My Documents").toString());
            if (target == PICTURES) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("My Pictures").toString());
            }
            if (target == MUSIC) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("My Music").toString());
            }
            if (target == VIDEOS) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("My Videos").toString());
            }
            
        }

        if (isMacClient) {
            if (target == DOCUMENTS) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("Documents").toString());
            }
            if (target == PICTURES) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("Pictures").toString());
            }
            if (target == MUSIC) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("Music").toString());
            }
            if (target == VIDEOS) {
                n = autoExpandNode(n, new StringBuffer(File.separator).append("Movies").toString());
            }
        }
        
        TreePath tp = new TreePath(n.getPath());
        setSelectionPath(tp);
        scrollRowToVisible(getRowForPath(tp));

    }

    /** Look for a specific node in an expanded tree node and expand if found
     *
     * @param n the node to expand
     * @param dir the name of the node at the next level to find
     * @return    the 'found' tree node or the 'expanded' tree node
     */

    private FileSystemNode autoExpandNode(FileSystemNode n, String dir) {

        FileSystemNode next = null;
        
        for (Enumeration e = n.breadthFirstEnumeration(); e.hasMoreElements() ;) {
            next = (FileSystemNode)e.nextElement();
            if (next.getFileName().compareTo(dir) == 0) {
                fireTreeExpanded(new TreePath(next.getPath()));
                break;
            }
        }

        // Not found: the node that was expanded
        return next.getFileName().compareTo(dir) == 0 ? next : n;
    }

    // Inner class to handle node rendering 

    public static class CellRenderer extends DefaultTreeCellRenderer {
        
        boolean isLocal;
        boolean isWindowsClient;
        final FileSystemTree tree;

        public CellRenderer(FileSystemTree tree, boolean isLocal, boolean isWindowsClient) {
            this.tree = tree;
            this.isLocal = isLocal;
            this.isWindowsClient = isWindowsClient;
        }

        public Component getTreeCellRendererComponent(JTree tree,
                                                               Object value,
                                                               boolean sel,
                                                               boolean expanded,
                                                               boolean leaf,
                                                               int row,
                                                               boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            FileSystemNode n = (FileSystemNode)value;
            FileProperties fp = n.getFileProperties();

            if (!n.getIsNullNode()) {
                
                // Display base node using icon of inserted type and using the hostname
                
                if (n.getLevel() == 0) {
                    setIcon(new FSFileType(FSFileType.HOST).getIcon());
                } else {
                    if (leaf) {
                        setIcon(new FSFileType(FSFileType.FILE).getIcon());
                    } else {
                        FSFileType ft = new FSFileType(fp.getFileName(), isWindowsClient);
                        if (ft.getFileType() == FSFileType.DIRECTORY && !expanded) {
                            setIcon(new FSFileType(FSFileType.CLOSED_DIRECTORY).getIcon());
                        } else {
                            setIcon(new FSFileType(fp.getFileName(), isWindowsClient).getIcon());
                        }
                    }
                }
                 
                if (fp.getFileName().indexOf("archive,") != -1) {
                	setText("FILE ARCHIVE");
                } else if (isWindowsClient) {
                    if ((isLocal && n.getLevel() > 1) || (!isLocal && n.getLevel() >= 1)) {
                        setText(fp.getFileName().substring(1));
                    } else {
                        setText(fp.getFileName());
                    }
                } else {
                    if (n.getLevel() > 1) {
                        setText(fp.getFileName().substring(1));
                    } else {
                        setText(fp.getFileName());
                    }
                }
            }
            
            return this;
        }
    }

    /**
    * Required by treeExpansionListener to reload the tree when a node is expanded
    *
    */

    public void treeExpanded(TreeExpansionEvent e) {
        
        //  Find out which node was expanded and populate it with the directories
        //  and files in the file system

        TreePath tp = e.getPath();
        if (tp != null) {
            reloadNode(tp);
        }
    }

    public void treeCollapsed(TreeExpansionEvent e) {
    }
    
    /**
    * Required by treeSelectionListener to update the table model when a node is selected
    *
    */
    public void valueChanged (TreeSelectionEvent e) {

        TreePath tp = e.getPath();
        
        //  Find out which node was selected and display details in the table view;
        //  a file has no contents to list

        if (tp != null && ((FileSystemNode)tp.getLastPathComponent()).getAllowsChildren()) {
            reloadNode(tp);
            updateTableModel(tp);
        }
    }
}
