package app.crypto.sm2.engine;

import app.crypto.sm2.ec.ECPoint;
import app.crypto.sm2.signer.PublicKeyParams;
import app.crypto.sm2.signer.SignerContext;

import java.math.BigInteger;

/**
 * 点乘 kP（从高位起的倍点-加法）
 */
public class PointMultiplier {
	public PublicKeyParams params;

	/**
	 * 以签名上下文的曲线参数初始化：此后 k 先对基点阶 n 取模
	 */
	public void init(SignerContext context) {
		params = context.params;
	}

	public ECPoint multiply(ECPoint p, BigInteger k) {
		if (params != null)
			k = k.mod(params.n);
		ECPoint q = p.curve.infinity;
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			q = q.add(q);
			if (k.testBit(i))
				q = q.add(p);
		}
		return q;
	}
}
