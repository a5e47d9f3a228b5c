/*
 * Imports new mail from an Exchange mailbox through MapiImporterWrapper and hands each message to
 * the base importer's output stream and queue. The constructor opens the MAPI session at once, and
 * run() retries that if it failed. run() then fetches the entry IDs of messages newer than the
 * account's stored timestamp and retrieves, saves and optionally deletes them one by one.
 * Progress, failures and cancellation go to the ProtocolProgressListener, and the wrapper calls
 * back into reportMajorEvent and logInfo. cancel() may come from another thread: it sets a flag
 * checked before each message and interrupts the running thread.
 */
package st.ata.mc.exim.msems;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.msems.MapiException.MapiFatalException;
import st.ata.mc.exim.msems.MapiException.MapiInitException;
import st.ata.mc.exim.msems.MapiException.MapiMailBoxAccessException;
import st.ata.mc.exim.msems.MapiException.MapiMsgDeletionException;
import st.ata.mc.exim.msems.MapiException.MapiMsgRetrievalException;
import st.ata.mc.exim.msems.MapiException.MapiMsgStoreAccessException;
import st.ata.mc.exim.msems.MapiException.MapiNoNewMailException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class ExchangeImporter extends ImporterBase implements Importer,
  MapiReportEvents,
  MapiConstants {
  //---------------------------------------------------------------------------
  //	Account properties definitions
  //---------------------------------------------------------------------------
  private static final String ProfileTag = "Exchange-Profile";
  private static final String DeleteTag = "Exchange-Delete";
  /**
   * Read as the lower bound for which messages count as new, and written on each queued document
   * as that message's creation time.
   */
  private static final String TimestampTag = "Exchange-HighWaterMark";
    
  private static final Logger LOGGER = Logger.getLogger(ExchangeImporter.class.getName());
  //---------------------------------------------------------------------------
  //	Member variables
  //---------------------------------------------------------------------------
  private final boolean mDelete;
  private final String mProfile;
  private final long mLastTimeStamp;
  private final ProtocolProgressListener mPPL;
  
  /**
   * Set by run() so that cancel(), called from another thread, can interrupt it; stays null until
   * run() starts.
   */
  private volatile Thread mThread = null;
  private final MapiImporterWrapper mapiImporter;
  private boolean mInitialized;
  /**
   * Volatile because cancel() writes it from another thread while the import loop reads it.
   */
  private volatile boolean mCancel;
  
  //---------------------------------------------------------------------------
  //	Constructor
  //---------------------------------------------------------------------------
    ExchangeImporter(AList accnt, ProtocolProgressListener l) {
        super(accnt);
        mProfile = accnt.getString(ProfileTag);
        mDelete = accnt.getInt(DeleteTag) != 0;
        mLastTimeStamp = accnt.getLong(TimestampTag);
        mPPL = l;
        mInitialized = false;
        mapiImporter = new MapiImporterWrapper(ExchangeImporter.this);
        // A failure here is reported to the listener but not thrown, leaving mInitialized false so
        // runImportMessages tries once more.
        initialize();
    }
    
  //---------------------------------------------------------------------------
  //	AList getParameters()
  //---------------------------------------------------------------------------
  public AList[] getParameters() {
    // Each row is name, label, type and default; a null default leaves the "default" key out, so
    // none of these three entries gets one.
    final String[][] params = { // name, label, type, default
      { ProfileTag, "Profile Name", "text", null },
      { DeleteTag,  "Delete Y/N", "boolean", null },
      { TimestampTag, "Last downloaded message", "long", null }
    };
    final AList[] p = new HashtableAList[params.length];
    for (int i = 0; i < p.length; i++) {
      AList l = new HashtableAList();
      l.putString("name",  params[i][0]);
      l.putString("label", params[i][1]);
      l.putString("type",  params[i][2]);
      if (params[i][3] != null) {
        l.putString("default", params[i][3]);
      }
      p[i] = l;
    }
    return p;
  }
  
  /**
   * Returns true once the session is open. Each MAPI failure is logged, its message is reported as
   * failed, and the importer is closed as a failure.
   */
  private boolean initialize(){
        try {            
            /*	Start a MAPI session with the profile configured for this account
             */
            mapiImporter.initSession(mProfile, mDelete);
            mInitialized = true;
            return true;
        } catch (MapiMailBoxAccessException mmbe) {
            LOGGER.log(Level.WARNING, "Failed to start Exchange import");
            mPPL.failed(mmbe.getMessage());
            close(true);
        } catch (MapiMsgStoreAccessException mmsae) {
            LOGGER.log(Level.WARNING, "Failed to start Exchange import");
            mPPL.failed(mmsae.getMessage());
            close(true);
        } catch (MapiFatalException mfe) {
            LOGGER.log(Level.WARNING, "Failed to start Exchange import");
            mPPL.failed(mfe.getMessage());
            close(true);
        } catch (MapiInitException mie) {
            LOGGER.log(Level.WARNING, "Failed to start Exchange import");
            mPPL.failed(mie.getMessage());
            close(true);
        }
        return false;    
  }
  
  //---------------------------------------------------------------------------
  //	run()
  //---------------------------------------------------------------------------
  public void run() {
    mThread = Thread.currentThread();
    
    LOGGER.info("Starting Exchange import");
        
    //Importing all the new mails
    if (importMessages()) {
      // importMessages() comes from the base class; when it returns false no mail is fetched.
      runImportMessages();
    }
    LOGGER.info("Exchange import completed");
  }
  
  private void runImportMessages() {
        try {
            if (!mInitialized) {
                if (!initialize()) {
                    return;
                }
            }
            /*Retrieve all the new mails from the account matching the criterea specified
            */
            byte [][] MsgEntryID;
            MsgEntryID = mapiImporter.getNewMessageInfo(mLastTimeStamp);
            byte [] messageStream;
            boolean status;
            int msgCount;
            /*Retrieve the mails one by one and save to temp file*/
            for (msgCount = 0; mCancel == false && msgCount < MsgEntryID.length; ++msgCount) {
                try {
                    messageStream = mapiImporter.getMessage(MsgEntryID[msgCount]);
                    
                    // Saving before deleting means a message leaves the server only after its
                    // bytes were written and queued.
                    status = saveMessage(messageStream, MsgEntryID[msgCount]);
                    if (status == false){
                        mPPL.failed("Internal Error");    
                        // A false status comes only after saveMessage has already closed the
                        // importer as failed.
                        return;
                    }
                    if (mDelete) {
                        mapiImporter.deleteMessage(MsgEntryID[msgCount]);
                    }                                                            
                } catch (MapiMsgRetrievalException mmre) {
                    // A message that cannot be fetched is skipped without being deleted, and the
                    // loop goes on with the next ID.
                    mPPL.failed(mmre.getMessage() + ", skipping mail...");
                    continue;
                } catch (MapiMsgDeletionException mmde) {
                    // A failed delete is reported, but the message stays saved and the loop
                    // continues.
                    mPPL.failed(mmde.getMessage() + ", skipping operation...");
                }
            }
            if (mCancel) {
              close(mCancel);
              mPPL.cancelled();
              return;
            } else {
              close(false);
              // Waits for the consumer to take every queued message; if cancel arrives meanwhile,
              // done is not reported.
              if (waitUntilDone()) {
                if (!mCancel) {
                  mPPL.done();
                }
              } else {
                mPPL.failed("Consumer did not consume all messages");
              }
              LOGGER.info("Closing down");
            }
        } catch (MapiMailBoxAccessException mmbe) {
            mPPL.failed(mmbe.getMessage());
            close(true);
        } catch (MapiNoNewMailException mfe){
            mPPL.reportMajorStep(mfe.getMessage());   
            close(false);            
            mPPL.done();
        } catch (MapiFatalException mfe) {
            mPPL.failed(mfe.getMessage()); 
            close(true);
        } catch (InterruptedException ie) {
          LOGGER.log(Level.SEVERE, "Exchange Importer thread interrupted", ie);
          mPPL.cancelled();
          close(true);
        } catch (RuntimeException re) {
          LOGGER.log(Level.SEVERE, "Exchange Importer thread crashed", re);
          mPPL.reportFatalError(re);
          close(true);
        } catch (Throwable t) {
          LOGGER.log(Level.SEVERE, "Exchange Importer thread crashed");
          mPPL.reportFatalError(t);
          close(true);
        }
    }
    
    /**
     * Writes the raw message bytes, then queues an AList with the profile and the message's
     * creation time. If the time cannot be read, the failure is reported and the document is
     * queued without a timestamp. A fatal MAPI error closes the importer and returns false.
     */
    private boolean saveMessage(byte [] messageStream, byte [] messageEID) throws IOException{
        /*
        Write the Message Stream to File
        */
        getOutputStream().write(messageStream);

        /*
        * Add details of the doc that was downloaded
        */
        AList l = new HashtableAList();
        l.putString(ProfileTag, mProfile);
        
        try {
            final long msgTimestamp = mapiImporter.getMsgCreationTime(messageEID);
            l.putLong(TimestampTag, msgTimestamp);
        } catch (MapiMsgRetrievalException mmre) {
            mPPL.failed(mmre.getMessage());
        } catch (MapiFatalException mfe) {
            mPPL.failed(mfe.getMessage());
            close(true);
            return false;
        }                
        
        addToQueue(l);
                
        return true;
    }
  
  //---------------------------------------------------------------------------
  //	cancel()
  //---------------------------------------------------------------------------
  public void cancel() {
    LOGGER.info("Exchange import canceled");
    // The flag alone covers a cancel before run() has started, when there is no thread to
    // interrupt.
    mCancel = true;
    if (mThread != null) {
      mThread.interrupt();
    }
  }
  
  //---------------------------------------------------------------------------
  //	shutdown()
  //---------------------------------------------------------------------------
  protected void shutdown() {
        // A MapiFatalException, which the wrapper throws when no session was logged on, is ignored
        // so shutdown continues.
        try {
            mapiImporter.done();
            LOGGER.info("Logged off");
        }
        catch (MapiFatalException mfe){
        
        }                   
  }
  
  /*Callback invoked from the native MAPI library*/
  public void reportMajorEvent(String majorEvent) {
    mPPL.reportMajorStep(majorEvent);
  }
  
  /*Callback invoked from the native MAPI library*/
  public void logInfo(int Severity, String logInformation) {
    // Severity uses the LEVEL_ codes from MapiConstants; any other value is dropped without
    // logging.
    switch (Severity) {
      case LEVEL_WARNING:
        LOGGER.warning(logInformation);
        break;
      case LEVEL_FINER:
        if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer(logInformation);
        }
        break;
      case LEVEL_FINE:
        LOGGER.fine(logInformation);
        break;
      case LEVEL_SEVERE:
        LOGGER.log(Level.SEVERE, logInformation);
        break;
    }
  }
}
