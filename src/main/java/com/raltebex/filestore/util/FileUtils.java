package com.raltebex.filestore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 *
 * <p>Description: General file utilities.</p>
 */
public class FileUtils {
    /** Calculates checksum for a supplied file.
     *
     * @param f the file to compute the checksum for
     * @return the Adler32 checksum of the file contents
     * @throws IOException if the file cannot be read
     */
    public static long calcChecksum(File f) throws IOException {
        CheckedInputStream cis = null;
        int BUFFER_SIZE = 4096;
        
        try {
            // Compute Adler32 checksum
            cis = new CheckedInputStream(
                new FileInputStream(f), new Adler32());

            byte[] buffer = new byte[BUFFER_SIZE];
            while (cis.read(buffer) != -1) { }

            // Close input stream
            cis.close();

        } catch(IOException e) {
            throw new IOException("Error computing checksum for file: " + f.getPath());
        } finally {
            if (cis != null) cis.close();
        }

        // Return checksum value
        return cis.getChecksum().getValue();
    }
}
