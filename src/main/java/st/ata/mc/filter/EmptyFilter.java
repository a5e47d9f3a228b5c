/*
 * Filter that always returns false; Parser builds it from "()".
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

public class EmptyFilter implements Filter {
public boolean apply(DocPlusPlus d) {
	return false;
}
}
