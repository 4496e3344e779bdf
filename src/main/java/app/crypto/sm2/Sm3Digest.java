/*
 * Provides constants and word helpers for SM3. A static initializer builds the IV bytes and a
 * 64-entry round-constant table, with one value for rounds 0–15 and another for 16–63. toWords
 * splits bytes into big-endian 32-bit words through bytesToInt. rotateLeft rotates a word by
 * moving whole bytes and then carrying bits between neighbouring bytes.
 */
package app.crypto.sm2;

import java.math.BigInteger;

/**
 * SM3辅助类 - 提供SM3密码杂凑算法使用的常量与字节/字转换
 * 
 * - 初始向量 IV
 * - 轮常量 T（前16轮与后48轮不同）
 * - 字节数组与32位字之间的转换
 * - 32位循环左移
 */
public class Sm3Digest {

	public static final byte[] iv;
	public static int[] roundConstants;  
	
	static {
		iv = new BigInteger("7380166f4914b2b9172442d7da8a0600a96f30bc163138aae38dee4db0fb0e4e",16).toByteArray();
	    final int first16 = 2043430169;
	    final int rest = 2055708042;
		roundConstants = new int[64];
		for (int i = 0; i < 16; i++)
	    {
			roundConstants[i] = first16;
	    }
	    for (int i = 16; i < 64; i++)
	    {
	    	roundConstants[i] = rest;
	    }
	}
	public static int[] toWords(byte[] buf){
		// buf.length must be a multiple of 4. Otherwise the last arraycopy reads past the end and
		// throws.
		int temp[] = new int[buf.length/4];
		byte[] buffer = new byte[4];
		for(int i = 0 ; i < buf.length ; i+=4) {
			System.arraycopy(buf, i, buffer, 0, 4);
			temp[i/4] = bytesToInt(buffer);
		}
		return temp;
	}
	public static int bytesToInt(byte buf[]){
		buf = reverse(buf);
		// After the reversal, the original buf[0] sits in the top byte, so this reads the four
		// bytes in big-endian order.
		return (buf[0]&0xff)
				| (buf[1]&0xff)<<8
				| (buf[2]&0xff)<<16
				| (buf[3]&0xff)<<24;
	}
	public static byte[] reverse(byte[] buf){
		byte[] temp = new byte[buf.length];
		for(int i = 0 ; i < temp.length ; i++) {
			temp[i] = buf[temp.length-i-1];
		}
		return temp;
	}
	public static int rotateLeft(int x, int distance){
		// A distance of 12 splits into i = 1 whole byte and j = 4 bits. A negative distance stays
		// negative here, so neither shift step runs.
		distance = distance % 32;
		byte buf[] = ByteUtil.intToBytes(x);
		buf = reverse(buf);
		int i = distance / 8;
		int j = distance % 8;
		if(i>0) {
			byte temp[] = new byte[buf.length];
			// Moving bytes toward index 0, which bytesToInt treats as most significant, and
			// wrapping the first i bytes to the end rotates left by 8·i bits.
			System.arraycopy(buf, i, temp, 0, buf.length - i);
			System.arraycopy(buf, 0, temp, buf.length-i, i);
			buf = temp;
		}
		if(j>0) {
			byte temp[] = new byte[buf.length];
			for(i=0;i<temp.length;i++) {
				// Each byte keeps its own bits shifted left by j and takes the top j bits of the
				// next byte, wrapping around, which completes the rotation.
				temp[i] = (byte) ( ((buf[i]&0xff) << j) | ((buf[(i+1)%temp.length]&0xff)>>(8-j)) );
			}
			buf = temp;
		}
		return bytesToInt(buf);
	}
}
