/*
 * Contract for document filters; PrognFilter treats a true result as stop.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/**
 * Filter interface.
 */
public interface Filter {
public boolean apply(final DocPlusPlus d);
}
