/*
 * Both gateway calls go through one PayByClient built from OkHttpClientConfig.Builder, whose
 * SignInterceptor uses the PEM key pair to sign each request body. The first call posts args[1] to
 * the order api and parses the reply into a typed wrapper. The second call asks for a settlement
 * file by name and saves it under target/downloads.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evdatro.gateway.openapi.Api;
import com.evdatro.gateway.openapi.SgsResponseWrap;
import com.evdatro.gateway.openapi.constant.Method;
import com.evdatro.gateway.sdk.PayByClient;
import com.evdatro.gateway.sdk.cert.PemCert;
import com.evdatro.gateway.sdk.config.ApiConfig;
import com.evdatro.gateway.sdk.config.OkHttpClientConfig;

import java.io.File;

/**
 * Calls the gateway at args[0] (the stand-in in stubs/) with the JSON body args[1], then downloads
 * a file into target/downloads.
 */
public class Example {

    public static void main(String[] args) {
        // The merchant private key signs request bodies, and the gateway public key checks reply
        // signs; a mismatched gateway key makes a call fail with "verify sign failed".
        PemCert cert = new PemCert("stubs/keys/merchant_private.pem", "stubs/keys/gateway_public.pem");
        // Without SignInterceptor no sign header is sent, and the gateway answers with a 403 head
        // instead of the order.
        PayByClient client = new PayByClient(new OkHttpClientConfig.Builder()
                .apiConfig(new ApiConfig(args[0], null))
                .interceptor(new OkHttpClientConfig.SignInterceptor(cert))
                .build());

        // The anonymous TypeReference subclass keeps the full generic type at runtime, so the
        // reply body parses into a JSONObject.
        Api<SgsResponseWrap<JSONObject>> placeOrder = new Api<>("sgs/api/acquire2/placeOrder", Method.POST, "1.0",
                new TypeReference<SgsResponseWrap<JSONObject>>() { }.getType());
        // args[1] is parsed as a JSON object before it is sent, so it must hold one.
        SgsResponseWrap<JSONObject> reply = client.execute(placeOrder, JSON.parseObject(args[1]));
        System.out.println("reply: " + reply);

        // No response type is given, because download yields the saved File as the body.
        Api<SgsResponseWrap<File>> download = new Api<>("sgs/api/settlement/download", Method.POST, "1.0", null);
        JSONObject body = new JSONObject();
        body.put("fileName", "statement.csv");
        // The file is saved in this folder under the name the gateway sends back, which is
        // statement.csv for this body.
        SgsResponseWrap<File> file = client.download(download, body, new File("target/downloads"));
        System.out.println("head: " + file.getHead() + ", saved: " + file.getBody().getPath());
    }
}
