/*
 * Receives a download as an output stream into a temporary file under the cache work directory,
 * counting bytes and keeping the last RESUME_OVERLAP bytes written. After a break, prepareResume
 * asks for a range starting RESUME_OVERLAP bytes before the current end. The re-sent overlap is
 * compared byte by byte against the saved tail and not rewritten, and a mismatch resets the file
 * and throws. initTotalBytes records the announced length and turns on checks at close: a file
 * more than 10% short is refused. A descriptor with no format is then read as a zip, while a
 * "packed" one is gunzipped, Pack200-unpacked and read, with either failure surfacing as
 * WrongFileLengthException.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.WrongFileLengthException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.channels.ClosedChannelException;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * A class for holding the context of a download operation.  
 */
public class PulseDownloadContext extends OutputStream {
    /** The number of bytes beyond where a restart occurs that is checked for compatibility */
    public static final int RESUME_OVERLAP = 1024;
    
    /** The minimum size at which resume is attempted.  Smaller files are restarted. */
    public static final int RESUME_THRESHOLD = RESUME_OVERLAP*32;
    
    /** A shared exception instance signalling an authentication failure */
    public static final ProtocolException AUTH_FAILURE = new ProtocolException();
    
    /** A text message used to convey a redirect exception */
    public static final String REDIRECT = "Server redirected too many times"; //$NON-NLS-1$
    
    /**
     * Shared by every instance; created on first construction unless setWorkDirectory already set
     * it. validatePackedFile also puts its scratch file here.
     */
    private static File workDirectory;
    /**
     * Caches the property after the first isResumeEnabled call, so later changes to the property
     * have no effect here.
     */
    private static boolean resumeEnabledChecked = false;
    private static boolean resumeEnabled = false;

    /** The actual file where the download contents go */
    private final File file;
    
    /** The buffered stream into the file; null once closed */
    private BufferedOutputStream out;
    
    /** The number of bytes actually written.  Could be less than fileLength if canceled */
    private long bytesWritten = 0;
    
    /** Where the last 1024 bytes written are saved so they can be verified against a server restart */
    private byte[] resumeBuffer = new byte[RESUME_OVERLAP];
    
    /** The number of overlapping bytes still to be verified after a resume */
    private int resumeRemaining = 0;
    
    /** The total length the file is expected to be.  equals the file length unless canceled. */
    private long fileLength;
    
    /** If this instance should not complain about being closed early, due to cleanup */
    private boolean cleanup = false;

    private String label;

    /**
     * Stays 0 until setExpectedSize; only a positive value makes initTotalBytes compare against
     * it.
     */
    private long expectedSize;

    private boolean enforceFileLength;
    
    private IArtifactDescriptor descriptor;
    
    /**
     * Set only by initTotalBytes, so a download whose length was never announced is closed without
     * any content check.
     */
    private boolean readyToVerify = false;
    
    /**
     * Initialize.
     * 
     * @param label the label of the file to be downloaded.
     */
    public PulseDownloadContext(String label, boolean enforceFileLength) {
        // Lazy creation under the class lock makes concurrent constructors agree on one directory.
        synchronized( PulseDownloadContext.class ) {
            if( workDirectory == null ) {
                workDirectory = new File( PulseClientPaths.getInstance().getCacheBaseDirectory(), "work"); //$NON-NLS-1$
            }
        }        
        this.enforceFileLength = enforceFileLength;
    
        File useWorkDirectory = workDirectory;
        if( !useWorkDirectory.exists() ) {
            if( !useWorkDirectory.mkdirs() ) {
                // With a null directory, File.createTempFile falls back to the system temporary
                // directory.
                useWorkDirectory = null;
            }
        }
        
        try {
            file = File.createTempFile("pulse-download-", ".bin", useWorkDirectory);  //$NON-NLS-1$//$NON-NLS-2$
            // reset opens the output stream, so the instance is writable straight after
            // construction.
            reset();
        } catch( IOException e) {
            throw new IllegalStateException("Unable to create temporary file in "+useWorkDirectory);             //$NON-NLS-1$
        }
        this.label = label;
    }

    /**
     * Reset the download output stream to nothing has been downloaded, preparing
     * to overwrite with contents from a different stream.
     * 
     * @throws IOException if necessary 
     */
    public void reset() throws IOException {
        // FileOutputStream without append truncates the file, so any partial content is discarded
        // and counts restart at zero.
        if( out != null )
            out.close();
        out = new BufferedOutputStream( new FileOutputStream(file) );
        bytesWritten  = 0;
        resumeRemaining = 0;
    }
    
    /**
     * Record the descriptor about to be downloaded, in case the file can be
     * verified once downloaded.
     * 
     * @param descriptor the descriptor
     */
    public void setDescriptor(IArtifactDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * @return the fileLength
     */
    public long getTotalBytes() {
        return fileLength;
    }

    /**
     * @return the bytesWritten
     */
    public long getBytesWritten() {
        return bytesWritten;
    }
        
    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        // Refuses to close a file more than 10% short. With fileLength 100000, 85000 bytes written
        // gives 0.15 and throws, while 95000 gives 0.05 and passes. The check runs before the
        // stream is closed, so a rejected close leaves it open; cleanup skips it.
        if( !cleanup && bytesWritten < fileLength && fileLength > 0 &&
                ( 1.0*Math.abs(bytesWritten - fileLength) ) / fileLength > 0.10 )
            throw new WrongFileLengthException("Expected "+fileLength+" but close called after "+bytesWritten); //$NON-NLS-1$ //$NON-NLS-2$
        
        if( out == null ) {
            // A repeated close is quietly accepted only during cleanUp; otherwise it throws
            // ClosedChannelException.
            if( cleanup ) return;
            throw new ClosedChannelException();
        }
        
        out.close();
        out = null;
        
        // Content checks run only once the length was announced, a descriptor is known and the
        // file still exists.
        if( readyToVerify && descriptor != null && file.exists() ) {
            if( isCanonical(descriptor) ) {
                validateFile(file);
            }
            if( isPacked(descriptor) ) {
                validatePackedFile();
            }
        }
    }

    /**
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
        // During a resume, each incoming byte must match the saved tail, starting at index 0 when
        // resumeRemaining equals RESUME_OVERLAP; matching bytes are consumed and not written
        // again.
        if( resumeRemaining > 0 ) {
            if( resumeBuffer[RESUME_OVERLAP - resumeRemaining] != (byte) b ) {
                // Reset runs before throwing, so the caller finds an empty file ready for a full
                // restart.
                reset();
                throw new MismatchedDataOnResumeException(resumeBuffer[RESUME_OVERLAP - resumeRemaining] + " != "+(byte) b); //$NON-NLS-1$
            }
            --resumeRemaining;
        } else {
            if( out == null )
                throw new ClosedChannelException();
            out.write((byte) b);
            ++bytesWritten;
            // Shifts the saved tail left by one and puts the new byte in the last slot, keeping
            // the newest RESUME_OVERLAP bytes in order.
            int move = RESUME_OVERLAP - 1;
            System.arraycopy(resumeBuffer, RESUME_OVERLAP - move, resumeBuffer, 0, move);
            resumeBuffer[move] = (byte) b;
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if( len == 0 )
            return;
        
        if( out == null )
            throw new ClosedChannelException();

        // Consumes the overlap from the front of the chunk; if the whole chunk was overlap, the
        // method returns without writing.
        while( resumeRemaining > 0 && len > 0 ) {
            if( resumeBuffer[RESUME_OVERLAP - resumeRemaining] != b[off]) {
                reset();
                throw new MismatchedDataOnResumeException(resumeBuffer[RESUME_OVERLAP - resumeRemaining] + " != "+b[off]); //$NON-NLS-1$
            }
            --resumeRemaining;
            ++off;
            if( --len == 0 )
                return;
        }

        out.write(b, off, len);
        bytesWritten += len;
        
        // A chunk of at least RESUME_OVERLAP bytes replaces the tail with its last 1024 bytes. A
        // shorter one shifts the tail left: for example, len 10 moves indexes 10..1023 to 0..1013
        // and copies the chunk into 1014..1023.
        if( len >= RESUME_OVERLAP ) {
            System.arraycopy(b, off+len-RESUME_OVERLAP, resumeBuffer, 0, RESUME_OVERLAP);
        } else {
            int move = RESUME_OVERLAP - len;
            System.arraycopy(resumeBuffer, RESUME_OVERLAP - move, resumeBuffer, 0, move);
            System.arraycopy(b, off, resumeBuffer, move, len);
        }
    }
    
    public IFileRangeSpecification prepareResume() throws IOException {
    	// Returning null tells the caller to download from the start; reset first empties anything
    	// already written.
    	if( !isResumeEnabled() ) {
    		if( bytesWritten > 0 )
    			reset();
    		return null;
    	}
    	// resuming a file that's all there.  Just start over.
    	if( bytesWritten >= fileLength ) {
    		reset();
    		return null;
    	}
    	
    	// Up to RESUME_THRESHOLD (32768) bytes, a restart is used. Above it, more than 1024 bytes
    	// have been written, so the saved tail is full.
    	if( bytesWritten <= RESUME_THRESHOLD ) {
    		if( bytesWritten > 0 )
    			reset();
    		return null;
    	}
    	
    	// For example, with 50000 bytes written and fileLength 80000 the range is 48976 to 79999;
    	// the first 1024 bytes returned are verified against the tail, and writing continues at
    	// offset 50000.
    	final long startingOffset = bytesWritten - RESUME_OVERLAP;
    	resumeRemaining = RESUME_OVERLAP;
    	return new IFileRangeSpecification() {
    		public long getEndPosition() {
    			return fileLength-1;
    		}

    		public long getStartPosition() {
    			return startingOffset;
    		}    		
    	};
    }
            
    public static boolean isResumeEnabled() {
        if( !resumeEnabledChecked ) {
            // The property defaults to true when not set.
            resumeEnabled = DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.download.support.midfile.resume", Boolean.valueOf(true));  //$NON-NLS-1$
            resumeEnabledChecked = true;
        }
        return resumeEnabled;
    }
    
	public boolean isCancelled() {
		return false;
	}

	/**
	 * Setting cleanup lets close skip the length check. Any failure is swallowed, and if the file
	 * cannot be deleted now it is deleted at exit.
	 */
	public void cleanUp() {
		try {
			if( out != null ) {
				cleanup = true;
				close();
			}
		} catch(Throwable t) {}
		if( !file.delete() )
			file.deleteOnExit();
	}

	public void initTotalBytes(long fileLength) throws IOException {
        // Rejects an announced length more than 20% away from expectedSize. With expectedSize
        // 1000, 1250 gives 0.25 and throws, while 1150 gives 0.15 and passes. A non-positive
        // expectedSize skips the comparison.
        if( expectedSize > 0 && fileLength > 0 && 
                (1.0*Math.abs(expectedSize - fileLength)) / expectedSize > 0.20) {
            throw new WrongFileLengthException(fileLength+" is not expected; should have been "+expectedSize); //$NON-NLS-1$
        }

        // a zero length is never accepted
		if( fileLength == 0 )
			throw new WrongFileLengthException(fileLength+" is not expected"); //$NON-NLS-1$
		this.fileLength = fileLength;
		readyToVerify = true;
	}

	private void validatePackedFile() throws WrongFileLengthException {
		try {
		    File unpacked = File.createTempFile("pulse-unpack-", ".bin", workDirectory); //$NON-NLS-1$ //$NON-NLS-2$
		    try {
                
		        int tries = 0;
		        IOException lastException = null;
		        // Makes up to three unpack attempts, 50 ms apart. A successful attempt clears
		        // lastException and breaks, so only three failures in a row rethrow the last
		        // error.
		        while( tries < 3 ) {
		            try {
		                BufferedOutputStream unpackedOutput = null;
		                try {
		                    unpackedOutput = new BufferedOutputStream(new FileOutputStream(unpacked));
		                    getUnpackedArtifact(descriptor, unpackedOutput, 
		                            new UnpackRecursionFlag(), new NullProgressMonitor());
		                    lastException = null;
		                } finally {
		                    if (unpackedOutput != null)
		                        unpackedOutput.close();
		                }
		                break;
		            } catch( IOException e ) {
		                lastException = e;
		                ++tries;
		                try {
		                    Thread.sleep(50);
		                } catch( Throwable t ) { }
		            }
		        }
		        if( lastException != null )
		            throw lastException;
		        
		        // The unpacked result gets the same zip read-through as a canonical file; the
		        // scratch file is removed in every case.
		        validateFile(unpacked);
		    } finally {
    		    if( !unpacked.delete() )
    		        unpacked.deleteOnExit();
		    }
		} catch( Throwable t ) {
			// Every failure, whether in creating the scratch file, unpacking or reading, is
			// reported as the same WrongFileLengthException.
			throw new WrongFileLengthException("File has the right size but is corrupted");  //$NON-NLS-1$
		}
	}
	
    /**
     * Always reads this context's own file, whatever descriptor is passed; the descriptor appears
     * only in the error message. The input is gunzipped and Pack200-unpacked into an
     * InlineUnpackingJarOutputStream, so nested packed entries are expanded too. Output is closed
     * before input, and any IOException is wrapped with the descriptor named.
     */
    public void getUnpackedArtifact(IArtifactDescriptor descriptor, OutputStream destination, 
            UnpackRecursionFlag recursionFlag, IProgressMonitor monitor) throws IOException {
        try {
            InputStream packedStream = new BufferedInputStream(new FileInputStream(file), 1024*1024);
            try {
                JarOutputStream output = new InlineUnpackingJarOutputStream(destination, recursionFlag);
                try {
                    GZIPInputStream gzipInput = new GZIPInputStream(packedStream, 1024*1024);
                    Pack200.Unpacker unpacker = Pack200.newUnpacker();
                    unpacker.unpack(gzipInput, output);
                } finally {
                    output.close();
                }
            } finally {
                packedStream.close();
            }
        } catch( IOException e ) {
            IOException e2 = new IOException("Unable to unpack "+descriptor);  //$NON-NLS-1$
            e2.initCause(e);
            throw e2;
        }
    }
    
    /**
     * Reads through every entry so that ZipInputStream decodes all data and raises an error on a
     * damaged archive; any such error becomes WrongFileLengthException.
     */
    private void validateFile(File f) throws WrongFileLengthException, IOException {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
            ZipEntry entry = null;
            while( (entry = zin.getNextEntry()) != null ) {
                long c = entry.getCrc();
                zin.closeEntry();
            }
        } catch( Throwable t ) {
            throw new WrongFileLengthException("File has the right size but is corrupted"); //$NON-NLS-1$
        } finally {
            if( zin != null )
                zin.close();
        }
	}

	private boolean isPacked(IArtifactDescriptor descriptor) {
		return "packed".equals( descriptor.getProperty( IArtifactDescriptor.FORMAT)); //$NON-NLS-1$
	}
	
	/**
	 * A descriptor with no FORMAT property counts as canonical, plain zip content.
	 */
	private boolean isCanonical(IArtifactDescriptor descriptor) {
		if( descriptor.getProperty( IArtifactDescriptor.FORMAT ) == null )
			return true;
		return false;
	}

	public boolean isClosed() {
		if( out == null )
			return true;
		return false;
	}

	public String getLabel() {
		return label;
	}

	public void setExpectedSize(long expectedSize) {
		// When length is not enforced, -1 is stored so initTotalBytes skips the size comparison.
		if( enforceFileLength )
		    this.expectedSize = expectedSize;
		else
			this.expectedSize = -1;
	}
	
	/**
	 * Replaces the shared directory for later constructors and for packed validation; constructors
	 * only fill it in when it is null.
	 */
	public static void setWorkDirectory(File dir) {
		workDirectory = dir;
	}
}
