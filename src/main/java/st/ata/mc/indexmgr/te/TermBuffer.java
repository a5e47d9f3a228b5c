/*
 * Collects terms in memory as newline-prefixed bytes on top of a transactional log file, and
 * spills them to sorted, duplicate-free files once the buffer nears full. insert appends to the
 * buffer, appendOnPrepare hands the bytes added since the last commit to the log, and
 * updateInMemOnCommit marks them committed. After a restart, postRestart reloads the log contents
 * into the buffer as already committed. When insert passes the fill threshold,
 * sortInMemoryWriteout writes a new ".of" file and the buffer and both offsets are reset.
 */
package st.ata.mc.indexmgr.te;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import st.ata.diskstorage.TransactionalLogFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.CompareText;
import st.ata.util.Text;

class TermBuffer extends TransactionalLogFile {

    /**
     * Buffer capacity in bytes, set once in the static block.
     */
    private static final int MAX_BUF_SZ;
    private static final int MAX_TERM_SZ = 123;
    byte[] mBuf         = new byte[MAX_BUF_SZ];
    /**
     * Offsets obey 0 <= mLastPrepOffset <= mCurrOffset: bytes before mLastPrepOffset are
     * committed, and bytes up to mCurrOffset are pending.
     */
    int mLastPrepOffset = 0;
    int mCurrOffset     = 0;
    
    protected File mDir;
    protected String mPrefix;    

    private static final long TEI_MAGIC = 552554287182970880L;

    static {
        final String maxStr = System.getProperty("st.ata.mc.indexmgr.te.debug");
        // A system property, when set, overrides the default of 64*1024 = 65536 bytes; a
        // non-numeric value makes parseInt throw during class initialisation.
        MAX_BUF_SZ = maxStr != null? Integer.parseInt(maxStr) : 64*1024;
    }
    
    public static void create(File dir, String name) {
        TermBuffer tb = new TermBuffer(dir, name, TermBuffer.TEI_MAGIC);
        tb.close();
    }
    public static TermBuffer open(File dir, String name) {
        return new TermBuffer(dir, name, TermBuffer.TEI_MAGIC);
    }
    
    public static void delete(File dir, String name) {
        File file = new File(dir, name);
        if (file.exists()) {
            FileUtils.checkedDelete(file);
        }
    }    
    
    public static void rename(File dir, String name, File n_dir, String n_name) {
        FileUtils.checkedRenameTo(new File(dir, name), new File(n_dir, n_name));
    }
  
    public static boolean exists(File dir, String name) {
        return new File(dir, name).exists();
    }
    
    /**
     * Returns false without opening anything when the file is absent; otherwise it opens the log,
     * runs restart with vid and closes it again.
     */
    public static boolean check(File rep, String name, int vid, ProtocolProgressListener ppl) {
        boolean exists = exists(rep, name);
        if (!exists) {
            return false;
        }        
        TermBuffer tb = open(rep, name);
        tb.restart(vid);
        tb.close();
        return true;
    }
    
    public TermBuffer(File d, String logName, long magic) {
        super(d, logName, magic, 0);
        mDir = d;
        mPrefix = logName;
    }
    
    public boolean  appendOnPrepareHasChanges () {return mCurrOffset-mLastPrepOffset > 0;}
    /**
     * Writes only the pending slice; with mLastPrepOffset 10 and mCurrOffset 25 it writes 15
     * bytes, and on a RuntimeException it prints the buffer length and both offsets before
     * rethrowing.
     */
    public void     appendOnPrepare (OutputStream out) throws IOException {
        try {
            out.write(mBuf, mLastPrepOffset, mCurrOffset-mLastPrepOffset);            
        } catch (final RuntimeException re) {
            System.out.println(mBuf.length+";"+mLastPrepOffset+";"+mCurrOffset);
            throw re;
        }
    }
    
    public void initPerThreadVariable() {}
    public void updateInMemOnCommit() {
        mLastPrepOffset = mCurrOffset;
    }

    public void postRestart() {
        loadTerms();
    }
    
    /**
     * Each term is stored as a '\n' separator followed by its bytes, so "ab" then "cd" fill the
     * buffer with "\nab\ncd".
     */
    public synchronized File insert(Text term, int fp) throws IOException {
        mBuf[mCurrOffset++] = '\n';
        System.arraycopy(term.buf, term.start, mBuf, mCurrOffset, term.length());
        mCurrOffset += term.length();
        // Spilling once past MAX_BUF_SZ-MAX_TERM_SZ (65413 by default) keeps MAX_TERM_SZ bytes
        // free for the next separator and term; a spill returns the new file, otherwise null is
        // returned.
        if (mCurrOffset  > MAX_BUF_SZ-MAX_TERM_SZ) {
            // buf full -> sort write out
            File newFile = sortInMemoryWriteout();
            // reset buf
            Arrays.fill(mBuf, (byte)0);            
            mCurrOffset = 0;
            mLastPrepOffset = 0;
            return newFile;
        }
        return null;
    }

    /**
     * Exposes only committed bytes, so terms still pending are left out.
     */
    public ByteArrayInputStream toStream() {
        return new ByteArrayInputStream(mBuf,0,mLastPrepOffset);
    }
    
    private void loadTerms() {
        try {
            FileInputStream in = getLogStream();
            int offset = in.read(mBuf, 0, mBuf.length); 
            // read returns -1 on an empty log, which max clamps to 0; both offsets are set equal,
            // so the loaded bytes count as committed.
            mLastPrepOffset = Math.max(0, offset);
            mCurrOffset = Math.max(0, offset);
            releaseLogStream(in);                        
        } catch (Exception ie) {
            throw new MailClientException(0, ie);
        }
    }    

    static long sLastTime = System.currentTimeMillis();
    
    protected File sortInMemoryWriteout() throws IOException {
        ArrayList texts = new ArrayList();
        int offset = 0;
        int lastoffset = 0;
        // The loop runs up to mCurrOffset inclusive, so the last term, which has no trailing '\n',
        // is still closed off; empty slices, such as the one before the leading separator, are
        // skipped.
        while (offset <= mCurrOffset) {
            if ((offset==mCurrOffset) || (mBuf[offset] == '\n')) {
                if (lastoffset < offset) {
                    texts.add(new Text(mBuf, lastoffset, offset));                    
                }
                lastoffset = offset+1;
            } 
            offset++;
        }
        Collections.sort(texts, new CompareText());
        
        offset = 0;
        long t = System.currentTimeMillis();
        // Keeps file names strictly increasing: two spills in the same millisecond 1000 get 1000
        // and then 1001.
        sLastTime = (t>sLastTime)? t : sLastTime+1;
        File newFile = new File(mDir, mPrefix+"."+sLastTime+".of"); 
        FileOutputStream out = new FileOutputStream(newFile);
        BufferedOutputStream bo = new BufferedOutputStream(out, 4096);
        Text last = null;
        int count = 0;
        for (int i=0; i < texts.size(); ++i) {
            Text next = (Text)texts.get(i);
            // After sorting, equal terms are adjacent, so comparing with the previous one is
            // enough to drop duplicates.
            if ((last == null) || (!last.equals(next))) {                
                // write each distinct term together with its preceding separator
                bo.write(next.buf, next.start-1, next.length()+1);
                ++count;
            }
            last = next;
        }
        bo.flush();
        bo.close();
        return newFile;
    }
}
