/*
 * Binds EumakhService and sends it Message objects whose replyTo is this manager's own Messenger.
 * Until onServiceConnected delivers the binder, messages wait in a list and are then sent in the
 * order they were made. Callers pair doBindService with doUnbindService; after an unbind or a
 * disconnect, new messages queue again until a connection comes back.
 */
package com.melmevel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Binds EumakhService and talks to it through Messengers. Messages sent before the connection is up are queued,
 * and the service's replies reach the receiver on the main thread.
 */
public class ServiceManager {

	public interface MessageReceiver {
		void handleMessage(Message msg);
	}

	private final Context context;
	private final Messenger replyTo;
	/**
	 * Messages made while no service Messenger exists, flushed and emptied on connect.
	 */
	private final ArrayList<Message> pending = new ArrayList<Message>();
	private Messenger service;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// Sends the queued messages in the order they were added, then clears the list so none
			// is sent twice.
			for (Message msg : pending)
				send(msg);
			pending.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public ServiceManager(Context context, final MessageReceiver receiver) {
		this.context = context;
		// Main-looper Handler, so the receiver is always called on the main thread, whatever
		// thread the service replies from.
		this.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				receiver.handleMessage(msg);
			}
		});
	}

	public void doBindService() {
		// Records whether binding started, so doUnbindService unbinds only after a bind that
		// succeeded.
		bound = context.bindService(new Intent(context, EumakhService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void doUnbindService() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
			// Dropping the Messenger makes later messages queue instead of going to a released
			// binder.
			service = null;
		}
	}

	public void sendMessageToService(int what) {
		sendMessageToService(what, null);
	}

	public void sendMessageToService(int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = replyTo;
		if (service == null)
			pending.add(msg);
		else
			send(msg);
	}

	private void send(Message msg) {
		try {
			service.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
