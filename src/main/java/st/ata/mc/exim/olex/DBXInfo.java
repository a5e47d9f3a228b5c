package st.ata.mc.exim.olex;

import java.io.RandomAccessFile;

/**
 * Holds information about the DBX file.
 */
public class DBXInfo
{
	RandomAccessFile mFile;
	int[] mIndexes;
	int mIndexCount, mType;
}
