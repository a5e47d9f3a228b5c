package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileReadException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * A Doc provides access to the headers, and possibly the body, of a document
 * (e.g.: an RFC822 message or RFC2045 body part) on a read-once input stream.
 */
public class Doc {
  /** "digest" */
  private static final Text DIGEST = new Text("digest");
  /** "rfc822" */
  private static final Text RFC822 = new Text("rfc822");
  protected InputStream mIn;
  protected boolean mBodySeen; // true if getRawBody() has been called
  protected boolean mContentTypeParsed; // true if parseContentType() has run
  protected boolean mContentDispositionParsed; // true if parseContentDisposition() has run
  protected boolean mContentEncodingParsed; // true if parseContentEncoding() has run
  protected int mMType;
  protected Text mMediaType;
  protected Text mMediaSubtype;
  protected Text mContentEncoding;
  protected String mFilename; // Content-Disposition
  protected Text mBoundary; // Content-Type: boundary
  protected int mDispositionType;  // one of the DT_xxx static values
  public static final int DT_UNKNOWN = 0;
  public static final int DT_INLINE = 1;
  public static final int DT_ATTACHMENT = 2;

  /**  Text doc */
  public static final int MT_TEXT = 0;
  /**  Image doc */
  public static final int MT_IMAGE = 1;
  /**  Audio doc */
  public static final int MT_AUDIO = 2;
  /**  Video doc */
  public static final int MT_VIDEO = 3;
  /**  Application doc */
  public static final int MT_APPLICATION = 4;
  /**  Multipart doc */
  public static final int MT_MULTIPART = 5;
  /**  Message doc */
  public static final int MT_MESSAGE = 6;
  /**  Unknown doc */
  public static final int MT_OTHER = 7;  

  /**
   * @return one of the MT_XXX constant values for the message type,
   * @exception IOException On read error
   */
  public int getMType() throws IOException {
    if (!mContentTypeParsed) parseContentType();
    return mMType;
  }

  /**
   * @return The media type
   * @exception IOException On read error
   */
  public Text getMediaType() throws IOException {
    if (!mContentTypeParsed) parseContentType();
    return mMediaType;
  }

  /**
   * @return The Content-Transfer-Encoding header value
   * @exception IOException On read error
   */
  public Text getContentEncoding() throws IOException {
    if (!mContentEncodingParsed) parseContentEncoding();
    return mContentEncoding;
  }

  /**
   * @return true if the doc has multiple subparts via the
   * Content-Type header
   */
  public boolean isMultipart() {
    try {
      if (!mContentTypeParsed) parseContentType();
    } catch (IOException ioe) {
      // isMultipart declares no IOException, so a read failure while parsing the Content-Type
      // headers surfaces as an unchecked FileReadException.
      throw new FileReadException(0, ioe, "DocFile");
    }
    // A multipart doc counts only when it carries a boundary; message/digest and message/rfc822
    // count without one. For MT_MESSAGE this reads mMediaSubtype, so parsing must set a subtype
    // for that type.
    return mMType == MT_MULTIPART && mBoundary != null ||
      (mMType == MT_MESSAGE && (mMediaSubtype.equals(DIGEST) || mMediaSubtype.equals(RFC822)));
  } 

  /**
   * Assumes caller has checked that doc is multipart
   * @return The boundary marker for this doc
   */
  Text getBoundary() {
    assert mContentTypeParsed && mMType == MT_MULTIPART : "parsed:"+mContentTypeParsed+" type:"+mMType;
    // Returns a new Text over the same buffer that omits the first three bytes of the stored
    // boundary; null when the Content-Type had no boundary.
    return (mBoundary == null) ? null :
      new Text(mBoundary.buf, mBoundary.start+3, mBoundary.end);
  }

  /**
   * @return the media subtype
   * @exception IOException Read error
   */
  public Text getMediaSubtype() throws IOException {  
    if (!mContentTypeParsed) parseContentType();
    return mMediaSubtype;
  }

  /**
   * @return a filename for the doc.
   * @exception IOException Read error
   */
  public String getFilename() throws IOException {
    if (!mContentDispositionParsed ) parseContentDisposition();
    // The Content-Type fallback runs only when Content-Disposition gave no filename and the type
    // headers have not been parsed yet.
    if (mFilename == null && !mContentTypeParsed)
      parseContentType(); // try the content-type header
    return mFilename;
  }

  /**
   * @return DT_INLINE or DT_ATTACHMENT for the disposition,
   * DT_UNKNOWN if not known
   * @exception IOException On read error
   */
  public int getDispositionType() throws IOException {
    if (!mContentDispositionParsed ) parseContentDisposition();
    return mDispositionType;
  }

  /**
   * @return an input stream positioned at the start of the body of the
   * document
   * @exception IOException On read error
   */
  public InputStream getRawBody() throws IOException {
    // The doc has a single read-once stream, so the body can be handed out once; a second call
    // fails the state check.
    X.checkstate(!mBodySeen, "Cannot scan the document more than once");
    mBodySeen = true;
    return mIn;
  }

  protected Doc(InputStream aInputStream) {
    resetInputStream(aInputStream);
  }

  /**  Reset the input stream for this document, also reset state */
  protected void resetInputStream(InputStream aInputStream) {
    // Clears the body flag, the filename and the type, encoding and disposition parse flags so the
    // next getters parse again from the new stream.
    mIn = aInputStream;
    mBodySeen = false;
    mContentTypeParsed = false;
    mContentEncodingParsed = false;
    mContentDispositionParsed = false;
    mFilename = null;
  }

  /** Parse the content type headers of the document */
  void parseContentType() throws IOException {
    if (!mContentTypeParsed) doParseContentType();
    assert mContentTypeParsed;
  }

  /** Parse the content encoding headers of the document */
  void parseContentEncoding() throws IOException {
    if (!mContentEncodingParsed) doParseContentEncoding();
    assert mContentEncodingParsed;
  }

  /** Parse the content dispositon  headers of the document */
  void parseContentDisposition() throws IOException {
    if (!mContentDispositionParsed) doParseContentDisposition();
    assert mContentDispositionParsed;
  }

  /**
   * Subclasses override these three; each override must set the matching parsed flag, or the
   * assert in the calling parse method fails when assertions are enabled.
   */
  void doParseContentType() throws IOException {
    throw new UnsupportedOperationException();
  }

  void doParseContentEncoding() throws IOException {
    throw new UnsupportedOperationException();
  }

  void doParseContentDisposition() throws IOException {
    throw new UnsupportedOperationException();
  }

  public void close() throws IOException {
    mIn.close();
  }
}
