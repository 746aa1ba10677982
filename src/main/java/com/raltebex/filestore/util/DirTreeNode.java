package com.raltebex.filestore.util;

import com.raltebex.filestore.exceptions.DirTreeException;

import java.io.File;
import java.util.regex.Pattern;

/**
 *
 * <p>Description: Encapsulates a node in a directory tree. Used to obtain
 * information about the contents of a file folder.</p>
 */
public class DirTreeNode {
    private File child = null;    // a file object representing the child object
    private File rootDir = null;   // a file object representing the tree root
    private String parentDir = null;

    /**
     * Construct a dirTreeNode
     */
    public DirTreeNode(File rootDir, File child, String parentDir) {
        // Set attributes
        this.child = child;
        this.rootDir = rootDir;
        this.parentDir = parentDir;
    }

    /** Returns a flag if dirTreeChild represents a directory
     *
     * @return true if dirTreeChild is a directory
     * @throws DirTreeException
     */
    public boolean isDirectory() throws DirTreeException {
        try {
            return child.isDirectory();
        } catch (Exception e) {
            throw new DirTreeException(e);
        }
    }

    /** Obtain full name of file, including root directory
     *
     * @return full file name
     */
    public String getFullName() {
        try {
            String s;
            if (this.parentDir == "") {
                if (rootDir.getPath().endsWith(File.separator)) 
                    s = rootDir.getPath() + child.getName();
                else
                    s = rootDir.getPath() + File.separator + child.getName();  // get full name in absolute form
            } else {
                s = rootDir.getPath() + File.separator + this.parentDir + File.separator + child.getName();   
            }
            return s;
        } catch (Exception e) {
            // Do nothing, just return null
        }
        return null;
    }

    /** Obtain relative name of file, which differs
     * from the full name by excluding the root directory prefix
     *
     * @return relative file name
     */
    public String getRelativeName() {
        String s;
        if (this.parentDir == "") {
            s = child.getName();
        } else {
            s = this.parentDir + File.separator + child.getName();
        }
        return s;
    }

    /** Obtains file information for use in software
     *
     * @param returnFullName switch indicating if full file name path is returned
     * @return a fileProperties object encapsulating fileName, date last modified
     * and file size (if any)
     */
    public FileProperties getNodeInformation(boolean returnFullName) {
        return this.getNodeInformation(returnFullName, false);
    }
    
    /** Obtains file information for use in software
     *
     * @param returnFullName switch indicating if full file name path is returned
     * @param isWindowsClient indicating that information is for a Windows GUI client
     * @return a fileProperties object encapsulating fileName, date last modified
     * and file size (if any)
     */
    public FileProperties getNodeInformation(boolean returnFullName, boolean isWindowsClient) {
        FileProperties nodeInfo = null;
        if (child.isDirectory() == false) {
            String fileName;
            if (returnFullName) {
                fileName = this.getFullName();
            } else {
                fileName = File.separator + this.getRelativeName();
            }
            
            // Convert File Separators if Windows Client
            String modName = null;
            if (isWindowsClient) {
                modName = fileName.replaceAll(Pattern.quote(File.separator),"\\\\");
            } else {
                modName = fileName;
            }
            nodeInfo = new FileProperties(modName, child.lastModified(), child.length());         
        } else {
            String fileName;
            if (returnFullName) {
                fileName = this.getFullName();
            } else {
                fileName = File.separator + this.getRelativeName();
            }
            
            // Convert File Separators if Windows Client
            String modName = null;
            if (isWindowsClient) {
                modName = fileName.replaceAll(Pattern.quote(File.separator),"\\\\");
            } else {
                modName = fileName;
            }
            nodeInfo = new FileProperties(modName, child.lastModified());
        }
        return nodeInfo;
    }
}
