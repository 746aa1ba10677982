package com.raltebex.filestore.util;

import com.raltebex.filestore.exceptions.CipherException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *
 * <p>Description: User password based cipher class. </p>
 */
public class UserPBECipher {

    /*
     * Constructor is set as protected to prevent creating a UserPBECipher directly
     */
    protected UserPBECipher() {
    }

    /*
     * Constructs a PBE cipher object encrypt/decrypt mode based on
     * certificate SN entered by user.
     */
    public static Cipher getInstance(String certificateSN, int opmode, byte[] salt)
    throws CipherException  {
        try {
            // Iteration count
            int count = 20;

            // Create PBE parameter set
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

            // Derive the key from the certificate SN
            PBEKeySpec pbeKeySpec = new PBEKeySpec(certificateSN.toCharArray());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey pbeKey = skf.generateSecret(pbeKeySpec);

            //Create PBE Cipher
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Initialize PBE Cipher with key and parameters
            cipher.init(opmode, pbeKey, pbeParamSpec);
            return cipher;
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }
}
