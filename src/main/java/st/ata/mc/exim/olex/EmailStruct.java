/*
 * Holds the data for one message read from a .dbx file. DBXReader.getItem fills the public fields,
 * most by reflection using their names as strings, so renaming a field stops it being filled.
 * DBXReader.item sets num.
 */
package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Holds data about a particular Email.
 */
public class EmailStruct
{
   public int num;
	public char type;
	public String psubject;
	public String subject;
	public String messageid;
	public String parent_message_ids;
	public String sender_name;
	public String sender_address;
	public String recip_name;
	public String recip_address;
	public long date;
   public int id;
   public int data_offset;
   public RandomAccessFile associatedFile;
   public int flag;
   public int priority;
   public String oe_account_name;
   public String oe_account_num;
   public String fetched_server;
	
	public String toString()
	{
		return "EmailStruct : Subject=[" + subject + "], sender=[" + 
			sender_name + "], sender_addr=[" + sender_address + 
			"], recipname=[" + recip_name + "], recip_address=[" + 
			recip_address + "], messageid" + messageid + "], parentmessageids=[" + parent_message_ids + 
			"] body =[" + "]";
	}
	
	/**
	 * associatedFile is set only when getItem was asked for the body and found a data_offset other
	 * than -1.
	 */
	public int writeBody(OutputStream o) throws IOException
	{
		return DBXReader.writeBody(associatedFile, data_offset, o);
	}
}
