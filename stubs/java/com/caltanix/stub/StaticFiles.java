// Stands in for the game's update server and CDN: serves the files under stubs/www.
package com.caltanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET /path with the file path under the www directory (stubs/www, or the system property
 * www.dir), honouring "Range: bytes=N-". A missing path ending in .zip whose file exists without
 * the suffix is answered with a zip made of that file, so the www directory keeps no binary zips.
 * The content type is told from the first bytes (a page text/html, a PNG image/png), else bytes.
 */
final class StaticFiles implements HttpHandler {
    static File root() throws IOException {
        return new File(System.getProperty("www.dir", "stubs/www")).getCanonicalFile();
    }

    @Override
    public void handle(HttpExchange aExchange) throws IOException {
        File aRoot = root();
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
        String aType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(aBody));
        StandInServer.reply(aExchange, 200, aType == null ? "application/octet-stream" : aType, aBody);
    }
}
