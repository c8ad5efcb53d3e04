/*
 * Hashes a file's bytes with MD5, reading in 8 KiB chunks, and returns the 32-character lowercase
 * hex form.
 */
package com.lannevik.android.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5FileUtil {

	/**
	 * @return 文件内容的MD5，小写十六进制
	 */
	public static String computeFileMd5(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md5.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest()) {
			// Masking with 0xff turns a byte of -1 into 255, which prints as ff; %02x keeps the
			// leading zero, so 5 prints as 05.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
