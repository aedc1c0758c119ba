package com.obdarix.pos.teatime.webservice;

import com.obdarix.pos.teatime.api.ServiceResponse;

/**
 * Receives each web-service result on the main thread.
 */
public interface BillingListener {

	void onEvent(ServiceResponse response);
}
