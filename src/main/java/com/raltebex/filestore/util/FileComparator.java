package com.raltebex.filestore.util;

import java.util.Comparator;

/**
 * <p>Description: comparator class for strings and file properties class</p>
 */

public class FileComparator implements Comparator {

    /** @todo Should account for Locale?*/
    /** Compare two arguments for order.*/
    public int compare(Object o1, Object o2) throws ClassCastException {
        String s1 = null;
        String s2 = null;

        // Handle case of fileProperties objects
        if (o1 instanceof FileProperties && o2 instanceof FileProperties) {
            s1 = ((FileProperties) o1).getUnixFileName();
            s2 = ((FileProperties) o2).getUnixFileName();
        }

        // Handle case of file name string objects
        if (o1 instanceof String && o2 instanceof String) {
            s1 = (String) o1;
            s2 = (String) o2;
        }

        // ensure type safe sort not attempted
        if (s1 == null || s2 == null) 
                throw new ClassCastException();

        // Otherwise, compare filenames
        return (s1.compareTo(s2));
    }
}
