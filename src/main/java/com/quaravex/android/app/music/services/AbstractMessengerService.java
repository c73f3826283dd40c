/*
 * Base for a bound Android service that talks to its clients through Messenger objects. onBind
 * hands out the binder of a Messenger backed by ServiceHandler, and each incoming message is
 * forwarded to the subclass's dispatchMessage. sendToClients broadcasts a message to every
 * Messenger registered through addClient. Clients whose send throws are dropped during that
 * broadcast.
 */
package com.quaravex.android.app.music.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.log.AppLogger;
import app.network.callback.ResultListener;

import de.o2.android.app.music.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractMessengerService extends Service implements
		ResultListener {

	private final String logTag = this.getClass().getSimpleName();
	protected final ArrayList<Messenger> clients = new ArrayList<Messenger>();

	protected ServiceHandler handler;
	/**
	 * Built in the constructor around handler. Its binder is what clients receive from onBind, and
	 * it is set as replyTo on every outgoing message so clients can answer.
	 */
	protected final Messenger messenger;

	public AbstractMessengerService() {
		handler = new ServiceHandler(this);
		messenger = new Messenger(handler);
	}

	public void addClient(Messenger messenger) {
		clients.add(messenger);
		AppLogger.info("Bind messenger: " + messenger.toString());
	}

	public void removeClient(Messenger messenger) {
		clients.remove(messenger);
		AppLogger.info("Unbind messenger: " + messenger.toString());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * A handy method to send a message to all clients
	 * 
	 * @param command
	 *            The message id (what)
	 * @param data
	 *            the message data
	 */
	public void sendToClients(int command, Bundle data) {
		Messenger client;
		Message msg;
		// An explicit iterator is used so that failing clients can be removed with i.remove()
		// inside the loop without a ConcurrentModificationException.
		for (Iterator<Messenger> i = clients.iterator(); i.hasNext();) {
			client = i.next();
			try {
				// A new Message is obtained for each client, and the same data Bundle is attached
				// to each one.
				msg = Message.obtain();
				msg.what = command;
				msg.replyTo = messenger;

				if (data != null) {
					msg.setData(data);
				}

				client.send(msg);
				AppLogger.infoFormatted(R.string.abstractService_sendMessage,
						logTag, msg.what);
			} catch (DeadObjectException e) {
				i.remove();
				AppLogger.errorThrowable(
						"AbstractService.sendMessage the message has died", e);
			} catch (RemoteException e) {
				i.remove();
				AppLogger.errorThrowable("AbstractService.sendMessage", e);
			}
		}
	}

	/**
	 * Runs on the handler's thread for each incoming message. The subclass here switches on
	 * msg.what and uses msg.replyTo to register or unregister clients.
	 */
	public abstract void dispatchMessage(Message msg);

	private static class ServiceHandler extends Handler {
		/**
		 * A weak reference keeps the handler from holding the service reachable. If the service is
		 * gone, handleMessage drops the message.
		 */
		private final WeakReference<AbstractMessengerService> serviceRef;

		public ServiceHandler(AbstractMessengerService service) {
			serviceRef = new WeakReference<AbstractMessengerService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AbstractMessengerService service = serviceRef.get();
			if (service != null) {
				service.dispatchMessage(msg);
			}
		}
	}

}
