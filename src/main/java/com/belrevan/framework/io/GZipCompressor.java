package com.belrevan.framework.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs and unpacks the content of "[GZIP" frames with GZIP.
 */
public class GZipCompressor {

	/**
	 * @param src Array holding the bytes
	 * @param offset Index of the first byte
	 * @param length Number of bytes
	 * @return The bytes in GZIP format
	 * @throws IOException
	 */
	public byte[] compress(byte[] src, int offset, int length) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(length / 2 + 32);
		GZIPOutputStream gzout = new GZIPOutputStream(bout);
		gzout.write(src, offset, length);
		gzout.close();
		return bout.toByteArray();
	}

	/**
	 * @param src Array holding the GZIP bytes
	 * @param offset Index of the first byte
	 * @param length Number of bytes
	 * @return The unpacked bytes
	 * @throws IOException
	 */
	public byte[] uncompress(byte[] src, int offset, int length) throws IOException {
		GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(src, offset, length));
		ByteArrayOutputStream bout = new ByteArrayOutputStream(length * 4);
		byte[] buf = new byte[1024];
		int n;
		while ((n = gzin.read(buf)) > 0) {
			bout.write(buf, 0, n);
		}
		gzin.close();
		return bout.toByteArray();
	}
}
