package win.any.securityoptions;

import any.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import win.utils.RegistryException;
import win.utils.RegistryKey;

// helper classes
//  none
// interface classes
//  RegistryKey
// internal classes
//  none


/**
* This class represents a single Windows Security Option.
* <p>It takes the information from the registry and places it into 
* a hashmap that is used to obtain specific values.</p>
* <p>Security Option key in the registry looks this way:
* <ul>
*     <li>Target Key = <b>HKEY_LOCAL_MACHINE\Software\Microsoft\Windows NT\CurrentVersion\Winlogon</b></li>
*     <li>Target Property = <b>SfcDisable</b></li>
*     <li>Target Value = <b>1</b></li>
* </ul>
* It has the properties <b>ValueType</b>, <b>DisplayType</b> (hexadecimal, e.g. 0x1),
* <b>DisplayName</b> and, depending on the display type, <b>DisplayUnit</b>,
* <b>DisplayChoices</b> or <b>DisplayFlags</b>.</p>
*/
public class SecurityOption {

	public final static String COPYRIGHT = 
	"Licensed Materials - Property of Acme Ltd\n\n" +
	"Copyright Acme Ltd. 2003, 2005. All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	"restricted by GSA ADP Schedule Contract with Acme Ltd.\n";
	private static final String revision = " @(#)65  1.6  src/hc/client/collectors/win/any/securityoptions/SecurityOption.java, hc.collectors.win, scmweb, 100625a  6/23/10  04:13:49 ";


// constants and members

    public final static String PREFIX_MACHINE = "MACHINE";
    public final static String PREFIX_HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";

    public final static String SOURCE_KEYNAME = "SourceKeyName"; // will hold the registry key name in the form "MACHINE/...."
    public final static String TARGET_KEY = "TargetKey"; // will hold the registry key name in the form "HKEY_LOCAL_MACHINE\......"
    public final static String TARGET_PROPERTY = "TargetProperty"; // one of the registry key values
    public final static String TARGET_VALUE = "TargetValue"; // registry value of TARGET_PROPERTY
    
    public final static String TRANSLATED_DISPLAY_NAME = "TranslatedDisplayName";

    public final static String SRCVAL_DISPLAY_NAME = "DisplayName";
    public final static String SRCVAL_DISPLAY_TYPE = "DisplayType";
    public final static String SRCVAL_DISPLAY_UNITS = "DisplayUnit";
    public final static String SRCVAL_DISPLAY_FLAGS = "DisplayFlags";
    public final static String SRCVAL_DISPLAY_CHOICES = "DisplayChoices";
    public final static String SRCVAL_VALUE_TYPE = "ValueType";

    public final static int DISPLAY_BOOLEAN = 0;
    public final static int DISPLAY_NUMERIC = 1;
    public final static int DISPLAY_STRING = 2;
    public final static int DISPLAY_LIST = 3;
    public final static int DISPLAY_MULTIVALUED = 4;
    public final static int DISPLAY_BITMASK = 5;

    private final static String MULTIVALUE_DELIMITER=";"; // delimiter used in string splitter used to interprete the value of the registry key
    private final static String LIST_DELIMITER="|"; // delimiter usind in the string splitter used to interprete the value (one token) of the registry key
    private final boolean valid;
    protected String regKeyName = null;
    protected final RegistryKey key;
    protected Logger log = null;
    HashMap valMap = new HashMap(); // source values and target key data
    List targetValues = new ArrayList(); // OptionValue entries

    /**
    * Creates suitable instance for given registry key.
    * @param key The Windows registry key representing Security Option.
    */
    public SecurityOption(RegistryKey key) {
        this (key, true);
    }


    /**
     * Lets subclasses create an instance that may be marked as invalid,
     * in which case initialization is skipped.
     * @param key
     * @param valid
     */
    protected SecurityOption(RegistryKey key, boolean valid){
        // getName is called even for an invalid instance, so key must not be null.
        this.valid = valid;
        this.key = key;
        this.regKeyName = key.getName();
        log = Logger.getInstance();
    }


    /**
     * Initialize the security option so it is ready for use.
     * 
     * @throws RegistryException
     * @throws SecurityOptionException
     */
    public void init() throws RegistryException, SecurityOptionException {
        // For an invalid instance the map and value list stay empty, and the getters return null.
        if (!valid) {
            log.debug("SecurityOption is not valid. Returning from init");

            return;
        }

        log.debug("Initializing security option for key: "+regKeyName);

        // The order matters. setupName must run first because readTargetValue reads TARGET_KEY and
        // TARGET_PROPERTY from the map, and the display name fallback uses TARGET_PROPERTY.
        // setupProperties must run before convertTargetValue, which parses the display type and
        // needs the choices or flags it stored.
        setupName();
        readTargetValue();
        setupProperties(key);
        convertTargetValue();

        log.debug("Initializing DONE key: "+regKeyName);
    }
    

    /**
    * Check if value contains: 
    * <li>0x [hexadecimal part]</li>
    * @param value The String to check.
    * @return <code>true</code> only if value contains hexadecimal number,
    * <code>false</code> for any other (or null) value.
    */
    static boolean isHex(String value) throws NumberFormatException{
        // Returns false rather than throwing for null (the NullPointerException is caught), for a
        // bare "0x", and for hex beyond the long range. Example: "0x1F" gives true.
        try {
            if(value.length() < 2 || !(value.startsWith("0x") || value.startsWith("0X")))
                throw new NumberFormatException("Given string seems to have wrong format: ["+value+"]");
            Long.parseLong(value.substring(2),16); // throws exception if not long
        } catch (Exception e) {
            return false;
        }

        return true;
      }
    
    /**
    * Converts given hexadecimal string to <code>long</code>.
    * @param value String to convert. 
    * @return long value of given String.
    * @throws NumberFormatException if there is problem to convert given string 
    * (string is null or contains non-hexadecimal characters).
    */
     static long hexToLong(String value) throws NumberFormatException{
        if(value == null)
            throw new NumberFormatException("Cannot convert null value");
        
        if(value.length() < 2 || !(value.startsWith("0x") || value.startsWith("0X")))
            throw new NumberFormatException("Given string seems to have wrong format: ["+value+"]");
        
        // Example: "0x10" gives 16. A bare "0x" throws because an empty string cannot be parsed.
        return Long.parseLong(value.substring(2),16);
    }
    
    /**
    * Setup following fields need for use of Security Option:
    * <ul>
    *     <li>{@link #SOURCE_KEYNAME}</li>
    *     <li>{@link #TARGET_KEY}</li>
    *     <li>{@link #TARGET_PROPERTY}</li>
    * </ul>
    * and stores them into proper positions in map of values.
    * @see #valMap
    * @throws SecurityOptionException There was a problem reading necessary registry keys.
    */
    protected void setupName() throws SecurityOptionException {
        // Example: "MACHINE/Software/Microsoft/Windows NT/CurrentVersion/Winlogon/SfcDisable"
        // gives TARGET_PROPERTY "SfcDisable" and TARGET_KEY
        // "HKEY_LOCAL_MACHINE\Software\Microsoft\Windows NT\CurrentVersion\Winlogon". The text
        // after the last '/' is the property, and a name without '/' is rejected.
        int ind = regKeyName.lastIndexOf('/');
        if(ind == -1 || regKeyName.length() < ind + 1)
            throw new SecurityOptionException("Incorrect name of security option registry key");
        
        String key = regKeyName.substring(0,ind);
        key = replaceAll(key,"/","\\");
        String property = regKeyName.substring(ind + 1);
        
        // MACHINE is the way how the registry is represented in the odb format
        if(key.startsWith(PREFIX_MACHINE))
            key = replaceFirst(key,PREFIX_MACHINE,PREFIX_HKEY_LOCAL_MACHINE);
        else
            throw new SecurityOptionException("Incorrect name - unknown prefix - of security option registry key: "+
                                              regKeyName);
        
        addValueToMap(SOURCE_KEYNAME, regKeyName);
        addValueToMap(TARGET_KEY, key);
        addValueToMap(TARGET_PROPERTY, property);
    }
    
    /**
    * Reads and sets up basic Security Option information.
    * @param key The registry key.
    * @throws RegistryException There was a problem when reading necessary 
    * registry properties and/or values.
    * @throws SecurityOptionException There was a problem setting of Security Option. 
    */
    protected void setupProperties(RegistryKey key) throws RegistryException, SecurityOptionException {
        try {
            readValue(key, SRCVAL_VALUE_TYPE);
            readValue(key, SRCVAL_DISPLAY_TYPE);
        } catch (RegistryException e) {
            // ValueType and DisplayType are obligatory, so a failure to read them is logged and
            // rethrown.
            log.error("Got exception while reading obligatory values:"+e.getMessage());
            throw e;
        }
        
        try {
            readValue(key, SRCVAL_DISPLAY_NAME);
        } catch (RegistryException e) {
            log.debug("There was an execption while reading '"+SRCVAL_DISPLAY_NAME+"' for key '"+regKeyName+"', fallback to '"+TARGET_PROPERTY+"'");
            // The display name falls back to the property name stored by setupName.
            addValueToMap(SRCVAL_DISPLAY_NAME, valMap.get(TARGET_PROPERTY));
        }
        
        String sDisplayType = (String)valMap.get(SRCVAL_DISPLAY_TYPE);
        int displayType = -1;
        if(sDisplayType != null){
            try{
                displayType = (int) hexToLong(sDisplayType);
            }catch (NumberFormatException e) {
                throw new SecurityOptionException("Wrong security option 'Display Type' value: "+e.getMessage());
            }
        }
        
        log.debug("Evaluating DisplayType = "+displayType);
        
        String property = null;
        boolean obligatory = false;
        
        // A missing DisplayType leaves displayType at -1, which falls into the default branch and
        // is rejected as unknown.
        switch (displayType) {
            case DISPLAY_BOOLEAN:
                break;
            case DISPLAY_NUMERIC:
                property = SRCVAL_DISPLAY_UNITS;
                break;
            case DISPLAY_STRING:
                break;
            case DISPLAY_LIST:
                property = SRCVAL_DISPLAY_CHOICES;
                obligatory = true;
                break;
            case DISPLAY_MULTIVALUED:
                break;
            case DISPLAY_BITMASK:
                property = SRCVAL_DISPLAY_FLAGS;
                obligatory = true;
                break;
            default:
                throw new SecurityOptionException("Unknown security option 'Display Type' value: "+displayType);
        }

        // Choices and flags are obligatory because convertTargetValue parses them for list and
        // bitmask options. The unit is optional, since numeric options fall back to the display
        // name.
        if(property != null){
            try {
                readValue(key, property);
            } catch (RegistryException e) {
                log.debug("Error reading additional property: '"+property+"' [obligatory='"+obligatory+"'");
                if(obligatory)
                    throw e;
            }
        }
    }
    
    /**
    * Reads value from given registry key.
    * @param key The registry key.
    * @param property The name of the property to read.
    * @throws RegistryException There was a problem reading value of given property.
    */
    protected void readValue(RegistryKey key, String property) throws RegistryException {
        addValueToMap(property, key.getValue(property).getData());
    }
    
    /**
    * Adds value to map.
    * @param name The name of value.
    * @param value The value itself.
    */
    protected void addValueToMap(String name, Object value){
        log.debug("Setting value to map: ["+name+"]->["+value+"]");
        valMap.put(name, value);
    }
    
    /**
    * Adds the single value of Security Option to the list.
    * @param target The value to add.
    */
    protected void addOptionValue(OptionValue target){
        log.debug("Adding option value: "+target);
        targetValues.add(target);
    }

    /**
    * Removes all values of OptionValue
    *
    */
    public void removeOptionValues()
    {
    	log.debug("Removing all values of OptionValue");
    	// The same list object is kept and refilled with clear and addAll rather than replaced, so
    	// a list already handed out by getValues sees the change. Each entry keeps its type and
    	// both descriptions but gets a null value.
    	List newTargetValues = new ArrayList();
    	
    	for(Iterator i = targetValues.iterator();i.hasNext();)
    	{
    		OptionValue currentOptionValue = (OptionValue)i.next();    	

    		newTargetValues.add(new OptionValue(currentOptionValue.getType(), null,
    				currentOptionValue.getDescription(), currentOptionValue.getTranslatedDescription()));
    	}    	
    	targetValues.clear();
    	targetValues.addAll(newTargetValues);
    }    

    /**
    * Reads value of Security Option key. The key name and property name are taken
    * from {@link #valMap}.
    */
    protected void readTargetValue() {
        try {
            // A read failure stores null under TARGET_VALUE, so the key is always present
            // afterwards and convertTargetValue treats the option as unset.
            addValueToMap(TARGET_VALUE, new RegistryKey((String)valMap.get(TARGET_KEY)).getValue((String)valMap.get(TARGET_PROPERTY)).getData());
        } catch (RegistryException e) {
            log.error(e);
            log.debug("Error reading target value, seems to be undefined");
            addValueToMap(TARGET_VALUE, null);
        }
    }

     /**
     * Transforms Target Value from registry into suitable format. 
     * It chooses the right way according to the display type of the option
     * and adds the resulting {@link OptionValue} objects.
     * @throws SecurityOptionException There was a problem when decoding the Security Option type or the target value.
     */
    private void convertTargetValue() throws SecurityOptionException {
        String value = (String)valMap.get(TARGET_VALUE);
        String sDisplayType = (String)valMap.get(SRCVAL_DISPLAY_TYPE);
        String description = (String)valMap.get(SRCVAL_DISPLAY_NAME);

        int displayType = (int)hexToLong(sDisplayType);
        
        String currVal = null;
        long val;
        
        // An unset target value, whether null or empty, gives exactly one entry whatever the
        // display type, so choices and flags are never parsed for it.
        if(value == null || value.length() == 0) // unset value
            addOptionValue(new OptionValue(displayType,value,description));
        else
        {
            switch(displayType)
            {
                // Only "0" and "1" are kept, whether written in decimal or hex ("0x1" becomes
                // "1"). Any other number, or text that cannot be parsed, is stored as a null value
                // with a null description.
                case DISPLAY_BOOLEAN: // one value (type 0 - boolean)
                	currVal = isHex(value)?hexToLong(value)+"":parseString(value);
                	if(currVal != null)
                	{
                		if(!(currVal.equals("0") || currVal.equals("1")))
                		{
                			log.error("The value "+value+" does not exist for the key "+regKeyName+" in the Windows registry.");
                			currVal = null;
                		}
                	}                	
                	addOptionValue(new OptionValue(displayType, currVal, null));
                    break;
                case DISPLAY_NUMERIC: // one value (type 1 - numeric)
                	// The description is the unit when DisplayUnit was read, otherwise the display
                	// name.
                	currVal = (String)valMap.get(SRCVAL_DISPLAY_UNITS);
                	if(currVal == null)
                		currVal = description;

                	// Example: "0x1E" is stored as "30". Text that is neither hex nor a decimal
                	// long throws NumberFormatException, which is unchecked and propagates out of
                	// init.
                	val = isHex(value)?hexToLong(value):Long.parseLong(value);
                	
                    addOptionValue(new OptionValue(displayType, val+"", currVal));
                    break;
                case DISPLAY_LIST: // one value, but parse display choices (type 3 - list)
                    processListValue(value,prepareList((String)valMap.get(SRCVAL_DISPLAY_CHOICES)));
                    break;
                case DISPLAY_MULTIVALUED: // list of values as one attribute (type 4 - multivalue)
                    // Each token separated by ';' becomes its own entry, all with the same
                    // description.
                    String[] tokens = OptionValue.splitString(value, MULTIVALUE_DELIMITER);
                    for(int i = 0; i < tokens.length; i++)
                    {
                        addOptionValue(new OptionValue(displayType, tokens[i], description));
                    }                    
                    
                    break;
                case DISPLAY_BITMASK: // the same as list, but translated description has more rows (type 5 - flag)
                    processBitmaskValue(value, prepareList((String)valMap.get(SRCVAL_DISPLAY_FLAGS)));
                    break;
                // in default case (including strings), the display type value is used as type of added OptionValue
                default:
                    addOptionValue(new OptionValue(displayType, value, description));
                    break;
            }
        }
    }

    /**
    * Parse multivalued string into list lines representation, where
    * every line has the following representation:
    * <li>obj[][0] - position of line</li>
    * <li>obj[][1] - value of line</li>
    * @param choices The String (from {@link #SRCVAL_DISPLAY_CHOICES}) that is needed 
    * to parse.
    * @return List of all choices in {@link #SRCVAL_DISPLAY_CHOICES} 
    * where every choice is represented as two-element array of single choice.
    * @throws SecurityOptionException Error observed when processing registry entries  
    */
    private List prepareList(String choices) throws SecurityOptionException{
        // The expected format is "key|label;key|label", for example "0|Disabled;1|Enabled", which
        // gives [0L, "Disabled"] and [1L, "Enabled"]. Each entry is split at its first '|', so a
        // label may itself contain '|'. The key must be a decimal long, and an empty label is
        // rejected.
        ArrayList ret = new ArrayList();
        String[] tokens = OptionValue.splitString(choices, MULTIVALUE_DELIMITER);
        for(int i=0;i<tokens.length;i++){
            Object[] oa = new Object[2];
            int ind = tokens[i].indexOf(LIST_DELIMITER);
            if(ind == -1)
                throw new SecurityOptionException("No list item delimiter: "+tokens[i]);
            String key = tokens[i].substring(0, ind);
            String value = tokens[i].substring(ind+1);
            try{
                oa[0] = new Long(key);
            }catch (NumberFormatException e) {
                throw new SecurityOptionException("List key is not a number: "+tokens[i]);
            }
            if(value.length() == 0)
                throw new SecurityOptionException("List value is empty");
            oa[1] = value;
            
            ret.add(oa);
        }
        
        return ret;
    }
    
    /**
    * Processes value of Security Option of List type.
    * @param value The value of option.
    * @param choices List of choices parsed from {@link #SRCVAL_DISPLAY_CHOICES}.
    * @see #prepareList(String)
    */
    private void processListValue(String value, List choices){
        // A hex value is turned into decimal text so that it compares equal to the decimal key
        // text. Example: "0x2" becomes "2" and matches the choice with key 2. A choice written as
        // "02" also matches, because the key was parsed into a Long.
        String curVal = isHex(value)?hexToLong(value)+"":parseString(value);
        
        
        if(curVal != null)
        {
            for(int i = 0; i < choices.size() ; i++){
                Object[] oa = (Object[]) choices.get(i);
                String key = oa[0].toString();
                if(curVal.equals(key)){
                    addOptionValue(new OptionValue(DISPLAY_LIST, key, oa[1]+""));
                    return;
                }
            }
        }
        
        // This entry is reached when the value cannot be parsed or matches no choice, and it
        // carries a null value with the display name as its description.
        addOptionValue(new OptionValue(DISPLAY_LIST, null, (String)valMap.get(SRCVAL_DISPLAY_NAME)));
    }
    
    /**
    * Processes value of Security Option of Bitmask type.
    * @param value The value of option.
    * @param flags List of flags parsed from {@link #SRCVAL_DISPLAY_FLAGS}.
    * @see #prepareList(String)
    */
    private void processBitmaskValue(String value, List flags){
        
        
        // A value that is neither hex nor a decimal long throws NumberFormatException here.
        long x = isHex(value)?hexToLong(value):Long.parseLong(value);
        
        boolean valSet = false;
        
        for(int i=0;i<flags.size();i++){
            Object[] oa = (Object[])flags.get(i);
            long b = ((Long)oa[0]).longValue();
            // use bitwise AND to check
            if((x & b)==b){
                addOptionValue(new OptionValue(DISPLAY_BITMASK, oa[0]+"", oa[1]+""));
                valSet = true;
            }
        }
        
        // When no flag matches, a single "0" entry is added so the option still has a value.
        if(!valSet){
            // no flag is set, translate to 0
            addOptionValue(new OptionValue(DISPLAY_BITMASK, "0", null));
        }
    }



    /**
    * Returns string with all translated data of Security Option.
    * @return string with all translated data of Security Option.
    */
    public String toString(){
        // The HashMap gives no fixed order, so the line order may vary from run to run.
        StringBuffer s = new StringBuffer();
        
        Set keys = valMap.keySet();
        Iterator i = keys.iterator();
        Object key;
        while(i.hasNext()){
            key = i.next();
            s.append(key+"="+valMap.get(key)+"\n");
        }
        
        return s.toString();
    }


    /**
     * Return a property for this security option. 
     * 
     * @param name The name of the property to retrieve. Valid values include:
     *             <ul>
     *             <li> SecurityOption.SOURCE_KEYNAME
     *             <li> SecurityOption.TARGET_KEY
     *             <li> SecurityOption.TARGET_PROPERTY
     *             <li> SecurityOption.TARGET_VALUE
     *             <li> SecurityOption.TRANSLATED_DISPLAY_NAME
     *             <li> SecurityOption.SRCVAL_DISPLAY_NAME
     *             <li> SecurityOption.SRCVAL_DISPLAY_TYPE
     *             <li> SecurityOption.SRCVAL_DISPLAY_UNITS
     *             <li> SecurityOption.SRCVAL_DISPLAY_FLAGS
     *             </ul>
     * @return The value of the property, or <b>null</b> if this object is invalid.
     */
    public Object getProperty(String name){
        return valid ? valMap.get(name) : null;
    }


    /**
     * Return the list of OptionValue objects for this security option.
     * 
     * @return The OptionValue objects for this security 
     *         option, or <b>null</b> if this object is invalid.
     */
    public List getValues(){
        return valid ? targetValues : null;
    }

    /**
     * Return the key name for this Security Option.
     * @return The key name for this Security Option.
     */
    public String getKeyName() {
        return regKeyName;
    }

    // Replaces all occurrences of 'target' in 'source' with 'replacement'
    static String replaceAll(String source,String target,String replacement){

        StringBuffer result = null;

        // An empty target would match at the same index forever without advancing start, so the
        // source is returned unchanged.
        if ("".equals(target))
            return source;

        result = new StringBuffer();
        int start = 0;
        int end;
        while((end = source.indexOf(target, start)) != -1) {
            result.append(source.substring(start, end)).append(replacement);
            start = end + target.length();
        }
        result.append(source.substring(start));

        return result.toString();
    }
    
    // Replaces the first occurrence of 'target' in 'source' with 'replacement'
    public static String replaceFirst(String source, String target, String replacement) {

        StringBuffer result = null;

        int ind, start;

        // An empty target returns the source unchanged. Only the first occurrence is replaced.
        if ("".equals(target))
            return source;

        result = new StringBuffer();
        ind = source.indexOf(target);
        if (ind == -1)
            return source;
        result.append(source.substring(0, ind));
        result.append(replacement);
        start = ind + target.length();
        if (start < source.length())
            result.append(source.substring(start));

        return result.toString();
    }

  /**
    * Checks data formatting and parses it.  If 
    * parsing cannot be done, then null will be returned.
    *
    * @return parsed string
    * @param data The string to parse.
    * @throws NumberFormatException if data is null or blank.
    */
    private String parseString(String data) throws NumberFormatException
    {
        String parsed = null;
        
        log.info("The registry value to be parsed is:"+data);
        
        // Blank or null input throws instead of returning null. Any other text that is not a
        // decimal long is logged and gives null. Example: "007" gives "7".
        if(data == null || data.trim().length() == 0)
        	throw new NumberFormatException("Cannot convert null value");
        else
        {
	        try 
	        {
	            parsed = Long.parseLong(data)+"";
	        } 
	        catch (NumberFormatException e) 
	        { 
	            log.error("The value "+data+" does not exist for the key "+regKeyName+" in the Windows registry.");
	        }
        }

        return parsed;
    }  
    
}
