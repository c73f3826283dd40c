package com.quaravex.android.app.music.application.observable;

import java.util.Observable;

public class FlagObservable extends Observable {
	
	/**
	 * setChanged must come first; java.util.Observable.notifyObservers does nothing unless the
	 * object is marked changed.
	 */
	public synchronized void notifyChanged() {
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Notifies the observers and passes the given flag as argument.
	 * 
	 * @param flag value handed to the observers
	 */
	public synchronized void notifyChangedFlag(boolean flag){
		setChanged();
		notifyObservers(flag);
	}

}
