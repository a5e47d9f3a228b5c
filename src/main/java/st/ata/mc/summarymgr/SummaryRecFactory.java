/*
 * Creates the summary record subtype either from encoded bytes, by the type byte at the start of
 * the buffer, or from a stored document, by its doctype string. Running past the buffer while
 * decoding becomes DataCorruptionException, and unknown types go to X.fail, yielding null if it
 * returns.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.nio.BufferUnderflowException;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

public class SummaryRecFactory {

   /**
    * Peeks the type byte at text.start without moving it and passes that same position to decode,
    * so the record reads its own type byte; a type byte of 0 also decodes as a message.
    */
   public static SummaryRec newInstance(Text text) {
      int pos  = text.start;
      int type = text.buf[pos];
      try
      {
          switch (type) {
              case 0:
              case SummaryRec.TYPE_MESSAGE:
                 SummaryRecMessage rec = new SummaryRecMessage();
                 rec.decode(text, pos);
                 return rec;
              case SummaryRec.TYPE_CONTACT:
                 SummaryRecContact rec1 = new SummaryRecContact();
                 rec1.decode(text, pos);
                 return rec1;
         
              case SummaryRec.TYPE_RSS:
                 SummaryRecRss rec2 = new SummaryRecRss();
                 rec2.decode(text, pos);
                 return rec2;
              case SummaryRec.TYPE_CALEVENT:
                 SummaryRecCalEvent rec3 = new SummaryRecCalEvent();
                 rec3.decode(text, pos);
                 return rec3;
         
              default:
                 X.fail("Unknown summary record type");
                 return null;
          }
      }
      catch(BufferUnderflowException b)
      {
          throw new DataCorruptionException();
      }
      catch(IndexOutOfBoundsException e)
      {
          throw new DataCorruptionException();
      }
   }
   
   /**
    * Maps the message/rfc822, contact, rss and calendar doctypes to record types; the switch then
    * calls the matching doc constructor, whose IOException propagates.
    */
   public static SummaryRec newInstance(DocPlus doc) throws IOException {
      int type = -1;
      
      if(doc.getDoctype().equals("message/rfc822"))
      {
          type = SummaryRec.TYPE_MESSAGE;
      }
      else if(doc.getDoctype().equals("contact"))
      {
          type = SummaryRec.TYPE_CONTACT;
      }
      else if(doc.getDoctype().equals("rss"))
      {
          type = SummaryRec.TYPE_RSS;
      }
      else if(doc.getDoctype().equals("calendar"))
      {
          type = SummaryRec.TYPE_CALEVENT;
      }
         
      else
      {
         X.fail("Unknown summary record type");
         return null;
      }
      
      switch (type) {
         case SummaryRec.TYPE_MESSAGE:
            return new SummaryRecMessage(doc);
         case SummaryRec.TYPE_CONTACT:
            return new SummaryRecContact(doc);
         case SummaryRec.TYPE_RSS:
             return new SummaryRecRss(doc);
         case SummaryRec.TYPE_CALEVENT:
            return new SummaryRecCalEvent(doc);
         default:
            X.fail("Unknown summary record type");
            return null;
      }
   }
   
   /**
    * Holds only the message and contact formats, in that order.
    */
   public static AList[] getRawSummaryFormats() {
      AList[] formats = new AList[2];
      formats[0] = SummaryRecMessage.getRawSummaryFormat();
      formats[1] = SummaryRecContact.getRawSummaryFormat();
      return formats;
   }
   
}
