package st.ata.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.SXParser;
import st.ata.util.X;

/**  
 * This class provides a <b>human-readable</b> input/output format 
 * for <code>AList</code> objects.
 * It uses a symbolic expression format.
 *
 */
public class SXConfig {
    /**
     * Shared by every parse on this instance; getConfig(Reader, AList) is synchronized, so only
     * one parse per instance uses it at a time.
     */
    private SXParser mParser = new SXParser();
        /**
         * One pattern serves both writing and parsing dates, so changing it makes dates in files
         * written earlier unparseable. Day and month names follow the default locale.
         */
        private static final SimpleDateFormat DATE_FORMATTER = 
                new SimpleDateFormat ("E, dd MMM yyyy HH:mm:ss Z");

    /**
     * Reads symbolic expression format file and returns an AList with
     * the list of (key, value) pairs retrieved. If not, a null object
     * is returned.
     *
     * @param   filename  name of file to read from
     * @throws  FormatException  
     *                      Exception because of wrong file format
     * @throws  FileOpenException  
     *                      Exception from failed open operation
     * @throws  FileReadException  
     *                      Input/output exception during the read operation
     * @throws  FileCloseException  
     *                      Exception from failed close operation
     * @return  AList
     */
        public AList getConfig (String filename) {
                // check if the file "filename" exists
                File csxFile = new File (filename);

                //get path for bsx file
                File bsxFile = new File (filename.replaceFirst(".csx", ".bsx"));

                // The .csx file wins whenever it exists and is readable; the .bsx file is
                // consulted only when it doesn't. The .bsx path comes from replaceFirst, which
                // takes a regular expression and replaces the first match anywhere in the path,
                // e.g. "conf/app.csx" becomes "conf/app.bsx".
                boolean csxFlag = true; // for marking the given file is csx.

                if (!csxFile.exists() || !csxFile.canRead()) {
                        // only bsx file may be found

                        csxFlag = false;

                        // With neither file present the result is null, not an exception, so
                        // callers must handle a missing configuration.
                        if (!bsxFile.exists()) {
                                return null;
                        } else if (!bsxFile.canRead()) {
                                // A .bsx that exists but can't be read is an error rather than a
                                // missing file.
                                throw new FileReadException (0,
                                        new IOException ("Cannot access " + bsxFile.getPath() + 
                                                ".Please correct the problem and restart."),
                                                bsxFile.getPath());
                        }
                }
                
                // readConfig can move, delete and copy files: a malformed file is saved to ".old"
                // and removed, and a .bsx that was read is copied over the .csx.
                try {
                        AList result;
                        if (csxFlag) {
                                // read from csx file 
                                
                                result = readConfig (csxFile, csxFlag);
                                
                        } else {
                                //read from bsx
                                
                                result = readConfig (bsxFile, csxFlag);
                        }
                
                        //return alist
                        return result;
                } catch (FileNotFoundException fileNotFoundException) {
                        // FileNotFoundException must be caught before IOException, its superclass.
                        // It arises when the file can't be opened even though the checks above
                        // passed.
                        throw new FileOpenException (0,
                                fileNotFoundException);
                } catch (IOException iOException) {
                        // Any other IOException, from reading as well as closing, is reported as
                        // FileCloseException.
                        throw new FileCloseException (0,
                                iOException);
                }
        }

        /**
         * This private method  reads the SXES format file 
         * given and returns an AList with the list of (key, value) 
         * pairs retrieved.
         *
         * If a problem is encountered reading the file, letting the program
         * continue if possible, performing:
         *          copy the current contents of the file to a file named with ".old" appended
         *          delete the file
         *          if it was a .csx file, recursively call readConfig on the corresponding .bsx
         *          copy the .bsx to .csx
         *
         * @param   configfile  File to read from
         * @param   csxFlag  flag for tracking csx is processing
         * @throws  FormatException  
         *                      Exception because of wrong file format and no other file to read from
         * @throws  FileReadException  
         *                      Exception because no other file could be read 
         *                      Exception from failed read operation
         * @throws  FileNotFoundException  
         *                      Exception from not finding file to open
         * @throws  IOException  
         *                      Exception from failed close operation         
         * @return  AList
         */
        private AList readConfig (File configfile, 
                boolean csxFlag) throws FileNotFoundException, IOException {
                
                String filename = configfile.getPath();
                // getConfig(Reader, AList) merges only after the whole file parses, so after a
                // ParseException this list is still empty.
                AList result = newAList();
                Reader reader = new FileReader (configfile);

                try {
                        getConfig (reader, result);
                } catch (ParseException e) {
                                //close the old reader
                                reader.close();

                                // 1. copy the current content to xxx.old
                                copyFile (filename + ".old", filename);

                                // 2. delete the file
                                FileUtils.checkedDelete (configfile);

                                // Recovery order matters: the reader is closed, the bad content is
                                // saved to name + ".old", and only then is the file deleted. After
                                // this branch the malformed file no longer exists.
                                if (csxFlag) {

                                        // 3. read the .bsx instead
                                        // get the bsx file
                                        filename = filename.replaceFirst (".csx", ".bsx");
                                        // filename now holds the .bsx path; the copy-back after
                                        // the catch derives the .csx path from it again.
                                        File bsxFile = new File (filename);

                                        if (bsxFile.exists()) {
                                                
                                                // set the csxFlag to false, this is for final run
                                                csxFlag = false;

                                                // then recursively call this method to run again.                               
                                                if (bsxFile.canRead()) {
                                                        // The recursive call reads the .bsx with csxFlag
                                                        // false, so on success it already copies the .bsx
                                                        // over the .csx. If the .bsx is malformed too, it is
                                                        // also saved to ".old" and deleted, and a
                                                        // FormatException is thrown.
                                                        result = readConfig (bsxFile, csxFlag);
                                                } else {
                                                        throw new FileReadException (0,
                                                                new IOException ("Cannot access " + bsxFile.getPath() +
                                                                ". Please correct the problem and restart."), 
                                                                bsxFile.getPath());
                                                }

                                        } else {
                                                // The .csx has already been saved to ".old" and
                                                // deleted, so a later getConfig(String) on the same
                                                // name finds neither file and returns null.
                                                throw new FormatException (
                                                        1,
                                                        new ParseException ("The content of " + bsxFile.getPath() +
                                                                " could not be read." + 
                                                                " Initializing with default values." + 
                                                                " The orginal content of " + bsxFile.getPath() + 
                                                                " is saved in file " + bsxFile.getPath() + ".old.", -1));
                                        }
                                                
                                } else {
                                        // for alraedy using bsx file for parsing
                                        // nothing to do. just give error
                                        throw new FormatException (
                                                1,
                                                        new ParseException ("The content of " + filename + 
                                                                " could not be read." +
                                                                " Initializing with default values." + 
                                                                " The orginal content of " + filename + 
                                                                " is saved in file " + filename + ".old.", -1));
                                }

                } finally {
                        reader.close();
                }
                // After a fallback this reader was already closed in the catch; closing a
                // FileReader again has no effect. Whenever the .bsx was the file read, it is then
                // copied to the .csx path so the next call reads the .csx. After a fallback this
                // repeats the copy made by the recursive call.
                reader.close();

                // copy from bsx file to csx file
                if (!csxFlag) {
                        // position bsx file in csx file
                        copyFile (filename.replaceFirst (".bsx", ".csx"), filename);
                }
                
                return result;
        }

        /**
         * This private method  copies all the bytes 
         * from one file to another.
         * It overwrites the destination file if it exists, and creates it otherwise.
         * Any IOExceptions that occur while manipulating the files are
         * wrapped in a FileReadException.
         * @param  destFilename  name of file destnation
         * @param  sourceFilename  name of source file
         * @throws  FileReadException  
         *                      Exception from a failed file operation
         */
        private void copyFile (String destFilename, String sourceFilename) {

                // copyFile takes the destination first and the source second. The whole source is
                // read into one array sized by available().
                FileInputStream sourceFileStr = null;
                FileOutputStream destFileStr = null;

                try {
                        File destFile = new File(destFilename);
                        destFile.createNewFile();

                        // open the files
                        sourceFileStr = new FileInputStream (sourceFilename);
                        destFileStr = new FileOutputStream (destFilename);

                        // now copy the data
                        byte[] inBuf;
                        int inBytes = sourceFileStr.available();
                        inBuf = new byte [inBytes];
                        sourceFileStr.read (inBuf, 0, inBytes);
                        destFileStr.write (inBuf);

                        // close the file
                        destFileStr.close();
                        sourceFileStr.close();
                        
                } catch (IOException ioException) {
                        // Failures creating, opening, reading or writing either file are all
                        // reported as FileReadException.
                        throw new FileReadException (1, ioException);
                } finally {
                        IOUtil.closeQuietly (destFileStr);
                        IOUtil.closeQuietly (sourceFileStr);
                }
        }

        /**
         * This method writes (saves) the given configuration 
         * (AList object) to the specified filename.
         *
         * @param   filename  name of file to write to
         * @param   config  AList of data to save to file
         * @throws  FileWriteException  
         *                      Exception during write operation
         */
        public void setConfig (String filename, AList config) {
                try {
                        // Config is validated before FileWriter creates or truncates the
                        // file on open.
                        _valid (config);
                        PrintWriter pw = new PrintWriter (new FileWriter (filename));
                        try {
                                setConfig (pw, config);
                        } finally {
                                pw.close();
                        }
                        if (pw.checkError()) {
                                throw new IOException ("Cannot write " + filename);
                        }
                } catch (IOException e) {
                        // PrintWriter does not throw IOException from print or close; write errors
                        // only set its checkError flag, which is consulted after close.
                        throw new FileWriteException (0,
                                e);
                }
        }

    /**
     * This method should delete the file from permanent
     * storage, completely removing a file's configuration details from
     * the local filesystem.
     *
     * @param   filename    File ID of the config file to delete.
     */
        public void deleteConfig (String filename) {
                File file = new File (filename);

                // remove files.
                if (file.exists()) {
                        // A missing file is ignored.
                        FileUtils.checkedDelete (file);
                }
        }
    
    /**
         * This method creates a new, empty
         * AList object which can be used to store configuration data read
         * from a file.
         *
     * @return  AList
     */
        public AList newAList() {
                // Every list this class builds, including parse results, is a HashtableAList.
                return new HashtableAList();
        }

    /**
         * This method gets the configuration data
     * from a reader object and stores them in an AList.
     *
     * @param   in  input stream reader
     * @param   config  AList of data to save 
     * @throws  ParseException  wrong format
     * @throws  IOException  File reading error
     */
        public synchronized void getConfig (Reader in, AList config) throws ParseException, IOException {
                // Line numbers in messages here and in _parseAList are where the reader stood when
                // parsing stopped. For structural errors that is the line reached after the whole
                // expression was read, not the line of the bad pair.
                LineNumberReader lin = new LineNumberReader (in);
                Object sx;
                try {
                        // The parser's IllegalArgumentException becomes a ParseException so that
                        // readConfig's recovery path handles syntax errors too.
                        sx = mParser.parse (lin);
                } catch (IllegalArgumentException e) {
                        throw new ParseException ("Input file could not be parsed at " +
                                lin.getLineNumber() + " (not a legal \"symbolic expression\").", -1);
                }
                
                // The top level must be a list of pairs; a lone string or integer is rejected.
                if (!(sx instanceof Object[])) {
                        throw new ParseException ("Input file is malformed: at " +
                                lin.getLineNumber() + " expected sequence of \"(<key> <value>)\" pairs, " +
                                "but found just a value instead.", -1);
                }
                
                // The file's pairs are merged into config rather than replacing it, so keys absent
                // from the file keep their values. Because the merge comes last, a ParseException
                // leaves config untouched.
                _merge (_parseAList ((Object[])sx, lin.getLineNumber()), config);
        }

        /**
         * Modifies dst to contain copies of all values in src.
         */
        private void _merge (AList src, AList dst) {
                String key;
                Iterator i = src.getKeys();
                while (i.hasNext()) {
                        key = (String) i.next();
                        // Type codes 1 to 5 are single values; 129 to 133 are the matching arrays,
                        // each 128 plus the element code, e.g. 131 = 128 + 3 for an int array.
                        switch (src.getType (key)) {
                        case 1: // alist
                                // Nested lists merge key by key only when dst already holds a list
                                // under the key. Otherwise the src list takes the key, replacing
                                // any value of another type.
                                if (dst.getType (key) == 1) {
                                        _merge (src.getAList (key), dst.getAList (key));
                                } else {
                                        dst.putAList (key, src.getAList (key));
                                }
                                break;
                        case 2: // date
                                dst.putDate (key, src.getDate (key));
                                break;
                        case 3: // int
                                dst.putInt (key, src.getInt (key));
                                break;
                        case 4: // long
                                dst.putLong (key, src.getLong (key));
                                break;
                        case 5: // string
                                dst.putString (key, src.getString (key));
                                break;
                        case 129: // alist array
                                // Arrays, including list arrays, replace the destination value
                                // whole; their elements are not merged.
                                dst.putAListArray (key, src.getAListArray (key));
                                break;
                        case 130: // date array
                                dst.putDateArray (key, src.getDateArray (key));
                                break;
                        case 131: // int array
                                dst.putIntArray (key, src.getIntArray (key));
                                break;
                        case 132: // long array
                                dst.putLongArray (key, src.getLongArray (key));
                                break;
                        case 133: // string array
                                dst.putStringArray (key, src.getStringArray (key));
                                break;
                        default:
                                X.fail ("Should not get here.");
                        } 
                }
        }
        
        /**
         * linenumber is one value for the whole tree and is used only in messages.
         */
        public static HashtableAList _parseAList (Object[] defs, int linenumber)
                throws ParseException 
        {
                HashtableAList result = new HashtableAList();
                for (int i=0; i<defs.length; i++) {
                        // Each entry must be exactly (<key> <value>) with a string key.
                        if (!(defs[i] instanceof Object[]) ||
                                ((Object[])defs[i]).length != 2 || 
                                !(((Object[])defs[i])[0] instanceof String)) {
                                throw new ParseException ("Input file is malformed at " +
                                        linenumber + ": expected " +
                                        "\"(<key> <value>)\" pair, but not found.", -1);
                        }
                        String key = (String)((Object[])defs[i])[0];
                        Object val = ((Object[])defs[i])[1];
                        
                        // Bare integers become int values; nothing parsed here produces long or
                        // long array values.
                        if (val instanceof Integer) {
                                result.putInt (key, (Integer)val);
                        } else if (val instanceof String) {
                                result.putString (key, (String)val);
                        } else {
                                // val is (<alist>) or (<sym> <suitable>+)
                                Object[] cval = (Object[])val;
                                // An empty list becomes an empty AList, matching the "()" that _w
                                // writes for an empty list. A list whose first element is itself a
                                // list is a nested AList, e.g. ("k" (("a" 1))).
                                if (cval.length == 0 || cval[0] instanceof Object[]) {
                                        // val is (<alist>)
                                        result.putAList (key, _parseAList (cval, linenumber));
                                } else {
                                        // val symbol
                                        if (!(cval[0] instanceof String)) throw new ParseException ("Bad input file", -1);
                                        // Otherwise the first element is a type tag: date,
                                        // datearray, intarray, stringarray or alistarray.
                                        String type = (String)cval[0];
                                        if (type.equals ("date")) {
                                                // A date must be exactly (date "<text>") in
                                                // DATE_FORMATTER's pattern. Text that doesn't match
                                                // fails with the formatter's ParseException.
                                                if (cval.length != 2 || !(cval[1] instanceof String)) throw new ParseException ("Bad date format", -1);
                                                result.putDate (key, DATE_FORMATTER.parse ((String)cval[1]));
                                        } else if (type.equals ("datearray")) {
                                                // Arrays hold every element after the tag, e.g.
                                                // (intarray 4 5 6) has cval.length 4 and yields 3
                                                // values. A bare (intarray) yields an empty array.
                                                Date[] v = new Date [cval.length-1];
                                                try {
                                                        for (int j=0; j<v.length; j++) 
                                                                v[j] = DATE_FORMATTER.parse ((String)cval[j+1]);
                                                } catch (ClassCastException e) {
                                                        throw new ParseException ("Bad input file: expected string but " + 
                                                                "didn't find one", -1);
                                                }
                                                result.putDateArray (key, v);
                                        } else if (type.equals ("intarray")) {
                                                int[] v = new int [cval.length-1];
                                                try {
                                                        for (int j=0; j<v.length; j++) 
                                                                v[j] = ((Integer)cval[j+1]).intValue();
                                                } catch (ClassCastException e) {
                                                        throw new ParseException ("Bad input file: expected integer but " + 
                                                                "didn't find one", -1);
                                                } catch (java.lang.NumberFormatException e) {
                                                        throw new ParseException ("Bad input file malformed at " +
                                                                        linenumber + ": integer", -1);
                                                }
                                                result.putIntArray (key, v);
                                        } else if (type.equals ("stringarray")) {
                                                String[] v = new String [cval.length-1];
                                                try {
                                                        for (int j=0; j<v.length; j++) 
                                                                v[j] = (String)cval[j+1];
                                                } catch (ClassCastException e) {
                                                        throw new ParseException ("Bad input file: expected string but " + 
                                                                "didn't find one", -1);
                                                }
                                                result.putStringArray (key, v);
                                        } else if (type.equals ("alistarray")) {
                                                AList[] v = new AList [cval.length-1];
                                                try {
                                                        // Each alistarray element must itself be a list of
                                                        // pairs and goes through _parseAList like the top
                                                        // level.
                                                        for (int j=0; j<v.length; j++) 
                                                                v[j] = _parseAList ((Object[])cval[j+1], linenumber);
                                                } catch (ClassCastException e) {
                                                        throw new ParseException ("Bad input file: expected alist but " + 
                                                                "didn't find one", -1);
                                                }
                                                result.putAListArray (key, v);
                                        } else {
                                                // Unknown type tags are rejected rather than
                                                // skipped.
                                                throw new ParseException ("Bad input file: bad type specifier", -1);
                                        }
                                }
                        }
                }
                return result;
        }

    /**
     * This function writes the configuration data
     * of the given AList to an output stream in symbolic expression format.
         *
     * @param   out Output stream to send data
     * @param   config AList of data to save
     *
     * @exception   IOException under failed write of output stream.
     */
        public synchronized void setConfig (PrintWriter out, AList config) throws IOException {
                // Validation covers the whole tree first, so a long value anywhere stops the write
                // before any text reaches out.
                _valid (config);
                // Indent 1 lines later pairs up one column past the opening parenthesis.
                _w (out, 1, config);
                out.println ("");
        }

        /**
         * l is the number of spaces written before each pair after the first, so pairs line up
         * under one another.
         */
        private void _w (PrintWriter out, int l, AList config) throws IOException {
                // make spaces
                StringBuffer buf = new StringBuffer();
                for (int i=0; i<l; i++) buf.append (' ');
                String spaces = buf.toString();

                // write in form
                //   (("key" (type val))
                //    ("key" (type val) (type val) ...)
                //    ("key" ...
                //    ..))
                String key;
                out.print ('(');
                for (Iterator i = config.getKeys(); i.hasNext();) {
                        key = (String)i.next();
                        out.print ("(\"");
                        // Quotes and backslashes in keys and strings get a preceding backslash,
                        // e.g. a"b is written as "a\"b".
                        for (int ii=0; ii<key.length(); ii++) {
                                // escape special characters
                                if (key.charAt (ii) == '"' || key.charAt (ii) == '\\') out.print ('\\');
                                out.print (key.charAt (ii));
                        }
                        out.print ("\" ");
                        switch (config.getType (key)) {
                                case 1: { // alist
                                        // The nested list's indent grows with the key length.
                                        // Indentation is whitespace only and does not affect
                                        // parsing.
                                        _w (out, l+3+key.length(), config.getAList (key));
                                        break;
                                }
                                case 2: { // date
                                        out.print ("(date \"");
                                        out.print (DATE_FORMATTER.format (config.getDate (key)));
                                        out.print ("\")");
                                        break;
                                }
                                case 3: { // int
                                        // Ints are written bare, and _parseAList reads them back
                                        // as Integer.
                                        out.print (config.getInt (key));
                                        break;
                                }
                                case 5: { // string
                                        out.print ('\"');
                                        String tmpStr = config.getString (key);
                                        for (int ii=0; ii<tmpStr.length(); ii++) {
                                                // escape special characters
                                                if (tmpStr.charAt (ii) == '"' || tmpStr.charAt (ii) == '\\') {
                                                        out.print ('\\');
                                                }
                                                out.print (tmpStr.charAt (ii));
                                        }
                                        out.print ('\"');
                                        break;
                                }
                                case 129: { // alist array
                                        out.print ("(alistarray");
                                        AList[] alists = config.getAListArray (key);
                                        for (int j=0; j<alists.length; j++) {
                                                out.print (" ");
                                                _w (out, l+1, alists[j]);
                                        }
                                        out.print (')');
                                        break;
                                }
                                case 130: { // date array
                                        out.print ("(datearray");
                                        Date[] dates = config.getDateArray (key);
                                        for (int j=0; j<dates.length; j++) {
                                                out.print (" \"");
                                                out.print (DATE_FORMATTER.format (dates[j]));
                                                out.print ('\"');
                                        }
                                        out.print (')');
                                        break;
                                }
                                case 131: { // int array
                                        out.print ("(intarray");
                                        int[] ints = config.getIntArray (key);
                                        for (int j=0; j<ints.length; j++) {
                                                out.print (' ');
                                                out.print (ints[j]);
                                        }
                                        out.print (")");
                                        break;
                                }
                                case 133: { // string array
                                        out.print ("(stringarray");
                                        String[] strings = config.getStringArray (key);
                                        for (int j=0; j<strings.length; j++) {
                                                out.print (" \"");
                                                // escape special characters
                                                String tStr = strings[j];
                                                for (int ii=0; ii<tStr.length(); ii++) {
                                                        if (tStr.charAt (ii) == '"' || tStr.charAt (ii) == '\\') {
                                                                out.print ("\\");
                                                        }
                                                        out.print (tStr.charAt (ii));
                                                }
                                                out.print ('\"');
                                        }
                                        out.print (')');
                                        break;
                                }
                                // setConfig never sends long or long array values here, because
                                // _valid rejects them first.
                                default: {
                                        X.fail ("Bad type in AList");
                                }
                        }
                        // Each pair but the last ends with a newline and the indent; the last
                        // closes on the same line, before the list's own closing parenthesis. An
                        // empty list writes as "()".
                        if (i.hasNext()) {
                                out.println (')');
                                out.print (spaces);
                        } else {
                                out.print (')');
                        }
                }
                out.print (')');
        }

        /**
         * Walks nested lists and list arrays so a long value at any depth is found. _parseAList
         * turns bare numbers back into int, so long values could not survive a round trip.
         */
        private void _valid (AList config) {
                String k;
                for (Iterator i = config.getKeys(); i.hasNext();) {
                        k = (String)i.next();
                        // long and long array values cannot be written in this format
                        switch (config.getType (k)) {
                                case 1: _valid (config.getAList (k)); break;
                                case 129:
                                        AList[] ala = config.getAListArray (k);
                                        for (int j=0; j<ala.length; j++) _valid (ala[j]);
                                        break;
                                case 4:
                                case 132:
                                        throw new IllegalArgumentException();
                        }
                }
        }
}
