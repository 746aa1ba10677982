/*
 * Serializes an object with Java serialization into an in-memory byte array.
 */
package com.raltebex.filestore.generic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ObjectHelper {

    /**
     * The object's Java serialization, as sent in request bodies.
     */
    public static byte[] toByteArray(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        // Closing flushes the object stream's buffered bytes into bos; reading the array before
        // this could leave its tail missing.
        oos.close();
        return bos.toByteArray();
    }
}
