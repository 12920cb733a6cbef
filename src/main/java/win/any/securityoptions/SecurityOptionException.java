/*
 * Checked exception with only a message and no cause, so callers must declare or catch it and no
 * underlying exception is chained.
 */
package win.any.securityoptions;

/**
* Thrown when a Security Option cannot be set up from its definition.
*/
public class SecurityOptionException extends Exception {

    /**
    * @param message What is wrong with the Security Option.
    */
    public SecurityOptionException(String message) {
        super(message);
    }
}
