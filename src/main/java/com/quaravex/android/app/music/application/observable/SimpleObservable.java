/*
 * Marks itself changed and notifies all observers in one synchronized call.
 */
package com.quaravex.android.app.music.application.observable;

import java.util.Observable;

public class SimpleObservable extends Observable {

	public synchronized void notifyChanged() {
		setChanged();
		notifyObservers();

	}
}
