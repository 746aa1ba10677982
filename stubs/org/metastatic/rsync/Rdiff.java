package org.metastatic.rsync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Stand-in for the rsync library: fixed blocks signed with a rolling weak checksum and MD5, deltas as block copies and literal data.
public class Rdiff {

    /** Length of the basis blocks; the last block may be shorter. */
    public static final int BLOCK_LENGTH = 2048;

    /** The signature of one block of the basis file. */
    public static class BlockSignature implements Serializable {
        private static final long serialVersionUID = 1L;
        long offset;
        int length;
        int weak;
        byte[] strong;

        BlockSignature(long offset, int length, int weak, byte[] strong) {
            this.offset = offset;
            this.length = length;
            this.weak = weak;
            this.strong = strong;
        }
    }

    /** One piece of the new file: length bytes copied from basisOffset of the basis, or literal data; written at writeOffset. */
    public static class Delta implements Serializable {
        private static final long serialVersionUID = 1L;
        long writeOffset;
        long basisOffset;
        int length;
        byte[] literal;

        Delta(long writeOffset, long basisOffset, int length, byte[] literal) {
            this.writeOffset = writeOffset;
            this.basisOffset = basisOffset;
            this.length = length;
            this.literal = literal;
        }
    }

    public Rdiff() {
    }

    /** The block signatures of the basis, in order. */
    public List makeSignatures(InputStream basis) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        List sigs = new ArrayList();
        long offset = 0;
        byte[] block;
        while ((block = basis.readNBytes(BLOCK_LENGTH)).length > 0) {
            sigs.add(new BlockSignature(offset, block.length, weakSum(block, 0, block.length), md5.digest(block)));
            offset += block.length;
        }
        return sigs;
    }

    /** The deltas that turn the basis described by signatures into newData. */
    public List makeDeltas(List signatures, InputStream newData) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] data = newData.readAllBytes();
        int n = data.length;
        Map byWeak = new HashMap();
        BlockSignature shortBlock = null;
        for (Iterator it = signatures.iterator(); it.hasNext();) {
            BlockSignature s = (BlockSignature) it.next();
            if (s.length < BLOCK_LENGTH) {
                shortBlock = s;
                continue;
            }
            List l = (List) byWeak.get(Integer.valueOf(s.weak));
            if (l == null) byWeak.put(Integer.valueOf(s.weak), l = new ArrayList());
            l.add(s);
        }
        List deltas = new ArrayList();
        int literalStart = 0;
        int i = 0;
        if (!byWeak.isEmpty() && n >= BLOCK_LENGTH) {
            int a = 0, b = 0;
            for (int k = 0; k < BLOCK_LENGTH; k++) {
                a += data[k] & 0xff;
                b += (BLOCK_LENGTH - k) * (data[k] & 0xff);
            }
            while (i + BLOCK_LENGTH <= n) {
                BlockSignature match = find((List) byWeak.get(Integer.valueOf((a & 0xffff) | (b << 16))), md5, data, i, BLOCK_LENGTH);
                if (match != null) {
                    addLiteral(deltas, data, literalStart, i);
                    addCopy(deltas, i, match);
                    i += BLOCK_LENGTH;
                    literalStart = i;
                    if (i + BLOCK_LENGTH <= n) {
                        a = 0;
                        b = 0;
                        for (int k = 0; k < BLOCK_LENGTH; k++) {
                            a += data[i + k] & 0xff;
                            b += (BLOCK_LENGTH - k) * (data[i + k] & 0xff);
                        }
                    }
                } else {
                    if (i + BLOCK_LENGTH < n) {
                        int out = data[i] & 0xff;
                        a += (data[i + BLOCK_LENGTH] & 0xff) - out;
                        b += a - BLOCK_LENGTH * out;
                    }
                    i++;
                }
            }
        }
        // The basis's short last block can only match the end of the new data
        if (shortBlock != null && n - shortBlock.length >= literalStart
                && weakSum(data, n - shortBlock.length, shortBlock.length) == shortBlock.weak
                && find(Arrays.asList(shortBlock), md5, data, n - shortBlock.length, shortBlock.length) != null) {
            addLiteral(deltas, data, literalStart, n - shortBlock.length);
            addCopy(deltas, n - shortBlock.length, shortBlock);
        } else {
            addLiteral(deltas, data, literalStart, n);
        }
        return deltas;
    }

    /** Writes the new file rebuilt from the basis and the deltas to out. */
    public void rebuildFile(File basis, List deltas, OutputStream out) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(basis, "r");
        try {
            for (Iterator it = deltas.iterator(); it.hasNext();) {
                Delta d = (Delta) it.next();
                if (d.literal == null) {
                    byte[] buf = new byte[d.length];
                    raf.seek(d.basisOffset);
                    raf.readFully(buf);
                    out.write(buf);
                } else {
                    out.write(d.literal);
                }
            }
        } finally {
            raf.close();
        }
    }

    private static int weakSum(byte[] data, int off, int len) {
        int a = 0, b = 0;
        for (int k = 0; k < len; k++) {
            a += data[off + k] & 0xff;
            b += (len - k) * (data[off + k] & 0xff);
        }
        return (a & 0xffff) | (b << 16);
    }

    private static BlockSignature find(List candidates, MessageDigest md5, byte[] data, int off, int len) {
        if (candidates == null) return null;
        md5.update(data, off, len);
        byte[] strong = md5.digest();
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            BlockSignature s = (BlockSignature) it.next();
            if (Arrays.equals(s.strong, strong)) return s;
        }
        return null;
    }

    private static void addLiteral(List deltas, byte[] data, int from, int to) {
        if (to > from) deltas.add(new Delta(from, -1, to - from, Arrays.copyOfRange(data, from, to)));
    }

    /** Adds a block copy, joined to the previous copy when both are contiguous. */
    private static void addCopy(List deltas, long writeOffset, BlockSignature s) {
        if (!deltas.isEmpty()) {
            Delta last = (Delta) deltas.get(deltas.size() - 1);
            if (last.literal == null && last.basisOffset + last.length == s.offset && last.length <= Integer.MAX_VALUE - s.length) {
                last.length += s.length;
                return;
            }
        }
        deltas.add(new Delta(writeOffset, s.offset, s.length, null));
    }
}
