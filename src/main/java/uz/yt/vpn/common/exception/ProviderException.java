/*
 * A checked exception with a message and cause, so callers must handle key stores that fail to
 * open.
 */
package uz.yt.vpn.common.exception;

/**
 * Thrown by {@link uz.yt.vpn.common.provider.CryptApiProvider} when key material cannot be opened
 * or used.
 */
public class ProviderException extends Exception {

    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
