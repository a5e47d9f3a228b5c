/*
 * Extracts lower-cased letter-and-digit words from an address, returning each one in itself over
 * its own growing buffer. reset picks the first non-empty source from display name, postcomment
 * and precomment, or the local part if all are empty. getNext walks that source and then the local
 * part, returning null once both are used. Each call overwrites the previous token.
 */
package st.ata.mc.addr;

import st.ata.util.Text;

/*
 * Separates an email address into lowercase alphanumeric tokens
 */
public class EmailAddressTokenizer extends Text 
{
    public EmailAddress mAddress;
    private byte[] mInput;
    private int mCur, mEnd;
    private int mState;

    static private final int INDISPLAYNAME = 1, INLOCALPART = 2, DONE = 3;
    
    public EmailAddressTokenizer() 
    {
        super();
    }

    public void reset(EmailAddress a) 
    {
        this.mAddress = a;
        this.buf = new byte[20]; 
        end = 0; start = 0;
        Text f = a.displayName;
        mState = INDISPLAYNAME;
        if (f.isEmpty()) 
        {
            f = a.postcomment;
            if (f.isEmpty()) 
            {
                f = a.precomment;
                if (f.isEmpty()) 
                {
                    f = a.localPart;
                    mState = INLOCALPART;
                }
            }
        }
        mInput = f.buf; mCur = f.start; mEnd = f.end;
    }

    public Text getNext() 
    {
        while (mCur < mEnd && !isLegal(mInput[mCur])) mCur++;
        if (mEnd <= mCur) 
        { 
            // State moves from INDISPLAYNAME to INLOCALPART to DONE. A display-type source is
            // therefore followed by the local part, while a local-part source goes straight to
            // DONE.
            if (mState < DONE) mState++;
            if (mState == DONE) return null;
            else {
                mInput = mAddress.localPart.buf;
                mCur = mAddress.localPart.start;
                mEnd = mAddress.localPart.end;
            }
        }

        start = 0; end = 0;
        while (mCur < mEnd && isLegal(mInput[mCur])) 
        {
            // The buffer doubles when full, growing from 20 bytes to 40, then 80.
            if (buf.length == end) 
            {
                byte[] tmp = new byte[2 * end];
                System.arraycopy(buf, 0, tmp, 0, end);
                buf = tmp;
            }
            byte b = mInput[mCur];
            // Only 'A'..'Z' are lowered, since the b <= 90 test excludes 97..122.
            if (isLetter(b) && 90 >= b) b = (byte) (97 + (b - 65)); // to lc
            buf[end++] = b;
            mCur++;
        }
        return this;
    }

    private static boolean isLetter (byte b) 
    {
        return 65 <= b && b <= 90 || 97 <= b && b <= 122;
    }

    private static boolean isLegal (byte b) 
    {
        return Character.isLetterOrDigit((char) b);
    }
}
