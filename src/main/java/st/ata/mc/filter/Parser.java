/*
 * Turns parenthesised text such as (progn (add "x") (case ("q" (done)))) into a tree of Filter
 * objects by recursive descent. readChar keeps one lookahead character in mC, nextToken turns
 * characters into a token code stored in mToken, and filter consumes those tokens, passing each
 * case query string to a QueryParser functor. All scan state lives in fields that each parse call
 * resets, so one instance must not run two parses at once.
 */
package st.ata.mc.filter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.search.ParsedQuery;

public class Parser {
	/**
	 * parse a filter from a string 
	 *
	 *@param filterSpec string to parse
	 *@return Filter filter parsed from string
	 */
	public Filter parse(final String filterSpec)
	throws FilterSyntaxErrorException,
	QuerySyntaxErrorException {
		// The default functor builds a ParsedQuery from each query string, with null as the second
		// argument.
		return parse(filterSpec, new QueryParser() {
			public ParsedQuery parse(final String q) throws QuerySyntaxErrorException {
				return new ParsedQuery(q, null);
			}
		});
	}
	/**
	 * parse a filter from string 
	 *
	 *@param filterSpec string to parse
	 *@param queryParser functor to parse queries in string
	 *@return Filter filter parsed from string
	 */
	public Filter parse(final String filterSpec, final QueryParser queryParser)
	throws FilterSyntaxErrorException,
	QuerySyntaxErrorException {
		return parse(new StringReader(filterSpec), queryParser);
	}

	/**
	 * parse a filter from a reader 
	 *
	 *@param in reader for parsing filter
	 *@param queryParser functor to parse queries in the input
	 *@return Filter filter parsed from reader
	 */
	public Filter parse(final Reader in, final QueryParser queryParser)
	throws FilterSyntaxErrorException,
	QuerySyntaxErrorException {
		// mCpos restarts at zero and readChar primes the lookahead, so the first character read
		// counts as position 1.
		mCpos = 0;
		mReader = in;
		readChar();
		// Empty or blank input yields TK_END at once; parse returns after the first complete
		// filter.
		if( nextToken()==TK_END ) throw fse("Premature closure");
		return filter(queryParser);
	}

	/**
	 * Expects mToken to hold a filter's first token and, on success, returns with mToken on the
	 * token after its closing parenthesis, which lets progn and case call it repeatedly in a loop.
	 */
	private Filter filter(final QueryParser queryParser) throws FilterSyntaxErrorException, QuerySyntaxErrorException {
		if( mToken==TK_OPEN ) {
			nextToken();
			if( mToken==TK_CLOSE ) {
				nextToken();
				return new EmptyFilter();
			}
			// Tags are collected up to the close token, and reaching end of input first is an
			// error; e.g. (add "a" "b") gives a SimpleTaggingFilter adding a and b with null
			// removals.
			if( mToken==TK_ADD || mToken==TK_REMOVE ) {
				int tk = mToken;
				Vector tags = new Vector();
				for(;;) {
					nextToken();
					if( mToken==TK_STRING) tags.add(mStringValue);
					else if( mToken==TK_END ) throw fse("Close token expected");
					else if( mToken==TK_CLOSE ) {
						String[] add;
						String[] remove;
						nextToken();
						if( tk==TK_ADD ) {
							add = (String[])tags.toArray(new String[tags.size()]);
							remove = null;
						} else {
							add = null;
							remove = (String[])tags.toArray(new String[tags.size()]);
						}
						return new SimpleTaggingFilter(add, remove);
					}
				}
			} else if( mToken==TK_REMOVE_ALL ) {
				nextToken();
				if( mToken==TK_STRING) {
					String tag = mStringValue;
					nextToken();
					if( mToken==TK_CLOSE ) {
						nextToken();
						return new RemoveAllTagsFilter(tag);
					}
				}
				throw fse("Unexpected token");
			} else if( mToken==TK_PROGN ) {
				nextToken();
				Vector filters = new Vector();
				// The loop ends on ')' or through an exception, because at end of input the nested
				// call throws "Open Token expected".
				while( mToken!=TK_CLOSE ) {
					filters.add(filter(queryParser));
				}
				nextToken();
				return new PrognFilter((Filter[])filters.toArray(new Filter[filters.size()]));
			} else if( mToken==TK_CASE ) {
				nextToken();
				Vector filters = new Vector();
				Vector queries = new Vector();
				for(;;) {
					if( mToken==TK_CLOSE ) break;
					if( mToken!=TK_OPEN ) throw fse("Open token expected");
					nextToken();
					if( mToken!=TK_STRING ) throw fse("Query String expected");
					String q = mStringValue;
					nextToken();
					Filter f = filter(queryParser);
					// The query string goes to the functor only after its filter is parsed, so a
					// filter error in a clause is reported before a query error in that clause.
					queries.add(queryParser.parse(q));
					filters.add(f);
					if( mToken!=TK_CLOSE ) throw fse("Close token expected");
					nextToken();
				}
				nextToken();
				Filter[] f = (Filter[])filters.toArray(new Filter[filters.size()]);
				ParsedQuery[] q = (ParsedQuery[])queries.toArray(new ParsedQuery[queries.size()]);
				return new CaseFilter(f, q);
			} else if( mToken==TK_DONE ) {
				nextToken();
				if( mToken==TK_CLOSE ) {
					nextToken();
					return new DoneFilter();
				}
				throw fse("Close Token expected");
			}
		}
		throw fse("Open Token expected");
	}
	
	/**
	 * The message carries mCpos, the count of characters read including the lookahead, plus the
	 * token's name when mToken is one of the ten codes; before the first token mToken is 0 and no
	 * name is given.
	 */
	private FilterSyntaxErrorException fse(final String msg) {
		if( mToken<TK_OPEN || mToken>TK_REMOVE_ALL) return new FilterSyntaxErrorException(msg, mCpos);
		// token names are listed from TK_OPEN onwards
		return new FilterSyntaxErrorException(msg, mCpos, tokenVals[mToken - 1]);
	}

	// tokens
	private static final int TK_OPEN = 1;
	private static final int TK_CLOSE = 2;
	private static final int TK_END = 3;
	private static final int TK_ADD = 4;
	private static final int TK_REMOVE = 5;
	private static final int TK_PROGN = 6;
	private static final int TK_CASE  = 7;
	private static final int TK_DONE  = 8;
	private static final int TK_STRING  = 9;
	private static final int TK_REMOVE_ALL  = 10;

	/**
	 * Entry i names token code i+1, so a new token must be appended here and given the next code.
	 */
	private final static String[] tokenVals = {
		"(",
		")",
		"End",
		"Add",
		"Remove",
		"Progn",
		"Case",
		"Done",
		"String",
		"RemoveAll"
	};

	private int mToken;
	/**
	 * Text of the last TK_STRING token, with escapes removed.
	 */
	private String mStringValue;
	private Reader mReader;
	private int mC;
	private int mCpos;
	private int NextToken() throws FilterSyntaxErrorException {
		int r = NextToken();
		switch(r) {
		case TK_OPEN:
			System.out.println("open");
			break;
		case TK_CLOSE:
			System.out.println("close");
			break;
		case TK_END:
			System.out.println("end");
			break;
		case TK_ADD:
			System.out.println("add");
			break;
		case TK_REMOVE:
			System.out.println("remove");
			break;
		case TK_PROGN:
			System.out.println("progn");
			break;
		case TK_CASE:
			System.out.println("case");
			break;
		case TK_DONE:
			System.out.println("done");
			break;
		case TK_STRING:
			System.out.println("string " + mStringValue);
			break;
		case TK_REMOVE_ALL:
			System.out.println("removeall");
			break;
		}
		return r;
	}

	/**
	 * Outside quotes, a space, a parenthesis, a quote or end of input ends a word, which keyword
	 * classifies; a parenthesis or end that ends a word stays in mC for the next call. For
	 * "(done)" successive calls return TK_OPEN, TK_DONE, TK_CLOSE. A tab or newline becomes part
	 * of the word and fails as an invalid token.
	 */
	private int nextToken() throws FilterSyntaxErrorException {
		boolean inString = false;
		StringBuffer sb = new StringBuffer();
		for (;;) {
			// Inside a string only the closing quote reaches the switch; every other character, an
			// escaped quote included, takes the else branch.
			if (!inString || mC == '\"') {
				switch (mC) {
					case -1 :
						if (sb.length() != 0)
							return keyword(sb);
						readChar();
						mToken = TK_END;
						return mToken;
					case ' ' :
						if (sb.length() != 0)
							return keyword(sb);
						break;
					case '\"' :
						if (inString) {
							mStringValue = sb.toString();
							readChar();
							mToken = TK_STRING;
							return mToken;
						}
						if (sb.length() != 0)
							throw fse("Invalid token");
						inString = true;
						break;
					case '(' :
						if (sb.length() != 0)
							return keyword(sb);
						readChar();
						mToken = TK_OPEN;
						return mToken;
					case ')' :
						if (sb.length() != 0)
							return keyword(sb);
						readChar();
						mToken = TK_CLOSE;
						return mToken;
					default :
						sb.append((char) mC);
						break;
				}
			} else {
				// inside a string a backslash escapes the next character
				if (mC == '\\')
					readChar();
				if (mC == -1)
					throw fse("Unexpeced end of string");
				sb.append((char) mC);
			}
			readChar();
		}
	}

	/**
	 * An IOException from the reader is rethrown as FileReadException, so the scanning methods
	 * declare only syntax errors.
	 */
	private void readChar() {
		try {
			mC = mReader.read();
			++mCpos;
		} catch (IOException e) {
			throw new FileReadException(0, e, "Parser reader");
		}
	}
	/**
	 * Keywords match exactly and case-sensitively, so "Add" or "progn2" is an invalid token.
	 */
	private int keyword(final StringBuffer sb) throws FilterSyntaxErrorException {
		String s = sb.toString();
		if (s.equals("add")) {
			mToken = TK_ADD;
			return mToken;
		} else if (s.equals("remove")) {
			mToken = TK_REMOVE;
			return mToken;
		} else if (s.equals("progn")) {
			mToken = TK_PROGN;
			return mToken;
		} else if (s.equals("case")) {
			mToken = TK_CASE;
			return mToken;
		} if (s.equals("done")) {
			mToken = TK_DONE;
			return mToken;
		} if (s.equals("removeall")) {
			mToken = TK_REMOVE_ALL;
			return mToken;
		}
		throw fse("Invalid token");
	}

}
