/*
 * Outlook message folder that maps well-known Outlook folder names to numeric common types and
 * prints its full slash-separated path followed by that type.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.MessageFolder;

public class OutlookFolder extends MessageFolder
{

    public OutlookFolder(MessageFolder parent, String name, Account account, int commontype)
    {
        super(parent, name, account, commontype);
    }

    public static int outlookFolderNameToCommon(String outlookFolderName, String initialLogicalName)
    {
        // Matching ignores case, so "INBOX" gives 1; null, empty and unlisted names all give 0,
        // and initialLogicalName is never consulted.
        if (outlookFolderName == null || outlookFolderName.length() <= 0) {
            return 0;
        } else if (outlookFolderName.equalsIgnoreCase("inbox"))
            return 1;
        else if (outlookFolderName.equalsIgnoreCase("deleted items"))
            return 4;
        else if (outlookFolderName.equalsIgnoreCase("drafts"))
            return 6;
        else if (outlookFolderName.equalsIgnoreCase("outbox"))
            return 2;
        else if (outlookFolderName.equalsIgnoreCase("sent items"))
            return 3;
        else
            return 0;
    }

    public String toString()
    {
        String s = name;
        // Walks up the parent chain, prepending each ancestor's name: folder "b" under "a" with
        // commontype 1 prints "a/b   logical Type : 1".
        for (MessageFolder f = parent; f != null; f = f.parent) {
            OutlookFolder of = (OutlookFolder)f;
            s = f.name + "/" + s;
        }

        s = s + "   logical Type : " + commontype;
        return s;
    }

}
