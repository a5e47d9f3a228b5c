/*
 * Reads a prefs file of user_pref(key, value); lines into a Hashtable of unescaped strings when
 * constructed, then answers account and SMTP questions by looking up key patterns in that table.
 * It handles two key layouts, tracked in mVersion. The VERSION_6 layout lists accounts under
 * mail.accountmanager.accounts and has per-account server and identity keys. The VERSION_4_7
 * layout uses flat network.hosts.* and mail.* keys. mVersion starts as VERSION_6, and only
 * getAccounts and getSmtpServers switch it to VERSION_4_7, so they must run before
 * getRootDirectory, getAccountInfo and getSmtpServerInfo, which branch on it.
 */
package st.ata.mc.exim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.FileReadException;

public class PrefsParser
{
	/**
	 * Null only if both logger lookups below throw; the one use, in parse(File), checks for null
	 * first.
	 */
	private final static Logger LOGGER;

	static
	{
		Logger logger = null;
		try
		{
			logger = Logger.getLogger(PrefsParser.class.getName());
		}
		catch (Throwable t)
		{
			// fall back to an anonymous logger; LOGGER may end up null
			try
			{
				logger = Logger.getAnonymousLogger();
			}
			catch (Throwable t2)
			{
			}
		}
		LOGGER = logger;
	}

	/**
	 * Parent directory of the prefs file; passed to relocatePath for every value and searched for
	 * a Mail subdirectory by getRootDirectory.
	 */
	private File mNetscapeUserDirectory;

	/**
	 * Parsed prefs with String keys and String values, filled once by the constructor; for a
	 * duplicate key the later line wins.
	 */
	protected Hashtable mTable;

	/**
	 * VERSION_4_7 and VERSION_6 are the only values mVersion takes.
	 */
	private static int VERSION_4_7 = 0;
	private static int VERSION_6 = 1;

	private int mVersion;

	public PrefsParser(File prefsFile)
	{
		mVersion = VERSION_6;
		// Must be set before parse, because parse hands this directory to relocatePath for each
		// entry.
		mNetscapeUserDirectory = prefsFile.getParentFile();
		// parse runs inside the constructor, so an overriding relocatePath is called before any
		// subclass fields are initialised.
		mTable = parse(prefsFile);
	}

	public File getDirectory()
	{
		return mNetscapeUserDirectory;
	}

	/**
	 * Skips only the space character, not tabs, and returns s.length() when nothing but spaces
	 * remains.
	 */
	private static int skipWhiteSpaces(String s, int startIndex)
	{
		int pos = startIndex;
		while (pos < s.length() && s.charAt(pos) == ' ')
		{
			++pos;
		}
		return pos;
	}

	/**
	 * FileReader reads with the platform default charset. Open or read failures become
	 * FileReadException carrying the absolute path, while a failure on close is only logged.
	 */
	public Hashtable parse(File file)
	{
		FileReader reader = null;
		try
		{
			reader = new FileReader(file);
			return parse(reader);
		}
		catch (IOException e)
		{
			throw new FileReadException(0, e, file.getAbsolutePath());
		}
		finally
		{
			if (null != reader)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					if (null != LOGGER)
					{
						LOGGER.log(Level.SEVERE, "closing "
								+ file.getAbsolutePath(), e);
					}
				}
			}
		}
	}

	/**
	 * this unescaping algorithm is very basic(and has nothing to do with escape
	 * completeness) and it will do for prefs.js file, but far better stuff
	 * should be done
	 */
	private static String unescape(String input)
	{
		// Output is never longer than the input, so a buffer of input length is enough. A doubled
		// backslash becomes one: a\\b (four chars) gives a\b, and \" gives ". A lone backslash
		// is kept.
		char[] buff = new char[input.length()];
		int count = 0;
		// For input a\"b the loop copies a, then at the backslash steps to the quote and copies
		// it, then b, giving a"b with count 3.
		for (int i = 0; i < input.length(); ++i)
		{
			char c = input.charAt(i);
			if (c == '\\' && i < input.length() - 1)
			{
				if (input.charAt(i + 1) == '\\' || input.charAt(i + 1) == '"')
				{
					c = input.charAt(++i);
				}
			}
			buff[count++] = c;
		}
		return new String(buff, 0, count);
	}

	/**
	 * Works line by line, so each user_pref must sit on one line; other lines are ignored. A
	 * malformed user_pref line throws a plain RuntimeException, which ends the whole parse.
	 */
	public Hashtable parse(Reader reader) throws IOException
	{
		BufferedReader br = new BufferedReader(reader);
		String line;
		Hashtable table = new Hashtable();
		while ((line = br.readLine()) != null)
		{
			line = line.trim();
			if (line.startsWith("#") || line.startsWith("//"))
			{
				continue;
			}

			if (line.startsWith("user_pref"))
			{
				String key = null;
				String value = null;
				int len = line.length();

				int i = 9; // "user_pref".length()
				i = skipWhiteSpaces(line, i);

				if (i < len && line.charAt(i) == '(')
				{
					++i;

					i = skipWhiteSpaces(line, i);

					// A quoted key ends at the very next quote, with no escape skipping, so
					// user_pref("mail.directory", ...) yields the key mail.directory.
					if (line.charAt(i) == '"')
					{
						int start = ++i;
						while (i < len && line.charAt(i) != '"')
						{
							++i;
						}
						if (i == len)
						{
							throw new RuntimeException();
						}
						key = line.substring(start, i);
						i++;
					}
					else
					{
						// An unquoted key runs up to a comma or space; reaching end of line
						// without one throws.
						int start = i;
						while (i < len && line.charAt(i) != ','
								&& line.charAt(i) != ' ')
						{
							++i;
						}
						if (i == len)
						{
							throw new RuntimeException();
						}
						key = line.substring(start, i);
					}

					i = skipWhiteSpaces(line, i);

					// Exactly one comma must separate key and value, with only spaces around it.
					if (line.charAt(i) == ',')
					{
						i++;
					}
					else
					{
						throw new RuntimeException();
					}

					i = skipWhiteSpaces(line, i);

					// A quoted value keeps spaces and commas up to the next unescaped quote. An
					// unquoted one ends at ')' or a space, so user_pref("x", 10); stores "10".
					if (line.charAt(i) == '"')
					{
						// A backslash skips the following character, so \" inside the value does
						// not end it; the skip can step past len, hence the >= test below.
						int start = ++i;
						while (i < len && line.charAt(i) != '"')
						{
							if (line.charAt(i) == '\\')
							{
								++i;
							}
							++i;
						}
						if (i >= len)
						{
							throw new RuntimeException();
						}
						// The raw text keeps its escapes here; unescape removes them before
						// storing.
						value = line.substring(start, i);
					}
					else
					{
						int start = i;
						while (i < len && line.charAt(i) != ')'
								&& line.charAt(i) != ' ')
						{
							++i;
						}
						if (i == len)
						{
							throw new RuntimeException();
						}
						value = line.substring(start, i);
					}
				}
				String unescapedKey = unescape(key);
				// relocatePath sees the already unescaped value and key.
				String unescapedValue = relocatePath(unescape(value),
						unescapedKey, mNetscapeUserDirectory);
				// Hashtable.put rejects null, so an overriding relocatePath must not return null.
				table.put(unescapedKey, unescapedValue);
			}
		}
		return table;
	}

	/**
	 * Hook that lets subclasses rewrite each parsed value given its key and the prefs directory;
	 * the base version keeps it unchanged.
	 */
	protected String relocatePath(String path, String key, File dir)
	{
		return path;
	}

	public Hashtable getMap()
	{
		return mTable;
	}

	/**
	 * @return all the "identity names" as an array of Strings each representing
	 *         an identity
	 */
	public String[] getAccounts()
	{
		// Splitting on a single comma or space means "a, b" yields a, an empty string, and b.
		String accounts = (String) mTable.get("mail.accountmanager.accounts");
		/**
		 * check if accounts are defined, if so return them right away
		 */
		if (accounts != null) return accounts.split("[, ]");
		/**
		 * if not search for non-prefs/mail/3 structures
		 */
		String user = (String) mTable.get("mail.identity.useremail");
		// A server_type of "1" is handled as IMAP, matching the imap type set in getAccountInfo.
		if ("1".equals(mTable.get("mail.server_type")))
		{
			String servers = (String) mTable.get("network.hosts.imap_servers");
			if (servers != null)
			{
				servers = servers.trim();
				if (servers.length() != 0)
				{
					mVersion = VERSION_4_7;
					// With several servers each entry becomes userName@server, falling back to
					// "user" plus its index, so hosts "x y" with no userName for y give user1@y; a
					// single server is replaced by useremail, which may be null.
					String[] result = servers.split("[, ]");
					if (result.length != 1)
					{
						for (int i = 0; i < result.length; ++i)
						{
							String ss = (String) mTable
									.get("mail.imap.server." + result[i]
											+ ".userName");
							if (ss == null) ss = "user" + i;
							result[i] = ss + "@" + result[i];
						}
						return result;
					}
					else
					{
						result[0] = user;
						return result;
					}
				}
			}
		}
		else
		{
			// For a non-IMAP server type the single account name is the identity's useremail.
			if (user != null)
			{
				mVersion = VERSION_4_7;
				String[] result = new String[1];
				result[0] = user;
				return result;
			}
		}
		/**
		 * if both search fails, return an empty array
		 */
		return new String[0];
	}

	/**
	 * returns the path to the root directory of the Mail & News files like
	 * c:\Program Files\Netscape\Users\test\Mail\...
	 * 
	 * @param name
	 *            is the account name returned by getAccounts()
	 */
	public String getRootDirectory(String name)
	{
		// In the VERSION_4_7 layout only the first server's account gets a directory, from
		// mail.directory or else an existing Mail subdirectory of the prefs directory. Otherwise
		// the path goes account name to mail.account.<name>.server to
		// mail.server.<server>.directory, and null at any missing step.
		String dir;
		if (mVersion == VERSION_4_7)
		{
			dir = null;
			if (isFirstEntry47(name))
			{
				dir = (String) mTable.get("mail.directory");
				if (dir == null)
				{
					File mailDir = new File(mNetscapeUserDirectory, "Mail");
					if (mailDir.exists() && mailDir.isDirectory())
					{
						dir = mailDir.getAbsolutePath();
					}
				}
			}
		}
		else
		{
			String server = (String) mTable.get("mail.account." + name
					+ ".server");
			if (server == null)
			{
				dir = null;
			}
			else
			{
				dir = (String) mTable.get("mail.server." + server
						+ ".directory");
			}
		}
		return dir;
	}

	/**
	 * for prefs.js files output by Net4.7 (non prefs/mail/3 structures) and for
	 * IMAP server names containing a comma, the only server name we return is
	 * the first one which is also used
	 */
	private boolean isFirstEntry47(String name)
	{
		assert mVersion == VERSION_4_7 : "version:" + mVersion;

		// Returns false only when there are several servers and the part after the last '@'
		// differs from the first one. Names without '@' count as first.
		if ("1".equals(mTable.get("mail.server_type")))
		{
			String servers = (String) mTable.get("network.hosts.imap_servers");
			if (servers != null)
			{
				servers = servers.trim();
				if (servers.length() != 0)
				{
					String[] serverNames = servers.split("[, ]");
					int at = name.lastIndexOf('@');
					if (serverNames.length > 1 && at >= 0
							&& !serverNames[0].equals(name.substring(at + 1)))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Fills an Account from one of three key layouts: VERSION_4_7 IMAP, VERSION_4_7 POP, or the
	 * per-account VERSION_6 keys.
	 */
	public Account getAccountInfo(String accountName)
	{
		Account account = new Account();

		if (mVersion == VERSION_4_7)
		{
			String prefix = null;
			if ("1".equals(mTable.get("mail.server_type")))
			{
				String servers = (String) mTable
						.get("network.hosts.imap_servers");
				if (servers != null)
				{
					servers = servers.trim();
					if (servers.length() != 0)
					{
						account.type = "imap";

						String hostname;
						String[] names = servers.split("[, ]");
						// With several servers the host comes from the account name, after its
						// last '@'. A name without '@' returns an account with only type set.
						if (names.length == 1)
						{
							hostname = names[0];
						}
						else
						{
							int at = accountName.lastIndexOf('@');
							if (at < 0)
							{
								return account;
							}
							hostname = accountName.substring(at + 1);
						}
						account.hostname = hostname;
						// Trailing dot lets the shared code below read check_time and
						// check_new_mail under the IMAP server's own keys.
						prefix = "mail.imap.server." + hostname + ".";
						account.username = (String) mTable.get(prefix
								+ "userName");
						String secure = (String) mTable.get(prefix + "isSecure");
						account.isSecure = (secure == null) ? false : secure
								.equals("true");
					}
				}
			}
			else
			{
				// In the POP layout the shared settings come from mail.check_time and
				// mail.check_new_mail.
				prefix = "mail.";
				String hostname = (String) mTable.get("network.hosts.pop"
						+ "_server");
				account.hostname = (hostname == null) ? "" : hostname;
				account.type = "pop3";
				account.username = (String) mTable.get(prefix + "pop_name");
				account.leaveOnServer = "true".equals(mTable.get(prefix
						+ "leave_on_server"));
				if ("true".equals(mTable.get("mail.delete_mail_left_on_server")))
				{
					account.deleteOnDelete = true;
				}
			}
			// Null here means the IMAP branch found no server list, so an Account with no fields
			// set is returned.
			if (prefix == null)
			{
				return account;
			}
			try
			{
				// A missing or non-numeric check_time gives an interval of 10.
				String checkTime = (String) mTable.get(prefix + "check_time");
				account.checkInterval = (checkTime != null) ? Integer
						.parseInt(checkTime) : 10;
			}
			catch (NumberFormatException e)
			{
				account.checkInterval = 10;
			}
			String newMail = (String) mTable.get(prefix + "check_new_mail");
			account.checkAtStartup = (newMail == null) ? false : newMail
					.equals("true");
			// When cc_self is "true", mail goes in bcc to the user's own address; otherwise
			// mail.default_cc is used, which may be null.
			if ("true".equals(mTable.get("cc_self")))
			{
				account.bccTo = (String) mTable.get("mail.identity.useremail");
			}
			else
			{
				account.bccTo = (String) mTable.get("mail.default_cc");
			}
			// Null for every IMAP account except the first server's.
			account.directory = getRootDirectory(accountName);
			account.displayName = (String) mTable.get("mail.identity.username");
			account.name = accountName;
			account.organization = (String) mTable
					.get("mail.identity.organization");
			account.replyTo = (String) mTable.get("mail.identity.reply_to");
		}
		else
		{
			// If the account has no server entry, server is null and the lookups below use keys
			// such as mail.server.null.hostname.
			String server = (String) mTable.get("mail.account."
					+ accountName + ".server");
			account.hostname = (String) mTable.get("mail.server." + server
					+ ".hostname");
			String realHostname = (String) mTable.get("mail.server."
					+ server + ".realhostname");
			// A realhostname entry, when present, takes the place of hostname.
			if (realHostname != null)
			{
				account.hostname = realHostname;
			}
			account.name = (String) mTable.get("mail.server." + server
					+ ".name");
			account.type = (String) mTable.get("mail.server." + server
					+ ".type");
			account.username = (String) mTable.get("mail.server." + server
					+ ".userName");
			account.directory = (String) mTable.get("mail.server." + server
					+ ".directory");
			String leaveOnServer = (String) mTable.get("mail.server."
					+ server + ".leave_on_server");
			if ("true".equals(mTable.get("mail.server." + server
					+ ".delete_mail_left_on_server")))
			{
				account.deleteOnDelete = true;
			}
			String secure = (String) mTable.get("mail.server." + server
					+ ".isSecure");
			account.isSecure = "true".equals(secure);
			account.leaveOnServer = (leaveOnServer == null) ? false : leaveOnServer
					.equals("true");
			String identity = (String) mTable.get("mail.account."
					+ accountName + ".identities");
			if (identity != null)
			{
				account.displayName = (String) mTable.get("mail.identity."
						+ identity + ".fullName");
				account.replyTo = (String) mTable.get("mail.identity."
						+ identity + ".reply_to");
				account.organization = (String) mTable.get("mail.identity."
						+ identity + ".organization");
				String email = (String) mTable.get("mail.identity." + identity
						+ ".useremail");
				if (email != null)
				{
					// The identity's email replaces the server's name entry as the account name.
					account.name = email;
				}
				// bcc_other takes precedence; bcc_self falls back to account.name, which is the
				// identity email when one was found.
				if ("true".equals((String) mTable.get("mail.identity."
						+ identity + ".bcc_other")))
				{
					account.bccTo = (String) mTable.get("mail.identity."
							+ identity + ".bcc_other_list");
				}
				else if ("true".equals((String) mTable.get("mail.identity."
						+ identity + ".bcc_self")))
				{
					account.bccTo = account.name;
				}
			}
			try
			{
				String ps = (String) mTable.get("mail.server." + server
						+ ".port");
				// Port 0 stands for a missing or non-numeric port entry.
				account.port = (ps != null) ? Integer.parseInt(ps) : 0;
			}
			catch (NumberFormatException e)
			{
				account.port = 0;
			}
			try
			{
				String checkTime = (String) mTable.get("mail.server."
						+ server + ".check_time");
				account.checkInterval = (checkTime != null) ? Integer
						.parseInt(checkTime) : 10;
			}
			catch (NumberFormatException e)
			{
				account.checkInterval = 10;
			}
			String loginAtStartup = (String) mTable.get("mail.server."
					+ server + ".login_at_startup");
			account.checkAtStartup = (loginAtStartup == null) ? false
					: loginAtStartup.equals("true");
		}
		return account;
	}

	/**
	 * When mail.smtpservers is absent, or the VERSION_4_7 layout is already selected, this returns
	 * at most the one network.hosts.smtp_server and sets mVersion to VERSION_4_7, which also
	 * changes later getAccountInfo results.
	 */
	public String[] getSmtpServers()
	{
		String servers = (String) mTable.get("mail.smtpservers");
		if (servers == null || mVersion == VERSION_4_7)
		{
			mVersion = VERSION_4_7;
			String server = (String) mTable.get("network.hosts.smtp_server");
			return (server == null) ? (new String[0]) : (new String[] { server });
		}
		else
		{
			return servers.split("[, ]");
		}
	}

	public SmtpServer getSmtpServerInfo(String server)
	{
		SmtpServer smtpServer = new SmtpServer();
		// Port stays 25 in both branches; no port key is read.
		smtpServer.port = 25;
		if (mVersion == VERSION_4_7)
		{
			smtpServer.name = (String) mTable.get("network.hosts.smtp_server");
			String secure = (String) mTable.get("mail.smtp.ssl");
			// Any mail.smtp.ssl value at all, even "0", counts as secure.
			smtpServer.isSecure = (secure != null);
			smtpServer.isDefault = true;
		}
		else
		{
			smtpServer.name = (String) mTable.get("mail.smtpserver." + server
					+ ".hostname");
			String secure = (String) mTable.get("mail.smtpserver." + server
					+ ".try_ssl");
			// Anything other than "0" in try_ssl counts as secure.
			smtpServer.isSecure = (secure != null) ? (false == "0"
					.equals(secure)) : false;;
			smtpServer.isDefault = server.equals(mTable
					.get("mail.smtp.defaultserver"));
		}
		return smtpServer;
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping its
	 * message.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
