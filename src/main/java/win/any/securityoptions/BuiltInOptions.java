/*
 * Builds the Security Options whose values come from the "System Access" stanza of the policy
 * export rather than from registry subkeys. getBuiltInOptions asks the collector for that stanza
 * once. For each row of the OPTIONS table it looks up the setting and wraps the row and the
 * exported text in a BuiltInOption, which it initialises at once. An exception from init is passed
 * to the collector's stackTrace and the option is still returned. The nested class fills the
 * source name, target value and display properties from the table row and the export instead of
 * from a registry key.
 */
package win.any.securityoptions;

import any.common.CollectorException;
import any.common.Logger;
import any.common.PropertiesRuntimeParser;

import java.util.ArrayList;
import java.util.List;

import win.any.SecurityOptionsV1;
import win.utils.RegistryKey;

/**
* The built-in Security Options: the settings listed under Security Options that
* are not registry values, so that SeCEdit\Reg Values has no subkey for them.
* Their values are read from the "System Access" stanza of the exported policy.
*/
public class BuiltInOptions {

    /**
    * Name of the stanza in the export output whose entries are the built-in options.
    */
    public static final String STANZA_SYSTEM_ACCESS = "System Access";

    // setting in the export, display name, display type
    private static final String[][] OPTIONS = {
        {"EnableAdminAccount", "Accounts: Administrator account status", "0x0"},
        {"EnableGuestAccount", "Accounts: Guest account status", "0x0"},
        {"NewAdministratorName", "Accounts: Rename administrator account", "0x2"},
        {"NewGuestName", "Accounts: Rename guest account", "0x2"},
        {"LSAAnonymousNameLookup", "Network access: Allow anonymous SID/Name translation", "0x0"},
        {"ForceLogoffWhenHourExpire", "Network security: Force logoff when logon hours expire", "0x0"}
    };

    /**
     * Exports the policy stanza and receives the stack traces of options whose init fails; the
     * same collector serves every call of getBuiltInOptions.
     */
    private final SecurityOptionsV1 collector;
    private Logger log = Logger.getInstance();

    /**
    * @param collector The collector that runs the policy export.
    */
    public BuiltInOptions(SecurityOptionsV1 collector) {
        this.collector = collector;
    }

    /**
    * Exports the policy and makes one Security Option of each built-in setting.
    * @return The built-in {@link SecurityOption} instances, in the order of {@link #OPTIONS}.
    * @throws CollectorException When the policy cannot be exported.
    */
    public List getBuiltInOptions() throws CollectorException {
        // The stanza is fetched once per call and shared by all six rows; where it comes back
        // null, every option is built with a null exported value instead of failing.
        PropertiesRuntimeParser.Node node = collector.exportPolicyStanza(STANZA_SYSTEM_ACCESS);
        List options = new ArrayList();
        for (int i = 0; i < OPTIONS.length; i++) {
            // a setting absent from the export is unset
            String exported = node == null ? null : node.getProperty(OPTIONS[i][0].toLowerCase());
            log.debug("Built-in option " + OPTIONS[i][0] + " = " + exported);
            // The table row itself is handed over, not a copy, so the option must not modify it or
            // the shared OPTIONS table would change for later calls.
            SecurityOption option = new BuiltInOption(OPTIONS[i], exported);
            try {
                // A failing init is only traced; the option is still added below, so the list
                // always holds one entry per row, six in all, in table order.
                option.init();
            } catch (Exception e) {
                collector.stackTrace(e, getClass().getName(), "getBuiltInOptions()");
            }
            options.add(option);
        }
        return options;
    }

    /**
    * A built-in Security Option: its definition comes from {@link BuiltInOptions#OPTIONS}
    * instead of a Reg Values subkey, and its target value from the export instead of
    * the registry.
    */
    private static class BuiltInOption extends SecurityOption {

        private final String[] definition;
        private final String exported;

        /**
        * @param definition The setting's name in the export, display name and display type.
        * @param exported The setting's value in the export, or <code>null</code>.
        */
        BuiltInOption(String[] definition, String exported) {
            // no registry key holds the option: the key only names it
            super(new RegistryKey(definition[0]));
            this.definition = definition;
            this.exported = exported;
        }

        /**
        * The source key name is the setting's name in the export.
        */
        protected void setupName() {
            addValueToMap(SOURCE_KEYNAME, regKeyName);
        }

        /**
        * The target value is the exported value without its quotes.
        */
        protected void readTargetValue() {
            String value = exported;
            // Only a value at least two characters long that starts and ends with a double quote
            // loses them: "Administrator" becomes Administrator and "" becomes an empty string. A
            // lone quote and unquoted values such as 1 stay as they are, and null stays null.
            if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            addValueToMap(TARGET_VALUE, value);
        }

        /**
        * The display name and type come from the definition.
        * @param key Not read.
        */
        protected void setupProperties(RegistryKey key) {
            // The display type is stored as the table's hex text, 0x0 or 0x2, without parsing it
            // here; the key argument is ignored because no registry key backs the option.
            addValueToMap(SRCVAL_DISPLAY_NAME, definition[1]);
            addValueToMap(SRCVAL_DISPLAY_TYPE, definition[2]);
        }
    }
}
