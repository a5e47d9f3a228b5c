/*
 * Declares an empty package-private class with no members.
 */
package st.ata.mc.doc;

class MboxInputStream$1
{
}
