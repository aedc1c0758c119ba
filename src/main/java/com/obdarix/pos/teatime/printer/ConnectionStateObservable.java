package com.obdarix.pos.teatime.printer;

import java.util.Observable;

/**
 * Tells its observers the printer's connection status text whenever the state changes.
 */
public class ConnectionStateObservable extends Observable {
	private static ConnectionStateObservable instance;

	private ConnectionStateObservable() {
	}

	public static ConnectionStateObservable getInstance() {
		if (instance == null) {
			instance = new ConnectionStateObservable();
		}
		return instance;
	}

	/**
	 * Public so that RTApplication can mark a change before notifying.
	 */
	@Override
	public void setChanged() {
		super.setChanged();
	}

}
