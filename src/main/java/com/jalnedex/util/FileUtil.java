/*
 * Returns a file's MD5 as lowercase hex using commons-codec, and closes the stream even when
 * reading throws.
 */
package com.jalnedex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtil {

	public static String getFileMD5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		}
	}
}
