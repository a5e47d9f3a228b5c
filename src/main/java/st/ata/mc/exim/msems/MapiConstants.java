/*
 * Codes shared with the native MAPI layer: LEVEL_ values are severities passed to logInfo, and the
 * other values are error kinds the wrapper reads to choose which MapiException to throw.
 */
package st.ata.mc.exim.msems;

interface MapiConstants {	
    public static final int LEVEL_WARNING = 0;
    public static final int LEVEL_FINER = 1;
    public static final int LEVEL_FINE = 2;
    public static final int LEVEL_SEVERE = 3;
    
    public static final int MAPI_INIT_EXCEPTION = 0;
    public static final int MAPI_MSGDELETE_EXCEPTION = 1;
    public static final int MAPI_MSGRETRIEVAL_EXCEPTION = 2;
    public static final int MAPI_INBOXACCESS_EXCEPTION = 3;
    public static final int MAPI_MSGSTOREACCESS_EXCEPTION = 4;
    public static final int MAPI_FATAL_EXCEPTION = 5;
    public static final int MAPI_NONEWMAIL_EXCEPTION = 6;	
}
