// Stands in for the payment part (/billing/*) of the vendor's account and payment service: a plain stand-in.
package com.caltanix.stub;

import com.caltanix.stub.AccountService.Refused;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing handlers of {@link StandInServer}, answering the protocol that
 * com.caltanix.mosdk.caltanix.Service documents. Products come from stubs/products.tsv (read at each
 * request); orders live in memory for the server's life.
 *
 * <p>Every request is a POST of a UTF-8 form with non-empty "app" and "key" (web pay's requests to
 * pay.sdkvendor.example, /billing/create and /billing/completeGpextra, have no key). Replies are
 * {"r":0,"d":"ok",...} or {"r":code,"d":message} when refused (create and complete add "order", ""
 * when refused). An order is created for a known user and product, and completed once, with the
 * store's receipt: "gp_order" and a "gp_json" whose developerPayload is the order id.
 */
public class BillingService {
    public static final int R_PRODUCT = 1010;
    public static final int R_ORDER = 1011;
    public static final int R_COMPLETED = 1012;
    public static final int R_RECEIPT = 1013;

    private static final String WEBPAY_HOST = "pay.sdkvendor.example";
    private static final Path DATA = Paths.get("stubs", "products.tsv");
    private static final String[] FIELDS = {"id", "type", "locale", "name", "desc", "price", "currency", "symbol",
            "micros", "number"};

    /** One order: who buys which product on which channel. */
    static class Order {
        String mUser;
        String mProduct;
        String mChannel;
        boolean mCompleted;
    }

    interface Action {
        /** The reply's fields after r and d, as JSON (",\"k\":v..."). */
        String run(Map<String, String> aForm) throws Refused, IOException;
    }

    private final AccountService mAccounts;
    private final Map<String, Order> mOrders = new HashMap<>();
    private long mNextOrder = 500001;

    BillingService(AccountService aAccounts) {
        mAccounts = aAccounts;
    }

    void register(StandInServer aServer) {
        aServer.addContext("/billing/products", handler(this::products, false));
        aServer.addContext("/billing/productlist", handler(this::productList, false));
        aServer.addContext("/billing/create", handler(this::create, true));
        aServer.addContext("/billing/complete", handler(this::complete, true));
        aServer.addContext("/billing/completeGpextra", handler(this::complete, true));
    }

    private HttpHandler handler(Action aAction, boolean aOrder) {
        return (HttpExchange aExchange) -> {
            try {
                if (!"POST".equalsIgnoreCase(aExchange.getRequestMethod())) {
                    throw new Refused(AccountService.R_METHOD, "POST only");
                }
                Map<String, String> aForm = StandInServer.readForm(aExchange);
                String aHost = aExchange.getRequestHeaders().getFirst("Host");
                boolean aKeyed = null == aHost || !aHost.startsWith(WEBPAY_HOST);
                if (isEmpty(aForm.get("app")) || (aKeyed && isEmpty(aForm.get("key")))) {
                    throw new Refused(AccountService.R_APP, "app and key are required");
                }
                String aFields;
                synchronized (this) {
                    aFields = aAction.run(aForm);
                }
                StandInServer.reply(aExchange, 200, "application/json; charset=utf-8",
                        ("{\"r\":0,\"d\":\"ok\"" + aFields + "}").getBytes(StandardCharsets.UTF_8));
            } catch (Refused aRefused) {
                if (aOrder) {
                    StandInServer.replyJSON(aExchange, "r", aRefused.mCode, "d", aRefused.getMessage(), "order", "");
                } else {
                    StandInServer.replyJSON(aExchange, "r", aRefused.mCode, "d", aRefused.getMessage());
                }
            } catch (IOException | RuntimeException aError) {
                StandInServer.reply(aExchange, 500, "text/plain; charset=utf-8",
                        String.valueOf(aError).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    // Actions; they run holding this object's lock.
    private String products(Map<String, String> aForm) throws Refused, IOException {
        List<String> aChannels = Arrays.asList(required(aForm, "channels").split(","));
        String aNames = aForm.get("names");
        List<String> aNameList = isEmpty(aNames) ? null : Arrays.asList(aNames.split(","));
        List<String[]> aFound = new ArrayList<>();
        for (String[] aRow : rows()) {
            if (aChannels.contains(aRow[1]) && (null == aNameList || aNameList.contains(aRow[0]))) {
                aFound.add(aRow);
            }
        }
        String aModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Files.getLastModifiedTime(DATA).toMillis()));
        StringBuilder aSb = new StringBuilder(",\"modified\":");
        StandInServer.quote(aSb, aModified);
        return aSb.append(list(aFound)).toString();
    }

    private String productList(Map<String, String> aForm) throws Refused, IOException {
        String aID = required(aForm, "product");
        List<String[]> aRows = rows();
        String[] aProduct = product(aID, aRows);
        List<String[]> aFound = new ArrayList<>();
        for (String[] aRow : aRows) {
            if (aRow[9].equals(aProduct[9])) {
                aFound.add(aRow);
            }
        }
        return list(aFound);
    }

    private String create(Map<String, String> aForm) throws Refused, IOException {
        Order aOrder = new Order();
        aOrder.mUser = required(aForm, "user");
        required(aForm, "device");
        aOrder.mProduct = product(required(aForm, "product"), rows())[0];
        aOrder.mChannel = required(aForm, "channel");
        if (null == mAccounts.find(aOrder.mUser)) {
            throw new Refused(AccountService.R_USER, "unknown user: " + aOrder.mUser);
        }
        String aID = String.valueOf(mNextOrder++);
        mOrders.put(aID, aOrder);
        return order(aID);
    }

    private String complete(Map<String, String> aForm) throws Refused {
        String aID = required(aForm, "order");
        Order aOrder = mOrders.get(aID);
        if (null == aOrder) {
            throw new Refused(R_ORDER, "unknown order: " + aID);
        }
        if (aOrder.mCompleted) {
            throw new Refused(R_COMPLETED, "order already completed: " + aID);
        }
        String aChannel = aForm.get("channel");
        if (!isEmpty(aChannel) && !aChannel.equals(aOrder.mChannel)) {
            throw new Refused(AccountService.R_ARGS, "order " + aID + " is not on channel " + aChannel);
        }
        String aJSON = aForm.get("gp_json");
        if (isEmpty(aForm.get("gp_order")) || null == aJSON || !aJSON.contains("\"developerPayload\":\"" + aID + "\"")) {
            throw new Refused(R_RECEIPT, "no store receipt for order " + aID);
        }
        aOrder.mCompleted = true;
        return order(aID);
    }

    // Helpers.
    private static List<String[]> rows() throws IOException {
        List<String[]> aRows = new ArrayList<>();
        for (String aLine : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            String[] aRow = aLine.split("\t", -1);
            if (!aLine.startsWith("#") && aRow.length == FIELDS.length) {
                aRows.add(aRow);
            }
        }
        return aRows;
    }

    private static String[] product(String aID, List<String[]> aRows) throws Refused {
        for (String[] aRow : aRows) {
            if (aRow[0].equals(aID)) {
                return aRow;
            }
        }
        throw new Refused(R_PRODUCT, "unknown product: " + aID);
    }

    private static String list(List<String[]> aRows) {
        StringBuilder aSb = new StringBuilder(",\"products\":[");
        for (String[] aRow : aRows) {
            Object[] aPairs = new Object[FIELDS.length * 2];
            for (int aIndex = 0; aIndex < FIELDS.length; aIndex++) {
                aPairs[aIndex * 2] = FIELDS[aIndex];
                aPairs[aIndex * 2 + 1] = "micros".equals(FIELDS[aIndex]) ? (Object) Long.valueOf(aRow[aIndex]) : aRow[aIndex];
            }
            aSb.append(aSb.charAt(aSb.length() - 1) == '[' ? "" : ",").append(StandInServer.json(aPairs));
        }
        return aSb.append(']').toString();
    }

    private static String order(String aID) {
        StringBuilder aSb = new StringBuilder(",\"order\":");
        StandInServer.quote(aSb, aID);
        return aSb.toString();
    }

    private static boolean isEmpty(String aStr) {
        return null == aStr || aStr.isEmpty();
    }

    private static String required(Map<String, String> aForm, String aKey) throws Refused {
        String aValue = aForm.get(aKey);
        if (isEmpty(aValue)) {
            throw new Refused(AccountService.R_ARGS, "missing " + aKey);
        }
        return aValue;
    }
}
