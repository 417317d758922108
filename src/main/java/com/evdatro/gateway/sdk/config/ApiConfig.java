package com.evdatro.gateway.sdk.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The gateway's domain (base URL) and the headers sent with every request; fixHeaders may be null.
 */
@Getter
@AllArgsConstructor
public class ApiConfig {

	private final String domain;

	private final List<Pair<String, String>> fixHeaders;
}
