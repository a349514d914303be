/*
 * Gzips input into output in 4 KB reads. finish writes the gzip trailer, but neither stream is
 * closed, which is left to the caller.
 */
package compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 上传分片的压缩: gzip
 */
public final class Compressor {

	public static void compress(InputStream input, OutputStream output) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(output);
		byte[] buf = new byte[4096];
		int n;
		while ((n = input.read(buf)) > 0) {
			gzip.write(buf, 0, n);
		}
		gzip.finish();
	}
}
