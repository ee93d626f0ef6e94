// Replacement for the socket.io client API that LshopService calls; it hands the work on to io.socket:socket.io-client.
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Arrays;

public class SocketIO {
	private final Socket socket;
	private IOCallback callback;

	public SocketIO(String url) throws URISyntaxException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false; // the service reconnects by itself
		socket = IO.socket(url, options);
	}

	public void connect(final IOCallback callback) {
		this.callback = callback;
		socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(new SocketIOException(String.valueOf(args[0]))));
		socket.on(Socket.EVENT_DISCONNECT, args -> {
			if ("io server disconnect".equals(args[0])) {
				callback.onDisconnect();
			} else {
				callback.onError(new SocketIOException(String.valueOf(args[0])));
			}
		});
		socket.onAnyIncoming(args -> callback.on(args[0].toString(), null, Arrays.copyOfRange(args, 1, args.length)));
		socket.connect();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void disconnect() {
		socket.off();
		socket.offAnyIncoming();
		socket.disconnect();
		// socket.off() has already removed the EVENT_DISCONNECT listener, so the callback hears of
		// this disconnect only through this direct call.
		callback.onDisconnect();
	}
}
