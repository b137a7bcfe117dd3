package com.almetix.signatureserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 签章服务器消息（DBSTEP消息）的编解码，客户端与服务器使用同一格式。
 * <p>
 * Format (UTF-8 text, the same for requests and replies):
 * <pre>
 *   NAME=VALUE\n
 *   NAME=VALUE\n ...
 * </pre>
 * One entry a line. NAME and VALUE are each percent-encoded as in
 * application/x-www-form-urlencoded (UTF-8), so any value passes unchanged: base64, "@;@", ';',
 * ',', '=', line breaks, non-ASCII text. Names are case-sensitive; a name set twice keeps its last
 * value; a null value is sent as "". Empty lines are skipped; a line without '=' or with a bad
 * escape makes the whole message malformed (IllegalArgumentException).
 * <p>
 * A reply that reports a failure carries its text under the name {@code ERROR}:
 * {@link #MsgError()} returns it ("" when there is none), {@link #MsgErrorClear()} drops it,
 * {@link #MsgTextClear()} drops every other entry.
 */
public class iMsgServer {

	private static final String ERROR = "ERROR";
	private static final String CHARSET = "UTF-8";

	private final Map<String, String> entries = new LinkedHashMap<String, String>();

	public void SetMsgByName(String name, String value) {
		entries.put(name, value == null ? "" : value);
	}

	/** 取得消息中的值，没有该名称时返回null */
	public String GetMsgByName(String name) {
		return entries.get(name);
	}

	public void MsgTextClear() {
		String error = entries.get(ERROR);
		entries.clear();
		if (error != null) {
			entries.put(ERROR, error);
		}
	}

	public void MsgErrorClear() {
		entries.remove(ERROR);
	}

	/** 错误信息，没有错误时为"" */
	public String MsgError() {
		String error = entries.get(ERROR);
		return error == null ? "" : error;
	}

	public String getError() {
		return MsgError();
	}

	/** 将消息打包为要发送的字节 */
	public byte[] MsgVariant() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(e.getValue(), CHARSET)).append('\n');
			}
			return sb.toString().getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 读入收到的消息字节，其中的值加入当前消息 */
	public void MsgVariant(byte[] data) {
		try {
			for (String line : new String(data, CHARSET).split("\n")) {
				if (line.isEmpty()) {
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0) {
					throw new IllegalArgumentException("malformed message line: " + line);
				}
				entries.put(URLDecoder.decode(line.substring(0, eq), CHARSET),
						URLDecoder.decode(line.substring(eq + 1), CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
