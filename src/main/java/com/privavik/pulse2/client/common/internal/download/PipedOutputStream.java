/*
 * Writer end of a pipe paired with the package's PipedInputStream. connect binds exactly one sink
 * and sets that sink's in, out and connected fields. After that, writes are handed to the sink's
 * receive methods, flush wakes threads waiting on the sink's monitor, and close signals the sink
 * with receivedLast. Writes before connect fail with IOException.
 */
package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;
import java.io.OutputStream;

public class PipedOutputStream extends OutputStream {
    private PipedInputStream sink;
    
    public PipedOutputStream(PipedInputStream sink) throws IOException {
        connect(sink);
    }
    
    public PipedOutputStream() { }

    public synchronized void connect(PipedInputStream sink) throws IOException {
        if( sink == null )
            throw new NullPointerException();
        // A pairing is rejected if either side is already connected, so a sink can serve only one
        // writer.
        if( this.sink != null || sink.connected )
            throw new IOException("Already connected"); //$NON-NLS-1$
        this.sink = sink;
        sink.in = -1; 
        sink.out = 0; 
        sink.connected = true;        
    }
    
    public void write(int b) throws IOException {
        if( sink == null )
            throw new IOException("Pipe not connected"); //$NON-NLS-1$
        sink.receive(b);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        if( sink == null )
            throw new IOException("Pipe not connected"); //$NON-NLS-1$
        if( b == null )
            throw new NullPointerException();
        // The off + len < 0 test catches int overflow, for example off 1 with len
        // Integer.MAX_VALUE.
        if( off < 0 || off > b.length || len < 0 ||
        off + len > b.length || off + len < 0 ) {
            throw new IndexOutOfBoundsException();
        } 
        if( len == 0 )
            return;
        sink.receive(b, off, len);
    }
    
    public synchronized void flush() throws IOException {
        if( sink != null )
            synchronized (sink) { 
            sink.notifyAll(); 
        }        
    }
    
    public void close() throws IOException {
        if( sink != null )
            sink.receivedLast();
    }
}
