/*
 * Rewrites a jar stream as it is written. Entries whose names end in ".pack.gz" are stored under
 * the name without that suffix, and their bytes are pushed through an UnpackingOutputStream; every
 * other entry is copied unchanged. The superclass writes into a discarding sink, so entry, data
 * and setting calls are forwarded to a second JarOutputStream over the caller's stream.
 * unpackingStream holds a per-entry detour: when it is set, data goes there instead of straight
 * into that jar. It is closed at every entry boundary, at finish and at close, so its output lands
 * before the next step.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.common.util.NoCloseOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class InlineUnpackingJarOutputStream extends JarOutputStream {

    private final JarOutputStream realJarOut;
    private OutputStream unpackingStream = null;
    /**
     * Shared with every UnpackingOutputStream created here, and marked each time a packed entry is
     * met.
     */
    private UnpackRecursionFlag recursionFlag;
    
    public InlineUnpackingJarOutputStream(OutputStream out, UnpackRecursionFlag recursionFlag) throws IOException {
        // Superclass state is never used for output; passing a discarding stream keeps its writes
        // from reaching the caller.
        super( new NullOutputStream());
        
        this.recursionFlag = recursionFlag;
        
        realJarOut = new JarOutputStream(out);
        
        // Must follow the creation of realJarOut, since it reads a private field from that stream.
        updateForJava7();
    }

/* (non-Javadoc)
 * @see java.util.jar.JarOutputStream#putNextEntry(java.util.zip.ZipEntry)
 */
public void putNextEntry(ZipEntry zipentry) throws IOException {
    // A previous packed or discarded entry must be closed first, so its remaining output is
    // written into the entry it belongs to before a new entry opens.
    if( unpackingStream != null ) {
        unpackingStream.close();
        unpackingStream = null;
    }
    
    if( zipentry.getName().endsWith(".pack.gz") ) { //$NON-NLS-1$
        recursionFlag.markRecursed();
        // this should be an unpacking entry.
        String unpackedName = zipentry.getName().substring(0, zipentry.getName().length() - ".pack.gz".length());  //$NON-NLS-1$
        ZipEntry unpackedEntry = new ZipEntry(unpackedName);
        if( zipentry.getComment() != null )
            unpackedEntry.setComment(zipentry.getComment());
        if( zipentry.getExtra() != null )
            unpackedEntry.setExtra(zipentry.getExtra());
        if( zipentry.getTime() != -1 )
            unpackedEntry.setTime(zipentry.getTime());
        
        try {
            realJarOut.putNextEntry(unpackedEntry);
            // realJarOut has to stay open across entries, so it is wrapped before the unpacker
            // gets it; the unpacker's output becomes the data of the renamed entry.
            unpackingStream = new UnpackingOutputStream(new NoCloseOutputStream(realJarOut), recursionFlag);
        } catch( ZipException e ) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Jar has duplicate entries of "+unpackedName+" when unpacked; ignoring extra entries."); //$NON-NLS-1$ //$NON-NLS-2$
            // The ZipException is logged as a duplicate name. Pointing unpackingStream at a
            // discarding sink drops this entry's bytes instead of appending them to the earlier
            // entry.
            unpackingStream = new NullOutputStream();
        }
    } else {
        try {
            realJarOut.putNextEntry(zipentry);
        } catch( ZipException e ) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Jar has duplicate entries of "+zipentry.getName()+"; ignoring extra entries."); //$NON-NLS-1$ //$NON-NLS-2$
            // As above for plain entries: the duplicate's data is discarded until the next
            // putNextEntry, closeEntry or close.
            unpackingStream = new NullOutputStream();            
        }
    }
}

/* (non-Javadoc)
 * @see java.util.zip.ZipOutputStream#closeEntry()
 */
public void closeEntry() throws IOException {
    if( unpackingStream != null ) {
        unpackingStream.close();
        unpackingStream = null;
    }
    realJarOut.closeEntry();
}

/* (non-Javadoc)
 * @see java.util.zip.DeflaterOutputStream#write(byte[], int, int)
 */
public synchronized void write(byte[] b, int off, int len) throws IOException {
    // Writes go to the detour when one is active, meaning a packed or discarded entry, and
    // otherwise straight into the current entry of realJarOut.
    if( unpackingStream != null ) {
        unpackingStream.write(b, off, len);
    } else {
        realJarOut.write(b, off, len);
    }
}

/* (non-Javadoc)
 * @see java.io.OutputStream#write(int)
 */
public void write(int b) throws IOException {
    if( unpackingStream != null ) {
        unpackingStream.write(b);
    } else {
        realJarOut.write(b);
    }
}

/* (non-Javadoc)
 * @see java.io.FilterOutputStream#write(byte[])
 */
public void write(byte[] b) throws IOException {
    if( unpackingStream != null ){
        unpackingStream.write(b);
    } else {
        realJarOut.write(b);
    }
}

/* (non-Javadoc)
 * @see java.util.zip.DeflaterOutputStream#flush()
 */
public void flush() throws IOException {
    if( unpackingStream != null ){
        unpackingStream.flush();
    } else {
        realJarOut.flush();
    }
}

/* (non-Javadoc)
 * @see java.util.zip.ZipOutputStream#finish()
 */
public void finish() throws IOException {
    // The pending detour is closed before finishing so the last unpacked entry's output becomes
    // part of the archive before realJarOut writes its end records.
    if( unpackingStream != null ) {
        unpackingStream.close();
        unpackingStream = null;
    }
    realJarOut.finish();
}


/* (non-Javadoc)
 * @see java.util.zip.DeflaterOutputStream#close()
 */
public void close() throws IOException {
    if( unpackingStream != null ) {
        unpackingStream.close();
        unpackingStream = null;
    }
    realJarOut.close();
}


/* (non-Javadoc)
 * @see java.util.zip.ZipOutputStream#setComment(java.lang.String)
 */
public void setComment(String s) {
    // Forwarded because the superclass only writes to the discarding sink.
    realJarOut.setComment(s);
}

/* (non-Javadoc)
 * @see java.util.zip.ZipOutputStream#setMethod(int)
 */
public void setMethod(int i) {
    realJarOut.setMethod(i);
}

/* (non-Javadoc)
 * @see java.util.zip.DeflaterOutputStream#setLevel(int)
 */
public void setLevel(int i) {
    realJarOut.setLevel(i);
}

    /**
     * Accepts and drops every byte; used both as the superclass target and as the sink for
     * duplicate entries.
     */
    private static final class NullOutputStream extends OutputStream {
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte[] b) throws IOException {
        }
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
        }
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
        }
    }
    
    /**
     * Returns without change when the ZipCoder class cannot be loaded. Any failure after that,
     * such as a missing field or denied access, is only logged as a warning, and the jar is then
     * written with its default name coding.
     */
    private void updateForJava7() {
        // Where java.util.zip.ZipCoder exists, reflectively turn off the UTF-8 flag
        // of the output jar's entry name coder.

        Class zipCoderClass;
        try {
            zipCoderClass = Class.forName("java.util.zip.ZipCoder"); //$NON-NLS-1$
        } catch( Exception e ) {
            return;
        }
        
        try {
            Field mfield = ZipOutputStream.class.getDeclaredField("zc"); //$NON-NLS-1$
            mfield.setAccessible(true);
            Object zipCoder = mfield.get(realJarOut);
            
            mfield = zipCoderClass.getDeclaredField("isUTF8"); //$NON-NLS-1$
            mfield.setAccessible(true);
            mfield.set(zipCoder, new Boolean(false));
                        
        } catch( Exception e ) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to override charset encoding for output Jars", e); //$NON-NLS-1$
        }
    }
    
}
