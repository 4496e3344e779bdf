/*
 * Describes a curve by its prime and coefficients, wrapping a and b as field elements mod the
 * prime. It also owns the single point at infinity that add, twice and multiply return.
 */
package app.crypto.sm2.ec;

import app.crypto.sm2.ec.ECPoint.ECPointImpl;
import app.crypto.sm2.ec.FieldElement.FieldElementImpl;

import java.math.BigInteger;

/**
 * 素数域上的椭圆曲线 y^2 = x^3 + ax + b
 */
public abstract class EllipticCurve {
	public BigInteger prime;
	public FieldElement coefA;
	public FieldElement coefB;
	public ECPoint infinity;

	public static class EllipticCurveImpl extends EllipticCurve {
		public EllipticCurveImpl(BigInteger prime, BigInteger a, BigInteger b) {
			this.prime = prime;
			this.coefA = new FieldElementImpl(prime, a);
			this.coefB = new FieldElementImpl(prime, b);
			// Null coordinates mark infinity, which is what ECPoint.isInfinity checks.
			this.infinity = new ECPointImpl(this, null, null);
		}
	}
}
