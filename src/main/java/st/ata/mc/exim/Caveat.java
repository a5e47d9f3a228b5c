/*
 * Receives text strings one at a time through its single add method.
 */
package st.ata.mc.exim;

public interface Caveat
{
   public void add(String text);
}
