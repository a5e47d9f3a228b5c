/*
 * Fetches an RSS feed through a URL connection, writes each new item as a MIME-style HTML message
 * to the base importer's output stream, and queues a descriptor for it. run drives the import on
 * the calling thread, then closes the consumer, waits for it and reports one outcome to the
 * progress listener. For http URLs, the ETag and Last-Modified values from each 200 response are
 * kept in a static map shared by every instance. The next poll therefore sends conditional
 * headers, and a 304 reply reads nothing. Items already recorded in the uid database under the
 * feed URL are skipped.
 */
package st.ata.mc.exim.rss;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.HashtableAList;

public class RSSImporter extends ImporterBase implements Importer {
  //**************************************************************************
  // CONSTANTS
  //**************************************************************************
  private static final Logger LOGGER =
     Logger.getLogger(RSSImporter.class.getName());
  /**
   * Fingerprints the concatenated title, description and link to form each item's uid.
   */
  private static final FPGenerator mFPG = FPGenerator.std64;
  /**
   * Keyed by the account's docstore string followed by the feed URL; synchronized because the
   * static map is shared by every importer instance.
   */
  private static final Map mPollerDetails = Collections.synchronizedMap(
     new HashMap());

  //**************************************************************************
  // ATTRIBUTES
  //**************************************************************************
  private volatile Thread mThread;
  private final ProtocolProgressListener mPPL;
  private final AList mInfo;
  private UidDB mUidDB;
  /**
   * Set by fail so that run does not also report done after a failure has been reported.
   */
  private boolean mFailed;

  /**
   * Conditional-request values remembered from the last 200 response for one docstore/URL key.
   */
  private static class PollingData {
    String mEtag;
    long mLastModified;

    public PollingData(final String etag, final long lastModified) {
      mEtag = etag;
      mLastModified = lastModified;
    }
  }

  /**
   * Maps the logical keys that writeDoc passes to writeHdr onto the header names actually written;
   * every key writeDoc uses has an entry here.
   */
  private static final Map HEADER_MAPPINGS = new HashMap();
  static {
    HEADER_MAPPINGS.put("AUTHOR", "X-Author-Bloomba-Rss");
    HEADER_MAPPINGS.put("COMMENTS", "X-Comments-Bloomba-Rss");
    HEADER_MAPPINGS.put("DESCRIPTION", "X-Description-Bloomba-Rss");
    HEADER_MAPPINGS.put("GUID", "X-Guid-Bloomba-Rss");
    HEADER_MAPPINGS.put("LINK", "X-Link-Bloomba-Rss");
    HEADER_MAPPINGS.put("PUBDATE", "X-Pubdate-Bloomba-Rss");
    HEADER_MAPPINGS.put("DATE", "Date");
    HEADER_MAPPINGS.put("TITLE", "Subject");
    HEADER_MAPPINGS.put("SOURCE", "From");
    HEADER_MAPPINGS.put("MIME-Version", "MIME-Version");
    HEADER_MAPPINGS.put("X-Bloomba-Content-Type", "X-Bloomba-Content-Type");
    HEADER_MAPPINGS.put("Content-Type", "Content-Type");
  }

  //**************************************************************************
  // CONSTRUCTORS
  //**************************************************************************
  RSSImporter(final AList accnt,
              final UidDB uiddb,
              final ProtocolProgressListener ppl) {
    super(accnt);
    mInfo = accnt;
    mPPL  = ppl;
    mUidDB = uiddb;
  }

  //**************************************************************************
  // PUBLIC API: Importer
  //**************************************************************************
  public AList[] getParameters() {
    return null;
  }

  /**
   * After marking the base cancelled, interrupts the thread currently inside run so blocking waits
   * end with InterruptedException. The field is copied to a local first because run clears it in
   * its finally block.
   */
  public void cancel() {
    LOGGER.info("RSS import canceled");
    super.cancel();
    final Thread t = mThread;
    if (t != null) {
      t.interrupt();
    }
  }

  /**
   * Imports only when not cancelled and importMessages() allows it, then closes the consumer,
   * passing the cancel flag. The status reported is failed when the consumer fell short, else
   * cancelled, else done, and done is skipped when fail already reported an error.
   */
  public void run() {
    mThread = Thread.currentThread();
    try {
      mThread = Thread.currentThread();

      /*
       * import the feed items if we are not cancelled
       */
      if ((!isCancelled()) && importMessages()) {
        runImportMessages();
      }

      /*
       * Squelch the consumer and wait for it to complete
       */
      close(isCancelled());

      if (!waitUntilDone()) {
        mPPL.failed("Consumer did not consume all messages");
      } else if (isCancelled()) {
        mPPL.cancelled();
      } else if (!mFailed) {
        mPPL.done();
      }
    } catch (InterruptedException ie) {
      /*
       * thread was interrupted, just return a cancelled status
       */
      mPPL.cancelled();
      // The normal close may not have been reached, so the consumer is closed here in cancelled
      // mode.
      close(true);
    } catch (Throwable t) {
      // Any other error, including IOExceptions rethrown by runImportMessages, ends as a fatal
      // error report.
      LOGGER.log(Level.SEVERE, "Importer crashed", t);
      mPPL.reportFatalError(t);
    } finally {
      mThread = null;
    }
  }

  //**************************************************************************
  // PRIVATE API
  //**************************************************************************
  private void fail(final String msg) {
    // Recorded before reporting so that run's final status check sees it.
    mFailed = true;
    mPPL.failed(msg);
  }

  /**
   * Reads feed items until cancelled, the item limit is reached or the feed ends, writing and
   * queuing each unseen item. URL, connection and HTTP failures become fail calls; other
   * IOExceptions propagate.
   */
  private void runImportMessages() throws IOException, InterruptedException {
    LOGGER.info("Starting RSS import");
    // Declares two progress counters, bytes and messages, which later minor steps update through
    // vals.
    mPPL.reportMajorStep("Importing messages ",
                         2,
                         new String[] { "Bytes", "Messages" },
                         new int[] { 0, 0 },
                         new int[] { 0, -1 });

    String urlString = mInfo.getString("url");
    String source = mInfo.getString("source");
    String name = mInfo.getString("title");
    int maxMessages = Integer.MAX_VALUE;

    // The limit is read only when max-messages has type code 3; otherwise the loop is bounded only
    // by the feed.
    if (mInfo.getType("max-messages") == 3) {
        maxMessages = mInfo.getInt("max-messages");
    }

    mPPL.reportMajorStep("Connecting to url " + urlString);

    OutputStream out = null;
    InputStream rawIn = null;
    RssParser parser = null;

    try {
      URL url = new URL(urlString);
      URLConnection conn = url.openConnection();
      conn.setDoInput(true);
      conn.setUseCaches(false);
      // True when the response body should be read and parsed; it ends up false only after a 304.
      boolean doneBefore = false;

      // Conditional polling applies only when the protocol is exactly http; any other protocol is
      // connected and read unconditionally.
      if (url.getProtocol().equals("http")) {
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        // Including the docstore keeps separate polling state for the same feed URL in different
        // stores.
        String pollerKey = mInfo.getString("docstore") + urlString;
        PollingData pd = (PollingData) mPollerDetails.get(pollerKey);

        if (pd != null) {
          String etag = pd.mEtag;

          if (etag != null) {
            httpConn.setRequestProperty("If-None-Match", etag);
          }

          long lastModified = pd.mLastModified;
          // Sent whenever state exists, even when the stored value is 0 because the last response
          // had no Last-Modified header.
          httpConn.setIfModifiedSince(lastModified);
        }

        doneBefore = true;
        httpConn.connect();

        int responseCode = httpConn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
          /* everything is fine: the http status code is 200 (OK) */
          /*
           * get the ETag and the Last-Modified fields into variables to be
           * used later when we make the call again if the call is successful
           */
          /*
           * if there is no value for last-modified in the header then it will
           * be zero that is fine
           */
          String etag = httpConn.getHeaderField("ETag");
          long lastModified = httpConn.getHeaderFieldDate("Last-Modified", 0);

          pd = new PollingData(etag, lastModified);
          // Replaces any earlier state, so the next poll of this key sends these values.
          mPollerDetails.put(pollerKey, pd);
        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
          /*
           * the status code is 304: it means that there is no new content
           * after the last check. show this information to the user
           */
          doneBefore = false;
        } else {
          /* there is something wrong: report on the return code */
          fail("Unable to access feed at " + urlString
                      + ". Http error response("
                      + responseCode + "):" + httpConn.getResponseMessage());
          // Returning still runs the finally block; no stream has been opened for reading yet.
          return;
        }
      } else {
        conn.connect();
        doneBefore = true;
      }

      if (doneBefore) {
        try {
          rawIn = new BufferedInputStream(conn.getInputStream());
        } catch (FileNotFoundException ex) {
          fail("The resource is not available at " + urlString);
          return;
        } catch (IOException ex) {
          fail("Unable to get resource at " + urlString);
          return;
        }

        InputStreamReader reader = null;

        parser = new RssParser();
        // Feed bytes are always decoded as UTF-8, whatever charset the server declares.
        reader = new InputStreamReader(rawIn, "UTF-8");
        parser.reset(reader);

        int[] vals = new int[] { 0, 0 };
        mPPL.reportMinorStep(vals);
        int messageCount = 0;
        out = getOutputStream();

        while ((!isCancelled()) &&
               (messageCount < maxMessages) &&
               parser.nextItem()) {
          // The uid is the decimal 64-bit fingerprint of title, description and link joined; a
          // null field contributes the text null. Items equal in those three fields share a uid,
          // so only the first is imported.
          String uniqueId =
             Long.toString( (mFPG.fp("" + parser.fields[RssParser.TITLE] + parser.fields[RssParser.DESCRIPTION] +
                                     parser.fields[RssParser.LINK])) );

          // Items already recorded for this feed URL are skipped and do not count toward
          // maxMessages.
          if (!mUidDB.isPresent(urlString, uniqueId)) {
            AList item = new HashtableAList();
            item.putString("source", urlString);
            item.putString("doctype", "rss");
            item.putString("uid", uniqueId);

            // put tags into the AList and then push it onto the queue
            final boolean isManaged = (mInfo.getInt("managed") == 1);
            // Each item is tagged with $G_ plus the account title, e.g. title News gives $G_News,
            // plus managed when the account's managed value is 1.
            ArrayList tagList = new ArrayList(2);
            tagList.add("$G_" + name);
            if (isManaged) {
                tagList.add("managed");
            }
            item.putStringArray(
                "tags",
                (String[]) tagList.toArray(new String[tagList.size()])
            );
            // The document is written before the cancel check; only while still running is its
            // descriptor queued and counted.
            writeDoc(out, parser, source);

            if (!isCancelled()) {
              addToQueue(item);
              // The byte counter stays 0; only the message count advances.
              vals[0] = 0;
              messageCount++;
              vals[1] = messageCount;
              mPPL.reportMinorStep(vals);
            }
          }
        }
      } else {
        mPPL.reportMajorStep("No new feed items available");
      }
    } catch (MalformedURLException ex) {
      // Clears the minor progress counters before reporting. MalformedURLException is caught ahead
      // of the general IOException handler because it is a subclass.
      mPPL.reportMinorStep(new int[0]);
      fail("Invalid url " + urlString);
    } catch (IOException ex) {
      mPPL.reportMinorStep(new int[0]);
      // Unknown hosts and socket errors become a connect failure and timeouts get their own
      // message; anything else propagates to run as fatal.
      if ((ex instanceof UnknownHostException) ||
          (ex instanceof SocketException)) {
        fail("Unable to connect to " + urlString);
      } else if (ex instanceof SocketTimeoutException) {
        fail("Connection timed out: " + urlString);
      } else {
        throw ex;
      }
    } finally {
      // Each resource is closed only if it was opened, which covers the early returns and the
      // exception paths.
      if (out != null) {
        out.close();
      }
      if (rawIn != null) {
        rawIn.close();
      }
      if (parser != null) {
        parser.close();
      }
    }
  }

  /**
   * Writes one item as a header block, a blank line and a small HTML page. Text header values are
   * trimmed, and CR and LF become spaces so each value stays on one header line.
   */
  private static void writeDoc(final OutputStream out,
                               final RssParser parser,
                               final String source) throws IOException {
    writeHdr(out, "MIME-Version", "1.0");
    writeHdr(out, "X-Bloomba-Content-Type", "feed/rss");
    writeHdr(out, "Content-Type", "text/html");

    if (source != null) {
      writeHdr(out, "SOURCE", source);
    }

    if (parser.fields[RssParser.AUTHOR] != null) {
      String author = parser.fields[RssParser.AUTHOR].toString().trim();
        author = author.replace('\r', ' ');
        author = author.replace('\n', ' ');
        writeHdr(out, "AUTHOR", author);
    }

    if (parser.fields[RssParser.COMMENTS] != null) {
      String comments = parser.fields[RssParser.COMMENTS].toString().trim();
      comments = comments.replace('\r', ' ');
      comments = comments.replace('\n', ' ');
      writeHdr(out, "COMMENTS", comments);
    }

    if (parser.fields[RssParser.GUID] != null) {
      String guid = parser.fields[RssParser.GUID].toString().trim();
      guid = guid.replace('\r', ' ');
      guid = guid.replace('\n', ' ');
      writeHdr(out, "GUID", guid);
    }

    if (parser.fields[RssParser.LINK] != null) {
      String link = parser.fields[RssParser.LINK].toString().trim();
      link = link.replace('\r', ' ');
      link = link.replace('\n', ' ');
      writeHdr(out, "LINK", link);
    }

    // DATE falls back to PUBDATE, so a feed with only pubDate still gets a Date header; both
    // values pass through un8601.
    boolean havePubDate = (parser.fields[RssParser.PUBDATE] != null);
    boolean haveDate = (parser.fields[RssParser.DATE] != null);

    if (havePubDate) {
      writeHdr(out, "PUBDATE", un8601(parser.fields[RssParser.PUBDATE].toString()));
    }

    if (haveDate) {
      writeHdr(out, "DATE", un8601(parser.fields[RssParser.DATE].toString()));
    } else if (havePubDate) {
      writeHdr(out, "DATE", un8601(parser.fields[RssParser.PUBDATE].toString()));
    }

    if (parser.fields[RssParser.TITLE] != null) {
      String title = parser.fields[RssParser.TITLE].toString().trim();
      title = title.replace('\r', ' ');
      title = title.replace('\n', ' ');
      writeHdr(out, "TITLE", title);
    }

    // This CRLF after the last header separates the headers from the body.
    out.write(ImporterBase.CRLF);
    out.write("<HTML>".getBytes());
    out.write(ImporterBase.CRLF);
    out.write("  <BODY>".getBytes());
    out.write(ImporterBase.CRLF);
    out.write("    <P>".getBytes());
    out.write(ImporterBase.CRLF);

    // The two BR breaks appear only when a non-blank description comes before the link.
    boolean emitSep = false;

    if (parser.fields[RssParser.DESCRIPTION] != null) {
      String description = parser.fields[RssParser.DESCRIPTION].toString().trim();
      if (description.length() > 0) {
        emitSep = true;
        // The description is written as received, without escaping, so its markup is kept in the
        // page.
        out.write(description.getBytes());
      }
    }

    if (emitSep) {
      out.write("<BR>".getBytes());
      out.write("<BR>".getBytes());
    }

    if (parser.fields[RssParser.LINK] != null) {
      String link = parser.fields[RssParser.LINK].toString().trim();
      // The link is escaped once and used for both the href and the visible text; e.g. a?x=1&y=2
      // becomes a?x=1&amp;y=2.
      String escapedLink = escapeHtml(link);
      out.write( ("<A HREF=\"" + escapedLink + "\">" + escapedLink
                  + "</A>").getBytes());
    }

    out.write(ImporterBase.CRLF);
    out.write("    </P>".getBytes());
    out.write(ImporterBase.CRLF);
    out.write("  </BODY>".getBytes());
    out.write(ImporterBase.CRLF);
    out.write("</HTML>".getBytes());
    out.write(ImporterBase.CRLF);
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. a<b gives a&lt;b; every other
   * character is copied unchanged.
   */
  private static String escapeHtml(final String val) {
    StringBuffer sb = new StringBuffer(val.length());
    for (int i = 0; i < val.length(); i++) {
      char c = val.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Inserts " GMT" before a trailing numeric offset on an ISO 8601 timestamp. Example:
   * 2004-05-01T10:20:30+02:00 has length 25, ':' at 22 and '+' at 19, so it becomes
   * 2004-05-01T10:20:30 GMT+02:00. A value ending in Z or lacking an offset fails the checks and
   * is returned only trimmed.
   */
  private static String un8601(final String val) {
    String noSpace = val.trim();
    int len = noSpace.length();

    // len > 10 keeps the index-10 check in range and makes len - 6 non-negative.
    if (len > 10 &&
        (noSpace.charAt(4) == '-') &&
        (noSpace.charAt(7) == '-') &&
        (noSpace.charAt(10) == 'T') &&
        (noSpace.charAt(len - 1 - 2) == ':') &&
        ( (noSpace.charAt(len - 1 - 5) == '+') ||
         (noSpace.charAt(len - 1 - 5) == '-') )) {
      noSpace = noSpace.substring(0, len - 1 - 5) + " GMT" +
          noSpace.substring(len - 1 - 5);
    }

    return noSpace;
  }

  private static void writeHdr(final OutputStream os,
                               final String key,
                               final String val) throws IOException {
    // Looks up the header name actually written; each key writeDoc passes has a mapping.
    String hdrName = (String) HEADER_MAPPINGS.get(key);

    ImporterBase.writeHeader(os,
                             hdrName,
                             val);
  }
}
