/*
 * Stand-in backend (stubs/): the fee agreement actions of the stand-in server. Agreements are
 * those of data.json ("FeeAgreementTables": table name to rows; and "SyncTables") and those the
 * app uploaded by the data sync ("SyncUploads"); the blocks of dealers and customers are
 * "FeeBlocks" (each with the CustomerIDs it serves); "FeeCheckRefusals" maps a customer to the
 * reason it may sign nothing.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FeeActions
{
    /** The reply's field to its table, in the order the app saves them. */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("MS174", "MS174_FeeAgreement");
        TABLES.put("TS68", "TS68_FeeAgreementDtl");
        TABLES.put("TS69", "TS69_FeePaymentDtl");
        TABLES.put("TS70", "TS70_FeeExChangeDtl");
        TABLES.put("TS71", "TS71_FeeAgreementPic");
        TABLES.put("TS74", "TS74_FeeExChangeRecord");
        TABLES.put("MS311", "MS311_FeePlayApply");
        TABLES.put("TS132", "TS132_FeePlayApplyFeeID");
        TABLES.put("TS133", "TS133_FeePlayApplyPic");
        TABLES.put("RS140", "RS140_FeeBlock");
        TABLES.put("MS468", "MS468_FeeAgreementDtl_PXAudit");
        TABLES.put("RS204", "RS204_PinXiang_Product");
        TABLES.put("TS266", "TS266_FeeAgreementDtl");
        TABLES.put("JML164", "JML164_FeeAgreementDtlExt");
    }

    public static void install(StandInServer server)
    {
        server.register("JML.FeeAgreement.Download", (parameters, s) -> {
            synchronized (s.data) {
                return download(s, ApiActions.required(parameters, "CustomerID"));
            }
        });
        server.register("JML.FeeAgreement.Check", (parameters, s) -> {
            synchronized (s.data) {
                return check(s, ApiActions.required(parameters, "CustomerID"), string(parameters, "FeeItemID"));
            }
        });
        server.register("Block.CusBlock.QueryByDealerID", (parameters, s) -> {
            JsonObject lData = new JsonObject();
            lData.add("CusBlocks", blocks(s, "DealerID", ApiActions.required(parameters, "TID")));
            return lData;
        });
    }

    private static String string(JsonObject object, String name)
    {
        JsonElement lValue = object.get(name);
        return lValue == null || lValue.isJsonNull() ? null : lValue.getAsString();
    }

    /**
     * The rows of a table: those of the data set (its fee agreements, then its sync tables), then
     * the uploaded ones (an upload replaces a row of its TID).
     */
    private static JsonArray rows(StandInServer server, String table)
    {
        Map<String, JsonObject> lRows = new LinkedHashMap<>();
        for (String lSet : new String[]{"FeeAgreementTables", "SyncTables", "SyncUploads"}) {
            JsonObject lTables = server.data.getAsJsonObject(lSet);
            if (lTables != null && lTables.has(table)) {
                for (JsonElement lRow : lTables.getAsJsonArray(table)) {
                    lRows.put(string(lRow.getAsJsonObject(), "TID"), lRow.getAsJsonObject());
                }
            }
        }
        JsonArray lArray = new JsonArray();
        for (JsonObject lRow : lRows.values()) {
            if (!"1".equals(string(lRow, "IsDelete"))) {
                lArray.add(lRow);
            }
        }
        return lArray;
    }

    private static JsonArray rowsWhere(StandInServer server, String table, String column, Set<String> values)
    {
        JsonArray lArray = new JsonArray();
        for (JsonElement lRow : rows(server, table)) {
            if (values.contains(string(lRow.getAsJsonObject(), column))) {
                lArray.add(lRow);
            }
        }
        return lArray;
    }

    private static Set<String> column(JsonArray rows, String column)
    {
        Set<String> lValues = new HashSet<>();
        for (JsonElement lRow : rows) {
            lValues.add(string(lRow.getAsJsonObject(), column));
        }
        return lValues;
    }

    /** The blocks whose field (DealerID, or CustomerIDs holding the value) matches, without CustomerIDs. */
    private static JsonArray blocks(StandInServer server, String field, String value)
    {
        JsonArray lBlocks = new JsonArray();
        for (JsonElement lElement : server.data.getAsJsonArray("FeeBlocks")) {
            JsonObject lBlock = lElement.getAsJsonObject().deepCopy();
            JsonArray lCustomers = lBlock.remove("CustomerIDs").getAsJsonArray();
            if ("CustomerIDs".equals(field) ? lCustomers.contains(new JsonPrimitive(value)) : value.equals(string(lBlock, field))) {
                lBlocks.add(lBlock);
            }
        }
        return lBlocks;
    }

    /** The customer's agreements and all their rows, each table as a JSON array in text. */
    private static JsonObject download(StandInServer server, String customerId)
    {
        Set<String> lCustomer = Set.of(customerId);
        JsonArray lMs174 = rowsWhere(server, "MS174_FeeAgreement", "CustomerID", lCustomer);
        Set<String> lFeeIds = column(lMs174, "TID");
        JsonArray lMs311 = rowsWhere(server, "MS311_FeePlayApply", "CustomerID", lCustomer);
        JsonArray lCusBlocks = blocks(server, "CustomerIDs", customerId);
        JsonObject lData = new JsonObject();
        for (Map.Entry<String, String> lTable : TABLES.entrySet()) {
            JsonArray lRows;
            switch (lTable.getKey()) {
                case "MS174": lRows = lMs174; break;
                case "MS311": lRows = lMs311; break;
                case "TS133": lRows = rowsWhere(server, lTable.getValue(), "FeePlayApplyID", column(lMs311, "TID")); break;
                case "RS204": lRows = rowsWhere(server, lTable.getValue(), "PinXiangID", column(lCusBlocks, "PinXiangID")); break;
                default: lRows = rowsWhere(server, lTable.getValue(), "FeeAgreementID", lFeeIds);
            }
            lData.addProperty(lTable.getKey(), lRows.toString());
        }
        lData.addProperty("CusBlock", lCusBlocks.toString());
        return lData;
    }

    /**
     * Refuses a customer of "FeeCheckRefusals", and a fee item the customer already has in an
     * agreement in force (not refused, cancelled, ended or expired, ending today or later).
     */
    private static Object check(StandInServer server, String customerId, String feeItemId) throws StandInServer.ApiException
    {
        JsonObject lRefusals = server.data.getAsJsonObject("FeeCheckRefusals");
        if (lRefusals != null && lRefusals.has(customerId)) {
            throw new StandInServer.ApiException(1, lRefusals.get(customerId).getAsString());
        }
        if (feeItemId != null) {
            String lToday = LocalDate.now().toString();
            Set<String> lInForce = new HashSet<>();
            for (JsonElement lRow : rowsWhere(server, "MS174_FeeAgreement", "CustomerID", Set.of(customerId))) {
                String lStatus = string(lRow.getAsJsonObject(), "FeeStatus");
                String lEnd = string(lRow.getAsJsonObject(), "EndDate");
                if (!Set.of("03", "06", "07", "08").contains(lStatus) && lEnd != null && lEnd.substring(0, 10).compareTo(lToday) >= 0) {
                    lInForce.add(string(lRow.getAsJsonObject(), "TID"));
                }
            }
            for (JsonElement lRow : rowsWhere(server, "TS68_FeeAgreementDtl", "FeeAgreementID", lInForce)) {
                if (feeItemId.equals(string(lRow.getAsJsonObject(), "FeeItemID"))) {
                    throw new StandInServer.ApiException(1, "该网点已有该项目的有效协议");
                }
            }
        }
        return "OK";
    }
}
