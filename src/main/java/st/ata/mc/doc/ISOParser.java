/*
 * Decodes =?charset?encoding?text?= words found anywhere in a Text. parse finds each word, splits
 * it into charset, encoding letter and text, and passes the text to decode. decode reads it
 * through a Quoted-Printable or Base64 stream and converts the bytes with the named charset,
 * falling back to the raw bytes with a logged warning. Other text is copied unchanged, and the
 * first malformed word or unknown encoding ends decoding.
 */
package st.ata.mc.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.logging.Logger;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.util.Text;

/**
 * Parses text containing strings in <a
 * href="http://www.ietf.org/rfc/rfc2047.txt">ISO</a> format.
 */
class ISOParser {
  /**
   * The class object is looked up once by name and kept in isoParserClass; the logger is named
   * after it.
   */
  private static Logger LOGGER = Logger.getLogger((ISOParser.isoParserClass == null ? (ISOParser.isoParserClass = classForName("st.ata.mc.doc.ISOParser")) : ISOParser.isoParserClass).getName());

/**
 * Demo: two Q-encoded words split by a newline inside parentheses; the newline between them is
 * dropped, so it prints (ab).
 */
public static void main(String[] args) throws Exception {
  String encoded = "(=?ISO-8859-1?Q?a?=\n=?ISO-8859-1?Q?b?=)";
  System.out.println(parse(new Text(encoded)));
}
    /**
     * Decode the RFC-2047-formatted string (possibly embedded within other
     * text).
     * 
     */
    public static String parse(Text input) {
      if (input == null) return null;

      StringBuffer result = new StringBuffer();
      // pos is the first input byte not yet copied or decoded into result; it moves past each
      // decoded word.
      int pos = input.start;
      while (true) {
        // Find the prefix
        int startIdx = -1;
        for (int i = pos; i < input.end - 1; i++) {
          if (input.buf[i] == '=' && input.buf[i+1] == '?') {
            startIdx = i;
            break;
          }
        }
        
        // find the suffix, after "=?charset?enc?" (Q text may start with "=XX")
        int endIdx = -1;
        // Starting the suffix search past the two '?' after the prefix keeps a Q text such as =3F,
        // in =?X?Q?=3F?=, from being taken as the end.
        int from = startIdx + 2;
        for (int q = 0; q < 2 && from < input.end; from++)
          if (input.buf[from] == '?') q++;
        for (int i = from; i < input.end - 1; i++) {
          if (input.buf[i] == '?' && input.buf[i+1] == '=') {
            endIdx = i;
            break;
          }
        }

        // No prefix, no suffix or nothing between them ends the loop, and the rest of the input is
        // then copied unchanged.
        if (startIdx == -1 || endIdx == -1 || startIdx + 2 >= endIdx) {
          break;
        }

        // Now we have prefix and suffix, parse the inner text
        final int CHARSET = 0;
        final int ENC = 1;
        final int TEXT = 3;

        int state = CHARSET;
        StringBuffer charset = new StringBuffer();
        byte text[] = new byte[1024];
        int textSize = 0;
        char enc = 0;

        for (int i = startIdx + 2; i < endIdx; i++) {
          byte c = input.buf[i];
          switch (state) {
          case CHARSET:
            if (c == '?') {
              state = ENC;
            } else {
              charset.append((char)c);
            }
            break;

          case ENC:
            if (c == '?') {
              state = TEXT;
            } else {
              // Only the last character before the second '?' counts, upper-cased, so q and b are
              // accepted too.
              enc = Character.toUpperCase((char)c);
            }
            break;

          case TEXT:
            // collect the encoded text, '_' stands for a space
            if (textSize == text.length) {
              byte[] temp = new byte[text.length * 2];
              System.arraycopy(text, 0, temp, 0, text.length);
              text = temp;
            }
            text[textSize++] = (c == '_' ? (byte) ' ' : c);
            break;
          }
        }

        if (state != TEXT) break;

        if (enc == 'B' || enc == 'Q') {
          String decString = decode(new Text(text, 0, textSize), enc, charset.toString());
          // Text before the word is copied as is, in the platform default charset, except
          // whitespace that stands only between this word and the one decoded before it.
          String before = new String(input.buf, pos, startIdx - pos);
          // Whitespace-only text is kept only before the first decoded word, where pos still
          // equals input.start; in the demo the newline is dropped.
          if (pos == input.start || !before.isBlank()) result.append(before);
          result.append(decString);
          pos = endIdx+2;
        } else {
          // unknown encoding
          break;
        }
      }

      // Copies the tail after the last decoded word, or the whole input when none was decoded.
      result.append(new String(input.buf, pos, input.end - pos));
      return result.toString();
    }

    /**
     * Decode the text
     * 
     */
    private static String decode(Text in, char enc, String charset) {
      assert(enc == 'Q' || enc == 'B');
      InputStream is = null;
      if (enc == 'Q') {
        // Quoted Printable
        is = new QPInputStream(new ByteArrayInputStream(in.buf, in.start, in.length()));
      } else {
        // assume Base64
        is = new Base64InputStream(new ByteArrayInputStream(in.buf, in.start, in.length()));
      }
      
      // The bytes decoded from the transfer encoding are then read as characters of the word's
      // charset.
      return decodeCharset(new Text(getContents(is)), charset);
    }

    /**
     * Reads one byte at a time until -1; an IOException just ends reading, keeping the bytes read
     * so far.
     */
    private static byte[] getContents(InputStream is) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
        int read;
        
        while ((read = is.read()) != -1) {
          baos.write(read);
        }
      } catch (IOException ioe) {
        
      }

      return baos.toByteArray();
    }

    /**
     * Decode the text
     * 
     */
    private static String decodeCharset(Text in, String cset) {
      try {
        // A malformed name, an unknown charset or bytes the new decoder reports as malformed each
        // log a warning and return in.toString().
        Charset charset = Charset.forName(cset);
        CharsetDecoder decoder = charset.newDecoder();
        ByteBuffer cb = ByteBuffer.wrap(in.buf, in.start, in.length());
        CharBuffer cbuf = decoder.decode(cb);
        return cbuf.toString();
      } catch (IllegalCharsetNameException icn) {
        LOGGER.warning("Illegal charset name:" + cset);
        return in.toString();
      } catch (CharacterCodingException cce) {
        LOGGER.warning("Unable to decode charset:" + cset);
        return in.toString();
      } catch (UnsupportedCharsetException uce) {
        LOGGER.warning("Unsupported Charset:" + cset);
        return in.toString();
      }
    }

  static Class isoParserClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
