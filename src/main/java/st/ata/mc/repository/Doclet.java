package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A doclet is a mime-typed document, which allows access to
 * document's properties and contents.
 */
public interface Doclet
{
  public Properties getProperties();
  public InputStream contents();
  public String name();
  public int length();
  public void close() throws IOException;

  /**
   * Both advancing and closing can throw IOException, so callers need try/finally around the loop.
   */
  interface DocIterator
  {
    public Doclet nextDoc() throws IOException;
    public void close() throws IOException;
  }
}
