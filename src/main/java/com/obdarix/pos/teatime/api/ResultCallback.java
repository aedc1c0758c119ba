package com.obdarix.pos.teatime.api;

/**
 * Receives the result of a request on the thread that ran it.
 */
public interface ResultCallback {

	void onResult(ServiceResponse serviceResponse);
}
