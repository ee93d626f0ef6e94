// Replacement for the socket.io client API that LshopService names: why the link failed.
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}
}
