package com.lin.app.lshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: does the host's part for LshopService under Robolectric, as Android does on a phone.
 * Prints each lin.apps.helper broadcast; each stdin line is sent as one (what the app's helper answers),
 * but "offline" / "online" set the network and send CONNECTIVITY_ACTION, and "quit" destroys the service.
 * Run by `mvn -q test-compile exec:exec`; surefire skips it by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class LshopHost {

	@Test
	public void host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getStringExtra("data"));
			}
		}, new IntentFilter("lin.apps.helper"));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line.trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();

		ServiceController<LshopService> service = start();
		System.out.println("LshopService listening on ws://127.0.0.1:9088");
		for (String line; !"quit".equals(line = lines.poll(20, TimeUnit.MILLISECONDS)); ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ("offline".equals(line) || "online".equals(line)) {
				setNetwork("online".equals(line));
			} else if (line != null && !line.isEmpty()) {
				Intent intent = new Intent("lin.apps.helper");
				intent.putExtra("data", line);
				app.sendBroadcast(intent);
			}
		}
		service.destroy();
	}

	/** Grants the app its own signature permission, as Android does at install; creates and starts the service, and returns once port 9088 listens. */
	static ServiceController<LshopService> start() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LshopService.HELPER_PERMISSION);
		ServiceController<LshopService> service = Robolectric.buildService(LshopService.class).create().startCommand(0, 1);
		for (int i = 0; i < 500; i++) {
			try (Socket probe = new Socket("127.0.0.1", 9088)) {
				break;
			} catch (Exception e) {
				Thread.sleep(20);
			}
		}
		return service;
	}

	/** Sets the active network up or down and sends CONNECTIVITY_ACTION. */
	static void setNetwork(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
