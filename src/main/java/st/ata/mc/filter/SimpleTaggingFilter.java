/*
 * Adds one fixed tag list to each document and removes another, returning false so an enclosing
 * progn goes on.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

public class SimpleTaggingFilter implements Filter {
public SimpleTaggingFilter(final String[] tagsToAdd, final String[] tagsToRemove) {
	// The arrays are cloned so that later changes to the caller's arrays do not alter the filter;
	// a null list means that step is skipped.
	mAddTags = tagsToAdd==null ? null : tagsToAdd.clone();
	mRemoveTags = tagsToRemove==null ? null : tagsToRemove.clone();
}

public boolean apply(final DocPlusPlus d) {
	if( mAddTags!=null ) d.addTags(mAddTags);
	if( mRemoveTags!=null ) d.removeTags(mRemoveTags);
	return false;
}
private static void appendTo(final StringBuffer sb, String s, final String[] tags) {
	sb.append('(');
	sb.append(s);
	for (int i = 0; i < tags.length; i++) {
		sb.append(" \"");
		sb.append(tags[i]);
		sb.append('"');
	}
	sb.append(')');
}

/**
 * Prints each non-null list, e.g. (add "x" "y").
 */
public String toString() {
	StringBuffer sb = new StringBuffer();
	if (mAddTags != null)
		appendTo(sb, "add", mAddTags);
	if (mRemoveTags != null)
		appendTo(sb, "remove", mRemoveTags);
	return sb.toString();
}
	private final String[] mAddTags;
	private final String[] mRemoveTags;
}
