/*
 * Collects a request body either as one raw string or as text and file parts, and writes it to an
 * output stream. writeParams sends the raw string as-is when one is set. Otherwise it writes every
 * text part, then every file part, then the closing boundary, in multipart form-data layout. Text
 * parts live in a hash map, so a repeated name replaces the earlier value. File parts live in an
 * identity map, so the same name can appear several times.
 */
package com.quanenix.lib.http.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 参数、文件
 */
public class FormBody {
	public static final String BOUNDARY = "--BOUNDARY--";// 定义数据分隔线
	private Map<String, String> textParams = new HashMap<String, String>();
	private Map<String, File> fileparams = new IdentityHashMap<String, File>();
	private String strParams;

	public FormBody() {
	}

	public FormBody(String strParams) {
		this.strParams = strParams;
	}

	/**
	 * Sets the raw string body; once it is non-null, writeParams ignores all text and file parts.
	 */
	public void addPart(String strParams) {
		this.strParams = strParams;
	}

	/**
	 * 添加文字
	 *
	 * @param name
	 * @param value
	 */
	public void addPart(String name, String value) {
		textParams.put(name, value);
	}

	/**
	 * 添加文字
	 *
	 * @param textParams
	 */
	public void addStringParts(Map<String, String> textParams) {
		this.textParams.putAll(textParams);
	}

	/**
	 * 添加文件
	 *
	 * @param name
	 * @param file
	 */
	public void addPart(String name, File file) {
		// The new String gives each call a distinct key object, so the identity map keeps every
		// file even when names repeat.
		this.fileparams.put(new String(name), file);
	}

	/**
	 * 添加文件
	 *
	 * @param file
	 */
	public void addFileParts(Map<String, File> file) {
		this.fileparams.putAll(file);
	}

	public Map<String, String> getTextParams() {
		return textParams;
	}

	public Map<String, File> getFileparams() {
		return fileparams;
	}

	/**
	 * 开始写
	 *
	 * @return
	 * @throws Exception
	 */
	public DataOutputStream writeParams(DataOutputStream os, String charset) throws Exception {
		if (strParams != null)
			os.write(strParams.getBytes(charset));
		else {
			os = writeStringParams(os, charset);
			os = writeFileParams(os, charset);
		}
		return os;
	}


	/**
	 * 写字符串
	 *
	 * @return
	 * @throws Exception
	 */
	private DataOutputStream writeStringParams(DataOutputStream os, String charset) throws Exception {
		Set<String> keySet = textParams.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext(); ) {
			String name = it.next();
			String value = textParams.get(name);
			os.writeBytes("--" + BOUNDARY + "\r\n");
			os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
			os.writeBytes("\r\n");
			// Values are URL-encoded with the given charset before writing, so a space becomes +
			// and non-ASCII text becomes percent escapes.
			os.writeBytes(encode(value, charset) + "\r\n");
		}
		return os;
	}

	/**
	 * 写文件
	 *
	 * @return
	 * @throws Exception
	 */
	private DataOutputStream writeFileParams(DataOutputStream out, String charset) throws Exception {
		Set<String> keySet = fileparams.keySet();
		// The closing boundary is written after the file loop even when there are no file parts. Each
		// part already ends with the CRLF that comes before a boundary.
		byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
		for (Iterator<String> it = keySet.iterator(); it.hasNext(); ) {
			String name = it.next();
			File value = fileparams.get(name);
			String fileName = encode(value.getName(), charset);

			// 1.写文件上传请求的字节数据：
			StringBuilder strFile = new StringBuilder();
			strFile.append("Content-Disposition: form-data;name=\"" + name + "\";filename=\"" + fileName + "\"\r\n");

			// The part header is encoded with the platform default charset; the file name inside
			// it is already URL-encoded.
			byte[] start_data = (("--" + BOUNDARY + "\r\n") + strFile.toString() + "Content-Type:application/octet-stream\r\n\r\n").getBytes();
			out.write(start_data);
			DataInputStream di = new DataInputStream(new FileInputStream(value));
			int bytes = 0;
			byte[] bufferOut = new byte[1024];
			try {
				// Copies the file in chunks of up to 1024 bytes; the finally closes the file even
				// if a write throws.
				while ((bytes = di.read(bufferOut)) != -1) {
					out.write(bufferOut, 0, bytes);
				}
			} finally {
				di.close();
			}
			// This CRLF ends the file data so the next boundary starts on its own line.
			out.writeBytes("\r\n");
		}
		// 2.写结尾数据
		out.write(end_data);
		return out;

	}

	private String encode(String value, String charset) throws Exception {
		return URLEncoder.encode(value, charset);
	}

}
