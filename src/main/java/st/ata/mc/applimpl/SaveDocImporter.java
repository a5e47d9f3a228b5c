/*
 * Builds one MIME message from a nested AList document and writes it to the output stream supplied
 * by ImporterBase. The constructor calls writeDoc, which recurses through "Subparts" and copies
 * each leaf part's body from the file named by "BodyName". At top level, writeDoc also rewrites
 * the headers. writeDoc records every body file it copies in mFiles, and the constructor deletes
 * those files afterwards unless told not to. Finally, the constructor queues an entry tagged as
 * coming from "save" and closes the base importer.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.ImporterBase;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

public class SaveDocImporter extends ImporterBase
{
//
// Data Members
//

   private static final Logger LOGGER =
      Logger.getLogger(SaveDocImporter.class.getName());
   /**
    * Body files copied into the message, in write order; writeDoc adds each file only after its
    * input stream closes without error, and the constructor deletes them.
    */
   private Vector mFiles;
   private static final String DONT_DELETE = "dont-delete";
   /**
    * Used for the Date header when the top-level part has none; Locale.US keeps day and month
    * names in English whatever the default locale is.
    */
   private static SimpleDateFormat mFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
   private static String DATE = "Date";
   private static String X_MAILER = "X-Mailer";
   private static String MIME_VERSION = "Mime-Version";
   private static String FROM = "From";

//
// Constructors
//

   public SaveDocImporter(AList doc)
   {
      super(doc);
      try
      {
         mFiles = new Vector();
         OutputStream out = getOutputStream();
         // Level 1 marks the top-level part, the only level whose headers get X-Mailer,
         // Mime-Version, Message-ID and Date added.
         writeDoc(out, doc, 1);
         // The output is closed before the body files are deleted and before the queue entry is
         // added.
         out.close();

         // Files are deleted only when the "dont-delete" entry's type is 0; a file that still
         // cannot be deleted after retrying is logged, and the loop goes on to the rest.
         if (doc.getType(DONT_DELETE) == 0)
         {
            for (int i = 0; i < mFiles.size(); ++i)
            {
               File file = (File)mFiles.elementAt(i);

               boolean deleted = FileUtils.deleteWithRetry(file);
               if (!deleted)
               {
                  LOGGER.warning("Unable to delete savedoc file " + file.getPath());
               }
            }
         }

         AList l = new HashtableAList();
         l.putString("source", "save");
         addToQueue(l);
      }
      catch (IOException e)
      {
         // An IOException from opening or closing the output becomes a MailClientException, so
         // super.close(false) below is reached only on success.
         throw new MailClientException(0, e);
      }
      super.close(false);
   }

//
// Methods
//

   private void writeDoc(OutputStream out, AList doc, int level)
   {
      // Parallel arrays: hvalues[i] is the value for hnames[i].
      String[] hnames = doc.getStringArray("Header-Names");
      String[] hvalues = doc.getStringArray("Header-Values");

      if (level == 1)
      {
         String from = null;
         Vector names = new Vector();
         Vector values = new Vector();
         boolean dateExists = false;
         // Date is matched case-sensitively, but From, X-Mailer and Mime-Version are matched
         // ignoring case; if there are several From headers, the last one is used for the
         // Message-ID.
         for (int i = 0; i < hnames.length; ++i)
         {
            if (hnames[i].equals(DATE))
            {
               dateExists = true;
            }
            else
            if (hnames[i].compareToIgnoreCase(FROM) == 0)
            {
               from = hvalues[i];
            }

            // Incoming X-Mailer and Mime-Version headers are dropped so that only the values
            // appended below are written.
            if (hnames[i].compareToIgnoreCase(X_MAILER) != 0 &&
                hnames[i].compareToIgnoreCase(MIME_VERSION) != 0)
            {
               names.addElement(hnames[i]);
               values.addElement(hvalues[i]);
            }
         }
         // A From value is required, because the Message-ID is built from its address.
         if (from == null)
         {
            throw new MailClientException(1, "From address not specified");
         }
         names.addElement(X_MAILER);
         // Product name and version come from system properties, with the shown literals as
         // defaults.
         values.addElement(System.getProperty("st.ata.mc.productName", "Bloomba") + " " +
                           System.getProperty("st.ata.mc.productVersion", "1.0.0"));
         names.addElement(MIME_VERSION);
         values.addElement("1.0");
         names.addElement("Message-ID");
         values.addElement(getMessageId(from));
         if (!dateExists)
         {
            names.addElement(DATE);
            values.addElement(mFormat.format(new Date()));
         }

         hnames = (String[])names.toArray(new String[names.size()]);
         hvalues = (String[])values.toArray(new String[values.size()]);
      }

      // For a multipart part, each Content-Type header gets a fresh boundary appended, and the
      // last one generated delimits the subparts.
      boolean multipart = doc.getInt("IsMultipart") != 0;
      byte[] boundary = null;
      try
      {
         for (int i = 0; i < hnames.length; ++i)
         {
            String name = hnames[i];
            String value = hvalues[i];

            if (multipart &&
                name.compareToIgnoreCase("Content-Type") == 0)
            {
               // For example, at level 2 this gives a boundary of the form
               // Pachymail_boundary_<millis>_Part_2, and the header value becomes value;
               // boundary="...".
               String b = getUniqueBoundary(level);
               value += "; boundary=\"" + b + "\"";
               boundary = b.getBytes();
            }

            ImporterBase.writeHeader(out, name, value);
         }
         // The empty line that ends the header block.
         out.write(ImporterBase.CRLF);
      }
      catch (IOException e)
      {
         throw new FileWriteException(0, e, "out");
      }

      if (multipart)
      {
         try
         {
            // The boundary is null only when no Content-Type header was seen, which the check
            // rejects.
            X.checkstate(boundary != null, "Multipart message with no Content-type");
            out.write(MULTIPARTBODY);

            AList[] subdocs = doc.getAListArray("Subparts");
            for (int i = 0; i < subdocs.length; ++i)
            {
               // Each subpart is written as CRLF, --boundary, CRLF, then its own headers and body,
               // one level deeper.
               out.write(ImporterBase.CRLF);
               out.write(TWO_DASHES);
               out.write(boundary);
               out.write(ImporterBase.CRLF);
               writeDoc(out, subdocs[i], level+1);
            }
            // The closing delimiter is --boundary-- followed by CRLF.
            out.write(ImporterBase.CRLF);
            out.write(TWO_DASHES);
            out.write(boundary);
            out.write(TWO_DASHES);
            out.write(ImporterBase.CRLF);
         }
         catch (IOException e)
         {
            throw new FileWriteException(0, e, "out");
         }
      }
      else
      {
         // A leaf part's body is copied verbatim from the file named by BodyName.
         File f = new File(doc.getString("BodyName"));
         FileInputStream in;
         try
         {
            in = new FileInputStream(f);
         }
         catch (FileNotFoundException e)
         {
            throw new FileOpenException(0,
                                        e, f.getAbsolutePath());
         }
         try
         {
            IOUtil.copy(in, out);
         }
         catch (RuntimeException e)
         {
            // On a runtime failure, the input is closed quietly so that the original exception is
            // the one rethrown.
            try
            {
               in.close();
            }
            catch (IOException ignored)
            {
            }
            throw e;
         }
         try
         {
            in.close();
         }
         catch (IOException e)
         {
            throw new FileCloseException(0, e, f.getAbsolutePath());
         }
         mFiles.addElement(f);
      }
   }

   private static String getTimeString()
   {
      // A 14-digit local timestamp, used as the first field of the Message-ID.
      return mDateTimeFormat.format(new Date());
   }

   private static String getMessageId(String from)
   {
      EmailAddressParser p = new EmailAddressParser();
      p.reset(new Text(from));
      try
      {
         int random = mRandom.nextInt();
         if (random < 0)
            random = -random;
         // Only the first address parsed from the From value is used.
         EmailAddress address = p.getNext();
         // The result has the form <timestamp.random.localPart@domain>.
         return "<" + getTimeString() + "." + random + "." +
                address.localPart + "@" + address.domain + ">";
      }
      catch (ParseException e)
      {
         throw new MailClientException(1, "Invalid from address");
      }
   }

   private static String getUniqueBoundary(int level)
   {
      // The level is part of the boundary, so nested parts written within the same millisecond
      // still get different boundaries.
      return "Pachymail_boundary_" + 
             new Date().getTime() + "_Part_" + level;
   }

   private static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
   private static Random mRandom = new Random();

   private static final byte[] TWO_DASHES = "--".getBytes();

   /**
    * Preamble text written between the headers and the first boundary.
    */
   private static byte[] MULTIPARTBODY = "\r\n\r\nThis is a multipart message\r\n\r\n".getBytes();   
}
