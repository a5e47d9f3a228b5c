package st.ata.mc.appl;

import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import st.ata.mc.contact.Contact;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * The public handle of an open repository, as Application.openRepository returns it. A contact
 * read from the store keeps it (ContactImpl).
 */
public interface DocumentStore extends DocumentStoreDocuments {
    /** Cancels this store's operations and closes the repository. */
    void close();

    /** The repository directory. */
    String getPath();

    /** The "me" addresses. */
    String[] getMeList();

    /** Sets the "me" addresses; delete flags each entry for removal. */
    void setMeList(String[] meList, boolean[] delete);

    /** The contact stored as docid. */
    Contact getContact(String docid);

    /** The contact in a vCard part of docid. */
    Contact getContact(String docid, int[] partid);

    /** Marks the contact extinct (undoable). */
    void deleteContact(String docid);

    /** Marks the calendar item extinct. */
    void deleteCalEvent(String docid);

    /** A new, empty contact; saved through saveDoc. */
    Contact newContact();

    /** Whether a contact nickname or list is called alias. */
    boolean isAliasAssigned(String alias);

    /** The addresses an alias stands for. */
    AList expandAlias(String alias);

    /** Whether memberName is in the list listName. */
    boolean isValidListMember(String listName, String memberName);

    /** The contact docids a name or list resolves to. */
    String[] resolveToDocids(String name);

    /** Notes that address was chosen to complete prefix. */
    void noteAddrCompletion(String prefix, String[] otherAddrs, String address);

    /** Notes that addr was used in docid. */
    void noteAddressUsed(String addr, String docid);

    /** Completions for an address prefix. */
    String[] guessAddr(String prefix, String[] otherAddrs, int count);

    /** Forgets an address. */
    void removeAddress(String addr);

    /** The accounts of this store. */
    Accounts getAccounts();

    /** The raw summary record of a document. */
    Text getRawSummary(String docid);

    /** The raw summary records of documents. */
    Text[] getRawSummary(String[] docids);

    /** The summaries of documents, encoded in one block. */
    byte[] getBulkSummary(String[] docids);

    /** Downloads mail or feeds for an account (acnt "name": pop3, imap, rss). */
    Operation downloadDocuments(String account, AList acnt, String context, Object clientData);

    /** Sends the documents matching query by SMTP. */
    Operation uploadDocuments(String smtpServer, AList acnt, String context, Object clientData, String query);

    /** Imports documents (importParams "name": mbox, eudora, netscape, vcf, ...). */
    Operation importDocuments(String importerName, AList importParams, String context, Object clientData);

    /** Exports the documents matching query (or importParams "docids"). */
    Operation exportDocuments(String exporter, AList exportParams, String context, Object clientData, String query);

    /** Keeps live hit counts of named queries (name to query). */
    Operation runQueryCounter(AList queries, String context, Object clientData) throws QuerySyntaxErrorException;

    /** A query to refine and run. */
    RefinedQuery newQuery(String query);

    /** A document or one of its parts. */
    AList getPart(String docid, int[] partid);

    /** Saves a part to a file. */
    void savePartAs(String did, int[] partid, String filename);

    /** Saves a new document, or a new version when doc holds "docid"; returns its docid. */
    String saveDoc(AList doc, String[] tags);

    /** The configuration list name, or null. */
    AList getConfig(String name);

    /** Stores a configuration list; null deletes it. */
    void setConfig(String name, AList list);

    /** Deletes a configuration list. */
    void deleteConfig(String name);

    /** A new empty AList. */
    AList newAList();

    /** Sets the extended query selectors. */
    void setExtendedQuerySelectors(AList[] sels);

    /** Defines or redefines a rule. */
    void setRule(String ruleid, String rulespec) throws FilterSyntaxErrorException, QuerySyntaxErrorException;

    /** Applies rules to smart groups by age. */
    Operation manageSubscriptions(AList list, String context, Object clientData);

    /** Every tag in use. */
    String[] getAllTags();

    /** Every tag known. */
    String[] getTagList();

    /** The tags of a document. */
    String[] getTags(String docid);

    /** Renames tags from[i] to to[i]. */
    void renameTags(String[] from, String[] to);

    /** Deletes tags. */
    void deleteTags(String[] tags);

    /** As modifyTags, undoable with the given undo and redo messages. */
    void modifyTags(String[] docids, String[] aTags, String[] rTags, String undo, String redo);

    /** Undoes the last tag change; returns its message. */
    String undo();

    /** Redoes the last undone change; returns its message. */
    String redo();

    /** Applies a rule to the documents matching query, in the background. */
    Operation applyRule(String ruleid, String query, String context, Object clientData) throws QuerySyntaxErrorException;

    /** Applies a rule to documents, in the background. */
    Operation applyRuleOn(String ruleid, String[] docids, String context, Object clientData);

    /** Applies a rule to the documents matching query, now. */
    void applyRule(String ruleid, String query) throws QuerySyntaxErrorException;

    /** Applies a rule to documents now, undoably. */
    void applyRuleOn(String ruleid, String[] docids, String undo, String redo);

    /** Removes purged documents from storage. */
    Operation purge(String context, Object clientData);

    /** Merges the index. */
    Operation maintenance(String context, Object clientData);

    /** The debug plugins found. */
    AList[] getDebugPlugins();

    /** Runs a debug plugin; returns its output. */
    InputStream executeDebugPlugin(String name, String[] argv);

    /** Adds the directory listing and statistics to a zip. */
    void zipPackagedLog(ZipOutputStream zos);

    /** The iCalendar text of a calendar item. */
    String getiCalStreamForCalendar(String docid);

    /** Saves iCalendar text, as a new version of docid when given; returns the docid. */
    String saveCalendar(String docid, String iCalString);
}
