/*
 * Checked exception carrying a message together with its underlying cause.
 */
package adplay.ir.api;

public class ApiException extends Exception {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
