package com.evdatro.gateway.openapi;

import lombok.Data;

/**
 * The head of a gateway reply.
 */
@Data
public class SgsHead {

	private String code;

	private String applyStatus;

	public enum ApplyStatus {
		SUCCESS
	}
}
