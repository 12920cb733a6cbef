package win.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;
import any.common.ParseException;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;
import any.common.mui.MUITranslator;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import win.any.securityoptions.BuiltInOptions;
import win.any.securityoptions.InvalidSecurityOption;
import win.any.securityoptions.OptionValue;
import win.any.securityoptions.SecurityOption;
import win.any.securityoptions.SecurityOptionException;
import win.utils.NoSuchKeyException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/**
 * <br><em>Purpose:</em> This collector gets all the Security Options reg values
 *                       that are set by Windows 'Local Security Policy'.
 *                       These reg values provide security settings under
 *                       Local Policies/Security Options
 *
 * <br><em>Description:</em> This collector gets all the Security Options reg values
 *                       that are set by Windows 'Local Security Policy'.
 *                       These reg values provide security settings under
 *                       Local Policies/Security Options folder in the
 *                       Windows "Local Security Setting".
 */
public class SecurityOptionsV1 extends CollectorV2 {

	/**Copyright notice.*/
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n"
			+"Copyright IBM Corp. 2003, 2005. All Rights Reserved\n\n"
			+"US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+"restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	private static final String revision = " @(#)67  1.6  src/hc/client/collectors/win/any/SecurityOptionsV1.java, hc.collectors.win, scmweb, 100625a  6/15/10  05:45:18 ";

	// releases numbering
	private static final int RELEASE = 2;

	// name of table where data is returned in a message
	private static final String[] TABLENAME = 	{"WIN_SECOPT_V1",
												 "WIN_SECOPT_VALUES_V1",
												 "WIN_VALUES_DESC_V1"};
	// collectors description
	private static final String DESCRIPTION =
			"Returns the 'Security Options' settings of Windows 'Local Security Policy'";
	// OS
	private static final String[] COMPATIBLE_OS =
			new String[]{"Windows"};

	private static final String[] PARAMETERS = { "COLUMN_WIDTH" };

	// truncation uses bytes, not chars
	public static final int DEFAULT_VARCHAR_COLUMN_SIZE = 256;
	/**
	 * Byte limit used when truncating VARCHAR output; it is replaced by the COLUMN_WIDTH parameter
	 * once that is parsed.
	 */
	protected int actualVarcharColumnSize = DEFAULT_VARCHAR_COLUMN_SIZE; // default this for now

	/**
	 * Script that exports the policy that is actually set: for the built-in options, and on
	 * Windows 2000 to limit the registry values.
	 */
	public static final String SCRIPT_WIN2K_EXPORT_POLICY = "exportPolicy.bat";
	/**
	 * Name of the stanza in the export output whose entries are the defined registry values.
	 */
	public static final String STANZA_REGISTRY_VALUES = "Registry Values";

	// message definition -- at least one table in every message
	private static final CollectorV2.CollectorTable.Column TABLE_DEFINITION[][] =
			new CollectorV2.CollectorTable.Column[][]
			{
				{	// securityoptions name
					new CollectorV2.CollectorTable.Column("KEY_ID", java.sql.Types.INTEGER, 0, "not null"),
					new CollectorV2.CollectorTable.Column("KEY_PATH", java.sql.Types.VARCHAR,
							DEFAULT_VARCHAR_COLUMN_SIZE, "not null"),
					new CollectorV2.CollectorTable.Column("DESCRIPTION_ID", java.sql.Types.INTEGER, 0)
				},
				{	// securityoptions values
					new CollectorV2.CollectorTable.Column("KEY_ID", java.sql.Types.INTEGER, 0, "not null"),
					new CollectorV2.CollectorTable.Column("VALUE_ID", java.sql.Types.INTEGER, 0, "not null"),
					new CollectorV2.CollectorTable.Column("TYPE", java.sql.Types.INTEGER, 0),
					new CollectorV2.CollectorTable.Column("VALUE", java.sql.Types.VARCHAR, DEFAULT_VARCHAR_COLUMN_SIZE),
					new CollectorV2.CollectorTable.Column("DESCRIPTION_ID", java.sql.Types.INTEGER, 0)
				},
				{	// securityoptions values description
					new CollectorV2.CollectorTable.Column("DESCRIPTION_ID", java.sql.Types.INTEGER, 0, "not null"),
					new CollectorV2.CollectorTable.Column("DESCRIPTION", java.sql.Types.VARCHAR, DEFAULT_VARCHAR_COLUMN_SIZE)
				}
			};

	/**
	 * Class name passed to stackTrace so that traces show which collector failed.
	 */
	private final String COLLECTOR_NAME = getClass().getName();

	// message catalog name to use for message translation
	protected static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	// logger
	private Logger log = new Logger(this);

	/** The root registry key containing all of the Security options records.*/
	private static final String SECOPTS_REGKEY =
			"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\SeCEdit\\Reg Values";

    /** This method returns what platforms are supported by this collector.
     * @return the list of platforms that the collector can be run against.
     */
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

	/*
	 * Collector specific methods
	 */

	public int getReleaseNumber() {
		return RELEASE;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public Vector getParameters() {
		// A new Vector is built on each call, so callers may change it without affecting
		// PARAMETERS.
		Vector v = new Vector(PARAMETERS.length);
		v.addAll(Arrays.asList(PARAMETERS));
		return v;
	}

	public CollectorTable[] getTables() {
		// New table objects are built on every call, with one table per TABLENAME entry and its
		// columns taken from the matching row of TABLE_DEFINITION.
		CollectorV2.CollectorTable[] t = new CollectorV2.CollectorTable[TABLENAME.length];
		for (int i=0; i<TABLENAME.length; i++) {
			t[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
			for (int j=0; j<TABLE_DEFINITION[i].length; j++) {
				t[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return t;
	}

	public Message[] executeV2() {

		Message[] results = null;

		// Log output is also copied to standard output for this run.
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();

		try {
			results = internalExecute();
		} catch (CollectorException e) {
			// A CollectorException supplies its own error messages; any other exception is turned
			// into generic error messages.
			stackTrace(e, COLLECTOR_NAME, "excuteV2()");
			return e.getErrorMessages(this);
		} catch (Exception e) {
			stackTrace(e, COLLECTOR_NAME, "excuteV2()");
			return CollectorException.createErrorMessagesFromException(this, e);
		}

		log.logResultMessages(results);
		return results;
	}

	/** The execute for version 1 functionality.
	 * @return the message to pass to Common.
	 * @throws CollectorException when internal error occurs.
	 */
	private Message[] internalExecute() throws CollectorException {

		CollectorTable[] tables = getTables();
		Vector[] tblColumns = new Vector[TABLENAME.length];
		Message[] msgs = new Message[TABLENAME.length];

		for (int i=0; i<TABLENAME.length; i++) {
			// The first row of each message holds the column names, in the same order as
			// TABLE_DEFINITION.
			msgs[i] = new Message(TABLENAME[i]);
			tblColumns[i] = tables[i].getColumns();
			String[] cnames = new String[tblColumns[i].size()];
			for (int j=0; j<tblColumns[i].size(); j++) {
				cnames[j] =
					((CollectorV2.CollectorTable.Column) tblColumns[i].elementAt(j)).getName();
			}
			msgs[i].getDataVector().addElement(cnames);
		}

		// process parameters
		Hashtable instanceParams = getActualParameters();
		// The parsed COLUMN_WIDTH, or 256 by default, replaces the byte limit used for every later
		// truncation.
		actualVarcharColumnSize = ((Integer)((Vector)instanceParams.get(PARAMETERS[0])).get(0)).intValue();

		// Get all the security options from registry. Do not translate yet
		log.debug("About to read typical security options.");
		List collectedData = readSecurityOptions();

		// Get the OS name. For 'Windows 2000' we have to limit output
		String platform = System.getProperty("os.name");
		if (platform != null && platform.equalsIgnoreCase("Windows 2000")) {
			// Filtering happens before the built-in options are appended, so built-in options are
			// never limited by the exported policy.
			limitNotDefinedOptions(collectedData);
		}

		// Collect those options with built-ins and combine the result with the regkeys' result
		log.debug("About to read built-in security options.");
		collectedData.addAll(new BuiltInOptions(this).getBuiltInOptions());

		// we can finally translate things and prepare for the output
		log.debug("About to prepare output tables.");
		return fillOutputMessage(collectedData, msgs);

	}

	/** This method parses the instance parameters.
	 * @return Hashtable with collector parameters
	 * @throws CollectorException
	 */
	private Hashtable getActualParameters() throws CollectorException {
		CollectorParameter[] pList =
			{	new CollectorParameter(PARAMETERS[0], this, 0, 1, 2,
						new Integer(DEFAULT_VARCHAR_COLUMN_SIZE)),
			};

		return new ParameterParser(this).parseParameters(pList);
	}

	/** This method reads the subkeys of the security options registry key,
	 * binds that information in the respective {@link win.any.securityoptions.SecurityOption} class
	 * and registers it in the returned list. Note that the information is not translated
	 * yet and not limited in length.
	 * @return A list of configured {@link win.any.securityoptions.SecurityOption} instances
	 * @throws CollectorException If a fatal error occurs
	 */
	private List readSecurityOptions() throws CollectorException {

		RegistryKey rKey = null;
		Enumeration subKeys = null;
		try {
			// get the security options
			rKey = new RegistryKey(SECOPTS_REGKEY);
			subKeys = rKey.getSubKeys(); // get types of security options
		} catch(NoSuchKeyException nske) {
			stackTrace(nske, COLLECTOR_NAME, "readSecurityOptions");
			// A missing or unreadable root key stops the collector, while errors on single subkeys
			// below are only logged.
			throw new CollectorException("HCVHC0019W", COMMON_MESSAGE_CATALOG,
					"The registry key {0} was not found in the Windows registry.",
					new Object[] {SECOPTS_REGKEY});
		} catch(RegistryException re) {
			stackTrace(re, COLLECTOR_NAME, "readSecurityOptions");
			throw new CollectorException("HCVHC0054W", COMMON_MESSAGE_CATALOG,
					"An error occurred while obtaining the {0} information from the registry.",
					new Object[] { SECOPTS_REGKEY });
		}

		List data = new ArrayList();
		while (subKeys.hasMoreElements()) {
			RegistryKey rk = (RegistryKey) subKeys.nextElement();
			SecurityOption securityOption = null;
			try {
				securityOption = new SecurityOption(rk);
				securityOption.init();
			} catch (SecurityOptionException soe) {
				stackTrace(soe, COLLECTOR_NAME, "readSecurityOptions()");
				log.warn("Error while configuring security option from key: " + rk.getName()
						+ ". The message was: " + soe.getMessage());
			} catch (RegistryException re) {
				stackTrace(re, COLLECTOR_NAME, "readSecurityOptions()");
				log.warn("Error while configuring security option from key: " + rk.getName());
				logMessage("HCVHC0054W", COMMON_MESSAGE_CATALOG,
						"An error occurred while obtaining the {0} information from the registry.",
						new Object[] {rk.getName()});
			}
			// securityOption is null only when the SecurityOption constructor threw. In that case
			// an InvalidSecurityOption takes its place, and if that also fails the subkey is left
			// out.
			if (securityOption!=null) {
					data.add(securityOption);
			} else {
				// create an invalid security option and add it to the collection
				try {
					data.add(new InvalidSecurityOption(rk));
				} catch (Exception e) {
					continue;
				}
			}
		}
		return data;
	}

	/** The method fills the output message with data contained in the securityOptions list.
	 * Descriptions are collected with ids and translated before they are written
	 * to the descriptions table.
	 * @param securityOptions The list of configured {@link win.any.securityoptions.SecurityOption} handles.
	 * @param msgs The message structure that will be returned by the collector.
	 * Three fields as defined in the TABLE_DEFINITION static field are expected.
	 * @return the array of {@link Message} conforming to the
	 * TABLE_DEFINITION field definition.
	 * @throws CollectorException throws CollectorException when it encounters errors.
	 */
	private Message[] fillOutputMessage(final List securityOptions, final Message[] msgs) throws CollectorException {

		// A null list gives messages that hold only their header rows.
		if (securityOptions == null) {
			log.debug("No options in collection. Returning just headers");
			return msgs;
		}

		Iterator iter = securityOptions.iterator();
		int keyIdx = 1;
		int valIdx;
		int descrIdx = 1;
		Integer descrIdI;
		HashMap descriptions = new HashMap();
		while (iter.hasNext()) {
			SecurityOption option = (SecurityOption) iter.next();
			log.debug("Translating security option: " + option.getKeyName());
			// The key id grows for invalid options too, so KEY_ID stays consecutive across every
			// option in the list.
			Integer keyIdI = new Integer(keyIdx++);
			if (option instanceof InvalidSecurityOption) {
				log.debug("Security option is not valid");
				// An invalid option gets a key row with a null description and no value rows.
				msgs[0].getDataVector().add(new Object[] { keyIdI, option.getKeyName(), null });
				continue;
			}
			String regName = (String) option.getProperty(SecurityOption.SOURCE_KEYNAME);
			String descr = (String) option.getProperty(SecurityOption.SRCVAL_DISPLAY_NAME);
			descrIdI = null;
			if (descr!=null) {
				// assign an id to each distinct description
				descrIdI = (Integer) descriptions.get(descr);
				if (descrIdI==null) {
					descrIdI = new Integer(descrIdx++);
					descriptions.put(descr, descrIdI);
				}
			}

			regName = trimStringToBytesLength(regName, actualVarcharColumnSize);
			Object[] record = new Object[] {keyIdI, regName, descrIdI};
			msgs[0].getDataVector().add(record);
			Iterator valuesIter = option.getValues().iterator();
			// Value ids restart at 1 for each option, so VALUE_ID is unique only together with
			// KEY_ID.
			valIdx = 1;
			log.debug("Processing values");
			while (valuesIter.hasNext()) {
				OptionValue value = (OptionValue) valuesIter.next();
				Integer valIdI = new Integer(valIdx++);
				Integer valueTypeId = new Integer(value.getType());
				descr = value.getTranslatedDescription();
				descrIdI = null;
				if (descr!=null) {
					// assign an id to each distinct description
					descrIdI = (Integer) descriptions.get(descr);
					if (descrIdI==null) {
						descrIdI = new Integer(descrIdx++);
						descriptions.put(descr,descrIdI);
					}
				}
				String strValue = value.getValue();
				strValue = trimStringToBytesLength(strValue, actualVarcharColumnSize);
				Object[] valRecord = new Object[] { keyIdI, valIdI,
						valueTypeId, strValue, descrIdI };
				msgs[1].getDataVector().add(valRecord);
			}
		}

		// Translation runs only after all rows are built; the ids already written refer to the
		// untranslated text, which is also the key into the returned map.
		HashMap translations = (new MUITranslator(this)).translate(descriptions.keySet());
		fillDescriptions(descriptions, translations, msgs);

		return msgs;
	}

	/** This method parses the registry descriptions hashmap and fills the output table.
	 * It also uses respective translations if they exist.
	 * @param descriptions
	 * @param translations
	 * @param msgs
	 */
	private void fillDescriptions(HashMap descriptions, HashMap translations, final Message[] msgs) {
		// place each description, translated if possible, at the row given by its id
		msgs[2].getDataVector().setSize(descriptions.size()+1);
		Iterator iter = descriptions.keySet().iterator();
		while (iter.hasNext()) {
			String origDescr = (String) iter.next();
			Integer descrIdI = (Integer) descriptions.get(origDescr);
			String inString = (String) translations.get(origDescr);
			// A description with no translation is written in its original text.
			if (inString==null) {
				inString = origDescr;
			}
			// field is varchar utf-8
			inString = trimStringToBytesLength(inString, actualVarcharColumnSize);
			// Row 0 holds the column names added in internalExecute, and description ids are
			// handed out consecutively from 1, so the size set above leaves exactly one slot per
			// id. With three distinct descriptions the vector has size 4 and rows 1 to 3 are
			// filled here.
			msgs[2].getDataVector().setElementAt(new Object[]{descrIdI, inString}, descrIdI.intValue());
		}
	}

	/** This method truncate a string to a specified length in bytes.
	 * It should be used anytime a string is being places into a UTF-8
	 * varchar to limit the number of bytes placed in the field
	 * @param in A string which should be truncated to fit in a specified byte length string
	 * @param bytesLength Max number of bytes that the returned string will occupy
	 * @return the in parameter string truncated as needed
	 */
	private String trimStringToBytesLength(String in, int bytesLength) {
		if (in == null) {
			return null;
		}
		String out = in;
		try {
			// Shortens one char at a time until the UTF-8 encoding fits, because the column limit
			// counts bytes, not chars. With a limit of 256, 130 two-byte chars (260 bytes) lose
			// two chars and end at 256 bytes.
			while (out.getBytes("UTF-8").length > bytesLength) {
				out = out.substring(0, out.length()-1);
			}
		} catch (UnsupportedEncodingException uee) {
			log.error("Error while truncating string '" + in + "'to length = '"
					+ bytesLength + "' [" + uee.getMessage() + "]");
		}
		return out;
	}

	/** The content of the given list is filtered according to the entries of the output of
	 * the exportPolicy script, which lists all the set options.
	 * @param options The list of options. Values of options not found in the export are removed.
	 * @throws CollectorException When an error occurred that needs to stop the Collector's processing.
	 */
	private void limitNotDefinedOptions(List options) throws CollectorException {
		PropertiesRuntimeParser.Node node = exportPolicyStanza(STANZA_REGISTRY_VALUES);
		if (node!=null) {
			parseNodesAndLimitList(node, options);
		}
	}

	/** Runs the exportPolicy script and returns one stanza of its output.
	 * @param stanza The name of the stanza.
	 * @return The first stanza with that name, or null if the export has none.
	 * @throws CollectorException When an error occurred that needs to stop the Collector's processing.
	 */
	public PropertiesRuntimeParser.Node exportPolicyStanza(String stanza) throws CollectorException {

		File file = null;
		try {
			try {
				// The script writes the exported policy into this file, whose path is passed to it
				// as the only argument.
				file = File.createTempFile("SecurityOptionsV1", "export");
			} catch (IOException e) {
				stackTrace(e, COLLECTOR_NAME, "exportPolicyStanza(String)");
				throw new CollectorException(
				"HCVHC0000E",
				"The {0} collector encountered an exception in the {1} method.The following exception was not handled: {2}",
				new Object[] { getClass().getName(), "exportPolicyStanza(String)", e.getClass().toString() },
				e);
			}

			ScriptRuntime sr = new ScriptRuntime(SCRIPT_WIN2K_EXPORT_POLICY, this);
			sr.addArgument(file.getAbsolutePath());
			PropertiesRuntimeParser prp = new PropertiesRuntimeParser(sr);
			log.debug("Running script with parameter: " + file.getAbsolutePath());
			try {
				prp.runAndParse();
			} catch (ParseException e) {
				stackTrace(e, COLLECTOR_NAME, "exportPolicyStanza(String)");
				// The script process is stopped before the exception is raised, so it does not
				// keep running after a parse failure.
				sr.getProcess().destroy();
				throw new CollectorException(
				"HCVHC0000E",
				"The {0} collector encountered an exception in the {1} method.The following exception was not handled: {2}",
				new Object[] { getClass().getName(), "exportPolicyStanza(String)", e.getClass().toString() },
				e);
			}

			// A run that did not finish cleanly, or that exited non-zero, stops the collector,
			// because the export cannot be relied on to decide which values to drop.
			if (!sr.isCleanlyFinished() || sr.getExitValue()!=0) {
				// run concluded with error
				log.error("Non-zero return from ScriptRuntime. Cannot determine hash string.");
				throw new CollectorException("HCVHC0004E", COMMON_MESSAGE_CATALOG,
						"The {0} command returned the following error message: {1}",
						new Object[] { SCRIPT_WIN2K_EXPORT_POLICY, new Integer(sr.getExitValue()) });
			}

			ArrayList nodes = prp.getNodesWithName(stanza);
			if (nodes!=null && nodes.size()>0) {
				// even if there are more than one Node with this name we limit to first found
				log.debug("Got stanza: " + stanza);
				return (PropertiesRuntimeParser.Node)nodes.get(0);
			}
			return null;
		} finally {
			// The temporary export file is removed on every exit path, including the exceptions
			// thrown above.
			if (file!=null) {
				file.delete();
			}
		}
	}

	/** Parses the result node from the exportPolicy script and removes all the values
	 * of each security option whose property is not defined in the export.
	 * @param node The node holding the exported registry values
	 * @param options The security options to look through
	 */
	private void parseNodesAndLimitList(PropertiesRuntimeParser.Node node,
			List options) {
		Iterator iter = options.iterator();
		while (iter.hasNext()) {
			SecurityOption option = (SecurityOption) iter.next();
			String key = (String) option.getProperty(SecurityOption.TARGET_KEY);
			String property = (String) option.getProperty(SecurityOption.TARGET_PROPERTY);
			// Builds the lower-case name the export lists, e.g. key
			// "HKEY_LOCAL_MACHINE\System\Foo" and property "Bar" give "machine\system\foo\bar".
			key = SecurityOption.replaceFirst(key, SecurityOption.PREFIX_HKEY_LOCAL_MACHINE,
					SecurityOption.PREFIX_MACHINE);
			StringBuffer propertyBuff = new StringBuffer().append(key.toLowerCase())
							.append("\\").append(property.toLowerCase());
			Object propertyValue = node.getProperty(propertyBuff.toString());
			if (propertyValue==null) {
				// the property's not defined in the export
				log.debug("Removing values of property: " + propertyBuff.toString());
				// Only the values are dropped; the option itself stays, so it still gets a key row
				// with no value rows.
				option.removeOptionValues();
			}
		}
	}

}
