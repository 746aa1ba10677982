package com.raltebex.filestore.util;

import com.raltebex.filestore.exceptions.TransformException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 *
 * <p>Description: Generates input/output streams that transform files
 * from one form to another (compressed/encrypted or vice versa)</p>
 */
public class FileTransform {
    private static final int BUFFER_SIZE = 4096;
    
    /* creates byte buffer for use in file transforms */
    private byte[] buffer = new byte[BUFFER_SIZE];
    
    private Cipher cipher = null;
    
    /*
     * Class constructor that initialises standard cipher object 
     */
    public FileTransform(String certificateSN, int opmode, byte[] salt) 
        throws TransformException  {
        try {
            cipher = UserPBECipher.getInstance(certificateSN, opmode, salt);
        } catch (Exception e) {
            throw new TransformException(e);
        }
    }
    
    /*
     * Method to transform an input file into an output file.
     * @param infile contains full input file name
     * @param outfile contains full name of file to store transformed file
     * @param mode file transform mode: 0 compresses and encrypts, any other value decrypts and decompresses
     */
    public void  transform(File infile, File outfile, int mode)
        throws TransformException {
        
        OutputStream os = null;
        InputStream is = null;
        CipherOutputStream cs = null;

        try {
            // Open appropriate streams
            if (mode == 0) {
                // Open Streams
                is = new FileInputStream(infile);

                cs = new CipherOutputStream(new FileOutputStream(outfile), cipher);
                os = new GZIPOutputStream(cs);
            } else {
                // Open Streams
                is = new GZIPInputStream(new CipherInputStream(new FileInputStream(infile), cipher));
                os = new FileOutputStream(outfile);
            }

            // Write transformed data to file
            int len = 0;
            while (len != -1) {
                len = is.read(buffer, 0, BUFFER_SIZE);
                if (len != -1) os.write(buffer, 0, len);
            }

            // Close streams
            os.close();
            if (mode == 0) {
                cs.flush();
                cs.close();
            }
            is.close();
        } catch (IOException e) {
            throw new TransformException(e);
        } finally {
            // Closes what a failure left open; closing again after success does nothing
            try { if (os != null) os.close(); else if (cs != null) cs.close(); } catch (IOException e) {}
            try { if (is != null) is.close(); } catch (IOException e) {}
        }
    }
}
