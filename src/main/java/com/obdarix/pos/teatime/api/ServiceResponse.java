package com.obdarix.pos.teatime.api;

/**
 * The outcome of one web-service call as the listeners receive it: the endpoint, whether it
 * failed, the parsed result or the message to show, and the parser's result code.
 */
public class ServiceResponse {

	public ApiEndpoint type;
	public boolean isError;
	public Object data;
	public int resultCode;

	public ServiceResponse(ApiEndpoint type, boolean isError, Object data, int resultCode) {
		this.type = type;
		this.isError = isError;
		this.data = data;
		this.resultCode = resultCode;
	}
}
