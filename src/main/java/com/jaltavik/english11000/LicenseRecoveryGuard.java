/*
 * Checks whether a typed key, ignoring separators and case, ends with the server's four-character
 * tail.
 */
package com.jaltavik.english11000;

import java.util.Locale;

final class LicenseRecoveryGuard {
    private LicenseRecoveryGuard() {}

    static boolean matchesServerTail(String typedKey, String serverLast4) {
        if (typedKey == null || serverLast4 == null) return false;
        String normalized = typedKey.replaceAll("[^a-zA-Z0-9]", "").toUpperCase(Locale.US);
        String expected = serverLast4.trim().toUpperCase(Locale.US);
        // Example: "abcd-efgh-1234" normalizes to ABCDEFGH1234 and matches "1234", while fewer
        // than eight alphanumerics is rejected.
        if (normalized.length() < 8 || !expected.matches("[A-Z0-9]{4}")) return false;
        return normalized.endsWith(expected);
    }
}
