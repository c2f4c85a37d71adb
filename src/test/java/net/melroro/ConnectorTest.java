/*
 * Checks that Connector.open chooses a connection class from the URL scheme, and that socket
 * failures come back as IOException. The first test opens each supported scheme plus a real
 * loopback socket; the second feeds refused and malformed socket URLs.
 */
package net.melroro;

import static org.junit.Assert.*;

import app.sms.SmsConnection;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import net.melroro.file.FileConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	@Test
	public void choosesConnectionByScheme() throws Exception {
		assertTrue(Connector.open("sms://10086") instanceof SmsConnection);
		// A mixed-case "Http" scheme still gives an HTTP connection, while the upper-case "SOCKET"
		// URL below gives null.
		assertTrue(Connector.open("Http://127.0.0.1/x") instanceof HttpConnectionImpl);
		assertTrue(Connector.open("file:///data/x") instanceof FileConnection);
		assertNull(Connector.open("ftp://127.0.0.1/x"));
		assertNull(Connector.open("SOCKET://127.0.0.1:1"));

		// Port 0 lets the OS pick a free port; accept completes the handshake before the client
		// closes.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Connection conn = Connector.open("socket://127.0.0.1:" + server.getLocalPort());
			assertTrue(conn instanceof SocketConnection);
			try (Socket accepted = server.accept()) {
				conn.close();
			}
		}
	}

	@Test
	public void failuresAreIOExceptions() throws Exception {
		int refused;
		// The server closes at once, so a connect to its port is expected to be refused.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			refused = server.getLocalPort();
		}
		// Refused port, missing "//", missing port, and a non-numeric port.
		String[] bad = {"socket://127.0.0.1:" + refused, "socket:127.0.0.1:80", "socket://127.0.0.1", "socket://127.0.0.1:port"};
		for (String url : bad) {
			try {
				Connector.open(url);
				fail(url);
			} catch (IOException expected) {
			}
		}
		try {
			// The constructor itself must throw ConnectionNotFoundException, a narrower type than
			// the loop checks.
			new SocketConnection("127.0.0.1", refused);
			fail();
		} catch (ConnectionNotFoundException expected) {
		}
	}
}
