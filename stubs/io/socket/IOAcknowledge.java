// Replacement for the socket.io client API that LshopService names: an event's acknowledgement, which it never calls.
package io.socket;

public interface IOAcknowledge {
}
