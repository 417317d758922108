package com.evdatro.gateway.sdk.config;

import com.evdatro.gateway.sdk.client.proxy.ExecuteProxy;

import java.util.concurrent.TimeUnit;

/**
 * Chooses the transport: each config makes the ExecuteProxy that HttpClient sends through.
 */
public interface ClientConfig {

	ExecuteProxy newProxy();

	/**
	 * Returns the duration in milliseconds. A negative duration throws IllegalArgumentException.
	 */
	static long checkDuration(String name, long duration, TimeUnit unit) {
		if (duration < 0) {
			throw new IllegalArgumentException(name + " < 0");
		}
		return unit.toMillis(duration);
	}
}
