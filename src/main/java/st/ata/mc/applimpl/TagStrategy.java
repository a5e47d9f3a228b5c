/*
 * Abstract base for deciding which tags to add to and remove from a repository document for a
 * given item. Subclasses provide the two abstract methods. The protected helpers put tag strings
 * into a caller-supplied Set, so tags that appear more than once collapse into one.
 */
package st.ata.mc.applimpl;

import java.util.Set;

import st.ata.mc.exim.MessageFolder;
import st.ata.mc.repository.DocPlusPlus;

public abstract class TagStrategy
{
   public abstract String[] tagsForAddition(BloombaItem bi, DocPlusPlus ddoc);
   public abstract String[] tagsForRemoval(BloombaItem bi, DocPlusPlus ddoc);

   /**
    * Each known mark maps to one tag, for example "spam" gives $M_spam; "queued" and any
    * unrecognised mark add nothing.
    */
   protected void addMarks(Set result,
                           String[] marks)
   {
      for (int i = 0; i < marks.length; ++i)
      {
         String mark = marks[i];
         if (mark.equals("unread"))
            result.add("$status_unread");
         else
         if (mark.equals("sent"))
            result.add("sent");
         else
         if (mark.equals("queued"))
            // do nothing
            ;
         else
         if (mark.equals("draft"))
            result.add("draft");
         else
         if (mark.equals("spam"))
            result.add("$M_spam");
         else
         if (mark.equals("priority_high"))
            result.add("$priority_high");
         else
         if (mark.equals("priority_low"))
            result.add("$priority_low");
         else
         if (mark.equals("flagged"))
            result.add("$M_flagged");
      }
   }

   /**
    * commontype values 1 to 6 map to fixed folder tags, for example 3 gives $F_Sent; 0 and any
    * other value use $F_ plus the folder's name.
    */
   protected void addFolders(Set result,
                             MessageFolder[] folders)
   {
      for (int i = 0; i < folders.length; ++i)
      {
         MessageFolder folder = folders[i];
         if (folder.commontype == 0)
            result.add("$F_" + folder.name);
         else
         if (folder.commontype == 1)
            result.add("$F_Inbox");
         else
         if (folder.commontype == 2)
            result.add("$F_Outbox");
         else
         if (folder.commontype == 3)
            result.add("$F_Sent");
         else
         if (folder.commontype == 4)
            result.add("$F_Deleted");
         else
         if (folder.commontype == 5)
            result.add("$F_Spam");
         else
         if (folder.commontype == 6)
            result.add("$F_Drafts");
         else
            result.add("$F_" + folder.name);
      }
   }

   /**
    * Unlike the overload above, this one uses the item's local name for each of its folders,
    * giving $F_<localName>.
    */
   protected void addFolders(Set result,
                             BloombaItem bi)
   {
      MessageFolder[] folders = bi.getMessageFolders();
      bi.getLocalName("Root-Folder");
      for (int j = 0; j < folders.length; ++j)
      {
         MessageFolder folder = folders[j];
         String localName = bi.getLocalName(folder);
         result.add("$F_" + localName);
      }
   }
}
