package com.raltebex.filestore.client;

import com.raltebex.filestore.gui.FSSelectionState;
import com.raltebex.filestore.gui.FileSystemNode;
import com.raltebex.filestore.gui.FileSystemTree;
import com.raltebex.filestore.util.FileComparator;
import com.raltebex.filestore.util.FileProperties;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FileFormatConversion {

	/**
	 * Takes the selected sets file in .dat format and rewrites it in .xml
	 * 
	 * @param config - FileStoreConfig instance
	 */
	public static void convertSelectedSets(FileStoreConfig config) {
		if (config.getProperty("selectedSetsConverted") == null) {
			String backupSetDir = null;
			ObjectInputStream ois = null;
			XMLEncoder os = null;
			try {							
				if ((backupSetDir = config.getProperty("backupSetDirectory")) != null) {
					// read the serialized list and write it back out as xml
					ArrayList sets = null;
					ois = new ObjectInputStream(new FileInputStream(backupSetDir +
							File.separator + 
							"fs_selected_sets.dat"));
					sets = (ArrayList)ois.readObject();
					os = new XMLEncoder(new BufferedOutputStream(
							new FileOutputStream(backupSetDir + 
									File.separator + 
									"fs_selected_sets.xml")));
					os.writeObject(sets);
				}
			}
			catch(Exception e) {
				System.out.println("Error converting selected sets file: " + e.toString());
			}
			finally {
				// close streams
				try {
					if (ois != null) {ois.close();}
					if (os != null) {os.close();}
					config.setProperty("selectedSetsConverted", "true");
				} catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Loops through each set file in the backupSetDirectory, loads a tree model
	 * from the file, creates an enumeration through the tree nodes and writes
	 * each set back to file as an arraylist of fileproperties lists
	 * as an xml document
	 */
	public static void convertSets(FileStoreConfig config) {
		if (config.getProperty("backupSetsConverted") == null) {
			String backupSetDir = null;
			ObjectInputStream ois = null;
			XMLEncoder os = null;
			DefaultTreeModel treeModel = null;
			FileSystemNode rootNode = null;
			File setFile = null;
			
			// read in the files in the backupSetDirectory
			if ((backupSetDir = config.getProperty("backupSetDirectory")) != null) {
				File setDir = new File(backupSetDir);
				String[] setFiles = setDir.list();
				for (int i=0; setFiles != null && i<setFiles.length; i++) {
					if (setFiles[i].endsWith(".set")) {
						setFile = new File(backupSetDir + File.separator + setFiles[i]);
						try {							
							// create a TreeModel object from our object stream
							ois = new ObjectInputStream(new FileInputStream(setFile));
							treeModel = (DefaultTreeModel)ois.readObject();
							ois.close();
							// extract root node from our tree model
							rootNode = (FileSystemNode)treeModel.getRoot();				
							
							TreeSet selectedElements = new TreeSet(new FileComparator());
							// create an Enumeration so that we can navigate all nodes
							Enumeration e = rootNode.breadthFirstEnumeration();
							// now write all selected nodes to our set
							while(e.hasMoreElements()) {
								FileSystemNode n = (FileSystemNode)e.nextElement();
								// we don't want to store a fileproperties object for our null node or
								// the imaginary top-level directory element
								if(!n.getIsNullNode() && n.getLevel()>0) {
									// only add selected nodes
									if(n.getSelectionState().getState()==FSSelectionState.SELECTED) {
										// only add nodes whose parent is not selected
										if(n.getLevel()==1 || ((FileSystemNode)n.getParent()).getSelectionState().getState()!=FSSelectionState.SELECTED) {
											// add FileProperties object to our set
											if(n.getLength()==-1L) {
												// no need to use timestamp of folders
												selectedElements.add(new FileProperties(FileSystemTree.getFullPath(new TreePath(n.getPath())), 0L, -1L));
											}
											else {
												selectedElements.add(new FileProperties(FileSystemTree.getFullPath(new TreePath(n.getPath())),n.getLastModified(), 0L));
											}
										}																														
									}
								}
							}
							
							// now store set elements in XMLEncoder as
							// arraylist object
							ArrayList outObj = new ArrayList();
							os = new XMLEncoder(new BufferedOutputStream(
									new FileOutputStream(setFile)));
							Iterator iter = selectedElements.iterator();
							while (iter.hasNext()) {
								outObj.add(((FileProperties)iter.next()).getArrayList());							
							}
							os.writeObject(outObj);
							os.close();
						}
						catch(Exception e) {
							System.out.println("Error converting backup set: " + setFile.getName());
						}
						finally {
							try { if (ois != null) {ois.close();} } catch (Exception e) { }
							try { if (os != null) {os.close();} } catch (Exception e) { }	
						}
					}
				}
			}
		
			config.setProperty("backupSetsConverted", "true");
		}
	}
	
	/**
	 * Loops through each set file in the backupSetDirectory, loads an ArrayList
	 * from the file, keeps a copy in a .old file, then builds the tree structure
	 * for the file and writes that back out to the original file
	 */
	public static void convertSets2(FileStoreConfig config) {
		if (config.getProperty("backupSetsConverted2") == null) {
			XMLDecoder is = null;
			XMLEncoder os = null;
			String backupSetDir = null;
			File setFile = null;
			
			// are we on a Windows client?
			boolean isWindows = config.getProperty("clientOS").startsWith("Windows") ? true : false;			
			if ((backupSetDir = config.getProperty("backupSetDirectory")) != null) {
				ArrayList inObj = null;
				File setDir = new File(backupSetDir);
				String[] setFiles = setDir.list();
				for (int i=0; setFiles != null && i<setFiles.length; i++) {
					if (setFiles[i].endsWith(".set")) {
						setFile = new File(backupSetDir + File.separator + setFiles[i]);
						System.out.println("Converting set file: " + setFile.getName());
						try {							
							// create a list object from our object stream
							is = new XMLDecoder(new BufferedInputStream(
									new FileInputStream(setFile)));
							inObj = (ArrayList)is.readObject();
							is.close();
							// write list to file with .old extension
							File copyFile = new File(setFile.getPath() + ".old");
							os = new XMLEncoder(new BufferedOutputStream(
									new FileOutputStream(copyFile)));
							os.writeObject(inObj);							
							os.close();
							
							// now process the array and write the file out
							// in the new format
							// get root node name
							FileSystemNode rootNode = new FileSystemNode(new FileProperties(config.getProperty("hostName"), 0L), new FSSelectionState(FSSelectionState.PARTIALLY_SELECTED)); 
							FileSystemNode unixNode = null;
							if(!isWindows) {
								// add a top-level root if this is unix
								unixNode = new FileSystemNode(new FileProperties(File.separator, 0L), new FSSelectionState(FSSelectionState.PARTIALLY_SELECTED));
								rootNode.add(unixNode);
							}																							
							
							// iterate through our arraylist
							Iterator it = inObj.iterator();														
							while (it.hasNext()) {								
								ArrayList elem = (ArrayList)it.next();								
								String name = (String)elem.get(0);								
								boolean isDirectory = ((Boolean)elem.get(3)).booleanValue();																
								
								// split the node into its constituent parts
								StringTokenizer st = new StringTokenizer(name, File.separator);																
								
								
								boolean firstElement = true;							
								FileSystemNode parent = null;								
								
								
								while(st.hasMoreElements()) {									
									FileSystemNode newChild = null;
									FileSystemNode newNode = null;
									String newNodeName = (String)st.nextElement();
									boolean lastElement = false;
									
									// determine length
									int length = (st.countTokens()==0 && isDirectory==false) ? 0 : -1;
									// determine selection state
									int state = FSSelectionState.UNDEFINED;
									if(st.countTokens()==0) {
										state = FSSelectionState.SELECTED;
										lastElement = true;									
									}
									else {
										state = FSSelectionState.PARTIALLY_SELECTED;
										lastElement = false;
									}									
									
									if(firstElement) {
										if(!isWindows) {
											// check if our unixElement already exists.
											// add separator to start of node name
											newChild = new FileSystemNode(new FileProperties(File.separator + newNodeName, 0L, length), new FSSelectionState(state));
											if((newNode = unixNode.getChild(newChild)) == null) {
												unixNode.add(newChild);
												newNode = newChild;
											}
										}
										else {
											// check if our root element already exists.
											// a token with a colon is a drive, otherwise the
											// path starts with a server name
											String nodeName = null;
											if(newNodeName.indexOf(':')!=-1) { nodeName = newNodeName+File.separator; }
											else {
												// the next token is the directory on the server
												String serverDirectory = (String)st.nextElement();
												// the share may itself be the last element
												if(st.countTokens()==0) {
													state = FSSelectionState.SELECTED;
													lastElement = true;
												}
												nodeName = File.separator + File.separator +
														newNodeName + File.separator +
														serverDirectory;
											}
											newChild = new FileSystemNode(new FileProperties(nodeName, 0L, length), new FSSelectionState(state));											
											if((newNode = rootNode.getChild(newChild)) == null) {
												rootNode.add(newChild);
												newNode = newChild;
											}								
										}
										// next token is not first token
										firstElement = false;
									}									
									else {
										// check if our element already exists.
										// add separator to start of node name
										newChild = new FileSystemNode(new FileProperties(File.separator + newNodeName, 0L, length), new FSSelectionState(state));
										if((newNode = parent.getChild(newChild)) == null) {
											parent.add(newChild);
											newNode = newChild;
										}
									}
									parent = newNode;
									if(lastElement==true && isDirectory==true) addNullNode(parent);
								}
							}							
							
							// now store arraylist to file using XMLEncoder							
							ArrayList outObj = new ArrayList();
							Enumeration e = rootNode.breadthFirstEnumeration();														
							// now write a row for each node to our list
							while(e.hasMoreElements()) {
								FileSystemNode n = (FileSystemNode)e.nextElement();
								// we don't want to store a fileproperties object for our null node or
								// the imaginary top-level directory element								
								if(n.getIsNullNode() || n.getLevel()==0) {
									continue;
								}
								ArrayList row = new ArrayList();
								row.add(new Integer(n.getLevel()));
								row.add(((FileSystemNode)n.getParent()));
								row.add(n);
								outObj.add(row);																		
							}
							os = new XMLEncoder(new BufferedOutputStream(
									new FileOutputStream(setFile)));
							os.writeObject(outObj);
							os.close();
						}
						catch(Exception e) {
							System.out.println("Error converting backup set: " + setFile.getName());
						}
						finally {
							try { if (is != null) {is.close();} } catch (Exception e) { }
							try { if (os != null) {os.close();} } catch (Exception e) { }	
						}
					}
				}
		
				config.setProperty("backupSetsConverted2", "true");
			}
		}
	}
	
	private static void addNullNode(FileSystemNode parent) {
		FileSystemNode nullNode = new FileSystemNode(new FileProperties(), new FSSelectionState(FSSelectionState.UNDEFINED), true);
		parent.add(nullNode);
	}
}
