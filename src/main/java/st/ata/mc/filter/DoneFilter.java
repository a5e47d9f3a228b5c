/*
 * Filter that always returns true, so an enclosing progn stops after it.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

public class DoneFilter implements Filter {
public boolean apply(DocPlusPlus d) {
	return true;
}

public String toString() {
	return "(done)";
}
}
