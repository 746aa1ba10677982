package com.raltebex.filestore.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * <p>Description: general list class for file information</p>
 */
public class FileList extends ArrayList {
    /** given a file name, return index of corresponding fileProperties list item
     */
    public int indexOf(String fileName) {
        int i = -1;
        boolean matchFound = false;
        FileProperties f;

        Iterator it = this.iterator();
        while (it.hasNext()) {
            f = (FileProperties) it.next();
            i++;
            if (f.getFileName().compareTo(fileName) == 0) {
                matchFound = true;
                break;
            }
        }

        if (matchFound) {
            return i;
        } else {
            return -1;
        }
    }

    /** Determine if the list contains an element with a the requested partial name
     *
     * @param fileName partial file name
     * @return true if a matching element exists
     */
    public boolean startsWith(String fileName) {
        FileProperties f;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            f = (FileProperties) it.next();
            if (f.getUnixFileName().startsWith(fileName)) {
                return true;
            }
        }
        return false;
    }

     /** Determine if the list contains an element with a the requested partial name
      * but where the file name is not equal
     *
     * @param fileName partial file name plus file name separator, or file name
     * @return true if a matching, non-equal element exists
     */
    public boolean startsWithNotEqual(String fileName) {
        FileProperties f;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            f = (FileProperties) it.next();
            if (f.getUnixFileName().startsWith(fileName)) {
                if (f.getUnixFileName().compareTo(fileName) == 0) continue;
                return true;
            }
        }
        return false;
    }
}
