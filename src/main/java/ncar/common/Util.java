package ncar.common;

import java.util.regex.Pattern;

public class Util {

    /**
     * Letters, digits, spaces and the characters of paths, numbers and dates: enough for file
     * paths, decimals, months, ISO dates, model ids, codes and titles, but no markup, quotes or
     * shell characters.
     */
    private static final Pattern ALLOWED = Pattern.compile("[A-Za-z0-9 _./:+-]*");

    /**
     * A null value passes, since most request fields are optional.
     */
    public static void verifyParameter(String value) throws InvalidRequestException {
        if (value != null && !ALLOWED.matcher(value).matches()) {
            throw new InvalidRequestException(value);
        }
    }
}
