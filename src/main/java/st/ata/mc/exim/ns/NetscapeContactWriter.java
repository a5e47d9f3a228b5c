/*
 * Converts one record parsed by MABParser into a Contact and writes it to a stream with
 * SaveContactImporter.writeDoc. writeContact maps a record of type "80" field by field as a card
 * and a record of type "81" to list properties; any other type writes the contact of an empty
 * builder. normalizeMulti and the two fromHex methods decode the escape notation in the record's
 * Notes field.
 */
package st.ata.mc.exim.ns;

import java.io.IOException;
import java.io.OutputStream;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.SaveContactImporter;

class NetscapeContactWriter {

  /**
   * Builds a fresh ContactBuilder on each call and writes exactly one document, so callers invoke
   * it once per record.
   */
  public static void writeContact(OutputStream out, MABParser.Record rec)
    throws IOException
  {
    ContactBuilder cb = new ContactBuilder();
    if (rec.getType().equals("80")) {
      cb.setVal("X-BLOOMBA-CONTACTTYPE",null,null,new String[]{"CARD"});
      cb.setName(rec.getValue("LastName"),rec.getValue("FirstName"),null,null,null);
      cb.setVal("FN",new String[]{},null,new String[]{rec.getValue("DisplayName")});

      // Null address lines become empty and the two lines are joined with a space, so when both
      // are missing the normalized value comes from a single space.
      String addr = rec.getValue("HomeAddress");
      addr = (addr==null ? "" : addr);
      String addr2 = rec.getValue("HomeAddress2");
      addr2 = (addr2==null ? "" : addr2);
      String nADDR = addr + " " + addr2;
      cb.setAddress(new String[]{"HOME","QUOTED-PRINTABLE"},null,null,
                    ContactBuilder.normalize(nADDR),rec.getValue("HomeCity"),rec.getValue("HomeState"),
                    rec.getValue("HomeZipCode"),rec.getValue("HomeCountry"));

      addr = rec.getValue("WorkAddress");
      addr = (addr==null ? "" : addr);
      addr2 = rec.getValue("WorkAddress2");
      addr2 = (addr2==null ? "" : addr2);
      nADDR = addr + " " + addr2;
      cb.setAddress(new String[]{"WORK","QUOTED-PRINTABLE"},null,null,
                    ContactBuilder.normalize(nADDR),rec.getValue("WorkCity"),rec.getValue("WorkState"),
                    rec.getValue("WorkZipCode"),rec.getValue("WorkCountry"));

      cb.setVal("TEL",new String[]{"WORK"},null,new String[]{rec.getValue("WorkPhone")});
      cb.setVal("TEL",new String[]{"HOME"},null,new String[]{rec.getValue("HomePhone")});
      cb.setVal("TEL",new String[]{"FAX"},null,new String[]{rec.getValue("FaxNumber")});
      cb.setVal("TEL",new String[]{"PAGER"},null,new String[]{rec.getValue("PagerNumber")});
      cb.setVal("TEL",new String[]{"CELL"},null,new String[]{rec.getValue("CellularNumber")});

      // Custom1 to Custom4 and Notes are each trimmed, and non-empty ones are appended after a
      // newline and a space; Custom1 "a", Custom2 missing and Custom3 "c" give "a", newline, " c".
      // A missing Custom1 leaves the text empty, so the next value present still begins with the
      // separator.
      String Notes = rec.getValue("Custom1");
      Notes = (Notes==null ? "" : Notes.trim());

      String Notes2 = rec.getValue("Custom2");
      Notes2 = (Notes2==null ? "" : Notes2.trim());
      Notes += (Notes2.length() > 0 ? "\n "+Notes2 : "");

      String Notes3 = rec.getValue("Custom3");
      Notes3 = (Notes3==null ? "" : Notes3.trim());
      Notes += (Notes3.length() > 0 ? "\n "+Notes3 : "");

      String Notes4 = rec.getValue("Custom4");
      Notes4 = (Notes4==null ? "" : Notes4.trim());
      Notes += (Notes4.length() > 0 ? "\n "+Notes4 : "");

      String Notes5 = rec.getValue("Notes");
      Notes5 = (Notes5==null ? "" : Notes5.trim());
      // Only the Notes field is decoded for escapes.
      Notes5 = normalizeMulti(Notes5);
      Notes += (Notes5.length() > 0 ? "\n "+Notes5 : "");
      cb.setVal("NOTE",new String[]{"QUOTED-PRINTABLE"},null, new String[]{Notes});

      cb.setVal("TITLE",new String[]{},null,new String[]{rec.getValue("JobTitle")});
      String companyName = rec.getValue("Company");
      companyName = (companyName==null ? "" : companyName);
      String deptName = rec.getValue("Department");
      deptName = (deptName==null ? "" : deptName);
      cb.setVal("ORG",new String[]{},null,new String[]{companyName,deptName});

      String year = rec.getValue("BirthYear");
      String month = rec.getValue("BirthMonth");
      String day = rec.getValue("BirthDay");
      // A birthday is written only when year, month and day are all present, joined with hyphens
      // exactly as stored, without padding.
      if ((year != null) && (month != null) && (day != null)) {
        String birthday = year+"-"+month+"-"+day;
        cb.setVal("BDAY",new String[]{},null,new String[]{birthday});
      }

      String email1 = rec.getValue("PrimaryEmail");
      cb.setVal("EMAIL",new String[]{"PREF"},null,new String[]{email1});

      String email2 = rec.getValue("SecondEmail");
      cb.setVal("EMAIL",new String[]{},null,new String[]{email2});

      String homeurl = rec.getValue("WebPage1");
      String workurl = rec.getValue("WebPage2");
      // Both web pages go into one property, WebPage1 first.
      cb.setVal("X-BLOOMBA-WEB",new String[]{},null,new String[]{homeurl,workurl});

      cb.setVal("NICKNAME",new String[]{},null,new String[]{rec.getValue("NickName")});
    } else if (rec.getType().equals("81")) {
      cb.setVal("X-BLOOMBA-CONTACTTYPE",null,null,new String[]{"LIST"});
      cb.setVal("NICKNAME",null,null,new String[]{rec.getValue("ListNickName"),rec.getValue("ListName")});
      cb.setVal("NOTE",new String[]{},null,new String[]{rec.getValue("ListDescription")});
      // The List object is cast directly, so it must be a String array or null.
      cb.setVal("X-BLOOMBA-DL",null,null,(String[])rec.getObject("List"));
    }
    Contact c = cb.getContact();
    SaveContactImporter.writeDoc(out,c);
  }

  // Decodes "$XX" hex escapes; a backslash makes the next character literal.
  private static String normalizeMulti(String s) {
    // ContactBuilder.normalize runs first, then a three-state scan: in START and NORMAL a dollar
    // sign decodes the next two characters as hex, a backslash switches to ESCAPE without being
    // copied, and ESCAPE copies the next character as is; for example "$41" becomes "A".
    StringBuffer buf = new StringBuffer();
    s = ContactBuilder.normalize(s);
    final int START=0;
    final int NORMAL=1;
    final int ESCAPE=2;
    int state = START;
    for (int i=0; i<s.length(); i++) {
      char ch = s.charAt(i);
      switch(ch) {
        case '$':
          if ((state==START) || (state==NORMAL)) {
            // The two characters after a dollar sign are always skipped, so a dollar sign near the
            // end with fewer than two characters after it is dropped together with them.
            if ((i+2)<s.length()) {
              byte ch1 = (byte)s.charAt(i+1);
              byte ch2 = (byte)s.charAt(i+2);
              int c = fromHex(ch1,ch2);
              buf.append((char)c);
            }
            i = i+2;
            state = NORMAL;
            break;
          } else if (state==ESCAPE) {
            buf.append(ch);
            state = NORMAL;
            break;
          }
        case '\\':
          if ((state==START) || (state==NORMAL)) {
            state = ESCAPE;
            break;
          } else if (state==ESCAPE) {
            buf.append(ch);
            state = NORMAL;
            break;
          }
        default:
          buf.append(ch);
          state = NORMAL;
          break;
      }
    }
    return buf.toString();
  }

  /**
   * Digits subtract 0x30 and lowercase a to f subtract 0x57; everything else subtracts 0x37, which
   * maps A to F onto 10 to 15.
   */
  private static int fromHex(byte ch) {
    int sub = 0x37;
    if ((ch >= 0x30) && (ch <= 0x39)) {sub = 0x30;}
    if ((ch >= 0x61) && (ch <= 0x66)) {sub = 0x57;}
    return ch - sub;
  }

  private static int fromHex(byte ch1, byte ch2) {
    // High digit shifted left by four plus low digit: '4' and '1' give 4*16+1 = 65.
    return (fromHex(ch1)<<4) + fromHex(ch2);
  }

}
