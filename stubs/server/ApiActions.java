/*
 * Stand-in backend module (stubs/): the web API actions of sign-in, dealer stock, JinDui and
 * YunXueTang, answered from data.json (keys "Login", "DealerStock", "JinDui", "YunXueTang"),
 * and the YunXueTang H5 page.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ApiActions
{
    public static void install(StandInServer server)
    {
        server.register("StandIn.SignIn", (p, s) -> s.data.getAsJsonObject("Login"));
        server.register("DMS.api.InventoryView.GetDealerStock", ApiActions::getDealerStock);
        server.register("App.JinDui.GetFeeQrCodeUrl", ApiActions::getFeeQrCodeUrl);
        server.register("App.JinDui.SendFeeTemplateMessage", ApiActions::sendFeeTemplateMessage);
        server.register("DMS.api.YunXueTang.GetStudyTaskList", ApiActions::getStudyTaskList);
        server.addContext("/H5/Module/YunXueTang/YunXueTang.dist/", exchange -> StandInServer.reply(exchange, 200, "text/html; charset=utf-8", YUN_XUE_TANG_PAGE.getBytes(StandardCharsets.UTF_8)));
    }

    /** The study page: the person's unfinished tasks (hash query: DomainID, PersonID). */
    private static final String YUN_XUE_TANG_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>云学堂</title></head><body><h3>未完成的学习任务</h3><ul id=\"list\"></ul><script>\n"
            + "var q = new URLSearchParams(location.hash.split('?')[1] || '');\n"
            + "var p = {PersonID: q.get('PersonID'), page: 1, pageSize: 100, statusKey: '01', StartDate: '2000-01-01', EndDate: '2999-12-31'};\n"
            + "fetch('/api?type=Product&action=DMS.api.YunXueTang.GetStudyTaskList', {method: 'POST', body: JSON.stringify({DomainID: q.get('DomainID'), Parameters: p})})\n"
            + ".then(r => r.json()).then(r => (r.ResultCode === 0 ? r.Data.rows.map(t => t.TaskName + ' (' + t.StartDate + ' ~ ' + t.EndDate + ')') : [r.Message])\n"
            + ".forEach(t => { var li = document.createElement('li'); li.textContent = t; document.getElementById('list').appendChild(li); }));\n"
            + "</script></body></html>";

    /** A non-blank text parameter, or a bad-parameter error. */
    static String required(JsonObject parameters, String name) throws StandInServer.ApiException
    {
        JsonElement lValue = parameters.get(name);
        if (lValue == null || !lValue.isJsonPrimitive() || lValue.getAsString().trim().isEmpty()) {
            throw new StandInServer.ApiException(400, "缺少参数:" + name);
        }
        return lValue.getAsString().trim();
    }

    /** Data: [{ProductID, Sku, StockStatus, Count}] of the dealer. */
    private static Object getDealerStock(JsonObject parameters, StandInServer server) throws Exception
    {
        String lDealerID = required(parameters, "dealerID");
        JsonElement lStock = server.data.getAsJsonObject("DealerStock").get(lDealerID);
        if (lStock == null) {
            throw new StandInServer.ApiException(404, "经销商不存在:" + lDealerID);
        }
        return lStock;
    }

    private static JsonObject jinDuiCustomer(JsonObject parameters, StandInServer server) throws Exception
    {
        String lCustomerID = required(parameters, "CustomerID");
        String lCustomerNumber = required(parameters, "CustomerNumber");
        JsonObject lCustomer = server.data.getAsJsonObject("JinDui").getAsJsonObject("Customers").getAsJsonObject(lCustomerID);
        if (lCustomer != null && !lCustomerNumber.equals(lCustomer.get("CustomerNumber").getAsString())) {
            throw new StandInServer.ApiException(400, "客户编号与客户不符:" + lCustomerNumber);
        }
        return lCustomer;
    }

    /** Data: {ResponseStr: the JinDui reply as text, {code, msg, data: {qrcode_url, mini_url}}}. */
    private static Object getFeeQrCodeUrl(JsonObject parameters, StandInServer server) throws Exception
    {
        JsonObject lCustomer = jinDuiCustomer(parameters, server);
        JsonObject lReply = new JsonObject();
        if (lCustomer == null) {
            lReply.addProperty("code", 1);
            lReply.addProperty("msg", "客户未开通金兑");
        } else {
            lReply.addProperty("code", 0);
            lReply.addProperty("msg", "OK");
            JsonObject lData = new JsonObject();
            lData.add("qrcode_url", lCustomer.get("qrcode_url"));
            lData.add("mini_url", lCustomer.get("mini_url"));
            lReply.add("data", lData);
        }
        JsonObject lResult = new JsonObject();
        lResult.addProperty("ResponseStr", lReply.toString());
        return lResult;
    }

    /** Keeps the message under JinDui.SentMessages; Data: {ResponseStr}. */
    private static Object sendFeeTemplateMessage(JsonObject parameters, StandInServer server) throws Exception
    {
        JsonObject lCustomer = jinDuiCustomer(parameters, server);
        JsonObject lReply = JsonParser.parseString(lCustomer == null ? "{\"code\":1,\"msg\":\"客户未开通金兑\"}" : "{\"code\":0,\"msg\":\"OK\"}").getAsJsonObject();
        if (lCustomer != null) {
            JsonObject lJinDui = server.data.getAsJsonObject("JinDui");
            synchronized (server.data) {
                if (!lJinDui.has("SentMessages")) {
                    lJinDui.add("SentMessages", new JsonArray());
                }
                lJinDui.getAsJsonArray("SentMessages").add(parameters.deepCopy());
            }
        }
        JsonObject lResult = new JsonObject();
        lResult.addProperty("ResponseStr", lReply.toString());
        return lResult;
    }

    /**
     * The person's study tasks in status statusKey whose period meets StartDate..EndDate
     * (yyyy-MM-dd), one page of them. Data: {total, rows}.
     */
    private static Object getStudyTaskList(JsonObject parameters, StandInServer server) throws Exception
    {
        String lPersonID = required(parameters, "PersonID");
        String lStatusKey = required(parameters, "statusKey");
        String lStart = date(required(parameters, "StartDate"));
        String lEnd = date(required(parameters, "EndDate"));
        int lPage = Integer.parseInt(required(parameters, "page"));
        int lPageSize = Integer.parseInt(required(parameters, "pageSize"));
        if (lPage < 1 || lPageSize < 1) {
            throw new StandInServer.ApiException(400, "分页参数无效");
        }
        List<JsonObject> lFound = new ArrayList<>();
        for (JsonElement lItem : server.data.getAsJsonObject("YunXueTang").getAsJsonArray("StudyTasks")) {
            JsonObject lTask = lItem.getAsJsonObject();
            if (lPersonID.equals(lTask.get("PersonID").getAsString()) && lStatusKey.equals(lTask.get("StatusKey").getAsString())
                    && lTask.get("StartDate").getAsString().compareTo(lEnd) <= 0 && lTask.get("EndDate").getAsString().compareTo(lStart) >= 0) {
                lFound.add(lTask);
            }
        }
        JsonArray lRows = new JsonArray();
        for (int i = (lPage - 1) * lPageSize; i < Math.min(lFound.size(), lPage * lPageSize); i++) {
            lRows.add(lFound.get(i));
        }
        JsonObject lResult = new JsonObject();
        lResult.addProperty("total", lFound.size());
        lResult.add("rows", lRows);
        return lResult;
    }

    private static String date(String value) throws StandInServer.ApiException
    {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new StandInServer.ApiException(400, "日期格式应为yyyy-MM-dd:" + value);
        }
        return value;
    }
}
