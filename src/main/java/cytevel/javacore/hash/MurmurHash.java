package cytevel.javacore.hash;

import org.apache.commons.codec.digest.MurmurHash2;

/**
 * The 32-bit MurmurHash2 the service expects for passwords, login challenges and file contents.
 */
public final class MurmurHash {

	private MurmurHash() {
	}

	/**
	 * @param data the bytes to hash, all of them
	 * @param seed the seed
	 * @return the 32-bit hash
	 */
	public static int hash(byte[] data, int seed) {
		return MurmurHash2.hash32(data, data.length, seed);
	}
}
