package st.ata.mc.doc;

import java.io.InputStream;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.util.Text;
import st.ata.util.X;

public class SimpleDoc extends Doc implements DocConstants {

  /**
   * @@TODO this should be Read only since a
   * Base64/QuotedPrintable/Encoding Stream may wrap us, in which case changing
   * the offset creates a world of trouble.
   */
  public InputStream getBody() {
    // Each call wraps the same mIn, so streams from several calls share one read position.
    if (mContentEncoding.equals(BASE_64))
      return new Base64InputStream(mIn);
    if (mContentEncoding.equals(QUOTED_PRINTABLE))
      return new QPInputStream(mIn);
    return mIn;
  }

  /**
   * Constructor for a Doc wrapping an InputStream whose content type and
   * encoding are already known. Does not advance in.
   */
  SimpleDoc(InputStream aInputStream, int aMType, Text aMediaType, Text aMediaSubtype, String aFilename, Text aContentEncoding) {
    super(aInputStream);
    X.checkargs(aMediaType != null);
    X.checkargs(aMediaSubtype != null);
    X.checkargs(aContentEncoding != null);
    // All header values come from the arguments, so the three parsed flags are set; the three Text
    // arguments must be non-null.
    mContentTypeParsed = true;
    mContentEncodingParsed = true;
    mContentDispositionParsed = true;
    mMType = aMType;
    mMediaType = aMediaType;
    mMediaSubtype = aMediaSubtype;
    mFilename = aFilename;
    mContentEncoding = aContentEncoding;
  }
  
}
