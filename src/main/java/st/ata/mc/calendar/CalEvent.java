package st.ata.mc.calendar;

/**
 * CalEvent is an object representing the Calendar event component that is a part of the iCalendar set from
 * the Open Document standard. Fields such as DTSTART DTEND and DURATION which starts, ends and lasts for
 * the duration of time. ORGANIZER is an optional property that specifies the organizer of the event. UID is an
 * optional property that specifies the persistent and globally unique identifier for a component. TransP is an
 * optional property that specifies the time transparency needed for defining the free busy time.
 *
 */
public class CalEvent extends CalComponent {
    /**
     * Constructor for CalEvent. CalEvent is defined as a public to allow to
     * create objects using the constructor. Other types of objects are created
     * using the factory methods defined in each class representing each
     * component. It constructs a CalEvent object with the Component name as
     * "VEVENT".
     * 
     */
    public CalEvent(String cid) {
        // The component name is always "VEVENT", whatever cid holds.
        super("VEVENT");
    }

    /**
     * Publically accessible accessor method for the value of the field
     * "ORGANIZER".
     * 
     * @return The defined text for ORGANISER else returns null.
     */
    public String getOrganizer() {
        return getTextValue("ORGANIZER");
    }

    /**
     * Publically accessible accessor method for the value of the field "UID".
     * 
     * @return The defined text for UID else returns null.
     */
    public String getUid() {
        return getTextValue("UID");
    }

    public String getTransperancy() {
        return getTextValue("TRANSP");
    }

    public long getDateStart() {
        // Only the first DTSTART value is used. A null or empty result yields -1, so callers must
        // treat -1 as "not set".
        long[] l =getDates("DTSTART");
        return (l!=null&&l.length>0?l[0]:-1);
    }

    public long getDuration() {
        return super.getDuration("DURATION");
    }

    public String getDescription() {
        return getTextValue("DESCRIPTION");
    }

    public String getSummary() {
        return getTextValue("SUMMARY");
    }
    /**
     * The no-argument form reads RRULE. getExRules reads EXRULE through the same inherited method.
     */
    public RepeatRule[] getRepeatRules(){
        return getRepeatRules("RRULE");
    }
    public String getSequenceNo(){
        return getTextValue("SEQUENCE");
    }
    /**
     * Returns every RDATE value, unlike the single-value getters for start, end and stamp.
     */
    public long[] getRDates(){
        return super.getDates("RDATE");
    }

    public long[] getExDates(){
        return super.getDates("EXDATE");
    }
    public String getReccurenceID(){
        return getTextValue("RECURRENCE-ID");
    }

    public long getDateEnd() {
        // Same rule as getDateStart: the first DTEND value, or -1 when there is none.
        long[] l =getDates("DTEND");
        return (l!=null&&l.length>0?l[0]:-1);
    }
    public RepeatRule[] getExRules(){
        return getRepeatRules("EXRULE");
    }
    public String getLocation() {
        return getTextValue("LOCATION");
    }
    public long getDateStamp() {
        // Same rule as getDateStart: the first DTSTAMP value, or -1 when there is none.
        long[] l =getDates("DTSTAMP");
        return (l!=null&&l.length>0?l[0]:-1);
    }


    public String getCategories() {
        return getTextValue("CATEGORIES");
    }
    public String getAttendees() {
        return getTextValue("ATTENDEE");
    }

}
