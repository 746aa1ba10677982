package com.raltebex.filestore.util;

import com.raltebex.filestore.exceptions.DirTreeException;
import com.raltebex.filestore.exceptions.RecoverableException;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * <p>Description: Encapsulates a directory tree. Used to obtain
 * information about the contents of a file folder.</p>
 */
public class DirTree {
    private File rootDir = null;  // the root directory for the tree

    /**
     * Construct a dirtree using the supplied root directory path name
     */
    public DirTree(String root) throws RecoverableException {
        // Create a File Object using the supplied root
        try {
            this.rootDir = new File(root);
            if (!rootDir.exists()) {
                throw new RecoverableException("Directory " + root + " not found in filesystem");
            }
        } catch (Exception e) {
            throw new RecoverableException(e);
        }
    }

    /** Get Information about all files, directories contained in a directory tree.
     * File and directory information is stored in different lists.
     *
     * @param resultFiles contains information about all files
     * @param resultDirs contains information about all directories
     * @param returnFullName switch indicating if full name containing root directory should be returned
     * @param childrenOnly switch indicating if only the direct children of the root are listed
     * @throws RecoverableException
     */
    public void getFileInfo(FileList resultFiles, FileList resultDirs, boolean returnFullName, boolean childrenOnly) throws RecoverableException, InterruptedException {
        this.getFileInfo(resultFiles, resultDirs, returnFullName, childrenOnly, false);
    }
    
    /** Get Information about all files, directories contained in a directory tree.
     * File and directory information is stored in different lists.
     *
     * @param resultFiles contains information about all files
     * @param resultDirs contains information about all directories
     * @param returnFullName switch indicating if full name containing root directory should be returned
     * @param childrenOnly switch indicating if only the direct children of the root are listed
     * @param isWindowsClient boolean indicating whether Windows GUI
     * @throws RecoverableException
     */
    public void getFileInfo(FileList resultFiles, FileList resultDirs, boolean returnFullName, boolean childrenOnly, boolean isWindowsClient) throws RecoverableException, InterruptedException {
        ArrayList dirList = new ArrayList();
        DirTreeNode localNode = null; // the local dirTreeNode
       
        try {
            // Get contents of dirTree root and extract information
            File[] listing = rootDir.listFiles();
            if (listing == null) throw new DirTreeException();

            for (int i=0; i < listing.length; i++) {
                // Get a node and extract information
                File child = listing[i];
                localNode = new DirTreeNode(rootDir, child,"");
                if (localNode.isDirectory()) {
                    String s = localNode.getRelativeName();
                    if (s != null) dirList.add(s);               
                }
                if (localNode.isDirectory()) {
                    if (resultDirs != null) resultDirs.add(localNode.getNodeInformation(returnFullName, isWindowsClient));
                } else {
                    if (resultFiles != null) resultFiles.add(localNode.getNodeInformation(returnFullName, isWindowsClient));
                }

                if (Thread.interrupted()) throw new InterruptedException();
            }

            // Expand the collected directories breadth first
            if (!childrenOnly) {
                while (dirList.size() > 0) {
                    // Get a dir from list and expand it
                    String parentDir = (String) dirList.get(0);
                    File f = new File(rootDir + File.separator + parentDir);
                    listing = f.listFiles();
                    // A directory that cannot be read lists nothing and the rest goes on
                    for (int i=0; listing != null && i < listing.length; i++) {
                        // Get a child dirTreeNode
                        File child = listing[i];
                        localNode = new DirTreeNode(rootDir, child,parentDir);
                        if (localNode.isDirectory()) {
                            String s = localNode.getRelativeName();
                            if (s != null) dirList.add(s);
                        }

                        if (localNode.isDirectory()) {
                            if (resultDirs != null) resultDirs.add(localNode.getNodeInformation(returnFullName, isWindowsClient));
                        } else {
                            if (resultFiles != null) resultFiles.add(localNode.getNodeInformation(returnFullName, isWindowsClient));
                        }
                        if (Thread.interrupted()) throw new InterruptedException();
                    }

                    // Now remove first element in list
                    dirList.remove(0);

                    if (Thread.interrupted()) throw new InterruptedException();
                }
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new RecoverableException("Error constructing file/directory list for " + rootDir.getPath());
        }
    }
}
