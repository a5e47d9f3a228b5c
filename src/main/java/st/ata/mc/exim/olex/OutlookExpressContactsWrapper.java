package st.ata.mc.exim.olex;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * Reads the Windows Address Book through the native library "mcwab". Without the library the
 * wrapper is not valid, and callers go on without contacts.
 */
class OutlookExpressContactsWrapper
{
  private static final boolean LOADED = load();

  /**
   * Only native code uses this field; Java never reads or writes it.
   */
  private volatile long mPointer;

  private final boolean mValid;

  /**
   * Opens the address book; init may write "message" into params on failure.
   */
  OutlookExpressContactsWrapper(AList params, ProtocolProgressListener lis, Logger logger)
  {
    mValid = LOADED && init(params, lis, logger) != -1;
  }

  /**
   * True if the address book was opened.
   */
  boolean isValid()
  {
    return mValid;
  }

  private static boolean load()
  {
    try
    {
      System.loadLibrary("mcwab");
      return true;
    }
    catch (UnsatisfiedLinkError e)
    {
      Logger.getLogger(OutlookExpressContactsWrapper.class.getName()).log(Level.INFO,
        "Windows Address Book library not available", e);
      return false;
    }
  }

  native int init(AList params, ProtocolProgressListener lis, Logger logger);

  /**
   * Fills doc with the next contact or list; returns -1 after the last.
   */
  native int nextDoc(AList doc) throws IOException;

  native void done();
}
