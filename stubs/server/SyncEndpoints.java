/*
 * Stand-in backend (stubs/), data-sync module: the data-sync endpoint (uploaded table rows decoded
 * and kept, module and full downloads answered from the data file's "SyncTables"), the image
 * upload endpoint, the object-storage token actions and the signed PUT/HEAD of that storage, and
 * the dealers of an organisation that a full sync fetches.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data set keys: "SyncSchemaVersion"; "SyncTables" (table name: rows, what downloads give, a
 * "{BaseUrl}" in a value becomes the server's address); "SyncModules" (module code: its tables);
 * "SyncUploadTables" (tables that are only uploaded); "Dealers" (with their OrgID). Uploaded rows are kept in "SyncUploads"
 * (table name: rows, by TID) and, for a table of "SyncTables", there too.
 */
public class SyncEndpoints
{
    /** Object-storage credentials handed out: AccessKeyId to {secret, security token}. */
    private static final Map<String, String[]> sCredentials = new ConcurrentHashMap<>();
    private static final String[] STORAGE_CODES = {"OSS", "OBS", "BOS", "COS"};

    public static void install(StandInServer server)
    {
        server.addContext("/DataSync", exchange -> handleDataSync(server, exchange));
        server.addContext("/UploadImage", exchange -> handleUploadImage(server, exchange));
        server.addContext("/oss/", exchange -> handleObjectStorage(server, exchange));
        server.register("Customer.Dealer.GetDealersOfOrg", (parameters, s) -> dealersOfOrg(s, parameters));
        for (String lCode : STORAGE_CODES) {
            server.register("DataSync.ObjectStorage.Get" + lCode + "Token", (parameters, s) -> newCredentials());
        }
    }

    /** The dealers ("Dealers") of the organisation OrgID. */
    private static JsonArray dealersOfOrg(StandInServer server, JsonObject parameters)
    {
        JsonArray lDealers = new JsonArray();
        for (JsonElement lDealer : server.data.getAsJsonArray("Dealers")) {
            if (lDealer.getAsJsonObject().get("OrgID").equals(parameters.get("OrgID"))) {
                lDealers.add(lDealer);
            }
        }
        return lDealers;
    }

    private static JsonObject reply(boolean success, String code, String message)
    {
        JsonObject lReply = new JsonObject();
        lReply.addProperty("Success", success);
        lReply.addProperty("Code", code);
        lReply.addProperty("Message", message);
        return lReply;
    }

    private static void send(HttpExchange exchange, JsonObject reply) throws IOException
    {
        StandInServer.reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POST: the request JSON, a newline, then (uploads) the Base64 of the gzipped package. */
    private static void handleDataSync(StandInServer server, HttpExchange exchange) throws IOException
    {
        String lBody;
        try (InputStream lIn = exchange.getRequestBody()) {
            lBody = new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
        }
        int lNewLine = lBody.indexOf('\n');
        JsonObject lReply;
        try {
            lReply = answerDataSync(server, lBody, lNewLine);
        } catch (Exception e) {
            lReply = reply(false, "500", String.valueOf(e));
        }
        send(exchange, lReply);
    }

    private static JsonObject answerDataSync(StandInServer server, String body, int newLine) throws IOException
    {
        JsonObject lRequest = JsonParser.parseString(newLine < 0 ? body : body.substring(0, newLine)).getAsJsonObject();
        String lPackage = newLine < 0 ? "" : body.substring(newLine + 1).trim();
        JsonObject lReply;
        synchronized (server.data) {
            String lAccountID = server.data.getAsJsonObject("Account").get("AccountID").getAsString();
            if (!lAccountID.equals(text(lRequest.get("AccountID")))) {
                lReply = reply(false, "1001", "账号不存在:" + text(lRequest.get("AccountID")));
            } else if ("1".equals(text(lRequest.get("OperationCode")))) {
                lReply = upload(server, lPackage);
            } else if ("2".equals(text(lRequest.get("OperationCode")))) {
                lReply = download(server, text(lRequest.get("ModuleCode")));
            } else {
                lReply = reply(false, "1000", "未知的操作:" + text(lRequest.get("OperationCode")));
            }
        }
        return lReply;
    }

    private static String text(JsonElement element)
    {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject upload(StandInServer server, String base64) throws IOException
    {
        JsonObject lTables = server.data.getAsJsonObject("SyncTables");
        JsonArray lUploadTables = server.data.getAsJsonArray("SyncUploadTables");
        JsonObject lPackage = readPackage(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))));
        for (String lTable : lPackage.keySet()) {
            if (!lTables.has(lTable) && !lUploadTables.contains(new JsonPrimitive(lTable))) {
                return reply(false, "1002", "服务器不接收表" + lTable + "的数据");
            }
        }
        if (!server.data.has("SyncUploads")) {
            server.data.add("SyncUploads", new JsonObject());
        }
        JsonObject lUploads = server.data.getAsJsonObject("SyncUploads");
        int lCount = 0;
        for (String lTable : lPackage.keySet()) {
            if (!lUploads.has(lTable)) {
                lUploads.add(lTable, new JsonArray());
            }
            for (JsonElement lRow : lPackage.getAsJsonArray(lTable)) {
                upsert(lUploads.getAsJsonArray(lTable), lRow.getAsJsonObject());
                if (lTables.has(lTable)) {
                    upsert(lTables.getAsJsonArray(lTable), lRow.getAsJsonObject());
                }
                lCount++;
            }
        }
        return reply(true, "0", "上传成功:" + lCount + "行");
    }

    private static void upsert(JsonArray rows, JsonObject row)
    {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsJsonObject().get("TID").equals(row.get("TID"))) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    /** The package's tables: name to rows ({column: value}). */
    private static JsonObject readPackage(InputStream in) throws IOException
    {
        JsonObject lTables = new JsonObject();
        DataInputStream lIn = new DataInputStream(in);
        if (lIn.readByte() != 0x0F || lIn.readByte() != 0x13) {
            throw new IOException("不是数据同步包");
        }
        int lTableCount = lIn.readInt();
        for (int t = 0; t < lTableCount; t++) {
            String lTable = readText(lIn);
            readText(lIn);
            int lRowCount = lIn.readInt();
            String[] lColumns = new String[lIn.readInt()];
            for (int c = 0; c < lColumns.length; c++) {
                lColumns[c] = readText(lIn);
            }
            JsonArray lRows = lTables.has(lTable) ? lTables.getAsJsonArray(lTable) : new JsonArray();
            for (int r = 0; r < lRowCount; r++) {
                JsonObject lRow = new JsonObject();
                for (String lColumn : lColumns) {
                    String lValue = readText(lIn);
                    lRow.add(lColumn, lValue == null ? JsonNull.INSTANCE : new JsonPrimitive(lValue));
                }
                lRows.add(lRow);
            }
            lTables.add(lTable, lRows);
        }
        return lTables;
    }

    private static String readText(DataInputStream in) throws IOException
    {
        int lLength = in.readInt();
        if (lLength < 0) {
            return null;
        }
        byte[] lBytes = new byte[lLength];
        in.readFully(lBytes);
        return new String(lBytes, StandardCharsets.UTF_8);
    }

    /** A module's tables, or all of "SyncTables" when module is null. */
    private static JsonObject download(StandInServer server, String module)
    {
        JsonObject lAll = server.data.getAsJsonObject("SyncTables");
        JsonObject lTables = new JsonObject();
        if (module == null) {
            for (String lTable : lAll.keySet()) {
                lTables.add(lTable, lAll.get(lTable));
            }
        } else {
            JsonObject lModules = server.data.getAsJsonObject("SyncModules");
            if (!lModules.has(module)) {
                return reply(false, "1003", "未知的模块:" + module);
            }
            for (JsonElement lTable : lModules.getAsJsonArray(module)) {
                lTables.add(lTable.getAsString(), lAll.get(lTable.getAsString()));
            }
        }
        JsonObject lData = new JsonObject();
        lData.add("SchemaVersion", server.data.get("SyncSchemaVersion"));
        lData.add("Tables", JsonParser.parseString(lTables.toString().replace("{BaseUrl}", server.getBaseUrl())));
        JsonObject lReply = reply(true, "0", "OK");
        lReply.add("Data", lData);
        return lReply;
    }

    /** Where an uploaded image is kept: images/ under the store, by its relative path. */
    private static File imageFile(StandInServer server, String path) throws IOException
    {
        String lPath = path.replace('\\', '/');
        while (lPath.startsWith("/")) {
            lPath = lPath.substring(1);
        }
        if (lPath.isEmpty() || lPath.contains("..")) {
            throw new IOException("路径不合法:" + path);
        }
        return new File(new File(server.storeDir, "images"), lPath);
    }

    private static void store(File file, InputStream in) throws IOException
    {
        file.getParentFile().mkdirs();
        try (InputStream lIn = in) {
            Files.write(file.toPath(), lIn.readAllBytes());
        }
    }

    /** PUT ?FileName=path with the image's bytes. */
    private static void handleUploadImage(StandInServer server, HttpExchange exchange) throws IOException
    {
        String lFileName = StandInServer.query(exchange).get("FileName");
        if (!"PUT".equals(exchange.getRequestMethod()) || lFileName == null) {
            send(exchange, reply(false, "1004", "需要PUT文件和FileName"));
            return;
        }
        store(imageFile(server, lFileName), exchange.getRequestBody());
        send(exchange, reply(true, "0", "OK"));
    }

    private static JsonObject newCredentials()
    {
        String lId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String[] lSecretAndToken = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        sCredentials.put(lId, lSecretAndToken);
        JsonObject lCredentials = new JsonObject();
        lCredentials.addProperty("AccessKeyId", lId);
        lCredentials.addProperty("AccessKeySecret", lSecretAndToken[0]);
        lCredentials.addProperty("SecurityToken", lSecretAndToken[1]);
        lCredentials.addProperty("Expiration", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plus(1, ChronoUnit.DAYS)));
        JsonObject lData = new JsonObject();
        lData.add("Credentials", lCredentials);
        return lData;
    }

    /**
     * /oss/bucket/path: HEAD says whether the object is there (200 or 404); PUT stores it and
     * answers an empty body. A PUT, and a HEAD that carries one, must be signed: "CODE id:sig",
     * sig the Base64 HMAC-SHA1 of method, "", Content-Type, Date, "x-code-security-token:token"
     * and "/bucket/path", one a line.
     */
    private static void handleObjectStorage(StandInServer server, HttpExchange exchange) throws IOException
    {
        String lResource = exchange.getRequestURI().getRawPath().substring("/oss".length());
        int lSlash = lResource.indexOf('/', 1);
        File lFile = imageFile(server, lResource.substring(lSlash + 1));
        String lAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        String lMethod = exchange.getRequestMethod();
        if (("PUT".equals(lMethod) || lAuthorization != null) && !isSigned(exchange, lMethod, lAuthorization, lResource)) {
            StandInServer.reply(exchange, 403, "text/plain", "SignatureDoesNotMatch".getBytes(StandardCharsets.UTF_8));
        } else if ("PUT".equals(lMethod)) {
            store(lFile, exchange.getRequestBody());
            StandInServer.reply(exchange, 200, "text/plain", new byte[0]);
        } else if ("HEAD".equals(lMethod)) {
            exchange.sendResponseHeaders(lFile.isFile() ? 200 : 404, -1);
            exchange.close();
        } else {
            StandInServer.reply(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private static boolean isSigned(HttpExchange exchange, String method, String authorization, String resource)
    {
        if (authorization == null || authorization.indexOf(' ') < 0 || authorization.indexOf(':') < 0) {
            return false;
        }
        String lCode = authorization.substring(0, authorization.indexOf(' ')).toLowerCase();
        String lId = authorization.substring(authorization.indexOf(' ') + 1, authorization.lastIndexOf(':'));
        String[] lSecretAndToken = sCredentials.get(lId);
        String lToken = exchange.getRequestHeaders().getFirst("x-" + lCode + "-security-token");
        if (lSecretAndToken == null || !lSecretAndToken[1].equals(lToken)) {
            return false;
        }
        String lContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String lData = method + "\n\n" + (lContentType == null ? "" : lContentType) + "\n" + exchange.getRequestHeaders().getFirst("Date") + "\n"
                + "x-" + lCode + "-security-token:" + lToken + "\n" + resource;
        try {
            Mac lMac = Mac.getInstance("HmacSHA1");
            lMac.init(new SecretKeySpec(lSecretAndToken[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String lSignature = Base64.getEncoder().encodeToString(lMac.doFinal(lData.getBytes(StandardCharsets.UTF_8)));
            return authorization.endsWith(":" + lSignature);
        } catch (Exception e) {
            return false;
        }
    }
}
