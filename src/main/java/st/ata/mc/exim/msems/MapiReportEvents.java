/*
 * Callback sink to which the MAPI wrapper forwards native progress and log messages.
 */
package st.ata.mc.exim.msems;

public interface MapiReportEvents{
	void reportMajorEvent(String majorEvent);
	void logInfo(int severity, String message);
}
