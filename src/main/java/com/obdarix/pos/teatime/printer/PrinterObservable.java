/*
 * Lazily creates one shared Observable and makes setChanged public so outside code can mark it
 * changed before calling notifyObservers.
 */
package com.obdarix.pos.teatime.printer;

import java.util.Observable;

public class PrinterObservable extends Observable {
	private static PrinterObservable instance;

	private PrinterObservable() {
	}

	public static PrinterObservable getInstance() {
		if (instance == null) {
			instance = new PrinterObservable();
		}
		return instance;
	}

	@Override
	public void setChanged() {
		super.setChanged();
	}

}
