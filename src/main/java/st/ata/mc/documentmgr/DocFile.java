package st.ata.mc.documentmgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.BoundedInputStream;
import st.ata.io.IOUtil;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.Doclet;
import st.ata.util.FSTracker;
import st.ata.util.X;

/** A simple single file document storage for digest documents.
 *
 */






public class DocFile {

   private static final Logger        LOGGER = 
	   Logger.getLogger(DocFile.class.getName());


   private final static String ENCODING_SCHEME = "UTF-8";  // The unicode MIME encoding scheme
   private final int blocksize;

   /** For calling the DocFile constructor for read only access.
    */
   public final static boolean READ_ONLY = true;

   /** For calling the DocFile constructor for read /write access.
    */
   public final static boolean READ_WRITE = false;


   File mFile;
   BufferedOutputStream mOut;
   FileOutputStream mFOut;
   long mOffset = 0;


   /**
    *    Constructor.
    *    @param   directory       the directory containing the doc file.
    *    @param   name            the name of the doc file.
    *    @param   blocksize       the preferred read size.
    *    @param   readonly        true to open the file read-only, and
    *                             false otherwise.
    */
   public DocFile(File directory, String name, int blocksize, boolean readonly) {
      mFile = new File(directory, name);
      this.blocksize = blocksize;
      if (!readonly) {
	 try {
	    mFile.createNewFile();
	 } // end of try
	 catch (IOException ex) { 
	    throw new FileOpenException(0, ex, mFile.getAbsolutePath());
	 }
	 // there could be an unexpected existing
	 // lock on this doc, loop until we can write
	 boolean notOpen = true;
	 while (notOpen) {
	    try {
	       // Opens in append mode so existing records are kept. On FileNotFoundException it
	       // retries every 30 ms with no limit, and an interrupt does not end the loop.
	       mFOut = new FileOutputStream(mFile, true);
	       notOpen = false;
	    } // end of try
	    catch (FileNotFoundException ex) {
	       try {
		  Thread.sleep(30);
	       } // end of try
	       catch (InterruptedException exx) {
	       }
	    }
	 }   
	 mOut = new BufferedOutputStream(mFOut);
	 // Records are appended, so the next one starts at the current end of the file.
	 mOffset = mFile.length();
      }
      else {
	 if (!mFile.exists()) {
	    throw (new DataCorruptionException(name + " does not exist"));
	 }
	 mOut = null;
	 // -1 marks a read-only file, so length() falls back to the file's own length.
	 mOffset = -1;
      }
      
   }

   /** Constructor.
    *    @param   directory       the directory containing the doc file.
    *    @param   name            the name of the doc file.
    *    @param   readonly        true to open the file read-only, and
    *                             false otherwise.
    */
   public DocFile(File directory, String name, boolean readonly)  {
      this(directory, name , 8192, readonly);
   }

   /** Compute the length of the File, in bytes.
    *   @return  the length of the File in bytes.
    */
   public final long length() { 
      final long len = mFile.length();
      // Takes the larger of the bytes counted as written and the size on disk, so a newly appended
      // record is counted either way.
      return (len < mOffset) ? mOffset : len; 
   }

   /** Get the name of the File.
    *   @return  the name of the File.
    */
   public final String name() {
      return mFile.getName();
   }



   ////////////////////////////////////

   /** Close the doc file.
    */
   public void close() throws IOException {
      if (mFOut != null) {
	 // sync the file to disk before closing
	 mFOut.getFD().sync();
	 mOut.close();
      }
   }

   /** Add a doc.
    *
    *   @param   doc             the doc to be added to the doc file.
    *   @return  the offset of the document in the doc file.
    */
   public long newDocument(Doclet doc) {

      X.checkstate(mOut != null, "No output stream to write");

      int m;
      long result;

      result = mOffset;

      // write doc properties
      StringBuffer b = new StringBuffer();
      // Record layout: CRLF, the 9-byte marker "@'Doc1 " with its leading CRLF, the content length
      // in decimal, then " name=value" pairs, then CRLF, then exactly length content bytes.
      // DocletImpl.reset parses this layout.
      b.append("\r\n@'Doc1 ");
      b.append(doc.length());
      final Properties p = doc.getProperties();
      Enumeration en = p.propertyNames();
      while (en.hasMoreElements()) {
	 String name = (String) en.nextElement();
	 b.append(' ');
	 b.append(name);
	 b.append('=');
	 try {
	    // Values are URL-encoded so they cannot contain the space or CR that the reader uses as
	    // delimiters. Names are written as they are, so they must not contain '=', ' ' or '\r'.
	    b.append(URLEncoder.encode(p.getProperty(name), ENCODING_SCHEME));
	 }
	 catch (UnsupportedEncodingException e) {
	    throw new MailClientException(0, e);
	 }
      }
      b.append('\r');
      b.append('\n');
      byte[] buf = new byte[blocksize];
      byte[] stats = b.toString().getBytes();
      
      // write data in blocksize chunks
      try {
	 mOut.write(stats);
	 // mOffset is the byte position where the next record will start. The offset returned for a
	 // record is where its leading CRLF begins.
	 mOffset += (long) stats.length;
	 InputStream in = doc.contents();
	 m = doc.length();

	 // The content must supply exactly doc.length() bytes; each block is read until it is full.
	 for (; m >= blocksize; m -= blocksize) {
	    try {
	       int readlen = in.readNBytes(buf, 0, buf.length);
	       X.check(readlen == buf.length, "readlen = " + readlen + ", buf.length = " + buf.length + ", doc.length() = " + m);
	    }
	    catch (IOException e) {
	       throw new FileReadException(0, e);
	    }
	    mOut.write(buf);
	    mOffset += (long) buf.length;
	 }      
	 // write n < blocksize last chunk of data
	 if (m > 0) {
	    try {
	       int readlen = in.readNBytes(buf, 0, m);
	       X.check(readlen == m, "readlen = " + readlen + ", " + "m = " + m );
	    }
	    catch (IOException e) {
	       throw new FileReadException(0, e);
	    }
	    mOut.write(buf, 0, m);
	    mOffset += (long) m;
	 }
	 // Both streams are flushed so a reader that opens a new stream at the returned offset can see
	 // the record.
	 mOut.flush();
	 mFOut.flush();
	 return result;
      }
      catch (IOException e) {
	 throw new FileWriteException(0, e);
      }
   }

   /** Get the document at the given offset.
    *    @param   offset          the offset of the document in the doc file.
    *    @param   rewindable      true if the contents may be read more than once.
    *    @return  the document at the given offset.
    */
   public Doclet getDoc(long offset, boolean rewindable) {
      FileInputStream in;
      try {
	 if (mUseFSTracker) {
	     in = new FSTracker.TrackedFileInputStream(mFile);
	 }
	 else {
	  in = new FileInputStream(mFile);
	 }
      }
      catch (FileNotFoundException e) {
	 throw new FileOpenException(0, e, mFile.getAbsolutePath());
      }
      long l = offset;
      try {
	 // skip may move fewer bytes than asked, so this repeats until the record's offset is reached.
	 while (l > 0) {
	    l -= in.skip(l);
	 }
      }
      catch (IOException e) {
	 IOUtil.closeQuietly(in);
	 throw new FileReadException(0, e, mFile.getAbsolutePath());
      }
      try {
	 // The new DocletImpl gets the file stream with cascadeClose true.
	 return new DocletImpl(rewindable ? new BufferedInputStream(in) : in, mFile.getName(), rewindable, blocksize, mFile, offset);
      }
      catch (DataCorruptionException ie) {
	 LOGGER.log(Level.SEVERE, "Data Corruption exception: offset="+offset+"in "+mFile.getPath(), ie);
	 IOUtil.closeQuietly(in);
	 throw ie;
      }
      catch (RuntimeException re) {
	 IOUtil.closeQuietly(in);
	 throw re;
      }
   }

   /** Get a document iterator from the beginning of the doc file.
    *    @param   rewindable      true if the contents may be read more than once.
    *    @return  an iterator over the documents in the doc file.
    */
   public Doclet.DocIterator getDocIterator(boolean rewindable) {
      try {
	 return new DocIteratorImpl(mFile, rewindable, blocksize);
      }
      catch (IOException e) {
	 throw new FileOpenException(0, e, mFile.getAbsolutePath());
      }
   }

   private final static String mTestControl = 
   System.getProperty("st.ata.mc.documentmgr.DocFile.FSTracker", "");

   /**
    * File streams are tracked only when this system property is set to a non-empty value.
    */
   private final static boolean mUseFSTracker = (mTestControl != null && mTestControl.length() > 0);   

   /** Answer true if the given file has open streams.
     */
   public static boolean hasOpenStreams(File f) {
      return FSTracker.hasOpenStreams(f);
   }

   /** Return a String report on the open streams for the given file.
     */
   public static String openStreamsToString(File f) {
      return FSTracker.openStreamsToString(f);
   }

   /** Force open streams to close for the given file.
     */
   public static void forceOpenStreamsClosed(File f) {
      FSTracker.forceClose(f);
   }
   
   /**
    * Keeps the last opened objects referenced between calls. Each call overwrites them.
    */
   private static Object[] mFakeHolder = new Object[3];
   
   /** Open the contents of the first doc in the file and keep the
    *  opened objects referenced.
    */
   public static InputStream fakeOpenFile(File f) {
      InputStream is = null;

        try {

          DocFile digest = new DocFile(f.getParentFile(), f.getName(), DocFile.READ_ONLY);

          Doclet.DocIterator docIter = digest.getDocIterator(true);
          Doclet doclet = docIter.nextDoc();
          is = doclet.contents();
          // The DocFile and the doclet are closed before the stream is stored and returned. Any
          // exception is dropped, and null is returned.
          digest.close();
          doclet.close();
	  mFakeHolder[0] = digest;
	  mFakeHolder[1] = doclet;
	  mFakeHolder[2] = is;
        }
        catch (Exception e) {
          
        }
      return is;
   }

   /** Return a String representation of this DocFile.
     */
   public String toString() {
      return mFile.toString();
   }

   private static class DocIteratorImpl implements Doclet.DocIterator {

      public DocIteratorImpl(File f, boolean rewindable, int bufsize) throws IOException {
	 mFile = f;
	 InputStream in = null;
	 if (mUseFSTracker) {
	    in = new FSTracker.TrackedFileInputStream(f);
	 }
	 else {     
            in = new FileInputStream(f);
	 }
         // A plain FileInputStream does not support mark/reset, which rewindable contents rely on.
         if (rewindable) {
	    in = new BufferedInputStream(in);
         }
	 mIn = in;
         mName = f.getName();
	 // Starts with no stream, offset 0 and length 0, so the first nextDoc() reads the record at
	 // offset 0.
	 mDoclet = new DocletImpl(null, mName, rewindable, bufsize, f, 0);
      }



      public Doclet nextDoc() throws IOException {
         // The same DocletImpl is reused, so the Doclet returned earlier is closed and replaced
         // here.
         mDoclet.close();
         // The next record begins right after the previous content, at mStart + length().
         if (mDoclet.reset(mIn, false, mFile, mDoclet.mStart + mDoclet.length())) {
            return mDoclet;
         }
         else {
	    // At end of file the iterator closes itself and returns null.
	    close();
            return null;
         }
      }

      public String name() { return mName; }

      public void close() throws IOException {
         mDoclet.close();
         mIn.close();
      }

      private final DocletImpl mDoclet;
      private final InputStream mIn;
      private String mName;
      private final File mFile;
   }

   static class DocletImpl implements Doclet {

      public DocletImpl(InputStream in, String name, boolean rewindable, int bufsize, File file, long offset) {
         mBlockSize = bufsize;
         mName = name;
         mRewindable = rewindable;
         if ((in != null) && (!reset(in, true, file, offset))) {
            throw new DataCorruptionException();
         }
      }

      public boolean reset(InputStream in, boolean cascadeClose, File file, long offset) {
         try {
            if (mIn != null) {
               mIn.close();
            }
         }
         catch (IOException e) {
	    throw new FileCloseException(0, e, "Input stream");
         }

         mFile = file;

         byte[] buf = new byte[mBlockSize];
         try {
            // End of file before the marker means there are no more records. Anything else that is
            // not the marker is corruption.
            if (in.read(buf, 0, 9) == -1) {
               return false;
            }
         }
         catch (IOException e) {
	    throw new FileCloseException(0, e, "Input stream");
         }
         if (buf[0] != '\r' ||
             buf[1] != '\n' ||
             buf[2] != '@'  ||
             buf[3] != '\'' ||
             buf[4] != 'D'  ||
             buf[5] != 'o'  ||
             buf[6] != 'c'  ||
             buf[7] != '1'  ||
             buf[8] != ' ') {
            throw new DataCorruptionException(file, offset);
         }
         // mStart follows the absolute file position as the header is consumed. For "\r\n@'Doc1
         // 12\r\n" at offset 0, content starts at 13.
         mStart = offset + 9;

         // read doc length
         int i = 0;
         int c;
         try {
            // '\001' excludes the -1 returned at end of file.
            while ((c = in.read()) >= '\001' && Character.isDigit((char)c)) {
               ++mStart;
               buf[i++] = (byte) c;
            }
         }
         catch (IOException e) {
	    throw new FileCloseException(0, e, "Input stream");
         }
         // A space means properties follow. A CR means there are none.
         if (c != (int)' ' && c != (int)'\r') {
            throw new DataCorruptionException();
         }
         ++mStart;
         // If no digits were read, parseInt("") throws NumberFormatException.
         mLength = Integer.parseInt(new String(buf, 0, i));

         // read name value pairs
         mProperties = new Properties();
         if (c != (int)'\r') {
            final int ST_NAME  = 1;
            final int ST_VALUE = 2;
            final int ST_CR =    3;



            String name = null;
            // c is reused as the parser state. Names and values are collected in buf, so each must
            // fit in mBlockSize bytes.
            for (i = 0, c = ST_NAME; ; ) {
               int b;
               try {
                  b = in.read();
               }
               catch (IOException e) {
	          throw new FileReadException(0, e, "Input stream");
               }
               // End of file inside the property list is corruption.
               if (b < 0) {
                  throw new DataCorruptionException();
               }
               ++mStart;
               if (b == '=' && c == ST_NAME) {
                  name = new String(buf, 0, i);
                  i = 0;
                  c = ST_VALUE;
                  continue;
               }
               if ((b == ' '|| b == '\r') && c == ST_VALUE) {
                  String value = new String(buf, 0, i);
                  // decode the value
                  try {   
                     value = URLDecoder.decode(value, ENCODING_SCHEME);
                  }
                  catch (UnsupportedEncodingException e) {
                  }
                  // If this is an offset type then set this to the 
                  // offset that was passed.  The offset is not stored in the data.
                  if (name.equals("offset")) {
                     // The stored value is ignored and replaced by the offset this record was read
                     // from.
                     mProperties.setProperty(name, Long.toString(offset));
                  }
                  else {

                     mProperties.setProperty(name, value);
                  }
                  i = 0;
                  if (b == ' ') {
                     c = ST_NAME;
                  }
                  else {
                     c = ST_CR;
                  }
                  continue;
               }
               if (c == ST_CR) {
                  if (b == '\n') {
                     break;
                  }
                  throw new DataCorruptionException();
               }
               buf[i++] = (byte) b;
            }
         }
         else {
            try {
               if (in.read() != '\n') {
                  throw new DataCorruptionException();
               }
            }
            catch (IOException e) {
	       throw new FileReadException(0, e, "Input stream");
            }
            ++mStart;
         }
         // Readers see only this record's content, never the next header.
         mIn = new BoundedInputStream(in, mLength, cascadeClose);
         // Content up to 32768 bytes is marked so contents() can rewind it in memory. Larger
         // content is read again from the file.
         if (mRewindable && mLength <= MAX_MARK_LIMIT) {
            mIn.mark(mLength);
         }
         mContentsSupplied = false;
         return true;
      }
      public Properties getProperties() { return mProperties; }
      public int length() { return mLength; }
      public InputStream contents() {
         if (mContentsSupplied) {
            if (! mRewindable) {
               throw new RuntimeException("Contents called second time");
            }
            if (mLength > MAX_MARK_LIMIT) { /* contents too large to be marked, re-read them from the file */
               return getAuxillaryInputStream();
            }
            try {
            mIn.reset();
            }
            catch (IOException e) {
	       throw new FileWriteException(0, e);
            }
            // Mark again so a further call can also rewind.
            mIn.mark(mLength);
         }
         else {
            mContentsSupplied = true;
         }
         return mIn;
      }

      protected InputStream getAuxillaryInputStream() {
         try {
            // Only one auxiliary stream is kept; the previous one is closed first.
            if (mAuxIn != null) {
               mAuxIn.close();
            }
         }
         catch (IOException e) {
	    throw new FileCloseException(0, e);
         }
         try {
            mAuxIn = new FileInputStream(mFile);
         }
         catch (FileNotFoundException e) {
	    throw new FileWriteException(0, e, mFile.getAbsolutePath());
         }
         // mStart is the absolute file position where the content begins.
         long l = mStart;
         try {
            while (l > 0) {
               l -= mAuxIn.skip(l);
            }
         }
         catch (IOException e) {
	    throw new FileReadException(0, e);
         }
         return new BoundedInputStream(mAuxIn, mLength, true);
      }

      private static final int MAX_MARK_LIMIT = 32768;

      public void close() throws IOException {
         if( mIn != null ) mIn.close();
         if( mAuxIn != null ) mAuxIn.close();
      }

      public String name() {
         return mName;
      }

      protected int mLength;
      private Properties mProperties;
      private String mName;
      private final int mBlockSize;
      private InputStream mIn;
      private InputStream mAuxIn;
      private boolean mContentsSupplied;
      private final boolean mRewindable;
      protected long mStart;
      private File mFile;
   }

}
