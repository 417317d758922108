package com.evdatro.gateway.openapi;

import lombok.Data;

/**
 * A gateway reply: its head and its body.
 */
@Data
public class SgsResponseWrap<T> {

	private SgsHead head;

	private T body;
}
