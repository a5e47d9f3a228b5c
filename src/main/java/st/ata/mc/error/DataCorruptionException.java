/*
 * Signals corrupt stored data; every constructor passes code 2 to MailClientException.
 */
package st.ata.mc.error;

import java.io.File;

public class DataCorruptionException extends MailClientException
{
    public DataCorruptionException()
    {
        super(2);
    }
    
    public DataCorruptionException(File f, long offset)
    {
        // The message names the file's absolute path and the offset.
        this ("File: "+f.getAbsolutePath() +", offset = "+offset);
    }
    
    public DataCorruptionException(String msg)
    {
        super(2, msg);
    }
}
