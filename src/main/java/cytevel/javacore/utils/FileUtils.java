package cytevel.javacore.utils;

import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the javacore.
 */
public final class FileUtils {

	private static final String TAG = "FileUtils";

	/** seed of the content hash; an empty file hashes to 0 with it */
	private static final int CONTENT_HASH_SEED = 0;

	private FileUtils() {
	}

	/**
	 * Copies src over dst. Failures are logged, never thrown.
	 * 
	 * @return true if the whole file was copied
	 */
	public static boolean copyfile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, e);
			return false;
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	/**
	 * The content hash of a file: MurmurHash over all its bytes. It is the same on every device
	 * for the same content. A file that cannot be opened hashes to 0, the value callers treat as
	 * a bad hash.
	 */
	public static int hash(String path) throws IOException {
		byte[] data;
		try {
			data = read(path, 0, -1);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e);
			return 0;
		}
		return MurmurHash.hash(data, CONTENT_HASH_SEED);
	}

	/**
	 * Reads length bytes of the file starting at offset. A negative length reads up to the end of
	 * the file; a slice past the end is cut short.
	 */
	public static byte[] read(String path, long offset, int length) throws IOException {
		File file = new File(path);
		InputStream in = new FileInputStream(file);
		try {
			long size = file.length();
			long start = Math.max(0, Math.min(offset, size));
			long count = size - start;
			if (length >= 0 && length < count) {
				count = length;
			}
			byte[] data = new byte[(int) count];
			long skipped = 0;
			while (skipped < start) {
				long s = in.skip(start - skipped);
				if (s <= 0) {
					break;
				}
				skipped += s;
			}
			int read = 0;
			while (read < data.length) {
				int r = in.read(data, read, data.length - read);
				if (r == -1) {
					break;
				}
				read += r;
			}
			if (read < data.length) {
				byte[] shorter = new byte[read];
				System.arraycopy(data, 0, shorter, 0, read);
				data = shorter;
			}
			return data;
		} finally {
			IOUtil.close(in);
		}
	}
}
