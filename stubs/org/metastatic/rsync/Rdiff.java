package org.metastatic.rsync;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

// SKELETON: to be written for real
public class Rdiff {
    public List makeDeltas(List signatures, InputStream in) throws IOException, NoSuchAlgorithmException { return null; }
}
