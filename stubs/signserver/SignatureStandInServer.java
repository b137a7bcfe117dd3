// Stand-in for the signature server (not to be had here); see the class comment below.
package signserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almetix.signatureserver.iMsgServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the signature server that com.almetix.signatureserver.SignatureServer talks to
 * (not to be had here). A small HTTP server on a loopback port:
 * <ul>
 * <li>POST {@link #getAddress()}: DBSTEP messages in the iMsgServer format, options SAVELOG,
 * GETCERTBYKEYSN, GETCERTIFICATE, SIGNCONTEXT, COMPAREPASSWORD, GETNETFILESIGNATURES,
 * GETSIGNATUREBYSM2, VERIFYGBSTAMP;</li>
 * <li>POST {@link #getSignUrl()}: JSON {dataInput, authcode, keySN} -> {signData} (SM3withSM2 over
 * dataInput with the key's private key); POST {@link #getCertUrl()}: JSON {authcode, keySN} -> {cert}.</li>
 * </ul>
 * State: keys (serial number, user code, user, company, password, authorize code, bound device, SM2
 * key pair, certificate, PKCS#12 password), their stamps (picture, and a GB/T 38540 seal signed by
 * the server's seal-maker key) and a log. Every reply is built from that state; unknown keys, wrong
 * passwords or authorize codes and malformed requests get errors.
 */
public class SignatureStandInServer {

    /** One key (a user's signing key) held by the server. */
    public static class Key {
        public final String keySN, userCode, userName, company;
        public String password, pfxPassword;
        /** When set, a request that names an authorize code must name this one. */
        public String authorizeCode;
        /** When set, a password check that names a device must come from this device. */
        public String deviceSN;
        final KeyPair keyPair;
        final X509Certificate cert;
        final List<Stamp> stamps = new ArrayList<>();

        Key(String keySN, String userCode, String userName, String company) throws Exception {
            this.keySN = keySN;
            this.userCode = userCode;
            this.userName = userName;
            this.company = company;
            keyPair = newKeyPair();
            cert = selfSigned(keyPair, userName, company);
        }
    }

    static class Stamp {
        String signSN, name, ext, date;
        byte[] picture, seal;
    }

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final String BASE64_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    /** Table the client decodes CERTCONTEXT of GETCERTBYKEYSN with. */
    private static final String CERT_TABLE = "ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+";
    private static final long DAY = 24L * 3600 * 1000;

    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final KeyPair maker;
    private final X509Certificate makerCert;
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private HttpServer http;

    /** @param port the loopback port to listen on, 0 for any free one */
    public SignatureStandInServer(int port) throws Exception {
        this.port = port;
        maker = newKeyPair();
        makerCert = selfSigned(maker, "Seal maker", "signserver");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> reply(ex, HttpURLConnection.HTTP_OK, answer(ex.getRequestBody().readAllBytes())));
        http.createContext("/ofd/sign", ex -> json(ex, true));
        http.createContext("/ofd/cert", ex -> json(ex, false));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The DBSTEP address, for SignatureServer's serverAddress arguments. */
    public String getAddress() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public String getSignUrl() {
        return getAddress() + "ofd/sign";
    }

    public String getCertUrl() {
        return getAddress() + "ofd/cert";
    }

    public synchronized Key addKey(String keySN, String userCode, String userName, String company,
                                   String password, String pfxPassword) throws Exception {
        Key key = new Key(keySN, userCode, userName, company);
        key.password = password;
        key.pfxPassword = pfxPassword;
        keys.put(keySN, key);
        return key;
    }

    /** Adds a stamp picture (fileName such as "公章.png") to a key and makes its GB/T 38540 seal. */
    public synchronized void addStamp(String keySN, String signSN, String fileName, byte[] picture) throws Exception {
        Key key = keys.get(keySN);
        Stamp s = new Stamp();
        int dot = fileName.lastIndexOf('.');
        s.signSN = signSN;
        s.name = dot < 0 ? fileName : fileName.substring(0, dot);
        s.ext = dot < 0 ? "" : fileName.substring(dot);
        s.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        s.picture = picture;
        s.seal = makeSeal(key, s);
        key.stamps.add(s);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** An error reply: its text travels under ERROR, or STATUS for the certificate options. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private synchronized byte[] answer(byte[] body) {
        iMsgServer req = new iMsgServer();
        iMsgServer rep = new iMsgServer();
        String option = null;
        try {
            req.MsgVariant(body);
            option = req.GetMsgByName("OPTION");
            if (!"DBSTEP".equals(req.GetMsgByName("DBSTEP")) || option == null) {
                throw new Refused("请求格式错误");
            }
            switch (option) {
                case "SAVELOG": {
                    key(req.GetMsgByName("KEYSN"));
                    log.add(String.join(",", req.GetMsgByName("LOGTYPE"), req.GetMsgByName("LOGSORT"),
                            req.GetMsgByName("KEYSN"), req.GetMsgByName("KEYNAME"),
                            req.GetMsgByName("KEYHOLDER"), req.GetMsgByName("SIGNSN")));
                    rep.SetMsgByName("STATUS", "OK");
                    break;
                }
                case "GETCERTBYKEYSN": {
                    Key key = key(req.GetMsgByName("KEYSN"));
                    rep.SetMsgByName("STATUS", "OK");
                    rep.SetMsgByName("CERTCONTEXT", encode(pkcs12(key), CERT_TABLE) + "@;@"
                            + encode(key.pfxPassword.getBytes(StandardCharsets.UTF_8), CERT_TABLE));
                    break;
                }
                case "GETCERTIFICATE": {
                    rep.SetMsgByName("STATUS", "OK");
                    rep.SetMsgByName("CERTIFICATE", b64(key(req.GetMsgByName("KEYSN")).cert.getEncoded()));
                    break;
                }
                case "SIGNCONTEXT": {
                    Key key = authorized(key(req.GetMsgByName("KEYSN")), req.GetMsgByName("AUTHORIZECODE"));
                    byte[] data = Base64.getDecoder().decode(req.GetMsgByName("CERTTEXT"));
                    rep.SetMsgByName("CERTCONTEXT", b64(key.cert.getEncoded()));
                    rep.SetMsgByName("SIGNRESULT", b64(sign(key.keyPair.getPrivate(), data)));
                    break;
                }
                case "COMPAREPASSWORD": {
                    Key key = authorized(req.GetMsgByName("USERCODE") != null ? byUserCode(req.GetMsgByName("USERCODE"))
                            : key(req.GetMsgByName("KEYSN")), req.GetMsgByName("AUTHORIZECODE"));
                    if ("deviceSN".equals(req.GetMsgByName("idtype")) && key.deviceSN != null
                            && !key.deviceSN.equals(req.GetMsgByName("devicesn"))) {
                        throw new Refused("设备未授权使用此密钥");
                    }
                    rep.SetMsgByName("KEYSTATUS", key.password.equals(req.GetMsgByName("PASSWORD")) ? "01" : "00");
                    break;
                }
                case "GETNETFILESIGNATURES":
                case "GETSIGNATUREBYSM2": {
                    boolean sm2 = option.equals("GETSIGNATUREBYSM2");
                    boolean byUser = !sm2 && req.GetMsgByName("USERCODE") != null;
                    Key key = authorized(byUser ? byUserCode(req.GetMsgByName("USERCODE"))
                            : key(req.GetMsgByName("VIRTUALKEYNUMBER")), req.GetMsgByName("AUTHORIZECODE"));
                    List<String> list = new ArrayList<>();
                    for (Stamp s : key.stamps) {
                        list.add(String.join(",", s.signSN, s.name, s.ext, String.valueOf(s.picture.length), s.date,
                                sm2 ? b64(s.seal) : tableEncoded(s.picture, byUser)));
                    }
                    rep.SetMsgByName("haveKey", byUser ? "0" : "1");
                    rep.SetMsgByName("USERINFO", key.keySN + "," + key.userName + "," + key.company);
                    rep.SetMsgByName("NETFILESIGNATURES", String.join(";", list));
                    break;
                }
                case "VERIFYGBSTAMP": {
                    String[] result = verifySeal(req.GetMsgByName("STAMPDATA"));
                    rep.SetMsgByName("CODE", result[0]);
                    rep.SetMsgByName("MESSAGE", result[1]);
                    break;
                }
                default:
                    throw new Refused("不支持的操作: " + option);
            }
        } catch (Exception e) {
            rep.MsgTextClear();
            String name = option != null && option.startsWith("GETCERT") ? "STATUS" : "ERROR";
            rep.SetMsgByName(name, e instanceof Refused ? e.getMessage() : "请求格式错误: " + e.getMessage());
        }
        return rep.MsgVariant();
    }

    private synchronized void json(HttpExchange ex, boolean sign) throws IOException {
        JSONObject out = new JSONObject();
        int code = HttpURLConnection.HTTP_OK;
        try {
            JSONObject in = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Key key = authorized(key(in.getString("keySN")), in.getString("authcode"));
            if (sign) {
                byte[] data = Base64.getMimeDecoder().decode(in.getString("dataInput"));
                out.put("signData", b64(sign(key.keyPair.getPrivate(), data)));
            } else {
                out.put("cert", b64(key.cert.getEncoded()));
            }
        } catch (Refused e) {
            code = HttpURLConnection.HTTP_FORBIDDEN;
            out.put("error", e.getMessage());
        } catch (Exception e) {
            code = HttpURLConnection.HTTP_BAD_REQUEST;
            out.put("error", "请求格式错误: " + e.getMessage());
        }
        reply(ex, code, out.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Key key(String keySN) throws Refused {
        Key key = keySN == null ? null : keys.get(keySN);
        if (key == null) throw new Refused("密钥不存在: " + keySN);
        return key;
    }

    private Key byUserCode(String userCode) throws Refused {
        for (Key key : keys.values()) {
            if (key.userCode != null && key.userCode.equals(userCode)) return key;
        }
        throw new Refused("用户不存在: " + userCode);
    }

    private static Key authorized(Key key, String authorizeCode) throws Refused {
        if (authorizeCode != null && !authorizeCode.equals(key.authorizeCode)) throw new Refused("授权码错误");
        return key;
    }

    /**
     * A stamp picture for GETNETFILESIGNATURES: a fresh 65-character table, then the picture encoded
     * with it; asked by user code, 32 characters (MD5 of the picture) come first.
     */
    private String tableEncoded(byte[] picture, boolean byUser) throws GeneralSecurityException {
        List<Character> chars = new ArrayList<>();
        for (char c : BASE64_TABLE.toCharArray()) chars.add(c);
        Collections.shuffle(chars, random);
        StringBuilder table = new StringBuilder();
        for (char c : chars) table.append(c);
        String prefix = "";
        if (byUser) {
            prefix = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(picture)));
        }
        return prefix + table + encode(picture, table.toString());
    }

    /** Base64 written with another table: each standard base64 character replaced by the one at its index. */
    private static String encode(byte[] data, String table) {
        StringBuilder sb = new StringBuilder();
        for (char c : b64(data).toCharArray()) sb.append(table.charAt(BASE64_TABLE.indexOf(c)));
        return sb.toString();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] pkcs12(Key key) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        ks.load(null, null);
        char[] password = key.pfxPassword.toCharArray();
        ks.setKeyEntry(key.keySN, key.keyPair.getPrivate(), password, new Certificate[]{key.cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password);
        return out.toByteArray();
    }

    /**
     * GB/T 38540 seal: SES_Seal { SES_SealInfo { header {"ES", version 4, vid}, esID, property {type,
     * name, certListType, certList, createDate, validStart, validEnd}, picture {type, data, width,
     * height} }, signInfo { maker cert, SM3withSM2 OID, signature over SES_SealInfo } }.
     */
    private byte[] makeSeal(Key key, Stamp s) throws Exception {
        long now = System.currentTimeMillis();
        DERSequence sealInfo = seq(
                seq(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("signserver")),
                new DERIA5String(s.signSN),
                seq(new ASN1Integer(1), new DERUTF8String(s.name), new ASN1Integer(1),
                        seq(new DEROctetString(key.cert.getEncoded())), new DERGeneralizedTime(new Date(now)),
                        new DERGeneralizedTime(new Date(now - DAY)), new DERGeneralizedTime(new Date(now + 365 * DAY))),
                seq(new DERIA5String(s.ext.replace(".", "").toUpperCase()), new DEROctetString(s.picture),
                        new ASN1Integer(40), new ASN1Integer(40)));
        return seq(sealInfo, seq(new DEROctetString(makerCert.getEncoded()), GMObjectIdentifiers.sm2sign_with_sm3,
                new DERBitString(sign(maker.getPrivate(), sealInfo.getEncoded(ASN1Encoding.DER))))).getEncoded();
    }

    /** VERIFYGBSTAMP: {code, message} for a base64 seal: 0 valid, 1 unreadable, 2 not signed by this server, 3 out of date. */
    private String[] verifySeal(String stampBase64) {
        try {
            ASN1Sequence seal = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(stampBase64));
            ASN1Sequence sealInfo = ASN1Sequence.getInstance(seal.getObjectAt(0));
            ASN1Sequence signInfo = ASN1Sequence.getInstance(seal.getObjectAt(1));
            ASN1Sequence property = ASN1Sequence.getInstance(sealInfo.getObjectAt(2));
            byte[] cert = ASN1OctetString.getInstance(signInfo.getObjectAt(0)).getOctets();
            byte[] signature = DERBitString.getInstance(signInfo.getObjectAt(2)).getOctets();
            if (!Arrays.equals(cert, makerCert.getEncoded())
                    || !verify(makerCert.getPublicKey(), sealInfo.getEncoded(ASN1Encoding.DER), signature)) {
                return new String[]{"2", "印章签名无效"};
            }
            Date now = new Date();
            if (now.before(ASN1GeneralizedTime.getInstance(property.getObjectAt(5)).getDate())
                    || now.after(ASN1GeneralizedTime.getInstance(property.getObjectAt(6)).getDate())) {
                return new String[]{"3", "印章不在有效期内"};
            }
            return new String[]{"0", "印章有效"};
        } catch (Exception e) {
            return new String[]{"1", "印章数据无法解析"};
        }
    }

    private static DERSequence seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate selfSigned(KeyPair keyPair, String user, String company) throws Exception {
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, user).addRDN(BCStyle.O, company).build();
        long now = System.currentTimeMillis();
        // Each key's certificate is self-signed and uses the creation time in milliseconds as its
        // serial number. It is valid from one day before creation until 3650 days after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - DAY), new Date(now + 3650 * DAY), name, keyPair.getPublic());
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(keyPair.getPrivate())));
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }
}
