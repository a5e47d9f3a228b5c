package st.ata.mc.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MC modelled InputStream, which is sort of a bounded-buffer.
 */
public class PluginInputStream extends InputStream {

    private final PluginOutputStream mos;

    /**
     * Creates a new instance bound to an output stream.
     *
     * @param os the output to bind to
     */
    public PluginInputStream(PluginOutputStream os) {
        mos = os;
    }

    /**
     * Reads a byte.
     */
    public int read() {
        return mos.read();
    }

    /**
     * Reads an array of bytes.
     */
    public int read(byte b[], int off, int len) {
        // Can return 0 when the reader wakes with nothing to copy; -1 comes only at end of stream.
        return mos.read(b, off, len);
    }

    /**
     * Closes.
     */ 
    public void close() throws IOException {
        // Does not end the output side. It interrupts the thread that called open() on the output
        // stream, after which that stream drops further writes.
        mos.inputClosed();
    }

    /**
     * Mark is not supported.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Returns the number of available bytes.
     */
    public int available() {
        return mos.available();
    }

    /**
     * Test cases.
     */
    public static void main(String[] args) throws Exception {

        // The relative path requires running from the source root. The file is streamed through a
        // writer and reader pair in 32-byte chunks.
        File f = new File("./st/ata/mc/plugin/PluginInputStream.java");
        InputStream fis = new FileInputStream(f);
        PluginOutputStream os = new PluginOutputStream();
        final PluginInputStream is = new PluginInputStream(os);

        Thread th = new Thread() {
                public void run() {
                    byte[] c = new byte[32];
                    int read;

                    while((read = is.read(c, 0, c.length)) != -1) {
                        System.out.print(new String(c, 0, read));
                    }
                }
            };
        th.start();

        byte[] b = new byte[32];
        int read;
        try {
            while((read = fis.read(b, 0, b.length)) != -1) {
                os.write(b, 0, read);
                Thread.yield(); 
            }
        } finally {
            fis.close();
        }

        System.out.println("!!!Finished!!!");
        // Marks end of stream so the reader thread's read returns -1 and join() can finish.
        os.close();

        th.join();
    }
}
