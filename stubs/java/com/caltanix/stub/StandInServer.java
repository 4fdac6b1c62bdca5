// Stands in for the vendor's account and payment service, the game's Facebook activity and ad services and its
// update server and CDN: a plain stand-in.
package com.caltanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on port 80 (JDK com.sun.net.httpserver only) that answers what the code asks the
 * vendor's hosts. It listens on the address that the hosts file (stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file) gives their names: 127.0.0.1. It keeps everything in memory and answers
 * from the request. The account handlers (/user/*) are in {@link AccountService}, the billing handlers
 * (/billing/*) in {@link BillingService}, the Facebook activity, reward and ad handlers (/facebook/*,
 * /lzc/activity/getParam.do, /aas/info) in {@link FacebookService}, the update server's files and
 * pages (all other paths) in {@link StaticFiles}; other handlers are added with
 * {@link #addContext(String, HttpHandler)}.
 *
 * <p>Start it with {@link #start()} (idempotent) from a test or a start command, or run its main.
 */
public final class StandInServer {
    public static final String HOST = "graph.vendor.example";
    public static final int PORT = 80;

    private static StandInServer gInstance;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final AccountService mAccounts;

    private StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        mExecutor = Executors.newCachedThreadPool(aRunnable -> {
            Thread aThread = new Thread(aRunnable, "stand-in-server");
            aThread.setDaemon(true);
            return aThread;
        });
        mServer.setExecutor(mExecutor);
        mAccounts = new AccountService();
        mAccounts.register(this);
        addContext("/", new StaticFiles());
        new BillingService(mAccounts).register(this);
        new FacebookService().register(this);
    }

    /**
     * Starts the server once and returns it; later calls return the running one.
     */
    public static synchronized StandInServer start() {
        if (null == gInstance) {
            try {
                StandInServer aServer = new StandInServer();
                aServer.mServer.start();
                gInstance = aServer;
            } catch (IOException aError) {
                throw new UncheckedIOException("stand-in server: cannot listen on " + HOST + ":" + PORT, aError);
            }
        }
        return gInstance;
    }

    public static synchronized void stop() {
        if (null != gInstance) {
            gInstance.mServer.stop(0);
            gInstance.mExecutor.shutdownNow();
            gInstance = null;
        }
    }

    /**
     * Answers requests whose path starts with aPath with aHandler.
     */
    public void addContext(String aPath, HttpHandler aHandler) {
        mServer.createContext(aPath, aHandler);
    }

    public AccountService getAccounts() {
        return mAccounts;
    }

    public static void main(String[] aArgs) throws InterruptedException {
        start();
        System.out.println("stand-in server on " + HOST + ":" + PORT);
        Thread.currentThread().join();
    }

    // Helpers for handlers.
    /**
     * The request body read as UTF-8 form data (key=value&amp;...); a key given twice keeps its last value.
     */
    public static Map<String, String> readForm(HttpExchange aExchange) throws IOException {
        ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        try (InputStream aIn = aExchange.getRequestBody()) {
            byte[] aBuf = new byte[4096];
            for (int aLen; (aLen = aIn.read(aBuf)) > 0; ) {
                aOut.write(aBuf, 0, aLen);
            }
        }

        Map<String, String> aForm = new HashMap<>();
        String aBody = aOut.toString(StandardCharsets.UTF_8);
        for (String aPair : aBody.split("&")) {
            if (aPair.isEmpty()) {
                continue;
            }
            int aEq = aPair.indexOf('=');
            String aKey = aEq < 0 ? aPair : aPair.substring(0, aEq);
            String aValue = aEq < 0 ? "" : aPair.substring(aEq + 1);
            aForm.put(URLDecoder.decode(aKey, StandardCharsets.UTF_8), URLDecoder.decode(aValue, StandardCharsets.UTF_8));
        }
        return aForm;
    }

    public static void reply(HttpExchange aExchange, int aStatus, String aContentType, byte[] aBody) throws IOException {
        aExchange.getResponseHeaders().set("Content-Type", aContentType);
        aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
        try (OutputStream aOut = aExchange.getResponseBody()) {
            aOut.write(aBody);
        }
    }

    /**
     * Answers 200 with the JSON object made of the key/value pairs (values: String, Number, Boolean or null).
     */
    public static void replyJSON(HttpExchange aExchange, Object... aPairs) throws IOException {
        reply(aExchange, 200, "application/json; charset=utf-8", json(aPairs).getBytes(StandardCharsets.UTF_8));
    }

    public static String json(Object... aPairs) {
        StringBuilder aSb = new StringBuilder("{");
        for (int aIndex = 0; aIndex + 1 < aPairs.length; aIndex += 2) {
            if (aIndex > 0) {
                aSb.append(',');
            }
            quote(aSb, String.valueOf(aPairs[aIndex]));
            aSb.append(':');
            Object aValue = aPairs[aIndex + 1];
            if (null == aValue) {
                aSb.append("null");
            } else if (aValue instanceof Number || aValue instanceof Boolean) {
                aSb.append(aValue);
            } else {
                quote(aSb, aValue.toString());
            }
        }
        return aSb.append('}').toString();
    }

    public static void quote(StringBuilder aSb, String aStr) {
        aSb.append('"');
        for (int aIndex = 0; aIndex < aStr.length(); aIndex++) {
            char aChar = aStr.charAt(aIndex);
            switch (aChar) {
                case '"':
                    aSb.append("\\\"");
                    break;
                case '\\':
                    aSb.append("\\\\");
                    break;
                case '\n':
                    aSb.append("\\n");
                    break;
                case '\r':
                    aSb.append("\\r");
                    break;
                case '\t':
                    aSb.append("\\t");
                    break;
                default:
                    if (aChar < 0x20) {
                        aSb.append(String.format("\\u%04x", (int) aChar));
                    } else {
                        aSb.append(aChar);
                    }
                    break;
            }
        }
        aSb.append('"');
    }
}
