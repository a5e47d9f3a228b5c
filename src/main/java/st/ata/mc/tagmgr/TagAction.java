/*
 * Represents one pending change to a tag (create, update, delete or rename) together with the
 * docids it adds and removes, and folds later changes into it. An action is built by the
 * constructor or by readFromLog, and merge combines a newer action into this one in place.
 * toLogString writes it in the parenthesized form meant for readFromLog, and toAList exposes it as
 * key/value pairs. The constructor and merge both finish by calling removeDuplicates and then
 * zCheck, which checks that the lists are strictly descending.
 */
package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.LongVector;
import st.ata.util.X;

class TagAction implements Cloneable {

    //ops
    public static final int NOOP = 0;
    /**
     * The op codes are indexes into OPS, so getOp and toLogString rely on the two staying in the
     * same order.
     */
    public static final int CREATE = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int RENAME = 4;

    public static final String TAG_NAME = "addresstag";

    private static final String[] OPS = {"noop", "create", "update", "delete", "rename"};

    //attributes

    public int type;
    public String tag;
    public int id = -1;

    public LongVector addedDocids;
    public LongVector removedDocids;

    /**
     * Incoming vectors are cloned so that the later removeDuplicates calls and in-place merges
     * never alter the caller's vectors.
     */
    public TagAction(int type, int id, String tag, LongVector added, LongVector removed) {
        this.type = type;
        this.tag = tag;

        if (type != DELETE) {
            this.addedDocids = added == null ? null : (LongVector) added.clone();
            // An empty removed list is stored as null.
            this.removedDocids = (removed != null && removed.size() > 0) ? (removed == null ? null : (LongVector) removed.clone()) : null;
        } else { //delete only - handle either of added or removed if other one is nul
            // A DELETE keeps only a removed list, taken from added when removed is null, so
            // addedDocids stays null and zCheck returns at once.
            this.removedDocids = (removed == null && added != null) ? (added == null ? null : (LongVector) added.clone()) : (removed == null ? null : (LongVector) removed.clone());
        }

        this.id = id;
        removeDuplicates();
        zCheck();
    }


    /**
     * Returns the op code for a name by its position in OPS, for example "delete" gives 3, and
     * gives -1 for an unknown name; a null op fails on op.equals.
     */
    public static int getOp(String op) {
        for (int i = 0; i < OPS.length; i++) {
            if (op.equals(OPS[i])) return i;
        }
        return -1;
    }

    //static factory

    public static TagAction readFromLog(PushbackReader push) throws IOException {
        return TagSXParser.doIt(push);
    }


    //write this out to a string that can be rebuilt with readFromLog


    public static void toTagSXExpr(LongVector al, StringBuffer sb) {
        // A null vector becomes an empty array, so toLogString always has an array to write.
        if (al == null) {
            sb.append("(stringarray)");
            return;
        }
        sb.append("(stringarray ");
        // For example, {7, 3} yields (stringarray  "7"  "3" ).
        for (int i = 0; i < al.size(); i++) sb.append(" \"").append(al.elementAt(i)).append("\" ");
        sb.append(")");
    }

    public static String toTagSXExpr(LongVector al) {
        StringBuffer sb = new StringBuffer(128);
        toTagSXExpr(al, sb);
        return sb.toString();
    }   


    public boolean empty() {
        // An UPDATE whose two lists are null or empty changes nothing, so it counts as empty like
        // a NOOP.
        return (type == NOOP || (type == UPDATE && (addedDocids == null || addedDocids.size() == 0) && (removedDocids == null || removedDocids.size() == 0)));
    }

    //merge other into this


    public void merge(TagAction other, boolean throwEx) {
        if (type == NOOP || type == DELETE || other.type == NOOP || other.type == CREATE) {
            X.check(false, "Not an allowed operation: current = " + OPS[type] + ", new = " + OPS[other.type]);
        }

        // CREATE followed by DELETE cancels out to NOOP, while UPDATE or RENAME followed by DELETE
        // becomes DELETE with no docids.
        if (other.type == DELETE) {
            type = type == CREATE ? NOOP : DELETE;
            removedDocids = addedDocids = null;
            return;
        }
        if (other.type == RENAME) {
            // A rename of a tag that is still being created keeps the CREATE op and only takes the
            // new name.
            if (type != CREATE) type = RENAME;
            tag = other.tag;
        }

        if (addedDocids == null) {
            if (other.addedDocids != null) addedDocids = (LongVector) other.addedDocids.clone();
        } else {
            // A later removal cancels an earlier addition: with added {9,5}, merging other.removed
            // {5} leaves added {9}.
            if (other.removedDocids != null) addedDocids.removeElementsDescending(other.removedDocids.getElements());
            if (other.addedDocids != null) addedDocids.insertElementsDescending(other.addedDocids.getElements());
        }
        if (removedDocids == null) {
            if (other.removedDocids != null) removedDocids = (LongVector) other.removedDocids.clone();
        } else {
            // The same works the other way, so a docid re-added after a removal leaves the removed
            // list.
            if (other.addedDocids != null) removedDocids.removeElementsDescending(other.addedDocids.getElements());
            if (other.removedDocids != null)
                removedDocids.insertElementsDescending(other.removedDocids.getElements());
        }
        removeDuplicates();
        zCheck();
    }

    //docid lists must be strictly descending
    public void zCheck() {
        if (addedDocids == null) return; //noop etc 
        // Whenever there are added docids, the tag name must not be blank.
        X.check(!(forgeKey().trim().length() <= 0));
        if (addedDocids.size() > 1) {
            for (int i = 1; i < addedDocids.size(); i++) {
                // Each element must be strictly greater than the next, so {9,5,2} passes and {5,5}
                // does not; removeDuplicates runs before this check.
                X.check(!(!(addedDocids.elementAt(i - 1) > addedDocids.elementAt(i))));
            }
        }
        if (removedDocids == null) ;
        else if (removedDocids.size() > 1) {
            for (int i = 1; i < removedDocids.size(); i++) {
                X.check(!(!(removedDocids.elementAt(i - 1) > removedDocids.elementAt(i))));
            }
        }
    }

    public boolean existsRecord() {
        return (type != NOOP && type != DELETE);
    }

    public boolean existsRecord(String tag) {
        return (type != NOOP && type != DELETE && this.tag.equals(tag));
    }

    protected Object clone() throws CloneNotSupportedException {
        TagAction copy = (TagAction) super.clone();
        // The lists are deep-copied because merge changes them in place, and a shared vector would
        // carry those changes into the original.
        if (addedDocids != null) copy.addedDocids = (LongVector) addedDocids.clone();
        if (removedDocids != null) copy.removedDocids = (LongVector) removedDocids.clone();
        return copy;
    }

    public String toLogString() {
        // Only CREATE through RENAME may be written, because a NOOP has no log form.
        X.check(type > NOOP && type < OPS.length, type + "");

        String record = "(stringarray)", record2 = "(stringarray)";

        if (addedDocids != null) {
            record = toTagSXExpr(addedDocids);
        }
        if (removedDocids != null) {
            record2 = toTagSXExpr(removedDocids);
        }

        // Quotes and newlines in the tag name are escaped so that the quoted tagname field stays
        // one string.
        String tag = quoteEscape(this.tag);
        return "\n((op \"" + OPS[type] + "\") \n (id \"" + id + "\")\n (tagname \"" + tag + "\")\n (addeddocids " + record + ")\n (removeddocids " + record2 + " )))\n";
    }

    //prefix quotes and newlines with a backslash
    private String quoteEscape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\"' || s.charAt(i) == '\n') sb.append('\\');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }


    public AList toAList() {
        HashtableAList alist = new HashtableAList();
        alist.putString("id", new Long(id).toString());
        alist.putString(TAG_NAME, forgeKey());
        if (addedDocids != null) alist.putLongArray("addeddocids", addedDocids.getElements());
        if (removedDocids != null) alist.putLongArray("removededdocids", removedDocids.getElements());
        return alist;
    }


    public boolean matchKey(String tag) {
        return (this.tag.equals(tag));
    }

    public String forgeKey() {
        return tag;
    }

    private void removeDuplicates() {
        if (addedDocids != null) addedDocids.removeDuplicates();
        if (removedDocids != null) removedDocids.removeDuplicates();
    }


}
