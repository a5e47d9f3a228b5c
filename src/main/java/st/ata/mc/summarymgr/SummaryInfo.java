/*
 * Records one attachment's name, size and part number, and encodes an array of them as an optional
 * summary field. The field is a marker byte and a 4-byte length, then for each kept attachment the
 * size, part number and name length as variable-length ints, followed by the name bytes. The
 * static sizeof sets the byte budget from at most 25 entries and roughly 1024 bytes, and encode
 * drops entries that would exceed it. decode starts at the length field, after the caller has read
 * the marker, and reads entries until that length is used up.
 */
package st.ata.mc.summarymgr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.mc.doc.DocAttachment;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

public
class SummaryInfo {
    private static final Logger LOGGER =
        Logger.getLogger(SummaryInfo.class.getName());

    private static final String NAME = "Name";
    private static final String SIZE = "Size";
    private static final String PART_NUMBER = "Part-Number";

    private static int MAX_ATTACHMENT_INFO_SIZE = 1024; // do not store more than this size
    private static int MAX_ATTACHMENTS_IN_SUMMARY = 25; // keep only these # of attachments

    /**
     * Returns 0 for null. The sum can pass 1024 by up to one entry: with entries of 600 bytes it
     * counts two and stops at 1200. An entry alone over 1024 ends the count at that entry.
     */
    public static int sizeof(SummaryInfo[] info) {
        if (info == null) return 0;
        int size = 0;
        final int numAttachments = Math.min(info.length, MAX_ATTACHMENTS_IN_SUMMARY);
        for (int i=0; i < numAttachments; i++) {
            if (size > MAX_ATTACHMENT_INFO_SIZE) break;
            if (info[i].sizeof() > MAX_ATTACHMENT_INFO_SIZE) break;
            size += info[i].sizeof();
        }
        return size;
    }

    public static int encode(byte[] buf, int pos, SummaryInfo[] info) {
        // field type marker
        buf[pos++] = SummaryRecMessage.OPT_VL_SUMMARY_ATTACHMENT_INFO;

        // Total entry bytes, which exclude the marker and this length field, are written back into
        // tLenPos after the loop.
        int tLen = 0;
        int tLenPos = pos;
        pos += 4;

        int numAttachments = Math.min(info.length, MAX_ATTACHMENTS_IN_SUMMARY);
        final int maxSize = sizeof(info);
        final int oldpos = pos;
        for (int i=0; i < numAttachments; i++) {
            final int summaryInfoLen = info[i].sizeof();
            // Compares the bytes actually written with the entry's upper-bound size, so the
            // written total never exceeds maxSize; later entries are dropped and a warning is
            // logged.
            if (pos - oldpos + summaryInfoLen > maxSize) {
                // this cannot be added ..
                numAttachments = i;
                LOGGER.warning("attachments truncated summary info " + numAttachments + " out of " + info.length + " is kept");
                break;
            }

            final int sPos = pos;
            pos = VariableIntEncoder.encode(buf,pos,info[i].mSize);
            pos = VariableIntEncoder.encode(buf,pos,info[i].mPartNo);
            final byte[] aBytes = info[i].mName.getBytes();
            pos = VariableIntEncoder.encode(buf,pos,aBytes.length);
            System.arraycopy(aBytes,0,buf,pos,aBytes.length);
            pos += aBytes.length;

            assert pos - sPos <= summaryInfoLen : "pos:"+pos+" sPos:"+sPos+" len:"+summaryInfoLen;
            tLen += pos - sPos;
        }

        X.encodeInt(buf, tLenPos, tLen);
        return pos;
    }

    public static SummaryInfo[] decode(Text txt)
    {
        final int tLen = X.decodeInt(txt.buf,txt.start);
        txt.start += 4;
        final int end = txt.start+tLen;
        final List ret = new ArrayList();
        // Requires tLen to end exactly on an entry boundary; otherwise the loop reads past the
        // field.
        while(txt.start != end) {
            final SummaryInfo info = new SummaryInfo();
            info.mSize = VariableIntEncoder.decode(txt);
            info.mPartNo = VariableIntEncoder.decode(txt);
            final int sLen = VariableIntEncoder.decode(txt);
            info.mName = new String(txt.buf,txt.start,sLen);
            txt.start += sLen;
            ret.add(info);
        }
        return (SummaryInfo[])ret.toArray(new SummaryInfo[ret.size()]);
    }

    public String mName;
    public int mSize;
    public int mPartNo;

    SummaryInfo() { }

    public SummaryInfo(DocAttachment.PartInfo partInfo) {
        mName = partInfo.mName;
        mSize = partInfo.mSize;
        mPartNo = partInfo.mPartNo;
    }

    public int sizeof() {
        // name length, size and part number as variable-length ints
        // (up to 5 bytes each), plus the name bytes
        return 5 + mName.getBytes().length + 5 + 5;
    }

    public AList getAsAList() {
        AList result = new HashtableAList();
        result.putString(NAME, mName);
        result.putInt(SIZE, mSize);
        result.putInt(PART_NUMBER, mPartNo);
        return result;
    }

    public String toString() {
        return "["+mName+":"+mSize+":"+mPartNo+"]";
    }
}
