/*
 * Stand-in backend (stubs/): the sales step's actions of the stand-in server. The AI recognition
 * service is a plain stand-in: for each photo it receives (a JPEG or PNG) it counts the products
 * of its data ("SellAiRecognition": product number to count a photo); the requests are kept under
 * "SellAiRequests". The sales vehicle's stock ("SellVehicleStock") is served as warehouse "V1".
 * The re-order page (/H5/Module/SaleNoteHistory/) shows the customer's last sale ("SyncTables")
 * and hands it to the app as the order suggestion.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class SellActions
{
    public static void install(StandInServer server)
    {
        server.data.getAsJsonObject("VehicleOrderWarehouseStock").add("V1", server.data.get("SellVehicleStock"));
        server.register("AI.Ocr.RecognizeProducts", SellActions::recognizeProducts);
        server.addContext("/H5/Module/SaleNoteHistory/SaleNoteHistory.dist/", exchange -> StandInServer.reply(exchange, 200, "text/html; charset=utf-8",
                reOrderPage(server).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The page gets the customer from its address's fragment (ext=customer ID), shows the
     * customer's last sale and, on its button, hands it to the app as the suggestion: SKU + stock
     * status to its product (unit) IDs, and product ID + stock status to the count.
     */
    static String reOrderPage(StandInServer server)
    {
        JsonObject lTables = server.data.getAsJsonObject("SyncTables");
        JsonObject lLastSales = new JsonObject();
        for (JsonElement lSale : lTables.getAsJsonArray("MS31_SaleNote")) {
            JsonObject lRow = lSale.getAsJsonObject();
            String lCustomerId = lRow.get("CustomerID").getAsString();
            if (lLastSales.has(lCustomerId) && lLastSales.getAsJsonObject(lCustomerId).get("Date").getAsString().compareTo(lRow.get("SaleDate").getAsString()) >= 0) {
                continue;
            }
            JsonObject lSkuStatusAndPidList = new JsonObject();
            JsonObject lPidStatusAndCount = new JsonObject();
            JsonArray lLines = new JsonArray();
            for (JsonElement lDetail : lTables.getAsJsonArray("TS09_SaleNoteDetail")) {
                JsonObject lLine = lDetail.getAsJsonObject();
                if (!lLine.get("SaleNoteID").getAsString().equals(lRow.get("TID").getAsString())) {
                    continue;
                }
                String lPid = lLine.get("ProductID").getAsString();
                String lStatus = lLine.get("StockSatus").getAsString();
                for (JsonElement lProduct : server.data.getAsJsonObject("SyncTables").getAsJsonArray("MS06_Product")) {
                    if (lProduct.getAsJsonObject().get("TID").getAsString().equals(lPid)) {
                        String lKey = lProduct.getAsJsonObject().get("SKU").getAsString() + lStatus;
                        if (!lSkuStatusAndPidList.has(lKey)) {
                            lSkuStatusAndPidList.add(lKey, new JsonArray());
                        }
                        lSkuStatusAndPidList.getAsJsonArray(lKey).add(lPid);
                        lPidStatusAndCount.addProperty(lPid + lStatus, lLine.get("Count").getAsString());
                        lLines.add(lProduct.getAsJsonObject().get("ProductName").getAsString() + " × " + lLine.get("Count").getAsString());
                    }
                }
            }
            JsonObject lSuggestion = new JsonObject();
            lSuggestion.add("mSkuStatusAndPidListMap", lSkuStatusAndPidList);
            lSuggestion.add("mPidStatusAndCountMap", lPidStatusAndCount);
            JsonObject lLastSale = new JsonObject();
            lLastSale.add("Date", lRow.get("SaleDate"));
            lLastSale.add("Lines", lLines);
            lLastSale.add("Suggestion", lSuggestion);
            lLastSales.add(lCustomerId, lLastSale);
        }
        return "<html><body><div id='sale'></div><button id='reorder'>再来一单</button><script>"
                + "var SALES=" + new Gson().toJson(lLastSales) + ";\n"
                + "var m=/[?&]ext=([^&]*)/.exec(location.hash);var s=m?SALES[decodeURIComponent(m[1])]:null;"
                + "document.getElementById('sale').innerText=s?('上次销售 '+s.Date+': '+s.Lines.join(', ')):'没有销售记录';"
                + "document.getElementById('reorder').onclick=function(){VSfaApp.setSuggestedInfo(JSON.stringify(s?s.Suggestion:{mSkuStatusAndPidListMap:{},mPidStatusAndCountMap:{}}));};"
                + "</script></body></html>";
    }

    private static Object recognizeProducts(JsonObject parameters, StandInServer server) throws Exception
    {
        JsonElement lPhotos = parameters.get("Photos");
        if (lPhotos == null || !lPhotos.isJsonArray() || lPhotos.getAsJsonArray().size() == 0) {
            throw new StandInServer.ApiException(1, "没有照片");
        }
        JsonObject lCounts = new JsonObject();
        JsonArray lFileNames = new JsonArray();
        for (JsonElement lPhoto : lPhotos.getAsJsonArray()) {
            byte[] lBytes = Base64.getDecoder().decode(lPhoto.getAsJsonObject().get("Content").getAsString());
            boolean lJpeg = lBytes.length > 2 && (lBytes[0] & 0xFF) == 0xFF && (lBytes[1] & 0xFF) == 0xD8;
            boolean lPng = lBytes.length > 4 && (lBytes[0] & 0xFF) == 0x89 && lBytes[1] == 'P' && lBytes[2] == 'N' && lBytes[3] == 'G';
            if (!lJpeg && !lPng) {
                throw new StandInServer.ApiException(2, "照片无法识别:" + lPhoto.getAsJsonObject().get("FileName").getAsString());
            }
            lFileNames.add(lPhoto.getAsJsonObject().get("FileName"));
            for (Map.Entry<String, JsonElement> lEntry : server.data.getAsJsonObject("SellAiRecognition").entrySet()) {
                int lOld = lCounts.has(lEntry.getKey()) ? Integer.parseInt(lCounts.get(lEntry.getKey()).getAsString()) : 0;
                lCounts.addProperty(lEntry.getKey(), String.valueOf(lOld + lEntry.getValue().getAsInt()));
            }
        }
        synchronized (server.data) {
            if (!server.data.has("SellAiRequests")) {
                server.data.add("SellAiRequests", new JsonArray());
            }
            JsonObject lRequest = new JsonObject();
            lRequest.add("VisitID", parameters.get("VisitID"));
            lRequest.add("BillID", parameters.get("BillID"));
            lRequest.add("FileNames", lFileNames);
            lRequest.add("Counts", lCounts);
            server.data.getAsJsonArray("SellAiRequests").add(lRequest);
        }
        return lCounts;
    }
}
