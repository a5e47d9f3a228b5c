/*
 * Checked exceptions for MAPI failures, one nested subclass per kind, each with an optional
 * message. MapiImporterWrapper turns native error codes into them, and ExchangeImporter chooses
 * its response by type. Retrieval and deletion errors are reported while the loop goes on, while
 * mailbox, store, init and fatal errors end the import as failed.
 */
package st.ata.mc.exim.msems;

class MapiException extends Exception{    
    MapiException(){        
    }         
    
    MapiException(String errorMsg){
        super(errorMsg);
    }
    
    static class MapiMsgRetrievalException extends MapiException{
        MapiMsgRetrievalException(){        
        }         
    
        MapiMsgRetrievalException(String errorMsg){
            super(errorMsg);
        }        
    }
    
    static class MapiMsgDeletionException extends MapiException{
        MapiMsgDeletionException(){        
        }         
    
        MapiMsgDeletionException(String errorMsg){
            super(errorMsg);
        }        
    }
    
    /**
     * Thrown when no message is newer than the timestamp; ExchangeImporter treats it as a normal,
     * finished import.
     */
    static class MapiNoNewMailException extends MapiException{
        MapiNoNewMailException(){        
        }         
    
        MapiNoNewMailException(String errorMsg){
            super(errorMsg);
        }        
    }
    
    static class MapiMsgStoreAccessException extends MapiException{
        MapiMsgStoreAccessException(){        
        }         
    
        MapiMsgStoreAccessException(String errorMsg){
            super(errorMsg);
        }        
    }   
    
    static class MapiMailBoxAccessException extends MapiException{
        MapiMailBoxAccessException(){        
        }         
    
        MapiMailBoxAccessException(String errorMsg){
            super(errorMsg);
        }        
    }    
    
    static class MapiFatalException extends MapiException{
        MapiFatalException(){        
        }         
    
        MapiFatalException(String errorMsg){
            super(errorMsg);
        }        
    }
    
    public static class MapiInitException extends MapiException{
        MapiInitException(){        
        }         
    
        MapiInitException(String errorMsg){
            super(errorMsg);
        }        
    }
    
    /**
     * Declared by MapiImporterWrapper.getProfileList.
     */
    static class MapiNoProfilesException extends MapiException{
        MapiNoProfilesException(){        
        }         
    
        MapiNoProfilesException(String errorMsg){
            super(errorMsg);
        }        
    }
}
