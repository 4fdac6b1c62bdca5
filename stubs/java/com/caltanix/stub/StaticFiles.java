// Stands in for the game's update server and CDN: serves the files under stubs/www.
package com.caltanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET /path with the file path under the www directory (stubs/www, or the system property
 * www.dir), honouring "Range: bytes=N-". A missing path ending in .zip whose file exists without
 * the suffix is answered with a zip made of that file, so the www directory keeps no binary zips.
 */
final class StaticFiles implements HttpHandler {
    @Override
    public void handle(HttpExchange aExchange) throws IOException {
        File aRoot = new File(System.getProperty("www.dir", "stubs/www")).getCanonicalFile();
        File aFile = new File(aRoot, aExchange.getRequestURI().getPath()).getCanonicalFile();
        if (!aFile.toPath().startsWith(aRoot.toPath())) {
            StandInServer.reply(aExchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] aBody;
        File aSource = new File(aFile.getPath().replaceAll("\\.zip$", ""));
        if (aFile.isFile()) {
            aBody = Files.readAllBytes(aFile.toPath());
        } else if (!aSource.equals(aFile) && aSource.isFile()) {
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            try (ZipOutputStream aZip = new ZipOutputStream(aOut)) {
                aZip.putNextEntry(new ZipEntry(aSource.getName()));
                aZip.write(Files.readAllBytes(aSource.toPath()));
            }
            aBody = aOut.toByteArray();
        } else {
            StandInServer.reply(aExchange, 404, "text/plain", new byte[0]);
            return;
        }
        String aRange = aExchange.getRequestHeaders().getFirst("Range");
        if (aRange != null && aRange.matches("bytes=\\d+-\\d*")) {
            int aFrom = Integer.parseInt(aRange.substring(6, aRange.indexOf('-')));
            aBody = Arrays.copyOfRange(aBody, Math.min(aFrom, aBody.length), aBody.length);
            StandInServer.reply(aExchange, 206, "application/octet-stream", aBody);
            return;
        }
        StandInServer.reply(aExchange, 200, "application/octet-stream", aBody);
    }
}
