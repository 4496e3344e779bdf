/*
 * Checks an SM2 signature, given a compressed public key, a message and r||s, all as hex strings.
 * verify first recovers the key's Y coordinate from X by taking a square root mod p of the curve
 * equation. It then builds a verifier instance, whose constructor resets the static prime and
 * curve that the key point is placed on. Z is hashed from the user ID, curve constants and key,
 * then e from Z and the message. The signature passes only if r equals (e + x1) mod n, where x1
 * comes from sG + tP; every call rewrites the static cachedVerifier, prime and curve.
 */
package app.crypto.sm2;

import app.crypto.sm2.ec.ECPoint;
import app.crypto.sm2.ec.ECPoint.ECPointImpl;
import app.crypto.sm2.ec.EllipticCurve;
import app.crypto.sm2.ec.EllipticCurve.EllipticCurveImpl;
import app.crypto.sm2.ec.FieldElement;
import app.crypto.sm2.ec.FieldElement.FieldElementImpl;
import codec.HexUtil;

import java.math.BigInteger;
import java.util.Random;

/**
 * SM2签名验证器 - 验证SM2签名
 * 
 * SM2签名验证算法：
 * 1. 验证公钥格式并解压公钥点
 * 2. 计算消息摘要
 * 3. 计算t = (r + s) mod n
 * 4. 计算椭圆曲线点(x1, y1) = sG + tP
 * 5. 验证r = (e + x1) mod n
 */
public class Sm2Verifier {
	// 默认SM2椭圆曲线参数（主要）
	public static String[] curveParams = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", // 素数域
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", // 曲线A参数
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", // 曲线B参数
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", // 曲线阶
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", // 基点X坐标
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"  // 基点Y坐标
	};
	// 备用SM2椭圆曲线参数
	public static String[] curveParamsAlt = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", // 素数域
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", // 曲线A参数
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", // 曲线B参数
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", // 曲线阶
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", // 基点X坐标
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"  // 基点Y坐标
	};

	// 最近一次验证时创建的验证器实例
	public static Sm2Verifier cachedVerifier;
	// 椭圆曲线素数域
	public static BigInteger prime;
	// 椭圆曲线实现
	public static EllipticCurve curve;

	/**
	 * Holds a reference to the chosen static table rather than a copy, so changing an entry in
	 * that table is seen here too.
	 */
	public String[] params;
	public BigInteger curveA;
	public BigInteger curveB;
	/**
	 * Used as n: r and s must lie in [1, n-1], and t and the final comparison are both reduced mod
	 * n.
	 */
	public BigInteger order;
	public BigInteger baseX;
	public BigInteger baseY;
	public ECPoint generator;
	public FieldElement generatorX;
	public FieldElement generatorY;

    /**
     * SM2验证器构造函数
     * 
     * @param usePrimary true 使用主要椭圆曲线参数，false 使用备用椭圆曲线参数
     * <p>
     * 初始化过程：
     * 1. 设置椭圆曲线参数
     * 2. 创建基点坐标的域元素
     * 3. 构建椭圆曲线
     * 4. 创建基点
     */
    public Sm2Verifier(boolean usePrimary){
    	// The alternate table currently holds the same six values as the primary one, so either
    	// flag builds the same curve and generator.
    	if(usePrimary) {
    		params = curveParams;
    	}else {
    		params = curveParamsAlt;
    	}
    	// Assigns the shared static prime and, further down, the static curve, so constructing any
    	// instance replaces the values every other caller reads.
    	prime = new BigInteger(params[0],16);
    	curveA = new BigInteger(params[1],16);
    	curveB = new BigInteger(params[2],16);
    	order = new BigInteger(params[3],16);
    	baseX = new BigInteger(params[4], 16);
    	baseY = new BigInteger(params[5], 16);
    	generatorX = new FieldElementImpl(prime,baseX);
    	generatorY = new FieldElementImpl(prime,baseY);
    	curve = new EllipticCurveImpl(prime, curveA, curveB);
    	generator = new ECPointImpl(curve, generatorX, generatorY);
    }
    /**
     * Copies length bytes starting at start with no clamping, so start + length beyond
     * bytes.length throws ArrayIndexOutOfBoundsException; a length of 0 yields an empty array.
     */
    public static byte[] copyRange(byte[] bytes, int start, int length){
    	byte[] result = new byte[length];
    	for(int i = 0 ; i < length ; i++) {
    		result[i] = bytes[i+start];
    	}
    	return result;
    }
    public static String toHex(byte[] buffer) {
        StringBuffer hex = new StringBuffer();
        String stmp = null;
        for(int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" rather than
            // a sign-extended value.
            stmp=Integer.toHexString(buffer[i] & (0xFF));
            // A single hex digit is padded with "0", so 0x0A becomes "0A" and every byte gives
            // exactly two uppercase characters.
            if(stmp.length() == 1)
                hex.append("0")
				.append(stmp.toUpperCase());
            else
                hex.append(stmp.toUpperCase());
        }
        return hex.toString();
    }
    /**
     * 验证SM2签名
     * 
     * @param pubkey 公钥（十六进制字符串，前缀为02/03，长度为66）
     * @param data 原始数据（十六进制字符串）
     * @param signature 签名 r||s（十六进制字符串）
     * @return 验证结果，true表示验证成功，false表示验证失败
     * 
     * 验证流程：
     * 1. 验证公钥格式（前缀为02/03，长度为66）
     * 2. 解析公钥点（压缩/未压缩格式）
     * 3. 创建验证器实例
     * 4. 计算 Z = SM3(用户ID长度 || 用户ID || 曲线参数 || 公钥X || 公钥Y)
     * 5. 计算 e = SM3(Z || 数据)
     * 6. 计算 t = (r + s) mod n，t 为 0 时验证失败
     * 7. 计算 (x1, y1) = sG + tP，验证 r = (e + x1) mod n
     */
    public static boolean verify(String pubkey, String data, String signature){
    	// 验证公钥格式
    	boolean verified = false;
    	// Only 33-byte compressed keys (66 hex chars) with a 02 or 03 prefix get past these
    	// checks, so keyBytes[0] below is always 2 or 3.
    	if (pubkey.length() != 66)
    		return verified;
    	if (!pubkey.substring(0, 2).equals("02") && !pubkey.substring(0, 2).equals("03"))
    		return verified;

    	// 解析公钥点（压缩/未压缩格式）
    	ECPoint decoded;
    	BigInteger keyPrime = new BigInteger(curveParams[0],16);
    	BigInteger keyCurveA = new BigInteger(curveParams[1],16);
    	BigInteger keyCurveB = new BigInteger(curveParams[2],16);
    	EllipticCurveImpl keyCurve = new EllipticCurveImpl(keyPrime,keyCurveA,keyCurveB);

        byte[] keyBytes = HexUtil.hexToBytes(pubkey);

        switch (keyBytes[0])  // first byte is type
        {
	        case 0: // infinity
	        	decoded = keyCurve.infinity;
	            break;
	
	        case 2: // compressed
	        case 3:
	        {
	        	// The prefix's low bit records the parity of Y: 02 gives 0 (even) and 03 gives 1
	        	// (odd).
	        	int yTilde = keyBytes[0] & 1;
	            byte[] X = new byte[keyBytes.length - 1];
	            System.arraycopy(keyBytes, 1, X, 0, X.length);
	
	            BigInteger xValue = new BigInteger(1, X);
	            // An X at or above p is not a field element, so the key is rejected instead of
	            // being reduced.
	            if (xValue.compareTo(keyCurve.prime) >= 0)
	            	return verified;
	            FieldElementImpl x = new FieldElementImpl(keyCurve.prime, xValue);
	            // Computes the right side of the curve equation, x(x² + a) + b = x³ + ax + b; Y
	            // must be a square root of this value.
	            FieldElementImpl alpha = (FieldElementImpl) x.multiply(x.square().add(keyCurve.coefA)).add(keyCurve.coefB);
	            if (!alpha.modulus.testBit(0))
	            	throw new RuntimeException("not done yet");

	            // 求 alpha 的模平方根，不存在时为 null
	            BigInteger q = alpha.modulus;
	            FieldElementImpl beta = null;
	            // The labelled block lets the Lucas branch leave both nested loops at once with
	            // break sqrt once a root is found.
	            sqrt:
	            if (q.testBit(1)) {
	            	// q ≡ 3 (mod 4)：beta = alpha^((q+1)/4)
	            	beta = new FieldElementImpl(q, alpha.value.modPow(q.shiftRight(2).add(BigInteger.ONE), q));
	            	// Squaring the candidate checks whether alpha is a quadratic residue; if it is
	            	// not, beta stays null and the key is rejected. For q = 4m + 3, (q >> 2) + 1 =
	            	// m + 1 = (q + 1) / 4. The SM2 prime ends in hex F, so its low two bits are
	            	// set and this branch is the one taken.
	            	if (!beta.square().equals(alpha))
	            		beta = null;
	            } else {
	            	// q ≡ 1 (mod 4)：使用 Lucas 序列求平方根
	            	BigInteger qMinusOne = q.subtract(BigInteger.ONE);
	            	BigInteger legendreExponent = qMinusOne.shiftRight(1);
	            	// By Euler's criterion, alpha^((q-1)/2) equals 1 only for a nonzero square, so
	            	// for any other alpha beta stays null.
	            	if (alpha.value.modPow(legendreExponent, q).equals(BigInteger.ONE)) {
	            		// For q ≡ 1 (mod 4), ((q-1) >> 2) << 1 equals (q-1)/2, so k = (q+1)/2, the
	            		// Lucas index whose V term is twice a square root.
	            		BigInteger k = qMinusOne.shiftRight(2).shiftLeft(1).add(BigInteger.ONE);
	            		BigInteger alphaValue = alpha.value;
	            		BigInteger fourAlpha = alphaValue.shiftLeft(2).mod(q);
	            		Random random = new Random();
	            		while (true) {
	            			BigInteger candidate = new BigInteger(q.bitLength(), random);
	            			// A random P below q is accepted only when P² − 4·alpha is a
	            			// non-residue, meaning its Legendre power equals q − 1, that is −1.
	            			if (candidate.compareTo(q) < 0
	            					&& candidate.multiply(candidate).subtract(fourAlpha).modPow(legendreExponent, q).equals(qMinusOne)) {
	            				int bitLength = k.bitLength();
	            				int lowestSetBit = k.getLowestSetBit();
	            				BigInteger uh = BigInteger.ONE;
	            				BigInteger vl = BigInteger.valueOf(2);
	            				BigInteger vh = candidate;
	            				BigInteger ql = BigInteger.ONE;
	            				BigInteger qh = BigInteger.ONE;
	            				// A binary ladder over the bits of k above its lowest set bit
	            				// keeps the Lucas terms U, V and Q paired at adjacent indices; the
	            				// remaining trailing zero bits are handled by doubling after the
	            				// loop.
	            				for (int bit = bitLength - 1; bit >= lowestSetBit + 1; bit--) {
	            					ql = ql.multiply(qh).mod(q);
	            					if (k.testBit(bit)) {
	            						qh = ql.multiply(alphaValue).mod(q);
	            						uh = uh.multiply(vh).mod(q);
	            						vl = vh.multiply(vl).subtract(candidate.multiply(ql)).mod(q);
	            						vh = vh.multiply(vh).subtract(qh.shiftLeft(1)).mod(q);
	            					} else {
	            						BigInteger nextUh = uh.multiply(vl).subtract(ql).mod(q);
	            						vh = vh.multiply(vl).subtract(candidate.multiply(ql)).mod(q);
	            						vl = vl.multiply(vl).subtract(ql.shiftLeft(1)).mod(q);
	            						uh = nextUh;
	            						qh = ql;
	            					}
	            				}
	            				ql = ql.multiply(qh).mod(q);
	            				qh = ql.multiply(alphaValue).mod(q);
	            				uh = uh.multiply(vl).subtract(ql).mod(q);
	            				vl = vh.multiply(vl).subtract(candidate.multiply(ql)).mod(q);
	            				ql = ql.multiply(qh).mod(q);
	            				for (int j = 1; j <= lowestSetBit; j++) {
	            					uh = uh.multiply(vl).mod(q);
	            					vl = vl.multiply(vl).subtract(ql.shiftLeft(1)).mod(q);
	            					ql = ql.multiply(ql).mod(q);
	            				}
	            				// If V_k² ≡ 4·alpha then V_k/2 is the root. An odd V_k has q added
	            				// first so the right shift divides exactly mod q.
	            				if (vl.multiply(vl).mod(q).equals(fourAlpha)) {
	            					if (vl.testBit(0)) {
	            						vl = vl.add(q);
	            					}
	            					beta = new FieldElementImpl(q, vl.shiftRight(1));
	            					break sqrt;
	            				}
	            				// When U is neither 1 nor −1, this break leaves only the while
	            				// loop, so beta stays null and verification fails; otherwise a
	            				// fresh candidate P is tried.
	            				if (!uh.equals(BigInteger.ONE) && !uh.equals(qMinusOne)) {
	            					break;
	            				}
	            			}
	            		}
	            	}
	            }

	            if (beta == null)
	            	return verified;

	            FieldElement y;
	            // If the root's parity does not match yTilde, the other root p − beta is used, and
	            // it has the opposite parity because p is odd. For example, prefix 03 with an even
	            // beta gives y = p − beta.
	            if (beta.value.testBit(0) == (yTilde == 1))
	                y = beta;
	            else
	                y = new FieldElementImpl(keyCurve.prime, keyCurve.prime.subtract(beta.value));
	            decoded = new ECPointImpl(keyCurve, x, y, true);
	            break;
	        }
	
	        case 4: // uncompressed
	        case 6: // hybrid
	        case 7:
	        {
	        	byte[] x_bytes = new byte[(keyBytes.length - 1) / 2];
	        	byte[] y_bytes = new byte[(keyBytes.length - 1) / 2];
	        	
	            System.arraycopy(keyBytes, 1, x_bytes, 0, x_bytes.length);
	            System.arraycopy(keyBytes, x_bytes.length + 1, y_bytes, 0, y_bytes.length);
	            
	            decoded = new ECPointImpl(keyCurve,
	            		new FieldElementImpl(keyCurve.prime, new BigInteger(1, x_bytes)),
	            		new FieldElementImpl(keyCurve.prime, new BigInteger(1, y_bytes)),
	            		false);
	            break;
	        }
	
	        default:
	            throw new RuntimeException("Invalid point encoding 0x" + Integer.toString(keyBytes[0], 16));
        }
        
        // Y is rendered as uppercase hex and left-padded to 64 digits, so together with the 64 X
        // digits it forms a 64-byte uncompressed key.
        String yHex = ((FieldElementImpl) decoded.y).value.toString(16).toUpperCase();
        while (yHex.length() < 64)
        	yHex = "0" + yHex;
        Sm2Verifier instance = new Sm2Verifier(false);
        cachedVerifier = instance;

        // 未压缩公钥 X || Y
        String publicKeyHex = pubkey.substring(2, 66) + yHex;

        byte[] messageBytes = HexUtil.hexToBytes(data);
        byte[] signatureBytes = HexUtil.hexToBytes(signature);
        byte[] publicKeyBytes = HexUtil.hexToBytes(publicKeyHex);
        byte[] publicKeyXBytes = copyRange(publicKeyBytes, 0, 256 / 8);
		byte[] publicKeyYBytes = copyRange(publicKeyBytes, 256 / 8, 256 / 8);

		BigInteger publicKeyXValue = new BigInteger(1, publicKeyXBytes);
		BigInteger publicKeyYValue = new BigInteger(1, publicKeyYBytes);
		
		FieldElement publicKeyXElement = new FieldElementImpl(prime, publicKeyXValue);
		FieldElement publicKeyYElement = new FieldElementImpl(prime, publicKeyYValue);

		ECPoint publicKeyPoint = new ECPointImpl(curve, publicKeyXElement, publicKeyYElement, false);

		// This context is used only for e; Z is hashed in the separate zDigest context.
		Sm3Context digestContext = new Sm3Context();

		// Z = SM3(用户ID长度 || 用户ID || 曲线参数 || 公钥X || 公钥Y)
		byte[] userIdBytes = "1234567812345678".getBytes();
		byte[] lengthPrefixBytes = ByteUtil.intToBytes(userIdBytes.length * 8);

		// The input is 2 + 16 + 6 × 32 = 210 bytes: the length prefix, the ID, a, b, Gx, Gy, Px
		// and Py.
		byte[] zInput = new byte[2 + userIdBytes.length + 32 + 32 + 32 + 32 + 32 + 32];
		// The two bytes are taken from positions 1 and 0 of the converted bit length, in that
		// order.
		zInput[0] = lengthPrefixBytes[1];
		zInput[1] = lengthPrefixBytes[0];


		// Each of these arrays must have at least 32 bytes, or the fixed-length arraycopy calls
		// below throw.
		byte[] curveABytes = ByteUtil.toBytes(ByteUtil.curveA);
		byte[] curveBBytes = ByteUtil.toBytes(ByteUtil.curveB);
		byte[] basePointX = ByteUtil.toBytes(ByteUtil.baseX);
		byte[] basePointY = ByteUtil.toBytes(ByteUtil.baseY);
		System.arraycopy(userIdBytes, 0, zInput, 2, userIdBytes.length);
		int copyOffset = 2 + userIdBytes.length;

		System.arraycopy(curveABytes, 0, zInput, copyOffset, 32);
		copyOffset += 32;
		System.arraycopy(curveBBytes, 0, zInput, copyOffset, 32);
		copyOffset += 32;
		System.arraycopy(basePointX, 0, zInput, copyOffset, 32);
		copyOffset += 32;
		System.arraycopy(basePointY, 0, zInput, copyOffset, 32);
		copyOffset += 32;
		System.arraycopy(publicKeyXBytes, 0, zInput, copyOffset, 32);
		copyOffset += 32;
		System.arraycopy(publicKeyYBytes, 0, zInput, copyOffset, 32);

		Sm3Context zDigest = new Sm3Context();
		zDigest.update(zInput, 0, zInput.length);
		byte[] zBytes = new byte[32];
		zDigest.finish(zBytes);

		// e = SM3(Z || 数据)
		digestContext.update(zBytes, 0, zBytes.length);
		digestContext.update(messageBytes, 0, messageBytes.length);
		byte[] eBytes = new byte[32];
		digestContext.finish(eBytes);
		// The signature is split in half. A 64-byte input gives a 32-byte r and a 32-byte s; with
		// an odd length, s gets the extra byte.
		byte[] signatureRBytes = copyRange(signatureBytes, 0, signatureBytes.length / 2);
		byte[] signatureSBytes = copyRange(signatureBytes, signatureRBytes.length, signatureBytes.length - signatureRBytes.length);
		BigInteger signatureR = new BigInteger(1, signatureRBytes);
		BigInteger signatureS = new BigInteger(1, signatureSBytes);
		BigInteger digestValue = new BigInteger(1, eBytes);

		// t is computed before the range checks but is only used once r and s have passed them.
		BigInteger signatureT = signatureR.add(signatureS).mod(instance.order);
		if (signatureR.compareTo(BigInteger.ONE) < 0 || signatureR.compareTo(instance.order) >= 0
				|| signatureS.compareTo(BigInteger.ONE) < 0 || signatureS.compareTo(instance.order) >= 0) {
			verified = false;
		} else if (signatureT.equals(BigInteger.ZERO)) {
			verified = false;
		} else {
			// 计算验证点：sG + tPA
			ECPoint pointSum = instance.generator.multiply(signatureS).add(publicKeyPoint.multiply(signatureT));
			// Only the x coordinate x1 of sG + tP enters the final check r == (e + x1) mod n.
			BigInteger pointSumX = ((FieldElementImpl) pointSum.x).value;
			verified = signatureR.equals(digestValue.add(pointSumX).mod(instance.order));
		}
		return verified;
    }
}
