package tr.jalnovan.nefes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class UpdatePolicyTest {
    private static final String BASE = "https://github.com/exampledev/exampleapp/";
    private static final String APK_URL = "https://raw.githubusercontent.com/exampledev/exampleapp/apk-dist/app.apk";
    private static final String SHA = "00ab7f80ff0123456789abcdefABCDEF00000000000000000000000000000000";

    private static String message(Executable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }

    private static String repeat(char ch, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, ch);
        return new String(chars);
    }

    @Test
    void allowedUrlAcceptsHttpsBelowThePrefixOnBothHosts() {
        assertTrue(UpdatePolicy.isAllowedUrl(UpdatePolicy.MANIFEST_URL));
        assertTrue(UpdatePolicy.isAllowedUrl(BASE + "releases/download/v1.2/app-1.2.apk"));
    }

    @Test
    void allowedUrlRefusesOtherSchemeHostPortAndUserInfo() {
        assertFalse(UpdatePolicy.isAllowedUrl("http://github.com/exampledev/exampleapp/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl("https://evil.example/exampledev/exampleapp/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl("https://github.com:443/exampledev/exampleapp/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl("https://github.com:/exampledev/exampleapp/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl("https://user@github.com/exampledev/exampleapp/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl("github.com/exampledev/exampleapp/a.apk"));
    }

    @Test
    void allowedUrlRefusesQueryFragmentAndUnsafePaths() {
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a.apk?x=1"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a.apk#x"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a%41.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a..apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a//b.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a\\b.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a/./b.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a/."));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a/"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE));
        assertFalse(UpdatePolicy.isAllowedUrl("https://github.com/exampledev/exampleapp2/a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a+b.apk"));
    }

    @Test
    void allowedUrlRefusesBlankControlCharactersAndOverLongInput() {
        assertFalse(UpdatePolicy.isAllowedUrl(null));
        assertFalse(UpdatePolicy.isAllowedUrl(""));
        assertFalse(UpdatePolicy.isAllowedUrl(" " + BASE + "a.apk"));
        assertFalse(UpdatePolicy.isAllowedUrl(BASE + "a.apk\u007f"));
        String longest = BASE + repeat('a', 512 - BASE.length());
        assertTrue(UpdatePolicy.isAllowedUrl(longest));
        assertFalse(UpdatePolicy.isAllowedUrl(longest + "a"));
    }

    @Test
    void redirectResolvesRelativeAndTrimmedAbsoluteLocations() {
        assertEquals("https://raw.githubusercontent.com/exampledev/exampleapp/apk-dist/v2/app.apk",
                UpdatePolicy.resolveAllowedRedirect(UpdatePolicy.MANIFEST_URL, "v2/app.apk"));
        assertEquals(BASE + "b.apk", UpdatePolicy.resolveAllowedRedirect(APK_URL, "  " + BASE + "b.apk\r\n"));
    }

    @Test
    void redirectRefusesBlankMalformedOutsideTargetsAndDisallowedCurrentUrl() {
        assertNull(UpdatePolicy.resolveAllowedRedirect(APK_URL, null));
        assertNull(UpdatePolicy.resolveAllowedRedirect(APK_URL, " \t"));
        assertNull(UpdatePolicy.resolveAllowedRedirect(APK_URL, "a b.apk"));
        assertNull(UpdatePolicy.resolveAllowedRedirect(APK_URL, "../../../other/a.apk"));
        assertNull(UpdatePolicy.resolveAllowedRedirect("http://github.com/exampledev/exampleapp/a.apk", "b.apk"));
    }

    @Test
    void isNewerOnlyWhenRemoteCodeIsHigher() {
        assertTrue(UpdatePolicy.isNewer(12, 11));
        assertFalse(UpdatePolicy.isNewer(12, 12));
    }

    @Test
    void isNewerRefusesZeroRemoteNegativeInstalledAndComparesAsLong() {
        assertFalse(UpdatePolicy.isNewer(0, 0));
        assertFalse(UpdatePolicy.isNewer(5, -1));
        assertTrue(UpdatePolicy.isNewer(1, 0));
        assertFalse(UpdatePolicy.isNewer(Integer.MAX_VALUE, Integer.MAX_VALUE + 1L));
    }

    @Test
    void digestDecodesEitherCaseAndRendersLowercaseHex() {
        byte[] bytes = UpdatePolicy.decodeSha256Hex(SHA);
        assertEquals(32, bytes.length);
        assertEquals((byte) 0xab, bytes[1]);
        assertEquals((byte) 0x80, bytes[3]);
        assertEquals((byte) 0xef, bytes[12]);
        assertEquals((byte) 0xEF, bytes[15]);
        assertEquals(SHA.toLowerCase(Locale.ROOT), UpdatePolicy.toHexLower(bytes));
    }

    @Test
    void digestDecodingRejectsWrongLengthAndNonHexDigits() {
        assertEquals("Invalid SHA-256 length", message(() -> UpdatePolicy.decodeSha256Hex(null)));
        assertEquals("Invalid SHA-256 length", message(() -> UpdatePolicy.decodeSha256Hex(SHA + "0")));
        assertEquals("Invalid SHA-256 character", message(() -> UpdatePolicy.decodeSha256Hex("g" + SHA.substring(1))));
        assertEquals("Invalid SHA-256 character", message(() -> UpdatePolicy.decodeSha256Hex(SHA.substring(1) + "g")));
    }

    @Test
    void notesNormalizeLineBreaksDropControlCharactersAndTrim() {
        assertEquals("a\nb\nc\nd", UpdatePolicy.sanitizeNotes(" \t\u0001a\r\nb\rc\n\u007fd\t\u001b "));
        assertEquals("", UpdatePolicy.sanitizeNotes(null));
    }

    @Test
    void notesAreCutToTheLimitAndTrimmedAgain() {
        String full = repeat('a', UpdatePolicy.MAX_NOTES_LENGTH);
        assertEquals(full, UpdatePolicy.sanitizeNotes("  " + full + "  "));
        assertEquals(full, UpdatePolicy.sanitizeNotes(full + "bbb"));
        String cutAtSpace = repeat('a', UpdatePolicy.MAX_NOTES_LENGTH - 1);
        assertEquals(cutAtSpace, UpdatePolicy.sanitizeNotes(cutAtSpace + " bbb"));
    }

    @Test
    void manifestHoldsCleanedValues() {
        UpdatePolicy.Manifest manifest = UpdatePolicy.validateManifest(12, " 1.2.0 ", APK_URL, SHA, 0, "Fixes\r\n\tbugs ");
        assertEquals(12, manifest.versionCode);
        assertEquals("1.2.0", manifest.versionName);
        assertEquals(APK_URL, manifest.apkUrl);
        assertEquals(SHA.toLowerCase(Locale.ROOT), manifest.sha256Hex);
        assertArrayEquals(UpdatePolicy.decodeSha256Hex(SHA), manifest.sha256Bytes);
        assertEquals(0, manifest.sizeBytes);
        assertEquals("Fixes\nbugs", manifest.notes);
        assertEquals("Yeni sürüm hazır.",
                UpdatePolicy.validateManifest(12, "1.2.0", APK_URL, SHA, UpdatePolicy.MAX_APK_BYTES, "\t\u0001 ").notes);
    }

    @Test
    void manifestRejectsBadVersionFields() {
        assertEquals("Invalid versionCode", message(() -> UpdatePolicy.validateManifest(0, "1", APK_URL, SHA, 1, "")));
        assertEquals("Missing versionName", message(() -> UpdatePolicy.validateManifest(1, null, APK_URL, SHA, 1, "")));
        assertEquals("Invalid versionName", message(() -> UpdatePolicy.validateManifest(1, "  ", APK_URL, SHA, 1, "")));
        assertEquals("Invalid versionName", message(() -> UpdatePolicy.validateManifest(1, repeat('1', 41), APK_URL, SHA, 1, "")));
        assertEquals("Control char in versionName",
                message(() -> UpdatePolicy.validateManifest(1, "1.0\u007f", APK_URL, SHA, 1, "")));
    }

    @Test
    void manifestRejectsBadUrlHashAndSize() {
        assertEquals("Disallowed apkUrl", message(() -> UpdatePolicy.validateManifest(1, "1", BASE + "a.zip", SHA, 1, "")));
        assertEquals("Invalid SHA-256 length", message(() -> UpdatePolicy.validateManifest(1, "1", APK_URL, "ab", 1, "")));
        assertEquals("Invalid sizeBytes", message(() -> UpdatePolicy.validateManifest(1, "1", APK_URL, SHA, -1, "")));
        assertEquals("Invalid sizeBytes",
                message(() -> UpdatePolicy.validateManifest(1, "1", APK_URL, SHA, UpdatePolicy.MAX_APK_BYTES + 1L, "")));
    }

    @Test
    void manifestReportsTheFirstFailingCheck() {
        assertEquals("Invalid versionCode", message(() -> UpdatePolicy.validateManifest(0, null, null, null, -1, "")));
        assertEquals("Missing versionName", message(() -> UpdatePolicy.validateManifest(1, null, null, null, -1, "")));
        assertEquals("Disallowed apkUrl", message(() -> UpdatePolicy.validateManifest(1, "1", "x", null, -1, "")));
        assertEquals("Invalid SHA-256 length", message(() -> UpdatePolicy.validateManifest(1, "1", APK_URL, null, -1, "")));
    }
}
