/*
 * Tests the background helpers: how RequestSigner signs, serializes and encrypts request
 * parameters, how BackRunningService moves to another host when one stops answering, and how
 * DeviceInfo builds the device ID and version code. Every test first calls
 * TestSupport.resetStatics(). The failover test runs the service on the main looper and on worker
 * threads. It polls the database and the package installer's session count through Host.waitFor,
 * and uses settle() so that requests to hosts that are down can fail and report back before the
 * next step.
 */
package com.evrirel.store.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.common.util.CryptUtil;
import com.evrirel.store.TestSupport;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DeviceInfo;
import com.evrirel.store.util.RequestSigner;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Host;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {

    @Before
    public void setUp() {
        // This runs before every test, so static state left by an earlier test cannot change the
        // results here.
        TestSupport.resetStatics();
    }

    @Test
    public void signSerializeAndEncrypt() throws Exception {
        RequestSigner signer = RequestSigner.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("model", "M");
        params.put("brand", "B");
        params.put("user", "");
        params.put("blank", "  ");
        params.put("none", null);
        params.put("sign", "old");
        assertEquals("96d35eac5bbd35ffaa4eb887698fc19c", signer.md5Sign(params));
        // md5Sign removes any "sign" entry from the map it is given, so an old signature is never
        // fed into the new digest.
        assertFalse(params.containsKey("sign"));

        Map<String, String> data = new LinkedHashMap<>();
        data.put("a", "1");
        data.put("md5", "x");
        data.put("b", "2");
        // Each call before the last gets its own copy of data, so whatever serialize does to its
        // argument, every mode sees the same three entries. Mode 1 gives a query string, and the
        // "md5" key is left out in modes 0, 1 and 2.
        assertEquals("a=1&b=2", signer.serialize(new LinkedHashMap<>(data), 1));
        assertEquals("<xml version=\"1.0\" encoding=\"UTF-8\"><a><![CDATA[1]]></a><b><![CDATA[2]]></b></xml>",
                signer.serialize(new LinkedHashMap<>(data), 0));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", signer.serialize(new LinkedHashMap<>(data), 2));
        // Any mode other than 0, 1 or 2 returns null.
        assertNull(signer.serialize(data, 3));

        CryptUtil crypt = new CryptUtil();
        // An empty string encrypts to an empty string, not to ciphertext.
        assertEquals("", signer.encrypt(""));
        // The round trip keeps non-ASCII letters and the characters +, / and =, so both sides
        // agree on the charset and the encoding.
        assertEquals("{\"name\":\"Ünïcode +/=\"}", crypt.ifc_decrypt(signer.encrypt("{\"name\":\"Ünïcode +/=\"}")));
        // getSignedParams returns URL-encoded ciphertext of a JSON object, so it is URL-decoded
        // first and then decrypted.
        JSONObject sent = new JSONObject(crypt.ifc_decrypt(URLDecoder.decode(signer.getSignedParams(), "UTF-8")));
        Map<String, String> signed = new HashMap<>();
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            signed.put(key, sent.getString(key));
        }
        assertEquals("com.iplay.launcher", signed.get("launcher"));
        // Empty values are still sent; they are not dropped from the payload.
        assertEquals("", signed.get("user"));
        assertTrue(signed.get("sign").matches("[0-9a-f]{32}"));
        // The received map still holds "sign", and md5Sign removes that entry first, so
        // recomputing the digest reproduces the signature from the other fields.
        assertEquals(signed.get("sign"), signer.md5Sign(signed));
    }

    @Test
    public void hostFailoverCounts() throws Exception {
        // The server listens on two ports, and the waits below describe the data as coming from
        // the second host.
        StoreServer server = new StoreServer(StoreServer.defaultCatalogue()).start(8982, 8983);
        try {
            DatabaseManager db = DatabaseManager.getInstance();
            ServiceController<BackRunningService> service = Robolectric.buildService(BackRunningService.class).create();
            Host.waitFor("the ads from the second host", 30, () -> db.getAllAds().size() == 3);
            // The main looper's clock moves ahead 10 seconds so that the service's delayed work
            // runs and the apps are fetched after the ads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Host.waitFor("the apps from the second host", 30, () -> db.getAllApps().size() == 9);
            // One installer session shows that the update step has started installing.
            Host.waitFor("the update's session", 30, () -> sessions() == 1);

            // The server stops and the tables are cleared, so any data seen later must come from a
            // new fetch.
            server.stop();
            db.deleteAllAds();
            db.getDb().deleteAll(AppInfo.class);
            service.startCommand(0, 2);
            // settle() lets the requests to the stopped hosts fail, idleFor fires any delayed
            // retries, and settle() then lets those fail as well.
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();

            // Only port 8981 answers now, so the data that arrives after the next start must come
            // through that host.
            server.start(8981);
            service.startCommand(0, 3);
            Host.waitFor("the ads from the first host again", 30, () -> db.getAllAds().size() == 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Host.waitFor("the apps from the first host again", 30, () -> db.getAllApps().size() == 9);
            Host.waitFor("the update's second session", 30, () -> sessions() == 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceIds() {
        // The static MACs are saved here and restored in finally, so other tests never see the
        // values set below.
        String wifi = DeviceInfo.wifiMac;
        String ethernet = DeviceInfo.ethernetMac;
        try {
            DeviceInfo.wifiMac = "AA:BB:CC:00:11:22";
            DeviceInfo.ethernetMac = "00:11:22:33:44:55";
            // The ID is the Wi-Fi MAC without colons, then "II", then the Ethernet MAC without
            // colons: AA:BB:CC:00:11:22 becomes AABBCC001122.
            assertEquals("AABBCC001122II001122334455", DeviceInfo.getDeviceId());
            // no wlan0 address file and no MAC from the Wi-Fi service, asked twice
            WifiInfo noMac = ShadowWifiInfo.newInstance();
            shadowOf(noMac).setMacAddress(null);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(noMac);
            // An empty wifiMac makes getWifiMac look the MAC up again. The second call checks that
            // a repeated lookup that finds nothing does not throw.
            DeviceInfo.wifiMac = "";
            DeviceInfo.getWifiMac();
            DeviceInfo.getWifiMac();
        } finally {
            DeviceInfo.wifiMac = wifi;
            DeviceInfo.ethernetMac = ethernet;
        }
        // A stored version code of "0" makes getVersionCode return a fixed value.
        DeviceInfo.versionCode = "0";
        assertEquals("20260316", DeviceInfo.getVersionCode());
    }

    private static int sessions() {
        // The number of package installer sessions counts how many times the update step has
        // started an install.
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    /** Lets requests to hosts that are down fail on their threads, and their callbacks run. */
    private static void settle() throws InterruptedException {
        // 75 rounds of 20 ms give about 1.5 s of real time. The main looper is drained each round
        // so that callbacks posted from worker threads run.
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
