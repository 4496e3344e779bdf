/*
 * Affine points on a prime-field curve with the group law. add covers infinity, doubling and P +
 * (-P); twice uses the tangent slope; multiply builds kP from add alone. Every result keeps the
 * receiver's curve and withCompression flag.
 */
package app.crypto.sm2.ec;

import app.crypto.sm2.ec.FieldElement.FieldElementImpl;

import java.math.BigInteger;

/**
 * 椭圆曲线上的点（仿射坐标），x 与 y 为 null 时为无穷远点
 */
public abstract class ECPoint {
	public EllipticCurve curve;
	public FieldElement x;
	public FieldElement y;
	public boolean withCompression;

	public abstract ECPoint add(ECPoint b);

	public abstract ECPoint multiply(BigInteger k);

	public boolean isInfinity() {
		return x == null && y == null;
	}

	public static class ECPointImpl extends ECPoint {

		public ECPointImpl(EllipticCurve curve, FieldElement x, FieldElement y) {
			this(curve, x, y, false);
		}

		public ECPointImpl(EllipticCurve curve, FieldElement x, FieldElement y, boolean withCompression) {
			this.curve = curve;
			this.x = x;
			this.y = y;
			this.withCompression = withCompression;
		}

		public ECPoint add(ECPoint b) {
			if (isInfinity())
				return b;
			if (b.isInfinity())
				return this;
			// Equal x means either the same point, which needs the tangent, or its negative, whose
			// sum is infinity; equals compares values only.
			if (x.equals(b.x)) {
				if (y.equals(b.y))
					return twice();
				return curve.infinity;
			}
			// Chord slope (y2 - y1)/(x2 - x1); the x values differ here, so the divisor is
			// invertible.
			FieldElement gamma = b.y.subtract(y).divide(b.x.subtract(x));
			FieldElement x3 = gamma.square().subtract(x).subtract(b.x);
			FieldElement y3 = gamma.multiply(x.subtract(x3)).subtract(y);
			return new ECPointImpl(curve, x3, y3, withCompression);
		}

		public ECPoint twice() {
			// A point with y = 0 has a vertical tangent, so its double is infinity; the cast
			// requires y to be a FieldElementImpl.
			if (isInfinity() || ((FieldElementImpl) y).value.signum() == 0)
				return curve.infinity;
			FieldElement three = new FieldElementImpl(curve.prime, BigInteger.valueOf(3));
			// Tangent slope (3x^2 + a)/(2y).
			FieldElement gamma = x.square().multiply(three).add(curve.coefA).divide(y.add(y));
			FieldElement x3 = gamma.square().subtract(x.add(x));
			FieldElement y3 = gamma.multiply(x.subtract(x3)).subtract(y);
			return new ECPointImpl(curve, x3, y3, withCompression);
		}

		/**
		 * kP，从高位起的倍点-加法
		 */
		public ECPoint multiply(BigInteger k) {
			// For k = 5 (binary 101), q goes from O to P after bit 2, to 2P after bit 1, then to
			// 4P and 5P after bit 0; k = 0 returns infinity. q.add(q) doubles through add's
			// equal-coordinates branch.
			ECPoint q = curve.infinity;
			for (int i = k.bitLength() - 1; i >= 0; i--) {
				q = q.add(q);
				if (k.testBit(i))
					q = q.add(this);
			}
			return q;
		}
	}
}
