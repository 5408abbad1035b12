package com.lormevio.accounting.util;

import java.util.regex.Pattern;

public class Patterns {

    public static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /** Matches the keyword literally, ignoring case. */
    public static Pattern buildKeywordPattern(String keyword) {
        // The quote makes characters such as '.', '(' or '*' in the keyword match themselves.
        return Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
    }
}
