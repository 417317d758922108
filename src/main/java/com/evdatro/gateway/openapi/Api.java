package com.evdatro.gateway.openapi;

import com.evdatro.gateway.openapi.constant.Method;

import java.lang.reflect.Type;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One gateway API: its path relative to the domain, its method, the version sent as api-version
 * and the type its JSON reply is parsed into.
 */
@Getter
@AllArgsConstructor
public class Api<R> {

	private final String api;

	private final Method method;

	private final String version;

	private final Type responseType;
}
