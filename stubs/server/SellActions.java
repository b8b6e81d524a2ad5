/*
 * Stand-in backend (stubs/): the sales step's actions of the stand-in server. The AI recognition
 * service is a plain stand-in: for each photo it receives (a JPEG or PNG) it counts the products
 * of its data ("SellAiRecognition": product number to count a photo); the requests are kept under
 * "SellAiRequests". The sales vehicle's stock ("SellVehicleStock") is served as warehouse "V1".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;

public class SellActions
{
    public static void install(StandInServer server)
    {
        server.data.getAsJsonObject("VehicleOrderWarehouseStock").add("V1", server.data.get("SellVehicleStock"));
        server.register("AI.Ocr.RecognizeProducts", SellActions::recognizeProducts);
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
