/*
 * Stand-in backend (stubs/): the delivery actions of the stand-in server. The account's vehicle,
 * its warehouse's stock and its delivery task are in data.json under "Delivery". The vehicle
 * warehouse's last change time is stamped anew whenever the vehicle or its stock differ from what
 * the last look saw (kept in the data set under "DeliveryLastChange").
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeliveryActions
{
    private static final String DELIVERY = "Delivery";
    private static final String LAST_CHANGE = "DeliveryLastChange";
    private static final String[] COMMON = {"VehicleStocks", "Customers", "RsCustomerGroups", "VehicleOutPartners"};

    public static void install(StandInServer server)
    {
        server.register("VehicleCall.Warehouse.GetLastChangeTime", (parameters, s) -> {
            synchronized (s.data) {
                JsonObject lReply = new JsonObject();
                lReply.addProperty("LastChangeTime", getVehicle(s) == null ? null : lastChangeTime(s));
                return lReply;
            }
        });
        server.register("VehicleCall.VSFAData.DownloadV5", (parameters, s) -> download(s, "DeliveryNotes", "DeliveryNoteDetails"));
        server.register("VehicleCall.VSFAData.Download", (parameters, s) ->
                download(s, "DeliveryOrders", "DeliveryOrderDetails", "DeliveryOrdersStatus", "DeliveryTaskDeliveryOrders"));
    }

    private static JsonElement getVehicle(StandInServer server)
    {
        JsonObject lDelivery = server.data.getAsJsonObject(DELIVERY);
        return lDelivery == null ? null : lDelivery.get("Vehicle");
    }

    /**
     * The time the vehicle or its stock last changed, as yyyy-MM-dd HH:mm:ss.SSS.
     */
    private static String lastChangeTime(StandInServer server)
    {
        JsonObject lDelivery = server.data.getAsJsonObject(DELIVERY);
        String lState = String.valueOf(lDelivery.get("Vehicle")) + lDelivery.get("VehicleStocks");
        JsonObject lLast = server.data.getAsJsonObject(LAST_CHANGE);
        if (lLast == null || !lState.equals(lLast.get("State").getAsString())) {
            long lMillis = Math.max(System.currentTimeMillis(), lLast == null ? 0 : lLast.get("Millis").getAsLong() + 1);
            lLast = new JsonObject();
            lLast.addProperty("State", lState);
            lLast.addProperty("Millis", lMillis);
            server.data.add(LAST_CHANGE, lLast);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lLast.get("Millis").getAsLong()));
    }

    /**
     * The delivery data with each table as a string of JSON, as the app parses it.
     */
    private static Object download(StandInServer server, String... tables) throws Exception
    {
        synchronized (server.data) {
            if (getVehicle(server) == null) {
                throw new StandInServer.ApiException(1, "当前账号没有配送车辆");
            }
            JsonObject lDelivery = server.data.getAsJsonObject(DELIVERY);
            JsonObject lReply = new JsonObject();
            lReply.add("DeliveryTaskID", lDelivery.get("DeliveryTaskID"));
            lReply.addProperty("LastChangeTime", lastChangeTime(server));
            lReply.addProperty("Vehicle", lDelivery.get("Vehicle").toString());
            for (String[] lNames : new String[][]{COMMON, tables}) {
                for (String lName : lNames) {
                    JsonElement lRows = lDelivery.get(lName);
                    lReply.addProperty(lName, lRows == null ? null : lRows.isJsonPrimitive() ? lRows.getAsString() : lRows.toString());
                }
            }
            return lReply;
        }
    }
}
