/*
 * Stand-in for the payment gateway, for runs and tests only: not the real gateway. It uses the JDK
 * alone and listens on 127.0.0.1. Start: java stubs/gateway/GatewayStub.java <port> <keys folder>
 *
 * A request under /sgs/ must carry a `sign` header: the merchant key's SHA256withRSA sign of the
 * body, in Base64. A path ending with "download" gets the request body back as a file named by the
 * body's fileName field; any other api gets {"head":{...SUCCESS},"body":<request body>}, signed with
 * the gateway key, and a DELETE gets 204 with no content. A missing or wrong sign gets an unsigned 403
 * head, any other path a 404.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

    private static final Pattern FILE_NAME = Pattern.compile("\"fileName\"\\s*:\\s*\"([^\"]*)\"");

    private final PublicKey merchantPublicKey;
    private final PrivateKey gatewayPrivateKey;

    private GatewayStub(Path keys) throws IOException, GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        merchantPublicKey = factory.generatePublic(new X509EncodedKeySpec(pem(keys.resolve("merchant_public.pem"))));
        gatewayPrivateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(pem(keys.resolve("gateway_private.pem"))));
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static HttpServer start(int port, Path keys) throws IOException, GeneralSecurityException {
        GatewayStub stub = new GatewayStub(keys);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("gateway stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String sign = exchange.getRequestHeaders().getFirst("sign");
        boolean verified = sign != null && verify(body, sign);
        System.out.println(exchange.getRequestMethod() + " " + path + " api-version="
                + exchange.getRequestHeaders().getFirst("api-version") + " sign " + (verified ? "verified" : "not verified"));
        if (!path.startsWith("/sgs/")) {
            reply(exchange, 404, "{\"head\":{\"code\":\"404\",\"applyStatus\":\"FAIL\"}}".getBytes(StandardCharsets.UTF_8), false);
        } else if (!verified) {
            reply(exchange, 200, "{\"head\":{\"code\":\"403\",\"applyStatus\":\"FAIL\"}}".getBytes(StandardCharsets.UTF_8), false);
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (path.endsWith("download")) {
            Matcher name = FILE_NAME.matcher(new String(body, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + (name.find() ? name.group(1) : "file"));
            reply(exchange, 200, body, false);
        } else {
            String head = "{\"head\":{\"code\":\"0\",\"applyStatus\":\"SUCCESS\"},\"body\":";
            reply(exchange, 200, (head + new String(body, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8), true);
        }
    }

    private void reply(HttpExchange exchange, int status, byte[] bytes, boolean signed) throws IOException {
        if (signed) {
            exchange.getResponseHeaders().set("sign", sign(bytes));
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean verify(byte[] body, String sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(merchantPublicKey);
            signature.update(body);
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String sign(byte[] bytes) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(gatewayPrivateKey);
            signature.update(bytes);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pem(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
}
