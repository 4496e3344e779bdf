/*
 * Arithmetic mod a prime on BigInteger values: every operation combines the two values and reduces
 * the result through of, which returns a new element.
 */
package app.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 素数域 Fp 上的元素
 */
public abstract class FieldElement {

	public abstract FieldElement add(FieldElement b);

	public abstract FieldElement subtract(FieldElement b);

	public abstract FieldElement multiply(FieldElement b);

	public abstract FieldElement divide(FieldElement b);

	public abstract FieldElement square();

	public static class FieldElementImpl extends FieldElement {
		public BigInteger modulus;
		public BigInteger value;

		/**
		 * The value is stored as given, unreduced; only the results of operations are reduced.
		 */
		public FieldElementImpl(BigInteger modulus, BigInteger value) {
			this.modulus = modulus;
			this.value = value;
		}

		private FieldElement of(BigInteger result) {
			// BigInteger.mod never returns a negative, so with modulus 7, subtracting 5 from 2
			// gives -3 mod 7 = 4.
			return new FieldElementImpl(modulus, result.mod(modulus));
		}

		private static BigInteger valueOf(FieldElement b) {
			return ((FieldElementImpl) b).value;
		}

		public FieldElement add(FieldElement b) {
			return of(value.add(valueOf(b)));
		}

		public FieldElement subtract(FieldElement b) {
			return of(value.subtract(valueOf(b)));
		}

		public FieldElement multiply(FieldElement b) {
			return of(value.multiply(valueOf(b)));
		}

		public FieldElement divide(FieldElement b) {
			// Division multiplies by the inverse. Mod 7, 3/5 = 3 * 3 = 9 mod 7 = 2, since 5 * 3 =
			// 15 = 1 mod 7. modInverse throws ArithmeticException when b's value is 0 mod the
			// modulus.
			return of(value.multiply(valueOf(b).modInverse(modulus)));
		}

		public FieldElement square() {
			return of(value.multiply(value));
		}

		/**
		 * Only values are compared, not moduli.
		 */
		public boolean equals(Object other) {
			return other instanceof FieldElementImpl && value.equals(((FieldElementImpl) other).value);
		}

		public int hashCode() {
			return value.hashCode();
		}
	}
}
