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
	 * 取签名上下文的曲线参数（曲线、基点 G、阶 n）
	 */
	public void init(SignerContext context) {
		params = context.params;
	}

	public ECPoint multiply(ECPoint p, BigInteger k) {
		ECPoint q = p.curve.infinity;
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			q = q.add(q);
			if (k.testBit(i))
				q = q.add(p);
		}
		return q;
	}
}
