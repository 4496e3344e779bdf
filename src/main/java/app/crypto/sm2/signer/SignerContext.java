package app.crypto.sm2.signer;

import java.security.SecureRandom;

/**
 * 签名上下文：曲线参数与随机源
 */
public class SignerContext {
	public PublicKeyParams params;
	public SecureRandom random;

	public SignerContext(PublicKeyParams params, SecureRandom random) {
		this.params = params;
		this.random = random;
	}
}
