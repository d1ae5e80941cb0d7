package com.rensaza.socket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Client of the local backend service over a Unix domain socket (system property vlx.socket,
 * default /tmp/rensaza-backend.sock). One request a connection: send writes the request and ends
 * the output, receive reads the reply up to the end of the stream.
 */
public class Native {

	static final String SOCKET_PATH = "/tmp/rensaza-backend.sock";

	private SocketChannel channel = null;

	public void open() {
		String path = System.getProperty("vlx.socket", SOCKET_PATH);
		try {
			channel = SocketChannel.open(StandardProtocolFamily.UNIX);
			channel.connect(UnixDomainSocketAddress.of(path));
		} catch (IOException e) {
			close();
			throw new UDSException("open " + path + ": " + e.getMessage(), e);
		}
	}

	public void send(String request) {
		try {
			ByteBuffer buffer = StandardCharsets.UTF_8.encode(request);
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
			channel.shutdownOutput();
		} catch (IOException e) {
			throw new UDSException("send: " + e.getMessage(), e);
		}
	}

	public String receive() {
		try {
			byte[] reply = Channels.newInputStream(channel).readAllBytes();
			return reply.length > 0 ? new String(reply, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new UDSException("receive: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			throw new UDSException("close: " + e.getMessage(), e);
		} finally {
			channel = null;
		}
	}
}
