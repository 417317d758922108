/*
 * Checks two builder rules: durations turn into milliseconds and negatives are refused with the
 * setting named in the message, and an HttpRequest body can be set only once.
 */
package com.evdatro.gateway.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.config.ClientConfig;
import com.evdatro.gateway.sdk.config.OkHttpClientConfig;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BuildersTest {

    @Test
    void timeoutsConvertToMillisAndRefuseNegative() {
        // 2 seconds passes through TimeUnit.toMillis and comes back as 2000.
        assertEquals(2000L, ClientConfig.checkDuration("readTimeout", 2, TimeUnit.SECONDS));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new OkHttpClientConfig.Builder().writeTimeout(-1, TimeUnit.SECONDS));
        // The message is the name plus " < 0", so the builder passes its own setting name to the
        // check.
        assertEquals("writeTimeout < 0", e.getMessage());
    }

    @Test
    void requestBodyIsSetOnce() {
        HttpRequest.Builder builder = new HttpRequest.Builder().body(new byte[] {1});
        // The second body fails even through the String-and-charset overload after a byte[] body.
        assertThrows(IllegalStateException.class, () -> builder.body("{}", StandardCharsets.UTF_8));
    }
}
