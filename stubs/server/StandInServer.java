/*
 * Stand-in backend (stubs/): a small replacement for the app's server, which can't be had here.
 * One program on 127.0.0.1, built on the JDK's own HTTP server, answering from its own data file
 * (data.json beside this file) and keeping what the app uploads.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer
{
    /** One web API action: its reply's Data, or an ApiException for a non-zero ResultCode. */
    public interface Action
    {
        Object handle(JsonObject parameters, StandInServer server) throws Exception;
    }

    public static class ApiException extends Exception
    {
        public final int ResultCode;

        public ApiException(int resultCode, String message)
        {
            super(message);
            ResultCode = resultCode;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<String, Action> mActions = new HashMap<>();
    private final HttpServer mHttp;
    /** The account's data set, as loaded from the data file; actions read and change it. */
    public final JsonObject data;
    /** Where uploaded files are kept. */
    public final File storeDir;

    private StandInServer(int port, JsonObject data, File storeDir) throws IOException
    {
        this.data = data;
        this.storeDir = storeDir;
        storeDir.mkdirs();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.setExecutor(Executors.newFixedThreadPool(4));
        mHttp.createContext("/api", this::handleApi);
    }

    /** Starts on the port (0: a free one) with the data file's data set. */
    public static StandInServer start(int port, File dataFile, File storeDir) throws IOException
    {
        JsonObject lData;
        try (InputStream lIn = new FileInputStream(dataFile)) {
            lData = JsonParser.parseReader(new InputStreamReader(lIn, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        StandInServer lServer = new StandInServer(port, lData, storeDir);
        // Each module of actions and endpoints installs itself here, one line a module.
        ApiActions.install(lServer);
        SyncEndpoints.install(lServer);
        ImageFiles.install(lServer, new File(dataFile.getAbsoluteFile().getParentFile(), "images"));
        VehicleOrderActions.install(lServer);
        DeliveryActions.install(lServer);
        SellActions.install(lServer);
        FeeActions.install(lServer);
        lServer.mHttp.start();
        return lServer;
    }

    public void register(String actionName, Action action)
    {
        mActions.put(actionName, action);
    }

    public void addContext(String path, HttpHandler handler)
    {
        mHttp.createContext(path, handler);
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public void stop()
    {
        mHttp.stop(0);
    }

    public static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> lQuery = new LinkedHashMap<>();
        String lRaw = exchange.getRequestURI().getRawQuery();
        if (lRaw != null) {
            for (String lPair : lRaw.split("&")) {
                int lEq = lPair.indexOf('=');
                if (lEq > 0) {
                    lQuery.put(lPair.substring(0, lEq), URLDecoder.decode(lPair.substring(lEq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return lQuery;
    }

    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream lOut = exchange.getResponseBody()) {
            lOut.write(body);
        }
    }

    /** POST /api?type=Product&action=NAME, body {DomainID, OtherDomainID, Parameters}. */
    private void handleApi(HttpExchange exchange) throws IOException
    {
        JsonObject lReply = new JsonObject();
        try {
            String lActionName = query(exchange).get("action");
            Action lAction = lActionName == null ? null : mActions.get(lActionName);
            if (lAction == null) {
                throw new ApiException(404, "未知的接口:" + lActionName);
            }
            JsonObject lBody;
            try (InputStream lIn = exchange.getRequestBody()) {
                JsonElement lParsed = JsonParser.parseReader(new InputStreamReader(lIn, StandardCharsets.UTF_8));
                lBody = lParsed.isJsonObject() ? lParsed.getAsJsonObject() : new JsonObject();
            }
            JsonElement lParameters = lBody.get("Parameters");
            Object lData = lAction.handle(lParameters != null && lParameters.isJsonObject() ? lParameters.getAsJsonObject() : new JsonObject(), this);
            lReply.addProperty("ResultCode", 0);
            lReply.addProperty("Message", "OK");
            lReply.add("Data", GSON.toJsonTree(lData));
        } catch (ApiException e) {
            lReply.addProperty("ResultCode", e.ResultCode);
            lReply.addProperty("Message", e.getMessage());
        } catch (Exception e) {
            lReply.addProperty("ResultCode", 500);
            lReply.addProperty("Message", String.valueOf(e));
        }
        reply(exchange, 200, "application/json; charset=utf-8", GSON.toJson(lReply).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the server on 127.0.0.1: args port (default 8090), data file, store dir. */
    public static void main(String[] args) throws Exception
    {
        int lPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File lDataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File lStoreDir = new File(args.length > 2 ? args[2] : "target/standin-store");
        StandInServer lServer = start(lPort, lDataFile, lStoreDir);
        System.out.println("stand-in server at " + lServer.getBaseUrl());
    }
}
