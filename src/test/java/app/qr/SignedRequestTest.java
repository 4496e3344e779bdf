/*
 * Tests SignedRequest.sendSigned against a local HTTP exchange center that shares TOKEN, and
 * SignedRequest.verifyResponse against hand-built replies. Before each test a new center is
 * started and configure writes the encrypted token and the center URL into
 * SingleBaseConfig.getBaseConfig(), the settings sendSigned works from; tests may rewrite them
 * mid-test. sendSigned returns a JSON string whose retcode the tests read, and tearDown stops the
 * server so each test has its own port.
 */
package app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codec.AesUtil;

import com.braberen.shaobingsdk.model.BaseConfig;
import com.braberen.shaobingsdk.model.SingleBaseConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ExchangeCenterStub;

public class SignedRequestTest {
    /**
     * Shared secret: the center checks the request sign and decrypts jsondata with it, and the
     * test decrypts the reply's jsondata with it too.
     */
    private static final String TOKEN = "token-0123456789";
    private ExchangeCenterStub center;

    @Before
    public void setUp() throws Exception {
        center = new ExchangeCenterStub(TOKEN);
        // Runs before configure, which writes into SingleBaseConfig.getBaseConfig().
        SingleBaseConfig.copyInstance(new BaseConfig());
        configure(TOKEN, center.url());
    }

    @After
    public void tearDown() {
        center.stop();
    }

    private static void configure(String token, String url) {
        // Both settings are held encrypted under separate AesUtil keys; a null token is stored as
        // an empty setting without encrypting.
        SingleBaseConfig.getBaseConfig().setWssToken(token == null ? "" : AesUtil.encrypt(token, "WSS_TOKEN_KEY_PLACEHOLDER"));
        SingleBaseConfig.getBaseConfig().setHyUrl(AesUtil.encrypt(url, "NT_ADDRESS_KEY_PLACEHOLDER"));
    }

    private static String retcode(String result) throws Exception {
        // Throws if the result is not JSON or has no retcode, so a malformed answer fails the
        // test.
        return new JSONObject(result).getString("retcode");
    }

    @Test
    public void signedRequestComesBackWithTheCentersAnswer() throws Exception {
        JSONObject reply = new JSONObject(SignedRequest.sendSigned("{\"cardNo\":\"123\"}", "yct.card.query", "1.0", "term01"));
        assertEquals("0", reply.getString("retcode"));
        assertEquals("yct.card.query.return", reply.getString("service"));
        // The echoed data is the exact string passed as the first argument, and the sender is the
        // fourth argument, so sendSigned sends it as the request's sender.
        JSONObject answer = new JSONObject(AesUtil.decrypt(reply.getString("jsondata"), TOKEN));
        assertEquals("{\"cardNo\":\"123\"}", answer.getString("data"));
        assertEquals("term01", answer.getString("sender"));
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // Three failures, each set up by rewriting the shared config: no token gives 100200, an
        // unreachable port gives 100203, and a token the center does not share gives 100205.
        configure(null, center.url());
        assertEquals("100200", retcode(SignedRequest.sendSigned("{}", "s", "1.0", "term01")));

        configure(TOKEN, "http://127.0.0.1:1/exchange");
        assertEquals("100203", retcode(SignedRequest.sendSigned("{}", "s", "1.0", "term01")));

        configure("another-token-99", center.url());
        assertEquals("100205", retcode(SignedRequest.sendSigned("{}", "s", "1.0", "term01")));
    }

    @Test
    public void verifyResponseWantsSameVersionReturnServiceRetcodeAndData() throws Exception {
        // A reply passes only with the sent version, the sent service plus ".return", and both a
        // retcode and a jsondata key; each assertFalse breaks exactly one of these, and the value
        // "00" shows jsondata is not decoded here.
        JSONObject send = new JSONObject("{\"version\":\"1.0\",\"service\":\"a.b\"}");
        String good = "{\"version\":\"1.0\",\"service\":\"a.b.return\",\"retcode\":\"0\",\"jsondata\":\"00\"}";
        assertTrue(SignedRequest.verifyResponse(send, new JSONObject(good)));
        assertFalse(SignedRequest.verifyResponse(send, new JSONObject(good.replace("a.b.return", "a.c.return"))));
        assertFalse(SignedRequest.verifyResponse(send, new JSONObject(good.replace("\"1.0\"", "\"2.0\""))));
        assertFalse(SignedRequest.verifyResponse(send, new JSONObject(good.replace("\"retcode\"", "\"code\""))));
        assertFalse(SignedRequest.verifyResponse(send, new JSONObject(good.replace("\"jsondata\"", "\"data\""))));
    }
}
