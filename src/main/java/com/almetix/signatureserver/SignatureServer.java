/*
 * Sends requests to a signature server and turns its replies into certificates, passwords checks,
 * seal lists and signed data. Most public methods build an iMsgServer message of named fields,
 * POST its bytes, read the whole reply with readStream, load it back into the same iMsgServer
 * object and read named fields from it. ofdServerSign and ofdServerGetCer use JSON bodies instead.
 * Every request method first resets the shared static errorType/errorMsg pair and sets it on
 * failure, so callers read getErrorType and getErrorMsg right after a call. Reply strings are
 * split into records by analyze or OFDAnalyze, and decode performs a Base64-style decode over a
 * caller-supplied alphabet.
 */
package com.almetix.signatureserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Integer;

public class SignatureServer {
	public static final String TAG = "SignatureServer";
	
	/**
	 * Values stored in errorType by a failed call; -1, set by clearErrorMsg, means the latest call
	 * recorded no error.
	 */
	public static final int ERROR_SERVER_RUN_EXCEPTIONALLY = 100; // 服务器异常
	public static final int ERROR_SERVER_CONNECT_FAILED = 101; // 网络异常
	public static final int ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED = 102; // APP异常

	/**
	 * 获取错误信息
	 * @return
	 */
	public static String getErrorMsg() {
		// Set only together with ERROR_SERVER_RUN_EXCEPTIONALLY, and not by the JSON methods, so
		// connect and client failures leave it null.
		return errorMsg;
	}

	/**
	 * 获取错误类型
	 * @return
	 */
	public static int getErrorType() {
		return errorType;
	}
	
	/**
	 * 清空错误类型和错误信息
	 */
	private static void clearErrorMsg(){
		// Called at the start of each request method, so the error pair always describes only the
		// most recent call.
		errorType = -1;
		errorMsg = null;
	}
	
	/**
	 * Static and shared by all callers: a later call from any thread overwrites what an earlier
	 * call stored.
	 */
	private static int errorType = -1;
	private static String errorMsg = null;
	
	/**
	 * 判断手机网络是否连接
	 * @param context 上下文
	 * @return	是否连接
	 */
	public static boolean checkNetConnected(Context context) {
		// Returns true as soon as any listed network reports CONNECTED; a missing service, an
		// empty list or no connected entry all give false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		} else {
			NetworkInfo[] netWorkInfo = connectivityManager
					.getAllNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.length > 0) {
				for (int i = 0; i < netWorkInfo.length; i++) {
					if (netWorkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * 保存日志
	 * @param keySN
	 * @param serverAddress
	 * @param keyName
	 * @param signKeySN
	 * @param userName
	 * @return 是否保存成功
	 */
	public static boolean saveLog(String keySN, String serverAddress, String keyName, String signKeySN, String userName){
		// Succeeds only when the reply carries no iMsgServer error text; any failure leaves result
		// false and records the cause in the error pair.
		Log.d(TAG, "saveLog");
		boolean result = false;
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			// Each iMsgServer request repeats this sequence: open, POST with 10-second connect and
			// read timeouts, connect, write the serialized fields, close the output, then read the
			// reply.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			// Field names and values here are copied as the server expects them; the fixed codes
			// LOGTYPE and LOGSORT are sent unchanged on every call.
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "SAVELOG");
			MsgObj.SetMsgByName("LOGTYPE", "00");
			MsgObj.SetMsgByName("LOGSORT", "23");
			MsgObj.SetMsgByName("KEYSN", keySN);
			MsgObj.SetMsgByName("KEYNAME", keyName);
			MsgObj.SetMsgByName("KEYHOLDER", userName);
			MsgObj.SetMsgByName("SIGNSN", signKeySN);
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			Log.d(TAG, "saveLog() Data transfer start!");
			// Fetching the input stream completes the exchange; an HTTP error status makes it
			// throw an IOException, which reaches the generic catch below.
			InputStream is = con.getInputStream();
			// The request fields must be cleared before the reply is loaded, otherwise reply
			// lookups could return values that were sent rather than received.
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(readStream(is));
			Log.d(TAG, "saveLog() Data transfer complete!");
			result = MsgObj.MsgError().equals("");
			if (!result) {
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Writes the string as UTF-8 to a fixed file in external storage, replacing earlier content;
	 * failures are only printed.
	 */
	private static void writeStringToTxt(String testStr) {
		try {
			FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/testSignInfo.txt");
			out.write(testStr.getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取设备的ANDROID_ID
	 * @param context
	 * @return
	 */
	private static String getIMEI(Context context) {
		// Returns Settings.Secure.ANDROID_ID, which verifyPassword sends as the device serial.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d(TAG, "androidId = "+androidId);
	    return androidId;
	}
	/**
	 * 根据Key的序列号获取PfxInfo
	 * @param signKeySN Key的序列号
	 * @param serverAddress 服务器地址
	 * @return PfxInfo
	 */
	public static PfxInfo getCertByKeySN(String signKeySN, String serverAddress) {
		// Always returns a PfxInfo object; on any failure its cert and password stay unset, so
		// callers must check the error pair or the fields.
		PfxInfo pfxInfo = new PfxInfo();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		// 连接服务器
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "GETCERTBYKEYSN");
			MsgObj.SetMsgByName("KEYSN", signKeySN);	
			MsgObj.SetMsgByName("LOCALE", "zh_CN");
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			//从服务器获取到证书内容
			byte[] datas = readStream(is);
			//清空上次的变量与错误
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			//将从服务器收到的数据重新设置到系统，之后就可以按照操作令牌的方式使用已经设置的数据了
			MsgObj.MsgVariant(datas);
			Log.d("tbz","error = "+MsgObj.MsgError());
			// Any STATUS other than exactly "OK", including a missing one, is treated as a server
			// error and stored as errorMsg.
			String status = MsgObj.GetMsgByName("STATUS");
			System.out.println("====status: "+status);
			if ("OK".equals(status)) {
				String certContext = MsgObj.GetMsgByName("CERTCONTEXT");
				// CERTCONTEXT holds two parts joined by "@;@", for example "AAA@;@BBB" gives cert
				// text "AAA" and password text "BBB"; a missing second part throws and is recorded
				// as a client exception.
				String[] certSplit = certContext.split("@;@");
				// Both parts go through decode with the same custom alphabet; the password bytes
				// are then read back as UTF-8. Both are decoded before either setter runs, so a
				// failure leaves both fields unset.
				byte[] cert = decode(certSplit[0], "UTF-8", "ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+");
				String password = new String(decode(certSplit[1], "UTF-8", "ZBCDEFGHIJKLMNOPQRSTUVWXYAzbcdefghijklmnopqrstuvwxya9123456780=/+"), "UTF-8");
				pfxInfo.setCert(cert);
				pfxInfo.setPassword(password);
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = status;
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		return pfxInfo;
	}
	/**
	 * 用KeySN获得签名证书
	 * @param signKeySN 签名Key的序列号
	 * @return 签名证书
	 */
	public static byte[] getCertificate(String signKeySN, String serverAddress) {
		// Returns null on every failure path; the reply's CERTIFICATE field is standard Base64
		// text.
		byte[] cert = null;
		String certAsString = null;
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		// 连接服务器
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "GETCERTIFICATE");
			MsgObj.SetMsgByName("KEYSN", signKeySN);
			MsgObj.SetMsgByName("LOCALE", "zh_CN");
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			//从服务器获取到证书内容
			byte[] datas = readStream(is);
			//清空上次的变量与错误
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			//将从服务器收到的数据重新设置到系统，之后就可以按照操作令牌的方式使用已经设置的数据了
			MsgObj.MsgVariant(datas);
			Log.d("tbz","error = "+MsgObj.MsgError());
			String status = MsgObj.GetMsgByName("STATUS");
			if ("OK".equals(status)) {
				Log.i(TAG, "====getCertificate status ok");
				certAsString = MsgObj.GetMsgByName("CERTIFICATE");
				Log.i(TAG, "====getCertificate cert:"+certAsString);
				// Base64.DEFAULT accepts line breaks in the text; invalid Base64 throws
				// IllegalArgumentException, which the generic catch records.
				cert = android.util.Base64.decode(certAsString, android.util.Base64.DEFAULT);	
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = status;
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		return cert;
	}
	
	/**
	 * 上传签名信息，返回CertificateInfo
	 * @param serverAddress
	 * @param authorizeCode
	 * @param certText
	 * @return CertificateInfo 服务器返回信息
	 */
	public static CertificateInfo downloadCertInfo(String signKeySN, String serverAddress, String authorizeCode, String certText){
		Log.d(TAG, "downloadCertInfo");
		// Returns a filled CertificateInfo only on success and null otherwise, unlike
		// getCertByKeySN, which always returns an object.
		CertificateInfo certInfo = new CertificateInfo();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "SIGNCONTEXT");
			MsgObj.SetMsgByName("KEYSN", signKeySN);
			MsgObj.SetMsgByName("CERTTEXT", certText);
			// AUTHORIZECODE is sent only when given, so a null code leaves the field out of the
			// request.
			if(authorizeCode!=null)
				MsgObj.SetMsgByName("AUTHORIZECODE", authorizeCode);
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			byte[] datas = readStream(is);
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(datas);
			
			Log.d(TAG, "downloadCertInfo server return packData");
			// Success is decided by the absence of iMsgServer error text alone; CERTCONTEXT and
			// SIGNRESULT are copied even if the server left them empty.
			if(MsgObj.MsgError().equals("")) {
				certInfo.setCertContext(MsgObj.GetMsgByName("CERTCONTEXT"));
				certInfo.setSignResult(MsgObj.GetMsgByName("SIGNRESULT"));
				Log.d(TAG, "downloadCertInfo success");
				return certInfo;
			}else{
				Log.d(TAG, "downloadCertInfo error");
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "downloadCertInfo end");
		return null;
	}
	
	public static CertificateInfo sign(String signKeySN, String serverAddress, String userName, byte[] certData) {
		Log.d(TAG, "sign");
		// Sends the same SIGNCONTEXT option as downloadCertInfo but Base64-encodes raw certificate
		// bytes itself and sends userName as SIGNSN.
		CertificateInfo certInfo = new CertificateInfo();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "SIGNCONTEXT");
			MsgObj.SetMsgByName("SIGNSN", userName);
			MsgObj.SetMsgByName("KEYSN", signKeySN);
			
			// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the field
			// value.
			String certText = android.util.Base64.encodeToString(certData, android.util.Base64.NO_WRAP);
			Log.i(TAG, "====sign base64 encode no_wrap");
			MsgObj.SetMsgByName("CERTTEXT", certText);
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			byte[] datas = readStream(is);
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(datas);
			
			Log.d(TAG, "sign server return packData");
			if(MsgObj.MsgError().equals("")) {
				String certContext = MsgObj.GetMsgByName("CERTCONTEXT");
				certInfo.setCertContext(certContext);
				Log.i(TAG, "====sign cert:"+MsgObj.GetMsgByName("CERTCONTEXT"));
				certInfo.setSignResult(MsgObj.GetMsgByName("SIGNRESULT"));
				Log.d(TAG, "sign success");
				return certInfo;
			}else{
				Log.d(TAG, "sign error");
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "downloadCertInfo end");
		return null;
	}
	public static boolean verifyPassword(String signKeySN, String password, String serverAddress) {
		// The public overloads all go through the private verifyPassword, differing only in the
		// identifier kind, authorization code and device check.
		return verifyPassword(signKeySN, password, serverAddress, null, false, TYPE_KEYSN);
	}
	
	public static boolean verifyPasswordAndDeviceSN(Context context, String signKeySN, String password, String serverAddress) {
		// Stores the application context, not the caller's, so the static field does not keep an
		// Activity alive; this is the only entry that enables the device check, so mContext is
		// always set before getIMEI reads it.
		mContext = context.getApplicationContext();
		return verifyPassword(signKeySN, password, serverAddress, null, true, TYPE_KEYSN);
	}
	
	/**
	 * Written only by verifyPasswordAndDeviceSN and read only when isVerifyDeviceSN is true.
	 */
	private static Context mContext;
	
	/**
	 * Selects which request field carries the identifier; any other value sends no identifier at
	 * all.
	 */
	private final static int TYPE_USERCODE = 0;
	
	private final static int TYPE_KEYSN = 1;
	
	public static boolean verifyPasswordWithUserCode(String userCode, String password, String serverAddress) {
		return verifyPassword(userCode, password, serverAddress, null, false, TYPE_USERCODE);
	}
	public static boolean verifyPasswordWithAuthorizeCode(String signKeySN, String password, String serverAddress, String authorizeCode) {
		return verifyPassword(signKeySN, password, serverAddress, authorizeCode, false, TYPE_KEYSN);
	}
	/**
	 * Returns true only when the reply has no error text and KEYSTATUS is exactly "01". A clean
	 * reply with another status returns false with errorType still -1, which lets callers tell a
	 * rejected password from a failed request.
	 */
	private static boolean verifyPassword(String signKeySN, String password, String serverAddress, String authorizeCode, boolean isVerifyDeviceSN, int type) {
		Log.d(TAG, "verifyPassword");
		boolean result = false;
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "COMPAREPASSWORD");
			if(type==TYPE_KEYSN){
				MsgObj.SetMsgByName("KEYSN", signKeySN);
			}else if(type==TYPE_USERCODE){
				MsgObj.SetMsgByName("USERCODE", signKeySN);
			}
			MsgObj.SetMsgByName("PASSWORD", password);
			if(authorizeCode!=null)
				MsgObj.SetMsgByName("AUTHORIZECODE", authorizeCode);
			// Adds the ANDROID_ID as devicesn, with idtype naming it a device serial, so the
			// server can also check the device.
			if(isVerifyDeviceSN){
				String phoneIMEI = getIMEI(mContext);
				MsgObj.SetMsgByName("devicesn", phoneIMEI);
				MsgObj.SetMsgByName("idtype", "deviceSN");
			}
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			Log.d(TAG, "Data transfer start!");
			InputStream is = con.getInputStream();
			Log.d(TAG, "Data transfer complete!");
			byte[] datas = readStream(is);
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(datas);
			if(MsgObj.MsgError().equals("")) {
				if ("01".equals(MsgObj.GetMsgByName("KEYSTATUS"))){
					result = true;
				}
			}else{
				Log.d(TAG, "verifyPassword error！");
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			e.printStackTrace();
		}
		return result;
	}
	public static List<SignatureInfo> loadStamp(String signKeySN, String serverAddress) {
		return loadStamp(signKeySN, serverAddress, null, TYPE_KEYSN);
	}
	public static List<SignatureInfo> loadStampWithUserCode(String userCode, String serverAddress) {
		return loadStamp(userCode, serverAddress, null, TYPE_USERCODE);
	}
	public static List<SignatureInfo> loadStampWithAuthorizeCode(String signKeySN, String serverAddress, String authorizeCode) {
		return loadStamp(signKeySN, serverAddress, authorizeCode, TYPE_KEYSN);
	}
	/**
	 * Returns a list in every case: empty on failure or when the reply has no USERINFO, otherwise
	 * one SignatureInfo for each record.
	 */
	private static List<SignatureInfo> loadStamp(String signKeySN, String serverAddress, String authorizeCode, int type) {
		Log.d(TAG, "loadStamp");
		List<SignatureInfo> signList = new ArrayList<SignatureInfo>();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
			if(type==TYPE_KEYSN){
				// This option expects the key serial under VIRTUALKEYNUMBER rather than KEYSN.
				MsgObj.SetMsgByName("VIRTUALKEYNUMBER", signKeySN);
			}else if(type==TYPE_USERCODE){
				MsgObj.SetMsgByName("USERCODE", signKeySN);
			}
			if(authorizeCode!=null)
				MsgObj.SetMsgByName("AUTHORIZECODE", authorizeCode);
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			byte[] datas = readStream(is);
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(datas);
			
			Log.d(TAG, "loadStamp server return packData");
			if(MsgObj.MsgError().equals("")) {
				String haveKey = MsgObj.GetMsgByName("haveKey");
				String userInfo = MsgObj.GetMsgByName("USERINFO");
				Log.d(TAG, "userinfo = "+userInfo);
				// Records are parsed only when USERINFO is present, because analyze copies the key
				// serial, user name and company from it.
				if((!(TextUtils.isEmpty(userInfo)))) {
					String netFileSignatures = MsgObj.GetMsgByName("NETFILESIGNATURES");
					if(!(TextUtils.isEmpty(netFileSignatures))){
						// Records are separated by ";"; String.split drops trailing empty records,
						// for example "a;b;" gives two.
						String[] netFileSignatureSplit = netFileSignatures.split(";");
						for (String signData : netFileSignatureSplit) {
							// An exception thrown while analysing a record ends the loop; the
							// entries added so far are still returned and errorType is set to the
							// client-exception code.
							signList.add(analyze(signData, haveKey, userInfo));    
						}
					}
				}
				Log.d(TAG, "loadStamp getStamp success");
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "loadStamp 111");
		return signList;
	}
	
	/**
	 * 获取OFD的签名信息
	 * @param signKeySN 签名Key的序列号
	 * @param serverAddress 签名服务器地址
	 * @param  type 类型，1为签名Key的序列号
	 * @return
	 */
	public static List<SignatureInfo> loadOFDStamp(String signKeySN, String serverAddress, int type) {
		Log.d(TAG, "loadOFDStamp");
		// Only type TYPE_KEYSN sends an identifier; any other value sends the option alone.
		List<SignatureInfo> signList = new ArrayList<SignatureInfo>();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "GETSIGNATUREBYSM2");
			if(type==TYPE_KEYSN){
				MsgObj.SetMsgByName("VIRTUALKEYNUMBER", signKeySN);
			}
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			byte[] datas = readStream(is);
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			MsgObj.MsgVariant(datas);
			
			Log.d(TAG, "loadStamp server return packData");
			if(MsgObj.MsgError().equals("")) {
				String haveKey = MsgObj.GetMsgByName("haveKey");
				String userInfo = MsgObj.GetMsgByName("USERINFO");
				Log.d(TAG, "userinfo = "+userInfo);
				if((!(TextUtils.isEmpty(userInfo)))) {
					String netFileSignatures = MsgObj.GetMsgByName("NETFILESIGNATURES");
					Log.i(TAG, "====signInfo:"+netFileSignatures);
					if(!(TextUtils.isEmpty(netFileSignatures))){
						String[] netFileSignatureSplit = netFileSignatures.split(";");
						Log.i(TAG, "====signdata size:"+netFileSignatureSplit.length);
						for (String signData : netFileSignatureSplit) {
							// Same record loop as loadStamp, but each record is parsed as an ASN.1
							// seal by OFDAnalyze instead of a custom-alphabet string.
							signList.add(OFDAnalyze(signData, haveKey, userInfo));    
						}
					}
				}
				Log.d(TAG, "loadStamp getStamp success");
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
				errorMsg = MsgObj.getError();
			}
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.v(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "loadStamp 111");
		return signList;
	}
	
	/**
	 * 检查印章状态
	 * @param serverAddress 服务器地址
	 * @param stampBase64 印章内容Base64字符(读取印章文件内容并Base64编码后的字符串)
	 * @return返回状态码、信息
	 */
	public static Map<String, Object> checkGBSealStats(String serverAddress, String stampBase64) {
		Log.d(TAG, "checkGBSealStats");
		// The map gets "code" and "message" only when a reply was read; it stays empty on failure.
		// The reply's error text is not checked here, so errorType is never set to the
		// server-error code.
		Map<String, Object> reqMap = new HashMap<String, Object>();
		iMsgServer MsgObj = new iMsgServer();
		clearErrorMsg();
		try{
			URL url = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			OutputStream os = con.getOutputStream();
			MsgObj.SetMsgByName("DBSTEP", new String("DBSTEP".getBytes(), "UTF-8"));
			MsgObj.SetMsgByName("OPTION", "VERIFYGBSTAMP");
			MsgObj.SetMsgByName("STAMPDATA", stampBase64);
			byte[] btSend = MsgObj.MsgVariant();
			os.write(btSend);
			os.flush();
			os.close();
			InputStream is = con.getInputStream();
			//从服务器获取到返回内容
			byte[] datas = readStream(is);
			//清空上次的变量与错误
			MsgObj.MsgTextClear();
			MsgObj.MsgErrorClear();
			//将从服务器收到的数据重新设置到系统，之后就可以按照操作令牌的方式使用已经设置的数据了
			MsgObj.MsgVariant(datas);
			Log.d("tbz","error = "+MsgObj.MsgError());
			// Either value may be null if the server omitted the field; both are stored as they
			// come.
			String code = MsgObj.GetMsgByName("CODE");
			String message = MsgObj.GetMsgByName("MESSAGE");
			Log.i(TAG, "checkGBSealStats code:"+code+",message:"+message);
			reqMap.put("code", code);
			reqMap.put("message", message);
		}catch(ConnectException connectE) {
			errorType = ERROR_SERVER_CONNECT_FAILED;
			Log.e(TAG, "ex = "+connectE.getMessage());
		}catch(Exception e){
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
			Log.e(TAG, "ex = "+e.getMessage());
			e.printStackTrace();
		}
		Log.d(TAG, "checkGBSealStats fun() end");
		return reqMap;
	}
	
	/**
	 * Uses a JSON request and reply instead of iMsgServer and sets no timeouts, so the platform
	 * defaults apply. Returns the reply's signData string or null.
	 */
	public static String ofdServerSign(String serverAddress, String signKeySN, String authorizeCode, byte[] inData) {
		String result = null;
		clearErrorMsg();
		try {
			URL httpUrl = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) httpUrl
					.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true); // 允许输出流
			con.setDoInput(true); // 允许输入流
			con.setRequestProperty("Content-Type", "application/json");
			con.connect();
			JSONObject reqContent = new JSONObject();
			// DEFAULT output contains line breaks, which JSONObject escapes inside the string
			// value.
			reqContent.put("dataInput", android.util.Base64.encodeToString(inData, android.util.Base64.DEFAULT));
			reqContent.put("authcode", authorizeCode);
			reqContent.put("keySN", signKeySN);
			DataOutputStream os = new DataOutputStream(con.getOutputStream());
			// writeBytes writes only the low eight bits of each char, so the body arrives intact
			// only for ASCII content such as the Base64 data.
			os.writeBytes(reqContent.toString());
			os.flush();
			os.close();
			// Any status other than 200 is recorded as a server error without a message, and
			// result stays null.
			if (HttpURLConnection.HTTP_OK == con.getResponseCode())
			{
				StringBuffer sb = new StringBuffer();
				String readLine = new String();
				BufferedReader responseReader = new BufferedReader(
						new InputStreamReader(con.getInputStream(), "UTF-8"));
				// Lines are rejoined with "\n", which keeps the text valid JSON for the parser.
				while ((readLine = responseReader.readLine()) != null) {
					sb.append(readLine).append("\n");
				}
				responseReader.close();
				System.out.println(sb.toString());
				JSONObject reqJson = new JSONObject(sb.toString());
				// A missing signData key throws JSONException and is recorded as a client
				// exception.
				result = (String) reqJson.get("signData");
				System.out.println("====signData: "+result);
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			errorType = ERROR_SERVER_CONNECT_FAILED;
		} catch (ProtocolException e1) {
			e1.printStackTrace();
			errorType = ERROR_SERVER_CONNECT_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		} catch (JSONException e) {
			e.printStackTrace();
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		}
		return result;
	}
	
	/**
	 * Same JSON exchange as ofdServerSign without the data field; returns the reply's cert string
	 * or null.
	 */
	public static String ofdServerGetCer(String serverAddress, String signKeySN, String authorizeCode) {
		String result = null;
		clearErrorMsg();
		try {
			URL httpUrl = new URL(serverAddress);
			HttpURLConnection con = (HttpURLConnection) httpUrl
					.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true); // 允许输出流
			con.setDoInput(true); // 允许输入流
			con.setRequestProperty("Content-Type", "application/json");
			con.connect();
			JSONObject reqContent = new JSONObject();
			reqContent.put("authcode", authorizeCode);
			reqContent.put("keySN", signKeySN);
			DataOutputStream os = new DataOutputStream(con.getOutputStream());
			os.writeBytes(reqContent.toString());
			os.flush();
			os.close();
			if (HttpURLConnection.HTTP_OK == con.getResponseCode())
			{
				StringBuffer sb = new StringBuffer();
				String readLine = new String();
				BufferedReader responseReader = new BufferedReader(
						new InputStreamReader(con.getInputStream(), "UTF-8"));
				while ((readLine = responseReader.readLine()) != null) {
					sb.append(readLine).append("\n");
				}
				responseReader.close();
				System.out.println(sb.toString());
				JSONObject reqJson = new JSONObject(sb.toString());
				result = (String) reqJson.get("cert");
				System.out.println("====cert: "+result);
			}else{
				errorType = ERROR_SERVER_RUN_EXCEPTIONALLY;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			errorType = ERROR_SERVER_CONNECT_FAILED;
		} catch (ProtocolException e1) {
			e1.printStackTrace();
			errorType = ERROR_SERVER_CONNECT_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		} catch (JSONException e) {
			e.printStackTrace();
			errorType = ERROR_SERVER_CLIENT_EXCEPTION_OCCURRED;
		}
		return result;
	}
	
	/**
	 * 从InputStream中读取信息，并将读取的信息封装到byte[]中。
	 * @param is	读取的目标InputStream
	 * @return	读取的信息
	 * @throws IOException	
	 */
	private static byte[] readStream(InputStream is) throws IOException {
		// Copies the stream in 1024-byte chunks until end of stream and closes it even when a read
		// throws, so callers must not reuse the stream.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readed = -1;
		try {
			while ((readed = is.read(buffer)) != -1) {
				baos.write(buffer, 0, readed);
			}
			is.read(buffer);
		} finally {
			is.close();
		}
		return baos.toByteArray();
	}

	/**
	 * Each record is comma-separated: field 0 is the signature serial, fields 1 and 2 are joined
	 * into the file name, and field 5 holds a 65-character alphabet followed by the encoded data.
	 * At least six fields are required, or indexing throws.
	 */
	private static SignatureInfo analyze(String signData, String haveKey, String userInfo) {
		SignatureInfo signinfo = new SignatureInfo();
		String stamp = null;
		String pubKeyStr = null;
		Log.d(TAG, "signData = "+signData);
		if(!(TextUtils.isEmpty(signData))) {
			String[] data = signData.split(",");
			signinfo.setSignSN(data[0]);
			signinfo.setFileName(data[1]+data[2]);
			// When haveKey is "1", the alphabet is the first 65 characters; otherwise the first 32
			// characters are skipped and the alphabet spans 32 to 97, with the data starting at
			// 97.
			if("1".equals(haveKey)){
				stamp = data[5].substring(0, 65);
				pubKeyStr =  data[5].substring(65);
			}else{
				stamp = data[5].substring(32, 97);
				pubKeyStr =  data[5].substring(97);
			}
		}
		/** 设置公钥信息*/
		byte[] pubkey = decode(pubKeyStr, "UTF-8", stamp);
		signinfo.setSignData(pubkey);
		// userInfo must have at least three comma-separated fields: key serial, user name and
		// company name.
		String[] tmp = userInfo.split(",");

		signinfo.setKeySN(tmp[0]);
		signinfo.setUserName(tmp[1]);
		signinfo.setCompName(tmp[2]);

		return signinfo;
	}
	
	/**
	 * Only haveKey "1" or "3" yields seal data; other values keep the serial and file name but
	 * leave signData and the seal bytes null.
	 */
	private static SignatureInfo OFDAnalyze(String signData, String haveKey, String userInfo) {
		SignatureInfo signinfo = new SignatureInfo();
		byte[] signDataBytes = null;
		byte[] odfSealData = null;
		if(!(TextUtils.isEmpty(signData))) {
			String[] data = signData.split(",");
			signinfo.setSignSN(data[0]);
			signinfo.setFileName(data[1]+data[2]);
			if("1".equals(haveKey) || "3".equals(haveKey)){
				// Field 5 is standard Base64 of a DER structure; the raw bytes are stored before
				// parsing, so they survive a parse failure.
				odfSealData = android.util.Base64.decode(data[5], android.util.Base64.DEFAULT);
				signinfo.setOFDSealData(odfSealData);
				ASN1InputStream asnInput = new ASN1InputStream(odfSealData);
				ASN1Sequence objSeq = null;
				try {
					// The path is outer SEQUENCE → element 0 (a SEQUENCE) → element 3 (a SEQUENCE)
					// → element 1 (an OCTET STRING), whose content becomes signData; element 0 of
					// the same inner sequence holds the INTEGER read as the seal version.
					objSeq = (ASN1Sequence)asnInput.readObject();
					objSeq = (ASN1Sequence)objSeq.getObjectAt(0);
					ASN1Sequence seqCert = (ASN1Sequence)objSeq.getObjectAt(3);
					signDataBytes = ((ASN1OctetString)seqCert.getObjectAt(1)).getOctets();
					ASN1Sequence sealInfoSeq = (ASN1Sequence)objSeq.getObjectAt(0);
					signinfo.setSealVersion(((ASN1Integer)sealInfoSeq.getObjectAt(1)).toString());
					asnInput.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		/** 设置公钥信息*/
		signinfo.setSignData(signDataBytes);
		// Like analyze, the user fields come from USERINFO and need at least three comma-separated
		// values.
		String[] tmp = userInfo.split(",");

		signinfo.setKeySN(tmp[0]);
		signinfo.setUserName(tmp[1]);
		signinfo.setCompName(tmp[2]);

		return signinfo;
	}

	/**
	 * Replaces a fixed file on external storage with the given bytes; write errors are only
	 * printed.
	 */
	private static void byteToFile(byte[] buf) {
		File file= new File("/sdcard/testCert.dat");
		if(file.exists()) {
			file.delete();
		}
		try {
            file.createNewFile();
            FileOutputStream fs = new FileOutputStream(file);
            fs.write(buf);
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * 按给定字符表做Base64式解码，字符表为空时使用标准Base64字符表
	 */
	private static byte[] decode(String encoded, String bytesEncoding, String alphabet) {
		// Reads four symbols per group and writes up to three bytes, like Base64 but with the
		// symbol order taken from alphabet.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bits = new byte[4];

		try
		{
			if ((alphabet == null) || ("".equalsIgnoreCase(alphabet)))
				alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
			
			byte[] encodedBytes = null;
			
			try
			{
				// Characters are converted to bytes first; alphabet.indexOf then receives each
				// byte widened to int, so non-ASCII bytes become negative and are never found.
				encodedBytes = encoded.getBytes(bytesEncoding);
			}
			catch (UnsupportedEncodingException ignored)
			{
			}

			for (int i = 0; i < encodedBytes.length; )
			{
				// i advances on every pass of this inner loop, so each group consumes exactly four
				// input positions, even past the end.
				for (int j = 0; j <= 3; i++)
				{
					// Positions past the end of the input read as 64, the same value as the
					// alphabet's 65th character, which ends output for the group.
					if (i >= encodedBytes.length)
						bits[j] = 64;
					else
					{
						int index = alphabet.indexOf(encodedBytes[i]);

						// Characters not in the alphabet become 65; this contributes 1 to the
						// first output byte's low bits and does not stop the group.
						if (index < 0)
							index = 65;

						bits[j] = (byte) index;
					}
					j++;
				}

				// With the standard alphabet, "TWE=" gives 19, 22, 4, 64: the first byte is
				// (19<<2)+(22>>4)=77 ('M'), the second is ((22&15)<<4)+(4>>2)=97 ('a'), and 64 in
				// the last slot stops output, yielding "Ma".
				int octet = (bits[0] & 0x3F) << 2;

				octet += ((bits[1] & 0x30) >> 4);
				out.write((byte) octet);
				// A 64 in the third slot suppresses both later bytes, and a 64 in the fourth
				// suppresses only the last, which is how one or two padding symbols shorten the
				// output.
				if (bits[2] != 64) {
					octet = (bits[1] & 0xF) << 4;
					octet += ((bits[2] & 0x3C) >> 2);
					out.write((byte) octet);
					if (bits[3] != 64) {
						octet = (bits[2] & 0x3) << 6;
						octet += (bits[3] & 0x3F);
						out.write((byte) octet);
					}
				}
			}
		}
		catch (StringIndexOutOfBoundsException ignored)
		{
		}
		

		// Returns whatever was decoded, including a partial result if a
		// StringIndexOutOfBoundsException ended the loop early.
		byte[] decoded = out.toByteArray();
		try
		{
			out.close();
		}
		catch (IOException ignored) {
		}
		return decoded;
	}

}
