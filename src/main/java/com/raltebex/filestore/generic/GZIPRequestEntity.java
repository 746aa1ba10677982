/*
 * Request entity that passes its input stream through gzip compression while the request body is
 * being written.
 */
package com.raltebex.filestore.generic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;

public class GZIPRequestEntity extends InputStreamRequestEntity {

    private InputStream content = null;

    public GZIPRequestEntity( InputStream content ){ 
        super( content, null );
        this.content = content; 
    }

    /**
     * Closing the gzip stream writes its trailer, so the receiver gets a complete gzip stream; the
     * close also closes out.
     */
    public void writeRequest(OutputStream out) throws IOException{
        GZIPOutputStream gos = new GZIPOutputStream( out );
        try { super.writeRequest( gos ); }
        finally{ gos.close(); }
    }
}
