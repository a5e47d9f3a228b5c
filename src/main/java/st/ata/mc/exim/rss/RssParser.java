package st.ata.mc.exim.rss;

import java.io.IOException;
import java.io.Reader;

/**
 * Streaming RSS reader: reset collects channel-level fields up to the first item, then each
 * nextItem call fills fields with one item's text.
 */
public class RssParser {

	public static final int EOF = -1;
	public static final int AUTHOR = 0;
	public static final int COMMENTS = 1;
	public static final int DESCRIPTION = 2;
	public static final int GUID = 3;
	private static final int ITEM = 4;
	public static final int LINK = 5;
	public static final int PUBDATE = 6;
	public static final int TITLE = 7;
	public static final int EDITOR = 8;
	public static final int WEBMASTER = 9;
	private static final int IMAGE = 10;
	private static final int TEXTINPUT = 11;
	public static final int DATE = 12;
	private static final int COUNT = 13;
	/**
	 * End tags come back as their index with this bit set, so </title> is 7 | 0x10000 = 0x10007;
	 * the low 16 bits give the index.
	 */
	private static final int ENDTAGBIT = 0x0001_0000;
	/**
	 * Order must match the index constants above; finishTag returns a tag's position here, or
	 * COUNT when none matches.
	 */
	private static String[] TAGS = { "author", "comments", "description", "guid", "item",
			"link", "pubdate", "title", "managingeditor", "webmaster", "image",
			"textinput", "date" };

	public final StringBuffer[] fields = new StringBuffer[COUNT];
	public final StringBuffer[] cfields= new StringBuffer[COUNT];
	private final StringBuffer[] mFields  = new StringBuffer[COUNT];
	
	private final StringBuffer mTagBuffer = new StringBuffer(15);
	private boolean mEmptyTag;
	private Reader mIn;

	public RssParser() throws IOException {
	}

	/**
	 * Consumes the stream through the first <item> start tag, or to EOF. Image and textinput
	 * blocks are skipped whole, so their title and link stay out of cfields.
	 */
	public void reset(Reader in) throws IOException {
		mIn = in;
		for (int i = 0; i < COUNT; i++) {
			cfields[i] = null;
			mFields[i] = new StringBuffer();
		}

		// skip to first ITEM tag
		int t = nextTag();
		while (t != ITEM && t != EOF) {
			if (t == TEXTINPUT || t == IMAGE)
				t = mEmptyTag ? nextTag() : skipChunk(t);
			else if (0 <= t && t < COUNT) {
				// read the following chunk
				StringBuffer b = cfields[t] != null ? cfields[t] : new StringBuffer();
				int tag = t;
				// nextChunk stops on the next tag and returns its code, so the loop handles that
				// tag without calling nextTag again.
				t = nextChunk(tag, b);
				mapentities(b);
				cfields[tag] = b;
			} else
				t = nextTag();
		} // end while
	}

	public void close() throws IOException {
	}

	/**
	 * Expects the stream just past an <item> tag and also consumes the next <item> start tag,
	 * which positions the following call. Returns false only when no tag is left.
	 */
	public boolean nextItem() throws IOException {
		// reset the buffers
		for (int i = 0; i < COUNT; i++) {
			fields[i] = null;
			mFields[i].setLength(0);
		}

		// get next <item>
		int t = nextTag();
		if (t == EOF)
			return false;

		// read until </item>
		while (t != EOF && t != ITEM) {
			if (0 <= t && t < COUNT) {
				// read the following chunk
				StringBuffer b = mFields[t];
				// The buffer is not cleared between repeats, so a tag that appears twice in one
				// item has both texts appended.
				fields[t] = b;
				t = nextChunk(t, b);
				mapentities(b);
			} else if ((t & ENDTAGBIT) != 0 && (t & 0xffff) == ITEM) {
				// </item>, scarf </rss>
				do {
					t = nextTag();
				} while (t != EOF && t != ITEM);
			} else {
				// discard
				t = nextTag();
			}
		} // end while

		return true;
	}

	/**
	 * find the start of the next tag and return its index code
	 * 
	 * @return index code to parsed tag
	 */
	private int nextTag() throws IOException {
		// skip to the next <
		int c;
		while ((c = mIn.read()) != EOF && c != '<')
			;
		if (c == EOF)
			return EOF;

		// get the tag
		return finishTag(null);
	}

	/**
	 * Appends raw text, keeping unknown tags, comments and CDATA, until the matching end tag or
	 * any known start tag. That tag's code is returned and its text is cut off.
	 */
	private int nextChunk(int tag, StringBuffer b) throws IOException {
		// append to b from following stream
		int read;
		while ((read = mIn.read()) != EOF) {

			// add each character to the buffer
			b.append((char) read);

			// if we find the start of a tag, determine its
			// index code
			if (read == '<') {
				// find the end of the tag
				int i = b.length() - 1;
				int t = finishTag(b);
				if (t == EOF)
					return t;

				if (((t & ENDTAGBIT) != 0 && (t & 0xffff) == tag)			// a terminating tag
					|| t < COUNT) {											// an immediate tag should be braced
					b.setLength(i);
					return t;
				}
			}
		}
		return EOF;
	}

	// read until the next end tag with code tag and
	// return the end tag code
	private int skipChunk(int tag) throws IOException {
		// Nested tags, known or not, are ignored; only the matching end tag stops the scan.
		int read;
		while ((read = mIn.read()) != EOF) {
			if (read == '<') {
				int t = finishTag(null);
				if (t == EOF)
					return t;

				if ((t & ENDTAGBIT) != 0 && (t & 0xffff) == tag)
					return t;
			}
		}

		return EOF;
	}

	/**
	 * read a tag from the stream and determine the tag code following the
	 * first <
	 * 
	 * assumes:
	 * 
	 * - stream `in' is positioned 1 character after '<' - buffer b, if any,
	 * contains '<'
	 * 
	 * @param b
	 *            buffer where tag is to be stored, or null if you don't want to
	 *            save the tag.
	 */
	private int finishTag(StringBuffer b) throws IOException {

		// skip whitespaces and get first character
		int c;
		while ((c = mIn.read()) != EOF && Character.isWhitespace((char) c)) {
			if (b != null)
				b.append((char) c);
		}
		if (c == EOF)
			return EOF;

		// look for `--' => handle special <!-- comment -->
		// look for `[' => handle special <![CDATA]>
		mTagBuffer.setLength(0);
		// "<!--" runs to the next "--" and "<![" to the next "]]"; one more character is consumed
		// unchecked. Both return COUNT, so nextChunk keeps them in the buffer.
		if (c == '!') {
			if (b != null)
				b.append((char) c);

			mTagBuffer.append((char) c);
			c = mIn.read();
			if (c == EOF)
				return EOF;

			if (c == '-') {
				if (b != null)
					b.append((char) c);

				c = mIn.read();
				if (c == EOF)
					return EOF;
				if (b != null)
					b.append((char) c);

				// read until two consecutive '-'
				int d = 0;
				while (d < 2 && c != EOF) {
					c = mIn.read();
					if (c == EOF)
						return EOF;
					if (b != null)
						b.append((char) c);
					if (c == '-')
						d++;
					else
						d = 0;
				}
				c = mIn.read();
				if (c == EOF)
					return EOF;

				if (b != null)
					b.append((char) c);

				return COUNT;
			}

			if (c == '[') {
				if (b != null)
					b.append((char) c);

				// read until two consecutive ']'
				int d = 0;
				while (d < 2 && c != EOF) {
					c = mIn.read();
					if (c == EOF)
						return EOF;
					if (b != null)
						b.append((char) c);
					if (c == ']')
						d++;
					else
						d = 0;
				}
				c = mIn.read();
				if (c == EOF)
					return EOF;

				if (b != null)
					b.append((char) c);

				return COUNT;
			}
		}

		// look for `/'
		boolean endtag = false;
		if (c == '/') {
			endtag = true;
			if (b != null) b.append((char) c);
			while ((c = mIn.read()) != EOF && Character.isWhitespace((char) c)) {
				if (b != null) b.append((char) c);
			}
			if (c == EOF) return EOF;
		}

		// find the `>' character, acquiring the tag
		while (c != EOF && (Character.isUnicodeIdentifierPart((char) c) || c == ':' || c == '?')) {
			if (b != null) b.append((char) c);
			mTagBuffer.append((char) c);
			if (c == ':') mTagBuffer.setLength(0);

			c = mIn.read();
		}
		int last = 0;
		while (c != EOF && c != '>') {
			if (b != null)
				b.append((char) c);
			if (!Character.isWhitespace((char) c))
				last = c;

			// A '>' inside a double-quoted attribute value does not end the tag.
			if (c == '"') {
				int c1;
				while ((c1 = mIn.read()) != EOF && c1 != '"') {
					if (b != null)
						b.append((char) c1);
				}
				if (c1 != EOF && b != null)
					b.append((char) c1);
			}
			c = mIn.read();
		}
		if (c != EOF && b != null) {
			b.append((char) c);
		}
		mEmptyTag = c == '>' && last == '/';

		int result = 0;
		for (; result < COUNT; result++) {
			if (equiv(mTagBuffer, TAGS[result]))
				break;
		}

		if (endtag)
			result |= ENDTAGBIT;

		return result;
	}

	/*
	 * tells you whether character buffer b contents are 'equivalent' to
	 * characters in string s
	 */
	private static boolean equiv(StringBuffer b, String s) {
		// Case-insensitive and lengths must match: "Title" matches "title", but "titles" does not.
		int l = b.length();
		if (l != s.length())
			return false;

		for (int i = 0; i < l; i++) {
			if (Character.toLowerCase(b.charAt(i)) != Character.toLowerCase(s
					.charAt(i)))
				return false;
		}

		return true;
	}

	/**
	 * Maps HTML entities to their actual equivalents
	 */
	private void mapentities(StringBuffer b) {
		int c = b.indexOf("&");
		if (c != -1) {
			while ((c = b.indexOf("&lt;")) != -1)
				b.replace(c, c + 4, "<");
			while ((c = b.indexOf("&gt;")) != -1)
				b.replace(c, c + 4, ">");
			while ((c = b.indexOf("&apos;")) != -1)
				b.replace(c, c + 6, "'");
			while ((c = b.indexOf("&quot;")) != -1)
				b.replace(c, c + 6, "\"");
			// &amp; goes last, so "&amp;lt;" ends as the literal "&lt;" rather than "<".
			for (c = b.indexOf("&amp;"); c != -1; c = b.indexOf("&amp;", c + 1))
				b.replace(c, c + 5, "&");
			while ((c = b.indexOf("&nbsp;")) != -1)
				b.replace(c, c + 6, " ");
		}
		String bcdata = "";
		int d = 0, e = 0;
		// Runs after entity mapping, so entities inside CDATA are decoded as well.
		while ((d = b.indexOf("<![CDATA[")) != -1){
			if ((e = b.indexOf("]]>", d)) == -1)
				e = b.length();
			
			bcdata = b.substring(d + 9, e);
			// The later range is deleted first so that index d stays valid.
			b.delete(e, e + 3);				// Remove the substring "]]>" 
			b.delete(d, d + 9);				// Remove the substring "<![CDATA["
		}
	}
}
