/*
 * Checks the stamp-listing calls of SignatureServer against a SignatureStandInServer where key K1
 * holds two stamps and key K2 holds none. The three lookup forms must return the same list, in
 * insertion order and with the picture bytes intact. The OFD form must also yield seal data that
 * the server's GB seal check accepts.
 */
package com.almetix.signatureserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;

import signserver.SignatureStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignatureServerStampTest {
    private final byte[] picture = new byte[301];
    private SignatureStandInServer server;
    private String addr;

    @Before
    public void setUp() throws Exception {
        // Fills a byte pattern with i*7 cut to a byte, so i = 40 gives 280, stored as 24; shifted
        // or corrupted bytes then fail the array comparison.
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i * 7);
        server = new SignatureStandInServer(0);
        server.addKey("K1", "U1", "张三", "甲公司", "pw-1", "pfx-1").authorizeCode = "A1";
        // Added in this order; the tests expect S1 first and S2 second.
        server.addStamp("K1", "S1", "公章.png", picture);
        server.addStamp("K1", "S2", "私章.gif", new byte[]{1, 2});
        // K2 has no stamps, so its empty list is a normal result with error type -1.
        server.addKey("K2", "U2", "李四", "乙公司", "pw-2", "pfx-2");
        server.start();
        addr = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadStampFormsReturnTheStoredStamps() {
        // The same checks run for lookup by key SN, by user code and by authorize code.
        for (List<SignatureInfo> list : List.of(SignatureServer.loadStamp("K1", addr),
                SignatureServer.loadStampWithUserCode("U1", addr),
                SignatureServer.loadStampWithAuthorizeCode("K1", addr, "A1"))) {
            assertEquals(2, list.size());
            SignatureInfo s = list.get(0);
            assertEquals("S1 公章.png K1 张三 甲公司",
                    s.getSignSN() + " " + s.getFileName() + " " + s.getKeySN() + " " + s.getUserName() + " " + s.getCompName());
            assertArrayEquals(picture, s.getSignData());
            assertArrayEquals(new byte[]{1, 2}, list.get(1).getSignData());
        }
        assertEquals(0, SignatureServer.loadStamp("K2", addr).size());
        assertEquals(-1, SignatureServer.getErrorType());
    }

    @Test
    public void unknownKeyOrWrongAuthorizeCodeGetNoStamps() {
        // A failure gives an empty list rather than null, with the server error type set.
        assertEquals(0, SignatureServer.loadStampWithUserCode("U9", addr).size());
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        assertEquals(0, SignatureServer.loadStampWithAuthorizeCode("K1", addr, "A2").size());
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
        assertTrue(SignatureServer.getErrorMsg().length() > 0);
        assertEquals(0, SignatureServer.loadOFDStamp("K9", addr, 1).size());
        assertEquals(SignatureServer.ERROR_SERVER_RUN_EXCEPTIONALLY, SignatureServer.getErrorType());
    }

    @Test
    public void ofdSealsCarryPictureAndVersionAndPassTheServerCheck() {
        List<SignatureInfo> list = SignatureServer.loadOFDStamp("K1", addr, 1);
        assertEquals(2, list.size());
        SignatureInfo s = list.get(0);
        // OFD stamps carry seal version 4 alongside the picture.
        assertEquals("4", s.getSealVersion());
        assertEquals("S1 公章.png 张三", s.getSignSN() + " " + s.getFileName() + " " + s.getUserName());
        assertArrayEquals(picture, s.getSignData());

        byte[] seal = s.getOFDSealData();
        // The seal is sent base64-encoded; a code of 0 in the returned map means the server
        // accepted it.
        assertEquals("0", SignatureServer.checkGBSealStats(addr, Base64.getEncoder().encodeToString(seal)).get("code"));
    }
}
