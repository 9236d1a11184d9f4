package com.melmevel;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melmevel.api.EumakhHttp;
import com.melmevel.data.DatabaseHandler;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background service behind ServiceManager. 11 (Bundle "itemId"): fetch the item's page into its html column,
 * then reply 15 whether or not that worked, so the client can retry or give up. 4 (item reported): the client has
 * already reported and flagged the item; reply 4 so it reloads.
 */
public class EumakhService extends Service {

	/**
	 * A single worker thread runs downloads one at a time, in arrival order, off the main thread
	 * that receives the messages.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Read here, before the hand-off, because the Looper recycles the Message once
			// handleMessage returns.
			final Messenger client = msg.replyTo;
			switch (msg.what) {
			case 11:
				final int itemId = msg.getData().getInt("itemId");
				worker.execute(new Runnable() {
					@Override
					public void run() {
						downloadArticle(itemId);
						// Sent whatever the download's outcome, since downloadArticle only logs an
						// IOException.
						reply(client, 15);
					}
				});
				break;
			case 4:
				reply(client, 4);
				break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// shutdown lets queued downloads run to the end but refuses new ones.
		worker.shutdown();
		super.onDestroy();
	}

	private void downloadArticle(int itemId) {
		DatabaseHandler database = new DatabaseHandler(this);
		try {
			database.addHtml(itemId, EumakhHttp.readStream(new URL(database.getUrl(itemId)).openStream()).getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void reply(Messenger client, int what) {
		try {
			client.send(Message.obtain(null, what));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
