package st.ata.mc.exim.msems;

import st.ata.mc.exim.msems.MapiException.MapiFatalException;
import st.ata.mc.exim.msems.MapiException.MapiInitException;
import st.ata.mc.exim.msems.MapiException.MapiMailBoxAccessException;
import st.ata.mc.exim.msems.MapiException.MapiMsgDeletionException;
import st.ata.mc.exim.msems.MapiException.MapiMsgRetrievalException;
import st.ata.mc.exim.msems.MapiException.MapiMsgStoreAccessException;
import st.ata.mc.exim.msems.MapiException.MapiNoNewMailException;
import st.ata.mc.exim.msems.MapiException.MapiNoProfilesException;

/**
 * Java side of the native MAPI importer. The native code fills mLastError, mExceptionType and the
 * handles. Every public call checks the logon and handles before calling native code.
 */
public class MapiImporterWrapper implements MapiConstants {
    private String mLastError;
    private int mExceptionType;
    /**
     * These handles are assigned only by native code. Zero means not open.
     */
    private long mSessionPointer, mMessageStorePointer, mInboxPointer;        
    /**
     * Null when the no-argument constructor is used. Callbacks are then dropped.
     */
    private MapiReportEvents sink;
    private boolean logon;
    
    public MapiImporterWrapper(){
        logon = false;
    }
        
    public MapiImporterWrapper(MapiReportEvents container){
        sink = container;
        logon = false;
    }
    
    /*	This function is called from the native code to pass the major events
    #	to the client (Java class)
     */   
    private void reportMajorEvent(String message){
        if (sink != null)
            sink.reportMajorEvent(message);
    }
    
    /*	This function is called from the native code to pass the log messages
    #	to the client
     */    
    private void logInfo(int Severity, String message) {
        if (sink != null) 
            sink.logInfo(Severity, message);
    }
    
    /*	This function involves loading of the library, initialization of
    #	MAPI session and Accessing the Inbox folder of the message store.
    # 	Native failures are mapped to the matching exception.
     */
    
    public void initSession(String profile, boolean accessMode) throws MapiInitException, MapiMsgStoreAccessException, MapiMailBoxAccessException, MapiFatalException {
        try {
            // Called again on each session. A repeated load in the same class loader does nothing.
            System.loadLibrary("BlMapiImporter");
        } catch (LinkageError le) {
            throw new MapiFatalException("Cannot find BlMapiImporter.dll");
        }
        
        /* Start the native MAPI session for the given profile
         */
        if (nativeInitSession(profile, accessMode) == false) {
            // The native call returns false and leaves the error code. An unlisted code is
            // treated as fatal.
            switch (mExceptionType) {
            case MAPI_INIT_EXCEPTION:
                throw new MapiInitException(mLastError);
            case MAPI_INBOXACCESS_EXCEPTION:
                throw new MapiMailBoxAccessException(mLastError);
            case MAPI_MSGSTOREACCESS_EXCEPTION:
                throw new MapiMsgStoreAccessException(mLastError);
            case MAPI_FATAL_EXCEPTION:
                throw new MapiFatalException(mLastError);
            default:
                throw new MapiFatalException(mLastError);
            }
        }
        // Set only after native init has returned true.
        logon = true;
    }
    
    /*	This wrapper function calls MAPI specific functions to retrieve Messages
    # 	from the server that are newer than the given timestamp.
    #	Returns the list of Message Entry IDs for further use in retrieving the message stream.
    */
    
    public byte[][] getNewMessageInfo(long timestamp) throws MapiMailBoxAccessException, MapiFatalException,MapiNoNewMailException {
        if (logon == false){
            throw new MapiFatalException("Not logged onto MAPI");
        }
        if ((mSessionPointer == 0) || (mMessageStorePointer == 0) || (mInboxPointer == 0))
            throw new MapiFatalException("Fatal Internal Error!");
        byte [][] MsgEntryID;
                
        // Returns one entry ID per message newer than the timestamp.
        MsgEntryID = nativeGetNewMessageInfo(timestamp);
                
        /*Function returns null if anything goes wrong, so an exception is thrown
        */
        if (MsgEntryID == null){
            // An unlisted code is treated as fatal.
            switch (mExceptionType) {
            case MAPI_INBOXACCESS_EXCEPTION:
                throw new MapiMailBoxAccessException(mLastError);
            case MAPI_FATAL_EXCEPTION:
                throw new MapiFatalException(mLastError);
            case MAPI_NONEWMAIL_EXCEPTION:
                throw new MapiNoNewMailException(mLastError);
            default:
                throw new MapiFatalException(mLastError);
            }
        }
        return MsgEntryID;
    }
    
    /*This wrapper function extracts a single message identified by the Message Entry ID 
    # 	from the server and returns its content.
    */
    
    public byte[] getMessage(byte[] MsgEntryID) throws MapiMsgRetrievalException, MapiFatalException{
        if (logon == false){
            throw new MapiFatalException("Not logged onto MAPI");
        }
        if (MsgEntryID == null){
            throw new MapiFatalException("Not a valid Message Entry ID");
        } 
        if ((mSessionPointer == 0) || (mMessageStorePointer == 0) || (mInboxPointer == 0))
            throw new MapiFatalException("Fatal Internal Error!");
        byte[] MsgStream;
        MsgStream = nativeGetMessage(MsgEntryID);
        /*	Function returns null if anything goes wrong, so an exception is thrown
         */
        if (MsgStream == null){
            // An unlisted code is treated as fatal.
            switch (mExceptionType){
            case MAPI_MSGRETRIEVAL_EXCEPTION:
                throw new MapiMsgRetrievalException(mLastError);
            case MAPI_FATAL_EXCEPTION:
                throw new MapiFatalException(mLastError);
            default:
                throw new MapiFatalException(mLastError);
            }
        }
        return MsgStream;
    }
        
    public void deleteMessage(byte[] MsgEntryID) throws MapiMsgDeletionException, MapiFatalException{
        if (logon == false){
            throw new MapiFatalException("Not logged onto MAPI");
        }
        if (MsgEntryID == null) {
            throw new MapiFatalException("Not a valid Message Entry ID");
        }
        if ((mSessionPointer == 0) || (mMessageStorePointer == 0) || (mInboxPointer == 0)) {
            throw new MapiFatalException("Fatal Internal Error!");
        }
        // Any false result from the native call maps to a deletion failure, whatever the error
        // code.
        if(nativeDeleteMessage(MsgEntryID) == false){
            throw new MapiMsgDeletionException(mLastError);
        } 
    }
    
    /*	This function extracts the creation time of the mail
    #	and return the same in a long value
     */
    
    public long getMsgCreationTime(byte[] MsgEntryID) throws MapiMsgRetrievalException, MapiFatalException{
        long msgTimestamp = 0;
        if (logon == false){
            throw new MapiFatalException("Not logged onto MAPI");
        }
        if (MsgEntryID == null){
            throw new MapiFatalException("Not a valid Message Entry ID");
        }
        if ((mSessionPointer == 0) || (mMessageStorePointer == 0) || (mInboxPointer == 0)) {
            throw new MapiFatalException("Fatal Internal Error!");
        }
        msgTimestamp = nativeGetMsgCreationTime(MsgEntryID);
        // Zero marks a failed read, so a creation time of exactly 0 is indistinguishable from an
        // error.
        if (msgTimestamp == 0){
            throw new MapiMsgRetrievalException("Unable to retrieve message timestamp");
        }
        return msgTimestamp;
    }
    
    /*Logs off the MAPI session*/
    public boolean done() throws MapiFatalException{
        // Throws when no session was ever opened. Otherwise it returns the native result.
        if (logon == false) {
            throw new MapiFatalException();
        }
        if ((mSessionPointer == 0) || (mMessageStorePointer == 0) || (mInboxPointer == 0)) {
            throw new MapiFatalException("Fatal Internal Error!");
        }
        return nativeDone();
    }
    
    /**
     * Static, so profiles can be listed without a session. It loads the library itself.
     */
    public static String[] getProfileList() throws MapiInitException, MapiNoProfilesException, MapiFatalException{
        try {
            System.loadLibrary("BlMapiImporter");
        } catch (LinkageError le) {
            throw new MapiFatalException("Cannot find BlMapiImporter.dll");
        }
        return nativeGetProfileList();
    } 
    /*	Set of native methods used by Exchange Importer
     */
    
    private native boolean nativeInitSession(String profile, boolean access);              
    /**
     * These signatures must match the native symbols, so changing a name or parameter type breaks
     * linking.
     */
    private native byte [][] nativeGetNewMessageInfo(long timestamp);                        
    private native byte [] nativeGetMessage(byte[] MsgEntryID);                                
    private native boolean nativeDeleteMessage(byte[] MsgEntryID);       
    private native long nativeGetMsgCreationTime(byte[] MsgEntryID);
    private native boolean nativeDone();    
    private static native String[] nativeGetProfileList();
}
