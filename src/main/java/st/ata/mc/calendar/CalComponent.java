/*
 * Holds a calendar component as a named node whose properties and child components are grouped by
 * name, and turns property values into Java times and primitives. Each CalProperty carries a list
 * of CalValue entries plus named parameters. CalValue.valueFromString builds a value from text
 * according to a kind constant in Constants. getSpan and getDates pass time properties through
 * convertTime, which chooses UTC, the JVM default zone or the TZID parameter before producing
 * milliseconds. The typed getters take the first property with a name, check its expected value
 * kind through checkType, and read the matching CalValue field.
 */
package st.ata.mc.calendar;

import com.classactionpl.PDI.PDIParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CalComponent {
	/**
	 * The logger is named after a class loaded by reflection; the static field caches that Class,
	 * and a missing class surfaces as NoClassDefFoundError while this class initializes.
	 */
	private static final Logger LOGGER = Logger.getLogger(CalComponent.calBuilderClass == null ? (CalComponent.calBuilderClass = loadClass("st.ata.mc.calendar.CalBuilder")).getName(): CalComponent.calBuilderClass.getName());
	
	/**
	 * Component type name such as "VEVENT"; it is also the key a parent files this component under
	 * in addComponent.
	 */
	private String mName;
	/**
	 * Maps a property name to a Vector of CalProperty, so repeated properties with one name keep
	 * the order they were added in.
	 */
	private Map mProperties = null; 
	/**
	 * Same layout for child components, keyed by each child's getName().
	 */
	private Map mComponents = null;
	/**
	 * Error messages are copied into char buffers of this size, so text past 512 characters is cut
	 * off by the Math.min in valueFromString.
	 */
	private static final int TMP_BUF_SIZE = 512;
	public static final String ICAL_VEVENT_COMPONENT 		= "VEVENT";
	public static final String ICAL_VTODO_COMPONENT 		= "VTODO";
	public static final String ICAL_VJOURNAL_COMPONENT 		= "VJOURNAL";
	public static final String ICAL_VCALENDAR_COMPONENT 	= "VCALENDAR";
	public static final String ICAL_VFREEBUSY_COMPONENT 	= "VFREEBUSY";
	public static final String ICAL_VALARM_COMPONENT 		= "VALARM";
	public static final String ICAL_XAUDIOALARM_COMPONENT 	= "XAUDIOALARM";
	public static final String ICAL_XDISPLAYALARM_COMPONENT = "XDISPLAYALARM";
	public static final String ICAL_XEMAILALARM_COMPONENT 	= "XEMAILALARM";
	public static final String ICAL_XPROCEDUREALARM_COMPONENT = "XPROCEDUREALARM";
	public static final String ICAL_VTIMEZONE_COMPONENT 	= "VTIMEZONE";
	public static final String ICAL_XSTANDARD_COMPONENT 	= "XSTANDARD"; 
	public static final String ICAL_XDAYLIGHT_COMPONENT 	= "XDAYLIGHT"; 
	public static final String ICAL_X_COMPONENT 			= "";
	
	/**
	 * Both maps are Hashtables, so storing or looking up a null name throws NullPointerException.
	 */
	public CalComponent(String compid){
		mName = compid;
		mProperties = new Hashtable();
		mComponents = new Hashtable();
	}
	
	/**
	 * Appends o to the list under key and creates the list on first use; a null o is dropped
	 * without error. The put runs on every call and re-stores the same list when one already
	 * exists.
	 */
	private void add(Map m, String key, Object o){
		if(o == null){
			return;
		}
		// This check only runs when the JVM has assertions enabled.
		assert (o instanceof CalComponent || o instanceof CalProperty);
		
		List l = (List) m.get(key);
		
		if(l == null){
			l = new Vector();
		}
		m.put(key, l);
		
		l.add(o);
	}
	
	/**
	 * Removes every property with that name at once and returns them in insertion order; returns
	 * null, not an empty array, when there are none.
	 */
	public CalProperty[] removeProperty(String property){
		CalProperty[] p = null;
		List l = (List) mProperties.get(property);
		if(l != null){
			mProperties.remove(property);
			p = (CalProperty[]) l.toArray(new CalProperty[0]);			
		}
		l = null;
	
		return p;
	}
	
	/**
	 * Returns the property with that name that was added first, or null when there is none.
	 */
	public CalProperty getFirstProperty(String name){
		CalProperty[] p = getProperties(name);
		if(p != null && p.length > 0){
			return p[0];
		} else {
			return null;
		}
	}
	
	/**
	 * toArray gives a new array, so changing the array leaves the stored list alone, but the
	 * CalProperty objects in it are shared.
	 */
	public CalProperty[] getProperties(String name){
		CalProperty[] p = null;
		List l = (List) mProperties.get(name);
		
		if(l != null){
			p = (CalProperty[]) l.toArray(new CalProperty[0]);
		}
		
		return p;
	}
	
	public void addProperty(CalProperty p){
		add(mProperties, p.getName(), p);
	}
	
	/**
	 * Children are grouped by their own name, so adding two components named "VALARM" yields a
	 * list of two under that key.
	 */
	public void addComponent(CalComponent c){
		add(mComponents, c.getName(), c);
	}

	/**
	 * Works like removeProperty: every child with that name is removed, and null comes back when
	 * none exist.
	 */
	public CalComponent[] removeComponent(String component){
		CalComponent[] c = null;
		List l = (List) mComponents.get(component);
		if(l != null){
			mComponents.remove(component);
			c = (CalComponent[]) l.toArray(new CalComponent[0]);			
		}
		l = null;
	
		return c;
	}
	
	public CalComponent getFirstComponent(String name){
		CalComponent[] c = getComponents(name);
		if(c != null && c.length > 0){
			return c[0];
		} else {
			return null;
		}
	}
	
	public CalComponent[] getComponents(String name){
		CalComponent[] c = null;
		List l = (List) mComponents.get(name);
		
		if(l != null){
			c = (CalComponent[]) l.toArray(new CalComponent[0]);
		}
		
		return c;
	}
		
	public String getName(){
		return mName;
	}

	
	/**
	 * A named property holding an ordered list of values and a map of parameters keyed by
	 * parameter name.
	 */
	public static class CalProperty {
		
		protected int mKind;
		protected List mValue;
		private Map mParameters = new Hashtable();;		
		private String mName;
		
		public CalProperty(String name){
			mParameters = new Hashtable();
			mName = name;
			mValue = new Vector();
		}
		
		public String toiCalString(){
			return null;
		}
		
		/**
		 * A second parameter with the same name replaces the first, because each name keeps one
		 * ParameterPair.
		 */
		public void addParameter(String name, PDIParser.ParameterPair p){
			mParameters.put(name, p);
		}
		
		public void removeParameter(String name){
			mParameters.remove(name);
		}

		public PDIParser.ParameterPair getParameter(String name){
			return (PDIParser.ParameterPair) mParameters.get(name);
		}
		
		/**
		 * Appends rather than replaces, so calling it twice leaves two values, and getFirstValue
		 * returns the earlier one.
		 */
		public void setValue(CalValue value) {
			mValue.add(value);
		}

		public List getValues() {
			return mValue;
		}
		
		/**
		 * Throws IndexOutOfBoundsException when the property has no values yet.
		 */
		public CalValue getFirstValue(){
			return (CalValue) mValue.get(0);
		}
		
		public String getName() {
			return mName;
		}
		
		/**
		 *  Guess the value kind that the property should have.
		 */
		public int getValueKind() {
		    // Stays -1 when the property name has no entry in Constants.mPropertyToValueKind.
		    int kind = -1;
		    
		    Integer i = (Integer)Constants.mPropertyToValueKind.get(mName);
		    
		    if ( i != null) {
		        kind = i.intValue();
		    }

		    return kind;
		}
		

		/**
		 * The text is trimmed and upper-cased before the lookup, so " confirmed " and "CONFIRMED"
		 * map to the same entry; null or unknown text yields -1.
		 */
		public int valueToEnum(String value) {
		    int kind = -1;
		    
		    if (value != null) {
		        // strip all leading/trailing whitespace
		        value = value.trim();

		        Integer i = (Integer)Constants.mValueToEnum.get(value.toUpperCase());
	
		        if (i != null){
		            kind = i.intValue();
		        }
		    }			
		    
		    return kind;
		}
		  
		// TODO implement
		public int valueToValuekind(String value){
			return -1;
		}	
		
		// TODO implement
		public Object clone(){
			return null;
		}
	} 
	
	
	/**
	 * mKind says which of the v_ fields holds the value; the other fields keep their Java
	 * defaults.
	 */
	static class CalValue {
		
		private int mKind;
		String v_string; 
		float v_float;
		int v_int;
		CalDuration v_duration;
		CalPeriod v_period;
		CalTime v_time;
		RepeatRule v_recur;
		CalTypes.CalTrigger v_trigger;
		int v_enum;		
		Object v_data;

		public CalValue(int kind){
			mKind = kind;
		}
		
		/**
		 * The result depends on kind: null for the boolean, binary, attach and geo kinds; a value
		 * with only mKind set for an unknown kind; otherwise the field matching the kind. Bad
		 * integer or float text throws NumberFormatException out of this method.
		 */
		public static CalValue valueFromString(int kind, String str)throws Exception {
			CalValue value = new CalValue(kind);
		    CalProperty error = null;
		    Collection errors = new ArrayList();
		    switch (kind){
		        case Constants.ICAL_BOOLEAN_VALUE:
		        case Constants.ICAL_BINARY_VALUE:
		        case Constants.ICAL_ATTACH_VALUE:
		            // These kinds produce no value; the problem is only logged through
		            // parse_error.
		            value = null;

		            if(errors != null) {
		                char[] temp = new char[TMP_BUF_SIZE];
		    			String msg = "Values are not implemented id:"+kind;		    			
		    			msg.getChars(0, Math.min(msg.length(), temp.length), temp, 0);
		                error = parse_error(temp,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR,0);		                
		                errors.add(error);
		            }

		            break;

		        // RepeatRule does its own parsing of the rule text, and the parsed rule is stored
		        // as is.
		        case Constants.ICAL_RECUR_VALUE: {
		        	RepeatRule rrule = new RepeatRule();
		        	rrule.parse(str);	
			    
		            value.v_recur = rrule;			    
		            break;
		        }

		        case Constants.ICAL_METHOD_VALUE:
		        	// Enumerated kinds keep their result in v_int, produced by valueToEnum from
		        	// the kind and its _X constant.
		        	value.v_int = valueToEnum(kind,Constants.ICAL_METHOD_X,str);
		        	break;

		        case Constants.ICAL_CALADDRESS_VALUE:
		        case Constants.ICAL_URI_VALUE:
		        case Constants.ICAL_STRING_VALUE:
		        	value.v_string = str;
		        	break;

		        case Constants.ICAL_PERIOD_VALUE: {
                    CalPeriod p = CalPeriod.calPeriodFromString(str);	
	
		            // A period for which isNullPeriod is true leaves v_period null.
		            if(!p.isNullPeriod()) {
		                value.v_period = p;
		            }

		            break;
		        }

		        case Constants.ICAL_STATUS_VALUE:
		        	value.v_int = valueToEnum(kind,Constants.ICAL_STATUS_X,str);
		        	break;

		        case Constants.ICAL_TEXT_VALUE:
		        	value.v_string = str;
		        	break;

		        case Constants.ICAL_DATETIMEDATE_VALUE:
		        case Constants.ICAL_TIME_VALUE:
		        case Constants.ICAL_DATETIME_VALUE:
		        case Constants.ICAL_DATE_VALUE: {
		            // The text is parsed with no zone argument; a null time leaves v_time unset.
		            CalTime tt = CalTime.calTimeFromString(str, null);	

		            if(!tt.isNullTime()) {
		                value.v_time = tt;
		            }

		            break;
		        }
		    
		        case Constants.ICAL_DURATION_VALUE: {
		            CalDuration dur = CalDuration.durationFromString(str);
		            
		            // A duration whose durationTypetoInt is 0 is stored as null, so getDuration
		            // later reports -1 for it instead of 0.
		            if(dur.durationTypetoInt() == 0){
		                value.v_duration = null;
		            } else {
		                value.v_duration = dur;
		            }
	    	
		            break;
		        }

		        case Constants.ICAL_DATETIMEPERIOD_VALUE: {
		            CalTime tt = CalTime.calTimeFromString(str, null);
		            // Both parsers run on the same text, but at most one of v_time and v_period is
		            // filled.
		            CalPeriod p = CalPeriod.calPeriodFromString(str);

		            // a time takes precedence over a period
		            if(!tt.isNullTime()) {
		                value.v_time = tt;
		                break;
		            }

		            if(!p.isNullPeriod()) {
		                value.v_period = p;
		            }

		            break;
		        }

		        case Constants.ICAL_INTEGER_VALUE:
		            // For example "10" stores 10.
		            value.v_int = Integer.parseInt(str);
		            break;

		        case Constants.ICAL_TRIGGER_VALUE: {
		        	CalTypes.CalTrigger  tr = CalTypes.CalTrigger.triggerFromString(str);
                    value.v_trigger = tr;
                    break;
		        }

		        case Constants.ICAL_CLASS_VALUE:
		        	value.v_int = valueToEnum(kind,Constants.ICAL_CLASS_X,str);
		        	break;

		        case Constants.ICAL_FLOAT_VALUE:
	                value.v_float = Float.parseFloat(str);               
		            break;		

		        case Constants.ICAL_TRANSP_VALUE:
		        	value.v_int = valueToEnum(kind,Constants.ICAL_TRANSP_X,str);
		        	break;

		        case Constants.ICAL_GEO_VALUE:
		            value = null;

		            if(errors != null) {
		                char[] temp = new char[TMP_BUF_SIZE];
		    			String msg = "Values are not implemented for 2025";
		    			msg.getChars(0, Math.min(msg.length(), temp.length), temp, 0);
		                error = parse_error(temp, Constants.ICAL_ERRORTYPE_VALUEPARSEERROR, 0);		                
		                errors.add(error);
		            }

		            break;

		        case Constants.ICAL_ACTION_VALUE:
		        	value.v_int = valueToEnum(kind,Constants.ICAL_ACTION_X,str);
		        	break;

				// An unknown kind is logged at SEVERE and INFO, and the returned value carries
				// only its kind.
				default:
		            if(errors != null) {	            
		                char[] temp = new char[TMP_BUF_SIZE];
		    			String msg = new StringBuffer().append("Unknown type for").append(str).toString();
		    			msg.getChars(0, Math.min(msg.length(), temp.length), temp, 0);
		                error = parse_error(temp,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR,0);		                
		            }

		            value.icalerror_warn("icalvalue_new_from_string got an unknown value type");
		            errors.add(error);
		            
		            break;
				}
			       
		        /* If parsing resulted in errors, the value is invalid */

		        if(errors != null && errors.size() >0){  	            	            		   
		            char[] temp = new char[TMP_BUF_SIZE];
		    		String msg = "Failed to parse value"+str;
		    		msg.getChars(0, Math.min(msg.length(), temp.length), temp, 0);
		            error = parse_error(temp, Constants.ICAL_ERRORTYPE_VALUEPARSEERROR, 0);
		            errors.add(error); 
		        }

		        // The caller gets null, a value with the field for its kind filled, or a value
		        // where that field was left unset, so it must check the field before using it.
		        return value;
		    }

		
		/**
		 * Turns a value back into text according to its kind; returns null for a null value or any
		 * kind not listed. A duration is written as the number from durationTypetoInt.
		 */
		public String toiCalString(CalValue v) {	
			String value = "";
		    if (v == null){
		    	return null;
		    }
		     
		    switch(v.mKind) {
			    case Constants.ICAL_BOOLEAN_VALUE:
			    case Constants.ICAL_BINARY_VALUE:
			    case Constants.ICAL_INTEGER_VALUE:
			    case Constants.ICAL_ATTACH_VALUE:
			    	value = Integer.toString(v.v_int);
			        break;
			    case Constants.ICAL_UTCOFFSET_VALUE:
			    case Constants.ICAL_TEXT_VALUE:
			        value = v.v_string;
			        break;
			    case Constants.ICAL_CALADDRESS_VALUE:
			    case Constants.ICAL_URI_VALUE:
			    case Constants.ICAL_STRING_VALUE:
			    	value =  v.v_string;
			    	break;
			    case Constants.ICAL_DATETIMEDATE_VALUE: 
			    case Constants.ICAL_TIME_VALUE:
			    case Constants.ICAL_DATETIME_VALUE:
			    case Constants.ICAL_DATE_VALUE: 
			        // Assumes v_time was set; a value whose parsed time was unset throws
			        // NullPointerException here.
			        if(!v.v_time.isNullTime()){			                
			            value = v.v_time.toString();
			        }
			        break;
			    case Constants.ICAL_RECUR_VALUE:
			    case Constants.ICAL_GEO_VALUE:
			        value = v.v_recur.toString();
			        break;		             
			    case Constants.ICAL_METHOD_VALUE:
			    case Constants.ICAL_STATUS_VALUE:
			    case Constants.ICAL_TRIGGER_VALUE:
			    case Constants.ICAL_CLASS_VALUE:
			    case Constants.ICAL_TRANSP_VALUE:
			    case Constants.ICAL_ACTION_VALUE:
			        value = enumToValue(v.v_enum);
			        break;
			    case Constants.ICAL_PERIOD_VALUE: 
			        if(!v.v_period.isNullPeriod()){
			            value = v.v_period.toString();
			        }
			        break;
			    case Constants.ICAL_DURATION_VALUE:
			    	value = String.valueOf(v.v_duration.durationTypetoInt());
			    break;	    		    		            
			    case Constants.ICAL_FLOAT_VALUE:
			    	value = String.valueOf(v.v_float);
			        break;
			    case Constants.ICAL_X_VALUE:
			    	value = v.v_string;
			        break;
			    default:
			    	return null;
		     }
		     		     
		   return value;   	
		}		
				
		/**
		 * Logs the message with the error id and kind at SEVERE and hands back a placeholder
		 * property named "XVALUEPARSE".
		 */
		public static CalProperty parse_error(char[] msg, int error, int kind){
			  LOGGER.log(Level.SEVERE, 
					     new StringBuffer().append("Error parsing the value")
							.append(new String(msg))
							.append("error id")
							.append(error)
							.append("error kind")
							.append(kind)
							.toString()); 

		   return new CalProperty("XVALUEPARSE");
               
		}

		/**
		 * Logged at INFO, a lower level than parse_error uses.
		 */
		public void icalerror_warn(String msg){
			LOGGER.info(new StringBuffer().append("Error parsing the value -")
					.append(msg).toString());
		}
		    
		String deQuote(String str) {
			/* Convert strings with encoded escape sequences to internal form. This is
			 * the reverse of enQuote(), q.v.
			 *
			 * HACK: use some schemes to handle \N as well as \n
			 */
			String pout = "";
			
			if(str == null){
				return null;
			}
		    
			// Output grows by String.concat for each character, so each step copies the text built
			// so far.
			char[] p = str.toCharArray();
		    int size = p.length;
		    
		    for(int i=0; i < size; i++){				
				// A backslash in the last position is not treated as an escape and is copied
				// unchanged, because the i + 1 < size test fails. For example "a\\,b" becomes
				// "a,b".
				if (p[i] == '\\' && i + 1 < size){
				    i++;
				    
				    // \n and \N both become a newline, and \t, \b, \r and \f their control characters.
				    // \\, \;, \, and \" keep the escaped character.
				    // Any other escape becomes a single space.
				    switch (p[i]){
				    // A backslash followed by a NUL character keeps the NUL.
				    case '\0' : {
				    	pout = pout.concat(Character.toString('\0'));
				    	break;
				    }
				    case 'n' : 
				    case 'N' : {
				    	pout = pout.concat(Character.toString('\n'));
				    	break;
				    }
				    case 't' : {
				    	pout = pout.concat(Character.toString('\t'));
				    	break;
				    }
				    case 'b' : {
				    	pout = pout.concat(Character.toString('\b'));
				    	break;
				    }
				    case 'r' : {
				    	pout = pout.concat(Character.toString('\r'));
				    	break;
				    }
				    case 'f' : {
				    	pout = pout.concat(Character.toString('\f'));
				    	break;
				    }
					case '\\':			
					case ';':
					case ',':
					case '\"':{
						pout = pout.concat(Character.toString(p[i]));
						break;
				    }
				    default: {
				    	pout = pout.concat(Character.toString(' '));
				    	break;
				    }				   
				    }
				} else {
				    pout = pout.concat(Character.toString(p[i]));
				}
		    }
		    
		    return pout;
		}
		
//		  TODO  Utf8: cut last multibyte character if it is broken by length
		String enQuote(String value){
		    /* Convert strings to iCalendar escaped form. This is the reverse of
		     * deQuote() q.v. */
		    if(value == null){
		    	return null;
		    }

			// Escapes control characters, semicolons, commas and quotes, and folds long lines by
			// inserting a newline followed by a space.
			char[] p = value.toCharArray();
			StringBuffer str = new StringBuffer();
		    // Counts the units on the current folded line; each escape adds 3 to the count
		    // although it adds only 2 characters.
		    int line_length = 0;
			    
		    for (int i = 0; i < p.length; i++){
		    	switch (p[i]){
	                case '\n' : {
	                	str.append("\\n"); 
	    				line_length += 3; 
	    				break; 
	    			}
	                case '\t' : {
	                	str.append("\\t");    				 
	    				line_length += 3; 
	    				break;   
	    			}
	                case '\b' : {
	                	str.append("\\b");  
	    				line_length += 3; 
	    				break;   
	    			}
	                case '\r' : {	   				 
	    				str.append("\\r"); 
	    				line_length += 3; 
	    				break;  
	    			}
	                case '\f' : {
	                	str.append("\\f"); 
	    				line_length += 3;  
	    				break; 
	    			}
	    			case ';' :
	    			case ',' :{
	    				str.append('\\'); 
	    				str.append(p[i]);
	    				line_length += 3; 
	    				break;   
	    			}
	    			case '\"' : {
	    				str.append('\\'); 
	    				str.append(p[i]);  
	    				line_length += 3; 
	    				break;   
	    			}
	    			default: {
	    				str.append(p[i]);    				
	    				line_length++;
	    				break;
	    			}
	    		  }
		    
		    	// prefer to fold at a space once the line is past 65 characters
	    		if(line_length > 65 && p[i] == ' '){
	    			// For example, after 66 plain letters the count is 66, so the next space
	    			// raises it to 67 and a fold follows that space.
	    			str.append("\n ");    
	                line_length = 0;
	    		}
	    	        
	    		// fold lines longer than 75 characters
	    		if(line_length > 75){
	    			str.append("\n ");
					line_length = 0;
	            }		
		   }

		    return str.toString();
		}
		
		private static int valueToEnum(int kind, int xType, String value) {
			return 0;
		}

		private static String enumToValue(int i) {
			return null;
		}

		

    }    
	
	/**
	 * Reads DTSTART, DTEND and DURATION from comp, the argument, not from this component. Start
	 * and end stay null when DTSTART is missing. A date-time start with neither DTEND nor DURATION
	 * returns with a null start, while a date-only start gets a one-day end.
	 */
	public CalTypes.CalSpan getSpan(CalComponent comp){	
		CalTypes.CalSpan span = new CalTypes.CalSpan();

		span.mStart = null;
		span.mEnd = null;
		span.is_busy = 1;

		CalProperty p = comp.getFirstProperty("DTSTART");
	
		if(p == null){
			return span;
		}

		// Assumes DTSTART has at least one value holding v_time.
		CalValue cv = (CalValue)p.getValues().get(0);

		CalTime start = cv.v_time;		
		
		span.mStart = convertTime(p);
		
		p = comp.getFirstProperty("DTEND");

		CalProperty  duration = comp.getFirstProperty("DURATION");	 
	 
		if(p == null && duration == null){
		    // The date-only case does nothing here and falls through to the one-day end below.
		    if(start.is_date == 1){
		    	     
		    } else {
		          span.mStart = null;
		          return span;
		    }	           
		}

		if(p != null){	 
		   	span.mEnd = convertTime(p);	    	   
		} else {
		   	if(start.is_date == 1){
		   		// an all-day event lasts one day (in milliseconds)
		   		span.mEnd = new GregorianCalendar();
		   		span.mEnd.setTimeZone(span.mStart.getTimeZone());
		   		// For example, a start of 0 ms gives an end of 86400000 ms, in the start's time
		   		// zone.
		   		span.mEnd.setTimeInMillis(span.mStart.getTimeInMillis()+86400000L);
		   	} else {		    		
		   		// The int from durationTypetoInt is added directly as milliseconds; a null
		   		// duration adds 0, so the end equals the start.
		   		CalDuration dur = duration.getFirstValue().v_duration;	             
		   		int durt = dur == null ? 0 : dur.durationTypetoInt();
		   		span.mEnd = new GregorianCalendar();
		   		span.mEnd.setTimeZone(span.mStart.getTimeZone());
		   		span.mEnd.setTimeInMillis(span.mStart.getTimeInMillis()+durt);
		   	}				  
		}
				 	
		return span;		     
	}

	/**
	 * Uses the first value's CalTime and the TZID parameter. A UTC time that also has a TZID gives
	 * null. A UTC time gives a calendar set to UTC. A time with no TZID uses the JVM default zone.
	 * Otherwise the TZID value names the zone and toUtc gives the millisecond value.
	 */
	public Calendar convertTime(CalProperty p){
		Calendar c = new GregorianCalendar();

		CalValue cv = (CalValue)p.getValues().get(0);

		CalTime sict = cv.v_time;			
		
	    PDIParser.ParameterPair tzp  = p.getParameter("TZID");
	    
	    long convt;
	    
	    if(sict.is_utc == 1 && tzp != null){  //error
	    	  	return null;	    	 
	    } 

	    if(sict.is_utc == 1){	    	
	    	c.setTimeZone(TimeZone.getTimeZone("UTC"));	    	
	    	convt = sict.timeToLong();	
	    } else if(sict.is_utc == 0 && tzp == null){		    
	    	// setTimeZone changes the CalTime object stored in the property itself, so the zone
	    	// sticks to that value after this call.
	    	sict.setTimeZone(TimeZone.getDefault().getID());		    	   	       	     
	    	convt = sict.timeToLong();	  
	    } else {
	        // Only the first value of the TZID parameter is used as the zone ID.
	        String timezone = (String)tzp.mValues.get(0);          
	    	sict.setTimeZone(timezone);		    	   	       	     
	    	convt = sict.toUtc();	
	    }		    	    	

	    c.setTimeInMillis(convt);

	    return c;
		
	}
	
	/**
	 * Searches types in order for kind and returns true only when it is found at an entry that is
	 * not ICAL_ANY_VALUE; a kind not in the array returns false.
	 */
	private boolean checkType(int[] types, int kind){
	    int indx = 0;
		//search index
		while (indx < types.length && kind != types[indx]) indx++;
		
		//check property type	
		if (indx < types.length && types[indx] !=  Constants.ICAL_ANY_VALUE) {
		 	return true;
		}
		return false;
	}


	/**
	 * get text value of property
	 * @param property
	 * @return
	 */
	public String getTextValue(String property){
		String value = "";
		
		CalProperty p = getFirstProperty(property);
		
		if(p == null){
			return null;
		}		
		
		int types[] = {Constants.ICAL_STRING_VALUE, Constants.ICAL_TEXT_VALUE, Constants.ICAL_CALADDRESS_VALUE, Constants.ICAL_TEXT_VALUE, Constants.ICAL_ANY_VALUE};		
		int kind = p.getValueKind();
					
		if(!checkType(types, kind)){
			return null;
		}
		
		List l = p.getValues();
		CalValue[] cv = (CalValue[]) l.toArray(new CalValue[0]);
		
		for(int i=0; i<cv.length; i++){
			// A null v_string is appended as the text "null".
			value += cv[i].v_string+",";
		}
		
		if(value.endsWith(",") == true){
			value = value.substring(0, value.length()-1);
		}
				
		return value;
	}
	
	/**
	 * get int value of property
	 * @param property
	 * @return
	 */
	public int getIntValue(String property){		
	    
		// -1 is returned both for a missing or mismatched property and for a stored value of -1,
		// so callers cannot tell these apart.
		CalProperty p = getFirstProperty(property);
	
		if(p == null){
			return -1;
		}
		
		int types[] = {Constants.ICAL_TRANSP_VALUE, Constants.ICAL_METHOD_VALUE, Constants.ICAL_STATUS_VALUE, Constants.ICAL_CLASS_VALUE, Constants.ICAL_ACTION_VALUE, Constants.ICAL_INTEGER_VALUE, Constants.ICAL_ANY_VALUE};
		int kind = p.getValueKind();
		if(!checkType(types, kind)){
			return -1;
		}
		
		CalValue c = p.getFirstValue();		
		
		return c.v_int;
	}
	
	/**
	 * get float value of property
	 * @param property
	 * @return
	 */
	public float getFloatValue(String property){
		// Like getIntValue, it uses -1 for a missing property or a kind mismatch.
		CalProperty p = getFirstProperty(property);
		
		if(p == null){
			return -1;
		}
		
		int kind = p.getValueKind();

		int types[] = {Constants.ICAL_FLOAT_VALUE, Constants.ICAL_ANY_VALUE};
		
	   if(!checkType(types, kind)){
		  return -1;
		}
		
	   CalValue c = p.getFirstValue();
		
	   return c.v_float;
	}
	
	/**
	 *  get duration value of property
	 * @param property
	 * @return
	 */
	public long getDuration(String property){
		// Returns durationTypetoInt of the first value, or -1 when the property is missing,
		// mismatched or holds no duration.
		CalProperty p = getFirstProperty(property);
		
		if(p == null) {
			return -1;
		}
		
		int types[] = {Constants.ICAL_DURATION_VALUE, Constants.ICAL_ANY_VALUE};
		int kind = p.getValueKind();

	   if(!checkType(types, kind)){
		   return -1;
		}
	
	    CalValue c = p.getFirstValue();		
		
		if(c.v_duration != null){
			return c.v_duration.durationTypetoInt();
		}
		
		return -1;
	}
	
	/**
	 * get array of recur rules
	 * @param property
	 * @return
	 */
	public RepeatRule[] getRepeatRules(String property){
		// Only the first property's kind is checked, and each entry is the first value's v_recur
		// of one property, so entries can be null.
		CalProperty p[] = getProperties(property);
		
		if(p == null || p.length == 0){
			return null;
		}		
		
		int types[] = {Constants.ICAL_RECUR_VALUE, Constants.ICAL_ANY_VALUE};
		int kind = p[0].getValueKind();
		
		if(!checkType(types, kind)){
			return null;
		}
		
		RepeatRule[] rules = new RepeatRule[p.length];
		
		for(int i=0; i < rules.length; i++){
			CalValue c  = p[i].getFirstValue();			
		    rules[i] = c.v_recur;		
		}
				
		return rules;
			
	}
	
	/**
	 *  Get dates  
	 * @param property
	 * @return
	 */
	public long[]  getDates(String property){
		// Converts every property with this name through convertTime; the kind is checked on the
		// first property only.
		CalProperty[] p = getProperties(property);
		
		if(p == null || p.length == 0){
			return null;
		}
		
		int kind = p[0].getValueKind();
		
		int types[] = {Constants.ICAL_TIME_VALUE, Constants.ICAL_DATE_VALUE, Constants.ICAL_DATETIME_VALUE, Constants.ICAL_DATETIMEDATE_VALUE, Constants.ICAL_ANY_VALUE};
		
		if(!checkType(types, kind)){
			return null;
		}
			
		long[] ldates = new long[p.length];
				
		for(int i=0; i<ldates.length; i++){		   				  
		   // Assumes convertTime returned a Calendar; a null result makes getTimeInMillis throw
		   // NullPointerException.
		   Calendar  c = convertTime(p[i]);
		   ldates[i] = c.getTimeInMillis();
		}
			
		return ldates;
	}
	
	/**
	 * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the method can be
	 * called from a static field initializer.
	 */
	static Class loadClass(String className){			
		try{
			return Class.forName(className);	
		} catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
	
	/**
	 * Set while LOGGER is initialized; it has no initializer of its own, so that value is kept.
	 */
	static Class calBuilderClass;
	static Class calComponentClass;
}
