package com.raltebex.filestore.client;

import com.raltebex.filestore.exceptions.LockException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * <p>Description: File utilities of the backup client.</p>
 */
public class FSFileUtils {

    /**
     * Copies a file into the work directory, so that it can be sent while the original changes.
     *
     * @param f       the file to copy
     * @param workDir the directory the copy is made in
     * @return the path of the copy
     * @throws LockException if another process holds the file locked
     * @throws IOException if the file cannot be read or the copy written
     */
    public static String createTempCopy(File f, String workDir) throws LockException, IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        FileLock lock = null;
        File copy = null;
        try {
            FileChannel in = raf.getChannel();
            try {
                lock = in.tryLock(0L, Long.MAX_VALUE, true);
            } catch (OverlappingFileLockException e) {
                throw new LockException(f.getPath());
            }
            if (lock == null) throw new LockException(f.getPath());
            copy = File.createTempFile("fs_", ".tmp", new File(workDir));
            FileOutputStream out = new FileOutputStream(copy);
            try {
                long pos = 0, size = in.size();
                while (pos < size) pos += in.transferTo(pos, size - pos, out.getChannel());
            } finally {
                out.close();
            }
            return copy.getPath();
        } catch (IOException e) {
            if (copy != null) copy.delete();
            throw e;
        } finally {
            if (lock != null) lock.release();
            raf.close();
        }
    }
}
