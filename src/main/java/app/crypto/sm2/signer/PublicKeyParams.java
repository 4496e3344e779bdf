package app.crypto.sm2.signer;

import app.crypto.sm2.ec.ECPoint;
import app.crypto.sm2.ec.EllipticCurve;

import java.math.BigInteger;

/**
 * 曲线参数：曲线、基点 G 与其阶 n
 */
public class PublicKeyParams {
	public EllipticCurve curve;
	public ECPoint G;
	public BigInteger n;

	public PublicKeyParams(EllipticCurve curve, ECPoint G, BigInteger n) {
		this.curve = curve;
		this.G = G;
		this.n = n;
	}
}
