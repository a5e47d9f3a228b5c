/*
 * Represents a parsed VCALENDAR component that can return its top-level properties and its first
 * VEVENT, write its raw bytes back out, and store itself in a DocumentStore. save packs this
 * object into an AList and keeps the docid the store returns. main shows the full path: parse an
 * .ics file with CalBuilder, save the result into a repository, then read the stored summary
 * record back and print its fields.
 */
package st.ata.mc.calendar;

import com.classactionpl.PDI.PDIMalformedException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import st.ata.mc.appl.Application;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.applimpl.ApplicationImpl;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.summarymgr.SummaryRecFactory;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public class iCalObj extends CalComponent {
    /**
     * Holds the raw calendar bytes given to setRawData; saveAsiCal writes them unchanged, so
     * setRawData must be called first.
     */
    byte[] mvCal = null;
    /**
     * Set only by the two-argument constructor or by save; the docid stays null until one of them
     * assigns it.
     */
    DocumentStore mDS;
    String mDocid;

    /**
     * Written after the raw bytes so the output ends with a line break.
     */
    protected static final byte[] CRLF = "\r\n".getBytes();

    public iCalObj(String cid) {
        super("VCALENDAR");
    }

    public iCalObj(DocumentStore ds, String docid) {
        super("VCALENDAR");
        mDS = ds;
        mDocid = docid;
    }

    public void setRawData(byte[] vCal) {
        mvCal = vCal;
    }

    public String getPropID() {
        return getTextValue("PRODID");
    }

    public String getCalScale() {
        return getTextValue("CALSCALE");
    }

    public String getVersion() {
        return getTextValue("VERSION");
    }

    public int getPriority() {
        return getIntValue("PRIORITY");
    }

    public void saveAsiCal(OutputStream out) throws IOException {
        out.write(mvCal);
        out.write(CRLF);
    }

    /**
     * Returns only the first VEVENT, cast to CalEvent; any further events are not reachable
     * through this method.
     */
    public CalEvent getCalEvent() {
        return (CalEvent) getFirstComponent("VEVENT");
    }

    /**
     * Tags are read from the store given, and only once a docid is known, so a
     * first save passes none. An existing docid is passed along. The id saveDoc returns is kept,
     * so later saves reuse it.
     */
    public String save(DocumentStore ds) {
        // The map carries the document type, this object itself and, for a re-save, the existing
        // docid.
        AList alist = new HashtableAList();
        alist.putString("doctype", "calendar");
        alist.putObject("calobj", this);
        String[] tags = (mDocid != null) ? ds.getTags(mDocid) : new String[] {};

        if (mDocid != null) {
            alist.putString("docid", mDocid);
        }

        return (mDocid = ds.saveDoc(alist, tags));
    }

    /**
     * Expects a repository path followed by an .ics file path; a failure to open or parse the file
     * prints a message and exits with status 0.
     */
    public static void main(String arg[]) {
        FileInputStream fis = null;
        if (arg.length < 2) {
            System.out.println("UsageiCalObj reppath" + " " + "icsfilepath");
            return;
        }

        try {
            fis = new FileInputStream(arg[1]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(0);
        }

        CalBuilder builder = new CalBuilder();

        try {
            builder.parse(fis);
        } catch (Exception e) {
            if (e instanceof PDIMalformedException) {
                System.out.println("Malformed ics file " + arg[1]);
            } else {
                System.out.println(e.getMessage());
            }
            System.exit(0);
        } finally {
            // The stream is closed whether or not parsing succeeds, and a failing close is
            // ignored.
            try {
                fis.close();
            } catch (IOException e) {
            }
        }

        iCalObj obj = builder.getCalObject();

        // Prints the first event's organizer before the repository is opened.
        CalEvent ev = (CalEvent) obj.getFirstComponent("VEVENT");
        System.out.println(ev.getOrganizer());
        Application impl = new ApplicationImpl();
        impl.startup();

        DocumentStore store = impl.openRepository(arg[0]);

        // The docid from save is used to fetch the summary the store built for this calendar; its
        // fields are printed below.
        String docid = obj.save(store);

        Text t = store.getRawSummary(docid);

        SummaryRec rec = SummaryRecFactory.newInstance(t);
        AList info = rec.getAList();

        String v = info.getString("Uid");
        System.out.println("Uid -->" + v);

        v = info.getString("Rid");
        System.out.println(v);

        v = info.getString("Sequence");
        System.out.println("Sequence-->" + v);

        v = info.getString("Summary");
        System.out.println("Summary-->" + v);

        v = info.getString("Organizer");
        System.out.println("Organizer-->" + v);

        long l = info.getLong("StartDate");
        System.out.println("StartDate-->" + l);

        l = info.getLong("EndDate");
        System.out.println("EndDate-->" + l);

        v = info.getString("Transperancy");
        System.out.println("Transperance-->" + v);

        v = info.getString("RRule");
        System.out.println("RRule-->" + v);

        l = info.getLong("DateStamp");
        System.out.println("DateStamp-->" + l);

    }
}
