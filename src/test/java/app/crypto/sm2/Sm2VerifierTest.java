/*
 * Checks Sm2Verifier and Sm3Context against Bouncy Castle. Key pairs on sm2p256v1 are generated
 * until the compressed key has the wanted prefix, and messages are signed by BC's SM2Signer as
 * plain r||s. verify must accept those signatures and refuse any changed message, signature or
 * key. The SM3 test feeds data whole and in pieces and compares fixed digests.
 */
package app.crypto.sm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class Sm2VerifierTest {

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A key pair whose compressed public key starts with the prefix given. */
	private static AsymmetricCipherKeyPair keyPair(int prefix) {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
		while (true) {
			AsymmetricCipherKeyPair pair = generator.generateKeyPair();
			// A compressed key starts with 02 or 03 by the parity of y, each about half the time,
			// so the loop needs about two tries.
			if (publicKey(pair).startsWith(String.format("%02X", prefix)))
				return pair;
		}
	}

	private static String publicKey(AsymmetricCipherKeyPair pair) {
		// 33 bytes, written as 66 uppercase hex characters.
		return Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(true)).toUpperCase();
	}

	/** r||s by a reference SM2 signer, with the user ID 1234567812345678. */
	private static String sign(AsymmetricCipherKeyPair pair, byte[] message) throws Exception {
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(true, new ParametersWithID(new ParametersWithRandom((ECPrivateKeyParameters) pair.getPrivate(), RANDOM),
				"1234567812345678".getBytes(StandardCharsets.US_ASCII)));
		signer.update(message, 0, message.length);
		// PlainDSAEncoding gives r and s as 32 bytes each, so the result is 128 lowercase hex
		// characters.
		return Hex.toHexString(signer.generateSignature());
	}

	@Test
	public void acceptsReferenceSignaturesForBothKeyPrefixes() throws Exception {
		byte[] message = "signed payload".getBytes(StandardCharsets.UTF_8);
		for (int prefix : new int[] {2, 3}) {
			AsymmetricCipherKeyPair pair = keyPair(prefix);
			// verify takes the message as hex, not as text.
			assertTrue(Sm2Verifier.verify(publicKey(pair), Hex.toHexString(message), sign(pair, message)));
		}
	}

	@Test
	public void refusesChangedMessageSignatureOrKey() throws Exception {
		byte[] message = "signed payload".getBytes(StandardCharsets.UTF_8);
		AsymmetricCipherKeyPair pair = keyPair(2);
		String key = publicKey(pair);
		String signature = sign(pair, message);

		// The last message byte is changed, 'd' to 'e'.
		assertFalse(Sm2Verifier.verify(key, Hex.toHexString("signed payloae".getBytes(StandardCharsets.UTF_8)), signature));
		// Flips the last hex digit, which changes s.
		String changed = signature.substring(0, signature.length() - 1) + (signature.endsWith("0") ? "1" : "0");
		assertFalse(Sm2Verifier.verify(key, Hex.toHexString(message), changed));
		// A valid key, but from another pair.
		assertFalse(Sm2Verifier.verify(publicKey(keyPair(3)), Hex.toHexString(message), signature));
		// 64 hex characters drop the last byte of the key.
		assertFalse(Sm2Verifier.verify(key.substring(0, 64), Hex.toHexString(message), signature));
		// The 04 prefix marks an uncompressed key, but the rest is only a compressed x.
		assertFalse(Sm2Verifier.verify("04" + key.substring(2), Hex.toHexString(message), signature));
	}

	@Test
	public void sm3GivesStandardDigestsWholeOrInPieces() {
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", sm3("abc".getBytes(), 3));
		byte[] abcd = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes();
		String expected = "debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732";
		assertEquals(expected, sm3(abcd, abcd.length));
		// 64 bytes in pieces of 7 are nine pieces of 7 and one of 1, so update crosses the block
		// boundary inside a call. finish then finds blockLength 0 and adds a full padding block.
		assertEquals(expected, sm3(abcd, 7));
	}

	private static String sm3(byte[] data, int piece) {
		Sm3Context context = new Sm3Context();
		// Math.min shortens the last piece so no call reads past the array.
		for (int off = 0; off < data.length; off += piece)
			context.update(data, off, Math.min(piece, data.length - off));
		byte[] out = new byte[32];
		context.finish(out);
		return Hex.toHexString(out);
	}
}
