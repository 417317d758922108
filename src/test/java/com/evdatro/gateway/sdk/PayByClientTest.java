/*
 * Makes real HTTP calls to GatewayStub, started once on a free local port with the keys in
 * stubs/keys, through PayByClient over the OkHttp and Apache configs. The shared PemCert signs
 * request bodies through SignInterceptor and checks reply signs. Tests swap in a KeyCert with one
 * freshly generated key to get a 403 refusal or a failed reply check. The stub echoes each request
 * body inside a SUCCESS head, so assertions read the sent order back.
 */
package com.evdatro.gateway.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.TypeReference;
import com.evdatro.gateway.openapi.Api;
import com.evdatro.gateway.openapi.SgsResponseWrap;
import com.evdatro.gateway.openapi.constant.Method;
import com.evdatro.gateway.sdk.cert.Cert;
import com.evdatro.gateway.sdk.cert.KeyCert;
import com.evdatro.gateway.sdk.cert.PemCert;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.config.ApacheHttpClientConfig;
import com.evdatro.gateway.sdk.config.ApiConfig;
import com.evdatro.gateway.sdk.config.OkHttpClientConfig;
import com.evdatro.gateway.sdk.misc.util.RsaUtil;
import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayByClientTest {

    private static final String ORDER = "{\"amount\":100,\"currency\":\"AED\"}";
    /**
     * The stub builds the reply as the head prefix, then the request body, then "}", so this is
     * the exact raw reply for ORDER.
     */
    private static final String ECHO = "{\"head\":{\"code\":\"0\",\"applyStatus\":\"SUCCESS\"},\"body\":" + ORDER + "}";
    /**
     * TypeReference keeps Map<String, Object>, and fastjson reads 100 as an Integer, so the
     * assertions can compare it with 100.
     */
    private static final Api<SgsResponseWrap<Map<String, Object>>> PLACE_ORDER = new Api<>("sgs/api/acquire2/placeOrder",
            Method.POST, "1.0", new TypeReference<SgsResponseWrap<Map<String, Object>>>() { }.getType());
    private static final Api<SgsResponseWrap<File>> DOWNLOAD = new Api<>("sgs/api/settlement/download", Method.POST, "1.0", null);

    private static HttpServer server;
    private static String domain;
    private static PemCert cert;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build domain.
        server = GatewayStub.start(0, Paths.get("stubs/keys"));
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
        cert = new PemCert("stubs/keys/merchant_private.pem", "stubs/keys/gateway_public.pem");
    }

    @AfterAll
    static void stopGateway() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds a new client on each call, so a test can pick the Cert that signs and checks.
     */
    private static PayByClient signedClient(Cert cert) {
        return new PayByClient(new OkHttpClientConfig.Builder().apiConfig(new ApiConfig(domain, null))
                .interceptor(new OkHttpClientConfig.SignInterceptor(cert)).build());
    }

    @Test
    void signedCallParsesTypedReply() {
        SgsResponseWrap<Map<String, Object>> reply = signedClient(cert).execute(PLACE_ORDER, ORDER);
        assertEquals("0", reply.getHead().getCode());
        assertEquals(100, reply.getBody().get("amount"));
        assertEquals("AED", reply.getBody().get("currency"));
    }

    @Test
    void signsRequestAsEarlierInterceptorLeftIt() {
        // Replaces the "{}" body with ORDER. SignInterceptor is added after it, so it signs ORDER
        // and the sign matches the body sent; in the other order the sign would cover "{}".
        Interceptor fillOrder = chain -> chain.proceed(chain.request().newBuilder()
                .post(RequestBody.create(MediaType.get("application/json"), ORDER)).build());
        PayByClient client = new PayByClient(new OkHttpClientConfig.Builder().apiConfig(new ApiConfig(domain, null))
                .interceptor(fillOrder).interceptor(new OkHttpClientConfig.SignInterceptor(cert)).build());
        assertEquals(100, client.execute(PLACE_ORDER, "{}").getBody().get("amount"));
    }

    @Test
    void callerHeadersReachGatewayAndNullListFails() throws Exception {
        // No SignInterceptor here, so the caller supplies the sign as a header.
        PayByClient apache = new PayByClient(ApacheHttpClientConfig.Builder.builder().apiConfig(new ApiConfig(domain, null)).build());
        String sign = RsaUtil.signAsBase64(ORDER.getBytes(StandardCharsets.UTF_8), cert.getMerchantPrivateKey());
        // The sign covers the exact UTF-8 bytes of ORDER, so the gateway verifies it.
        SgsResponseWrap<Map<String, Object>> reply = apache.execute(PLACE_ORDER, ORDER, Collections.singletonList(Pair.of("sign", sign)));
        assertEquals("SUCCESS", reply.getHead().getApplyStatus());
        // With no sign header, the gateway's 403 head comes back parsed and is not thrown.
        assertEquals("403", apache.execute(PLACE_ORDER, ORDER, Collections.emptyList()).getHead().getCode());

        // The cast picks the header-list overload, and a null list throws even on a signing
        // client.
        assertThrows(NullPointerException.class, () -> signedClient(cert).execute(PLACE_ORDER, ORDER, (List<Pair<String, String>>) null));
    }

    @Test
    void echoReturnsRawReply() {
        // executeEcho returns the reply text without parsing it.
        String reply = signedClient(cert).executeEcho(PLACE_ORDER, ORDER);
        assertEquals(ECHO, reply);
    }

    @Test
    void callerParserGetsReplyText() {
        Api<Integer> api = new Api<>(PLACE_ORDER.getApi(), Method.POST, "1.0", Integer.class);
        // The caller's parser gets the raw reply text, so the result is ECHO.length().
        assertEquals(ECHO.length(), signedClient(cert).execute(api, ORDER, String::length));
    }

    @Test
    void downloadSavesFileOrParsesRefusal(@TempDir Path tmp) throws Exception {
        String body = "{\"fileName\":\"statement.csv\"}";
        // Folders a and b do not exist yet; the download creates them before saving.
        File dir = tmp.resolve("a/b").toFile();
        SgsResponseWrap<File> saved = signedClient(cert).download(DOWNLOAD, body, dir);
        assertEquals("0", saved.getHead().getCode());
        // The file name comes from the Content-Disposition header, which the stub takes from the
        // body's fileName.
        assertEquals(new File(dir, "statement.csv"), saved.getBody());
        assertEquals(body, new String(Files.readAllBytes(saved.getBody().toPath()), StandardCharsets.UTF_8));

        // The gateway cannot verify a sign made with an unknown merchant key, so it replies with a
        // 403 head, which download parses instead of saving a file.
        Cert wrongMerchant = new KeyCert(KeysTest.newPair().getPrivate(), cert.getPaybyPublicKey());
        SgsResponseWrap<File> refused = signedClient(wrongMerchant).download(DOWNLOAD, body, dir);
        assertEquals("403", refused.getHead().getCode());

        // A path to an existing file, not a folder, is refused.
        assertThrows(IllegalArgumentException.class, () -> signedClient(cert).download(DOWNLOAD, body, saved.getBody()));
    }

    @Test
    void replySignedByAnotherKeyFails() {
        // The reply is signed with the real gateway key but checked against an unrelated public
        // key.
        Cert wrongGateway = new KeyCert(cert.getMerchantPrivateKey(), KeysTest.newPair().getPublic());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> signedClient(wrongGateway).execute(PLACE_ORDER, ORDER));
        assertEquals("verify sign failed", e.getMessage());
    }

    @Test
    void pemCertReadsEachKeyFromItsFile() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new PemCert("stubs/keys/none.pem", "stubs/keys/gateway_public.pem"));

        // The three readers are, in order, the merchant private key, the merchant public key and
        // the gateway public key.
        PemCert threeFiles = new PemCert(Files.newBufferedReader(Paths.get("stubs/keys/merchant_private.pem")),
                Files.newBufferedReader(Paths.get("stubs/keys/merchant_public.pem")),
                Files.newBufferedReader(Paths.get("stubs/keys/gateway_public.pem")));
        assertEquals("0", signedClient(threeFiles).execute(PLACE_ORDER, ORDER).getHead().getCode());
    }

    @Test
    void nonOkStatusGoesToErrorHandler() throws Exception {
        PayByClient client = signedClient(cert);
        Api<SgsResponseWrap<Map<String, Object>>> unknown = new Api<>("other/api", Method.POST, "1.0", PLACE_ORDER.getResponseType());
        // The stub answers 404 for paths outside /sgs/, and execute surfaces that as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> client.execute(unknown, ORDER));

        HttpRequest request = new HttpRequest.Builder().api("other/api").body(ORDER.getBytes(StandardCharsets.UTF_8)).build();
        // The raw client takes a bytes parser and an error handler; the 404 goes to the handler,
        // which returns the status code.
        assertEquals("404", client.getOriginClient().execute(request, bytes -> "ok", res -> String.valueOf(res.code())));

        PayByClient apache = new PayByClient(ApacheHttpClientConfig.Builder.builder().apiConfig(new ApiConfig(domain, null)).build());
        // No body is set, so the sign covers zero bytes, matching the empty body the stub
        // verifies.
        HttpRequest delete = new HttpRequest.Builder().method(Method.DELETE).api("sgs/api/order")
                .header("sign", RsaUtil.signAsBase64(new byte[0], cert.getMerchantPrivateKey())).build();
        // 204 also reaches the error handler, not the bytes parser, as the result "204" rather
        // than "ok" shows.
        assertEquals("204", apache.getOriginClient().execute(delete, bytes -> "ok", res -> String.valueOf(res.code())));
    }
}
