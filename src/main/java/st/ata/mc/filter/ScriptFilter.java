/*
 * The constructor discards its string; apply calls X.noimpl and returns false.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.X;

public class ScriptFilter implements Filter {
public ScriptFilter(final String s) {
}

public boolean apply(final DocPlusPlus d) {
	X.noimpl();
	return false;
}
}
