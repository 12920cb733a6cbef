/*
 * Wraps a registry key as a Security Option through the base constructor with false, for keys that
 * could not be read.
 */
package win.any.securityoptions;

import win.utils.RegistryKey;

/**
* A Security Option whose registry key could not be read: it has no
* properties and no values, only its key name.
*/
public class InvalidSecurityOption extends SecurityOption {

    /**
    * @param key The Windows registry key representing Security Option.
    */
    public InvalidSecurityOption(RegistryKey key) {
        super(key, false);
    }
}
