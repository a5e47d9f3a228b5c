package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import st.ata.util.FPGenerator;
import st.ata.util.FPTable;
import st.ata.util.Text;

/**
 * NGramAnalyzer builds Nram FPs from a given inputstream.
 * 
 */
public class NGramAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(NGramAnalyzer.class.getName());

    private final static FPGenerator fpg = FPGenerator.std32;

    private static int BUFFER_SIZE = 1024;

    private final int[] mGramSizes;

    /**
     * This buffer is shared by every call, so one instance must not analyze on two threads at
     * once.
     */
    private final Text GRAM_TMP = new Text();

    /**
     * Construct NGramanalyzer.
     * @param gramSizes the ngram sizes to be parsed.
     */
    public NGramAnalyzer(final int[] gramSizes) {
        mGramSizes = gramSizes;
    }

    /**
     * Analyze the text.
     * 
     * @param in the text
     * @return the array of unique fps
     */
    public int[] analyze(final Text in)  {
        final FPTable fpt = new FPTable();
        analyze(in.buf, in.start, in.end, fpt);
        return fpt.intKeyArray();
    }

    /**
     * Analyze the stream.
     * 
     * @param input the Input stream
     * @return the array of unique fps
     * @throws IOException 
     */
    public int[] analyze(final InputStream input) throws IOException {
        
        boolean first =true;
        final FPTable fpt = new FPTable();
        final byte[] buf = new byte[BUFFER_SIZE];
        // The leading '\n' makes the first line look like it follows a line break, so grams at its
        // start are formed the same way as on later lines.
        buf[0] = '\n';
        int n = 0;
        int carry = 0;
        for (;;) {

            n = input.read(buf, 1 + carry, buf.length - 1 - carry);
            if (n <= 0 && carry == 0) {
                //file is empty;
                if (first && n==-1 ) {
                    return null;
                }
                return fpt.intKeyArray();
            }
            if (n < 0) {
                n = 0;
            }
            first = false;
            // Counts the leading byte at index 0 and the bytes carried over from the last read.
            n += 1 + carry;
            // Ends a short read with a '\n' so its last line counts as complete.
            if (n < buf.length) {
                buf[n] = '\n';
                n++;
            }
            // Trims back to the last '\n' so only whole lines are analyzed, e.g. "\nab\ncd"
            // analyzes "\nab\n".
            int end = n;
            for (; buf[end - 1] != '\n';) {
                end--;
            }
            analyze(buf, 0, end, fpt);
            carry = end > 1 ? n - end : 0;
            System.arraycopy(buf, end, buf, 1, carry);
        }

    }

    /**
     * @param buf the buffer
     * @param start the start of buffer
     * @param end the end
     * @param fpt the table to fill up
     */
    private void analyze(byte[] buf, int start, int end, FPTable fpt) {
        for(int i=0;i<mGramSizes.length;i++) {
            int gramSize = mGramSizes[i];
            analyze( buf, start, end, gramSize, fpt);
        }
    }
    
    /**
     * @param buf
     * @param start
     * @param end
     * @param ngram
     * @param fpt
     */
    private void analyze( byte[] buf, int start, int end,int ngram, FPTable fpt) {
        // Only grams that fit before end are taken; text shorter than ngram yields none.
        for (int i = start; i <= end - ngram; i++) {
            filter( fpt, buf, i, ngram);
        }
    }

    /**
     * Emits the gram unless it spans a line break.
     */
    private void filter(FPTable fpt, byte[] buf, int start, int length) {
        assert length > 0 : "length:" + length;
        if (length == 1) {
            if (buf[start] == '\n') {
                return;
            }
        } else if (length != 2) {
            for (int i = start + 1; i < start + length - 1; i++) {
                if (buf[i] == '\n') {
                    return;
                }

            }
        } else {
            if (buf[start] == '\n' && buf[start + 1] == '\n') {
                return;
            }
        }
        emit( fpt, buf, start, length);
    }

    /**
     * Adds the fingerprint of the gram to the table.
     */
    private void emit(FPTable fpt, byte[] buf, int start, int length) {
        GRAM_TMP.assign(buf, start, start + length);
        // Only the keys are used, so the stored value does not matter. Duplicate grams collapse to
        // one key.
        fpt.put(fpg.fp(GRAM_TMP.buf, GRAM_TMP.start, GRAM_TMP.length()), this);
    }

}
