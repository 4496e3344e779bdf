/*
 * Computes SM3 incrementally. update buffers input in a 64-byte block and compresses each full
 * block into the eight-word state. finish feeds the padding and length through update and then
 * writes the state out. Feeding the data whole or in pieces gives the same digest. After finish
 * the state has absorbed the padding, so one context serves one message.
 */
package app.crypto.sm2;

/**
 * SM3 密码杂凑算法（GB/T 32905）
 */
public class Sm3Context {
	private final int[] state = Sm3Digest.toWords(Sm3Digest.iv);
	private final byte[] block = new byte[64];
	/**
	 * Bytes waiting in block, 0 to 63 between calls.
	 */
	private int blockLength;
	/**
	 * Total input bytes so far, used for the length field of the padding.
	 */
	private long totalLength;

	public void update(byte[] in, int off, int len) {
		for (int i = 0; i < len; i++) {
			block[blockLength++] = in[off + i];
			if (blockLength == 64) {
				compress();
				blockLength = 0;
			}
		}
		totalLength += len;
	}

	/**
	 * 填充后输出 32 字节摘要
	 */
	public void finish(byte[] out) {
		// The bit length is taken before the padding passes through update, because that call also
		// adds to totalLength.
		long bitLength = totalLength * 8;
		// The padding ends a block with 8 length bytes. After "abc", blockLength is 3, so 61 bytes
		// (0x80, 52 zeros, the length 24) complete one block. From 56 on the length no longer
		// fits, so 128 - blockLength bytes fill two blocks.
		byte[] padding = new byte[(blockLength < 56 ? 64 : 128) - blockLength];
		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++) {
			padding[padding.length - 1 - i] = (byte) (bitLength >>> (8 * i));
		}
		update(padding, 0, padding.length);
		for (int i = 0; i < 8; i++) {
			// Each state word goes out as 4 bytes: little-endian from intToBytes, then passed
			// through Sm3Digest.reverse.
			System.arraycopy(Sm3Digest.reverse(ByteUtil.intToBytes(state[i])), 0, out, 4 * i, 4);
		}
	}

	private void compress() {
		// w holds the 68 expanded words; the w[j] ^ w[j + 4] terms below are computed in place
		// rather than stored.
		int[] w = new int[68];
		System.arraycopy(Sm3Digest.toWords(block), 0, w, 0, 16);
		for (int j = 16; j < 68; j++) {
			w[j] = p1(w[j - 16] ^ w[j - 9] ^ Sm3Digest.rotateLeft(w[j - 3], 15))
					^ Sm3Digest.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		}
		int a = state[0], b = state[1], c = state[2], d = state[3];
		int e = state[4], f = state[5], g = state[6], h = state[7];
		// Rounds 0 to 15 use plain XOR for both boolean functions, and rounds 16 to 63 use
		// majority and choose.
		for (int j = 0; j < 64; j++) {
			int a12 = Sm3Digest.rotateLeft(a, 12);
			int ss1 = Sm3Digest.rotateLeft(a12 + e + Sm3Digest.rotateLeft(Sm3Digest.roundConstants[j], j), 7);
			int ss2 = ss1 ^ a12;
			int tt1 = (j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c)) + d + ss2 + (w[j] ^ w[j + 4]);
			int tt2 = (j < 16 ? e ^ f ^ g : (e & f) | (~e & g)) + h + ss1 + w[j];
			d = c;
			c = Sm3Digest.rotateLeft(b, 9);
			b = a;
			a = tt1;
			h = g;
			g = Sm3Digest.rotateLeft(f, 19);
			f = e;
			e = tt2 ^ Sm3Digest.rotateLeft(tt2, 9) ^ Sm3Digest.rotateLeft(tt2, 17);
		}
		// The new state is the old state XORed with the round output.
		state[0] ^= a;
		state[1] ^= b;
		state[2] ^= c;
		state[3] ^= d;
		state[4] ^= e;
		state[5] ^= f;
		state[6] ^= g;
		state[7] ^= h;
	}

	private static int p1(int x) {
		return x ^ Sm3Digest.rotateLeft(x, 15) ^ Sm3Digest.rotateLeft(x, 23);
	}
}
