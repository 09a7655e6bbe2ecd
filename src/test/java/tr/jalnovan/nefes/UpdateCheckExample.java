/*
 * Does a caller's part of an update check with the real UpdatePolicy. Given the raw fields of a
 * manifest, it validates them, decides whether the offered version is newer than the installed
 * one and prints what the app would show; given a downloaded APK as well, it hashes the file and
 * compares the digest with the manifest's expected bytes. The redirect form prints the target that
 * a download may follow, or refuses it.
 */
package tr.jalnovan.nefes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

final class UpdateCheckExample {
    private UpdateCheckExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && "redirect".equals(args[0])) {
            String target = UpdatePolicy.resolveAllowedRedirect(args[1], args[2]);
            if (target == null) {
                System.out.println("Redirect refused.");
                System.exit(1);
            }
            System.out.println("Redirect to " + target);
            return;
        }
        if (args.length != 7 && args.length != 8) {
            System.err.println("Usage: UpdateCheckExample INSTALLED_CODE VERSION_CODE VERSION_NAME APK_URL"
                    + " SHA256 SIZE_BYTES NOTES [APK_FILE]");
            System.err.println("       UpdateCheckExample redirect CURRENT_URL LOCATION");
            System.exit(2);
        }

        long installedCode;
        UpdatePolicy.Manifest manifest;
        try {
            installedCode = Long.parseLong(args[0]);
            manifest = UpdatePolicy.validateManifest(
                    Integer.parseInt(args[1]), args[2], args[3], args[4], Long.parseLong(args[5]), args[6]);
        } catch (IllegalArgumentException e) {
            System.out.println("Rejected: " + e.getMessage());
            System.exit(1);
            return;
        }
        if (!UpdatePolicy.isNewer(manifest.versionCode, installedCode)) {
            System.out.println("Installed version " + installedCode + " is up to date.");
            return;
        }
        System.out.println("Update available: " + manifest.versionName + " (code " + manifest.versionCode
                + "), " + manifest.sizeBytes + " bytes");
        System.out.println("URL: " + manifest.apkUrl);
        System.out.println("Notes:");
        System.out.println(manifest.notes);

        if (args.length == 8) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(args[7])));
            System.out.println("APK SHA-256: " + UpdatePolicy.toHexLower(digest));
            if (!MessageDigest.isEqual(digest, manifest.sha256Bytes)) {
                System.out.println("SHA-256 does not match the manifest.");
                System.exit(1);
            }
            System.out.println("SHA-256 matches the manifest.");
        }
    }
}
