/*
 * Runs each SignatureServer call against a SignatureStandInServer that holds one key, with an
 * authorize code, and one stamp. The calls cover password checks, stamp loading, certificate
 * fetches, signing, logging, seal checks and OFD signing. Signed results are not just printed:
 * they are checked locally with BouncyCastle's SM3withSM2 against the returned certificate. Stamp
 * data from loadOFDStamp is reused for checkGBSealStats, so that call must come first. Last, the
 * server is stopped and one more call shows the error path.
 */
package com.almetix.signatureserver;

import android.content.Context;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import signserver.SignatureStandInServer;

/**
 * Starts the stand-in signature server on a loopback port and makes each public call of
 * SignatureServer once against it, printing the results. SignatureServer needs android classes
 * (Log, Base64, TextUtils, org.json, the connectivity service), so it runs in Robolectric.
 * Run (see README): mvn -q -B test -Dtest=SignatureServerExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureServerExample {

    @Test
    public void run() throws Exception {
        // One provider instance is handed to every getInstance call, so PKCS12, X.509 and
        // SM3withSM2 come from BouncyCastle without registering it globally.
        BouncyCastleProvider bc = new BouncyCastleProvider();
        SignatureStandInServer server = new SignatureStandInServer(0);
        // "AUTH-1" is set on the returned key entry and is the value every authorize-code call
        // below passes.
        server.addKey("KEY-0001", "U001", "张三", "示例公司", "111111", "pfx-123").authorizeCode = "AUTH-1";
        // Attaches stamp S001 to KEY-0001, using the PNG bytes from stampPicture as its picture.
        server.addStamp("KEY-0001", "S001", "公章.png", stampPicture());
        server.start();
        String addr = server.getAddress();
        Context context = RuntimeEnvironment.getApplication();

        System.out.println("checkNetConnected: " + SignatureServer.checkNetConnected(context));
        System.out.println("verifyPassword: " + SignatureServer.verifyPassword("KEY-0001", "111111", addr));
        System.out.println("verifyPassword (wrong): " + SignatureServer.verifyPassword("KEY-0001", "000000", addr));
        System.out.println("verifyPasswordAndDeviceSN: " + SignatureServer.verifyPasswordAndDeviceSN(context, "KEY-0001", "111111", addr));
        System.out.println("verifyPasswordWithUserCode: " + SignatureServer.verifyPasswordWithUserCode("U001", "111111", addr));
        System.out.println("verifyPasswordWithAuthorizeCode: " + SignatureServer.verifyPasswordWithAuthorizeCode("KEY-0001", "111111", addr, "AUTH-1"));
        // The error type and message are read right after the failing call, before any other
        // SignatureServer call is made.
        System.out.println("verifyPassword (unknown key): " + SignatureServer.verifyPassword("KEY-9", "111111", addr)
                + ", error " + SignatureServer.getErrorType() + " " + SignatureServer.getErrorMsg());

        print("loadStamp", SignatureServer.loadStamp("KEY-0001", addr));
        print("loadStampWithUserCode", SignatureServer.loadStampWithUserCode("U001", addr));
        print("loadStampWithAuthorizeCode", SignatureServer.loadStampWithAuthorizeCode("KEY-0001", addr, "AUTH-1"));
        // get(0) is used below, so an empty list here would throw IndexOutOfBoundsException.
        List<SignatureInfo> ofd = SignatureServer.loadOFDStamp("KEY-0001", addr, 1);
        print("loadOFDStamp", ofd);
        System.out.println("  seal version " + ofd.get(0).getSealVersion() + ", seal " + ofd.get(0).getOFDSealData().length + " bytes");

        PfxInfo pfx = SignatureServer.getCertByKeySN("KEY-0001", addr);
        KeyStore ks = KeyStore.getInstance("PKCS12", bc);
        // The PKCS#12 is opened with the password that came in the same PfxInfo; size() counts its
        // entries.
        ks.load(new ByteArrayInputStream(pfx.getCert()), pfx.getPassword().toCharArray());
        System.out.println("getCertByKeySN: PKCS#12 " + pfx.getCert().length + " bytes, password " + pfx.getPassword()
                + ", entries " + ks.size());
        X509Certificate cert = certificate(SignatureServer.getCertificate("KEY-0001", addr), bc);
        System.out.println("getCertificate: " + cert.getSubjectX500Principal().getName());

        byte[] data = "合同正文".getBytes("UTF-8");
        CertificateInfo signed = SignatureServer.sign("KEY-0001", addr, "张三", data);
        System.out.println("sign: result verifies " + verify(signed, data, bc));
        // Unlike sign, which takes raw bytes, downloadCertInfo takes the data Base64 encoded; both
        // results are verified against the same raw bytes.
        CertificateInfo downloaded = SignatureServer.downloadCertInfo("KEY-0001", addr, "AUTH-1", Base64.getEncoder().encodeToString(data));
        System.out.println("downloadCertInfo: result verifies " + verify(downloaded, data, bc));

        System.out.println("saveLog: " + SignatureServer.saveLog("KEY-0001", addr, "张三的Key", "S001", "张三")
                + ", server log " + server.getLog());
        String seal = Base64.getEncoder().encodeToString(ofd.get(0).getOFDSealData());
        System.out.println("checkGBSealStats: " + SignatureServer.checkGBSealStats(addr, seal));
        // A string that is not a seal, to show the other answer.
        System.out.println("checkGBSealStats (not a seal): " + SignatureServer.checkGBSealStats(addr, "AAAA"));

        // These two calls take the server's separate sign and cert URLs instead of addr. Both
        // answers are Base64: a signature and a DER certificate.
        String signData = SignatureServer.ofdServerSign(server.getSignUrl(), "KEY-0001", "AUTH-1", data);
        X509Certificate ofdCert = certificate(Base64.getDecoder().decode(
                SignatureServer.ofdServerGetCer(server.getCertUrl(), "KEY-0001", "AUTH-1")), bc);
        Signature s = Signature.getInstance("SM3withSM2", bc);
        s.initVerify(ofdCert);
        s.update(data);
        System.out.println("ofdServerSign + ofdServerGetCer: signature verifies " + s.verify(Base64.getDecoder().decode(signData)));

        server.stop();
        // The same call that succeeded earlier, now against the stopped server, with the error
        // type printed.
        System.out.println("verifyPassword (server stopped): " + SignatureServer.verifyPassword("KEY-0001", "111111", addr)
                + ", error " + SignatureServer.getErrorType());
    }

    /**
     * One summary line, then one line per stamp with its serial, file name, key, user, company and
     * picture size.
     */
    private static void print(String call, List<SignatureInfo> stamps) {
        System.out.println(call + ": " + stamps.size() + " stamp(s)");
        for (SignatureInfo info : stamps) {
            System.out.println("  " + info.getSignSN() + " " + info.getFileName() + " key " + info.getKeySN() + " user "
                    + info.getUserName() + " company " + info.getCompName() + ", data " + info.getSignData().length + " bytes");
        }
    }

    private static X509Certificate certificate(byte[] der, BouncyCastleProvider bc) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", bc).generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * getCertContext holds a Base64 DER certificate and getSignResult a Base64 signature; the
     * signature is checked over the raw data with SM3withSM2.
     */
    private static boolean verify(CertificateInfo info, byte[] data, BouncyCastleProvider bc) throws Exception {
        Signature s = Signature.getInstance("SM3withSM2", bc);
        s.initVerify(certificate(Base64.getDecoder().decode(info.getCertContext()), bc));
        s.update(data);
        return s.verify(Base64.getDecoder().decode(info.getSignResult()));
    }

    /** A small round red stamp picture. */
    private static byte[] stampPicture() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.drawOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
