/*
 * Decrypts data with an AES engine in place, undoing block chaining. The call order is construct,
 * then process one or more times, then reset to return to the initial vector.
 */
package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

class CounterModeCipher {
	private BlockCipher cipher = null;
	private byte[] initialCounter = null;
	private byte[] counter = null;
	private int blockSize;

	public CounterModeCipher(byte[] key, byte[] iv) {
		KeyParameter params = new KeyParameter(key);
		cipher = new AESEngine();
		cipher.init(false, params);
		blockSize = cipher.getBlockSize();
		initialCounter = iv;
		counter = new byte[iv.length];
		reset();
	}

	/**
	 * Puts the int big-endian into the last four bytes of a zeroed 16-byte block.
	 */
	public static byte[] toBigEndianBlock(int value) {
		byte[] result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, };
		result[result.length - 1] = (byte) (value & 0xFF);
		result[result.length - 2] = (byte) ((value >>> 8) & 0xFF);
		result[result.length - 3] = (byte) ((value >>> 16) & 0xFF);
		result[result.length - 4] = (byte) ((value >>> 24) & 0xFF);
		return result;
	}

	public static byte[] hexToBlock(String hex) {
		byte[] result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, };
		hex = hex.toLowerCase();
		char[] chars = hex.toCharArray();
		int resultIndex = 0;
		// Reads two hex digits at a time from the right into the block's tail, stopping at an 'x'
		// or after 16 bytes. For example, "0x1a2" gives ...01 A2.
		for (int i = chars.length - 2; i >= 0; i -= 2) {
			if (chars[i + 1] == 'x') {
				break;
			}
			String twoDigits = "" + chars[i + 1];
			if (chars[i] != 'x') {
				twoDigits = chars[i] + twoDigits;
			}
			if (resultIndex >= result.length) {
				break;
			}
			int int1 = Integer.parseInt(twoDigits, 16);
			result[result.length - resultIndex - 1] = (byte) int1;
			if (twoDigits.length() != 2) {
				break;
			}
			resultIndex++;
		}
		return result;
	}

	public void reset() {
		System.arraycopy(initialCounter, 0, counter, 0, initialCounter.length);
		cipher.reset();
	}

	public void process(byte[] data, int length) {
		byte[] nextCounter = new byte[blockSize];
		// Saves the array's final block before it is decrypted, since it becomes the chaining
		// value for the next call.
		System.arraycopy(data, data.length - blockSize, nextCounter, 0,
				blockSize);
		int bufOff = length;
		// Works backwards so that each preceding block is still ciphertext when it is XORed. The
		// length must be a multiple of the block size, and the IV must be at least one block long.
		while (bufOff > 0) {
			int processed = cipher.processBlock(data, bufOff - blockSize, data, bufOff
					- blockSize);
			bufOff -= processed;
			// XOR the decrypted block with the preceding block
			for (int i = 0; i < blockSize; i++) {
				if (bufOff >= blockSize) {
					data[bufOff + i] ^= data[bufOff - blockSize + i];
				} else {
					// The first block uses the stored counter
					data[bufOff + i] ^= counter[i];
				}
			}
		}
		// Keep the last block of the buffer for the next call
		counter = nextCounter;
	}
}
