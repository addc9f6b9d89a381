// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had: the SDK's local checks of
// the login and fill-username forms.
package com.baidu.sapi2;

import java.util.regex.Pattern;

public class Utils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** Letters, digits, underscores and CJK characters. */
    private static final Pattern USERNAME = Pattern.compile("^[\\w\\u4e00-\\u9fa5]+$");

    /** Non-null and not blank. */
    public static boolean isValid(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * Any typed password may be sent: the length rule is the server's, which answers an empty
     * password with the format error 120013.
     */
    public static boolean isValidPassword(String password) {
        return password != null;
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** The characters a username may hold; its length is checked by the server. */
    public static boolean isValidUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }
}
