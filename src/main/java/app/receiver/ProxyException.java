/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package app.receiver;

public class ProxyException extends RuntimeException {
    public ProxyException(String message) {
        super(message);
    }
}
