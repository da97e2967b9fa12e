// Stands in for the releases of the app that the backend offers (app/version, read by
// update/AppUpdater): the newest version and how it is had, APK_URL (its package, served from
// files/: a small zip built here that names the version, not an app) or WEB_URL (a download page).
// At start the newest is the version the app is.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class AppRelease {
    int code = 170012, minCode = 170000;
    String name = "1.7.9", type = "APK_URL";

    String file() {
        return "itsme-" + name + ".apk";
    }

    String url(String base) {
        return "APK_URL".equals(type) ? base + "/files/" + file() : base + "/web/download?ver=" + name;
    }

    byte[] apk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((code + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }
}
