/*
 * Removes from a document every tag matching a wildcard pattern and returns false, so an enclosing
 * progn continues.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.Text;

public class RemoveAllTagsFilter implements Filter {
	public RemoveAllTagsFilter(final String pattern) {
		mPattern = new Text(pattern);
	}

private boolean match(final String tag) {
	Text t = new Text(tag);
	return Text.matchWildCard(t, mPattern);
}
public boolean apply(final DocPlusPlus d) {
	String[] t = d.getTags();
	if( t!=null ) {
		// compact the matching tags to the front of the array
		int j = 0;
		for (int i = 0; i < t.length; i++) {
			if (match(t[i])) {
				t[j++] = t[i];
			}
		}
		// E.g. tags {a,b,c} with a and c matching leave t as {a,c,c} and j=2, so removeTags gets
		// the copy {a,c}; with no match nothing is removed.
		if( j!=0 ) {
			if( j!=t.length ) {
				String[] t2 = new String[j];
				System.arraycopy(t, 0, t2, 0, j);
				d.removeTags(t2);
			} else {
				d.removeTags(t);
			}
		}
	}
	return false;
}

public String toString() {
	return "(removeall "+mPattern+")";
}

	private final Text mPattern;
}
