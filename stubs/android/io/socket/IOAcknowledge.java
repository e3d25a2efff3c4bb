// Stand-in for the socket.io Java client's IOAcknowledge (the app only receives it; it never calls it).
package io.socket;

/**
 * No ack(Object...) method is declared here, whereas the client's interface declares one.
 */
public interface IOAcknowledge {
}
