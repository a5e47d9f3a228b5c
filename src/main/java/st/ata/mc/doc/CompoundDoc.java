package st.ata.mc.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileReadException;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * A parsed RFC 822 message or RFC 2045 body part on a read-once stream: its headers, read when
 * first needed, and its body, either as body parts (multipart, or the message inside a
 * message/rfc822) or as one SimpleDoc. Read errors surface as FileReadException.
 */
public class CompoundDoc extends Doc implements DocConstants {
  private static final Text DATE = new Text("Date");
  private static final Text RECEIVED = new Text("Received");
  private static final Text BCC = new Text("Bcc");

  private List mHeaders;        // Header, in order; null until read
  private List mHeaderRanges;   // int[] {start, end} of each header in mRaw
  private byte[] mRaw;          // the header bytes as read, blank line included
  private int mRawLen;
  private DocStream mBodyParts;
  private boolean mInDigest;    // a part of a multipart/digest: message/rfc822 by default

  /** A document on in; nothing is read until needed. */
  public CompoundDoc(InputStream in) {
    this(in, 1024);
  }

  /**
   * A document on in.
   * @param readHeaders true to read the headers at once
   * @param bufSize initial size of the header buffer
   */
  public CompoundDoc(boolean readHeaders, InputStream in, int bufSize) throws IOException {
    this(in, bufSize);
    if (readHeaders)
      parseHeaders();
  }

  private CompoundDoc(InputStream in, int bufSize) {
    super(in);
    mRaw = new byte[Math.max(bufSize, 64)];
  }

  /** True when line continues the header before it (starts with a space or a tab). */
  public static boolean isContinuation(Text line) {
    return line.length() > 0 && (line.buf[line.start] == ' ' || line.buf[line.start] == '\t');
  }

  /**
   * @return the value of the first header of that name (any case), RFC 2047 decoded, or null. In
   * address headers the decoded names are quoted, so that the list still parses.
   */
  public String getFirstHeader(Text name) {
    Header h = findHeader(name);
    if (h == null)
      return null;
    if (!ADDRESS_HEADERS.contains(h.name.toString()))
      return h.getValue();
    Matcher m = ENCODED_NAME.matcher(new String(h.value.buf, h.value.start, h.value.length()));
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String d = ISOParser.parse(new Text(m.group(1) != null ? m.group(1) : m.group()));
      d = '"' + d.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
      m.appendReplacement(sb, Matcher.quoteReplacement(d));
    }
    return m.appendTail(sb).toString();
  }

  /**
   * @return the addresses in the first header of that name (To, Cc, From...), or null when it is
   * absent; a parse error ends the list
   */
  public EmailAddress[] getAddresses(Text headerName) {
    String v = getFirstHeader(headerName);
    if (v == null)
      return null;
    EmailAddressParser p = new EmailAddressParser();
    p.reset(new Text(v));
    List l = new ArrayList();
    try {
      EmailAddress a;
      while ((a = p.getNext()) != null)
        l.add(new EmailAddress(copy(a.displayName), copy(a.localPart), copy(a.domain)));
    } catch (java.text.ParseException e) {
      // keep what was read before the error
    }
    return (EmailAddress[])l.toArray(new EmailAddress[l.size()]);
  }

  /**
   * @return the message date: the Date header, else the date of the first Received header, else
   * the current time; never null
   */
  public Date getDate() {
    Date d = parseDate(getFirstHeader(DATE));
    if (d == null) {
      String r = getFirstHeader(RECEIVED);
      if (r != null && r.lastIndexOf(';') >= 0)
        d = parseDate(r.substring(r.lastIndexOf(';') + 1));
    }
    return d != null ? d : new Date();
  }

  /**
   * Reads the rest of the document.
   * @return a 32-bit fingerprint of its bytes, headers and body, to find duplicates
   */
  public int getFP() {
    try {
      parseHeaders();
      FPGenerator g = FPGenerator.std32;
      long fp = g.extend(g.empty, new String(mRaw, 0, mRawLen, StandardCharsets.ISO_8859_1));
      InputStream in = getRawBody();
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) > 0)
        fp = g.extend(fp, new String(b, 0, n, StandardCharsets.ISO_8859_1));
      return (int)(fp >>> 32);
    } catch (IOException e) {
      throw new FileReadException(0, e, "CompoundDoc");
    }
  }

  /** @return all headers in order */
  public HeaderIterator getHeaders() {
    readHeaders();
    final java.util.Iterator it = mHeaders.iterator();
    return new HeaderIterator() {
        public boolean hasNext() { return it.hasNext(); }
        public Object next() { return it.next(); }
        public Header nextHeader() { return it.hasNext() ? (Header)it.next() : null; }
        public void remove() { throw new UnsupportedOperationException(); }
      };
  }

  /**
   * @return the body: one CompoundDoc per part of a multipart, the inner message of a
   * message/rfc822, else one SimpleDoc with the body. The same stream on every call.
   */
  public DocStream getBodyParts() {
    if (mBodyParts != null)
      return mBodyParts;
    try {
      final InputStream body = getRawBody();
      if (isMultipart() && mMType == MT_MULTIPART) {
        mBodyParts = new Parts(body, getBoundary(), mMediaSubtype.equals(DIGEST));
      } else {
        InputStream in = isMultipart() ? new PartInputStream(decode(body), null) : body;
        final Doc d = isMultipart() ? (Doc)new CompoundDoc(in)
          : new SimpleDoc(in, mMType, mMediaType, mMediaSubtype, getFilename(), getContentEncoding());
        mBodyParts = new DocStream() {
            private Doc mNext = d;
            public Doc nextDoc() { Doc r = mNext; mNext = null; return r; }
            public String name() { return null; }
          };
      }
      return mBodyParts;
    } catch (IOException e) {
      throw new FileReadException(0, e, "CompoundDoc");
    }
  }

  /**
   * @param sending true to leave out the Bcc headers, as for sending
   * @return the document as read: headers, blank line and body
   */
  public InputStream getRFC2822Stream(boolean sending) {
    try {
      InputStream body = getRawBody();
      ByteArrayOutputStream out = new ByteArrayOutputStream(mRawLen);
      int pos = 0;
      for (int i = 0; sending && i < mHeaders.size(); i++) {
        int[] r = (int[])mHeaderRanges.get(i);
        if (((Header)mHeaders.get(i)).name.equals(BCC)) {
          out.write(mRaw, pos, r[0] - pos);
          pos = r[1];
        }
      }
      out.write(mRaw, pos, mRawLen - pos);
      return new SequenceInputStream(new ByteArrayInputStream(out.toByteArray()), body);
    } catch (IOException e) {
      throw new FileReadException(0, e, "CompoundDoc");
    }
  }

  /** The body, after the headers. */
  public InputStream getRawBody() throws IOException {
    parseHeaders();
    return super.getRawBody();
  }

  void doParseContentType() throws IOException {
    String v = headerValue(CONTENT_TYPE);
    String type = mInDigest ? "message/rfc822" : "text/plain";
    TreeMap params = new TreeMap();
    if (v != null && v.indexOf('/') > 0)
      type = parseParams(v, params);
    String b = (String)params.get("boundary");
    if (type.startsWith("multipart/") && (b == null || b.length() == 0))
      type = "text/plain"; // with no boundary the type is invalid: plain text, as RFC 2045 says
    int slash = type.indexOf('/');
    mMediaType = new Text(slash < 0 ? type : type.substring(0, slash));
    mMediaSubtype = new Text(slash < 0 ? "" : type.substring(slash + 1));
    Text[] types = { TEXT, IMAGE, AUDIO, VIDEO, APPLICATION, MULTIPART, MESSAGE };
    mMType = MT_OTHER;
    for (int i = 0; i < types.length; i++) {
      if (mMediaType.equals(types[i]))
        mMType = i;
    }
    mBoundary = b == null || b.length() == 0 ? null : new Text("\n--" + b);
    if (mFilename == null)
      mFilename = (String)params.get("name");
    mContentTypeParsed = true;
  }

  void doParseContentEncoding() throws IOException {
    String v = headerValue(CONTENT_TRANSFER_ENCODING);
    mContentEncoding = v == null || v.trim().length() == 0 ? SEVEN_BIT
      : new Text(v.trim().toLowerCase(Locale.ROOT));
    mContentEncodingParsed = true;
  }

  void doParseContentDisposition() throws IOException {
    String v = headerValue(CONTENT_DISPOSITION);
    mDispositionType = DT_UNKNOWN;
    if (v != null) {
      TreeMap params = new TreeMap();
      String t = parseParams(v, params);
      mDispositionType = t.equals(INLINE) ? DT_INLINE : t.equals(ATTACHMENT) ? DT_ATTACHMENT : DT_UNKNOWN;
      if (params.get("filename") != null)
        mFilename = (String)params.get("filename");
    }
    mContentDispositionParsed = true;
  }

  /** Reads the headers, or throws FileReadException. */
  private void readHeaders() {
    try {
      parseHeaders();
    } catch (IOException e) {
      throw new FileReadException(0, e, "CompoundDoc");
    }
  }

  /** Reads the header lines up to and including the blank line that ends them. */
  private void parseHeaders() throws IOException {
    if (mHeaders != null)
      return;
    X.checkstate(!mBodySeen, "Headers must be read before the body");
    mHeaders = new ArrayList();
    mHeaderRanges = new ArrayList();
    int[] range = null;
    while (true) {
      int start = mRawLen;
      int c = 0;
      while (c != '\n' && (c = mIn.read()) >= 0) {
        if (mRawLen == mRaw.length) {
          byte[] b = new byte[mRaw.length * 2];
          System.arraycopy(mRaw, 0, b, 0, mRawLen);
          mRaw = b;
        }
        mRaw[mRawLen++] = (byte)c;
      }
      Text line = new Text(mRaw, start, Text.trimRight(mRaw, start, mRawLen));
      if (line.length() == 0)
        break;
      if (isContinuation(line) && range != null) {
        range[1] = mRawLen;
      } else if (isHeaderLine(line)) {
        range = new int[] { start, mRawLen };
        mHeaderRanges.add(range);
      } else {
        range = null; // not a header (e.g. a From_ line): kept in the raw bytes only
      }
      if (c < 0)
        break;
    }
    for (int i = 0; i < mHeaderRanges.size(); i++) {
      int[] r = (int[])mHeaderRanges.get(i);
      int colon = Text.find(mRaw, r[0], r[1], ':');
      Text name = new Text(new Text(mRaw, r[0], Text.trimRight(mRaw, r[0], colon)), true);
      Header.canonizeHeader(name);
      ByteArrayOutputStream v = new ByteArrayOutputStream();
      for (int j = colon + 1; j < r[1]; j++) {
        if (mRaw[j] != '\r' && mRaw[j] != '\n')
          v.write(mRaw[j]);
      }
      Text value = new Text(v.toByteArray());
      value.trim();
      mHeaders.add(new Header(name, value));
    }
  }

  /** True when line starts "name:", with no white space in the name. */
  private static boolean isHeaderLine(Text line) {
    int colon = Text.find(line.buf, line.start, line.end, ':');
    int nameEnd = Text.trimRight(line.buf, line.start, colon);
    for (int i = line.start; i < nameEnd; i++) {
      if ((line.buf[i] & 0xff) <= ' ')
        return false;
    }
    return colon < line.end && nameEnd > line.start;
  }

  private Header findHeader(Text name) {
    readHeaders();
    for (int i = 0; i < mHeaders.size(); i++) {
      Header h = (Header)mHeaders.get(i);
      if (h.name.toString().equalsIgnoreCase(name.toString()))
        return h;
    }
    return null;
  }

  /** The undecoded value of the first such header, or null. */
  private String headerValue(Text name) throws IOException {
    parseHeaders();
    Header h = findHeader(name);
    return h == null ? null : h.value.toString();
  }

  /** The body decoded by its transfer encoding, for a message carried encoded. */
  private InputStream decode(InputStream body) throws IOException {
    Text enc = getContentEncoding();
    return enc.equals(BASE_64) ? new Base64InputStream(body)
      : enc.equals(QUOTED_PRINTABLE) ? new QPInputStream(body) : body;
  }

  private static Text copy(Text t) {
    return t == null ? null : new Text(t, true);
  }

  private static final List ADDRESS_HEADERS = java.util.Arrays.asList(
    new String[] { "From", "To", "Cc", "Bcc", "Reply-To", "Sender" });
  private static final String WORD = "=\\?[^?\\s]+\\?[bBqQ]\\?[^?\\s]*\\?=";
  /** Encoded words in a row, or one in quotes (group 1). */
  private static final Pattern ENCODED_NAME =
    Pattern.compile("\"(" + WORD + ")\"|" + WORD + "(?:\\s+" + WORD + ")*+");
  private static final Pattern PARAM_PART = Pattern.compile("(.*?)\\*(\\d+)?(\\*)?");

  /**
   * Splits "type; name=value; ..." at ';' outside quotes. Fills params (names in lower case;
   * RFC 2231 and RFC 2047 values decoded) and returns the first item in lower case.
   */
  private static String parseParams(String v, TreeMap params) {
    List items = new ArrayList();
    StringBuffer sb = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i <= v.length(); i++) {
      char c = i < v.length() ? v.charAt(i) : ';';
      if (c == '"') {
        quoted = !quoted;
      } else if (c == '\\' && quoted && i + 1 < v.length()) {
        sb.append(v.charAt(++i));
      } else if (c == ';' && !quoted || i == v.length()) {
        items.add(sb.toString().trim());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    TreeMap parts = new TreeMap(); // "name/index" -> value of an RFC 2231 piece
    for (int i = 1; i < items.size(); i++) {
      String item = (String)items.get(i);
      int eq = item.indexOf('=');
      if (eq <= 0)
        continue;
      String name = item.substring(0, eq).trim().toLowerCase(Locale.ROOT);
      String value = item.substring(eq + 1).trim();
      Matcher m = PARAM_PART.matcher(name);
      if (m.matches()) {
        String n = m.group(2) == null ? "0" : m.group(2);
        parts.put(m.group(1) + "/" + String.format("%03d", Integer.valueOf(n)),
                  (m.group(3) != null || m.group(2) == null ? "*" : "") + value);
      } else {
        params.put(name, ISOParser.parse(new Text(value)));
      }
    }
    String charset = "UTF-8";
    for (java.util.Iterator it = parts.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      String name = key.substring(0, key.indexOf('/'));
      String value = (String)parts.get(key);
      if (value.startsWith("*")) {
        value = value.substring(1);
        if (key.endsWith("/000") && value.indexOf('\'') >= 0) {
          charset = value.substring(0, value.indexOf('\''));
          value = value.substring(value.indexOf('\'', value.indexOf('\'') + 1) + 1);
        }
        try {
          value = URLDecoder.decode(value.replace("+", "%2B"), charset.length() > 0 ? charset : "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
          // keep the value as written
        }
      }
      String prev = (String)params.get(name);
      params.put(name, key.endsWith("/000") || prev == null ? value : prev + value);
    }
    return ((String)items.get(0)).toLowerCase(Locale.ROOT);
  }

  private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
  private static final Pattern ISO_DATE = Pattern.compile(
    "(\\d{4})-(\\d\\d)-(\\d\\d)(?:[T ](\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.\\d+)?)?)?\\s*" +
    "(?:Z|(?:GMT|UTC)?\\s*([+-]\\d\\d):?(\\d\\d))?.*");
  private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d\\d)(?::(\\d\\d))?");
  private static final String[] ZONES = { "UT", "0", "GMT", "0", "UTC", "0", "Z", "0",
    "EST", "-5", "EDT", "-4", "CST", "-6", "CDT", "-5", "MST", "-7", "MDT", "-6", "PST", "-8", "PDT", "-7" };

  /**
   * Reads an RFC 822 date ("Tue, 4 Mar 1997 09:00:00 -0500", also without weekday or seconds,
   * with zone names or a two-digit year, or in asctime order) or an ISO 8601 one
   * ("1997-03-04T09:00:00 GMT+01:00"). Returns null when s holds none.
   */
  static Date parseDate(String s) {
    if (s == null)
      return null;
    s = s.replaceAll("\\([^)]*\\)", " ").trim();
    int year = -1, month = -1, day = -1, h = 0, min = 0, sec = 0, zone = 0;
    Matcher m = ISO_DATE.matcher(s);
    if (m.matches()) {
      year = Integer.parseInt(m.group(1));
      month = Integer.parseInt(m.group(2)) - 1;
      day = Integer.parseInt(m.group(3));
      if (m.group(4) != null) {
        h = Integer.parseInt(m.group(4));
        min = Integer.parseInt(m.group(5));
        sec = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
      }
      if (m.group(7) != null) {
        int zh = Integer.parseInt(m.group(7).substring(1));
        zone = (m.group(7).charAt(0) == '-' ? -1 : 1) * (zh * 60 + Integer.parseInt(m.group(8)));
      }
    } else {
      String[] tokens = s.split("[\\s,]+");
      for (int i = 0; i < tokens.length; i++) {
        String t = tokens[i];
        Matcher tm = TIME.matcher(t);
        if (tm.matches()) {
          h = Integer.parseInt(tm.group(1));
          min = Integer.parseInt(tm.group(2));
          sec = tm.group(3) == null ? 0 : Integer.parseInt(tm.group(3));
        } else if (t.matches("[+-]\\d{4}")) {
          int z = Integer.parseInt(t.substring(1));
          zone = (t.charAt(0) == '-' ? -1 : 1) * (z / 100 * 60 + z % 100);
        } else if (t.matches("\\d+")) {
          int n = Integer.parseInt(t);
          if (day < 0 && t.length() <= 2)
            day = n;
          else if (year < 0)
            year = t.length() <= 2 ? (n < 50 ? 2000 + n : 1900 + n) : t.length() == 3 ? 1900 + n : n;
        } else if (t.length() >= 3 && month < 0
                   && MONTHS.indexOf(t.substring(0, 3).toLowerCase(Locale.ROOT)) % 3 == 0) {
          month = MONTHS.indexOf(t.substring(0, 3).toLowerCase(Locale.ROOT)) / 3;
        } else {
          for (int z = 0; z < ZONES.length; z += 2) {
            if (ZONES[z].equalsIgnoreCase(t))
              zone = Integer.parseInt(ZONES[z + 1]) * 60;
          }
        }
      }
    }
    if (year < 0 || month < 0 || day < 1 || day > 31 || h > 23 || min > 59 || sec > 60)
      return null;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    c.clear();
    c.set(year, month, day, h, min, sec);
    return new Date(c.getTimeInMillis() - zone * 60000L);
  }

  /**
   * The parts of a multipart body, one CompoundDoc each. Moving to the next part skips what is
   * left of the one before.
   */
  private static class Parts implements DocStream {
    private final PushbackInputStream mSrc;
    private final byte[] mDelimiter;
    private final boolean mDigest;
    private PartInputStream mCurrent;

    Parts(InputStream body, Text boundary, boolean digest) {
      mDelimiter = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      mSrc = new PushbackInputStream(body, mDelimiter.length + 4);
      mDigest = digest;
    }

    public Doc nextDoc() throws IOException {
      if (mCurrent == null) {
        mCurrent = new PartInputStream(mSrc, mDelimiter); // the preamble
      }
      if (mCurrent.mLast)
        return null;
      while (mCurrent.read() >= 0) {}
      if (mCurrent.mLast)
        return null;
      mCurrent = new PartInputStream(mSrc, mDelimiter);
      CompoundDoc d = new CompoundDoc(mCurrent);
      d.mInDigest = mDigest;
      return d;
    }

    public String name() {
      return null;
    }
  }

  /**
   * Reads a body part up to the delimiter ("\n--boundary", with the CR before it, or at the
   * very start), and consumes the delimiter line. With no delimiter it reads to the end. Closing
   * it leaves the stream below open.
   */
  private static class PartInputStream extends InputStream {
    private final InputStream mSrc;
    private final byte[] mDelimiter;
    private boolean mAtStart = true;
    private boolean mEnded;
    boolean mLast; // the close delimiter, or the end of input, was reached

    PartInputStream(InputStream src, byte[] delimiter) {
      mSrc = src;
      mDelimiter = delimiter;
    }

    public int read() throws IOException {
      if (mEnded)
        return -1;
      if (mDelimiter == null)
        return mSrc.read();
      if (mAtStart) {
        mAtStart = false;
        if (matchDelimiter())
          return -1;
      }
      int c = mSrc.read();
      if (c < 0) {
        mEnded = mLast = true;
      } else if (c == '\r' || c == '\n') {
        int c2 = c == '\r' ? mSrc.read() : '\n';
        if (c2 == '\n' && matchDelimiter())
          return -1;
        if (c == '\r' && c2 >= 0)
          ((PushbackInputStream)mSrc).unread(c2);
      }
      return mEnded ? -1 : c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int n = 0;
      int c;
      while (n < len && (c = read()) >= 0)
        b[off + n++] = (byte)c;
      return n == 0 && len > 0 ? -1 : n;
    }

    /** Matches the delimiter after its '\n'; on a match consumes the rest of its line. */
    private boolean matchDelimiter() throws IOException {
      PushbackInputStream in = (PushbackInputStream)mSrc;
      int i = 1;
      int c = 0;
      while (i < mDelimiter.length && (c = in.read()) == (mDelimiter[i] & 0xff))
        i++;
      if (i < mDelimiter.length) {
        if (c >= 0)
          in.unread(c);
        in.unread(mDelimiter, 1, i - 1);
        return false;
      }
      c = in.read();
      if (c >= 0 && c != '-' && c > ' ') { // "--boundaryX...": a body line, not a delimiter
        in.unread(c);
        in.unread(mDelimiter, 1, i - 1);
        return false;
      }
      if (c == '-' && (c = in.read()) == '-')
        mLast = true;
      while (c >= 0 && c != '\n')
        c = in.read();
      if (c < 0)
        mLast = true;
      mEnded = true;
      return true;
    }

    public void close() {
      // the enclosing document's stream stays open
    }
  }
}
