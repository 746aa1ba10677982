/*
 * Tree node for a file browser that pairs a file's properties with its selection state, plus a
 * flag marking placeholder nodes. Most accessors forward to the held FileProperties or
 * FSSelectionState, so those objects must be non-null before such calls. The no-argument
 * constructor builds a placeholder with default properties, an UNDEFINED state and the flag set.
 * getChild looks up a direct child by its file name.
 */
package com.raltebex.filestore.gui;

import com.raltebex.filestore.util.FileProperties;

import java.io.Serializable;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileSystemNode extends DefaultMutableTreeNode implements Serializable
   {
   static final long serialVersionUID = -1220952445698961029L;
   private FileProperties fileProperties; // Holds file properties for this node
   private FSSelectionState selectionState; // Holds selection state for a file node
   private boolean isNullNode; // Boolean variable to distinguish empty nodes
   
   /**
    * Creates a node holding the given file properties and selection state
    * @param fp the file properties of this node
    * @param selectionState the selection state of this node
    */
   public FileSystemNode(FileProperties fp, FSSelectionState selectionState)
      {
      this.fileProperties = fp;
      this.selectionState = selectionState;
      this.isNullNode = false;
      }
   
   public FileSystemNode(FileProperties fp, FSSelectionState selectionState, boolean isNullNode)
      {
      this(fp,selectionState);
      this.isNullNode = isNullNode;
      }
   
   public FileSystemNode()
      { this(new FileProperties(), new FSSelectionState(), true); };
   
   public void setFileProperties(FileProperties fp) { this.fileProperties = fp; }
   public void setSelectionState(FSSelectionState s) { this.selectionState = s; }
   /**
    * Changes the held FSSelectionState object in place, so any other holder of that same object
    * sees the new state; setSelectionState replaces the reference instead.
    */
   public void setState(int s) { selectionState.setState(s); }
   public void setLastModified (long lastModified) { fileProperties.setLastModified(lastModified); }
   public void setLength(long length) { fileProperties.setLength(length); };
   public void setIsNullNode(boolean isNullNode) { this.isNullNode = isNullNode; };
   public FileProperties getFileProperties() { return fileProperties; }
   public FSSelectionState getSelectionState() { return selectionState; }
   public String getFileName() { return fileProperties.getFileName(); }
   public long getLastModified() { return fileProperties.getLastModified(); }
   public long getLength() { return fileProperties.getLength(); }
   /**
    * At the tree root getParent returns null, so calling this there throws NullPointerException.
    */
   public String getParentName() { return ((FileSystemNode)getParent()).getFileName(); }
   public boolean getIsNullNode() { return isNullNode; }
   public boolean isDirectory() { return fileProperties.getIsDirectory(); }
   public String toString()
      {
      // Returns the properties text and the state number joined by a comma, so a directly selected
      // node ends in ", 1".
      if (fileProperties!=null)
         return new StringBuffer(fileProperties.toString()).append(", ")
                                                           .append(selectionState.toString())
                                                           .toString();
      else
         return null;
      }
   
   public FileSystemNode getChild(FileSystemNode aNode)
      {
      Enumeration e = children();
      while (e.hasMoreElements())
         {
         FileSystemNode n = (FileSystemNode) e.nextElement();
         // Matches by exact, case-sensitive file name via compareTo, returning the first matching
         // child or null when no child shares aNode's name.
         if (n.getFileName().compareTo(aNode.getFileName()) == 0)
            return n;
         }
      return null;
      }
   
   }
