/*
 * Checks QRCode's reading of scanned JSON and its URL builders. Every refused code returns null
 * and toasts a resource string specific to the cause: missing timestamp, too old, missing person
 * ID, or text that is not JSON.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.QRCode;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest
{
    private static String code(Object timestamp, String personId)
    {
        // Timestamp and PersonID are written as quoted strings, or as a JSON null when the
        // argument is null.
        return "{\"Timestamp\":" + (timestamp == null ? "null" : "\"" + timestamp + "\"") + ",\"PersonID\":" + (personId == null ? "null" : "\"" + personId + "\"") + ",\"PersonName\":\"王建国\"}";
    }

    @Test
    public void aFreshCodeIsReadAndEveryBadOneIsRefusedWithItsMessage()
    {
        long lNow = InnerClock.getCurrentTimeMillis();
        // A code one minute old is accepted while one six minutes old is refused, so the allowed
        // age falls between the two.
        QRCode.QRData lData = QRCode.getQRDataFromJSON(code(lNow - 60000, "P1"));
        assertEquals("P1", lData.PersonID);

        assertNull(QRCode.getQRDataFromJSON(code(null, "P1")));
        assertEquals(TextUtils.getString(R.string.p1359), ShadowToast.getTextOfLatestToast());
        assertNull(QRCode.getQRDataFromJSON(code(lNow - 6 * 60000, "P1")));
        assertEquals(TextUtils.getString(R.string.p1361), ShadowToast.getTextOfLatestToast());
        assertNull(QRCode.getQRDataFromJSON(code(lNow, null)));
        assertEquals(TextUtils.getString(R.string.p1273), ShadowToast.getTextOfLatestToast());
        assertNull(QRCode.getQRDataFromJSON("{not json"));
        assertEquals(TextUtils.getString(R.string.p1133), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlsPointAtTheServersH5Pages()
    {
        LoginEntity lLogin = new LoginEntity();
        lLogin.setValue("ApiUrl", "http://127.0.0.1:9/api");
        lLogin.setValue("DomainID", "D1");
        lLogin.setValue("PersonID", "P1");
        VSfaConfig.setLastLoginEntity(lLogin);
        // With ApiUrl ending in /api, the page URL keeps only the scheme, host and port before
        // /H5/Module/QRCode.
        assertTrue(QRCode.getURL4MyInfo().startsWith("http://127.0.0.1:9/H5/Module/QRCode/v9024/my_info.html?"));
        // The customer ID is passed as the ext parameter at the end of the URL.
        assertTrue(QRCode.getURL4Customer("C7").contains("/customer.html?") && QRCode.getURL4Customer("C7").endsWith("ext=C7"));
    }

}
