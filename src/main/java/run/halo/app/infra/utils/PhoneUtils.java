package run.halo.app.infra.utils;

/**
 * Formats phone numbers for display.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Masks the 4 digits after the first 3 of the 11-digit number, keeping any prefix:
     * 13812345678 becomes 138****5678.
     */
    public static String maskMobilePhone(String phone) {
        // Needs at least 8 characters: "+8613812345678" becomes "+86138****5678".
        var start = phone.length() - 8;
        return phone.substring(0, start) + "****" + phone.substring(start + 4);
    }
}
