package app.crypto.sm2.engine;

import app.crypto.sm2.ec.ECPoint;

import java.math.BigInteger;

/**
 * 点乘 kP（从高位起的倍点-加法）
 */
public class PointMultiplier {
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
