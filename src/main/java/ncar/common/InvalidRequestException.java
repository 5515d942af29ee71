package ncar.common;

/**
 * Thrown when a request value fails verification; the message is the rejected value.
 */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(String value) {
        super(value);
    }
}
