package app.crypto.sm2.ec;

import java.math.BigInteger;

public class CurveConstants {
	public static final BigInteger ONE = BigInteger.ONE;
	public static final BigInteger TWO = BigInteger.valueOf(2);
}
