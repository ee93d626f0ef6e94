/*
 * Runs LshopService under Robolectric once per test through LshopHost.start() and talks to it over
 * real WebSocket clients on port 9088, next to two class-wide servers: the node process started
 * from stubs/server.js, awaited on 8081, and a JDK HttpServer that serves or receives files. Tests
 * open Client instances, send JSON signals built by the string helpers at the end, and read
 * answers through next(), which idles the main looper so Robolectric delivers broadcasts and
 * posted work while waiting. Teardown follows a fixed order (network down, idle, close clients,
 * destroy, free the port) because the next test's start() must bind 9088 again.
 */
package com.lin.app.lshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.koushikdutta.async.future.Future;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives the service as LshopHost hosts it, through WebSocket clients on port 9088. */
@RunWith(RobolectricTestRunner.class)
public class LshopServiceTest {
	/**
	 * Served in 100 chunks of 200 bytes, which together cover exactly its 20000 bytes.
	 */
	static final byte[] FILE = new byte[20000];
	/**
	 * Started once for the whole class; its output goes to target/backend.log, and it is destroyed
	 * in stopServers.
	 */
	static Process backend;
	static HttpServer http;
	/**
	 * Volatile because the HttpServer's handler thread writes it and the test thread reads it
	 * after the upload callback arrives.
	 */
	static volatile byte[] posted;

	ServiceController<LshopService> service;
	final List<Client> clients = new ArrayList<Client>();
	final BlockingQueue<JSONObject> broadcasts = new LinkedBlockingQueue<JSONObject>();

	/** The backend stand-in on 8081, and an HTTP server: POST keeps the body, /slow sends FILE in 5 s, else FILE. */
	@BeforeClass
	public static void servers() throws Exception {
		for (int i = 0; i < FILE.length; i++) {
			// Cycles through the 26 lowercase letters, for example index 27 gives 'a' + 1 = 'b',
			// so the body is printable and a download can be compared byte by byte.
			FILE[i] = (byte) ('a' + i % 26);
		}
		backend = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
				.redirectOutput(new File("target/backend.log")).start();
		// Port 0 takes a free port; url() reads it back from getAddress().
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				posted = exchange.getRequestBody().readAllBytes();
			}
			// Every request, POST included, gets a 200 with a length of FILE.length, so geturl and
			// downloads all see the same 20000 bytes.
			exchange.sendResponseHeaders(200, FILE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(FILE, i * 200, 200);
					// Only /slow flushes each chunk and sleeps 50 ms, so its 100 chunks take about
					// 5 s and a transfer stays running long enough for stream signals and cancel.
					if (exchange.getRequestURI().getPath().equals("/slow")) {
						out.flush();
						Thread.sleep(50);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		http.start();
		// Polls up to 500 times 20 ms, about 10 s, before failing the class setup.
		for (int i = 0; !portOpen(8081); i++) {
			assertTrue("backend stand-in did not start", i < 500);
			Thread.sleep(20);
		}
	}

	@AfterClass
	public static void stopServers() {
		backend.destroy();
		http.stop(0);
	}

	@Before
	public void start() throws Exception {
		// Registered before the service starts, so every helper broadcast the service sends during
		// the test lands in broadcasts.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(json(intent.getStringExtra("data")));
			}
		}, new IntentFilter("lin.apps.helper"));
		service = LshopHost.start();
	}

	@After
	public void destroy() throws Exception {
		if (service != null) {
			LshopHost.setNetwork(false); // ends the backend link, so that no retry outlives the test
			// Lets the main looper deliver the connectivity broadcast before the clients go away.
			idle(200);
			closeClients();
			// Must come after closeClients, and freePort after it, or the next test cannot reuse
			// port 9088.
			service.destroy();
			freePort();
		}
	}

	/** Java-WebSocket 1.3.0's stop() can deadlock with a connection that is closing: close them all first. */
	void closeClients() throws Exception {
		for (Client client : clients) {
			client.closeBlocking();
		}
		// Waits until the static server itself has dropped every connection, not only until the
		// clients report closed.
		while (!LshopService.abigServer.connections().isEmpty()) {
			Thread.sleep(10);
		}
	}

	/** Java-WebSocket 1.3.0's stop() leaves its selector open, and with it port 9088 bound: close it for the next test. */
	static void freePort() throws Exception {
		// Reaches the private selector field of WebSocketServer by reflection, since there is no
		// public way to close it.
		Field selector = WebSocketServer.class.getDeclaredField("selector");
		selector.setAccessible(true);
		((Selector) selector.get(LshopService.abigServer)).close();
	}

	@Test
	public void serviceLifeServesPortOpensDbAndRegistersReceivers() throws Exception {
		LshopService s = service.get();
		Application app = RuntimeEnvironment.getApplication();
		// Constructing a Client already asserts that the port accepts a WebSocket handshake.
		new Client();
		assertTrue("9088 is open to other hosts", LshopService.abigServer.getAddress().getAddress().isLoopbackAddress());
		// Throws if the appcache table is missing; the cursor is closed at once because only the
		// query's success matters.
		s.lin_db.rawQuery("select name, value from appcache", null).close();
		assertTrue(hasReceiver(app, s.linhelperlistener) && hasReceiver(app, s.connectionReceiver));

		closeClients();
		service.destroy();
		// Set to null so that destroy() in @After skips its teardown; the port is then freed by
		// hand at the end of the test.
		service = null;
		assertFalse(s.lin_db.isOpen());
		assertFalse(hasReceiver(app, s.linhelperlistener) || hasReceiver(app, s.connectionReceiver));
		// The TCP connection must be accepted yet get no reply within 500 ms; any byte or end of
		// stream from read fails the test, and a refused connection throws out of it.
		try (Socket socket = new Socket("127.0.0.1", 9088)) {
			socket.setSoTimeout(500);
			socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
			fail("a stopped server answered: " + socket.getInputStream().read());
		} catch (SocketTimeoutException e) {
			// no answer: the server is stopped
		}
		freePort();
	}

	@Test
	public void badMessagesLeaveTheServiceServing() throws Exception {
		Client client = new Client();
		// Neither this non-JSON text nor the next message without a signal gets an answer; the
		// select that follows must still be answered, proving the service kept serving.
		client.send("not json");
		client.send("{\"value\":{}}");
		client.send("{\"signal\":\"lin_db_select\",\"value\":{\"name\":\"a\"}}");
		assertEquals("a", next(client.received, "lin_db_select").getJSONObject("value").getString("name"));
	}

	@Test
	public void geturlAnswersThePageBody() throws Exception {
		Client client = new Client();
		// Any path other than /slow returns FILE at once, so /page only has to match the whole
		// body.
		client.send("{\"signal\":\"geturl\",\"value\":{\"url\":\"" + url("/page") + "\"}}");
		assertEquals(new String(FILE), next(client.received, "geturl").getJSONObject("value").getString("content"));
	}

	@Test
	public void uploadSendsProgressThenSuccessAndTheFileAsLargefile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "lshop_data/up.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello upload".getBytes());
		File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private.txt");
		Files.write(outside.toPath(), "private".getBytes());
		Client client = new Client();
		// The path of a file in the app's private files directory, outside external storage; it
		// points at /slow, so an accepted upload would still be running when servicehash is
		// checked.
		client.send(upload(outside.getPath(), "/slow", "u0"));
		// This select round trip works as a barrier: once its answer arrives, the earlier upload
		// request has been handled.
		client.send(cache("lin_db_select", "a", null));
		next(client.received, "lin_db_select");
		assertFalse("a file outside external storage was uploaded", service.get().servicehash.has("u0"));
		// The filepath is taken relative to external storage, where up.txt was written above.
		client.send(upload("/lshop_data/up.txt", "/up", "u1"));
		assertEquals("u1", next(client.received, "uploadfile_progress").getJSONObject("lininfo").getString("signalSessionId"));
		assertEquals("success", next(client.received, "uploadfile_callback").getJSONObject("value").getString("state"));
		// The multipart body the service posted must name its part largefile and carry the file's
		// content.
		String body = new String(posted);
		assertTrue(body, body.contains("name=\"largefile\"") && body.contains("hello upload"));
	}

	@Test
	public void downloadWritesTheFileAndRefusesPathsOutsideExternalStorage() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		Client client = new Client();
		// A dirpath of /../ would place out.bin beside external storage; the asserts below require
		// that no progress for d0 comes first and that the file never appears there.
		client.send(download("/../", "out.bin", "/file", "d0"));
		client.send(download("/dl/", "in.bin", "/file", "d1"));
		assertEquals("d1", next(client.received, "downloadfile_progress").getJSONObject("lininfo").getString("signalSessionId"));
		JSONObject done = next(client.received, "downloadfile_callback");
		assertEquals("success", done.getJSONObject("value").getString("state"));
		assertEquals("d1", done.getJSONObject("lininfo").getString("signalSessionId"));
		// The saved file must equal the 20000 served bytes exactly.
		assertArrayEquals(FILE, Files.readAllBytes(new File(storage, "dl/in.bin").toPath()));
		assertFalse(new File(storage.getParentFile(), "out.bin").exists());
	}

	@Test
	public void streamWaitReturnsOnNotifyAndCancelStopsTheTransfer() throws Exception {
		Client a = new Client();
		Client b = new Client();
		a.send(download("/dl/", "slow.bin", "/slow", "s1"));
		next(a.received, "downloadfile_progress");
		a.send(stream("stream_file_wait", "s1"));
		// Gives the wait 300 ms to answer too early; iterating the queue only reads it and leaves
		// the messages in place.
		idle(300);
		for (JSONObject m : a.received) {
			assertFalse("wait answered before notify", m.getString("signal").equals("stream_file_wait"));
		}
		// The notify comes from a second client, so the wait is released across connections and
		// both answer true.
		b.send(stream("stream_file_notify", "s1"));
		assertTrue(next(b.received, "stream_file_notify").getJSONObject("value").getBoolean("result"));
		assertTrue(next(a.received, "stream_file_wait").getJSONObject("value").getBoolean("result"));

		// The running transfer is kept in servicehash under its session id, which doubles as the
		// stream id.
		Future<?> transfer = (Future<?>) service.get().servicehash.get("s1");
		a.send(stream("stream_file_cancel", "s1"));
		assertTrue(next(a.received, "stream_file_cancel").getJSONObject("value").getBoolean("result"));
		assertTrue(transfer.isCancelled());
	}

	@Test
	public void streamSignalsForAnUnknownStreamAnswerFalse() throws Exception {
		Client client = new Client();
		// Each signal for the unknown id none must answer false, not stay silent.
		for (String signal : new String[] {"stream_file_wait", "stream_file_notify", "stream_file_cancel"}) {
			client.send(stream(signal, "none"));
			assertFalse(next(client.received, signal).getJSONObject("value").getBoolean("result"));
		}
	}

	@Test
	public void helperRequestsAreBroadcastAsGivenOrAsBuilt() throws Exception {
		final List<Intent> toOtherApp = new ArrayList<Intent>();
		// A receiver in an app without HELPER_PERMISSION must see none of the service's helper
		// broadcasts.
		otherApp().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				toOtherApp.add(intent);
			}
		}, new IntentFilter("lin.apps.helper"));
		Client client = new Client();
		client.send("{\"signal\":\"lin_pay\",\"value\":{\"order\":\"o1\"}}");
		assertEquals("o1", next(broadcasts, "lin_pay").getJSONObject("value").getString("order"));
		assertTrue("an app without the permission got the request", toOtherApp.isEmpty());
		// For lin_login_qq the broadcast value carries the signalSessionId taken from lininfo,
		// while lin_pay's value goes out as sent.
		client.send("{\"signal\":\"lin_login_qq\",\"value\":{},\"lininfo\":{\"signalSessionId\":\"q1\"}}");
		assertEquals("q1", next(broadcasts, "lin_login_qq").getJSONObject("value").getString("signalSessionId"));
	}

	@Test
	public void helperAnswersInTheListReachEveryClientOthersNone() throws Exception {
		Client a = new Client();
		Client b = new Client();
		// The broadcast from another app and the signal that is not in the list must both be
		// dropped, so the first message either client gets has to be n1.
		sendHelper(otherApp(), "{\"signal\":\"native_click\",\"value\":{\"id\":\"from another app\"}}");
		sendHelper(RuntimeEnvironment.getApplication(), "{\"signal\":\"not_in_the_list\",\"value\":{}}");
		sendHelper(RuntimeEnvironment.getApplication(), "{\"signal\":\"native_click\",\"value\":{\"id\":\"n1\"}}");
		assertEquals("n1", next(a.received, null).getJSONObject("value").getString("id"));
		assertEquals("n1", next(b.received, null).getJSONObject("value").getString("id"));
	}

	@Test
	public void backendLinkConnectsRelaysRequestsAndAnswersItsState() throws Exception {
		Client client = new Client();
		// A second reconnect must not open a second link: the loop below fails if another
		// socket_state comes before the echoed reply.
		client.send("{\"signal\":\"reconnect\",\"value\":{}}");
		client.send("{\"signal\":\"reconnect\",\"value\":{}}");
		assertEquals("connect", next(client.received, "socket_state").getJSONObject("value").getString("state"));
		// The inner msg is relayed to the node backend, and its reply reaches the client with its
		// fields, here q equal to 1.
		client.send("{\"signal\":\"requestdata\",\"value\":{\"msg\":{\"signal\":\"echoed\",\"q\":1}}}");
		JSONObject message;
		while (!(message = next(client.received, null)).optString("signal").equals("echoed")) {
			assertFalse("a second link was opened", message.optString("signal").equals("socket_state"));
		}
		assertEquals(1, message.getInt("q"));
		client.send("{\"signal\":\"socketstate\",\"value\":{}}");
		assertEquals("connect", next(client.received, "socketstate").getJSONObject("value").getString("state"));
	}

	@Test
	public void cacheReplacesSelectsAndDeletes() throws Exception {
		Client client = new Client();
		client.send(cache("lin_db_replace", "a", "1"));
		client.send(cache("lin_db_select", "a", null));
		JSONObject result = next(client.received, "lin_db_select").getJSONObject("value").getJSONObject("result");
		assertEquals("a", result.getString("name"));
		assertEquals("1", result.getString("value"));
		client.send(cache("lin_db_delete", "a", null));
		client.send(cache("lin_db_select", "a", null));
		// Selecting a deleted name answers with an empty result object, not an error.
		assertEquals(0, next(client.received, "lin_db_select").getJSONObject("value").getJSONObject("result").length());
	}

	@Test
	public void cacheInsertOfAnExistingNameKeepsTheOldValue() throws Exception {
		Client client = new Client();
		client.send(cache("lin_db_insert", "b", "old"));
		// Inserting a name that already exists leaves the stored value unchanged, so the select
		// still reads old.
		client.send(cache("lin_db_insert", "b", "new"));
		client.send(cache("lin_db_select", "b", null));
		assertEquals("old", next(client.received, "lin_db_select").getJSONObject("value").getJSONObject("result").getString("value"));
	}

	@Test
	public void networkStateIsSentAndTheBackendLinkFollowsIt() throws Exception {
		LshopService s = service.get();
		Client client = new Client();
		LshopHost.setNetwork(true);
		// The network state comes first, then the backend link follows it with its own
		// socket_state.
		assertEquals("connect", next(client.received, "network_state").getJSONObject("value").getString("state"));
		assertEquals("connect", next(client.received, "socket_state").getJSONObject("value").getString("state"));
		assertEquals(ConnectivityManager.TYPE_WIFI, LshopService.getConnectedType(s));

		LshopHost.setNetwork(false);
		assertEquals("unconnect", next(client.received, "network_state").getJSONObject("value").getString("state"));
		assertEquals("disconnect", next(client.received, "socket_state").getJSONObject("value").getString("state"));
		// getConnectedType gives -1 when there is no active network.
		assertEquals(-1, LshopService.getConnectedType(s));
	}

	class Client extends WebSocketClient {
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Client() throws Exception {
			super(new URI("ws://127.0.0.1:9088"));
			// connectBlocking returns false if the handshake fails, which fails the test here.
			assertTrue(connectBlocking());
			clients.add(this);
			// Waits until the server counts as many connections as clients exist, so broadcasts to
			// every client reach this one too.
			while (LshopService.abigServer.connections().size() < clients.size()) {
				Thread.sleep(10); // the server counts a connection just after it answers the handshake
			}
		}

		@Override
		public void onMessage(String message) {
			// Text that is not JSON raises an AssertionError carrying the text, on the client's
			// thread.
			received.add(json(message));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/**
	 * Idles the main looper until a message with this signal (any, if null) comes; fails after 10 s.
	 * Pings the clients meanwhile: Java-WebSocket 1.3.0's server can leave a reply queued until its next write.
	 */
	JSONObject next(BlockingQueue<JSONObject> queue, String signal) throws Exception {
		// A ping frame with FIN set, reused for every client.
		FramedataImpl1 ping = new FramedataImpl1(Framedata.Opcode.PING);
		ping.setFin(true);
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Messages with another signal are taken off the queue and dropped, so callers skip
			// earlier answers and cannot read them later.
			JSONObject message = queue.poll(10, TimeUnit.MILLISECONDS);
			if (message != null && (signal == null || signal.equals(message.optString("signal")))) {
				return message;
			}
			for (Client client : clients) {
				// Every 20 rounds, about every 200 ms plus idling time, each still open client
				// pings to push out a reply left queued on the server.
				if (i % 20 == 19 && client.getConnection().isOpen()) {
					client.getConnection().sendFrame(ping);
				}
			}
		}
		fail("no " + signal);
		// Never reached, since fail throws; it only satisfies the compiler.
		return null;
	}

	static void idle(long millis) {
		// Busy-loops on the main looper for the given time, so posted work and broadcasts run
		// meanwhile.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			throw new AssertionError(text, e);
		}
	}

	static boolean portOpen(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean hasReceiver(Application app, BroadcastReceiver receiver) {
		// Matches by identity against the receivers Robolectric holds as registered for the
		// application.
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
	}

	static void sendHelper(Context sender, String data) {
		Intent intent = new Intent("lin.apps.helper");
		intent.putExtra("data", data);
		// The sending context decides which package the broadcast comes from, which the service's
		// filtering depends on.
		sender.sendBroadcast(intent);
	}

	/** Another installed app, one that does not hold HELPER_PERMISSION. */
	static Context otherApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Installs the package in Robolectric's package manager so that createPackageContext can
		// find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return RuntimeEnvironment.getApplication().createPackageContext(info.packageName, 0);
	}

	static String url(String path) {
		return "http://localhost:" + http.getAddress().getPort() + path;
	}

	static String download(String dirpath, String filename, String path, String session) {
		// Arguments are pasted into JSON without escaping, so they must hold no quotes or
		// backslashes.
		return "{\"signal\":\"download_file\",\"value\":{\"dirpath\":\"" + dirpath + "\",\"filename\":\"" + filename
				+ "\",\"actionUrl\":\"" + url(path) + "\"},\"lininfo\":{\"signalSessionId\":\"" + session + "\"}}";
	}

	static String upload(String filepath, String path, String session) {
		return "{\"signal\":\"upload_file\",\"value\":{\"filepath\":\"" + filepath + "\",\"actionUrl\":\"" + url(path)
				+ "\"},\"lininfo\":{\"signalSessionId\":\"" + session + "\"}}";
	}

	static String stream(String signal, String streamid) {
		return "{\"signal\":\"" + signal + "\",\"value\":{\"streamid\":\"" + streamid + "\"}}";
	}

	static String cache(String signal, String name, String content) {
		// A null content leaves the content key out, for example cache("lin_db_select", "a", null)
		// gives {"signal":"lin_db_select","value":{"name":"a"}}.
		return "{\"signal\":\"" + signal + "\",\"value\":{\"name\":\"" + name + "\"" + (content == null ? "" : ",\"content\":\"" + content + "\"") + "}}";
	}
}
