/*
 * Saves one contact as a mail-style document: headers derived from the contact's fields, MIME
 * headers, a blank line, then the contact as vCard. The constructor takes the contact from the
 * request, writes it through writeDoc to the stream ImporterBase provides, queues a request
 * marking the result as a vCard contact, and closes the importer.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SaveContactImporter extends ImporterBase {

  public SaveContactImporter(AList doc) {
    super(doc);

    try {
      OutputStream out = getOutputStream();
      try {
      
        // The request must carry a Contact under the key "contact"; any other object type fails
        // this cast.
        Contact contact = (Contact) doc.getObject("contact");

        writeDoc(out, contact);
      } finally {
        // Closing in finally releases the stream even if writeDoc throws; that unchecked exception
        // then skips the queue entry and the close below.
        out.close();
      }

      // Reached only after a successful write.
      AList l = new HashtableAList();
      l.putString("source", "vcf");
      l.putString("doctype", "contact");
      addToQueue(l);

    } catch (IOException cause) {
      throw new MailClientException(0, cause);
    }
    
    super.close(false);
  }

  public SaveContactImporter(AList doc, ProtocolProgressListener ppl) {
    super(doc);

  }

  /**
   * 
   * Maximum number of bytes per line.
   *  
   */
  private static final int BYTES_PER_LINE = 78;

  /**
   * 
   * Constant sequence of spaces.
   *  
   */
  private static final byte[] SPACES = "        ".getBytes();

  /**
   * Headers follow the order of getAllIndexableHeaders; absent fields and values that are blank
   * after trimming produce no header.
   */
  public static void writeDoc(OutputStream out, Contact contact) {
    final String[] hnames = contact.getAllIndexableHeaders();
    try {
      for (int i = 0; i < hnames.length; i++) {

        final String name = hnames[i];
        if (!contact.containsField(name)) {
          continue;
        }

        if (name.equals("EMAIL") || name.equals("TEL")) {
          writePrefferedItem(name, out, contact);
        } else if (name.equals("N")) {
          writeFormattedName(name, out, contact);
        } else {
          FieldValue[] values = contact.getContactField(name).getFieldValues();
          final String headername = (String) HEADER_MAPPINGS.get(name);
          for (int j = 0; j < values.length; j++) {
            final String value = values[j].getValue().trim();
            if (value.length()>0) {
              writeHeader(out, headername, value);
            }
          }
        }
      }

      // The default headers and the empty line from CRLF end the header block, so the vCard
      // written by saveAsVCF forms the body.
      writeDefaultHeaders(out);
      out.write(CRLF);
      contact.saveAsVCF(out);
    } catch (IOException cause) {
      throw new FileWriteException(0, cause, "out");
    }

  }

  private static void writeFormattedName(final String fname, OutputStream out, Contact contact) throws IOException {
    final String name = (String) HEADER_MAPPINGS.get(fname);
    final String[] nameParts = ContactUtil.getFirstFieldValues(contact, "N");
    
    if (nameParts!=null) {
      String fn = "";
      // Part 1 goes first, then part 0: N parts {"Smith", "Ann"} give "Ann Smith", a lone
      // {"Smith"} gives "Smith", and blank parts write nothing.
      if (nameParts.length>=2) fn += nameParts[1]+" ";
      if (nameParts.length>=1) fn += nameParts[0]+" ";
      fn = fn.trim();
      if (fn.length()>0) {
        writeHeader(out, name, fn);
      }
    }
  }

  private static void writePrefferedItem(final String fname, OutputStream out, Contact contact) throws IOException {
    final FieldValue[] items = contact.getContactField(fname).getFieldValues();
    final String name = (String) HEADER_MAPPINGS.get(fname);
    // Index of the first PREF item, or -1 if none; it is set even when that item has no values, so
    // such an item yields no header at all.
    int idx = -1;
    for (int i = 0; i < items.length; i++) {
      if (!items[i].containsType("PREF"))
        continue;
      idx = i;
      final String[] pref = items[i].getValues();
      if (pref != null && pref.length > 0) {
        writeHeader(out, name, pref[0]);
      }

      break;
    }

    // For items work, home (PREF), mobile the headers come out home, work, mobile; with no PREF
    // item all go out in list order.
    for (int j = 0; j < items.length; j++) {
      final String value = items[j].getValue().trim();
      if (j == idx)
        continue;

      if (value.length()>0) {
        writeHeader(out, name, value);
      }
    }
  }

  private static void writeDefaultHeaders(OutputStream out) throws IOException {
    writeHeader(out, "MIME-Version", "1.0");
    writeHeader(out, "Content-Type", "x-contact/x-vcard");
  }

  /**
   * Maps vCard field names to the header names written before the body; a name not listed maps to
   * null.
   */
  private static final Map HEADER_MAPPINGS = new HashMap();
  static {
    HEADER_MAPPINGS.put("N", "Name-Bloomba-Contact");
    HEADER_MAPPINGS.put("EMAIL", "Email-Bloomba-Contact");
    HEADER_MAPPINGS.put("TEL", "Tel-Bloomba-Contact");
    HEADER_MAPPINGS.put("ORG", "Org-Bloomba-Contact");
    HEADER_MAPPINGS.put("ADR", "Address-Bloomba-Contact");
    HEADER_MAPPINGS.put("NICKNAME", "Nickname-Bloomba-Contact");
    HEADER_MAPPINGS.put("TITLE", "Title-Bloomba-Contact");
    HEADER_MAPPINGS.put("X-BLOOMBA-CONTACTTYPE", "Contacttype-Bloomba-Contact");
  }

}
