/*
 * Reads contact records from an exported file in tab-delimited or LDIF form and returns them one
 * at a time as Netscape4xRecord objects with public string fields. The constructor picks a private
 * Netscape4xParser implementation from the format name, and next and close delegate to it. Both
 * implementations fill fields by reflection. The tab parser assigns the tab-separated values of a
 * line to MEMBERS in order. The LDIF parser matches each attribute name against LDIF_MEMBERS and
 * writes the MEMBERS entry at the same index. The record class is loaded lazily into a shared
 * static field on first reflective use.
 */
package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;

import st.ata.mc.exim.ldap.LDIFFile;
import st.ata.util.AList;

public class Netscape4xContactsParser {
    private static final String[] TYPES = {"TAB", "CSV", "LDIF"};

    /**
     * Field names of Netscape4xRecord in the column order of a tab-delimited line; also the order
     * toString prints in.
     */
    private static final String[] MEMBERS = {"DisplayName", "LastName", "FirstName", "Notes", "City", "State", "Email",
            "Title", "Unknown", "Address", "Zip", "Country", "WorkPhone", "Fax", "HomePhone", "Organisation",
            "Nickname", "Cell", "Pager", "HomeUrl"};

    /**
     * Parallel to MEMBERS: the attribute at index i fills the field MEMBERS[i], so both arrays
     * must keep the same length and order; for example mail at index 6 fills Email.
     */
    private static final String[] LDIF_MEMBERS = {"cn", "sn", "givenname", "description", "locality", "st", "mail",
            "title",
            "Unknown",
            "streetaddress", "postalcode", "countryname", "xmozillaanyphone", "facsimiletelephonenumber",
            "homephone", "o", "xmozillanickname", "cellphone", "pagerphone", "homeurl"
    };

    private final Netscape4xParser mParser;


    /**
     * Format names are compared exactly: TAB and LDIF open the file at once, CSV leaves no
     * underlying parser, and any other name throws.
     */
    Netscape4xContactsParser(String file, String encoding) throws IOException {
        if (encoding.equals("TAB"))
            this.mParser = new Ns4xTabDelimitedParser(file);
        else if (encoding.equals("LDIF"))
            this.mParser = new Ns4xLDIFParser(file);
        else if (encoding.equals("CSV"))
            this.mParser = null;
        else
            throw new RuntimeException("Unknown format " + encoding);
    }

    /**
     * Returns null once the input is exhausted.
     */
    Netscape4xContactsParser.Netscape4xRecord next() throws IOException {
        return this.mParser.next();
    }

    void close() throws IOException {
        this.mParser.close();
    }

    /**
     * Reads one record from a fixed local path and discards it.
     */
    public static void main(String[] args) throws Exception {
        Netscape4xContactsParser p = new Netscape4xContactsParser("c:/temp/nsab.ldif", "LDIF");
        p.next();
    }

    /**
     * Filled by the first reflective field lookup and reused by every later one.
     */
    static Class netscape4xRecordClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside an expression.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * type is set only by the LDIF parser, to "Contact" or "List"; size is set only by the tab
     * parser; distList holds formatted list members.
     */
    static class Netscape4xRecord {
        public String DisplayName;
        public String LastName;
        public String FirstName;
        public String Notes;
        public String City;
        public String State;
        public String Email;
        public String Title;
        public String Address;
        public String Zip;
        public String Country;
        public String WorkPhone;
        public String Fax;
        public String HomePhone;
        public String Organisation;
        public String Nickname;
        public String Cell;
        public String Pager;
        public String Unknown;
        public String HomeUrl;
        public String type;
        public int size;
        public String[] distList;

        /**
         * Prints only the non-null fields named in MEMBERS, as [name=value]; type, size and
         * distList are left out, and a field whose reflective access fails is skipped silently.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < Netscape4xContactsParser.MEMBERS.length; i++) {
                try {
                    Field f =
                            (Netscape4xContactsParser.netscape4xRecordClass == null ? (Netscape4xContactsParser.netscape4xRecordClass = Netscape4xContactsParser.loadClass("st.ata.mc.exim.ns.Netscape4xContactsParser$Netscape4xRecord")) : Netscape4xContactsParser.netscape4xRecordClass).getField(Netscape4xContactsParser.MEMBERS[i]);
                    String value = (String) f.get(this);
                    if (value != null) {
                        sb.append("[" + Netscape4xContactsParser.MEMBERS[i] + "=" + value + "] ");
                    }
                } catch (Exception e) {
                }
            }
            return sb.toString();
        }
    }

    private interface Netscape4xParser {
        Netscape4xContactsParser.Netscape4xRecord next() throws IOException;

        void close() throws IOException;
    }

    private static class Ns4xTabDelimitedParser
            implements Netscape4xContactsParser.Netscape4xParser {
        private final BufferedReader mReader;

        Ns4xTabDelimitedParser(String file) throws FileNotFoundException {
            this.mReader = new BufferedReader(new FileReader(file));
        }

        /**
         * Each line is one record; at end of input the reader is closed before null is returned.
         */
        public Netscape4xContactsParser.Netscape4xRecord next() throws IOException {
            String next;
            if ((next = this.mReader.readLine()) == null) {
                close();
                return null;
            }
            return parse(next);
        }

        public void close() throws IOException {
            this.mReader.close();
        }

        /**
         * A tab stores the collected value into the next MEMBERS field, and a single space is held
         * back so that it stays a space while two in a row become a newline; for example "a b",
         * tab, "c  d" sets DisplayName to "a b" and LastName to "c", newline, "d". Parsing stops
         * once every member is filled.
         */
        private Netscape4xContactsParser.Netscape4xRecord parse(String line)
                throws IOException {
            Netscape4xContactsParser.Netscape4xRecord r = new Netscape4xContactsParser.Netscape4xRecord();
            StringReader sr = new StringReader(line);
            StringBuffer value = new StringBuffer();
            boolean blankSeen = false;
            int memberPointer = 0;
            int c;
            while ((c = sr.read()) != -1) {
                if (memberPointer == Netscape4xContactsParser.MEMBERS.length) return r;
                switch (c) {
                    case 9:
                        try {
                            Field f =
                                    (Netscape4xContactsParser.netscape4xRecordClass == null ? (Netscape4xContactsParser.netscape4xRecordClass = Netscape4xContactsParser.loadClass("st.ata.mc.exim.ns.Netscape4xContactsParser$Netscape4xRecord")) : Netscape4xContactsParser.netscape4xRecordClass).getField(Netscape4xContactsParser.MEMBERS[memberPointer]);
                            f.set(r, value.toString());
                            // size is overwritten for each field, so it ends as the length of the
                            // last field stored.
                            r.size = value.length();
                            value.setLength(0);
                            // A single space still pending at a tab is dropped, so one trailing
                            // space does not reach the field.
                            blankSeen = false;
                            memberPointer++;
                        } catch (Exception e) {
                        }
                        break;
                    case 32:
                        if (blankSeen) {
                            value.append("\n");
                            blankSeen = false;
                        } else {
                            blankSeen = true;
                        }
                        break;
                    default:
                        if (blankSeen) {
                            value.append(" ");
                            blankSeen = false;
                        }
                        value.append((char) c);
                }
            }
            // The last field has no trailing tab, so a non-empty remainder is stored here; an
            // empty remainder leaves that field null.
            if (value.length() > 0 && memberPointer < Netscape4xContactsParser.MEMBERS.length) {
                try {
                    Field f =
                            (Netscape4xContactsParser.netscape4xRecordClass == null ? (Netscape4xContactsParser.netscape4xRecordClass = Netscape4xContactsParser.loadClass("st.ata.mc.exim.ns.Netscape4xContactsParser$Netscape4xRecord")) : Netscape4xContactsParser.netscape4xRecordClass).getField(Netscape4xContactsParser.MEMBERS[memberPointer]);
                    f.set(r, value.toString());
                    r.size = value.length();
                } catch (Exception e) {
                }
            }
            return r;
        }
    }

    private static class Ns4xLDIFParser
            implements Netscape4xContactsParser.Netscape4xParser {
        private final LDIFFile mLDIF;

        Ns4xLDIFParser(String file) throws IOException {
            this.mLDIF = new LDIFFile(file);
        }

        /**
         * Case-insensitive linear search; -1 means the attribute has no matching field and is
         * ignored.
         */
        private int memberIndex(String key) {
            for (int i = 0; i < Netscape4xContactsParser.LDIF_MEMBERS.length; i++)
                if (Netscape4xContactsParser.LDIF_MEMBERS[i].equalsIgnoreCase(key)) return i;
            return -1;
        }

        /**
         * Attributes found in LDIF_MEMBERS become fields; size is never set here, so it stays 0.
         */
        public Netscape4xContactsParser.Netscape4xRecord next() throws IOException {
            AList result = this.mLDIF.getNextRecord();

            if (result == null) return null;

            Netscape4xContactsParser.Netscape4xRecord r = new Netscape4xContactsParser.Netscape4xRecord();

            // An entry counts as a list only when objectclass has type code 5 and equals
            // groupOfNames exactly; every other entry is a contact.
            if ((result.getType("objectclass") == 5) && ("groupOfNames".equals(result.getString("objectclass")))) {
                r.type = "List";
                // Members are reformatted only when the attribute has type code 133; otherwise
                // distList stays null.
                if (result.getType("members") == 133) {
                    String[] members = result.getStringArray("members");
                    for (int i = 0; i < members.length; i++) {
                        String mail = null;
                        String displayName = null;
                        // The last comma and last equals sign decide the form: with the equals
                        // sign after the comma the member reads as cn=name,mail=value; otherwise
                        // only a leading mail= prefix is recognised.
                        int commaPt = members[i].lastIndexOf(44);
                        int equalPt = members[i].lastIndexOf(61);
                        if ((commaPt == -1) || (equalPt == -1) || (equalPt <= commaPt)) {
                            int eq = members[i].indexOf(61);
                            if (eq != -1) {
                                String prop = members[i].substring(0, eq);
                                if ("mail".equals(prop)) {
                                    mail = members[i].substring(eq + 1);
                                }
                            }
                        } else {
                            // For cn=A,mail=b the property is mail, mail becomes b and the display
                            // name becomes A, which the steps below format as A in double quotes
                            // followed by <b>.
                            String prop = members[i].substring(commaPt + 1, equalPt);
                            if ("mail".equals(prop)) {
                                mail = members[i].substring(equalPt + 1);
                                String name = members[i].substring(0, commaPt);
                                int eq = name.indexOf(61);
                                if (eq != -1) {
                                    prop = name.substring(0, eq);
                                    if ("cn".equals(prop)) {
                                        displayName = name.substring(eq + 1);
                                    }
                                }
                            }
                        }

                        // Angle brackets are added only when a name is present, and quotes only
                        // when an address is present, so mail=b gives " b" and an unrecognised
                        // member gives a single space.
                        if (mail != null) {
                            if (displayName != null)
                                mail = "<" + mail + ">";
                        } else {
                            mail = "";
                        }

                        if (displayName != null) {
                            if (mail.length() != 0)
                                displayName = "\"" + displayName + "\"";
                        } else {
                            displayName = "";
                        }
                        members[i] = (displayName + ' ' + mail);
                    }

                    // The reformatted strings have replaced the array entries in place.
                    r.distList = members;
                }
            } else {
                r.type = "Contact";
            }

            // Every key is tried, so a list entry also fills fields such as DisplayName from cn
            // and Notes from description; reflection failures are swallowed and leave that field
            // unchanged.
            String[] keys = result.getKeyArray();
            for (int i = 0; i < keys.length; i++) {
                int idx = memberIndex(keys[i]);
                if (idx != -1) {
                    try {
                        Field f =
                                (Netscape4xContactsParser.netscape4xRecordClass == null ? (Netscape4xContactsParser.netscape4xRecordClass = Netscape4xContactsParser.loadClass("st.ata.mc.exim.ns.Netscape4xContactsParser$Netscape4xRecord")) : Netscape4xContactsParser.netscape4xRecordClass).getField(Netscape4xContactsParser.MEMBERS[idx]);
                        f.set(r, result.getString(keys[i]));
                    } catch (Exception e) {
                    }
                }
            }
            return r;
        }

        /** Closes the LDIF file. */
        public void close() throws IOException {
            this.mLDIF.close();
        }
    }
}
