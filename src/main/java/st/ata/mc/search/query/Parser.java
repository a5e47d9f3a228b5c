package st.ata.mc.search.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;

/**
 * The query parser. A query is a sequence of clauses, all of which must match (an and, 1001).
 * A clause is a term or terms joined by OR (or '|', 1004); a term is a word, a quoted string,
 * a selector with its value (tag:x, subject:"a b", after:2024-01-31), '-' and a term (not,
 * 1003), or a parenthesized query. A word with '*' at its start or end is a wildcard (1019).
 * Free-text words go through the normalizer; tag and keyword values are kept as written.
 */
public class Parser {
    /** The normalizer the index uses, for callers that give none. */
    private static final FilterTokenListener DEFAULT_NORMALIZER = new CaseFolderTokenListener(null);

    /** Built-in selector names and their tags. */
    private static final HashMap SELECTORS = new HashMap();
    static {
        Object[] s = { "body", 1007, "collection", 1008, "doctype", 1009, "folder", 1010, "from", 1013,
            "objectid", 1014, "subject", 1015, "tag", 1016, "to", 1017, "cc", 1017, "to-cc", 1017,
            "person", 1018, "after", 1005, "before", 1006 };
        for (int i = 0; i < s.length; i += 2)
            SELECTORS.put(s[i], s[i + 1]);
    }

    private final Tokenizer mTok;
    private final FilterTokenListener mNormalizer;

    private Parser(String query, FilterTokenListener normalizer) {
        mTok = new Tokenizer(query);
        mNormalizer = normalizer;
    }

    /**
     * Parses query; null when it has no clause. tknl normalizes free-text words; when null, the
     * index's case folding is used.
     */
    public static Query parseQuery(String query, FilterTokenListener tknl) throws QuerySyntaxErrorException {
        Parser p = new Parser(query, tknl != null ? tknl : DEFAULT_NORMALIZER);
        p.mTok.next();
        Query q = p.sequence();
        if (p.mTok.mToken == Tokenizer.TK_CLOSE)
            throw Tokenizer.error("Unmatched ')'", p.mTok.mStart, 1);
        return q;
    }

    /** True for the built-in selector names. */
    static boolean isSelectorName(String name) {
        return SELECTORS.containsKey(name);
    }

    /** Clauses up to the end or a ')'. */
    private Query sequence() throws QuerySyntaxErrorException {
        ArrayList list = new ArrayList();
        while (mTok.mToken != Tokenizer.TK_END && mTok.mToken != Tokenizer.TK_CLOSE)
            list.add(clause());
        return compound(1001, list);
    }

    private Query clause() throws QuerySyntaxErrorException {
        ArrayList list = new ArrayList();
        list.add(term());
        while (mTok.mToken == Tokenizer.TK_OR) {
            mTok.next();
            list.add(term());
        }
        return compound(1004, list);
    }

    private Query compound(int tag, ArrayList list) {
        if (list.size() < 2)
            return list.isEmpty() ? null : (Query) list.get(0);
        Query first = (Query) list.get(0);
        Query last = (Query) list.get(list.size() - 1);
        return new CompoundQuery(tag, (Query[]) list.toArray(new Query[list.size()]), 1, first.mParseColno,
                last.mParseColno + last.mParseCount - first.mParseColno);
    }

    private Query term() throws QuerySyntaxErrorException {
        int start = mTok.mStart;
        switch (mTok.mToken) {
        case Tokenizer.TK_NOT: {
            mTok.next();
            Query q = term();
            return new UnaryQuery(1003, q, 1, start, q.mParseColno + q.mParseCount - start);
        }
        case Tokenizer.TK_OPEN: {
            mTok.next();
            Query q = sequence();
            if (mTok.mToken != Tokenizer.TK_CLOSE)
                throw Tokenizer.error("Missing ')'", start, 1);
            if (q == null)
                throw Tokenizer.error("Empty parentheses", start, mTok.mEnd - start);
            mTok.next();
            return q;
        }
        case Tokenizer.TK_SELECTOR:
            return selector();
        case Tokenizer.TK_WORD:
        case Tokenizer.TK_QUOTED: {
            Query q = word();
            mTok.next();
            return q;
        }
        case Tokenizer.TK_OR:
            throw Tokenizer.error("OR needs a term on each side", start, mTok.mEnd - start);
        case Tokenizer.TK_CLOSE:
            throw Tokenizer.error("Unmatched ')'", start, 1);
        default:
            throw Tokenizer.error("Missing term", start, 0);
        }
    }

    private Query selector() throws QuerySyntaxErrorException {
        String name = mTok.mValue;
        int start = mTok.mStart;
        mTok.nextValue();
        String text = mTok.mValue;
        boolean quoted = mTok.mToken == Tokenizer.TK_QUOTED;
        int count = mTok.mEnd - start;
        Query q;
        Integer tag = (Integer) SELECTORS.get(name);
        if (tag == null) {
            AList def = Tokenizer.getExtendedSelector(name);
            WordQuery w = new WordQuery(quoted ? 1021 : 1020, text, 1, mTok.mStart, mTok.mEnd - mTok.mStart);
            String[] values = def.getType("values") == 133 ? def.getStringArray("values") : null;
            boolean negate = def.getType("negate") == 3 && def.getInt("negate") == 1;
            q = new GenericSelectorQuery(name, def.getString("prefix"), negate, values, w, 1, start, count);
        } else if (tag.intValue() == 1005 || tag.intValue() == 1006) {
            q = new DateQuery(tag.intValue(), date(text), 1, start, count);
        } else if (tag.intValue() == 1008 || tag.intValue() == 1009 || tag.intValue() == 1010
                || tag.intValue() == 1014 || tag.intValue() == 1016) {
            WordQuery w = new WordQuery(quoted ? 1021 : 1020, text, 1, mTok.mStart, mTok.mEnd - mTok.mStart);
            q = new UnaryQuery(tag.intValue(), w, 1, start, count);
        } else {
            q = new UnaryQuery(tag.intValue(), word(), 1, start, count);
        }
        mTok.next();
        return q;
    }

    /** The current word or quoted token as a free-text word, normalized. */
    private WordQuery word() throws QuerySyntaxErrorException {
        String text = mTok.mValue;
        int tag = 1020;
        if (mTok.mToken == Tokenizer.TK_QUOTED) {
            tag = 1021;
        } else if (text.indexOf('*') >= 0) {
            tag = 1019;
            boolean letter = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                letter |= c != '*';
                if (c == '*' ? i != 0 && i != text.length() - 1 : !(c < 0x7f && Character.isLetter(c)))
                    throw Tokenizer.error("A wildcard is letters with '*' at the start or end", mTok.mStart,
                            mTok.mEnd - mTok.mStart);
            }
            if (!letter)
                throw Tokenizer.error("A wildcard needs a letter", mTok.mStart, mTok.mEnd - mTok.mStart);
        }
        String n = mNormalizer.filter(text);
        return new WordQuery(tag, n == null ? "" : n, 1, mTok.mStart, mTok.mEnd - mTok.mStart);
    }

    /**
     * A date as milliseconds, or as yyyy-mm-dd: then 1 ms before its local midnight. The index
     * bounds are inclusive and docids whole seconds, so no docid lies on that bound: after:D is
     * from D on, before:D before D, and each is the exact complement of its negation.
     */
    private long date(String text) throws QuerySyntaxErrorException {
        try {
            if (text.matches("\\d+"))
                return Long.parseLong(text);
            if (!text.matches("\\d{4}-\\d{2}-\\d{2}"))
                throw new ParseException(text, 0);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(text).getTime() - 1;
        } catch (ParseException | NumberFormatException e) {
            throw Tokenizer.error("Invalid date", mTok.mStart, mTok.mEnd - mTok.mStart);
        }
    }
}
