/*
 * Reads .dbx container files by random access. open checks the 16-byte signature to tell message
 * files from folder files, then getIndexes walks the on-disk tree of index tables from the root
 * pointer and fills DBXInfo.mIndexes with the file offset of every item. item looks up an offset
 * by position, and getItem decodes the block found there into an EmailStruct or FolderStruct,
 * setting most fields by reflection. Message bodies are chains of blocks that writeBody copies to
 * a stream. The nested classes describe fixed-size on-disk records, and each one's read method
 * decodes a byte array field by field.
 */
package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.Text;
import st.ata.util.X;

/**
 * Reads the OE6 container format (*.dbx) and returns email and folder information.
 */

public class DBXReader
{
	private final static Logger LOGGER = Logger.getLogger(DBXReader.class.getName());
   
   /** 
    * Position of the signature bytes of a .dbx file 
    */
	private final static int SIGNATURE_POINTER	= 0x0;
	
	/** 
    * Pointer to the root Index Blocks.
    */
	private final static int INDEX_POINTER = 0xe4;
	
	/** 
    * Pointer to the total number of items within this file.
    */
	private final static int ITEM_COUNT = 0xc4;
	
	/**
	 * These are item-kind codes. open stores STRING_TYPE in DBXInfo.mType for message files and
	 * DATE_TYPE for folder files, and getItem compares a field's readtype against all four to pick
	 * how its bytes are converted.
	 */
	private final static int STRING_TYPE = 0;
	
	private final static int INT_TYPE = 1;
	
	private final static int DATE_TYPE = 2;
	
	private final static int BYTE_TYPE = 3;
	
	/**
	 * Returns a DBXInfo that keeps rf open, or null when the index walk fails. An unknown or
	 * unsupported signature throws instead of returning null.
	 */
	public static DBXInfo open(RandomAccessFile rf) throws IOException
   {
		DBXInfo dbx = new DBXInfo();
		dbx.mFile = rf;
		
		int[] signature = new int[4];
		// The first 16 bytes become four ints, which are compared against the signatures below.
		fillBufferAt(rf, SIGNATURE_POINTER, signature, 0, 16);
			
		if ((signature[0] == 0xfe12adcf && signature[1] ==  0x6f74fdc5 &&
			signature[2] == 0x11d1e366 && signature[3] == 0xc0004e9a))
         {	//  Messages
			dbx.mType = STRING_TYPE;
		}
		else if ((signature[0] == 0x36464d4a && signature[1] == 0x00010003))
      {	
			throw new RuntimeException("OE4 file format is not supported");
		}
		else if ((signature[0] == 0xfe12adcf && signature[1] ==  0x6f74fdc6 &&
			signature[2] == 0x11d1e366 && signature[3] == 0xc0004e9a))
		{	//  Folders
			dbx.mType = DATE_TYPE;
		}
     else
	    throw new RuntimeException("The signature for file isn't known");
        
        // Any exception from the index walk is caught and logged here, including the
        // RuntimeExceptions for bad counts or pointers, so the caller sees null.
        try
        {
            getIndexes(rf, dbx);
            return dbx;
         }
         catch(Exception e)
         {
			LOGGER.log(Level.SEVERE, "Unable to get index", e);
         }
         return null;
	}
   
	/**
	 * Seeks to fPos and turns size bytes into size/4 ints stored from buf[bPos]. size should be a
	 * multiple of 4, and buf needs room for size/4 entries. A short read throws, so asking for 16
	 * bytes with only 10 left fails.
	 */
	private static void fillBufferAt(RandomAccessFile rf, int fPos, int []buf, int bPos, int size) throws IOException
	{
		if (fPos >= rf.length())
			throw new RuntimeException("Bad seek: File Length :" + rf.length() + 
									   " Seek pos :" + fPos);
		rf.seek(fPos);
		
		byte []b = new byte[size];
		if (rf.read(b) != size)
		{
			throw new RuntimeException("Unable to read " + size + " bytes.");
		}
		
		for (int i = 0, j = 0; i < size; i += 4, j++)
		{
			buf[bPos + j] = X.decodeInt(b, i);
		}
	}

	/**
	 * Reads from the current file pointer, so its result depends on what the preceding call left
	 * there; getItem and writeBody call it right after loading a header. The bound check rejects
	 * negative sizes and sizes past the end: with a length of 1000 and the pointer at 990, a size
	 * of 20 throws.
	 */
	private static byte [] getBytes(RandomAccessFile rf, int size) throws IOException
	{
		if (size < 0 || size > rf.length() - rf.getFilePointer())
		{
			throw new RuntimeException("Unable to read " + size + " bytes.");
		}
		byte []b = new byte[size];
		if (rf.read(b) != size)
		{
			throw new RuntimeException("Unable to read " + size + " bytes.");
		}
		return b;
	}		

	/**
	 * Throws unless the range from pos to pos+len lies inside b. Comparing pos with b.length - len
	 * avoids the int overflow that pos + len could hit. With b.length 10, pos 8 and len 4 it
	 * throws, since 8 > 6, while a len of 0 accepts pos == b.length.
	 */
	private static void checkRange(byte[] b, int pos, int len)
	{
		if (pos < 0 || len < 0 || pos > b.length - len)
			throw new RuntimeException("Bad data position " + pos +
									   " in buffer of size " + b.length);
	}
	
    /**
     * Walks one index table at pos. It first visits the child table named in the table header when
     * that header's indexCount is positive. It then reads each of the ptrCount 12-byte entries
     * after the 24-byte header, records the entry's item pointer and descends into the entry's
     * child table if there is one. mIndexCount counts down, so mIndexes fills from its last slot
     * backwards in traversal order.
     */
    private static void getIndex( RandomAccessFile rf, int pos, DBXInfo dbx) throws IOException
	{
		DBXTableIndex tindex = new DBXTableIndex();
		DBXIndex index = new DBXIndex();

		tindex.load(rf, pos);

		if (tindex.indexCount > 0)
		{
			getIndex(rf, tindex.anotherTablePtr, dbx);
		}
		
      LOGGER.info(tindex.toString());
      
		pos += tindex.sizeOf();

		for (int x = 1; x <= tindex.ptrCount; x++)
		{
			// One DBXIndex object is reused, but each recursive call allocates its own objects and
			// pos is local, so the loop resumes correctly after recursion.
			index.load(rf, pos);
         
			// Guards against a tree that holds more entries than the item count read in
			// getIndexes, which would otherwise write below slot 0.
			if (dbx.mIndexCount <= 0)
				throw new RuntimeException("Read too many indexes");
			dbx.mIndexes[--dbx.mIndexCount] = index.indexptr;

			pos += index.sizeOf();
			
            if (index.indexCount > 0)
				getIndex(rf, index.anotherTablePtr, dbx);
		}
	}
	
    /**
    * Creates an array of Email/Folder IDs in the order they need to be 
    * processed by the program to get the items in user display order (
    * and out of order).
    */
	public static void getIndexes(RandomAccessFile rf, DBXInfo dbx) throws IOException
	{
		int itemcount, indexptr;
		
		try
		{
			int []buf = new int[1];
			fillBufferAt(rf, INDEX_POINTER, buf, 0, 4);
			indexptr = buf[0];
		}
		catch(IOException e)
		{
			throw new IOException("Failed to read Index Pointer");
		}
		
		try
		{
			int []buf = new int[1];
			fillBufferAt(rf, ITEM_COUNT, buf, 0, 4);
			itemcount = buf[0];
		}
		catch(IOException e)
		{
			throw new IOException("Failed to read itemcount");
		}

		// A count above the file length is treated as corrupt, which also prevents a huge
		// allocation; negative counts are rejected as well.
		if (itemcount < 0 || itemcount > rf.length())
			throw new RuntimeException("Bad item count: " + itemcount);

		dbx.mIndexes = new int[itemcount];
		dbx.mIndexCount = itemcount;

		if (itemcount > 0)
			getIndex(rf, indexptr, dbx);
		if (dbx.mIndexCount != 0)
			throw new RuntimeException("The indexcount specified that more " +
									   "indexes exist than have been read");
		dbx.mIndexCount = itemcount;
	}
	
   /**
   * Gets a structure which has properties for a given Item.
   */
	public static Object getItem(RandomAccessFile rf, int pos, int type, int flags) throws IOException
	{
        // readtype carries over between entries but is only used when the same case also sets
        // fldName.
        int readtype = STRING_TYPE;
		EmailStruct email = null;
		FolderStruct folder = null;
		EmailHeader blockhdr = new EmailHeader();
		EmailPointer blockp = new EmailPointer();
        boolean body = (flags & 1) != 0;

		Object ret;
		if (type == STRING_TYPE)
		{
			ret = email = new EmailStruct();
			email.type = 0;
		}
		else
		{
			ret = folder = new FolderStruct();
			folder.type = 2;
		}
		
		try
		{
			blockhdr.load(rf, pos);
		}
		catch(IOException e)
		{
			throw new IOException("Failed to read header of email block at pos " 
								  + pos);
		}
		
		Text buffer = new Text(getBytes(rf, blockhdr.size));
		Text bufptr = new Text(buffer);
		
		// -1 marks an email with no body pointer, and an entry of type 0x0004 or 0x84 overwrites
		// it.
		if (email != null)
			email.data_offset = -1;
		
		for (int x = 0; x < blockhdr.count; x++)
		{
			checkRange(bufptr.buf, bufptr.start, 4);
			// In each entry the first byte is the entry type, and the next three bytes, padded
			// with a zero fourth byte, give val.
			blockp.type = (short)(bufptr.buf[bufptr.start] & 0xff);
			byte []temp = new byte[4];
			System.arraycopy(bufptr.buf, bufptr.start + 1, temp, 0, 3);
			temp[3] = 0;
			blockp.val = X.decodeInt(temp, 0);
			bufptr.start += 4;
           		
			// Sets the public field named fldName on dest by reflection. A missing or inaccessible
			// field is silently ignored, so a name that does not match a field leaves that field
			// unset.
			class Invoke
			{
				public Object dest;
				public String fldName;
				public void set(Object value)
				{
					try
					{
						dest.getClass().getField(fldName).set(dest, value);
					}
					catch (NoSuchFieldException e) {}
					catch (IllegalAccessException e) {}					
				}
			}
			
			Invoke invoke = new Invoke();
			if (type == STRING_TYPE)
			{
				invoke.dest = email;
                // Entry types 0x80, 0x81 and 0x84 carry their value in val and are stored
                // directly. The other handled types name a field whose data lies in the block at
                // offset val.
                switch(blockp.type)
                {
                    case 0x0007:
                        invoke.fldName = "messageid";
                        readtype = STRING_TYPE;
                        break;
                    case 0x0008:
                        invoke.fldName = "subject";
                        readtype = STRING_TYPE;
                        break;
                    case 0x0005:
						invoke.fldName = "psubject";
						readtype = STRING_TYPE;
						break;
                    case 0x0010:
                        invoke.fldName = "priority";
                        readtype = INT_TYPE;
                        break;
                    case 0x000d:
                        invoke.fldName = "sender_name";
                        readtype = STRING_TYPE;
                        break;
                    case 0x000e:
                        invoke.fldName = "sender_address";
                        readtype = STRING_TYPE;
                        break;
					case 0x0012:
						invoke.fldName = "date";
						readtype = DATE_TYPE;
						break;
					case 0x0013:
						invoke.fldName = "recip_name";
						readtype = STRING_TYPE;
						break;
					case 0x0014:
						invoke.fldName = "recip_address";
						readtype = STRING_TYPE;
						break;
					case 0x000a:
						invoke.fldName = "parent_message_ids";
						readtype = STRING_TYPE;
						break;
					case 0x1a:
						invoke.fldName = "oe_account_name";
						readtype = STRING_TYPE;
						break;
					case 0x1b:
						invoke.fldName = "oe_account_num";
						readtype = STRING_TYPE;
						break;
					case 0x0001:
						invoke.fldName = "flag";
						readtype = INT_TYPE;
						break;
					case 0x000c:
						invoke.fldName = "fetched_server";
						readtype = STRING_TYPE;
						break;
                    case 0x0004:
                        invoke.fldName = "data_offset";
                        readtype = INT_TYPE;
                        break;
                    case 0x81:
                        email.flag = blockp.val;
                        break;
                    case 0x80:
                        email.id = blockp.val;
                        break;
                    case 0x84:
                        email.data_offset = blockp.val;
                        break;
					default:
                        break;
				}
			}
			else 
			{
				invoke.dest = folder;
				switch(blockp.type)
				{
					case 0x80:
						folder.id = blockp.val;
						break;
					case 0x81:
						folder.parentid = blockp.val;
						break;
					case 0x02:
						invoke.fldName = "name";
						readtype = STRING_TYPE;
						break;
					case 0x03:
						invoke.fldName = "fname";
						readtype = STRING_TYPE;
						break;
					default:
						break;
				}
			}
			
			if (invoke.fldName!= null)
			{				
				// val is measured from the data area that follows the count*4 bytes of entries, so
				// with a count of 5 and a val of 10 the field starts at byte 30 of the block.
				int bpos = blockp.val + blockhdr.count * 4;
				int max = blockhdr.size;
				byte[] b = buffer.buf;
				
				if (readtype == STRING_TYPE)
				{
					X.check(buffer.length() <= max, "Length of string being read" +
							buffer.length() + 
							"from data buffer is greater than buffer size " + max);
					checkRange(b, bpos, 0);
					int i;
					// A string ends at a zero byte or at the end of the block, whichever comes
					// first, and is decoded with the platform default charset.
					for (i = 0; bpos + i < b.length && b[bpos + i] != 0; i++) ;
					invoke.set(new String(b, bpos, i));
				}
				else if (readtype == INT_TYPE)
				{
					checkRange(b, bpos, 4);
					invoke.set(new Integer(X.decodeInt(b, bpos)));
				}
				else if (readtype == DATE_TYPE)
				{
					checkRange(b, bpos, 8);
					invoke.set(new Long(X.decodeLong(b, bpos)));
				}
				else if (readtype == BYTE_TYPE)
				{
					checkRange(b, bpos, 1);
					invoke.set(new Integer(b[bpos] & 0xff));
				}
			}
		}
        
		// When called through item, only STRING_TYPE reaches this branch, so email is non-null
		// here.
		if (type != DATE_TYPE && body) // Folders don't have a body
		{
			if (email.data_offset != -1)
			{
				email.associatedFile = rf;
			}
		}
		return ret;
	}

  /**
   * Writes the body of an item.
   * Returns the size of the body that was written.
   */
	public static int writeBody(RandomAccessFile rf, int ptr, OutputStream o) throws IOException
	{
		BlockHdrStruct hdr = new BlockHdrStruct();
		int sz = 0;
		
		while (ptr != 0)
		{
			hdr.load(rf, ptr);
			sz += hdr.blocksize;
			o.write(getBytes(rf, hdr.blocksize));
			ptr = hdr.nextaddress;
		}
		
        return sz;
    }
	
    /**
    * Returns the item at the given index within the file.
    */
	public static Object item(DBXInfo dbx, int index, int flags) throws IOException
	{
		if (dbx != null && dbx.mFile != null)
		{
			if (index < dbx.mIndexCount && index >= 0)
			{
				if (dbx.mType == STRING_TYPE || dbx.mType == DATE_TYPE)
				{
					Object ret = getItem(dbx.mFile, dbx.mIndexes[index], dbx.mType, flags);
					if (dbx.mType == STRING_TYPE)
						((EmailStruct) ret).num = index;
					else if (dbx.mType == DATE_TYPE)
						((FolderStruct) ret).num = index;
					return ret;
				}
				else
					throw new RuntimeException("Request on a folder that has " +
											   "an unknown type\n");
			}
			else
				throw new RuntimeException("Request for item greater than the " +
										   "highest or less than zero");
		}
		else
			throw new RuntimeException("File isn't open when a get requested");
	}

	public static void main(String args[]) throws Exception
	{
		// Opens Inbox.dbx from the working directory and prints each item from the highest index
		// down, which is the order getIndex met them. A flags value of 1 attaches the file to
		// emails that have a body.
		DBXInfo dbx = DBXReader.open(new RandomAccessFile("Inbox.dbx", "r"));
		if (dbx == null)
			return;
		
		for (int i = dbx.mIndexCount -1; i >= 0; i--)
		{
			Object obj = DBXReader.item(dbx, i, 1);
			
			if (obj != null)
			{
				if (dbx.mType == DATE_TYPE)
				{
					System.out.println((FolderStruct)obj);
				}
				else if (dbx.mType == STRING_TYPE)
				{
					System.out.println((EmailStruct)obj);
				}
			}
		}
	}
	
	/**
	 * Holds the decoded form of one 4-byte entry in an item block.
	 */
	private static class EmailPointer
	{
		public short type;
		public int val;
		
		public String toString()
		{
			return "EmailPointer : type=[" + type + "], val=[" + val +"]";
		}
	}

	/**
	 * Describes the 16-byte header of a body block. blocksize is the number of data bytes
	 * writeBody copies, and nextaddress links to the next block, with 0 ending the chain.
	 */
	private static class BlockHdrStruct extends Reader
	{
		int self;
		int nextaddressoffset;
		short blocksize;
		byte intcount;
		byte unknown1;
		int nextaddress;

		public int sizeOf()
		{
			return 16;
		}

		public String toString()
		{
			return "BlockHdrStruct: self=[" + self + "], nxtaddroff=[" +
				nextaddressoffset + "], blocksize=[" + blocksize +
				"], intcount=[" + intcount + "], nextaddress=[" +
				nextaddress + "]";
		}

		public void read(byte buf[])
		{
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;
			nextaddressoffset = X.decodeInt(buf, pos);
			pos += 4;
			blocksize = X.decodeShort(buf, pos);
			pos += 2;
			intcount = buf[pos++];
			unknown1 = buf[pos++];
			nextaddress = X.decodeInt(buf, pos);
			pos += 4;
      
			X.check(pos == sizeOf());
		}
	}

	/**
	 * Describes the 12-byte header of an item block. size is the number of data bytes getItem
	 * reads next, and count, read as one unsigned byte, is the number of 4-byte entries at their
	 * start.
	 */
	private static class EmailHeader extends Reader
	{
		public int self;
		public int size;
		public short u1;
		public short count; /* no of items */
		public short u2;

		public int sizeOf()
		{
			return 12;
		}

		public String toString()
		{
			return "EmailHeader: self=[" + self + "], size=[" + size +
				"], u1=[" + u1 + "], intcount=[" + count +
				"], u2=[" + u2 + "]";
		}

		public void read(byte buf[])
		{
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;
			size = X.decodeInt(buf, pos);
			pos += 4;
			u1 = X.decodeShort(buf, pos);
			pos += 2;
			count = (short)(buf[pos++] & 0xff);
			u2 = (short)(buf[pos++] & 0xff);

			X.check(pos == sizeOf());
		}
	}

	/**
	 * Describes one 12-byte index-table entry. indexptr is the item's file offset, and a positive
	 * indexCount means anotherTablePtr leads to a child table to walk.
	 */
	private static class DBXIndex extends Reader
	{
		public int indexptr;
		public int anotherTablePtr;
		public int indexCount;

		public int sizeOf()
		{
			return 12;
		}

		public String toString()
		{
			return "DBXIndex: indexptr=[" + indexptr +
				"], anotherTablePtr=[" + anotherTablePtr +
				"], indexCount=[" + indexCount + "]"; 
		}

		public void read(byte buf[])
		{
			int pos = 0;

			indexptr = X.decodeInt(buf, pos);
			pos += 4;

			anotherTablePtr = X.decodeInt(buf, pos);
			pos += 4;

			indexCount = X.decodeInt(buf, pos);
			pos += 4;

			X.check(pos == sizeOf());
		}
	}

	/**
	 * Describes the 24-byte header of an index table. ptrCount entries follow it, and a positive
	 * indexCount sends getIndex into anotherTablePtr first.
	 */
	private static class DBXTableIndex extends Reader
   {
		public int self;
		public int unknown1;
		public int anotherTablePtr;
		public int parent;
		public byte unknown2;
		public byte ptrCount;
		public byte reserve3;
		public byte reserve4;
		public int indexCount;

		public int sizeOf()
		{
			return 24;
		}

		public String toString()
		{
			return "DBXTableIndex self=[" + self + "], anothertblptr=[" +
				anotherTablePtr + "], parent=[" + parent + "], indexCount=[" +
				indexCount + "]";
		}

		public void read(byte buf[])
		{
			int pos = 0;

			self = X.decodeInt(buf, pos);
			pos += 4;
			unknown1 = X.decodeInt(buf, pos);
			pos += 4;
			anotherTablePtr = X.decodeInt(buf, pos);
			pos += 4;
			parent = X.decodeInt(buf, pos);
			pos += 4;
			unknown2 = buf[pos++];
			ptrCount = buf[pos++];	
			reserve3 = buf[pos++];
			reserve4 = buf[pos++];
			indexCount = X.decodeInt(buf, pos);
			pos += 4;

			X.check(pos == sizeOf());
		}
   }
}
