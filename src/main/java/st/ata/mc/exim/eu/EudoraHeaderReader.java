package st.ata.mc.exim.eu;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.DelimitedInputStream;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Header;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.TextPool;

/**
 * This is the Eudora message header reader.  It skips leading blank lines and
 * "From ???" lines before the headers, and for the Out mailbox turns the
 * X-Attachments header into subparts.
 */
public class EudoraHeaderReader {

    private static final Logger LOGGER = Logger.getLogger(EudoraHeaderReader.class.getName());

    private DelimitedInputStream mInputStream;

    private static final Text EUDORA_ATTACH_HDR=new Text("Attachment Converted: \"");
    private static final Text FROM=new Text("From ???");
    private static Text CONTENT_TYPE_TEXT=new Text("Content-Type");
    private static Text X_ATTACHMENTS_TEXT=new Text("X-Attachments");

    public final static Text BOUNDARY=new Text("boundary");
    public final static Text NAME=new Text("name");

    private static Text tempText=new Text();

    private final static int ST_START=0;
    private final static int ST_CR = ST_START + 256;
    private final static int ST_NL = ST_START + 512;
    private final static int ST_F = ST_START + 768;
    private final static int ST_FR = ST_START + 1024;
    private final static int ST_FRO = ST_START + 1280;
    private final static int ST_FROM = ST_START + 1536;
    private final static int ST_END = ST_START + 1792;

    /**
     * The length of the data that we're reading.
     */
    int mLength;

    /**
     * True when reading the Eudora Out mailbox.
     */
    boolean mIsOut = false;

    private Text mCurLine;

    /**
     * True once the current message has shown its own Date header.
     */
    private boolean mHasDate = false;

    private TextPool mTextPool=new TextPool(1024);


    /**
     * isOut selects the Out mailbox handling. There, Content-Type is copied to the output like any
     * other header, and X-Attachments becomes subparts.
     */
    public EudoraHeaderReader(boolean isOut) throws IOException {
        mIsOut = isOut;
    }

    /**
     * This function writes the header to the given output stream.  The output stream is
     * passed in because we take the opportunity to parse the header info as we write it.
     * This only works because the header always precedes the body in email messages.
     *
     * @param aInputStream the input.
     * @param out the destination output stream.
     * @param aLength the total length of the headers and body.
     */
    public AList writeHeader(DelimitedInputStream aInputStream, java.io.OutputStream out, int aLength) throws IOException {

	mInputStream=aInputStream;
	mLength=aLength;
	mHasDate=false;

	// Read the first relevant line.
        mCurLine=mInputStream.readLine();
	mCurLine.trim();

	// Read past any blank lines.
	while (mCurLine.equals("")) {
	    mCurLine=mInputStream.readLine();
	    mCurLine.trim();
	}

	//
	// Skip over any "From ???" lines before we parse the headers.
	//
        String date = null;
	// Lines after the first are not trimmed here. When several such lines occur, the date of the
	// last one is kept.
	while (Text.matchPrefix(mCurLine, EudoraHeaderReader.FROM)) {
	    //
	    // The rest of a "From ???" line holds the date.
	    //
	    date = new Text(mCurLine.buf,mCurLine.start+FROM.length()+5,mCurLine.end).toString();
	    mCurLine = mInputStream.readLine();
	}

	// Headers written to out are not in the returned list, which holds only parsed Content-Type
	// data, Boundary and Subparts. In the Out mailbox Content-Type never lands here, so
	// IsMultipart there depends only on Subparts.
	AList header=parseHeaders(out);

        // The date from a "From ???" line is used only when the message has no Date header.
        if (!mHasDate && !header.containsKey("Date") && date != null) {
            header.putString("Date",date);
        }

	//
	// IsMultipart fixups
	//
	if (!header.containsKey("Content-Type")) {
	    //
	    // Check for multiparts.  The importer needs to know
	    // about this so it can call handleMultiPart() instead of
	    // handleRawMessage.
	    //
	    header.putInt("IsMultipart", (header.containsKey("Subparts") ? 1 : 0));
	}
	else {
	    //
	    // Check to see if its multipart/mixed, multipart/digest or multipart/alternative
	    // If alternative, that's a special case for Eudora
	    //
	    String contentType=header.getString("Content-Type");
	    if (contentType.startsWith("multipart/alternative")) {
		//
		// force it to be treated as a simple mail with Content-Type of text/html
		//
		header.putInt("IsMultipart", 0);
		header.putString("Content-Type", "text/html");
	    }
	    else if (contentType.startsWith("multipart/mixed") ||
		     contentType.startsWith("multipart/digest") ||
		     contentType.startsWith("multipart/related")) {
		header.putInt("IsMultipart", 1);
	    }
	    else {
		//
		// some other mime type such as image/jpeg:
		// treat as single part body mime-type
		//
		header.putInt("IsMultipart", 0);
	    }
	}

        return header;
    }

    /**
     * Stops at the blank line ending the headers, at end of input, or at a header line without a
     * colon.
     */
    AList parseHeaders(java.io.OutputStream out) throws IOException {
	AList header=new HashtableAList();
	while (parseNextHeader(header, out)) ;
	return header;
    }

    /**
     * Must run after MediaType is stored, as doParseContentType does. Boundary is kept only for a
     * multipart media type, and the name parameter becomes FileName. For example, ";
     * boundary=\"b1\"" under multipart gives Boundary "b1".
     */
    void parseCTParams(byte[] aBuf, int aStart, int aEnd, AList headers) {
	// Collect all the parameters for the content type.
	int pos;
	while (aStart<aEnd) {
	    // skip past the seperator (';'), if present.
	    if (aBuf[aStart]==';') aStart++;
	    // skip whitespace.
	    aStart=Text.trimLeft(aBuf, aStart, aEnd);
	    // scan to '='
	    pos=Text.find(aBuf, aStart, aEnd, '=');
	    if (pos==aEnd) return;
	    Text attrib=new Text(aBuf, aStart, pos);
	    attrib.trimRight();
	    attrib.toLower();
	    aStart=Text.trimLeft(aBuf, pos+1, aEnd);
	    pos=Text.find(aBuf, aStart, aEnd, ';');
	    int attribValEnd=pos;

	    // allow quoted strings.
	    if (aStart+2<=attribValEnd && aBuf[aStart]=='\"' && aBuf[attribValEnd-1]=='\"') {
		// Quotes are dropped only when the value is at least two bytes long and both starts and
		// ends with one. A lone quote stays.
		aStart++; attribValEnd--;
	    }

	    attribValEnd=Text.trimRight(aBuf, aStart, attribValEnd);
	    if (headers.getString("MediaType").equalsIgnoreCase("multipart") && BOUNDARY.equals(attrib)) {
		headers.putString("Boundary", new Text(aBuf, aStart, attribValEnd).toString());
	    }
	    if (NAME.equals(attrib)) {
		headers.putString("FileName", new Text(aBuf, aStart, attribValEnd).toString());
	    }
	    aStart=pos;

	}
    }

    /**
     * "text/html; charset=x" gives MediaType "text" and MediaSubType "html", both lower-cased.
     * Without a '/', the defaults below apply.
     */
    void doParseContentType(Text contentType, AList headers) throws IOException {
	Text val=new Text(contentType);
	if (val!=null) {
	    int start=val.start;
	    int pos;
	    int ctEnd=val.end;
	    byte[] buf=val.buf;

	    pos=Text.find(buf, start, ctEnd, '/');
	    if (pos!=ctEnd) {
		Text mediaType=new Text(buf, start, pos);
		mediaType.trimRight();
		mediaType.toLower();
		headers.putString("MediaType", mediaType.toString());
		start=pos+1;

		pos=Text.find(buf, start, ctEnd, ';');
		Text mediaSubtype=new Text(buf, start, pos);
		mediaSubtype.trim();
		mediaSubtype.toLower();

		headers.putString("MediaSubType", mediaSubtype.toString());

		parseCTParams(buf, pos, ctEnd, headers);

		return;
	    }
	}

	//
	// The content-type wasn't parsed.
	// Due to the lack of [MIME] headers,
	// an individual part SHOULD be treated as if its content-type were one of "text/plain;charset=US-ASCII" or "message/rfc822". An
	// individual part must be treated as "message/rfc822" if enclosed in a "multipart/digest" container, otherwise it must be treated as
	// "text/plain;charset=US-ASCII".
	if (headers.containsKey("isMessage")) {
	    //
	    // between the boundaries its a digest.  We have no idea if this
	    // message was composed correctly - which might make
	    // this mismatch the content-type
	    //
	    headers.putString("MediaType", "message");
	    headers.putString("MediaSubType", "RFC822");
	}
	else {
	    headers.putString("MediaType", "text");
	    headers.putString("MediaSubType", "plain");
	}
    }


    /**
     * On entry the current line should be the first header.
     *
     * Reads the header together with its continuation lines, then hands it
     * to addHeader().
     */
    boolean parseNextHeader(AList header, java.io.OutputStream out) throws IOException {
	// Reads one line ahead, so on return mCurLine holds the first line not yet consumed, which the
	// next call starts from. An empty line or end of input ends the headers.
	if (mCurLine==null || mCurLine.isEmpty()) return false;

	TextPool.OutputStream tps=mTextPool.getOutputStream(mCurLine.length());

	tps.write(mCurLine); mCurLine.toString();
	while (((mCurLine=mInputStream.readLine())!=null) && !mCurLine.isEmpty()) {
	    // Continuation lines are joined into the same header before it is handed on.
	    if (CompoundDoc.isContinuation(mCurLine)) tps.write(mCurLine);
	    else return addHeader(header, out, tps.doneAndClose());
	}

	return addHeader(header, out, tps.doneAndClose());
    }

    /**
     * Add the given header (name=value) to either the parsed list or the output stream.
     */
    public boolean addHeader(AList headers, java.io.OutputStream out, Text aText) throws IOException {
	byte[] aBuf=aText.buf;
	int aStart=aText.start;
	int aEnd=aText.end;

	Header hdr = new Header();
	// trim off leading whitespace.
	int nameStart=aStart=Text.trimLeft(aBuf, aStart, aEnd);
	// cursory check for a valid header.
	aStart=Text.find(aBuf, aStart, aEnd, ':');
	if (aStart==aEnd) return false;

	tempText.assign(aBuf, nameStart, aStart);
	hdr.name=new Text(tempText, true);
	hdr.name.trimRight(); 	// possible for mail to have a header name like "Subject  : test test"
	Header.canonizeHeader(hdr.name);

	aStart++;
	aStart=Text.trimLeft(aBuf, aStart, aEnd);
	aEnd=Text.trimRight(aBuf, aStart, aEnd);

	hdr.value=new Text(new Text(aBuf, aStart, aEnd), true);
	if (hdr.name.toString().equalsIgnoreCase("Date")) mHasDate = true;

	// the content type is only parsed outside the Eudora Out mailbox
	if (hdr.name.equals(CONTENT_TYPE_TEXT) && (mIsOut != true)) {
	    // The content-type header is special. So we parse it below the
	    // hood.
	    doParseContentType(hdr.value, headers);
	    // And store the raw version too.
	    headers.putString(hdr.name.toString(), hdr.value.toString());
	} else if (mIsOut == true && hdr.name.equals(X_ATTACHMENTS_TEXT)) {

	    // this is an attachment header, need to make up the whole
	    // message with attachments. splice in the attachment contents.

	    // The X-Attachments: header holds a ';' separated list of
	    // attachment file names.
	    String attachmentNames = hdr.value.toString();
	    ArrayList sba = new ArrayList();

	    // tokenise, recurse through the result....
	    StringTokenizer tok = new StringTokenizer(attachmentNames, ";");

	    // Every listed name yields one subpart. When building it from the file fails, a
	    // missing-attachment part takes its place.
	    while (tok.hasMoreTokens()) {
		String next = tok.nextToken().trim();
		HashtableAList sub;
		sub = new HashtableAList();

		try {
		    LOGGER.finer("Header attached for "+ next);

		    File oFile = new File(next);
		    LOGGER.finer(oFile.getPath() + "=>" + oFile.getAbsolutePath() + "=>" + oFile.getAbsolutePath());
		    EudoraImporter.makeHeaderFromFileName(new Text(next), sub);

                    sba.add(sub);
		} catch (Exception ie) {
		    // handle the exception
		    EudoraImporter.makeMissingAttachment(new Text(next), sub);
                    sba.add(sub);

		    LOGGER.log(Level.WARNING, "Eudora Out mailbox Attachment exception"+ next, ie);
		}
	    }
	    if (sba.size() > 0) {
		String boundary = getUniqueBoundary(1); // level = 1
		headers.putString("Boundary", boundary);
		headers.putAListArray("Subparts", (AList[]) sba.toArray(new AList[0]));
	    }
	    // X-Attachments itself is never written to out.
	    return true; // we don't want the original Attachment header
	} else {
	    EudoraImporter.writeHeader(out, hdr.name.toString(), hdr.value.toString());
	}
	return true;
    }

    /**
     * The same string is returned for every message at a given level.
     */
    private static String getUniqueBoundary(int level) {
        /* the boundary depends only on the nesting level. */
        return "Bloomba_eudora_importer_boundary_Part_" + level;
    }

}
