package st.ata.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a temporary file, and offers an 
 * <code>InputStream</code> for attaching to it and reading 
 * its data.
 *
 */

public class TempFileInputStream extends InputStream {
        /**
         * Opened on the temp file at construction; every read method goes through it.
         */
        private FileInputStream		mIn = null;
        private String				mFilename = null;
        private File				mFile = null;
        /**
         * Only the two-argument constructor sets out. With the three-argument constructor it stays
         * null, so write() is usable only on objects built with two arguments.
         */
        BufferedOutputStream		out = null;

        /**
         * Creates a temporary file, a bound 
         * <code>FileInputStream</code> and an output stream for writing to it.
         * This does not write anything to the file, but the fact that its
         * bytes are readable allows streams to connect to it.
         *
         * @param   prefix	the prefix for this temp file's unique name
         * @param   suffix	the suffix for this temp file's unique name, 
         *					<code>null</code> forces it to equal ".tmp"
         * @throws  IllegalArgumentException 
         *                      if <code>prefix.length() < 3</code>
         * @throws  IOException 
         *                      If a file could not be created
         * @throws  SecurityException 
         *                      If a security manager exists and its checkWrite 
         *                      method does not allow a file to be created
         */
        public TempFileInputStream (String prefix, String suffix)
                throws IllegalArgumentException, IOException, SecurityException 
        {
                // The input stream is opened first. The FileOutputStream then opens the same empty
                // file for writing, so both ends share one file.
                mFile = File.createTempFile (prefix, suffix);
                mIn = new FileInputStream (mFile);
                // Bytes written through out reach the file, and become readable through mIn, only
                // once the buffer fills or out is closed.
                out = new BufferedOutputStream (new FileOutputStream (mFile));
        }

        /**
         * Creates a temporary file and a bound 
         * <code>FileInputStream</code>. This does
         * not write anything to the file, but the fact that its
         * bytes are readable allows streams to connect to it.
         *
         * @param   prefix	the prefix for this temp file's unique name
         * @param   suffix	the suffix for this temp file's unique name, 
         *					<code>null</code> forces it to equal ".tmp"
         * @param   dir		the parent directory for this temp file
         * @throws  IllegalArgumentException 
         *                      if <code>prefix.length() < 3</code>
         * @throws  IOException 
         *                      If a file could not be created
         * @throws  SecurityException 
         *                      If a security manager exists and its checkWrite 
         *                      method does not allow a file to be created
         */

        public TempFileInputStream (String prefix, String suffix, File dir)
                throws IllegalArgumentException, IOException, SecurityException 
        {
                mFile = File.createTempFile (prefix, suffix, dir);
                mIn = new FileInputStream (mFile);
        }

        /** Returns the inputstream (for other's convenience) */
        public InputStream getInputStream() { return mIn; }


        /** Returns the temporary file. */
        public File getFile() {	return mFile; }

        // InputStream methods delegate to the underlying FileInputStream.

        /** Reads the next byte of data from this input stream. */
        public int read() throws IOException { return mIn.read(); }

        /** Reads up to <code>len</code> bytes of data from this input stream 
         * into an array of bytes. */
        public int read(byte[] b,int off,int len) throws IOException { 
                return mIn.read(b,off,len); 
        }

        /** Writes bytes to the temp file. */
        public void write(byte[] b, int start, int length) throws IOException { 
                out.write(b,start,length); 
        }

        /** Returns an estimate of the number of bytes that can be 
         * read from this input stream without blocking. */
        public int available()	throws IOException {return mIn.available();}

        /**
         * The null check covers objects from the three-argument constructor, which have no out.
         */
        private void outClose() throws IOException {
                if (null != out)
                out.close();
        }

        /** Closes this input stream and deletes the file */
        public void close() throws IOException { 
                // Output is closed first so buffered bytes reach the file, then the input, then
                // the file is deleted.
                try {
                        outClose();
                } finally {
                        try {
                                mIn.close(); 
                        } finally {
                                mFile.delete();
                        }
                }
        }

        /** Returns the underlying File Descriptor bound to this object */
        public final FileDescriptor getFD() throws IOException { 
                return mIn.getFD();	
        }

        /** Resets the underlying input stream. */
        public synchronized void reset() throws IOException { mIn.reset(); }
}
