/*
 * Parses the curve coefficients and base point coordinates from Sm2Verifier's hex parameter
 * strings, and turns integers into fixed-length byte arrays.
 */
package app.crypto.sm2;

import java.math.BigInteger;

/**
 * 曲线参数 a、b、Gx、Gy 及整数的字节转换
 */
public class ByteUtil {
	public static final BigInteger curveA = new BigInteger(Sm2Verifier.curveParams[1], 16);
	public static final BigInteger curveB = new BigInteger(Sm2Verifier.curveParams[2], 16);
	public static final BigInteger baseX = new BigInteger(Sm2Verifier.curveParams[4], 16);
	public static final BigInteger baseY = new BigInteger(Sm2Verifier.curveParams[5], 16);

	/**
	 * 4 字节，低位在前
	 */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Byte i holds bits 8i to 8i+7, so 0x01020304 gives {04, 03, 02, 01}.
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	/**
	 * 32 字节，高位在前，无符号
	 */
	public static byte[] toBytes(BigInteger value) {
		// toByteArray adds a leading zero byte when the top bit is set, giving 33 bytes for a
		// 256-bit value, and only the last 32 are kept. Shorter values are left-padded with zeros,
		// so 1 becomes 31 zero bytes followed by 01.
		byte[] raw = value.toByteArray();
		byte[] bytes = new byte[32];
		int length = Math.min(raw.length, 32);
		System.arraycopy(raw, raw.length - length, bytes, 32 - length, length);
		return bytes;
	}
}
