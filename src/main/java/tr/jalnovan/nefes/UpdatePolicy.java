/*
 * Holds the update rules that decide whether a remote update description and its download URLs are
 * acceptable. Every URL, whether first given or reached through a redirect, must pass
 * isAllowedUrl, so a redirect cannot leave the allowed hosts and path. validateManifest checks raw
 * manifest fields in a fixed order and either throws IllegalArgumentException or returns an
 * immutable Manifest holding cleaned values. The hex helpers turn the expected SHA-256 into bytes
 * and render computed digests in lowercase so both can be compared.
 */
package tr.jalnovan.nefes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

final class UpdatePolicy {
    static final String MANIFEST_URL = "https://raw.githubusercontent.com/exampledev/exampleapp/apk-dist/update.json";
    static final String ALLOWED_PATH_PREFIX = "/exampledev/exampleapp/";
    static final int MAX_REDIRECTS = 3;
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    static final int MAX_APK_BYTES = 25 * 1024 * 1024;
    static final int MAX_NOTES_LENGTH = 1000;
    static final int CONNECT_TIMEOUT_MS = 10000;
    static final int READ_TIMEOUT_MS = 20000;

    private static final int MAX_URL_LENGTH = 512;
    private static final int MAX_VERSION_NAME_LENGTH = 40;
    /**
     * The pattern requires the allowed prefix followed by at least one character from a small set,
     * and is checked last, after the cheaper substring rejections.
     */
    private static final Pattern SAFE_PATH_PATTERN =
            Pattern.compile("^/exampledev/exampleapp/[A-Za-z0-9._/-]+$");

    private UpdatePolicy() {
    }

    // Accepts only plain HTTPS URLs on the allowed hosts, below the allowed path prefix.
    static boolean isAllowedUrl(String rawUrl) {
        // The length cap also bounds the character scan that follows.
        if (rawUrl == null || rawUrl.isEmpty() || rawUrl.length() > MAX_URL_LENGTH) return false;
        for (int i = 0; i < rawUrl.length(); i++) {
            char ch = rawUrl.charAt(i);
            // Rejects spaces, control characters and DEL before parsing, so trimmed or padded
            // input never reaches the URI parser.
            if (ch <= 0x20 || ch == 0x7f) return false;
        }

        URI uri;
        try {
            uri = new URI(rawUrl);
        } catch (URISyntaxException ignored) {
            return false;
        }
        if (!uri.isAbsolute() || uri.isOpaque() || !"https".equals(uri.getScheme())
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return false;
        }

        String host = uri.getHost();
        if (!"raw.githubusercontent.com".equals(host) && !"github.com".equals(host)) return false;
        // Host and raw authority differ whenever an explicit port or user info is present, for
        // example "raw.githubusercontent.com:443", so this repeats the port and user-info rule on
        // the raw text. A null host was already rejected on the line above.
        if (!host.equals(uri.getRawAuthority())) return false;

        String path = uri.getRawPath();
        // A path exactly equal to the prefix is rejected because at least one character must
        // follow it.
        if (path == null || !path.startsWith(ALLOWED_PATH_PREFIX) || path.length() <= ALLOWED_PATH_PREFIX.length()) {
            return false;
        }
        if (path.indexOf('%') >= 0 || path.contains("..") || path.contains("//")
                || path.indexOf('\\') >= 0 || path.contains("/./")
                || path.endsWith("/.") || path.endsWith("/")) {
            return false;
        }
        return SAFE_PATH_PATTERN.matcher(path).matches();
    }

    /**
     * Returns the absolute redirect target or null, never throwing; the current URL must itself
     * pass the same rules.
     */
    static String resolveAllowedRedirect(String currentUrl, String locationHeader) {
        if (!isAllowedUrl(currentUrl) || locationHeader == null) return null;
        String location = locationHeader.trim();
        if (location.isEmpty()) return null;
        try {
            // A relative Location is resolved against the current URL, so "v2/app.apk" from
            // ".../apk-dist/update.json" becomes ".../apk-dist/v2/app.apk" and is then checked in
            // full.
            URI target = URI.create(currentUrl).resolve(location);
            String redirect = target.toString();
            return isAllowedUrl(redirect) ? redirect : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The int code widens to long for the comparison, and a negative installed code never counts
     * as older.
     */
    static boolean isNewer(int remoteVersionCode, long installedVersionCode) {
        return remoteVersionCode > 0
                && installedVersionCode >= 0
                && remoteVersionCode > installedVersionCode;
    }

    /**
     * Needs exactly 64 hex digits in either case, for example "ab" at the start gives high 10, low
     * 11 and byte 0xab.
     */
    static byte[] decodeSha256Hex(String value) {
        if (value == null || value.length() != 64) {
            throw new IllegalArgumentException("Invalid SHA-256 length");
        }
        byte[] out = new byte[32];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid SHA-256 character");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    static String toHexLower(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff is needed because bytes are signed: 0xab is -85, and shifting it
            // unmasked would index far past the table.
            int value = bytes[i] & 0xff;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(out);
    }

    static String sanitizeNotes(String value) {
        if (value == null) return "";
        // CRLF and lone CR become LF first, so line breaks survive the filter that drops tabs,
        // other control characters and DEL.
        String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder clean = new StringBuilder(Math.min(normalized.length(), MAX_NOTES_LENGTH));
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '\n' || (ch >= 0x20 && ch != 0x7f)) {
                clean.append(ch);
            }
        }
        String result = clean.toString().trim();
        // The second trim removes whitespace left at the cut point after truncating to 1000
        // characters.
        return result.length() > MAX_NOTES_LENGTH
                ? result.substring(0, MAX_NOTES_LENGTH).trim()
                : result;
    }

    /**
     * Each failed check throws IllegalArgumentException with a short message, and the first
     * failing check wins.
     */
    static Manifest validateManifest(
            int remoteVersionCode,
            String remoteVersionName,
            String apkUrl,
            String sha256Hex,
            long apkBytes,
            String notes
    ) {
        if (remoteVersionCode <= 0) {
            throw new IllegalArgumentException("Invalid versionCode");
        }
        if (remoteVersionName == null) {
            throw new IllegalArgumentException("Missing versionName");
        }
        String cleanVersionName = remoteVersionName.trim();
        if (cleanVersionName.isEmpty() || cleanVersionName.length() > MAX_VERSION_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid versionName");
        }
        for (int i = 0; i < cleanVersionName.length(); i++) {
            char ch = cleanVersionName.charAt(i);
            if (ch < 0x20 || ch == 0x7f) {
                throw new IllegalArgumentException("Control char in versionName");
            }
        }
        if (!isAllowedUrl(apkUrl) || !apkUrl.endsWith(".apk")) {
            throw new IllegalArgumentException("Disallowed apkUrl");
        }
        byte[] expectedHash = decodeSha256Hex(sha256Hex);
        // Lowercasing matches the output of toHexLower for later digest comparison.
        String cleanSha256 = sha256Hex.toLowerCase(Locale.ROOT);
        // A size of zero is accepted; only negative sizes or those over 25 MiB fail.
        if (apkBytes < 0 || apkBytes > MAX_APK_BYTES) {
            throw new IllegalArgumentException("Invalid sizeBytes");
        }

        String cleanNotes = sanitizeNotes(notes);
        // Empty or fully stripped notes are replaced by a fixed default text.
        if (cleanNotes.isEmpty()) cleanNotes = "Yeni sürüm hazır.";
        return new Manifest(
                remoteVersionCode, cleanVersionName, apkUrl,
                cleanSha256, expectedHash, apkBytes, cleanNotes
        );
    }

    static final class Manifest {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256Hex;
        final byte[] sha256Bytes;
        final long sizeBytes;
        final String notes;

        Manifest(
                int versionCode,
                String versionName,
                String apkUrl,
                String sha256Hex,
                byte[] sha256Bytes,
                long sizeBytes,
                String notes
        ) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256Hex = sha256Hex;
            // The clone keeps later changes to the caller's array out of this manifest.
            this.sha256Bytes = sha256Bytes.clone();
            this.sizeBytes = sizeBytes;
            this.notes = notes;
        }
    }
}
