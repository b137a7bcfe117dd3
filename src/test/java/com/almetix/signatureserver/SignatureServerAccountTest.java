/*
 * Exercises the static SignatureServer account calls against a SignatureStandInServer that setUp
 * starts fresh for every test with one key, K1. The calls cover password checks, device-bound
 * login, certificate and PFX fetch, signing, OFD signing, log saving and the network check. A
 * failure shows as a false or null result plus a static error type and message, so each
 * getErrorType check sits right after the call it judges. Signatures the server returns are
 * verified independently with BouncyCastle SM3withSM2 against the certificate it also returned.
 */
package com.almetix.signatureserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import signserver.SignatureStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignatureServerAccountTest {
    /**
     * Passed as a Provider object to getInstance, so BouncyCastle need not be registered with
     * java.security.Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final Context context = RuntimeEnvironment.getApplication();
    private SignatureStandInServer server;
    /**
     * Kept so a test can change the key's device serial while the server runs.
     */
    private SignatureStandInServer.Key key;
    private String addr;

    @Before
    public void setUp() throws Exception {
        server = new SignatureStandInServer(0);
        // Arguments as the tests use them: key SN K1, user code U1, user and company names, login
        // password pw-1 and PFX password pfx-1.
        key = server.addKey("K1", "U1", "张三", "甲公司", "pw-1", "pfx-1");
        // Calls that take an authorize code succeed only with A1; A2 is used to force a rejection.
        key.authorizeCode = "A1";
        server.start();
        addr = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void passwordChecksFollowTheStoredPassword() {
        // All four login forms accept pw-1, whether they look the account up by key SN or by user
        // code.
        assertTrue(SignatureServer.verifyPassword("K1", "pw-1", addr));
        assertTrue(SignatureServer.verifyPasswordAndDeviceSN(context, "K1", "pw-1", addr));
        assertTrue(SignatureServer.verifyPasswordWithUserCode("U1", "pw-1", addr));
        assertTrue(SignatureServer.verifyPasswordWithAuthorizeCode("K1", "pw-1", addr, "A1"));
        assertFalse(SignatureServer.verifyPassword("K1", "pw-2", addr));
        assertFalse(SignatureServer.verifyPasswordAndDeviceSN(context, "K1", "pw-2", addr));
        assertFalse(SignatureServer.verifyPasswordWithUserCode("U1", "pw-2", addr));
        assertFalse(SignatureServer.verifyPasswordWithAuthorizeCode("K1", "pw-2", addr, "A1"));
        // A wrong password is a plain false with error type -1, unlike the unknown-key case in the
        // next test, which reports a server error.
        assertEquals(-1, SignatureServer.getErrorType());
        // The right password still fails when the authorize code does not match.
        assertFalse(SignatureServer.verifyPasswordWithAuthorizeCode("K1", "pw-1", addr, "A2"));
    }

    @Test
    public void serverErrorsGiveType100AndItsMessage() {
        // Unknown key K9 makes the server report a failure, and the message carries the key SN.
        assertFalse(SignatureServer.verifyPassword("K9", "pw-1", addr));
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        assertTrue(SignatureServer.getErrorMsg().contains("K9"));

        // The device serial checked by the server follows ANDROID_ID: phone-a against phone-b
        // fails as a server error, and matching values pass.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-a");
        key.deviceSN = "phone-b";
        assertFalse(SignatureServer.verifyPasswordAndDeviceSN(context, "K1", "pw-1", addr));
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        key.deviceSN = "phone-a";
        assertTrue(SignatureServer.verifyPasswordAndDeviceSN(context, "K1", "pw-1", addr));

        // A failed lookup still returns a PfxInfo object; only its certificate bytes are null.
        assertNull(SignatureServer.getCertByKeySN("K9", addr).getCert());
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        assertTrue(SignatureServer.getErrorMsg().contains("K9"));
        // Wrong authorize code A2 makes both the download and the OFD sign return null.
        assertNull(SignatureServer.downloadCertInfo("K1", addr, "A2", "AAEC"));
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        assertNull(SignatureServer.ofdServerSign(server.getSignUrl(), "K1", "A2", new byte[]{1}));
    }

    @Test
    public void closedPortGivesType101() throws Exception {
        // With nothing listening at addr the call cannot connect, and this is reported apart from
        // server-side errors.
        server.stop();
        assertFalse(SignatureServer.verifyPassword("K1", "pw-1", addr));
        assertEquals(SignatureServer.ERROR_SERVER_CONNECT_FAILED, SignatureServer.getErrorType());
        server.start(); // for tearDown
    }

    @Test
    public void checkNetConnectedFollowsTheConnectivityService() {
        assertTrue(SignatureServer.checkNetConnected(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the shadow knows is switched to DISCONNECTED, so the check has no
        // connected network left to find.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(SignatureServer.checkNetConnected(context));
    }

    @Test
    public void certificatesAndSignaturesComeFromTheKey() throws Exception {
        // The raw certificate must equal the one under alias K1 in the PKCS12 blob, which opens
        // with the PFX password the server also returns.
        byte[] cert = SignatureServer.getCertificate("K1", addr);
        PfxInfo pfx = SignatureServer.getCertByKeySN("K1", addr);
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        ks.load(new ByteArrayInputStream(pfx.getCert()), "pfx-1".toCharArray());
        assertEquals("pfx-1", pfx.getPassword());
        assertArrayEquals(cert, ks.getCertificate("K1").getEncoded());

        byte[] data = "合同".getBytes("UTF-8");
        CertificateInfo signed = SignatureServer.sign("K1", addr, "张三", data);
        // sign returns the certificate base64-encoded, together with a base64 SM3withSM2 signature
        // over data.
        assertArrayEquals(cert, Base64.getDecoder().decode(signed.getCertContext()));
        assertTrue(verifies(cert, data, signed.getSignResult()));
        // The data goes in base64-encoded, yet the signature verifies over the raw bytes, and it
        // fails once one character of the text changes.
        CertificateInfo downloaded = SignatureServer.downloadCertInfo("K1", addr, "A1", Base64.getEncoder().encodeToString(data));
        assertTrue(verifies(cert, data, downloaded.getSignResult()));
        assertFalse(verifies(cert, "合问".getBytes("UTF-8"), downloaded.getSignResult()));

        // OFD signing and certificate fetch use the server's own sign and cert URLs instead of
        // addr.
        String signData = SignatureServer.ofdServerSign(server.getSignUrl(), "K1", "A1", data);
        byte[] ofdCert = Base64.getDecoder().decode(SignatureServer.ofdServerGetCer(server.getCertUrl(), "K1", "A1"));
        assertTrue(verifies(ofdCert, data, signData));
    }

    @Test
    public void saveLogIsStored() {
        // The server keeps one entry per saved log; the expected list shows its stored field
        // order, with the user name ahead of S1.
        assertTrue(SignatureServer.saveLog("K1", addr, "张三的Key", "S1", "张三"));
        assertEquals("[00,23,K1,张三的Key,张三,S1]", server.getLog().toString());
        // Unknown key K9 is not logged, and the call returns false.
        assertFalse(SignatureServer.saveLog("K9", addr, "K9", "S1", "张三"));
    }

    /**
     * Parses cert as X.509, then checks the base64-decoded signature over data with its public key
     * using SM3withSM2, all through the BC instance.
     */
    private static boolean verifies(byte[] cert, byte[] data, String signature) throws Exception {
        Certificate c = CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(cert));
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initVerify(c);
        s.update(data);
        return s.verify(Base64.getDecoder().decode(signature));
    }
}
