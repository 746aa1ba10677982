package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.BackupException;
import com.raltebex.filestore.exceptions.DownloadException;
import com.raltebex.filestore.exceptions.HostNameException;
import com.raltebex.filestore.exceptions.NetworkException;
import com.raltebex.filestore.exceptions.RecoverableException;
import com.raltebex.filestore.exceptions.RecoveryException;
import com.raltebex.filestore.exceptions.SyncException;
import com.raltebex.filestore.exceptions.TransformException;
import com.raltebex.filestore.exceptions.UploadException;
import com.raltebex.filestore.generic.ClientAuthSocketFactory;
import com.raltebex.filestore.gui.FSLogRecordTableModel;
import com.raltebex.filestore.gui.FSStatusLabel;
import com.raltebex.filestore.gui.FileSystemTree;
import com.raltebex.filestore.util.ClientConstants;
import com.raltebex.filestore.util.DirTree;
import com.raltebex.filestore.util.FileList;
import com.raltebex.filestore.util.FileProperties;
import com.raltebex.filestore.util.FileTransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.httpclient.protocol.Protocol;

/**
 *  <p>This is the client agent's core class containing the public methods 
 *  needed by the GUI classes to perform backups and recoveries.
 * </p>
 */
public class FileStoreEngine
{
    
    /**
     *  The host name (or IP address) of the server.
     */
    private String httpServerAddress;
    
    /**
     *  The root directory for backup.
     */
    private String backupRootDir;
    
    /**
     *  The selected target for recovery or backup (media type or directory).
     */
    private String targetDir;

    /**
     *  The password for encryption of backups.
     */
    private String passwd;
    
    /**
     *  Configuration properties.
     */
    FileStoreConfig clientConfig = null;
    
    /**
     *  The list of backup records for files stored in the repository.
     */
    private TreeSet backupRecords = null;
    
    /**
     *  The list of backup errors.
     */
    private TreeSet backupErrors = null;
    
    /**
     *  GUI status label used for dynamic display updates.
     */
    private FSStatusLabel  statusLabel = null;
    
    /**
     *  Progress statistics for the current backup.
     */
    private FSBackupStatistics fsBackupStats = new FSBackupStatistics();
    
    /**
     *  Progress statistics for the current recovery.
     */
    private FSRecoveryStatistics fsRecoveryStats = new FSRecoveryStatistics();
    
    /**
     *  Flag for backup mode.
     */
    private int   backupMode;
    
    /**
     *  Flag to denote Windows clients.
     */
    private boolean isWindowsClient;
    
    /**
     *  Agent logger.
     */
    private static Logger logger = Logger.getLogger("com.raltebex.filestore");
    
    
    /**
     *  Constructor
     *  
     *  @param config The client configuration defrosted from the configuration file.
     */
    public FileStoreEngine(FileStoreConfig config){
        
        /*
         *  Configure all socket-related configuration properties
         */
        setProperties(config);
        
        /*
         *  Import the backup records if they exist.
         */
        loadFSBackupRecords();

        /*
         *  Set the statistics configuration.
         */
        fsBackupStats.setConfig(config);
        
    }
    
    
    /**
     *  Uses HTTPS POST to invoke a servlet at the server which will compare
     *  the entire contents of a local directory with the remotely stored 
     *  directory.<br> 
     *  
     *  Used for a complete directory (i.e. synchronous) backup.<br>
     *  
     *  The servlet returns a set of flags with each flag representing the result
     *  of the sync: "C" for new directory created, 'N' for directory exists
     *  and directory could not be created, 'A' for directory already exists
     *  on the server side but has been archived, 'D' for directory already
     *  exists on the client side but has been deleted or 'Y' for directory
     *  synchronised.<br>
     *  
     *  @param clientDirList List of local directories and files in the root path
     *  (directories only).
     *  @exception BackupException If an http error occurred resulting in an 
     *  inability to update the remote directory.
     *  @exception InterruptedException If the backup was terminated during
     *  processing.
     *  @exception RecoverableException If the servlet does not return the
     *  expected list of flags.
     *  @see FileList
     */
    private void compareDirs(FileList clientDirList)
    throws  BackupException,
    InterruptedException, RecoverableException{
        
        // The request and the log lines both use the backupRootDir field, so callers set it before
        // calling.
        Object result = null;
        
        /*
         *  HTTP command to compare directories.
         */
        try{
            result = HttpTransaction.transaction(clientDirList,
                    new StringBuffer("https://").append(httpServerAddress).
                    append("/Filestore/CompareDirs").toString(), clientConfig, backupRootDir);
        }catch(NetworkException e){
            System.out.println(new StringBuffer("EXCEPTION: ").append(e.toString()).toString());
            // A network failure while comparing directories becomes a BackupException, which makes
            // doBackup end the whole run.
            throw new BackupException(e.toString());
        } 
    
        String flag = null;
        ArrayList modFlags = null;
        
        if (result != null && result instanceof ArrayList){
            
            modFlags = (ArrayList) result;
           
            for (int flagElem = 0; flagElem < modFlags.size(); flagElem++){
                
                // Flags line up by position with clientDirList, so the i-th flag reports on the
                // i-th directory sent. C and N log that entry's name.
                flag = (String) modFlags.get(flagElem);
                
                if (flag.compareTo("Y") != 0){
                    if (flag.compareTo("C") == 0){
                        logger.info(new StringBuffer("Created directory: ").
                                append(backupRootDir).
                                append(((FileProperties)clientDirList.get(flagElem)).getFileName()).toString());
                    }else if (flag.compareTo("N") == 0){
                        logger.info(new StringBuffer("Failed to create directory: ").
                                append(backupRootDir).
                                append(((FileProperties)clientDirList.get(flagElem)).getFileName()).toString());
                    }else if (flag.charAt(0) == 'A'){
                        // A and D flags carry a path after a fixed prefix. It starts at index 2 on
                        // other clients and at index 3 on Windows, where forward slashes are
                        // turned into backslashes for the log.
                        if (!isWindowsClient)
                            logger.info(new StringBuffer("Archived directory: ").
                                    append(flag.substring(2,flag.length())).toString());
                        else
                            logger.info(new StringBuffer("Archived directory: ").
                                    append(flag.substring(3,flag.length()).replace('/','\\')).toString());

                        // Archived and deleted directories share the ARCHIVED counter.
                        fsBackupStats.incrementDirStats(FSTransferStatistics.ARCHIVED);
                    }else{
                        // Any flag other than Y, C, N or one starting with A is logged as a
                        // deleted directory.
                        if (!isWindowsClient)
                            logger.info(new StringBuffer("Deleted directory: ").
                                    append(flag.substring(2,flag.length())).toString());
                        else
                            logger.info(new StringBuffer("Deleted directory: ").
                                    append(flag.substring(3,flag.length()).replace('/','\\')).toString());

                        fsBackupStats.incrementDirStats(FSTransferStatistics.ARCHIVED);
                    }
                }
                
                // interrupted() clears the flag. Cancellation is noticed between flags, after the
                // server call has completed.
                if (Thread.interrupted())
                    throw new InterruptedException();
            }
            
        }else{
            // A null or non-list reply is treated as recoverable: doBackup skips this selection
            // rather than ending the run.
            throw new RecoverableException("ArrayList expected from servlet");
        }

    }
    
    
    /**
     *  Uses HTTPS POST to invoke a servlet at the server which will compare
     *  the set of local files in a local directory with the remotely stored 
     *  files.<br> 
     *  
     *  Used for both complete directory (i.e. synchronous) and incremental backup.<br>
     *  
     *  The servlet returns a set of flags with each flag representing the result
     *  of the sync: "Y" for up to date, "M" for last modified,
     *  "N" for not found, 'A' for file already
     *  exists on the server side but has been archived, 'D' for file already
     *  exists on the client side but has been deleted.<br>
     *   
     *  @param clientFileList List of local files in the specified directory.
     *  @param backupDir The directory being processed.
     *  @return List of flags from server side comparison.
     *  @exception BackupException If an http error occurred resulting in an 
     *  inability to backup any files.
     *  @exception InterruptedException If the backup was terminated during
     *  processing.
     *  @exception RecoverableException If the servlet does not return the
     *  expected list of flags.
     *  @see FileList
     */
    private ArrayList compareFiles(FileList clientFileList, String backupDir)
    throws BackupException, InterruptedException, RecoverableException{
    
        Object result = null;
        
        /*
         *  HTTP command to compare files.
         */
        try{
            result = HttpTransaction.transaction(clientFileList,
                    new StringBuffer("https://").append(httpServerAddress).
                    append("/Filestore/CompareFiles").toString(), clientConfig, backupDir);
        }catch(NetworkException e){
            // A network failure becomes a BackupException, which ends the whole backup run.
            throw new BackupException(e.toString());
        }
       
        String flag = null;
        ArrayList modFlags = null;
        
        if (result != null && result instanceof ArrayList){
            
            modFlags = (ArrayList) result;
           
            for (int flagElem = 0; flagElem < modFlags.size(); flagElem++){
                
                flag = (String) modFlags.get(flagElem);
                
                // Y, N and M need no logging here; backupFiles acts on N and M. Anything else is
                // either an archive (starting with A) or a deletion.
                if (flag.compareTo("Y") != 0 && flag.compareTo("N") != 0 && flag.compareTo("M") != 0){
                    if (flag.charAt(0) == 'A'){
                        if (!isWindowsClient)
                            logger.info(new StringBuffer("Archived file: ").
                                    append(flag.substring(2,flag.length())).toString());
                        else
                            logger.info(new StringBuffer("Archived file: ").
                                    append(flag.substring(3,flag.length()).replace('/','\\')).toString());

                        fsBackupStats.incrementFileStats(FSTransferStatistics.ARCHIVED);
                    }else{
                        if (!isWindowsClient)
                            logger.info(new StringBuffer("Deleted file: ").
                                    append(flag.substring(2,flag.length())).toString());
                        else
                            logger.info(new StringBuffer("Deleted file: ").
                                    append(flag.substring(3,flag.length()).replace('/','\\')).toString());

                        fsBackupStats.incrementFileStats(FSTransferStatistics.ARCHIVED);
                    }
                }
                
                if (Thread.interrupted())
                    throw new InterruptedException();
            }
            
        }else{
            throw new RecoverableException("ArrayList expected from servlet");
        }

        // The list is returned whole, Y entries included, because backupFiles reads it by
        // position.
        return modFlags;
    }
    
    
    /**
     *  Uploads a file to the repository.
     *   
     *  @param f The file to be uploaded.
     *  @throws BackupException If an unrecoverable error occurs which
     *  aborts the backup.
     *  @throws UploadException If the file could not be uploaded at
     *  this time.
     *  @see File
     */
    private void uploadFile(File f) throws BackupException, UploadException{
        
        try{
            HttpUploadFile.transaction(f, new StringBuffer("https://").append(httpServerAddress).
                    append("/Filestore/UploadFile").toString(), clientConfig);
        }catch(NetworkException e){
            logger.severe(new StringBuffer("File upload failed: ").append(f.getAbsolutePath()).
                    append(" - aborting backup, ").append(e.toString()).toString());
            // The thrown exception carries no message, so the log line above is the only record of
            // the cause.
            throw new BackupException();
        }catch(RecoverableException e){
            logger.severe(new StringBuffer("File upload failed: ").append(f.getAbsolutePath()).append(", ").
                    append(e.toString()).toString());
            // A recoverable failure affects only this file.
            throw new UploadException();
        }

        logger.info(new StringBuffer("File upload successful: ").append(f.getAbsolutePath()).toString());
        
    }
    
    
    /**
     *  Synchronises an existing file with the repository.
     *   
     *  @param f The file to be synchronised
     *  @throws BackupException If an unrecoverable error occurs which
     *  aborts the backup.
     *  @throws SyncException  If a recoverable error occurs and the file
     *  could not be updated.
     *  @throws OutOfMemoryError If there is insufficient memory for the
     *  file to be synchronised.
     *  @see File
     */
    private void syncFile(File f) throws BackupException, SyncException, OutOfMemoryError {
        
        try{
            // Only the server address is passed; unlike the other requests, no servlet path is
            // added here.
            HttpSyncFile.transaction(f, new StringBuffer("https://").append(httpServerAddress).
                    toString(), clientConfig);
        }catch(NetworkException e){
            logger.severe(new StringBuffer("File update failed: ").append(f.getAbsolutePath()).
                    append(" - aborting backup, ").append(e.toString()).toString());
            throw new BackupException();
        }catch(RecoverableException e){
            logger.severe(new StringBuffer("File update failed: ").append(f.getAbsolutePath()).append(", ").
                    append(e.toString()).toString());
            throw new SyncException();
        }catch(OutOfMemoryError e){
            logger.warning(new StringBuffer("File update failed: ").append(f.getAbsolutePath()).
                    append(", Insufficient memory for update - running full upload").toString());            
            // The error is rethrown after logging so that backupFiles can fall back to a full
            // upload.
            throw e;
        }

        logger.info(new StringBuffer("File update successful: ").append(f.getAbsolutePath()).toString());
        
        
    }
    
    
    /**
     *  Gets the list of remote files and directories contained in a given
     *  directory (and all children).
     *   
     *  @param remoteDir The remote directory for which the contents listing is required.
     *  @return The list of files and directories in the directory specified.
     *  @throws RecoverableException If it could not be retrieved.
     *  @see FileList
     */
    private ArrayList getRemoteContent(String remoteDir) throws InterruptedException, RecoverableException{
      
        Object result = null;
        Exception failure = null;

        /*
         *  HTTPS command to list the remote directory contents.
         */
        try{
            // childrenOnly is set on the shared clientConfig and stays there for later requests.
            clientConfig.setProperty("childrenOnly", "false");
            // A failed request is kept and reported after the cancel check below.
            result = HttpTransaction.transaction(remoteDir,
                    new StringBuffer("https://").append(httpServerAddress).
                    append("/Filestore/CompareDirs").toString(), clientConfig, remoteDir);
        }catch(Exception e){
            failure = e;
        }

        // Checked after the request, so a cancel during the listing takes effect before any
        // download starts.
        if (Thread.interrupted()){
            throw new InterruptedException();
        }
        
        // A failed request, or a reply that is not a listing (FALSE when the server refuses it),
        // skips this directory as a recoverable failure. recoverDir expects directories at
        // index 0 and files at index 1.
        if (!(result instanceof ArrayList)){
            throw new RecoverableException(new StringBuffer("Unable to list remote directory: ").
                    append(remoteDir).append(failure != null ? ", " + failure.toString() : "").toString());
        }
        return (ArrayList)result;
    }
    
    
    /**
     *  Downloads a file to local disk.
     *   
     *  @param fileName The file to be downloaded.
     *  @param targetDir The local directory where the file is to be
     *  downloaded.
     *  @throws RecoveryException If an unrecoverable error occurs which
     *  aborts the recovery.
     *  @throws DownloadException If the file could not be downloaded at
     *  this time.
     *  @see File
     */
    private void downloadFile(String fileName, String targetDir) throws RecoveryException, DownloadException{
        
        // On Windows clients colons are stripped so a drive prefix becomes an ordinary directory
        // name: C:\data\a.txt is checked as targetDir\C\data\a.txt. The server still receives the
        // original fileName.
        String localName = isWindowsClient ? fileName.replaceAll(":", "") : fileName;
        // The check runs before any request is sent. A name whose .. segments resolve outside
        // targetDir becomes a per-file DownloadException, and the rest of the recovery continues.
        if (!isWithinDir(targetDir, new StringBuffer(String.valueOf(targetDir)).append(File.separator).
                append(localName).toString())){
            logger.severe(new StringBuffer("File download failed: ").append(fileName).
                    append(", path lies outside the recovery directory").toString());
            throw new DownloadException();
        }
        
        /*
         *   HTTPS command to recover a single file.
         */
        try{
            HttpDownloadFile.transaction(fileName, 
                    new StringBuffer("https://").append(httpServerAddress).
                    append("/Filestore/DownloadFile").toString(), clientConfig, targetDir);
            
        }catch(NetworkException e){
            logger.severe(new StringBuffer("File download failed: ").append(fileName).
                    append(" - aborting recovery, ").append(e.toString()).toString());
            throw new RecoveryException();
        }catch(RecoverableException e){
            logger.severe(new StringBuffer("File download failed: ").append(fileName).
                    append(", ").append(e.toString()).toString());
            throw new DownloadException();
        }
        
        logger.info(new StringBuffer("File download successful: ").append(fileName).toString());
        
    }
    
    
    /**
     *  Decrypts a locally-stored, encrypted file as it is being recovered
     *  from a local media.
     *   
     *  @param encryptedFile The encrypted file to be decrypted.
     *  @param targetFile The file that is to receive the decrypted contents.
     *  @throws RecoveryException If an unrecoverable error occurs which
     *  aborts the recovery.
     *  @see File
     */
    private void decryptFile(String encryptedFile, String targetFile) throws RecoveryException{
        
        File source = new File(encryptedFile);
        // The target resolves against the targetDir field, which recoverFromLocalMedia sets to the
        // recovery directory. targetFile is a path relative to it.
        File target = new File(targetDir, targetFile);
        
        try
        {
            /*
             *   Delete any existing copy of the file.
             */
            if (target.exists() && !target.delete()){
                // The failure is only logged; the transform still writes to the target.
                logger.severe(new StringBuffer("Error deleting file: ").append(target.getAbsolutePath()).toString());
            }
            
            /*
             *  Apply the transform.
             */
            FileTransform ft = new FileTransform(passwd, Cipher.DECRYPT_MODE, ClientConstants.SALT);
        
            ft.transform(source, target, 1);
            
        }catch(SecurityException e){
            throw new RecoveryException(e);
        }catch(TransformException e){
            // The TransformException detail is not kept, only the source path. The whole
            // local-media recovery stops.
            throw new RecoveryException(new StringBuffer("Error decrypting/uncompressing file: ").append(source.getAbsolutePath()).toString());
        }

        logger.info(new StringBuffer("File recovery successful: ").append(source.getAbsolutePath()).toString());
    
    }
    
    
    /**
     *  Backs up a directory and its sub-directories to the repository
     *  or to local media.<br>
     *   
     *  @param backupRootDir The directory to be backed up.
     *  @param backupMode The mode of the backup.
     *  @param targetDir The local target directory where files are being backed up
     *  to in local repository mode.
     *  @param excludedList A list of excluded files and directories.
     *  @exception BackupException If an unrecoverable error caused the
     *  backup to fail.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the backups that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void backupDir(String backupRootDir, int backupMode, String targetDir,  
            String passwd, FileList excludedList) throws BackupException,
            InterruptedException, RecoverableException{
        
        // backupFiles, compareDirs and createLocalDirStructure read these fields, so they must be
        // set before any of those is called.
        this.backupRootDir = backupRootDir;
        this.backupMode = backupMode;
        this.targetDir = targetDir;
        this.passwd = passwd;
        
        FileList clientDirList = new FileList();
            
        /*
         *  List the local directories below the backup root.
         */
        DirTree clientDir = new DirTree(backupRootDir);
        
        clientDir.getFileInfo(null, clientDirList, false, false);
        
        /*
         * Compare or complete the directory structure, depending on the
         * requested backup mode.
         */
        if (backupMode == 0){
            // compareRootOnly is a property on the shared clientConfig, so each backup call sets
            // it explicitly rather than relying on a previous value.
            clientConfig.setProperty("compareRootOnly", "false");
            // This runs before the root entry is appended below, so only real subdirectories are
            // compared on the server or created locally.
            compareDirs(clientDirList);
        }else{
            createLocalDirStructure(targetDir, backupRootDir, clientDirList);
        }
        
        /*
         *  Add a root entry so that files in the backup root are also backed up.
         */
        clientDirList.add(new FileProperties(File.separator, -1L));
        
        /*
         *  Inform the user of the number of directories to be processed.
         */
        if (statusLabel != null){
            // The total includes the root entry, so a root with two subdirectories reports three.
            statusLabel.setTotalDirs(clientDirList.size());
            statusLabel.resetCurrDir();
        }
            
        /*
         *  Get a list of files from each directory, and back them up.
         */
        FileList clientFileList = new FileList();
        Iterator dirIter = clientDirList.iterator();
        String dirname = null;
        String backupDir = null;
        
        while(dirIter.hasNext()){
            
            fsBackupStats.incrementDirStats(FSTransferStatistics.PROCESSED);
            
            if (statusLabel != null){
                statusLabel.incrementDir();
            }
            
            dirname = ((FileProperties) dirIter.next()).getFileName();
            
            // Entries are removed as they are processed, so clientDirList is empty when the loop
            // ends.
            dirIter.remove();
            
            try{            
                DirTree localDir = new DirTree(new StringBuffer(String.valueOf(backupRootDir)).append(dirname).toString());
                
                // The same list is reused for every directory. Clearing it before listing stops
                // one directory's files from being backed up again under the next.
                clientFileList.clear();

                /*
                 * List the files in this directory.
                 */
                localDir.getFileInfo(clientFileList, null, false, true);
                
            }catch(InterruptedException e){
                throw e;
            }catch(Exception e){
                logger.severe(new StringBuffer("Unable to list directory: ").append(backupRootDir).
                        append(dirname).append(", ").append(e.toString()).toString());
                fsBackupStats.incrementDirStats(FSTransferStatistics.FAILED);
                // A directory that cannot be listed is counted as a failure and skipped. The rest
                // of the backup continues.
                continue;
            }

            /*
             *  Build the full path of the directory being backed up.
             */
            if (dirname.compareTo(File.separator) == 0){
                // The root entry maps to backupRootDir itself, so the root's own files are reached
                // as backupRootDir plus their name.
                backupDir = backupRootDir;
            }else{
                backupDir = new StringBuffer(String.valueOf(backupRootDir)).append(dirname).toString();
                
                // On Windows a root ending in a separator would otherwise double it: C:\ plus
                // \docs gives C:\docs instead of C:\\docs.
                if (isWindowsClient && backupRootDir.endsWith(File.separator) &&
                    dirname.startsWith(File.separator))
                    backupDir = new StringBuffer(String.valueOf(backupRootDir)).append(dirname.substring(1)).toString();
            }
            
            /*
             *  Remove any excluded files from the list of files to be backed up.
             */
            Iterator fileIter = clientFileList.iterator();
            String file = null;
            
            while (fileIter.hasNext()){
                
                file = ((FileProperties)fileIter.next()).getFileName();
                
                // Exclusion is looked up by the full path string built from backupDir and the file
                // name. Entries in excludedList must therefore use this same form.
                if ((excludedList.indexOf(new StringBuffer(String.valueOf(backupDir)).append(file).toString())) != -1){
                    fileIter.remove();
                }
            }
                
            /*
             *  Process the list of files.
             */
            try{
                backupFiles(clientFileList, backupDir);

            }catch(RecoverableException e){
                // Only RecoverableException is handled here. BackupException and
                // InterruptedException leave the method and end the backup of this selection.
                logger.severe(new StringBuffer("Error backing up: ").append(backupRootDir).append(dirname).
                        append(", ").append(e.toString()).toString());
                fsBackupStats.incrementDirStats(FSTransferStatistics.FAILED);
            }
            
        }
        
    }
    
     /**
     *  Backs up a single file to the repository.<br>
     *    
     *  @param fp The file to be backed up.
     *  @param backupMode The mode of the backup.
     *  @param targetDir The local target directory where files are being backed up
     *  to in local repository mode.
     *  @exception BackupException If an unrecoverable error caused the
     *  backup to fail.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the backups that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void backupFile(FileProperties fp, int backupMode, String targetDir, 
            String passwd) throws BackupException,
            InterruptedException, RecoverableException{
        
        this.backupMode = backupMode;
        this.targetDir = targetDir;
        this.passwd = passwd;

        String file = fp.getFileName();
        // The name must contain a separator. Without one, lastIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException. For /home/u/a.txt, backupRootDir becomes /home/u
        // with no trailing separator.
        backupRootDir = file.substring(0,file.lastIndexOf(File.separatorChar));
        // filename keeps its leading separator (/a.txt), so backupRootDir plus filename rebuilds
        // the full path in backupFiles.
        String filename = file.substring(file.lastIndexOf(File.separatorChar));
        
        FileList clientDirList = new FileList();
                
        /*
         * Compare or complete the directory structure, depending on the
         * requested backup mode.
         */
        if (backupMode == 0){
            // compareDirs reads the backupRootDir field, so that field has to be set first, as
            // above. compareRootOnly lives on the shared clientConfig and is overwritten on each
            // call.
            clientConfig.setProperty("compareRootOnly", "true");
            compareDirs(clientDirList);
        }else{
            createLocalDirStructure(targetDir, backupRootDir, clientDirList);
        }
        
        /*
         *  Inform the user of the number of directories to be processed.
         */
        if (statusLabel != null){
            // clientDirList is empty here, so the total is set to zero before incrementDir marks
            // the single directory in progress.
            statusLabel.setTotalDirs(clientDirList.size());
            statusLabel.resetCurrDir();
            statusLabel.incrementDir();
        }
        
        FileList clientFileList = new FileList();

        clientFileList.add(new FileProperties(filename, fp.getLastModified(), fp.getLength()));
        
        backupFiles(clientFileList, backupRootDir);
        
    }
    
    /**
     *  Backs up a list of files to the repository.<br>
     *  
     *  @param clientFileList The list of files to be backed up.
     *  @param backupDir The directory being backed up.
     *  @exception BackupException If an unrecoverable error caused the
     *  backup to fail.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the backups that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void backupFiles(FileList clientFileList, String backupDir) throws BackupException,
            InterruptedException, RecoverableException{
    
        ArrayList modFlags = null;
        String modTarget = null;                /* Target directory for local media backups */
        File source = null;
        File target = null;
        
        /*
         *  Backup in repository backup mode.
         */
        if (backupMode == 0){
        
                /*
                 *  Compare the files with the repository to decide which must be
                 *  uploaded and which can be synchronised.
                 */
                modFlags = compareFiles(clientFileList, backupDir);
        }else{
            
            /*
             *  Build the modTarget
             */
            if (isWindowsClient)
                modTarget = new StringBuffer(String.valueOf(targetDir)).append(File.separator).append(backupDir.replaceAll(":", "")).toString();
            else{
                // A backupDir equal to the root separator maps to targetDir itself. Otherwise
                // targetDir, a separator and the full backupDir are joined. On Windows the colon
                // is dropped instead, so E:\bk plus C:\data gives E:\bk\C\data.
                if (backupDir.compareTo(File.separator) == 0)
                    modTarget = targetDir;
                else
                    modTarget = new StringBuffer(String.valueOf(targetDir)).append(File.separator).append(backupDir).toString();
            }
        }
        
        /*
         *  Inform the user of the number of files to process.
         */
        if (statusLabel != null){
            statusLabel.setTotalFiles(clientFileList.size());
            statusLabel.resetCurrFile();
        }
            
        FileProperties fp;
        String filename = null;
        String modFilename = null;

        /*
         *  Backup the files in the directory.
         */
        int fileElem = 0;
        // modFlags is read by position through fileElem, so entry i must belong to the i-th file
        // sent to compareFiles. The loop has no continue, so fileElem advances exactly once per
        // file and stays aligned even though entries are removed as they go.
        Iterator fileIter = clientFileList.iterator();
        while (fileIter.hasNext()){
            
            /*
             *  Inform the user of the file being processed.
             */
            if (statusLabel != null){
                statusLabel.incrementFile();
            }

            /*
             *  Process the File.
             */
            fp = (FileProperties)fileIter.next();
            
            fileIter.remove();

            filename = fp.getFileName();
            
            boolean errorFlag = false;
            // Sizes are counted in whole kilobytes, truncated: 1500 bytes counts as 1, and
            // anything under 1024 bytes as 0. The int cast wraps for lengths of 2^31 KB and above.
            int fileLength = (int) (fp.getLength() / 1024);
                    
            // PROCESSED records every file considered. Later steps add the file to TRANSFERRED (full
            // upload or local copy), UPDATED (sync) or FAILED.
            fsBackupStats.incrementFileStats(FSTransferStatistics.PROCESSED);
            fsBackupStats.incrementByteStats(FSTransferStatistics.PROCESSED, fileLength);

            
            /*
             *  Check whether this is ordinary or repository backup.
             */
            if (backupMode == 0){
        
                /*
                 * Check to see whether it is a simple file upload or a 
                 * synchronisation of an existing document.
                 */
                String flag = (String)modFlags.get(fileElem);
                
                /*
                 * For new and modified files, upload or synchronise the file.
                 */
                if (flag.compareTo("N") == 0 || flag.compareTo("M") == 0){

                    boolean outOfMemory = false;        /* Flag for out of memory condition */

                    source = new File(new StringBuffer(String.valueOf(backupDir)).append(filename).toString());
                    
                    /*
                     *  Perform a sync (i.e. delta backup) for modified files.
                     */
                    if (flag.compareTo("M") == 0){
                        try{
                            syncFile(source);
                            
                            fsBackupStats.incrementFileStats(FSTransferStatistics.UPDATED);
                            fsBackupStats.incrementByteStats(FSTransferStatistics.UPDATED, fileLength);

                        }catch(SyncException e){
                            // A sync failure is counted, and the file is not retried as an upload.
                            errorFlag = true;
                            
                            fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                            fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);
                        }catch (OutOfMemoryError e){
                            // Running out of memory during a sync is not counted as a failure.
                            // outOfMemory sends the same file through a full upload below.
                            outOfMemory = true;
                        }
                    }
                    
                    /*
                     *  Either perform a file upload or fallback to upload after out-of-heap error.
                     */
                    if (flag.compareTo("N") == 0 || outOfMemory)
                    {
                        // Only a NetworkException inside uploadFile aborts the run, as a
                        // BackupException. An UploadException marks this file failed and the loop
                        // continues.
                        try{
                            uploadFile(source);

                            fsBackupStats.incrementFileStats(FSTransferStatistics.TRANSFERRED);
                            fsBackupStats.incrementByteStats(FSTransferStatistics.TRANSFERRED, fileLength);

                        }catch(UploadException e){
                            errorFlag = true;

                            fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                            fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);
                        }
                    }
                
                    // TreeSet.add keeps an element that already compares equal and ignores the new
                    // one, so the old record is removed first. Without the remove, the stored
                    // timestamp and error flag would never change after the first backup of a
                    // file.
                    backupRecords.remove(new FSBackupRecord(new StringBuffer(String.valueOf(backupDir)).append(filename).toString(), fp.getLastModified(), false));
                    backupRecords.add(new FSBackupRecord(new StringBuffer(String.valueOf(backupDir)).append(filename).toString(), fp.getLastModified(), errorFlag));
                    // backupErrors holds full path strings. A failed file is added, and a later
                    // success removes it.
                    if (errorFlag)
                        backupErrors.add(new StringBuffer(String.valueOf(backupDir)).append(filename).toString());
                    else
                        backupErrors.remove(new StringBuffer(String.valueOf(backupDir)).append(filename).toString());
                
                }else{
                    // Files flagged anything other than N or M, including Y, are recorded as
                    // backed up without any transfer and are cleared from the error set.
                    backupRecords.remove(new FSBackupRecord(new StringBuffer(String.valueOf(backupDir)).append(filename).toString(), fp.getLastModified(), false));
                    backupRecords.add(new FSBackupRecord(new StringBuffer(String.valueOf(backupDir)).append(filename).toString(), fp.getLastModified(), false));
                    backupErrors.remove(new StringBuffer(String.valueOf(backupDir)).append(filename).toString());
                }
            }else{
                
                /*
                 * Build the target filename.
                 */
                if (isWindowsClient)
                    modFilename = filename.replaceAll(":", "");
                else
                    modFilename = filename;

                /*
                 *  Process the file according to the local backup mode.
                 */
                source = new File(new StringBuffer(String.valueOf(backupDir)).append(filename).toString());
                // modFilename drops colons only on Windows; on other clients the name is used as
                // is.
                target = new File(new StringBuffer(String.valueOf(modTarget)).append(modFilename).toString());
                
                try{
                    /*
                     *   Delete any existing copy of the file.
                     */
                    if (target.exists() && !target.delete()){
                        // A failed delete is only logged. The transform is still attempted against
                        // the existing target.
                        logger.severe(new StringBuffer("Error deleting file: ").append(target.getAbsolutePath()).toString());
                    }

                    /*
                     * Create a FileTransform to perform the operation.
                     */
                    FileTransform ft = new FileTransform(passwd, Cipher.ENCRYPT_MODE, ClientConstants.SALT);
                
                    // The salt constant here is the same one decryptFile uses when recovering from
                    // local media.
                    ft.transform(source, target, 0);
                    
                    fsBackupStats.incrementFileStats(FSTransferStatistics.TRANSFERRED);
                    fsBackupStats.incrementByteStats(FSTransferStatistics.TRANSFERRED, fileLength);

                }catch(SecurityException e){

                    fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                    fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);

                    // In local-media mode any security or transform failure aborts the whole
                    // backup. In repository mode, by contrast, a failed file only counts as an
                    // error.
                    throw new BackupException(e);
                }catch(TransformException e){
                    
                    System.out.println(e.toString());

                    fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                    fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);
                    
                    throw new BackupException(new StringBuffer("Error encrypting/compressing file: ").append(source.getAbsolutePath()).toString());
                }

                /*
                 * Update the file's last modified date to match the original file.
                 */
                target.setLastModified(source.lastModified());
                
                /*
                 * Write log entry.
                 */
                logger.info(new StringBuffer("File backup successful: ").append(source.getAbsolutePath()).toString());
            }
            
            // Thread.interrupted() clears the flag, and it is tested only after a file completes,
            // so cancellation never stops a file midway.
            if (Thread.interrupted()){
                throw new InterruptedException();
            }
            
            fileElem++;
        }
    }    
    
    /**
     *  Sets all configuration properties.
     *  
     *  @param config The FileStore configuration object
     *  retrieved from from disk.
     */
    public void setProperties(FileStoreConfig config){

        // This must run before loadFSBackupRecords, which reads logDirectory from clientConfig.
        // clientOS is read without a null check, so a missing clientOS property throws
        // NullPointerException.
        clientConfig = config;
        httpServerAddress = config.getProperty("serverName");
        // All Windows-specific path handling in this class depends on clientOS starting with
        // "Windows".
        isWindowsClient = (config.getProperty("clientOS").startsWith("Windows"));

        /*
         *  Unregister the HTTPS protocol and register with our
         *  custom scheme.
         */
        Protocol.unregisterProtocol("https");
        // Protocol's registry is global to the JVM, so this replaces https for every HttpClient
        // user in the process, not only this engine. The port given here is used when a URL names
        // none.
        Protocol fshttps = new Protocol("https",
                new ClientAuthSocketFactory(config), 443);
        Protocol.registerProtocol("https", fshttps);

    }
    
    /**
     *  Recovers a directory tree from the repository. Recursively recovers all 
     *  files and sub-directories.<br>
     *   
     *  @param sourceDir The repository directory to be recovered.
     *  @param targetDir The root local directory where the recovery is to be 
     *  performed. A sub-directory will be created for the recovery named
     *  raltebex_recovery_DDMMYYYY.
     *  @param excludedList A list of excluded files and directories.
     *  @throws RecoveryException If an unrecoverable error caused the
     *  recovery to fail.
     *  @exception InterruptedException If the recovery was terminated during
     *  processing.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the recovery that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void recoverDir(String sourceDir, String targetDir, FileList excludedList) 
    throws RecoveryException, InterruptedException, RecoverableException{
       
        FileList dirList = new FileList();
        FileList fileList = new FileList();
        
        ArrayList remoteContent = getRemoteContent(sourceDir);
        
        // getRemoteContent throws when there is no listing, so nothing is created for it.
        if (remoteContent != null){
            dirList = (FileList)remoteContent.get(0);
            fileList = (FileList)remoteContent.get(1);
        }
            
        // Recovery goes into targetDir/raltebex_recovery_ followed by ddMMyyyy, so runs on the
        // same day share one directory.
        this.targetDir = new StringBuffer(String.valueOf(targetDir)).append(File.separator).
                append("raltebex_recovery_").append(getDateStamp()).toString();
        
        try{
            /* Create the local directory structure */
            createLocalDirStructure(this.targetDir, sourceDir, dirList);
        }catch(SecurityException e){
            throw new RecoveryException(e);
        }

        /*
         *  Write the files.
         */
        FileProperties fp;
        String fileName;
        int fileLength;
        
        Iterator fileIter = fileList.iterator();
        while (fileIter.hasNext())
        {
            fp = (FileProperties)fileIter.next();
            
            fileIter.remove();
            
            // Remote file names are relative to sourceDir. The full repository path is rebuilt
            // here and used both for exclusion and for the download.
            fileName = new StringBuffer(String.valueOf(sourceDir)).append(fp.getFileName()).toString();
            
            /*
             *  Skip any excluded files in the repository.
             */
            if (excludedList.indexOf(fileName) != -1){
                // Excluded files are skipped before any counter is touched, so they appear in no
                // statistics.
                continue;
            }

            fileLength = (int) (fp.getLength() / 1024);
        
            fsRecoveryStats.incrementFileStats(FSTransferStatistics.PROCESSED);
            fsRecoveryStats.incrementByteStats(FSTransferStatistics.PROCESSED, fileLength);

            try{
                /*
                 * Download the file.
                 */
                downloadFile(fileName, this.targetDir);

                fsRecoveryStats.incrementFileStats(FSTransferStatistics.TRANSFERRED);
                fsRecoveryStats.incrementByteStats(FSTransferStatistics.TRANSFERRED, fileLength);

            }catch(DownloadException e){
                // A failed file is counted and the loop continues. Only a RecoveryException ends
                // the recovery.
                fsRecoveryStats.incrementFileStats(FSTransferStatistics.FAILED);
                fsRecoveryStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);

            }
            
            if (Thread.interrupted()){
                throw new InterruptedException();
            }
        }
        
    }
    
    
    /**
     *  Recovers a single file from the repository.<br> 
     *   
     *  @param fp The file to be recovered.
     *  @param targetDir The local directory where the recovery is to be 
     *  performed. A sub-directory will be created for the recovery named
     *  raltebex_recovery_DDMMYYYY.
     *  @throws RecoveryException If an unrecoverable error caused the
     *  recovery to fail.
     *  @exception InterruptedException If the recovery was terminated during
     *  processing.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the recovery that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void recoverFile(FileProperties fp, String targetDir) 
    throws RecoveryException, InterruptedException, RecoverableException{
       
        this.targetDir = new StringBuffer(String.valueOf(targetDir)).append(File.separator).
                append("raltebex_recovery_").append(getDateStamp()).toString();
        
        String fileName = fp.getFileName();
        
        int fileLength = (int) (fp.getLength() / 1024);
    
        try{
            // fileName is the full repository path, and File(parent, child) places it under the
            // recovery directory: /r plus /home/u/a.txt gives /r/home/u/a.txt.
            File f = new File(this.targetDir, fileName);
            
            try{
                // The empty file is created only inside the recovery directory. Creation errors
                // are ignored; downloadFile repeats the containment check.
                if (isWithinDir(this.targetDir, f.getPath()))
                    f.createNewFile();
            }catch(IOException e){
            }
            
            /*
             * Download the file.
             */
            downloadFile(fileName, this.targetDir);

            fsRecoveryStats.incrementFileStats(FSTransferStatistics.TRANSFERRED);
            fsRecoveryStats.incrementByteStats(FSTransferStatistics.TRANSFERRED, fileLength);

            
        }catch(DownloadException e){
            fsRecoveryStats.incrementFileStats(FSTransferStatistics.FAILED);
            fsRecoveryStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);        
        
            // A failed download is reported as recoverable, so doRecovery skips this file and
            // carries on.
            throw new RecoverableException();
        }
        
    }
    
    
    /**
     *  Recovers a directory tree from a locally-stored backup. Recovers all 
     *  existing files and sub-directories and decrypts them when recovering.<br>
     *   
     *  @param sourceDir The path to the locally-stored directory to be recovered.
     *  @param targetDir The root local directory where the recovery is to be 
     *  performed. A sub-directory will be created for the recovery named
     *  raltebex_recovery_DDMMYYYY.
     *  @param passwd The password to be used for decryption.
     *  @throws RecoveryException If an unrecoverable error caused the
     *  recovery to fail.
     *  @exception InterruptedException If the recovery was terminated during
     *  processing.
     *  @exception RecoverableException If a recoverable error occurred in
     *  any part of the recovery that skipped files or directories.
     *  @see File
     *  @see FileList
     */
    public void recoverFromLocalMedia(String sourceDir, String targetDir, String passwd) 
    throws RecoveryException, InterruptedException, RecoverableException{
       
        // decryptFile reads passwd and targetDir from fields, so both are set before any file is
        // processed.
        this.passwd = passwd;
        
        FileList dirList = new FileList();
        FileList fileList = new FileList();
        
        /*
         *  Get the directory tree from the local device
         */
        DirTree localDir = new DirTree(sourceDir);
        
        localDir.getFileInfo(null, dirList, false, false);
        
        /*
         *  Create the recovery directory
         */
        this.targetDir = new StringBuffer(String.valueOf(targetDir)).append(File.separator).
                append("raltebex_recovery_").append(getDateStamp()).toString();
        
        // An empty dirElement puts the mirrored directories directly under the recovery directory.
        try{
            /* Create the local directory structure */
            createLocalDirStructure(this.targetDir, "", dirList);
        }catch(SecurityException e){
            throw new RecoveryException(e);
        }

        /*
         *  Add a root entry so that files in the source root are also recovered.
         */
        dirList.add(new FileProperties(File.separator, -1L));

        /*
         *  Recover the backup directory by directory and decrypt as we go.
         */
        FileProperties fp;
        String fileName = null;
        String dirName = null;
        String encryptedFile = null;
        String targetFile = null;
        int fileLength = 0;
        Iterator dirIter = dirList.iterator();

        while(dirIter.hasNext()){
            
            dirName = ((FileProperties) dirIter.next()).getFileName();
            
            // Directories are dropped from dirList as they are processed. createLocalDirStructure
            // has already used the full list by then.
            dirIter.remove();
            
            fsRecoveryStats.incrementDirStats(FSTransferStatistics.PROCESSED);
            
            try{            
                DirTree currDir = new DirTree(new StringBuffer(String.valueOf(sourceDir)).append(dirName).toString());
                
                currDir.getFileInfo(fileList, null, false, true);
                
            }catch(RecoverableException e){

                fsRecoveryStats.incrementDirStats(FSTransferStatistics.FAILED);

                // Unlike remote recovery, a directory that cannot be listed ends the whole
                // local-media recovery.
                throw new RecoveryException(e.toString());
                
            }

            // fileList is never cleared explicitly. It is empty before the next directory's
            // getFileInfo only because every entry is removed below, so skipping that remove would
            // carry files over into the next directory.
            Iterator fileIter = fileList.iterator();

            while (fileIter.hasNext()){
                fp = (FileProperties)fileIter.next();
            
                fileIter.remove();

                fileName = fp.getFileName();

                fileLength = (int) (fp.getLength() / 1024);

                fsRecoveryStats.incrementFileStats(FSTransferStatistics.PROCESSED);
                fsRecoveryStats.incrementByteStats(FSTransferStatistics.PROCESSED, fileLength);

                /*
                 *  Decrypt the file.
                 */
                encryptedFile = new StringBuffer(String.valueOf(sourceDir)).append(dirName).append(fileName).toString();
                // encryptedFile points into the media, and targetFile is relative to the recovery
                // directory. With sourceDir /media/bk, dirName /docs and fileName /a.txt they give
                // /media/bk/docs/a.txt and /docs/a.txt.
                targetFile = new StringBuffer(String.valueOf(dirName)).append(fileName).toString();

                // A decryption failure throws RecoveryException and stops the recovery; there is
                // no per-file skip here.
                decryptFile(encryptedFile, targetFile);

                fsRecoveryStats.incrementFileStats(FSTransferStatistics.TRANSFERRED);
                fsRecoveryStats.incrementByteStats(FSTransferStatistics.TRANSFERRED, fileLength);

                if (Thread.interrupted()){
                    throw new InterruptedException();
                }
            }

        }
    }
    
    /**
     *  Creates the corresponding local directories.
     *   
     *  @param targetDir The target directory for the recovery (when 
     *  recovering from the server) or backup (when backing out to
     *  a local device).
     *  @param dirElement The current element directory.
     *  @param dirList List of directories to be created.
     *  @exception InterruptedException If the operation was terminated during
     *  processing.
     *  @exception RecoverableException If a directory cannot be created.
     *  @exception SecurityException If access to the local file system
     *  is denied.
     *  @see File
     *  @see FileList
     */
    private void createLocalDirStructure(String targetDir, String dirElement,
    FileList dirList) throws RecoverableException, 
    SecurityException, InterruptedException{
        
        String modElement = null;

        // Colons are stripped on Windows so a drive letter becomes a plain directory: D:\restore
        // plus C:\data gives D:\restore\C\data. An empty dirElement, as passed for local media,
        // leaves the structure directly under targetDir.
        if (isWindowsClient)
            modElement = new StringBuffer(String.valueOf(targetDir)).append(File.separator).append(dirElement.replaceAll(":", "")).toString();
        else
            modElement = new StringBuffer(String.valueOf(targetDir)).append(File.separator).append(dirElement).toString();
        
        // Containment is checked before anything is created. The first escaping entry throws
        // RecoverableException, and directories created before it are left in place.
        if (!isWithinDir(targetDir, modElement)){
            throw new RecoverableException(new StringBuffer("Directory lies outside target: ").append(modElement).toString());
        }
        
        /* Create the parent directory */
        createDirectory(modElement);
        
        /* Create the local directory structure */
        Iterator dirIter = dirList.iterator();
        String dirName = null;
        
        while(dirIter.hasNext()){
           
            dirName = ((FileProperties) dirIter.next()).getFileName();
            
            /*
             *  Create the directory.
             */
            String newDirName = new StringBuffer(String.valueOf(modElement)).append(dirName).toString();
            // Directory names are appended directly to modElement, so each entry must start with a
            // separator: /r/home plus /u/docs gives /r/home/u/docs.
            if (!isWithinDir(targetDir, newDirName)){
                throw new RecoverableException(new StringBuffer("Directory lies outside target: ").append(newDirName).toString());
            }
            createDirectory(newDirName);
            
            if (Thread.interrupted()){
                throw new InterruptedException();
            }
        }
    }
    
    /**
     *  Checks whether a path resolves to the base directory or a location below it.
     *
     *  @param baseDir The base directory.
     *  @param path The path to be checked.
     *  @return true if the path lies within the base directory.
     */
    private boolean isWithinDir(String baseDir, String path){
        try{
            String base = new File(baseDir).getCanonicalPath();
            // The canonical form resolves .. segments and symbolic links, so /data/bk/../etc is
            // compared as /data/etc.
            String child = new File(path).getCanonicalPath();
            // The separator is added so that a sibling sharing the prefix is rejected: with base
            // /data/bk, /data/bk2/x fails while /data/bk/x passes. A base that already ends with a
            // separator, such as a filesystem root, is used as is.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return child.equals(base) || child.startsWith(prefix);
        }catch(IOException e){
            // A path that cannot be canonicalised is treated as lying outside, so every caller
            // rejects it.
            return false;
        }
    }
    
    /**
     *  Creates the requested directory if it does not already exist.
     *   
     *  @param dirName The directory to be created.
     *  @exception RecoverableException If a recoverable occurs such that the
     *  directory requested cannot be created.
     */
    private void createDirectory(String dirName) throws RecoverableException{
        
        File newDir = new File(dirName);
        
        // exists() is also true for a plain file of that name. In that case nothing is created and
        // no error is raised.
        if (!newDir.exists()){
            // mkdirs creates any missing parent directories as well.
            if (!newDir.mkdirs()){
                throw new RecoverableException(new StringBuffer("Failed to create directory: ").append(newDir.getAbsolutePath()).toString());
            }
            
            logger.info(new StringBuffer("Created local directory: ").append(newDir.getAbsolutePath()).toString());
        }
    }
    
    /**
     *  Generates a ddMMyyyy date stamp from the current day.
     *   
     *  @return The current date as a string.
     *  @see SimpleDateFormat
     */
    public String getDateStamp(){
              
        // A new formatter is made on each call, since SimpleDateFormat instances are not safe to
        // share across threads.
        SimpleDateFormat formatter = new SimpleDateFormat ("ddMMyyyy");
   
        // The date is formatted in the default time zone with a two-digit day, a two-digit month
        // and a four-digit year.
        return formatter.format(new Date(System.currentTimeMillis()));
    
    }
    
    /** 
     *  Loads the persisted records of file backups and backup errors,
     *  creating empty sets if they cannot be read.
     */
    private void loadFSBackupRecords(){
        
        String logDir = null;
        ObjectInputStream ois = null;
        
        // An empty logDirectory means the data files are read from the process working directory.
        // A missing property throws NullPointerException.
        if (clientConfig.getProperty("logDirectory").compareTo("") == 0)
            logDir = "";
        else
            logDir = new StringBuffer(String.valueOf(clientConfig.getProperty("logDirectory"))).
                append(File.separator).toString();
        
        try{
        
            ois = new ObjectInputStream(new FileInputStream(new StringBuffer(String.valueOf(logDir)).
                    append("fs_backup_records.dat").toString()));
            
            backupRecords = (TreeSet) ois.readObject();
            
        }catch(Exception e){
            // Any failure, a missing file as much as an unreadable one, silently starts an empty
            // record set. The two files are loaded independently, so one can survive while the
            // other resets.
            backupRecords = new TreeSet(new FSBackupRecordComparator());
        }finally{
            if (ois != null){
                try{
                    ois.close();
                }catch(IOException ioe){}
            }
        }
        
        try{
        
            ois = new ObjectInputStream(new FileInputStream(new StringBuffer(String.valueOf(logDir)).
                    append("fs_backup_errors.dat").toString()));
            
            backupErrors = (TreeSet) ois.readObject();
            
        }catch(Exception e){
            // A fresh error set orders paths case-insensitively, so paths that differ only in case
            // count as one entry.
            backupErrors = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        }finally{
            if (ois != null){
                try{
                    ois.close();
                }catch(IOException ioe){}
            }
        }
    }
    
    /** 
     *  Persists the records of file backups and backup errors as
     *  objects serialized to disk.
     */
    public void saveFSBackupRecords() throws IOException{
        
        String logDir = null;
        ObjectOutputStream oos = null;
        
        // This must resolve the same directory as loadFSBackupRecords so that the next start finds
        // these files.
        if (clientConfig.getProperty("logDirectory").compareTo("") == 0)
            logDir = "";
        else
            logDir = new StringBuffer(String.valueOf(clientConfig.getProperty("logDirectory"))).
                append(File.separator).toString();
        
        try{
            oos = new ObjectOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(logDir)).
                    append("fs_backup_records.dat").toString()));
        
            oos.writeObject(backupRecords);
            
        }catch(Exception ex){
            // The cause is dropped, so callers only learn that saving failed. If the records file
            // fails, the errors file is not written.
            throw new IOException();
        }finally{
            // close() can itself throw IOException out of this method.
            if (oos != null)
                oos.close();
        }
        
        try{
            /*
             *  Persist the backup error list
             */
            oos = new ObjectOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(logDir)).
                    append("fs_backup_errors.dat").toString()));
        
            oos.writeObject(backupErrors);
            
        }catch(Exception ex){
            throw new IOException();
        }finally{
            if (oos != null)
                oos.close();
        }
        
    }
    
    /** 
     * Returns the record of FSBackupRecords.
     * 
     *  @return The list of backup records.
     */
    public TreeSet getBackupRecords(){
        // This returns the live set, not a copy, so changes made by the caller are saved by the
        // next saveFSBackupRecords.
        return backupRecords;
    }
    
    /** 
     * Returns the record of failed FSBackupRecords.
     * 
     *  @return The list of unsuccessfully backed up files.
     */
    public TreeSet getBackupErrors(){
        // This returns the live set, not a copy, so changes made by the caller are saved by the
        // next saveFSBackupRecords.
        return backupErrors;
    }
    
    /**
     *  Performs a backup of the selected files or directories.<br>
     *   
     *  @param backupMode The mode of the backup.
     *  @param targetDir The local target directory where files are being backed up
     *  to in local repository mode.
     *  @param passwd The password to be used for encryption.
     *  @param localFSTree The client-specific file system selection tree.
     */    
    public Object doBackup(int backupMode, String targetDir, String passwd, FileSystemTree localFSTree){
       
        try{
            if (backupMode == 0)
                logger.info(new StringBuffer("Starting backup to ").append(clientConfig.getProperty("serverName")).append("...").toString());
            else
                logger.info("Starting backup to local media...");
            
            /*
             *  Process each element of the selected tree.
             */
            ArrayList backupList = localFSTree.getSelectedElements();
            // The selection list holds directories at index 0, single files at index 1 and
            // exclusions at index 2.
            FileList dirList = (FileList)backupList.get(0);
            FileList fileList = (FileList)backupList.get(1);
            FileList excludedList = (FileList)backupList.get(2);
            
            /*
             *  Inform the user of the number of elements to be processed.
             */
            if (statusLabel != null){
                statusLabel.setTotalElements(dirList.size()+fileList.size());
                statusLabel.resetCurrElement();
            }
            
            /*
             *  Check the validity of the selection.
             */
            if (dirList.size() == 0 && fileList.size() == 0){
                // An empty selection is only logged; the method still reports a completed backup.
                logger.warning("No files or directories selected for backup");
            }
                        
            /*
             *  Ensure that the host name is set up if backing up to
             *  the remote server.
             */
            if (backupMode == 0 && 
                    clientConfig.getProperty("hostName").compareTo("") == 0){
                // This is checked only in repository mode and after the label is set up, so
                // local-media backups never need a host name.
                throw new HostNameException();
            }
            
            String dir = null;       
            Iterator dirIter = dirList.iterator();
            while(dirIter.hasNext()){
                fsBackupStats.incrementDirStats(FSTransferStatistics.PROCESSED);

                if (statusLabel != null){
                    statusLabel.incrementElement();
                }

                dir = ((FileProperties) dirIter.next()).getFileName();

                try{
                    // Directories are processed before single files. A BackupException stops the
                    // whole run and returns its message at once.
                    backupDir(dir, backupMode, targetDir, passwd, excludedList);                        
                }catch(BackupException e){
                    logger.severe(e.toString());
                    logger.severe(new StringBuffer("Unrecoverable backup failure in: ").append(dir).append(" - please re-run backup").toString());
                    
                    fsBackupStats.incrementDirStats(FSTransferStatistics.FAILED);
                    return new StringBuffer("Unrecoverable backup failure in: ").append(dir).toString();
                }catch(RecoverableException e){
                    logger.severe(e.toString());
                    logger.warning(new StringBuffer("Skipping: ").append(dir).append(" - please re-run backup for this directory").toString());

                    // A recoverable failure is counted, and the next selected directory is tried.
                    fsBackupStats.incrementDirStats(FSTransferStatistics.FAILED);
                }

            }
            
            String file = null;
            FileProperties fp;
            int fileLength = 0;
            
            Iterator fileIter = fileList.iterator();
            while(fileIter.hasNext()){
                
                if (statusLabel != null){
                    statusLabel.incrementElement();
                }

                fp = (FileProperties) fileIter.next();
                file = fp.getFileName();
                fileLength = (int) (fp.getLength() / 1024);

                try{
                    backupFile(fp, backupMode, targetDir, passwd);                        
                }catch(BackupException e){
                    logger.severe(e.toString());
                    logger.severe(new StringBuffer("Unrecoverable backup failure for: ").append(file).append(" - please re-run backup").toString());
                    
                    fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                    fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);
                    return new StringBuffer("Unrecoverable backup failure for: ").append(file).toString();
                }catch(RecoverableException e){
                    logger.severe(e.toString());
                    logger.warning(new StringBuffer("Skipping: ").append(file).append(" - please re-run backup for this file").toString());

                    fsBackupStats.incrementFileStats(FSTransferStatistics.FAILED);
                    fsBackupStats.incrementByteStats(FSTransferStatistics.FAILED, fileLength);
                }

            }
        }catch(InterruptedException e){
            logger.warning("Backup cancelled");
            // An InterruptedException from any depth ends here. Work already done stays done, and
            // this method does not save the backup records.
            return "Backup cancelled.";
        }catch(HostNameException e){
            logger.warning("Backup failed: host name not specified");
            return "Backup failed: host name not specified.";
        }
        
        // The result depends on the accumulated statistics, which are not reset here. Counts from
        // earlier runs carry over unless resetBackupStats is called.
        if (!fsBackupStats.failuresReported())
            return "Backup completed with no errors.";
        else
            return "Backup completed with errors - please check log.";
        
    }
    
    /**
     *  Completes a recovery of selected files and directories.<br>
     *   
     *  @param recoveryMode The mode of recovery (from the repository or 
     *  local media.
     *  @param targetDir The current directory where the recovery is to be 
     *  performed. A sub-directory is created for the recovery named
     *  raltebex_recovery_DDMMYYYY.
     *  @param sourceDir The source (repository) directory where the recovery
     *  is taking place.
     *  @param passwd The password to be used for decryption.
     *  @param serverFSTree The client-specific file system selection tree.
     */    
    public Object doRecovery(int recoveryMode, String targetDir,
            String sourceDir, String passwd, FileSystemTree serverFSTree){
        
        try{
            if (recoveryMode == 0)
                logger.info(new StringBuffer("Starting recovery from ").append(clientConfig.getProperty("serverName")).append("...").toString());
            else
                logger.info("Starting recovery from local media...");
            
            if (recoveryMode == 0)
            {

                /*
                 *  Process each element of the repository directory tree.
                 */
                ArrayList recoveryList = serverFSTree.getSelectedElements();
                FileList dirList = (FileList)recoveryList.get(0);
                FileList fileList = (FileList)recoveryList.get(1);
                FileList excludedList = (FileList)recoveryList.get(2);

                /*
                 *  Check the validity of the selection.
                 */
                if (dirList.size() == 0 && fileList.size() == 0){
                    logger.warning("No files or directories selected for recovery");
                }

                String dir = null;       
                Iterator dirIter = dirList.iterator();
                while(dirIter.hasNext()){
                    fsRecoveryStats.incrementDirStats(FSTransferStatistics.PROCESSED);

                    dir = ((FileProperties) dirIter.next()).getFileName();

                    try{
                        // A RecoveryException ends the whole run; a RecoverableException only
                        // skips this directory.
                        recoverDir(dir, targetDir, excludedList);                        
                    }catch(RecoveryException e){
                        logger.severe(e.toString());
                        logger.severe(new StringBuffer("Unrecoverable failure in: ").append(dir).append(" - please re-run recovery").toString());

                        fsRecoveryStats.incrementDirStats(FSTransferStatistics.FAILED);
                        return new StringBuffer("Unrecoverable failure in: ").append(dir).toString();
                    }catch(RecoverableException e){
                        logger.severe(e.toString());
                        logger.warning(new StringBuffer("Skipping: ").append(dir).append(" - please re-run recovery for this directory").toString());

                        fsRecoveryStats.incrementDirStats(FSTransferStatistics.FAILED);
                    }

                }

                String file = null;
                FileProperties fp;

                Iterator fileIter = fileList.iterator();
                while(fileIter.hasNext()){

                    fp = (FileProperties) fileIter.next();
                    file = fp.getFileName();

                    try{
                        recoverFile(fp, targetDir);                        
                    }catch(RecoveryException e){
                        logger.severe(e.toString());
                        logger.severe(new StringBuffer("Unrecoverable failure for: ").append(file).append(" - please re-run recovery").toString());

                        fsRecoveryStats.incrementFileStats(FSTransferStatistics.FAILED);
                        return new StringBuffer("Unrecoverable failure for: ").append(file).toString();
                    }catch(RecoverableException e){
                        logger.severe(e.toString());
                        logger.warning(new StringBuffer("Skipping: ").append(file).append(" - please re-run recovery for this file").toString());

                        fsRecoveryStats.incrementFileStats(FSTransferStatistics.FAILED);
                    }

                }
            }else{
                try{
                    recoverFromLocalMedia(sourceDir, targetDir, passwd);
                }catch(InterruptedException e){
                    throw e;
                }catch(Exception e){
                    logger.severe(e.toString());
                    return "Unrecoverable failure - please re-run recovery.";
                }
            }
        }catch(InterruptedException e){
            logger.warning("Recovery cancelled");
            return "Recovery cancelled.";
        }
        
        // Counts from earlier runs carry over into this result unless resetRecoveryStats is
        // called.
        if (!fsRecoveryStats.failuresReported())
            return "Recovery completed with no errors.";
        else
            return "Recovery completed with errors - please check log.";
        
    }

    /**
     *  Sets the GUI status label to facilitate dynamic updates.<br>
     *   
     *  @param statusLabel The GUI status label.
     *  @see FSStatusLabel
     */    
    public void setStatusLabel(FSStatusLabel statusLabel){
        this.statusLabel = statusLabel;
    }
    
    /**
     *  Initialises the GUI status label.<br>
     *   
     *  @param currSet The current set of backup or recovery elements.
     *  @param totalSets The total number of sets to be backed up or recovered.
     */    
    public void initialiseStatusLabel(int currSet, int totalSets){
        // Requires setStatusLabel with a non-null label first. Unlike the progress updates
        // elsewhere, this does not check for null.
        statusLabel.setCurrSet(currSet);
        statusLabel.setTotalSets(totalSets);
        statusLabel.resetState();
    }
    
    /**
     *  Resets the backup statistics.<br>
     *   
     */    
    public void resetBackupStats(){
        fsBackupStats.reset();
    }
    
    /**
     *  Resets the recovery statistics.<br>
     *   
     */    
    public void resetRecoveryStats(){
        fsRecoveryStats.reset();
    }
    
    /**
     *  Writes the results of the backup to the summary file.<br>
     *   @param backupMode The mode of backup.
     *   @param automated Flag to specify automated run.
     *   @param startTime Start time of the backup.
     *   @param endTime End time of the backup.
     *   @param logFile The log file.
     *   @param tm The log table model, to be used to write errors.
     */
    public void writeBackupSummary(int backupMode, boolean automated, Timestamp startTime,
    Timestamp endTime, File logFile, FSLogRecordTableModel tm){
        fsBackupStats.writeSummary(backupMode, automated, startTime, endTime, logFile, tm);
    }
    
    /**
     *  Writes the results of the recovery to the log file.<br>
     */
    public void writeRecoverySummary(){
        fsRecoveryStats.writeSummary();
    }
}
