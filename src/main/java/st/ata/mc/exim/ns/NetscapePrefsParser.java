/*
 * Reads a preferences file of statements such as user_pref("key", value); using a
 * StreamTokenizer-driven state machine, and passes the key and value of each two-argument
 * user_pref call to parseArgs. parseArgs keeps only keys of the form
 * mail.server.(server).(property) whose property is type, directory or name, and addProperty files
 * them in mServers with one inner Hashtable per server. After the file is closed, parse prints
 * each server's three properties and returns null, so the collected settings are reachable only
 * through mServers.
 */
package st.ata.mc.exim.ns;

import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parses a Netscape Preferences file and collects the mail server settings.
 */

class NetscapePrefsParser
{
   /**
    * Maps each server name to a Hashtable of its property values. parse and addProperty share it
    * and nothing clears it, so repeated parse calls accumulate.
    */
   Hashtable mServers = new Hashtable();

   /**
    * Parses the given file name and prints the mail servers found.
    * @param filename Filename of preferences file.
    */
   String[] parse(String filename) throws IOException
   {
      FileReader f = new FileReader(filename);
      try
      {
      java.io.StreamTokenizer tk = new java.io.StreamTokenizer(f);
      // The tokenizer's default rules still apply besides these settings: numbers are parsed, '/'
      // starts a comment, single quotes also delimit strings, and punctuation such as ',' comes
      // back as its own character, which the switch ignores.
      tk.commentChar('#');
      tk.eolIsSignificant(false);
      tk.quoteChar('\"');
      tk.wordChars('a', 'z');
      tk.wordChars('A', 'Z');
      tk.wordChars('_', '_');
      
      // The expected shape is name ( args ) ;. START takes the name, FUNC expects '(', ARG
      // collects up to three words, strings or numbers, and END waits for ';'. Most out-of-order
      // tokens set ST_ERROR, which stops the loop.
      final int ST_START = 0, ST_FUNC = 1, ST_ARG=2, ST_END=3;
      final int ST_ERROR = -1;
      boolean user_pref = false;
      int state = ST_START;
      String [] args = new String[3];
      int argNo = 0;
      
      while (state != ST_ERROR && tk.nextToken() != StreamTokenizer.TT_EOF)
      {
         System.out.println("State = " + state + " Token = " + tk.ttype);
	 switch(tk.ttype)
         {
	    case StreamTokenizer.TT_WORD:
	    case '\"':
	       if (state == ST_START)
               {
                  state = ST_FUNC;
                  if (tk.sval.equals("user_pref"))
                  {
                     user_pref = true;
                  }
               }
               else if (state == ST_ARG && argNo < args.length)
               {
                  args[argNo++] = tk.sval;
               }
               else
                  state = ST_ERROR;
               
	       break;
            
            case StreamTokenizer.TT_NUMBER:
	       if (state == ST_ARG && argNo < args.length)
               {
                  // Numbers are kept as whole-number text, with the fraction dropped, so 2.5
                  // becomes "2".
                  args[argNo++] = new Long((long)tk.nval).toString();
               }
               else
                  state = ST_ERROR;
               
	       break;

	    case '(':
	       state = (state == ST_FUNC) ? ST_ARG : ST_ERROR;
	       break;
	    case ')':
	       state = (state == ST_ARG) ? ST_END : ST_ERROR;
	       break;
	    case ';':
	       if (state == ST_END)
               {
                  // user_pref("mail.server.s1.type", 0); arrives as a word, '(', a string, ',', a
                  // number, ')' and ';', and reaches here with args "mail.server.s1.type" and "0".
                  // Calls with another name or another argument count are dropped.
                  if (user_pref && argNo == 2)
                     parseArgs(args[0], args[1]);
		  state = ST_START;
                  user_pref = false;
                  argNo = 0;
               }
               break;
         }
      }
      // The throw sits inside the try, so finally still closes the file.
      if (state == ST_ERROR)
         throw new RuntimeException("Error parsing input at line " + tk.lineno());

      }
      finally
      {
         f.close();
      }
      Enumeration e = mServers.elements();
      while (e.hasMoreElements())
      {
         Hashtable h = (Hashtable)e.nextElement();
         System.out.println("name = " + h.get("name") + ", type = " + h.get("type") + 
                            ", directory = " + h.get("directory"));
      }
      return null;
      
   }
   
   private static String SERVER = "mail.server.";
   
   /**
    * Arg 1 is assumed to be in the form mail.server.(name).(property).
    * 
    */
   private void parseArgs(String arg1, String arg2)
   {
      if (arg1.startsWith(SERVER))
      {
         String x = arg1.substring(SERVER.length());
         // For "mail.server.s1.type", x is "s1.type", n is 2, server is "s1" and rest is "type".
         // The check n > 0 rejects an empty server name, and a rest containing further dots
         // matches none of the three properties.
         int n = x.indexOf('.', 0);
         if (n > 0)
         {
            String server = x.substring(0, n);
            String rest = x.substring(n+1);
         
            if (rest.equals("type") || rest.equals("directory")
                || rest.equals("name"))
            {
               addProperty(server, rest, arg2);
            }
            
            
         }
      }
      System.out.println("Arg 1 = " + arg1 + ", Arg 2 = " + arg2);
   }

   void addProperty(String key, String name, String value)
   {
      // A server's inner table is created on its first property, and a repeated property
      // overwrites the earlier value.
      Hashtable h = (Hashtable)mServers.get(key);
      if (h == null)
      {
         h = new Hashtable();
         mServers.put(key, h);
      }
      h.put(name, value);
   }
      
}
