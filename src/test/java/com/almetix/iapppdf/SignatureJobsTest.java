package com.almetix.iapppdf;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.almetix.iapppdf.listener.*;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.uniplugin_iapppdf.*;
import com.sydanor.pdf.core.*;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;

import signserver.SignatureStandInServer;

/** PLAN jobs 11, 14: signatures and seals checked, made, deleted; forms; taps. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest implements OnClickSignatureListener, OnViewTouchShowAnnotListener {
	static final String TEXT = "BT (apple) Tj ET";
	record Signer(PrivateKey k, X509CertificateHolder c, String alg) {}
	static Signer alice, bai;
	final List<String> got = new ArrayList<>();
	IAppPDFView viewer;
	SPView pages;

	@BeforeClass
	public static void keys() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		alice = signer("Alice", "RSA", "SHA256withRSA");
		bai = signer("Bai", "EC", "SM3withSM2");
	}

	static Signer signer(String cn, String type, String alg) throws Exception {
		var g = KeyPairGenerator.getInstance(type, "BC");
		if (type.equals("EC")) g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair k = g.generateKeyPair();
		var n = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn);
		return new Signer(k.getPrivate(), new JcaX509v3CertificateBuilder(n, java.math.BigInteger.ONE, new Date(0), new Date(4L << 40),
				n, k.getPublic()).build(new JcaContentSignerBuilder(alg).build(k.getPrivate())), alg);
	}

	static COSDictionary annot(PDPage p, String type, int x, int y) throws IOException {
		COSDictionary d = new COSDictionary();
		d.setName(COSName.SUBTYPE, type);
		d.setItem(COSName.RECT, new PDRectangle(x, y, 60, 60).getCOSArray());
		p.getAnnotations().add(PDAnnotation.createAnnotation(d));
		return d;
	}

	/** 2 pages: annotations, fields f0..f3, f4.. signed by signers (/ISP K1..), seals. */
	static File pdf(boolean seals, boolean tamper, Signer... signers) throws Exception {
		var doc = new PDDocument();
		for (int i = 0; i < 2; i++) {
			doc.addPage(new PDPage());
			doc.getPage(i).setContents(new PDStream(doc, new ByteArrayInputStream(TEXT.getBytes())));
		}
		PDPage p0 = doc.getPage(0);
		for (String k : new String[]{"Text", "Sound", "FreeText"}) annot(p0, k, 60 * k.length(), 700);
		var form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		COSDictionary ap = new COSDictionary(), n = new COSDictionary();
		n.setItem("Yes", new COSStream());
		n.setItem(COSName.Off, new COSStream());
		ap.setItem(COSName.N, n);
		var combo = new PDComboBox(form);
		combo.setOptions(List.of("red", "green"));
		PDTerminalField[] fs = {new PDTextField(form), combo, new PDRadioButton(form), new PDCheckBox(form),
				new PDSignatureField(form), new PDSignatureField(form)};
		for (int i = 0; i < 4 + signers.length; i++) {
			fs[i].getCOSObject().setString("ISP", base64(("SignatureKeySN:K" + (i - 3)).getBytes()));
			fs[i].setPartialName("f" + i);
			var w = fs[i].getWidgets().get(0);
			w.setRectangle(new PDRectangle(100 + 80 * i, 600, 70, 30));
			p0.getAnnotations().add(w);
			form.getFields().add(fs[i]);
			if (i == 2 || i == 3) w.getCOSObject().setItem(COSName.AP, ap);
		}
		if (seals) {
			String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SM3").digest((TEXT + TEXT).getBytes()));
			var b64 = new KGBase64();
			b64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
			var sg = Signature.getInstance(alice.alg);
			sg.initSign(alice.k);
			sg.update(hash.getBytes());
			String[] v = {base64(alice.c.getEncoded()), base64(sg.sign())};
			for (int i = 0; i < 2; i++) {
				var d = annot(doc.getPage(i), "GoldGrid:AddSeal", 100, 450);
				d.setItem("KGBaseInfo", new COSString(b64.encode(("UserName=Seal Co\nHash=" + hash).getBytes(UTF_16LE)).getBytes()));
				d.setItem("KGCert", new COSString(v[0].getBytes(UTF_16LE)));
				d.setItem("KGSignMsg", new COSString(v[1].getBytes(UTF_16LE)));
			}
		}
		var out = new ByteArrayOutputStream();
		doc.save(out);
		for (int i = 0; i < signers.length; i++) {
			Signer s = signers[i];
			doc = PDDocument.load(out.toByteArray());
			var sig = new PDSignature();
			sig.setSubFilter(COSName.getPDFName(s == bai ? "GM.sm2seal" : "adbe.pkcs7.detached"));
			var f = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("f" + (4 + i));
			f.getCOSObject().setItem(COSName.V, sig);
			for (COSObject o : doc.getDocument().getObjects())
				if (o.getObject() instanceof COSUpdateInfo) ((COSUpdateInfo) o.getObject()).setNeedToBeUpdated(true);
			doc.addSignature(sig, content -> {
				try {
					var gen = new CMSSignedDataGenerator();
					gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(s.alg, s.k, s.c));
					gen.addCertificate(s.c);
					return gen.generate(new CMSProcessableByteArray(content.readAllBytes())).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			f.getWidgets().get(0).setRectangle(new PDRectangle(420 + 80 * i, 600, 70, 30));
			out.reset();
			doc.saveIncremental(out);
		}
		File file = File.createTempFile("sig", ".pdf");
		String bytes = out.toString(ISO_8859_1);
		Files.writeString(file.toPath(), tamper ? bytes.replace("apple", "appla") : bytes, ISO_8859_1);
		return file;
	}

	static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** DocumentActivity on f, signature button: the dialog's rows or the toast. */
	static String button(File f) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
		Robolectric.buildActivity(DocumentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get()
				.findViewById(R.id.tv_signature).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
		String rows = "";
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_signature);
		for (int i = 0; i < lv.getCount(); i++)
			for (int id : new int[]{R.id.sign_user, R.id.sign_state}) rows += ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText() + " ";
		return rows;
	}

	@Test
	public void signatureButtonChecksRsaGmAndSeals() throws Exception {
		assertEquals("Seal Co 签章有效 Alice 签章有效 Bai 签章有效 ", button(pdf(true, false, alice, bai)));
		assertEquals("Seal Co 签章无效 Alice 签章无效 Bai 签章无效 ", button(pdf(true, true, alice, bai)));
		assertEquals("文档中没有印章。", button(pdf(false, false)));
	}

	public void onClickSignature(SPAnnotation a) { got.add("signature " + a.getAssociatedField().getName()); }
	public void onClickOFDSignature(KgOfdSignature s) { }
	public void onTouchTextAnnot(Annotation a) { got.add("text"); }
	public void onTouchSoundAnnot(Annotation a) { got.add("sound"); }
	public void onTouchFreeTextAnnot(Annotation a) { got.add("free text"); }

	SPAnnotation find(String name) {
		for (SPAnnotation a = viewer.getDocument().getPages().getPage(0).loadAnnotation(); a != null; a = a.getNext()) {
			SPField f = a.getAssociatedField();
			if ((f != null ? f.getName() : a.getSubtype()).equals(name)) return a;
		}
		return null;
	}

	String value(String field) {
		return find(field).getAssociatedField().getValue();
	}

	void tap(String name) {
		SPRect r = find(name).getRect();
		float[] pt = {r.llx + 5, r.lly + 5};
		pages.coordinateUserToView(0, pt);
		long t = SystemClock.uptimeMillis();
		for (int e = 0; e < 2; e++)
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, e, pt[0] - pages.getScrollX(), pt[1] - pages.getScrollY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	View last() {
		ViewGroup root = (ViewGroup) viewer.getChildAt(0);
		return root.getChildAt(root.getChildCount() - 1);
	}

	void await(Runnable call) throws Exception {
		int n = got.size();
		call.run();
		waitFor(() -> got.size() > n);
	}

	@Test
	public void viewerSignsTapsFillsVerifiesDeletes() throws Exception {
		var host = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new IAppPDFView(host);
		host.setContentView(viewer);
		assertEquals(0, viewer.openDocument(pdf(false, false, alice).getPath()));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		pages = (SPView) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
		viewer.setOnVerifySignatureCompleteListener((ok, info, code) -> got.add(code + " " + ok + " " + info));
		viewer.setOnDeleteSignatureCompleteListener(code -> got.add("" + code));
		viewer.setOnFieldTouchListener((field, pt) -> got.add(field.getFieldName()));
		viewer.setOnClickSignatureListener(this);
		viewer.setOnViewTouchShowAnnotListener(this);
		viewer.onExecuteSignResult(1001, 0, new Intent().putExtra("KeyFile", "pdfsign.pfx").putExtra("KeyPwd", "123456").putExtra("SignResult", "pdfsign")
				.putExtra("SignRect", new float[]{300, 100, 450, 160}));
		for (String name : new String[]{"Signature2", "Text", "Sound", "FreeText"}) tap(name);
		assertEquals(List.of("signature Signature2", "Signature2", "text", "sound", "free text"), got);
		viewer.setFormFillEnabled(true);
		tap("f0");
		ViewGroup edit = (ViewGroup) last();
		((EditText) edit.getChildAt(0)).setText("hello");
		edit.getChildAt(1).performClick();
		tap("f1");
		((ListView) last()).performItemClick(null, 1, 1);
		tap("f2");
		tap("f3");
		assertEquals(List.of("hello", "green", "Yes", "Yes"), List.of(value("f0"), value("f1"), value("f2"), value("f3")));
		got.clear();
		for (String name : new String[]{null, "Text", "Signature2"}) await(() -> viewer.doVerifySignature(find(name)));
		assertEquals(List.of("3005 false null", "3006 false null"), got.subList(0, 2));
		assertTrue(got.get(2).startsWith("0 true 颁发者：pdfsign"));
		got.clear();
		var server = new SignatureStandInServer(0);
		server.addKey("K1", "u", "n", "c", "1", "p");
		server.start();
		var nets = host.getSystemService(ConnectivityManager.class).getAllNetworkInfo();
		for (NetworkInfo i : nets) shadowOf(i).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		for (String k : new String[]{"K1 1", "K2 1", "K1 0", "K1 1"}) {
			await(() -> viewer.doDeleteSignature(k.substring(0, 2), k.substring(3), server.getAddress(), find("f4")));
			for (NetworkInfo i : nets) shadowOf(i).setConnectionStatus(NetworkInfo.State.CONNECTED);
		}
		server.stop();
		assertEquals(List.of("3012", "3011", "3013", "0"), got);
		assertEquals(1, viewer.getDocument().getFields().getSignatureCount());
	}
}
