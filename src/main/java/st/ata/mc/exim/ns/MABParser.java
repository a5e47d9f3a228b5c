package st.ata.mc.exim.ns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a Mozilla address book (abook.mab), a Mork text database. Dictionaries
 * <code>&lt;(80=LastName)...&gt;</code> name the columns (after <code>&lt;(a=c)&gt;</code>) and
 * the atoms (values). Tables <code>{1:^80 ...}</code> hold rows <code>[1(^84^81)(^83=John)]</code>
 * or bare row references (<code>-id</code> removes one). Groups
 * <code>@$${n{@ ... @$$}n}@</code> hold later edits, which override earlier ones; an aborted group
 * is skipped. Rows of the card scope are the contacts, rows of the list scope the mailing lists;
 * rows that only sit in a table of the "deleted" kind are left out.
 */
public class MABParser {

  private static final String CARD_SCOPE = "ns:addrbk:db:row:scope:card:all";
  private static final String LIST_SCOPE = "ns:addrbk:db:row:scope:list:all";

  private final InputStream mIn;
  private String mText;
  private int mPos;
  private final Map mColumns = new HashMap();
  private final Map mAtoms = new HashMap();
  /** scope ":" id to Record, in order of first appearance */
  private final Map mRows = new LinkedHashMap();
  /** table key to Table */
  private final Map mTables = new LinkedHashMap();
  private Record[] mContacts = new Record[0];
  private Record[] mLists = new Record[0];

  /**
   * Opens the address book at path; parse() reads it.
   */
  public MABParser(String path) throws FileNotFoundException {
    mIn = new FileInputStream(path);
  }

  /**
   * Reads the whole address book and closes it.
   */
  public void parse() throws IOException {
    try {
      mText = new String(mIn.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      mIn.close();
    }
    mPos = 0;
    int n = mText.length();
    while (mPos < n) {
      char c = mText.charAt(mPos);
      if (c == '<') {
        parseDict();
      } else if (c == '{') {
        parseTable();
      } else if (c == '[') {
        parseRow(null);
      } else if (c == '@') {
        parseGroupMark();
      } else if (c == '/' && mText.startsWith("//", mPos)) {
        skipComment();
      } else {
        mPos++;
      }
    }
    collect();
  }

  /**
   * The cards (type "80"), in file order.
   */
  public Record[] getContacts() {
    return mContacts;
  }

  /**
   * The mailing lists (type "81"), each with its members as getObject("List").
   */
  public Record[] getMailingLists() {
    return mLists;
  }

  /**
   * One row of the address book: a card or a mailing list.
   */
  public static class Record {
    private final String mType;
    private final String mId;
    private final Map mCells = new LinkedHashMap();
    private String[] mList;

    Record(String type, String id) {
      mType = type;
      mId = id;
    }

    /**
     * "80" for a card, "81" for a mailing list.
     */
    public String getType() {
      return mType;
    }

    /**
     * The value of the named column, as written in the file ($XX escapes kept), or null.
     */
    public String getValue(String column) {
      return (String) mCells.get(column);
    }

    /**
     * "List" gives the members of a mailing list (String[], each "\"Name\" &lt;address&gt;" or the
     * bare address); any other key gives getValue(key).
     */
    public Object getObject(String key) {
      return "List".equals(key) ? (Object) mList : getValue(key);
    }

    public String toString() {
      return "MAB record " + mType + ":" + mId + " " + mCells;
    }
  }

  private static class Table {
    String mScope;
    String mKind = "";
    Set mRowKeys = new LinkedHashSet();
  }

  // --- results ---------------------------------------------------------------------------------

  private void collect() {
    Set live = new LinkedHashSet();
    for (Iterator it = mTables.values().iterator(); it.hasNext();) {
      Table t = (Table) it.next();
      if (t.mKind.indexOf("deleted") == -1) {
        live.addAll(t.mRowKeys);
      }
    }
    List cards = new ArrayList();
    List lists = new ArrayList();
    for (Iterator it = mRows.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      Record r = (Record) e.getValue();
      if (!live.contains(e.getKey())) {
        continue;
      }
      if ("80".equals(r.mType)) {
        cards.add(r);
      } else if ("81".equals(r.mType)) {
        lists.add(r);
      }
    }
    for (int i = 0; i < lists.size(); i++) {
      Record list = (Record) lists.get(i);
      List members = new ArrayList();
      // Members are the columns Address1..N, each the hex id of a card row.
      for (int k = 1; list.getValue("Address" + k) != null; k++) {
        Record card = (Record) mRows.get(CARD_SCOPE + ":" + list.getValue("Address" + k).toUpperCase());
        String mail = card == null ? null : card.getValue("PrimaryEmail");
        if (mail == null || mail.length() == 0) {
          continue;
        }
        String name = card.getValue("DisplayName");
        members.add(name == null || name.length() == 0 ? mail : "\"" + name + "\" <" + mail + ">");
      }
      list.mList = (String[]) members.toArray(new String[members.size()]);
    }
    mContacts = (Record[]) cards.toArray(new Record[cards.size()]);
    mLists = (Record[]) lists.toArray(new Record[lists.size()]);
  }

  // --- syntax ----------------------------------------------------------------------------------

  private void parseDict() throws IOException {
    mPos++;
    Map space = mAtoms;
    for (;;) {
      char c = next();
      if (c == '>') {
        mPos++;
        return;
      } else if (c == '<') {
        // meta dictionary: (a=c) switches to the column namespace
        mPos++;
        while (next() == '(') {
          mPos++;
          String[] cell = readDictCell();
          if (cell[0].equals("a")) {
            space = cell[1].equals("c") ? mColumns : mAtoms;
          }
        }
        expect('>');
      } else if (c == '(') {
        mPos++;
        String[] cell = readDictCell();
        space.put(cell[0].toUpperCase(), cell[1]);
      } else {
        throw new IOException("unexpected '" + c + "' in dictionary at " + mPos);
      }
    }
  }

  private String[] readDictCell() throws IOException {
    int eq = mText.indexOf('=', mPos);
    if (eq == -1) {
      throw new IOException("bad dictionary cell at " + mPos);
    }
    String id = mText.substring(mPos, eq).trim();
    mPos = eq + 1;
    return new String[] { id, readLiteral() };
  }

  private void parseTable() throws IOException {
    mPos++;
    next();
    String id = readToken();
    boolean cut = id.startsWith("-");
    String key = rowKey(cut ? id.substring(1) : id, null);
    Table t = (Table) mTables.get(key);
    if (t == null) {
      t = new Table();
      t.mScope = key.substring(0, key.lastIndexOf(':'));
      mTables.put(key, t);
    }
    if (cut) {
      t.mRowKeys.clear();
    }
    for (;;) {
      char c = next();
      if (c == '}') {
        mPos++;
        return;
      } else if (c == '{') {
        // meta table: (k^BF:c) names the kind of table
        mPos++;
        while (next() != '}') {
          if (mText.charAt(mPos) == '(') {
            mPos++;
            String[] cell = readCell();
            if (cell[0].equals("k")) {
              t.mKind = cell[1];
            }
          } else {
            mPos++;
          }
        }
        mPos++;
      } else if (c == '[') {
        parseRow(t);
      } else if (c == '@') {
        parseGroupMark();
      } else {
        String ref = readToken();
        if (ref.length() == 0) {
          throw new IOException("unexpected '" + c + "' in table at " + mPos);
        }
        boolean remove = ref.startsWith("-");
        String rowKey = rowKey(remove ? ref.substring(1) : ref, t.mScope);
        if (remove) {
          t.mRowKeys.remove(rowKey);
        } else {
          t.mRowKeys.add(rowKey);
        }
      }
    }
  }

  private void parseRow(Table t) throws IOException {
    mPos++;
    next();
    String id = readToken();
    boolean cut = id.startsWith("-");
    String key = rowKey(cut ? id.substring(1) : id, t == null ? null : t.mScope);
    Record r = (Record) mRows.get(key);
    if (r == null) {
      int colon = key.lastIndexOf(':');
      String scope = key.substring(0, colon);
      String type = CARD_SCOPE.equals(scope) ? "80" : LIST_SCOPE.equals(scope) ? "81" : scope;
      r = new Record(type, key.substring(colon + 1));
      mRows.put(key, r);
    }
    if (cut) {
      r.mCells.clear();
    }
    for (;;) {
      char c = next();
      if (c == ']') {
        mPos++;
        break;
      } else if (c == '(') {
        mPos++;
        String[] cell = readCell();
        r.mCells.put(cell[0], cell[1]);
      } else if (c == '-' && mText.startsWith("-(", mPos)) {
        mPos += 2;
        r.mCells.remove(readCell()[0]);
      } else if (c == '[') {
        // meta row: nothing the address book needs
        mPos = mText.indexOf(']', mPos) + 1;
      } else {
        throw new IOException("unexpected '" + c + "' in row at " + mPos);
      }
    }
    if (t != null) {
      t.mRowKeys.add(key);
    }
  }

  /**
   * Reads "column value)" after the '(' of a cell: the column is ^id or a name, the value ^id,
   * =literal or nothing.
   */
  private String[] readCell() throws IOException {
    String col;
    if (mText.charAt(mPos) == '^') {
      mPos++;
      col = (String) mColumns.get(readToken().toUpperCase());
    } else {
      int start = mPos;
      while (mPos < mText.length() && "=^)".indexOf(mText.charAt(mPos)) == -1) {
        mPos++;
      }
      col = mText.substring(start, mPos).trim();
    }
    String value = "";
    char c = at();
    if (c == '=') {
      mPos++;
      value = readLiteral();
    } else if (c == '^') {
      mPos++;
      String ref = readToken();
      Map space = mAtoms;
      if (ref.endsWith(":c")) {
        ref = ref.substring(0, ref.length() - 2);
        space = mColumns;
      }
      value = (String) space.get(ref.toUpperCase());
      next();
      expect(')');
    } else {
      expect(')');
    }
    return new String[] { col == null ? "" : col, value == null ? "" : value };
  }

  /**
   * Reads a value up to its unescaped ')'. A backslash before a line break continues the value
   * on the next line, and "\)" gives ')'. "\\", "\$" and $XX stay as written: the contact writer
   * decodes them for the fields that need it.
   */
  private String readLiteral() throws IOException {
    StringBuffer sb = new StringBuffer();
    int n = mText.length();
    while (mPos < n) {
      char c = mText.charAt(mPos++);
      if (c == ')') {
        return sb.toString();
      }
      if (c == '\\' && mPos < n) {
        char d = mText.charAt(mPos++);
        if (d == '\r' || d == '\n') {
          if (d == '\r' && mPos < n && mText.charAt(mPos) == '\n') {
            mPos++;
          }
          continue;
        }
        if (d == '\\' || d == '$') {
          sb.append('\\');
        }
        sb.append(d);
      } else {
        sb.append(c);
      }
    }
    throw new IOException("unterminated value");
  }

  private void parseGroupMark() throws IOException {
    if (mText.startsWith("@$${", mPos)) {
      int open = mText.indexOf("{@", mPos + 4);
      int end = mText.indexOf("@$$}", mPos);
      if (open == -1 || end == -1) {
        throw new IOException("unterminated group at " + mPos);
      }
      if (mText.startsWith("~abort~", end + 4)) {
        // an aborted transaction: its edits never happened
        mPos = mText.indexOf("}@", end) + 2;
      } else {
        mPos = open + 2;
      }
    } else if (mText.startsWith("@$$}", mPos)) {
      mPos = mText.indexOf("}@", mPos) + 2;
    } else {
      mPos++;
    }
    if (mPos < 2) {
      throw new IOException("unterminated group");
    }
  }

  private String rowKey(String ref, String tableScope) {
    int colon = ref.indexOf(':');
    String scope = tableScope;
    if (colon != -1) {
      scope = resolveScope(ref.substring(colon + 1));
      ref = ref.substring(0, colon);
    }
    return scope + ":" + ref.toUpperCase();
  }

  private String resolveScope(String s) {
    if (s.startsWith("^")) {
      String name = (String) mColumns.get(s.substring(1).toUpperCase());
      return name == null ? s : name;
    }
    return s;
  }

  /** Reads an id, a ^ref or id:scope, up to a delimiter. */
  private String readToken() {
    int start = mPos;
    int n = mText.length();
    while (mPos < n && " \t\r\n()[]{}<>=".indexOf(mText.charAt(mPos)) == -1
        && !(mPos > start && mText.charAt(mPos) == '^' && mText.charAt(mPos - 1) != ':')) {
      mPos++;
    }
    return mText.substring(start, mPos);
  }

  /** Skips white space and comments, and returns the next character. */
  private char next() throws IOException {
    int n = mText.length();
    while (mPos < n) {
      char c = mText.charAt(mPos);
      if (Character.isWhitespace(c) || (c == '\\' && mPos + 1 < n && "\r\n".indexOf(mText.charAt(mPos + 1)) != -1)) {
        mPos++;
      } else if (c == '/' && mText.startsWith("//", mPos)) {
        skipComment();
      } else {
        return c;
      }
    }
    throw new IOException("unexpected end of address book");
  }

  private char at() throws IOException {
    if (mPos >= mText.length()) {
      throw new IOException("unexpected end of address book");
    }
    return mText.charAt(mPos);
  }

  private void expect(char c) throws IOException {
    if (next() != c) {
      throw new IOException("expected '" + c + "' at " + mPos);
    }
    mPos++;
  }

  private void skipComment() {
    while (mPos < mText.length() && mText.charAt(mPos) != '\n') {
      mPos++;
    }
  }
}
