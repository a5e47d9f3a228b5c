/*
 * Scans a CompoundDoc once, in the constructor, and records a PartInfo for each part it finds,
 * keeping one list of every recorded part and a second list of those counted as attachments. scan
 * picks a rule from the top-level media type and, for multipart documents, the subtype, and
 * handleAppleDouble unwraps appledouble pairs. getPartInfo fills each record from the part's
 * headers, invents a name when none is given and measures the body by reading it to the end
 * through the size helpers. The public getters only copy out what the constructor already
 * collected.
 */
package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/** Examine a CompoundDoc and determine if it has attachments. If it
 * does, it provides a set of methods to retrieve details about un/named
 * attachments.
 */
public class DocAttachment {
  private static final Logger LOGGER =
    Logger.getLogger("st/ata/mc/summarymgr/DocAttachment");

  /** Document body containing attachments */
  private final CompoundDoc mDoc;
  /** number of attachments found */
  private int mAttachments;
  /** PartInfo for all parts */
  private final List mParts;
  /** PartInfo for all attachments only */
  private final List mSummary;

  /**
   * Keys of the AList built by PartInfo.getAsAList.
   */
  private static final String MEDIA_TYPE = "Media-Type";
  private static final String MEDIA_SUBTYPE = "Media-Subtype";
  private static final String CONTENT_DISPOSITION = "Content-Disposition";
  private static final String CONTENT_ID = "Content-Id";
  private static final String CONTENT_LOCATION = "Content-Location";
  private static final String NAME = "Name";
  private static final String SIZE = "Size";
  private static final String PART_NUMBER = "Part-Number";

  private static final Text PLAIN = new Text("plain");
  private static final Text ALTERNATIVE = new Text("alternative");
  private static final Text APPLEDOUBLE = new Text("appledouble");
  private static final Text APPLEFILE = new Text("applefile");
  private static final Text SUBJECT = new Text("Subject");
  private static final Text REPORT = new Text("report");
  private static final Text RFC822 = new Text("rfc822");

  /**
   * Constructor
   * @param cd Document body containing attachments
   * @param topLevel If true, a non-multipart document marked as an
   * attachment is itself recorded as an attachment
   */
  public DocAttachment(CompoundDoc cd, boolean topLevel) throws IOException {
    // The lists must exist before scan runs, since scan fills them through addPart.
    mDoc = cd;
    mParts = new ArrayList();
    mSummary = new ArrayList();
    scan(topLevel);
  }

  /**
   * Adds up the body bytes of every SimpleDoc below this document, recursing into nested
   * CompoundDocs; a part of neither class adds nothing, and a document with no parts gives 0.
   */
  private static int size(CompoundDoc doc) throws IOException {
    DocStream ds = doc.getBodyParts();
    int len=0;
    Doc doc1;
    while ((doc1=ds.nextDoc()) != null) {
      if (doc1 instanceof SimpleDoc)
        len += size((SimpleDoc)doc1);
      else if (doc1 instanceof CompoundDoc)
        len += size((CompoundDoc)doc1);
    }
    return len;
  }

  /**
   * Counts the body's bytes by reading the stream to its end in 8192-byte chunks, so the body has
   * been consumed once this returns.
   */
  private static int size(SimpleDoc doc) throws IOException {
    int len=0;
    byte[] buf = new byte[8192];
    InputStream is = doc.getBody();
    int read;
    while ((read=is.read(buf)) != -1)
      len += read;
    return len;
  }

  /**
   * Disposition codes for getPartInfo, which writes them out as "attachment", "inline" or
   * "unknown".
   */
  final static int ATTACHMENT=0;
  final static int INLINE=1;
  final static int UNKNOWN=2;

  private void scan(boolean topLevel) throws IOException {
    int type = mDoc.getMType();
    PartInfo info;
    if (((type == Doc.MT_TEXT || type == Doc.MT_IMAGE || 
          type == Doc.MT_AUDIO || type == Doc.MT_VIDEO ||
          type == Doc.MT_APPLICATION) && 
         mDoc.getDispositionType() == Doc.DT_ATTACHMENT)) {
      // A single non-container part marked as an attachment is recorded as part 0 only when the
      // caller asked for top-level handling.
      if (topLevel) {
        info = getPartInfo(mDoc,0,ATTACHMENT);
        addPart(info,true);
      }
    } else if (type == Doc.MT_MULTIPART) {
      int id=0;
      CompoundDoc dd; // declaring locally
      DocStream ds = mDoc.getBodyParts();
      // In multipart/alternative every subpart is another form of the same content, so each is
      // recorded but none is counted as an attachment.
      if (mDoc.getMediaSubtype().equals(ALTERNATIVE)) {
        while ((dd=(CompoundDoc)ds.nextDoc()) != null) {
          info = getPartInfo(dd, id++, UNKNOWN);
          addPart(info,false);
        }
      } else if (mDoc.getMediaSubtype().equals(REPORT)) {
        while ((dd=(CompoundDoc)ds.nextDoc()) != null) {
          // The && binds before the ||, so a part counts if it is message/rfc822 or if its
          // disposition says attachment.
          if (dd.getMType() == Doc.MT_MESSAGE &&
              dd.getMediaSubtype().equals(RFC822) ||
              dd.getDispositionType() == Doc.DT_ATTACHMENT) {
            info = getPartInfo(dd, id++, ATTACHMENT);
            addPart(info,true);
          } else {
            info = getPartInfo(dd, id++, UNKNOWN);
            addPart(info,false);
          }
        }
      } else {
        // The first subpart of other multiparts is treated as the message body and counts only
        // when explicitly marked as an attachment; later parts count unless marked inline.
        // Example: text body, inline image, then a PDF without disposition gives part 0 unknown,
        // part 1 inline and part 2 attachment, and attachmentCount returns 2.
        dd=(CompoundDoc)ds.nextDoc();
        if (dd != null) {
          if (dd.getMediaSubtype().equals(APPLEDOUBLE)) {
            // The part number advances only when the appledouble pair yielded a record.
            if (handleAppleDouble(dd,id))
              id ++;
          } else {
            int attachType = (dd.getDispositionType() == 
                                       Doc.DT_ATTACHMENT ? ATTACHMENT : UNKNOWN);
            info = getPartInfo(dd, id++, attachType);
            addPart(info,(attachType==ATTACHMENT));
          }
        }
        while ((dd=(CompoundDoc)ds.nextDoc()) != null) {
          if (dd.getMediaSubtype().equals(APPLEDOUBLE)) {
            if (handleAppleDouble(dd,id))
              id ++;
          } else {
            int attachType = 
              (dd.getDispositionType() == Doc.DT_INLINE ? INLINE :
               ATTACHMENT);
            info = getPartInfo(dd,id++,attachType);
            addPart(info,true);
          }
        }
      }
    } else if (type == Doc.MT_MESSAGE && mDoc.isMultipart()) {
      int id=0;
      DocStream ds = mDoc.getBodyParts();
      Doc doc;
      while ((doc=ds.nextDoc()) != null) {
        info = getPartInfo((CompoundDoc)doc, id++, ATTACHMENT);
        addPart(info,true);
      }
    }
  }

  /**
   * Handles an appledouble wrapper only when its first part is application/applefile; the second
   * part is then recorded under the given id, and true is returned. Otherwise nothing is recorded
   * and false is returned.
   */
  private boolean handleAppleDouble(CompoundDoc subdoc, int id) 
    throws IOException {
    CompoundDoc dd; // declaring locally
    DocStream ds = subdoc.getBodyParts();
    dd = (CompoundDoc)ds.nextDoc();
    if (dd != null && dd.getMType() == Doc.MT_APPLICATION &&
        dd.getMediaSubtype().equals(APPLEFILE)) {
      dd = (CompoundDoc)ds.nextDoc();
      if (dd != null) {
        int attachType = (dd.getDispositionType() == Doc.DT_INLINE ? 
                          INLINE : ATTACHMENT);
        PartInfo info = getPartInfo(dd,id,attachType);
        addPart(info,true);
        return true;
      }
    }
    return false;
  }

  private void addPart(PartInfo info, boolean isAttachment) throws IOException {
    // getPartInfo returns null for parts it drops; the caller has already used up the id, so
    // recorded part numbers can have gaps.
    if (info != null) {
      mParts.add(info);
      if (isAttachment) {
        mAttachments ++;
        mSummary.add(info);
      }
    }
  }

  private static PartInfo getPartInfo(CompoundDoc cd,int partno,
                                            int attachType) 
    throws IOException {
    // First, validity filter.
    if (!isValid(cd))
      return null;

    PartInfo info = new PartInfo();
    
    info.mPartNo = partno;
    info.mContentType = cd.getMediaType().toString();
    info.mContentDisposition = 
      (attachType == ATTACHMENT ? "attachment" :
       attachType == INLINE ? "inline" : "unknown");
    info.mContentSubType = cd.getMediaSubtype().toString();
    // These can be null when the header is absent; getAsAList then leaves the key out.
    info.mContentID = cd.getFirstHeader(new Text("Content-Id"));
    info.mContentLocation = cd.getFirstHeader(new Text("Content-Location"));
      
    String name = cd.getFilename();
    if (name != null)
      info.mName = name.toString();

    // For message/rfc822 the name comes from the enclosed message's Subject, e.g. "Hello.eml", or
    // "noname.eml", and the size from the enclosed message; an empty one drops the part.
    if (cd.getMType() == Doc.MT_MESSAGE) {
      if (cd.getMediaSubtype().equals(DocConstants.RFC822)) {
        DocStream ds = cd.getBodyParts();
        CompoundDoc dd = (CompoundDoc)ds.nextDoc();
        if (dd != null) {
          if (info.mName == null) {
            String subject = dd.getFirstHeader(SUBJECT);
            String nm = (subject != null ? subject : "noname");
            info.mName = nm+".eml";
          }
          info.mSize = size(dd);
        } else {
          return null;
        }
      } else if (cd.getMediaSubtype().equals(DocConstants.DIGEST)) {
        // Digests are not recorded as parts.
        return null;
      } else {
        if (info.mName == null) {
          info.mName = cd.getMediaSubtype().toString()+".txt";
        }
        info.mSize = size(cd);
      }
    } else {
      if (info.mName == null) {
        // Example: part 2 of type image/png with no filename becomes "ATT2.png".
        info.mName = "ATT"+partno+getFileExtension(cd.getMType(),cd.getMediaSubtype());
      }
      info.mSize = size(cd);
    }
    return info;
  }

  /**
   * Maps text/plain to ".txt" and message/rfc822 to ".eml"; any other pair gives "." plus the
   * subtype, e.g. application/pdf gives ".pdf".
   */
  public static String getFileExtension(int type, Text subtype) {
    if (type == Doc.MT_TEXT && subtype.equals(PLAIN))
      return ".txt";
    else if (type == Doc.MT_MESSAGE && subtype.equals(RFC822))
      return ".eml";
    else
      return "."+subtype.toString();
  }

  private static boolean isValid(CompoundDoc cd) throws IOException {
    // Parsing the disposition and possibly the content-type headers is the only check; a read
    // error propagates as IOException, and otherwise the part is always kept.
    cd.getFilename(); // check for validity
    // now all attachments added just by presence.
    return true;
  }

  /** Return the number of attachments. */
  public int attachmentCount() {
    return mAttachments;
  }

  /**  Return a PartInfo record for each part found. */
  public PartInfo[] getPartInfo() {
    // Returns a new array each call, in the order the parts were recorded.
    return (PartInfo[])mParts.toArray(new PartInfo[mParts.size()]);
  }

  /**  Return a PartInfo record for each attachment part found. */
  public PartInfo[] getSummaryInfo() {
    return (PartInfo[])mSummary.toArray(new PartInfo[mSummary.size()]);
  }

  /** Return the parts as a list of AList objects */
  public AList[] getPartsAsAList() throws IOException {
    AList[] ret = new AList[mParts.size()];
    for (int i=0;i<mParts.size();i++)
      ret[i] = ((PartInfo)mParts.get(i)).getAsAList();
    return ret;
  }

  /**  Captures all the available attachment info for a document. */
  public static class PartInfo {
    /**  Name of the part */
    public String mName;
    /**  Total number of bytes in the body */
    public int mSize;
    /**  0-based part number */
    public int mPartNo;
    public String mContentType;
    public String mContentSubType;
    public String mContentDisposition;
    public String mContentID;
    public String mContentLocation;

    /**
     * Name, size, part number, type, subtype and disposition are always put; the two optional
     * headers only when present.
     */
    public AList getAsAList() {
      AList alist = new HashtableAList();
      alist.putString(NAME,mName);
      alist.putInt(SIZE,mSize);
      alist.putInt(PART_NUMBER,mPartNo);
      alist.putString(MEDIA_TYPE,mContentType);
      alist.putString(MEDIA_SUBTYPE,mContentSubType);
      alist.putString(CONTENT_DISPOSITION,mContentDisposition);
      if (mContentID != null)
        alist.putString(CONTENT_ID,mContentID);
      if (mContentLocation != null)
        alist.putString(CONTENT_LOCATION,mContentLocation);
      return alist;
    }
    /**
     * Fields joined by colons in field order, with absent values printed as "null".
     */
    public String toString() { 
      return "["+mName+":"+mSize+":"+mPartNo+":"+
        mContentType+":"+mContentSubType+":"+mContentDisposition+":"+
        mContentID+":"+mContentLocation+"]"; 
    }
  }
}
