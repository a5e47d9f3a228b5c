/*
 * Registers one SmtpDriver with ExIm when the class is loaded. It only exports: createImporter
 * always returns null, and createExporter wraps the account, documents and listener in a new
 * SmtpExporter under the name "smtp".
 */
package st.ata.mc.exim.smtp;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * A simple SMTP driver.
 * Wraps ExImDriver for Smtp
 */
public class SmtpDriver extends ExImDriver {

	static {
		ExIm.registerDriver(new SmtpDriver());
	}

	public Importer createImporter(AList accnt, UidDB uiddb,
			ProtocolProgressListener l) {
		return null;
	}

	public Exporter createExporter(AList accnt, AListIterator documents,
			ProtocolProgressListener l) {
		return new SmtpExporter(accnt, documents, l);
	}

	public String getName() {
		return "smtp";
	}
}
