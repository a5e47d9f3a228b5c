/*
 * Imports a desktop mail store into the client: account and SMTP settings from a preferences file,
 * address-book entries as contact documents, and the .mbx mailboxes under a main folder as message
 * documents. run drives the whole job on one thread. It sends settings and folder announcements
 * through the ProtocolProgressListener's interact. For each mailbox it then builds a sorted
 * offset/length list from the .toc index, or by scanning the mailbox for separator lines, and
 * streams each message's rewritten headers and MIME body into the queue's output stream, followed
 * by its tag metadata through addToQueue. The per-folder fields mIsOut, mTags and mDraftTags are
 * set by getOffsetLengthMap and checkDisplayFolder and must be in place before processMbox and
 * writeDoc read them, and cancel interrupts the running thread.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.BoundedInputStream;
import st.ata.io.DelimitedInputStream;
import st.ata.io.IOUtil;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.doc.DocConstants;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.MboxFilenameGenerator;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/**
* Eudora importer.
* Imports accounts, contacts and mail from Eudora.
*/
public class EudoraImporter
	extends ImporterBase
	implements Importer
{
	private static final Logger LOGGER =
		Logger.getLogger(EudoraImporter.class.getName());

	/**
	 * Reads the three settings whose names getParameters advertises, and checks that the prefs
	 * file and main folder exist before the listener is kept.
	 */
	EudoraImporter(AList settings, ProtocolProgressListener ppl)
	{
		super(settings);
		mPrefsFile = new File(settings.getString("Prefs-Filename"));
		mRootFolderName = settings.getString("Root-Folder");
		mEudoraDirectory = new File(settings.getString("MainFolder-Path"));
		X.checkargs(mPrefsFile.exists());
		X.checkargs(mEudoraDirectory.exists());
		mPPL = ppl;
	}

	/**
	 * Describes the three inputs the constructor reads, each as a list with a name, a label and an
	 * input type ("file", "directory" or "text"), so a caller can build a form for them.
	 */
	public AList[] getParameters()
	{
		String[][] params = new String[][]
			{
				{"Prefs-Filename",
				"Eudora.int filename or equivalent", "file", null},
				{"MainFolder-Path",
				"Eudora folder or equivalent", "directory", null },
				{"Root-Folder",
				"Root folder", "text", null}
			};
		AList[] p = new HashtableAList[params.length];
		for(int i = 0; i < p.length; i++)
		{
			AList l = new HashtableAList();
			l.putString("name", params[i][0]);
			l.putString("label", params[i][1]);
			l.putString("type", params[i][2]);
			// A default is added only when the table entry gives one; none of the three entries
			// here do, so no "default" key is written.
			if(params[i][3] != null)
				l.putString("default", params[i][3]);
			p[i] = l;
		}
		return p;
	}

	/**
	 * Loads address-book files and turns each record into a contact document. The candidates are
	 * the .txt files of the Nickname subfolder plus NNdbase.txt in the main folder, which is
	 * placed first when present.
	 */
	private void runImportContacts()
	{
		File addrDir = new File(mEudoraDirectory, "Nickname");
		// listFiles returns null when Nickname is missing or is not a directory, and the null
		// checks below handle that case.
		File[] addr = addrDir.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".txt");
			}
		});
		// Example: with a.txt and b.txt in Nickname and an existing NNdbase.txt, the files are
		// read in the order NNdbase.txt, a.txt, b.txt.
		File nn = new File(mEudoraDirectory, "NNdbase.txt");
		if(nn.exists()) {
			if(addr != null) {
				File[] addrList = new File[addr.length + 1];
				addrList[0] = nn;
				System.arraycopy(addr, 0, addrList, 1, addr.length);
				addr = addrList;
			} else {
				addr = new File[] { nn };
			}
		}
		if(addr == null)
			return;
		// A file that fails with IOException is logged and reported as a minor problem, and the
		// loop moves on to the next file.
		for(int i = 0; i < addr.length; i++)
		{
			try
			{
				EudoraAddressParser parser = new EudoraAddressParser(addr[i]);
				Map records = parser.parse();
				Iterator iter = records.keySet().iterator();
				while(iter.hasNext())
				{
					EudoraAddressParser.Record record =
						(EudoraAddressParser.Record) records.get( iter.next() );
					writeContact(record);
				}
			}
			catch(IOException e)
			{
				LOGGER.log(Level.WARNING,
					"Could not import contacts from " + addr[i], e);
				mPPL.reportMinorProblem("Could not import contacts from " + addr[i], null);
			}
		}
	}
	/**
	 * Maps one parsed address record onto vCard-style properties: name parts, home and work
	 * addresses, phones, faxes, mobiles and web pages, each e-mail alias, the extra phone, e-mail
	 * and web values split by EudoraAddressParser.tokenize, nickname, title, organization and
	 * note. The finished contact is written to the queue stream first and its metadata list is
	 * queued after it, the same write-then-addToQueue order that processMbox uses for messages.
	 */
	private void writeContact(EudoraAddressParser.Record rec)
		throws IOException
	{
		ContactBuilder builder = new ContactBuilder();
		builder.setVal(
			"X-BLOOMBA-CONTACTTYPE",
			null,
			null,
			new String[] { "CARD" });
		builder.setName(
			rec.last,
			rec.first,
			null,
			null,
			null);
		builder.setVal(
			"FN",
			new String[] { },
			null,
			new String[] { rec.name });
		builder.setAddress(
			new String[] { "HOME", "QUOTED-PRINTABLE" },
			null,
			null,
			rec.address,
			rec.city,
			rec.state,
			rec.zip,
			rec.country);

		builder.setAddress(
			new String[] { "WORK", "QUOTED-PRINTABLE" },
			null,
			null,
			rec.address2,
			rec.city2,
			rec.state2,
			rec.zip2,
			rec.country2);
		builder.setVal(
			"TEL",
			new String[] { "WORK" },
			null,
			new String[] { rec.phone2 });
		builder.setVal(
			"TEL",
			new String[] { "HOME" },
			null,
			new String[] { rec.phone });
		builder.setVal(
			"TEL",
			new String[] { "HOME", "FAX" },
			null,
			new String[] { rec.fax });
		builder.setVal(
			"TEL",
			new String[] { "WORK", "FAX" },
			null,
			new String[] { rec.fax2 });
		builder.setVal(
			"TEL",
			new String[] { "HOME", "CELL" },
			null,
			new String[] { rec.mobile });
		builder.setVal(
			"TEL",
			new String[] { "WORK", "CELL" },
			null,
			new String[] { rec.mobile2 });
		builder.setVal(
			"URL",
			new String[] { "PREF", "HOME" },
			null,
			new String[] { rec.web });
		builder.setVal(
			"URL",
			new String[] { "PREF", "WORK" },
			null,
			new String[] { rec.web2 });
		// One EMAIL property is added per entry of aliasList; a null list adds none.
		setMultipleVal(builder, "EMAIL", null, null, rec.aliasList);
		// The same map tags all three "other" lists below (phone, e-mail and web) with a custom
		// TYPE parameter instead of a known type.
		Map map = new HashMap();
		map.put("TYPE", "X-BLOOMBA-OTHER");
		setMultipleVal(
			builder,
			"TEL",
			null,
			map,
			EudoraAddressParser.tokenize(rec.otherphone));
		setMultipleVal(
			builder,
			"EMAIL",
			null,
			map,
			EudoraAddressParser.tokenize(rec.otheremail));
		setMultipleVal(
			builder,
			"URL",
			null,
			map,
			EudoraAddressParser.tokenize(rec.otherweb));
		builder.setVal(
			"NICKNAME",
			new String[] {},
			null,
			new String[] { rec.alias });
		builder.setVal(
			"TITLE",
			new String[] { },
			null,
			new String[] { rec.title });
		// ORG gets two components: the company and an empty second one.
		builder.setVal(
			"ORG",
			new String[] { },
			null,
			new String[] {
				rec.company,
				""
				});
		builder.setVal(
			"NOTE",
			new String[] { "QUOTED-PRINTABLE" },
			null,
			new String[] { rec.note });
		Contact contact = builder.getContact();

		OutputStream out = getOutputStream();
		SaveContactImporter.writeDoc(out, contact);
		HashtableAList l = new HashtableAList();
		l.putString("source", "netscape");
		l.putString("doctype", "contact");
		addToQueue(l);
	}

	/**
	 * Adds one property per value with the same type parameters, so three values give three
	 * separate entries; a null array adds nothing.
	 */
	private static void setMultipleVal(
		ContactBuilder builder,
		String name,
		String[] knowntypes, Map unknowntypes,
		String[] vals)
	{
		if(vals == null)
			return;
		for(int i = 0; i < vals.length; i++)
		{
			builder.setVal(
				name,
				knowntypes,
				unknowntypes,
				new String[] { vals[i] });
		}
	}

	/**
	 * Sends each named SMTP server and each POP3 account from the prefs parser to the listener as
	 * an interact request. Servers whose info has a null name are skipped. Account scanning stops
	 * at the first empty account name, skips accounts the parser cannot resolve or that lack a
	 * host, and ignores every type except "pop3". A RuntimeException from one account is logged,
	 * so the remaining accounts are still tried.
	 */
	private void runImportAccounts(EudoraPrefsParser parser )
		throws InterruptedException
	{
		String[] smtpServers = parser.getSmtpServers();
		if(smtpServers != null)
		{
			for(int i = 0; i < smtpServers.length; i++)
			{
				SmtpServer s = parser.getSmtpServerInfo(smtpServers[i]);
				if(!(s.name == null))
				{
					AList l = new HashtableAList();
					l.putString("type", "smtp-server");
					l.putString("name", s.name);
					l.putInt("is-default", (s.isDefault) ? 1 : 0);
					l.putInt("smtp-port", s.port);
					mPPL.interact(l);
				}
			}
		}

		String[] accounts = parser.getAccounts();
		int[] vals = new int[2];
		if (accounts != null)
		{
			for(int i = 0; i < accounts.length; i++)
			{
				if (accounts[i].equals(""))
				{
					//an empty account name ends the import of accounts
					break;
				}
				try
				{
					Account a = parser.getAccountInfo(accounts[i]);
					//an unknown account or one without a host is skipped
					if ((a == null) || (a.hostname == null) ||
					a.hostname.equals(""))
					{
						continue;
					}
					if((a.type != null) &&
						 (a.type.equals("pop3")))
					{
						{
							if ((a.name != null) && (a.hostname != null))
							{
								AList l = new HashtableAList();
								l.putString("type", "account");
								l.putString("pop-server", a.hostname);
								// The reply-to address, when set, doubles as the account's name;
								// otherwise the account name is used.
								l.putString("name", (a.replyTo != null) ? a.replyTo : a.name);
								l.putString("pop-id", a.username);
								l.putInt("pop-port", a.port);
								// "delete" is the inverse of leave-on-server: leaveOnServer true
								// gives 0, and false gives 1.
								l.putInt("delete", (a.leaveOnServer) ? 0 : 1);
								l.putString("display-name", (a.displayName != null) ? a.displayName : "");
								l.putString("organization", (a.organization != null) ? a.organization : "");
								l.putString("reply-to", (a.replyTo != null) ? a.replyTo : "");
								l.putInt("check-interval", a.checkInterval);
								l.putInt("check-at-startup", (a.checkAtStartup) ? 1 : 0);
								mPPL.interact(l);
							}
						}
					}
				}
				catch(RuntimeException re)
				{
					//continue trying to import if one account fails
					LOGGER.throwing(
						"EudoraImporter",
						"importSettings",
						re);
					//dont bubble up
				}
			}
		}
	}

	/**
	 * Runs the import. Account and contact import come first, when enabled. Two passes over the
	 * mailbox files follow: the first totals their sizes for checkSize and the progress bar, and
	 * the second announces folders and collects the mailboxes to import. processMbox then runs for
	 * each collected mailbox until the import is cancelled. The method ends by closing the queue,
	 * waiting for the consumer and reporting done, cancelled or failed.
	 */
	public void run()
	{
		LOGGER.info("Starting Eudora import");
		mThread = Thread.currentThread();
		// The match ignores case, so "IN.MBX" and "Work.FOL" are accepted.
		FilenameFilter euFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				name = name.toLowerCase();
				return name.endsWith(".mbx") || name.endsWith(".fol");
			}
		};
		try
		{
			// A total of -1 marks both counters as unknown until the byte total is computed below.
			mPPL.reportMajorStep("Importing messages", 2,
				new String[] {"Bytes", "Messages"},
				new int[] {0, 0}, new int[] {-1, -1});

			if(importAccounts())
				runImportAccounts( new EudoraPrefsParser(mPrefsFile) );
			if(importContacts())
				runImportContacts();
			// The first pass only sums file lengths, and it leaves out files whose names end in
			// "Trash.mbx".
			int totalBytes = 0;
			MboxFilenameGenerator g =
				new MboxFilenameGenerator(mEudoraDirectory,
					".fol", euFilter, mPPL);
			int[] vals = new int[2];
			File file;
			while((file = g.next()) != null)
				if(!file.getName().endsWith("Trash.mbx"))
					totalBytes += (int) file.length();
			// When checkSize rejects the total, the method returns before any folder is announced
			// or any message is read.
			if(!checkSize(totalBytes, mPPL))
				return;

			mPPL.reportMajorStep("Importing messages", 2,
				new String[] {"Bytes", "Messages"},
				new int[] {0, 0}, new int[] {totalBytes, -1});
			// A fresh generator is needed because the first pass used up the previous one.
			g = new MboxFilenameGenerator(mEudoraDirectory,
					".fol", euFilter, mPPL);
			ArrayList foldernames = new ArrayList();
			ArrayList mboxfiles = new ArrayList();
			File f;
			while((f = g.next()) != null)
			{
				String p = g.getRelativePath();
				// Names come from the relative path: "In.mbx" becomes "In" and a directory
				// "Work.fol" becomes "Work". Other plain files are skipped, and the walk ends when
				// the generator hands back the main folder object itself.
				if(!p.endsWith(".mbx"))
				{
					if(!f.isDirectory())
						continue;
					else
					{
						//stop at eudora's root folder
						if(f == mEudoraDirectory)
							break;
						if(p.endsWith(".fol"))
							p = p.substring(0, p.lastIndexOf(".fol"));
					}
				}
				else
					p = p.substring(0, p.indexOf(".mbx"));
				String fname;
				// With root folder "<top>", "In" becomes "<top>/In", which checkDisplayFolder then
				// maps to "<top>/Inbox". An empty root name leaves the path without a prefix.
				if (mRootFolderName.length() > 0)
				{
					fname = mRootFolderName + "/" + p;
				}
				else
				{
					fname = p;
				}

				// A mailbox is announced with its .toc when one exists, so the folder's in, out or
				// trash kind can be read from it. The TocFile is closed even if the announcement
				// throws.
				if(!f.isDirectory())
				{
					TocFile toc = null;
					File tf = getTocFileName(f);
					String newFname = null;
					if (tf.exists())
					{
						toc = new TocFile(tf);
						try
						{
							newFname = checkDisplayFolder(fname, toc);
						}
						finally
						{
							toc.close();
						}
					}
					else
					{
						newFname = checkDisplayFolder(fname, null);
					}
					// A null name means the .toc marked the mailbox as trash, so it is neither
					// kept for import nor added to the lists.
					if (newFname != null)
					{
						foldernames.add(newFname);
						mboxfiles.add(f);
					}
				}
				else
				{
					// Directories are announced as folders so that the hierarchy exists, but they
					// have no messages and the returned name is not kept.
					checkDisplayFolder(fname, null);
				}
			}
			// Tells the listener that all folders have been announced, before any message is sent.
			AList l = new HashtableAList();
			l.putString("type", "folderscomplete");
			l.putString("client-name", "Eudora");
			l.putString("name", "");
			l.putString("display-type", "");
			l.putString("refresh", "");
			l.putString("client-name" ,"eudora");
			mPPL.interact(l);
			// foldernames and mboxfiles are parallel lists, so entry i of one belongs to entry i
			// of the other. Cancellation is checked before each mailbox.
			if ( importMessages() )
			{
				for (int i=0; !isCancelled() && i < foldernames.size(); i++)
				{
					processMbox( (String)foldernames.get(i),
						(File) mboxfiles.get(i),
						vals);
				}
			}

			// close is told whether the run was cancelled. If waitUntilDone returns false, the
			// consumer did not take every queued document, and that is reported as a failure
			// instead of done.
			close(isCancelled());
			if (! waitUntilDone())
			{
				mPPL.failed("Consumer did not consume all messages");
				return;
			}
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("No accounts");
			}
			if(isCancelled())
			{
				mPPL.cancelled();
			}
			else
			{
				mPPL.done();
			}
		}
		catch(InterruptedException ie)
		{
			// cancel interrupts this thread, so an interrupt while blocked lands here and is
			// reported as a cancellation.
			LOGGER.log(Level.INFO, "Eudora importer thread interrupted", ie);
			mPPL.cancelled();
			close(true);
		}
		catch(MailClientException mce)
		{
			// Queued work is closed before reporting. ED_CONTINUE is reported as a cancellation
			// and any other disposition as fatal; in both cases the exception is rethrown to the
			// caller of run.
			close(true);
			if(mce.getDisposition() == MailClientException.ED_CONTINUE)
			{
				LOGGER.log(Level.INFO,
					"Eudora importer thread got ED_CONTINUE mce", mce);
				mPPL.cancelled();
				close(true);
			}
			else
			{
				LOGGER.log(Level.SEVERE,
					"Eudora importer thread got mce", mce);
				mPPL.reportFatalError(mce);
			}
			throw mce;
		}
		catch(RuntimeException re)
		{
			LOGGER.log(Level.SEVERE, "Eudora importer thread crashed", re);
			close(true);
			mPPL.reportFatalError(re);
		}
		catch(IOException ioe)
		{
			// IOException is wrapped in FileWriteException and thrown, so the completion message
			// below is not logged.
			throw new FileWriteException(0, ioe, "Eudora importer");
		}

		LOGGER.info("Eudora import completed");
	}

	/**
	 * Builds offset/length records by scanning the mailbox itself. A line counts as a message
	 * separator only if it has exactly the length of the sample separator, starts with the
	 * separator prefix and the rest parses as a date. Each separator closes the record for the
	 * bytes since the previous separator. Example: a separator at 0, body lines up to byte 100, a
	 * separator at 100 and body lines up to 180 give the records (0,100) and (100,80).
	 */
	private ArrayList getOffsetLengthMapFromMbox(String fname, File file) throws IOException
	{
		System.out.println("getting " + fname + ".toc file from mbox");
		//without a toc file the mailbox is not treated as outgoing
		setIsOutFromToc(null);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try
		{
		DelimitedInputStream dis = new DelimitedInputStream(bis);
		ArrayList tm = new ArrayList();
		TocRecord prop;
		int offset = 0;
		int prev_offset = 0;
		int prev_length = 0;
		Text text;
		System.out.println("getting offset/length form mbox"+fname);
		while((text = dis.readLine()) != null)
		{
			// offset is the end of the latest line read, so when a separator is found it still
			// holds the separator's own start.
			if(!(text.length()==EUDORA_DELIM_LENGTH && text.matchPrefix(text,EUDORA_DELIM_PREFIX)))
			{
					offset = (int)dis.getCurrentOffset();
					continue;
			}

			// Moves the Text start past the prefix so that only the date part is parsed.
			text.start+=EUDORA_DELIM_PREFIX.length();
			String dateStr = text.toString();
			ParsePosition posn = new ParsePosition(0);
			Date parsed  = null;
			try
			{
				parsed  = (EUDORA_DELIM_DATE_FORMAT.parse(dateStr));

				if(parsed == null){
					offset = (int)dis.getCurrentOffset();
					continue;
				}
			}
			catch (ParseException pe)
			{
				offset = (int)dis.getCurrentOffset();
				continue;
			}
			// A zero length, as for a separator at the very start of the file, produces no record.
			prev_length = offset - prev_offset;
			if (prev_length > 0)
			{
				prop = new TocRecord(prev_offset, prev_length);
				tm.add(prop);
			}
			prev_offset = offset;
		}
		// The last message has no separator after it, so it runs from the last separator to the
		// end of the last line read.
		if(prev_offset < offset)
		{
			prev_length = offset - prev_offset;
			prop = new TocRecord(prev_offset, prev_length);
			tm.add(prop);
		}
		return tm;
		}
		finally
		{
			bis.close();
		}
	}

	/**
	 * Replaces the last four characters of the absolute path with ".toc": "/mail/In.mbx" gives
	 * "/mail/In.toc". The mailbox name is assumed to end in a four-character extension such as
	 * ".mbx".
	 */
	private File getTocFileName(File mboxfile)
	{
			String fpath = mboxfile.getAbsolutePath();
			String tocfname = fpath.substring(0, fpath.length() - 4) + ".toc";
			return new File(tocfname);
	}

	/**
	 * Returns the mailbox's message records sorted by offset, and sets the tags for this folder.
	 * Ordinary messages get the folder tag "$F_<name>" and unsent ones a drafts tag pair; no tags
	 * are set when folders are not imported. A .toc that TocFile.checkTocFile reports as bad is
	 * passed to checkBadTocContinue, whose "BEST EFFORT" answer falls back to scanning the
	 * mailbox. A readable .toc also sets mIsOut, and an outgoing folder adds the "sent" tag.
	 */
	private ArrayList getOffsetLengthMap(String fname, File file)
	throws IOException
	{
		File tf = getTocFileName(file);
		if (importFolders())
		{
			mTags = new String[] { "$F_" + fname };
			// Under the "<top>" root, drafts get the Drafts folder tag; under any other root they
			// keep this folder's tag.
			if(mRootFolderName.equals("<top>"))
			{
				mDraftTags = new String[] { "$F_" + "Drafts", "drafts" };
			}
			else
			{
				mDraftTags = new String[] { "$F_" + fname, "drafts" };
			}
		}
		else
		{
			mTags = new String[0];
			mDraftTags = new String[0];
		}
		String symptom = TocFile.checkTocFile(tf);
		if (symptom != null)
		{
			String resolution = checkBadTocContinue(fname, symptom);
			if (resolution.equals("SKIP"))
			{
				return null;
			}
			else if (resolution.equals("BEST EFFORT"))
			{
				return getOffsetLengthMapFromMbox(fname,file);
			}
			else
			{
				throw new RuntimeException(fname +
					".toc missing.  Please go back to Eudora and do compact");
			}
		}
		ArrayList tocList = new ArrayList();
		TocFile toc = null;
		try
		{
			toc = new TocFile(tf);
			setIsOutFromToc(toc);
			if(importFolders() && mIsOut)
			{
				mTags = new String[] { "sent", "$F_" + fname };
			}
			TocRecord record;
			// Keying by offset puts the records in file order, which processMbox needs because it
			// only skips forward through the mailbox. When two records share an offset, only the
			// later one is kept.
			TreeMap tocMap = new TreeMap();
			while ( (record = toc.next()) != null)
			{
				tocMap.put(new Integer(record.getOffset()), record);
			}
			Iterator it = tocMap.keySet().iterator();
			while (it.hasNext())
			{
				Integer key = (Integer) it.next();
				TocRecord prop = (TocRecord) tocMap.get(key);
				tocList.add(prop);
			}
			return tocList;
		}
		finally
		{
			if(toc != null)
				toc.close();
		}
	}

	/*
		Announces the folder to the other side and returns the name it
		is stored under, or null for the trash folder.
		In and Out are mapped to Inbox and Sent Items.
	*/
	private String checkDisplayFolder(String fname, TocFile toc)
	throws InterruptedException
	{
		// Also sets mIsOut and the folder's tags. The display type is "default" for an in mailbox,
		// "sent" for an out mailbox and "mixed" otherwise, including when no .toc is given.
		AList l = new HashtableAList();
		String refresh = "yes";
		String dt = "mixed";
		if(toc != null)
		{
			mIsOut = toc.isOut();
			if(toc.isTrash())
			{
				return null;
			}
			else if(toc.isIn())
				dt = "default";
			else if(toc.isOut())
				dt = "sent";
		}
		else
		{
			mIsOut = false;
		}
		// Only the exact names "<top>/In" and "<top>/Out" are renamed, and these two get refresh
		// "no"; every other folder gets "yes".
		if(fname.equals("<top>/In"))
		{
			fname = "<top>/Inbox";
			refresh = "no";
		}
		else if(fname.equals("<top>/Out"))
		{
			fname = "<top>/Sent Items";
			refresh = "no";
		}
		else
		{
			refresh = "yes";
		}
		l.putString("type", "folder");
		l.putString("name", fname);
		l.putString("display-type", dt);
		l.putString("refresh", refresh);
		l.putString("client-name" ,"Eudora");
		if (LOGGER.isLoggable(Level.FINER))
		{
			LOGGER.finer("add folder tag:" + fname);
		}
	  //the other side returns the folder name to use
		if(importFolders())
		{
			// When folders are not imported, the request is never sent and the locally built name
			// is used as it is.
			l = mPPL.interact(l);
		}
		assert l != null;
		// The folder tag is built from the name the listener returns, so the listener can rename
		// the folder.
		fname = l.getString("name");
		String ftag = "$F_" + fname;
		// An outgoing folder is tagged "sent", plus its folder tag when folders are imported. With
		// no .toc, the folder is treated as not outgoing.
		if(toc != null)
		{
			mIsOut = toc.isOut();
			if(toc.isTrash())
				mTags = new String[] { "$F_Deleted" };
			else if(toc.isOut())
			{
				if(importFolders())
				{
					mTags = new String[] {"sent", ftag };
				}
				else
				{
					mTags = new String[] {"sent"};
				}
				dt = "sent";
			}
			else if(toc.isIn())
				dt = "default";
		}
		else
		{
			mIsOut = false;
		}
		return fname;
	}

	private void setIsOutFromToc(TocFile toc)
	{
		if(toc != null)
			mIsOut = toc.isOut();
		else
			mIsOut = false;
	}

	/* handle bad toc files */
	private String checkBadTocContinue(String fname , String symptom)
	{
		// Always answers "BEST EFFORT", so getOffsetLengthMap rebuilds the records by scanning the
		// mailbox.
		return "BEST EFFORT";
	}

	/**
	 * Imports the messages of one mailbox, visiting the records from getOffsetLengthMap in offset
	 * order. For each record, the stream skips forward to the record's start, a reader limited to
	 * the record's length parses the headers, writeDoc writes the MIME body, and then the
	 * message's tag list is queued. Messages larger than MAX_MSG_SZ are skipped with a warning.
	 * vals[0] counts bytes passed and vals[1] counts messages imported, and both are reported
	 * after each message. Returns false when no record list is produced or the import is cancelled
	 * part way.
	 */
	private boolean processMbox(String fname, File file, int[] vals)
	throws IOException
	{
		if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine("Importing: " + file.getAbsolutePath());
		}
		ArrayList tocList = getOffsetLengthMap(fname, file);
		if (tocList == null)
			return false;
		FileInputStream in = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(in);
		try
		{
			// getOffsetLengthMap must run first, because it sets mIsOut, which the header reader
			// and writeDoc use.
			EudoraHeaderReader msg = new EudoraHeaderReader(mIsOut);
			AList l;
			AList doc;
			OutputStream qout = getOutputStream();

			int prevEnd = 0;
			int offset;
			int len = 0;
			// Holds the same tags as mTags plus "$status_unread". It is built once per mailbox,
			// since mTags is fixed by this point.
			String[] tagsWithUnread = new String[ mTags.length + 1];
			System.arraycopy(mTags, 0, tagsWithUnread, 0, mTags.length);
			tagsWithUnread[mTags.length] = "$status_unread";
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("processing mbox: "+ fname + Runtime.getRuntime().totalMemory());
			}
			DelimitedInputStream dis=null;
			for(int li = 0; !isCancelled() && li < tocList.size(); li++)
			{
				TocRecord prop = (TocRecord)tocList.get(li);
				offset = prop.getOffset();
				// Bytes between messages still count towards progress. Example: with records
				// (0,100) and (150,50), the first adds 0 and then 100, and the second adds the
				// 50-byte gap, skips it and adds 50, for 200 in all.
				vals[0] += offset - prevEnd;
				skip(bis, offset-prevEnd);

				len = prop.getLength();
				//you can run out of memory if dis is not closed
				//and it is called too many times

				LineInputStream lis;
				if(len <= MAX_MSG_SZ)
				{
					if(isCancelled())
						break;
					//the streams are closed explicitly so that their
					//buffers are released after each message
					try
					{
						// Limiting the reader to len bytes keeps the 4096-byte buffer of the
						// delimited stream from reading into the next message.
						BoundedInputStream bois =
							new BoundedInputStream(bis, len, false);
						//hardcoding buffer size
						dis = new DelimitedInputStream( bois, 4096 );
						doc = msg.writeHeader(dis, qout, len);
						try
						{
							lis = new LineInputStream(dis);
							String contentType = null;
							// Without a Content-Type header, the start of the body is checked for
							// "<html>" to choose between text/html and text/plain.
							if (doc.containsKey("Content-Type") == false)
							{
								contentType = getContentType(lis);
							}
							writeDoc(lis, qout, doc,contentType, 1, prop);
						}
						catch(MailClientException mce)
						{
							// ED_CONTINUE stops this mailbox: the streams and queue are closed,
							// the listener is told "Cancelled" and false is returned. Other
							// dispositions propagate.
							if (mce.getDisposition()
								== MailClientException.ED_CONTINUE)
							{
								LOGGER.info("import cancelled, cleaning up");
								dis.closeAll();
								//cleanup all other resources.
								close(true);
								mPPL.failed("Cancelled");
								return false;
							}
							else
							{
								LOGGER.info("import rethrowing mce="
									+ mce);
								throw mce;
							}
						}
						catch(RuntimeException ce)
						{
							if(LOGGER.isLoggable(Level.FINEST))
							{
								IOUtil.copy(new BoundedInputStream(bis,
									2000, false), System.out);
							}
							// Only a RuntimeException whose message is exactly "CANCELED" gets the
							// same cleanup here; any other is rethrown. The FINEST branch above
							// prints up to 2000 of the following bytes for diagnosis.
							if (ce.getMessage() != null && ce.getMessage().equals("CANCELED"))
							{
								dis.closeAll();
								close(true);
								mPPL.failed( isCancelled() ? "Cancelled" :
										"Internal Error");
							}
							else
							{
								LOGGER.info("import rethrowing mce=" + ce);
								throw ce;
							}
							return false;
						}
						l = new HashtableAList();
						l.putString("source", "eudora");
						// An unread message gets the unread tag list even if it is unsent.
						// Otherwise, unsent messages get the draft tags and all others get the
						// folder's tags.
						String[] tags =
							(prop.mUnread) ? tagsWithUnread :
							(prop.mUnsent) ? mDraftTags : mTags;
						l.putStringArray(
							"tags",
							tags);
						// The folder-only subset of the tags, computed by ExIm.getFolderTags, is
						// stored as well.
						l.putStringArray(
							"tags-for-duplicates",
							ExIm.getFolderTags(tags));
						l.putInt("isImport", 1);
						//skip whatever is left of the message
						while((dis.readLine())!=null)
							dis.readLine();
						// prevEnd must point just past this message so that the next skip
						// distance, offset - prevEnd, is right; the drain above moves the
						// underlying stream to that point.
						prevEnd = offset + len;
						dis.close();
						bois.close();
						vals[1]++;
						vals[0] += len;
						// Queued after the body has been written to qout, in the same order
						// writeContact uses.
						addToQueue(l);
						mPPL.reportMinorStep(vals);
					}
					finally
					{
						if(dis!=null)
						{
							dis.close();
						}
					}
				}
				else
				{
					// A message that is too large is skipped over in full, so the stream stays
					// aligned with the next record's offset.
					skip(bis, len);
					prevEnd = offset + len;
					vals[0] += len;
					String warning;
					warning = "Skipped Message " + li + " from "  + fname +
									  " for being too big (" + len + " bytes)." ;
					if ((fname.indexOf("Netscape") != -1) ||
					 (fname.indexOf("Microsoft") != -1))
					{
						warning += " This message came from Netscape " +
							" or Outlook originally, Eudora may have"+
							" munged it during its import process.";
					}
					LOGGER.warning(warning);
				}
			}
		}
		finally
		{
			bis.close();
		}
		return true;
	}

	/**
	 * Calls skip until target bytes have been passed, since one call may pass fewer; a target of
	 * 5000 can take 4096 and then 904. A target of zero or less skips nothing.
	 */
	private void skip(BufferedInputStream input, long target)
	throws IOException
	{
		long skip = 0;
		//input.skip() can skip less than it is asked to
		//and returns the actual amount skipped
		while(skip < target)
		{
			long amt ;
			amt = input.skip(target-skip);
			// A negative count from skip aborts with a RuntimeException.
			if( amt < 0)
				throw new RuntimeException("Can't Skip that much");
			skip += amt;
		}
	}
	/**
	* Writes the Content-Type, Content-Disposition and
	* Content-Transfer-Encoding headers found in doc.
	*/
	public static void writeHeaders(
		OutputStream out, AList doc)
		throws IOException
	{
		// Writes the headers in a fixed order (type, disposition, transfer encoding), each only
		// when present.
		if(doc.containsKey(CONTENT_TYPE))
		{
			String val = doc.getString(CONTENT_TYPE);
			writeHeader(out, CONTENT_TYPE, val);
		}
		if(doc.containsKey(CONTENT_DISPOSITION))
		{
			String val = doc.getString(CONTENT_DISPOSITION);
			writeHeader(out, CONTENT_DISPOSITION, val);
		}
		if(doc.containsKey(CONTENT_TRANSFER_ENCODING))
		{
			String val = doc.getString(CONTENT_TRANSFER_ENCODING);
			writeHeader(out, CONTENT_TRANSFER_ENCODING, val);
		}
	}

	/**
	 * Writes one MIME entity: its content headers, extra headers for an outgoing message at the
	 * top level, the blank line, and then the body. In a multipart entity, writeMP writes the text
	 * as the first part and collects attachment subparts, and each subpart is then written by a
	 * recursive call one level deeper. An entity with a BodyName has its body copied from that
	 * temporary file, and any other entity is copied by writeNonMP.
	 */
	protected void writeDoc(
		LineInputStream dis, OutputStream out, AList doc,
		String bodyContentType,
		int level, TocRecord toc)
		throws IOException
	{
		// IsMultipart and Boundary are set by EudoraHeaderReader.writeHeader or, for attachment
		// parts, by makeHeaderFromFileName. A missing Content-Type is filled with multipart/mixed
		// and the trimmed boundary, or with the detected body type.
		boolean multipart = doc.getInt("IsMultipart") != 0;
		byte[] boundary = null;
		if(multipart)
		{
			String b = doc.getString("Boundary");
			b = b.trim();
			boundary = b.getBytes();
			if (!doc.containsKey(CONTENT_TYPE))
			{
				doc.putString(CONTENT_TYPE,
					"multipart/mixed;boundary=" + b);
			}
		}
		else
		{
			if (!doc.containsKey(CONTENT_TYPE))
			{
				doc.putString(CONTENT_TYPE, bodyContentType);
			}
		}
		writeHeaders(out, doc);

		// Only the top level of an outgoing message gets X-Priority, taken from the .toc record's
		// priority of 1 to 5 (priority 3 writes "3"). It also gets the Date header when one is
		// known.
		if(mIsOut && level == 1)
		{
			writeHeader(out, X_PRIORITY,
				X_PRIORITY_TYPES[toc.mPriority-1]);
			String date = doc.getString("Date");
			if (date != null)
				writeHeader(out, DATE, date);
		}

		// empty line ending the headers
		out.write(CRLF);

		AList[] subdocs = null;

		// The layout written is: preamble text, opening boundary, the text part from writeMP, a
		// boundary before each subpart, and the closing boundary.
		if(multipart && boundary != null)
		{
			out.write(MULTIPARTBODY);
			writeBoundary(out, boundary, false);
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 1 "+
					Runtime.getRuntime().totalMemory());
			}
			// writeMP must run before Subparts is read, because writeMP is what stores the
			// Subparts list in doc.
			writeMP(dis, out, doc, bodyContentType);
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 2 "+
					Runtime.getRuntime().totalMemory());
			}
			subdocs = doc.getAListArray("Subparts");
			if(mIsOut) System.out.println("subdocs" + subdocs.length);

			for(int i = 0; i < subdocs.length; i++)
			{
				writeBoundary(out, boundary, false);
				writeDoc(dis, out, subdocs[i], null, level + 1, toc);
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 3 "+
					Runtime.getRuntime().totalMemory());
			}
			}
			writeBoundary(out, boundary, true);
		}
		else if(doc.containsKey("BodyName"))
		{
			// The temporary file holds the encoded attachment body, and it is deleted after
			// copying even if the copy fails.
			String tmpname = doc.getString("BodyName");
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 4 " + tmpname +
					Runtime.getRuntime().totalMemory());
			}
			File f = new File(tmpname);
			FileInputStream in = new FileInputStream(f);
			try
			{
				IOUtil.copy(in, out);
			}
			finally
			{
				in.close();
				f.delete();
			}
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 5 "+
					Runtime.getRuntime().totalMemory());
			}
		}
		else
		{
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 6 "+
					Runtime.getRuntime().totalMemory());
			}
			writeNonMP(dis, out);
			if(LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("mbox Runtime memory 7 "+
					Runtime.getRuntime().totalMemory());
			}
		}
	}

	/**
	 * Writes CRLF, "--", the boundary and CRLF, adding "--" after the boundary for the last one.
	 * Boundary "abc" gives "\r\n--abc\r\n", or "\r\n--abc--\r\n" for the last.
	 */
	void writeBoundary(OutputStream out, byte[] boundary, boolean last)
	throws IOException
	{
		out.write(CRLF);
		out.write(TWO_DASHES);
		out.write(boundary);
		if(last)
		{
			out.write(TWO_DASHES);
		}
		out.write(CRLF);
	}

	/*
	Writes the body of a multipart message.
	> Text lines are copied, with a content type written before the first one.
	> Lines like
		Attachment Converted: "Wk2 - Ppt of the day.ppt"
	  become attachment subparts, stored under "Subparts" in the header.
	> "Embedded Content: " lines are dropped.
	*/
	void writeMP(LineInputStream dis, OutputStream out,
					AList header, String bodyContentType) throws IOException
	{
		// Counters track the nesting of flowed and html markup blocks; only the outermost opening
		// and closing lines are dropped, and inner markers are written through as text. While
		// first is true, no text has been written yet, so the part's Content-Type line has not
		// been emitted.
		Text nextLine  = null;
		int insideXFlowedBlock = 0;
		int insideXHtmlBlock = 0;
		ArrayList subparts  = new ArrayList();
		boolean first = true;
		// Leading empty lines are held back and written after the Content-Type header, since an
		// empty line right after the boundary would end the part's headers at once.
		int startingEmptyLines = 0;
		while(!isCancelled() && ((nextLine  = dis.readLine()) != null))
		{
			if (nextLine.equals(XFLOWED)	)
			{
				insideXFlowedBlock++;
				// When no text came before it, opening the outermost flowed block writes the
				// header with the caller's bodyContentType, followed by the held-back empty lines.
				if (insideXFlowedBlock == 1 && insideXHtmlBlock == 0)
				{
					if (first)
					{
						out.write(("Content-Type: " + bodyContentType).getBytes());
						out.write(CRLF);
						out.write(CRLF);
					}
					first = false;
					for (; startingEmptyLines > 0; startingEmptyLines--)
					{
						out.write(CRLF);
					}
					continue;
				}
			}
			else if (nextLine.equals(XHTML))
			{
				insideXHtmlBlock++;
				if (insideXFlowedBlock == 0 && insideXHtmlBlock == 1)
				{
					if (first)
					{
						out.write(HTML_TEXT_CONTENT_TYPE_BYTES);
						out.write(CRLF);
						out.write(CRLF);
					}
					first = false;
					continue;
				}
			}
			else if (nextLine.equals(XFLOWEDEND))
			{
				insideXFlowedBlock--;
				if (insideXFlowedBlock == 0  && insideXHtmlBlock == 0)
				{
					first = false;
					continue;
				}
			}
			else if (nextLine.equals(XHTMLEND))
			{
				insideXHtmlBlock--;
				if (insideXFlowedBlock == 0  && insideXHtmlBlock == 0)
				{
					first = false;
					continue;
				}
			}
			//assumption: only nl characters
			else if (nextLine.length() > 0 && first)
			{
				// A first text line of "<html>", in any case, gives an html part, but only for
				// outgoing mail. Otherwise the part is plain text and the held-back empty lines
				// follow the header. Example: the lines "", "", "Hello" write the plain header,
				// the blank line, two empty lines and then "Hello".
				if (nextLine.toString().equalsIgnoreCase("<html>") && mIsOut)
				{
					out.write(HTML_TEXT_CONTENT_TYPE_BYTES);
					out.write(CRLF);
					out.write(CRLF);
				}
				else
				{
					out.write(PLAIN_TEXT_CONTENT_TYPE_BYTES);
					out.write(CRLF);
					out.write(CRLF);
					for (; startingEmptyLines > 0; startingEmptyLines--)
					{
						out.write(CRLF);
					}
				}
			}
			else if (nextLine.length() == 0 && first)
			{
				startingEmptyLines++;
				continue;
			}
			if (nextLine.length() > 0 && first)
			{
				first = false;
			}
			//just to make sure some stupid case does not come up
			if (insideXHtmlBlock < 0)
				insideXHtmlBlock = 0;
			if (insideXFlowedBlock < 0)
				insideXFlowedBlock = 0;

			// Attachment and embedded-content lines are recognized only outside markup blocks and
			// only in incoming mail.
			if (insideXHtmlBlock == 0 && insideXFlowedBlock == 0)
			{
				if (!mIsOut)
				{
					if(Text.matchPrefix(nextLine, EUDORA_ATTACH_HDR))
					{
						AList sub = new HashtableAList();
						//returns the filename only and nothing else
						Text filename = nextLine;
						try
						{
						filename = getFileNameFromHeader(nextLine);
						//make the content headers for the attachment
						makeHeaderFromFileName(filename, sub);
						subparts.add(sub);
						continue;
						}
						catch(Exception ie)
						{
							// Any failure while reading the attachment records a placeholder part,
							// and the original line then falls through and is written as text as
							// well.
							makeMissingAttachment(filename, sub);
							subparts.add(sub);
							LOGGER.log(Level.WARNING,
							"Eudora Attachment IO exception" +
									nextLine, ie);
						}
					}
					//embedded content lines are dropped
					else if(Text.matchPrefix(nextLine, EUDORA_EMBED_HDR))
					{
						continue;
					}
				}
			}
			// Every line is written with a CRLF ending, whatever ending it had.
			out.write(nextLine.buf, nextLine.start, nextLine.length());
			out.write(CRLF);
		}
		if (!mIsOut)
		{
			// Outgoing mail gets no Subparts entry here, since its attachment lines are left as
			// text.
			header.putAListArray("Subparts", (AList[])subparts.toArray(new AList[0]));
		}
	}

	/**
	Strips the Eudora markup lines before writing
	*/
	void writeNonMP(LineInputStream dis, OutputStream out)
	throws IOException
	{
		// Copies a single-part body, dropping the outermost flowed and html marker lines. When the
		// very first line is non-empty and not a marker, that line and the rest of the stream are
		// copied unchanged by IOUtil.copy, so any later markers are kept. Otherwise each line is
		// checked and written with CRLF.
		Text nextLine  = null;
		int insideXFlowedBlock = 0;
		int insideXHtmlBlock = 0;
		boolean first = true;
		while( (nextLine  = dis.readLine()) != null )
		{
			if (nextLine.equals(XFLOWED)	)
			{
				insideXFlowedBlock++;
				if (insideXFlowedBlock == 1 && insideXHtmlBlock == 0)
				{
					//textfound
					first = false;
					continue;
				}
			}
			else if (nextLine.equals(XHTML))
			{
				insideXHtmlBlock++;
				if (insideXFlowedBlock == 0 && insideXHtmlBlock == 1)
				{
					//textfound
					first = false;
					continue;
				}
			}
			else if (nextLine.equals(XFLOWEDEND))
			{
				insideXFlowedBlock--;
				if (insideXFlowedBlock == 0  && insideXHtmlBlock == 0)
				{
					first = false;
					continue;
				}
			}
			else if (nextLine.equals(XHTMLEND))
			{
				insideXHtmlBlock--;
				if (insideXFlowedBlock == 0  && insideXHtmlBlock == 0)
				{
					first = false;
					continue;
				}
			}
			//assumption: only nl characters
			else if (nextLine.length()  > 0 && first)
			{
				System.out.print('*');
				out.write(nextLine.buf, nextLine.start, nextLine.length());
				out.write(CRLF);
				IOUtil.copy(dis, out);
				return ;
			}
			//just to make sure some stupid case does not come up
			if (insideXHtmlBlock < 0)
				insideXHtmlBlock = 0;
			if (insideXFlowedBlock < 0)
				insideXFlowedBlock = 0;

			out.write(nextLine.buf, nextLine.start, nextLine.length());
			out.write(CRLF);
			// After any written line, even an empty one, the fast copy path is no longer taken.
			first = false;
		}
	}

	/**
	 * Takes the text between the last two quotes of an attachment line: for Attachment Converted:
	 * "dir/a.doc" it returns dir/a.doc. The line's end is moved back by one in place, so the
	 * caller's Text loses its closing quote. With no second quote the result is Text.EMPTY.
	 */
	private Text getFileNameFromHeader(Text attachText)
	{
		//the line ends with the closing quote of the file name
		byte x = attachText.buf[attachText.end-1];
		assert (x == '\"') : "x:"+x;
		//truncate last quote
		attachText.end--;
		int lastQuoteIndex = attachText.lastIndexOfByte((byte)'\"');
		Text filename = Text.EMPTY;
		if(lastQuoteIndex != -1)
			filename = new Text(attachText.buf,
												lastQuoteIndex + 1,
												attachText.end);
		return filename;
	}

	/**
	 * Builds the headers for an attachment part from a file path. They are: a content type from
	 * the extension, an attachment disposition with the file's name, base64 encoding, and a
	 * BodyName pointing at a temporary file with the base64-encoded copy. writeDoc later copies
	 * and deletes that file.
	 */
	public static void makeHeaderFromFileName(Text filename, AList headers)
		throws IOException
	{
		//get the extension
		int lastDotIndex = filename.lastIndexOfByte((byte)'.');
		Text xtension = Text.EMPTY;
		// The extension is everything after the last dot. With no dot the Text.EMPTY constant is
		// kept, and getContentTypeFromExt recognizes it by identity and maps it to text/plain.
		if(lastDotIndex != -1)
			xtension = new Text(filename.buf,
												lastDotIndex + 1,
												filename.end);
		File tempFile = IOUtil.getTempFile();
		File oFile = new File(filename.toString());
		X.check(oFile.exists(), oFile.getPath() + "=>" +
			oFile.getAbsolutePath() + "=>" + oFile.getName());
		Base64Encoder.encode(oFile,tempFile);
		headers.putString(CONTENT_TYPE, getContentTypeFromExt(xtension));
		headers.putString(CONTENT_DISPOSITION,
						getContentDispFromFN(oFile.getName()));
		headers.putString(
			CONTENT_TRANSFER_ENCODING,
			DocConstants.BASE_64.toString());
		headers.putInt("IsMultipart", 0);
		headers.putString("BodyName", tempFile.getAbsolutePath());
	}

	/**
	 * Builds a placeholder part for an attachment that could not be read: text/plain, the
	 * disposition filename "missing <name>", and a fresh temporary file as its body, which
	 * writeDoc copies and deletes.
	 */
	public static void makeMissingAttachment(Text filename, AList headers)
		throws IOException
	{
		File tempFile = IOUtil.getTempFile();
		headers.putString(CONTENT_TYPE,
		 "text/plain");
		headers.putString(CONTENT_DISPOSITION,
						  getContentDispFromFN(
						  		"missing " + filename.toString()));
		headers.putString(
			CONTENT_TRANSFER_ENCODING,
			DocConstants.BASE_64.toString());
		headers.putInt("IsMultipart", 0);
		headers.putString("BodyName", tempFile.getAbsolutePath());
	}

	/**
	 * No space follows the semicolon: "a.doc" gives "attachment;filename=a.doc".
	 */
	private static String  getContentDispFromFN(String filename)
	{
		//no lwsp after ';'
		return "attachment;filename=" + filename;
	}

	/**
	 * Maps an extension to a content type by searching the image, video and audio lists with the
	 * wildcard "*<ext>*", then checking eml, txt, htm and html in that order; the first match
	 * wins. For example, "jpg" gives "Image/jpg" and "zip" gives "Application/zip".
	 */
	private static String getContentTypeFromExt(Text exn)
	{
		if(exn == Text.EMPTY)
			return "text/plain";
		Text extn = new Text("*" + exn + "*");
		if(Text.matchWildCard(IMAGE_FILES, extn))
			return "Image/" + exn;
		else if(Text.matchWildCard(VIDEO_FILES, extn))
			return "Video/" + exn;
		else if(Text.matchWildCard(AUDIO_FILES, extn))
			return "Audio/" + exn;
		else if(exn.equals("eml"))
			return "message/rfc822";
		else if(exn.equals("txt"))
			return "text/plain";
		else if(exn.equals("htm") || exn.equals("html"))
			return "text/html";
		else
			// programs and other files
			return "Application/" + exn;
	}

	/**
	 * After the base class cancel, interrupts the thread that entered run, so a blocking call
	 * there ends with InterruptedException. Before run starts, mThread is null and nothing is
	 * interrupted.
	 */
	public void cancel()
	{
		LOGGER.info("Eudora import canceled");
		super.cancel();
		if(mThread != null)
			mThread.interrupt();
	}

	// Looks at the start of the body without consuming it
	// to tell html from plain text
	private String getContentType(LineInputStream lis)
	throws IOException
	{
		// Reads up to 1024 bytes and calls reset to return to the mark before checking them. After
		// any leading whitespace, the next six bytes must be exactly "<html>", case-sensitive,
		// with at least one byte after them. "  <html>\n" gives text/html, and an empty body gives
		// text/plain.
		lis.mark(100);
		byte[] buf = new byte[1024];
		int n = lis.read(buf);
		lis.reset();
		lis.mark(0);
		int i = 0;
		for(i = 0; i < n && Character.isWhitespace(((char)buf[i])); i++);

		if(i + 6 < n && new Text(buf, i, i+6).toString().equals("<html>"))
			return "text/html";
		else
			return "text/plain";
	}


	/**
	 * A BufferedInputStream whose readLine works directly on the protected fields buf, pos, count,
	 * markpos and marklimit, to split lines without calling read for each byte.
	 */
	static class LineInputStream extends BufferedInputStream
	{
		public LineInputStream(InputStream in, int bufferSize)
		{
			super(in, bufferSize);
		}

		public LineInputStream(InputStream in)
		{
			super(in);
		}

		/** This code needs to be speedy */
		public Text readLine() throws IOException
		{
			// Scans from pos for '\n' or '\r'. When the buffered data runs out mid-line, it forces
			// a refill that keeps the partial line. It sets a mark at pos if none exists, raises
			// the mark limit past the partial length, moves pos to count so that read() must
			// refill, and pushes back the byte read. It then moves pos back by the partial length,
			// since the refill may have shifted the buffer, and the scan restarts at pos. Lines
			// end at "\n", "\r" or "\r\n"; "ab\r\ncd" gives "ab", "cd", then null.
			boolean marked = false;
			int oldmarklimit = marklimit;
			for(int i = pos; true; i++)
				if(i >= count)
				{
					if (markpos == -1)
					{
						markpos = pos;
						marked = true;
					}
					int oldsize = count - pos;
					// A limit at least one above the partial length lets the refill keep all of
					// the partial line instead of dropping the mark.
					if (marklimit <= oldsize)
						marklimit = count - markpos + 1;
					pos += oldsize;
					int n = read();
					if (n >= 0)
						pos--;
					if(marked)
						markpos = -1;
					marklimit = oldmarklimit;
					pos -= oldsize;
					// At end of stream, any bytes left without a line ending form the last line;
					// if nothing is left, the result is null.
					if(n < 0)
					{
						if(pos == count)
							return null;
						else
						{
							Text result = new Text(buf, pos, count);
							pos = count;
							return result;
						}
					}
					//the buffer may have moved, scan again from pos
					i = pos - 1;
				}
				else
				if (buf[i] == '\n' || buf[i] == '\r')
				{
					Text result = new Text(buf, pos, i);
					if (buf[i] == '\r')
					{
						// A '\r' followed by '\n' is one line ending. When the '\r' is the last
						// buffered byte, one more byte is read under a temporary mark to check for
						// '\n', and it is pushed back if it is anything else.
						if (count > i+1)
							pos = (buf[i + 1] == '\n') ? i+2 : i + 1;
						else
						{
							if (markpos == -1)
							{
								markpos = pos;
								marklimit  = 1;
								marked = true;
							}
							else
				if(marklimit == count - pos)
								marklimit++;
							pos = i + 1;
							int n = read();
							if(n >= 0 && n != '\n')
								pos--;
							if(marked)
								markpos = -1;
							marklimit = oldmarklimit;
						}
					}
					else
						pos = i + 1;
					return result;
				}
		}
	}

	/**
	 * Tags for the ordinary messages of the mailbox being processed, set per folder by
	 * getOffsetLengthMap and checkDisplayFolder.
	 */
	private String[] mTags;
	/**
	 * Tags for the unsent messages of the current mailbox, set by getOffsetLengthMap.
	 */
	private String[] mDraftTags;
	private final ProtocolProgressListener mPPL;
	private final File mPrefsFile;
	private final String mRootFolderName;
	private final File mEudoraDirectory;
	/**
	 * True when the current folder's .toc marks it as outgoing. It changes per folder and is read
	 * by processMbox, writeDoc and writeMP, so it must be set before a mailbox is written.
	 */
	private boolean mIsOut = false;
	/**
	 * Volatile because run writes it on the import thread and cancel reads it from another thread.
	 */
	private volatile Thread mThread;

  protected static final byte[] TWO_DASHES = "--".getBytes();
	//good to cache this, saves allocation
	protected static byte[] MULTIPARTBODY =
		"\r\n\r\nThis is a multipart message\r\n\r\n".getBytes();
	protected static byte[] CONTENTTYPE = "Content-Type".getBytes();
	/**
	 * Marks the start of a flowed-text block; writeMP and writeNonMP match these four markers only
	 * as whole lines.
	 */
	private static Text XFLOWED = new Text("<x-flowed>");
	private static Text XHTML = new Text("<x-html>");
	private static Text XFLOWEDEND = new Text("</x-flowed>");
	private static Text XHTMLEND= new Text("</x-html>");

	/**
	 * Prefix of a body line that names a converted attachment; the file path follows inside
	 * quotes.
	 */
	private static final Text EUDORA_ATTACH_HDR = new Text("Attachment Converted: \"");
	private static final Text EUDORA_EMBED_HDR = new Text("Embedded Content: ");

	private static String CONTENT_TYPE =
		DocConstants.CONTENT_TYPE.toString();
	private static String X_PRIORITY =
		"X-Priority";
	/**
	 * Indexed by the .toc priority minus one, so priorities 1 to 5 map to "1" to "5".
	 */
	private static String[] X_PRIORITY_TYPES =
		{ "1", "2", "3", "4", "5"};
	private static String DATE =
		"Date";

	private static String CONTENT_DISPOSITION =
		DocConstants.CONTENT_DISPOSITION.toString();
	private static String CONTENT_TRANSFER_ENCODING =
		DocConstants.CONTENT_TRANSFER_ENCODING.toString();
	private static byte[] PLAIN_TEXT_CONTENT_TYPE_BYTES =
		"Content-Type: text/plain".getBytes();
	private static byte[] HTML_TEXT_CONTENT_TYPE_BYTES =
		"Content-Type: text/html".getBytes();
	//attachment extensions by media type, always lowercase
	public final static Text AUDIO_FILES = new Text(".wav.mp3.snd.mdi");
	/**
	 * Dot-separated extension list that getContentTypeFromExt searches.
	 */
	public final static Text IMAGE_FILES = new Text(".bmp.tif.jpg.gif.png.wmf.xpm");
	public final static Text VIDEO_FILES = new Text(".avi.wmv");
	public final static Text APPLIC_FILES = new Text(".exe.com");

	/**
	 * Sample separator line; only its length is used, to recognize separators by length.
	 */
	private static final String EUDORA_DELIM =
			"From ???@??? Mon Nov 25 13:21:00 2002";
	private static final int EUDORA_DELIM_LENGTH = EUDORA_DELIM.length();
	private static final Text EUDORA_DELIM_PREFIX =
			new Text("From ???@??? ");
	/**
	 * Parses the date after the separator prefix, such as "Mon Nov 25 13:21:00 2002", using US day
	 * and month names.
	 */
	private static final SimpleDateFormat EUDORA_DELIM_DATE_FORMAT =
			new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
	private static final int MAX_DIS_OFFSET = 1000000;
}
