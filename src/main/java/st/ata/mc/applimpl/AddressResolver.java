package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Resolves aliases: an alias is the nickname of a contact, or of a distribution list (a contact
 * of type LIST whose members are addresses or other aliases). Lists are expanded recursively.
 * Nicknames compare ignoring case.
 */
class AddressResolver {
    private static final String CONTACTS = "doctype:contact -tag:extinct";
    private final DocumentStoreImpl mStore;

    AddressResolver(DocumentStoreImpl store) {
        mStore = store;
    }

    /** True if a contact or list has the nickname alias. */
    boolean isAliasAssigned(String alias) {
        return !byNickname(alias).isEmpty();
    }

    /** "addresses" and "docids" (String[]) of the contacts alias resolves to. */
    AList expandAlias(String alias) {
        LinkedHashSet addrs = new LinkedHashSet();
        LinkedHashSet docids = new LinkedHashSet();
        expand(alias, addrs, docids, new HashSet());
        AList result = new HashtableAList();
        result.putStringArray("addresses", (String[]) addrs.toArray(new String[addrs.size()]));
        result.putStringArray("docids", (String[]) docids.toArray(new String[docids.size()]));
        return result;
    }

    /** True if memberName (an alias or an address) is in the list listName, directly or not. */
    boolean isValidListMember(String listName, String memberName) {
        ArrayList lists = byNickname(listName);
        boolean isList = false;
        for (int i = 1; i < lists.size(); i += 2)
            isList |= "LIST".equals(ContactUtil.getType((Contact) lists.get(i)));
        if (!isList)
            return false;
        LinkedHashSet addrs = new LinkedHashSet();
        LinkedHashSet docids = new LinkedHashSet();
        expand(listName, addrs, docids, new HashSet());
        if (addrs.contains(address(memberName).toLowerCase()))
            return true;
        String[] m = resolveToDocids(memberName);
        return m.length > 0 && docids.containsAll(Arrays.asList(m));
    }

    /** The docids of the contacts name resolves to (none for an unknown name). */
    String[] resolveToDocids(String name) {
        LinkedHashSet docids = new LinkedHashSet();
        expand(name, new LinkedHashSet(), docids, new HashSet());
        return (String[]) docids.toArray(new String[docids.size()]);
    }

    /** Adds the addresses (lower case) and docids name stands for; seen stops cycles. */
    private void expand(String name, LinkedHashSet addrs, LinkedHashSet docids, HashSet seen) {
        if (!seen.add(name.trim().toLowerCase()))
            return;
        ArrayList hits = byNickname(name);
        if (hits.isEmpty()) {
            String addr = address(name).toLowerCase();
            addrs.add(addr);
            ArrayList all = contacts();
            for (int i = 0; i < all.size(); i += 2) {
                String[] mails = ContactUtil.getAllEmailAddresses((Contact) all.get(i + 1));
                for (int j = 0; j < mails.length; j++)
                    if (mails[j].equalsIgnoreCase(addr))
                        docids.add(all.get(i));
            }
            return;
        }
        for (int i = 0; i < hits.size(); i += 2) {
            Contact c = (Contact) hits.get(i + 1);
            if ("LIST".equals(ContactUtil.getType(c))) {
                String[] members = ContactUtil.getListMembers(c);
                for (int j = 0; j < members.length; j++)
                    expand(members[j], addrs, docids, seen);
            } else {
                docids.add(hits.get(i));
                String[] mails = ContactUtil.getAllEmailAddresses(c);
                for (int j = 0; j < mails.length; j++)
                    addrs.add(mails[j].toLowerCase());
            }
        }
    }

    /** The address in a list member such as "\"Joe\" joe@x.org" or "Joe <joe@x.org>". */
    static String address(String member) {
        String s = member.trim();
        int lt = s.lastIndexOf('<');
        if (lt >= 0 && s.endsWith(">"))
            return s.substring(lt + 1, s.length() - 1).trim();
        int sp = s.lastIndexOf(' ');
        return sp >= 0 ? s.substring(sp + 1) : s;
    }

    /** docid, contact pairs of the contacts whose nickname is name. */
    private ArrayList byNickname(String name) {
        ArrayList all = contacts();
        ArrayList result = new ArrayList();
        for (int i = 0; i < all.size(); i += 2) {
            String nick = ContactUtil.getNickName((Contact) all.get(i + 1));
            if (nick != null && nick.trim().equalsIgnoreCase(name.trim())) {
                result.add(all.get(i));
                result.add(all.get(i + 1));
            }
        }
        return result;
    }

    /** docid, contact pairs of every contact not extinct. */
    private ArrayList contacts() {
        long[] docids;
        try {
            docids = mStore.getDocids(CONTACTS);
        } catch (InterruptedException e) {
            throw new TaskInterruptedException(0, e);
        }
        ArrayList result = new ArrayList();
        for (int i = 0; i < docids.length; i++) {
            String id = String.valueOf(docids[i]);
            result.add(id);
            result.add(mStore.getContact(id));
        }
        return result;
    }
}
