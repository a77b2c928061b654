/*
 * Gates requests from the com.minetor.wake package and judges whether a music source can play.
 * authorized checks the caller, validate limits operation and source pairs, readiness maps a
 * source's state to a status code, and reason turns that code into a message for the user. Several
 * constants share values, so a value's meaning depends on the method that reads it.
 */
package com.minetor.music;

import java.security.MessageDigest;

final class VoiceMediaPolicy {
    static final String PACKAGE = "com.minetor.wake";

    /**
     * Lowercase hex SHA-256 of the one accepted certificate, compared with the string that
     * authorized builds.
     */
    static final String CERTIFICATE =
            "2e606126b253071890aff7865389038e997115fc5e71b4f7dd9240dba595e5fb";

    static final int CURRENT_MEDIA = 0;
    static final int ONLY_RADIO = 1;
    /**
     * Also the bit tested by synchronous.
     */
    static final int WAIT = 1;
    static final int SOURCE = 2;
    static final int FILE_PERMISSION = 2;
    static final int NO_USB = 3;
    static final int POWER = 4;
    static final int NO_PHONE = 4;
    static final int PAUSE = 6;
    static final int READY = 0;

    private VoiceMediaPolicy() {
    }

    static boolean synchronous(int requestId) {
        // Only the lowest bit matters, so 4 gives true and 5 gives false.
        return (requestId & WAIT) == 0;
    }

    // Accepts only the wake package running as the expected caller and signed with the known certificate.
    static boolean authorized(int caller, String[] packages, int wake, byte[][] certificates) {
        // Exactly one certificate is required. Any other count is rejected without hashing.
        if (caller != wake || packages == null || certificates == null
                || certificates.length != 1 || certificates[0] == null) {
            return false;
        }
        boolean named = false;
        for (String value : packages) {
            if (PACKAGE.equals(value)) {
                named = true;
            }
        }
        if (!named) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificates[0]);
            StringBuilder builder = new StringBuilder();
            String hex = "0123456789abcdef";
            for (byte item : digest) {
                // The high nibble comes first, so byte 0x3A becomes 3a, matching the form of
                // CERTIFICATE.
                builder.append(hex.charAt((item & 0xff) >>> 4));
                builder.append(hex.charAt(item & 0x0f));
            }
            return CERTIFICATE.equals(builder.toString());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * SOURCE accepts sources 0 to 2, while POWER and PAUSE accept only 0 or 1. Every other pair
     * throws.
     */
    static void validate(int operation, int source) {
        if (operation == SOURCE && source >= 0 && source <= 2) {
            return;
        }
        if (operation == POWER && (source == 0 || source == 1)) {
            return;
        }
        if (operation == PAUSE && (source == 0 || source == 1)) {
            return;
        }
        throw new IllegalArgumentException("Unsupported media operation");
    }

    static String source(int source) {
        validate(SOURCE, source);
        return source == 0 ? "radio" : source == 1 ? "bluetooth" : "usb";
    }

    // Source 0 is radio, 1 is bluetooth, 2 is usb.
    static int readiness(
            int source,
            boolean filePermission,
            boolean scanning,
            int audioFiles,
            boolean powerRoutable,
            boolean phoneConnected
    ) {
        validate(SOURCE, source);
        // The checks run in a fixed order, so missing permission is reported even while scanning.
        // With permission, no scan and 0 files, the result is NO_USB, 3.
        if (source == 2) {
            if (!filePermission) {
                return FILE_PERMISSION;
            }
            if (scanning) {
                return WAIT;
            }
            if (audioFiles < 1) {
                return NO_USB;
            }
            return READY;
        }
        if (source == 1) {
            // Reports WAIT until power can be routed, before the phone is checked.
            if (!powerRoutable) {
                return WAIT;
            }
            if (!phoneConnected) {
                return NO_PHONE;
            }
            return READY;
        }
        // Radio has no preconditions.
        return READY;
    }

    static String reason(int readiness) {
        if (readiness == WAIT) {
            return "Источник ещё не готов";
        }
        if (readiness == FILE_PERMISSION) {
            return "Разрешите Weltmeister Audio доступ к USB-файлам";
        }
        if (readiness == NO_USB) {
            return "На USB не найдены доступные аудиофайлы";
        }
        if (readiness == NO_PHONE) {
            return "Подключите телефон по Bluetooth";
        }
        // READY and any unknown code fall back to the same text as WAIT.
        return "Источник ещё не готов";
    }
}
