// Replacement for the socket.io client API that LshopService implements: what SocketIO reports.
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onMessage(JSONObject json, IOAcknowledge ack);

	void onMessage(String data, IOAcknowledge ack);

	void onError(SocketIOException socketIOException);

	void onDisconnect();

	void onConnect();

	void on(String event, IOAcknowledge ack, Object... args);
}
