/*
 * Robolectric tests of the AsyncGetInterface4 request builder against a StandInServer that is
 * started and signed in before each test. They cover a synchronous request parsed into a reply
 * type, and each error path turned into a KnownException with its message. They cover how an
 * empty, null or missing Data field is handled, and async requests whose listeners run on the main
 * thread while a progress dialog shows. They also cover sending an action to the second server in
 * dual-server mode.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.AsyncGetInterface4Api.Builder;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.KnownException;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;
import net.fentalio.vsfa.v135v.yun_xue_tang.YunXueTangManager;
import server.StandInServer;

/**
 * Sign-in and AsyncGetInterface4 against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncGetInterface4Test
{
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = StandIn.startAndSignIn();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private static Builder<WebApi4GetDealerStock.ApiResponse> dealerStock(String dealerID)
    {
        // The dealer-stock request that most tests use. The dealer ID is its only parameter.
        return new Builder<WebApi4GetDealerStock.ApiResponse>().setActionName("DMS.api.InventoryView.GetDealerStock").addRequestParams("dealerID", dealerID);
    }

    @Test
    public void requestReturnsTheParsedReply() throws Exception
    {
        WebApi4GetDealerStock.ApiResponse lResponse = dealerStock("DLR-001").request(WebApi4GetDealerStock.ApiResponse.class);
        assertEquals(0, lResponse.ResultCode);
        assertEquals(3, lResponse.Data.size());
        assertEquals("PRD-0002", lResponse.Data.get(2).ProductID);
        assertEquals("45", lResponse.Data.get(2).Count);
        // OriginalResponseString keeps the raw reply text alongside the parsed fields.
        assertTrue(lResponse.OriginalResponseString.startsWith("{\"ResultCode\":0"));
    }

    @Test
    public void errorsBecomeKnownExceptions()
    {
        // The raw Class cast lets an untyped Builder accept the reply class.
        assertEquals("未知的接口:Nope", assertThrows(KnownException.class, () -> new Builder<>().setActionName("Nope").request((Class) WebApi4GetDealerStock.ApiResponse.class)).getMessage());
        // A blank dealer ID is reported the same way as a missing one.
        assertEquals("缺少参数:dealerID", assertThrows(KnownException.class, () -> dealerStock(" ").request(WebApi4GetDealerStock.ApiResponse.class)).getMessage());
        assertEquals("经销商不存在:DLR-404", assertThrows(KnownException.class, () -> dealerStock("DLR-404").request(WebApi4GetDealerStock.ApiResponse.class)).getMessage());
        // Stopping the server turns the next request into a connection error, which differs from
        // the no-network message checked after it.
        mServer.stop();
        assertEquals("无法连接服务器,请检查网络", assertThrows(KnownException.class, () -> dealerStock("DLR-001").request(WebApi4GetDealerStock.ApiResponse.class)).getMessage());
        ConnectivityManager lManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the message is the framework's info_NoConnect string instead.
        shadowOf(lManager).setActiveNetworkInfo(null);
        assertEquals(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect), assertThrows(KnownException.class, () -> dealerStock("DLR-001").request(WebApi4GetDealerStock.ApiResponse.class)).getMessage());
    }

    @Test
    public void emptyOrNullDataIsReadAsAnEmptyObject() throws Exception
    {
        // A one-slot array, so the handler lambda sees each body that the loop sets later.
        String[] lBody = new String[1];
        // The /raw context replies with whatever body is currently set, outside the server's
        // actions. setApiUrl points the builder at it.
        mServer.addContext("/raw", exchange -> StandInServer.reply(exchange, 200, "application/json", lBody[0].getBytes(StandardCharsets.UTF_8)));
        for (String lData : new String[] {"\"\"", "null"}) {
            lBody[0] = "{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":" + lData + "}";
            YunXueTangManager.ApiResponse lResponse = new Builder<YunXueTangManager.ApiResponse>().setApiUrl(mServer.getBaseUrl() + "/raw").setActionName("x").request(YunXueTangManager.ApiResponse.class);
            // Both an empty string and JSON null for Data give an empty Data object whose total is
            // 0.
            assertEquals(0, lResponse.Data.total);
        }
        // Only a Data key that is absent altogether is an error.
        lBody[0] = "{\"ResultCode\":0,\"Message\":\"OK\"}";
        assertEquals("接口返回的Data字段==null!", assertThrows(KnownException.class, () -> new Builder<YunXueTangManager.ApiResponse>().setApiUrl(mServer.getBaseUrl() + "/raw").setActionName("x").request(YunXueTangManager.ApiResponse.class)).getMessage());
    }

    @Test
    public void asyncRequestsCallTheirListenersOnTheMainThreadAndCloseTheirDialog() throws Exception
    {
        Activity lActivity = Robolectric.buildActivity(WebActivity.class).setup().get();
        List<String> lCalls = new ArrayList<>();
        // action name -> waiting message; a success and two server errors
        String[][] lCases = {{"DMS.api.InventoryView.GetDealerStock", "请求中……", "ok"}, {"App.Order.Save", "保存中……", "未知的接口:App.Order.Save"}, {"App.Order.Audit", "操作中……", "未知的接口:App.Order.Audit"}};
        for (String[] lCase : lCases) {
            lCalls.clear();
            new Builder<WebApi4GetDealerStock.ApiResponse>().setActionName(lCase[0]).addRequestParams("dealerID", "DLR-001")
                    .setOnSuccess(r -> lCalls.add((Looper.myLooper() == Looper.getMainLooper()) + " ok"))
                    .setOnError(e -> lCalls.add((Looper.myLooper() == Looper.getMainLooper()) + " " + e.getMessage()))
                    .requestAsyncWithDialog(lActivity, WebApi4GetDealerStock.ApiResponse.class);
            // The dialog is already showing when requestAsyncWithDialog returns, so it can be
            // checked right after the call. Its message depends on the action, as the case table
            // lists.
            ProgressDialog lDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(lDialog.isShowing());
            assertEquals(lCase[1], shadowOf(lDialog).getMessage().toString());
            // After the listener runs, its entry must begin with true, meaning it ran on the main
            // looper. The dialog must be closed after a success and after an error alike.
            StandIn.waitUntil(() -> !lCalls.isEmpty());
            assertEquals("true " + lCase[2], lCalls.get(0));
            assertFalse(lDialog.isShowing());
        }
        lCalls.clear();
        // Without an activity, requestAsync still reports the unknown action through setOnError.
        new Builder<>().setActionName("Nope").setOnError(e -> lCalls.add(e.getMessage())).requestAsync((Class) WebApi4GetDealerStock.ApiResponse.class);
        StandIn.waitUntil(() -> !lCalls.isEmpty());
        assertEquals("未知的接口:Nope", lCalls.get(0));
    }

    @Test
    public void dualServerModeSendsVsfaListActionsToTheSecondServer() throws Exception
    {
        LoginEntity lLogin = VSfaConfig.getLastLoginEntity();
        lLogin.setValue("IsEnabledDualServerMode", "1");
        // The first server URL is not the started server, so a reply shows that the request went
        // to ApiUrl2.
        lLogin.setValue("ApiUrl", "http://127.0.0.1:9/api");
        lLogin.setValue("ApiUrl2", mServer.getBaseUrl() + "/api");
        lLogin.setValue("DomainID2", "D-VSFA");
        VSfaConfig.setLastLoginEntity(lLogin);
        JsonObject[] lSent = new JsonObject[1];
        // The listener captures the request as JSON just before it goes online, so its domain
        // fields can be checked.
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<net.fentalio.vsfa.v129v.jmlmp.JinDuiManager.ApiResponse> lBuilder = new Builder<net.fentalio.vsfa.v129v.jmlmp.JinDuiManager.ApiResponse>()
                .setActionName("App.JinDui.GetFeeQrCodeUrl").addRequestParams("CustomerID", "CUS-0001").addRequestParams("CustomerNumber", "C00001")
                .setOnBeforeRequestOnlineListener((b, request) -> lSent[0] = com.google.gson.JsonParser.parseString(net.fentalio.framework.utils.JsonUtils.toJson(request)).getAsJsonObject());
        assertNotNull(lBuilder.request(net.fentalio.vsfa.v129v.jmlmp.JinDuiManager.ApiResponse.class).getJinDuiApiResponseData());
        // In dual-server mode DomainID2 is sent as DomainID. OtherDomainID carries D-LH, a value
        // this test does not set.
        assertEquals("D-VSFA", lSent[0].get("DomainID").getAsString());
        assertEquals("D-LH", lSent[0].get("OtherDomainID").getAsString());
    }
}
