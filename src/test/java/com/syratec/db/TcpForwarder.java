package com.syratec.db;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * While open, forwards a local port to the MariaDB port: a database that answers on that port only then.
 */
public final class TcpForwarder implements Closeable {

	private final ServerSocket server;

	public TcpForwarder(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
	}

	/**
	 * Asks the system for an ephemeral port and releases it at once, so the port is free but may
	 * be taken by another process before the forwarder binds it.
	 */
	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Socket target = new Socket("127.0.0.1", 3306);
				daemon(() -> pump(client, target));
				daemon(() -> pump(target, client));
			} catch (IOException e) {
				// accept fails once close() has closed the server socket, which is how the loop
				// ends.
				return;
			}
		}
	}

	private static void pump(Socket from, Socket to) {
		// Closing both sockets when either direction ends makes the opposite pump's next read or
		// write fail, so both threads finish.
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
