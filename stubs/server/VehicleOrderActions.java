/*
 * Stand-in backend (stubs/): the vehicle order actions of the stand-in server. Orders are kept in
 * the server's data set under "VehicleOrders" (TID to {OrderNote, OrderDetail}); warehouse stock,
 * the persons an order may belong to and the customers come from data.json ("VehicleOrder*").
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VehicleOrderActions
{
    private static final String ORDERS = "VehicleOrders";

    public static void install(StandInServer server)
    {
        server.register("DMS.api.OrderNote.Save", VehicleOrderActions::save);
        server.register("DMS.api.OrderNote.LoadData", (parameters, s) -> {
            synchronized (s.data) {
                return getOrder(s, string(parameters, "tid"));
            }
        });
        server.register("DMS.api.OrderNote.AuditPass", VehicleOrderActions::auditPass);
        server.register("DMS.api.InventoryView.GetWarehouseStock", (parameters, s) -> {
            JsonElement lStock = s.data.getAsJsonObject("VehicleOrderWarehouseStock").get(string(parameters, "WarehouseID"));
            return lStock == null ? new JsonArray() : lStock;
        });
        server.register("DMS.api.OrderNote.GetUserByAccountId", (parameters, s) -> s.data.getAsJsonArray("VehicleOrderPersons"));
        server.register("BaseData.Customer.DownloadByID", (parameters, s) -> {
            JsonArray lFound = new JsonArray();
            for (JsonElement lCustomer : s.data.getAsJsonArray("VehicleOrderCustomers")) {
                if (lCustomer.getAsJsonObject().get("TID").getAsString().equals(string(parameters, "CustomerID"))) {
                    lFound.add(lCustomer);
                }
            }
            return lFound;
        });
    }

    private static String string(JsonObject object, String name)
    {
        JsonElement lValue = object.get(name);
        return lValue == null || lValue.isJsonNull() ? null : lValue.getAsString();
    }

    private static double number(JsonObject object, String name)
    {
        String lValue = string(object, name);
        return lValue == null || lValue.trim().isEmpty() ? 0d : Double.parseDouble(lValue);
    }

    private static JsonObject getOrder(StandInServer server, String tid) throws StandInServer.ApiException
    {
        JsonObject lOrders = server.data.getAsJsonObject(ORDERS);
        if (tid == null || lOrders == null || !lOrders.has(tid)) {
            throw new StandInServer.ApiException(1, "订单不存在:" + tid);
        }
        return lOrders.getAsJsonObject(tid);
    }

    /**
     * Stores the order (a new one without TID), status "02" when audited at once, else "01".
     */
    private static Object save(JsonObject parameters, StandInServer server) throws Exception
    {
        JsonArray lProducts = parameters.has("ProductList") && parameters.get("ProductList").isJsonArray() ? parameters.getAsJsonArray("ProductList") : new JsonArray();
        if (string(parameters, "CustomerID") == null || lProducts.size() == 0) {
            throw new StandInServer.ApiException(1, "客户和产品不能为空");
        }
        synchronized (server.data) {
            if (!server.data.has(ORDERS)) {
                server.data.add(ORDERS, new JsonObject());
            }
            String lTid = string(parameters, "TID");
            if (lTid == null || lTid.isEmpty()) {
                lTid = UUID.randomUUID().toString();
            } else if ("06".equals(getOrder(server, lTid).getAsJsonObject("OrderNote").get("OrderStatusKey").getAsString())) {
                throw new StandInServer.ApiException(2, "订单已作废");
            }
            JsonObject lNote = new JsonObject();
            for (String lName : new String[]{"OrderNumber", "OrderDate", "Remark", "CustomerID", "CustomerName", "WarehouseID", "WarehouseName",
                    "PersonID", "PersonName", "AccountID", "REQDeliverDate", "TotalSum", "AssignType"}) {
                lNote.add(lName, parameters.get(lName));
            }
            lNote.addProperty("TID", lTid);
            lNote.addProperty("OrderStatusKey", parameters.has("IsAutoAudit") && parameters.get("IsAutoAudit").getAsBoolean() ? "02" : "01");
            JsonArray lDetails = new JsonArray();
            for (JsonElement lElement : lProducts) {
                JsonObject lProduct = lElement.getAsJsonObject();
                JsonObject lDetail = new JsonObject();
                for (String lName : new String[]{"SKU", "ProductID", "Spec", "ProductUnit", "UseTypeKey", "Remark", "OutWarehouseID"}) {
                    lDetail.add(lName, lProduct.get(lName));
                }
                lDetail.addProperty("TID", UUID.randomUUID().toString());
                lDetail.addProperty("OrderID", lTid);
                lDetail.addProperty("ProductName", string(lProduct, "ProductName"));
                lDetail.addProperty("StockStatus", string(lProduct, "StockSatus"));
                lDetail.addProperty("InSum", string(lProduct, "InSum"));
                lDetail.addProperty("InPrice", number(lProduct, "InPrice"));
                lDetail.addProperty("TotalSum", number(lProduct, "TotalSum"));
                lDetails.add(lDetail);
            }
            JsonObject lOrder = new JsonObject();
            lOrder.add("OrderNote", lNote);
            lOrder.add("OrderDetail", lDetails);
            server.data.getAsJsonObject(ORDERS).add(lTid, lOrder);
            JsonObject lReply = new JsonObject();
            lReply.addProperty("TID", lTid);
            return lReply;
        }
    }

    /**
     * Sets the status of each order in tids (comma-separated); "06" voids it.
     */
    private static Object auditPass(JsonObject parameters, StandInServer server) throws Exception
    {
        synchronized (server.data) {
            List<JsonObject> lNotes = new ArrayList<>();
            for (String lTid : String.valueOf(string(parameters, "tids")).split(",")) {
                lNotes.add(getOrder(server, lTid).getAsJsonObject("OrderNote"));
            }
            for (JsonObject lNote : lNotes) {
                lNote.addProperty("OrderStatusKey", string(parameters, "Status"));
            }
            JsonObject lReply = new JsonObject();
            lReply.addProperty("Count", lNotes.size());
            return lReply;
        }
    }
}
