package st.ata.mc.calendar;

import com.classactionpl.PDI.PDIMalformedException;
import com.classactionpl.PDI.PDIParser;
import com.classactionpl.PDI.PDIParserCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Callback for a PDI parser, creates a object thats root is iCalObj
 */
public class CalBuilder implements PDIParserCallback {
	
	// each vEvent  comes up as its own
	// vCal object, so we need to push these objects
	// onto a stack, and when we close them, add
	// them to the parent vCal Object
	Stack mComponents = new Stack();
	
	
	/**
	 * -1 matches none of the state constants, so it means no callback has run yet.
	 */
	private int mState = -1;
	private int mLevel = 0;
	private static final Logger LOGGER = Logger.getLogger( CalBuilder.class.getName() );
	
	public static final int ICALPARSER_BEGIN_COMP = 0;
	public static final int ICALPARSER_SUCCESS = 1;
	public static final int ICALPARSER_END_COMP = 2;
	public static final int ICALPARSER_ERROR = 3;
	public static final int ICALPARSER_IN_PROGRESS = 4;
	
	/**
	 * toplevel vCalendar obj
	 */
	private iCalObj mRoot = null;
	/**
	 * raw vcalendar data, so we can store/display it later.
	 */
	private byte[] mvCal = null;
	
	public CalBuilder() {
	}
    /**
     * Reads the whole input into memory first, so the raw bytes are stored before the parser
     * reaches BEGIN:VCALENDAR; returns null if no outermost END was reached.
     */
    public iCalObj parse(InputStream iCal) throws PDIMalformedException, IOException{
        PDIParser parser = new PDIParser(this);
        // buffer the incoming stream so the raw data is kept
        iCal = prepare(iCal);
        // should set mRoot
        parser.parse(iCal);
        return mRoot;
    }
	
	/**
	 * handle most of the calbacks from pdiparser
	 */
	public void handleProperty(String property, List params, List values) 
		throws PDIMalformedException 
	{
    	CalComponent.CalProperty prop;
    	int value_kind = -1;
    	CalComponent root = null;
    	
        if (property.equals("BEGIN")) {
            CalComponent c = null;
            // mLevel counts BEGINs not yet closed by an END; it drives the end-of-parse check
            // below.
            mLevel++;
            String cid = (String)(values.get(0));
			if (cid.equals("VCALENDAR")) {
				// The raw bytes are attached here, so prepare must run before parsing starts.
				c = new iCalObj("VCALENDAR");
				((iCalObj)c).setRawData(mvCal);
			} else if (cid.equals("VEVENT")) {
				c = new CalEvent("VEVENT");
			} else {
				// to account for vtodos, etc
				c = new CalComponentAdapter(cid);
			}
			if(c == null){
				error(c, "Parse error in component name" + cid, Constants.ICAL_ERRORTYPE_COMPONENTPARSEERROR);
			}
			mComponents.push(c);
            mState = ICALPARSER_BEGIN_COMP;
            return;
        } 
        
        if (property.equals("END")) {
			CalComponent tail = null;
			if (mComponents.isEmpty()) {
				// an END with no open component
				mState = ICALPARSER_ERROR;
				return;
			}
            mLevel--;
			// END always closes the innermost open component, which then becomes a child of the
			// component below it on the stack.
			root = (CalComponent)mComponents.pop();
			if (mComponents.size() > 0) {
				tail = (CalComponent)mComponents.peek();
			}
			// we have a parent!
			if (tail != null) {
	            tail.addComponent(root);

			}

			// Depth zero means the outermost component just closed; only a VCALENDAR becomes the
			// root.
			if(mLevel == 0){
				assert(mComponents.size() == 0);
				if (!(root instanceof iCalObj)) {
					mState = ICALPARSER_ERROR;
					return;
				}
				// At end - parser done.
				mState = ICALPARSER_SUCCESS;
				mRoot = (iCalObj)root;
				return;
			}
			
			mState = ICALPARSER_END_COMP;
			return;

        } 
		// A property with no open component is dropped and only flags the error state.
		if(mComponents.size() == 0) {
			// we ran out of components.
			mState = ICALPARSER_ERROR;
			return;
		}
		// no begin or end
        prop = new CalComponent.CalProperty(property);

        if (!(prop  != null)) {
			CalComponent tail = (CalComponent)(mComponents.peek());
			error(tail, "Parse error in property name"+property,
				Constants.ICAL_ERRORTYPE_PROPERTYPARSEERROR);
				
			mState = ICALPARSER_ERROR;
			return;
        }
		// get the component to stuff the cal property into

		CalComponent c = (CalComponent)mComponents.peek();
		// The property is attached before its values are parsed, so a value failure below has to
		// remove it again by name.
		c.addProperty(prop);
		
        // Specialize value based on the property name
        value_kind = prop.getValueKind();

        // explicit params if we have them
        // like   tzid=
        Iterator itr = null;
        if (params != null) {
            itr = params.iterator();
            while (itr.hasNext()) {
                PDIParser.ParameterPair pp = (PDIParser.ParameterPair)itr.next();
                if ("VALUE".equalsIgnoreCase(pp.mName)) {
                    prop.valueToValuekind((String)pp.mValues.get(0));
                }
                prop.addParameter(pp.mName,pp);
            }
        }

        // handle values for properties, such as the summary in the property summary
        itr = values.iterator();
        CalComponent tail;
        int vcount = 0;
        // A null first value rejects the property; a null after at least one value ends the value
        // list.
        while (itr.hasNext()) {
            String str = (String)(itr.next());
            if (str != null) {
				tail = (CalComponent)(mComponents.peek());
                CalComponent.CalProperty clone;
                if (vcount > 0) {
                    clone = (CalComponent.CalProperty)prop.clone();
                }
                vcount++;

                CalComponent.CalValue value = null;
                    try {
                        value = CalComponent.CalValue.valueFromString(value_kind,str);
                    } catch (Exception e1) {
        				error(tail,"Value parse error :"+property,
        					Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);                    	
                    }
                    // A thrown parse error also lands here, because value is still null.
                    if (value == null) {
        				error(tail,"Cant parse as value "+str+" in property."+property+" Removing entire property"
        					,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
    					tail.removeProperty(prop.getName());
        				mState = ICALPARSER_ERROR;
        				return;                        
                    }

                    prop.setValue(value);
            } else if (vcount == 0) {
				tail = (CalComponent)(mComponents.peek());
				error(tail,"No value for property."+property+" Removing entire property"
					,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
				tail.removeProperty(prop.getName());

				mState = ICALPARSER_ERROR;
				return;
            } else {
                break;
            }
        }
        if (((CalComponent)mComponents.peek() == null)
        	&& (mLevel  == 0)) {
			mState = ICALPARSER_SUCCESS;
			mRoot = (iCalObj)root;
			if(mState == ICALPARSER_ERROR){
				LOGGER.log(Level.SEVERE, "Error Parsing the property " + property);
			}
			mRoot = (iCalObj)root;
			return;
        }
		// The property was stored and components are still open.
		mState = ICALPARSER_IN_PROGRESS;
        
	}

	/**
	 * logs a parse error for the given component
	 */
	private void error(CalComponent c, String msg, int err){
		LOGGER.log(Level.SEVERE, "Error parsing component: " + c.getName() + 
				" error :" + msg);
	}
	
	/**
	 * return the vcalendarobject instance
	 */
	public iCalObj getCalObject(){
		return mRoot;
	}

    /**
     * Prep the input stream and set as the result.
     *
     * @param is the input
     * @return the output
     * @throws IOException for i/o errors
     */
    public InputStream prepare(InputStream is) throws IOException {
        // The stream is drained in 512-byte chunks until read returns -1; the returned stream
        // reads the same array that is stored as raw data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] vCal = new byte[512];
        int read;
        while ((read = is.read(vCal)) != -1) {
            bos.write(vCal,0,read);
        }
        mvCal = bos.toByteArray();
        return new ByteArrayInputStream(mvCal);
    }

	/**
	 * hack to make an instance of CalComponent so that we can instantiate
	 * generic objects for parsing instead of barfing.
	 */
	protected class CalComponentAdapter extends CalComponent{
		public CalComponentAdapter(String cid){
			super(cid);
		}
	}
	
}
