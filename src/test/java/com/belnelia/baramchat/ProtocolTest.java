/*
 * Plain JUnit tests of Crypt and MySocket, without Robolectric. The cipher test checks, for every
 * type from 0 to 9, that crypt leaves the 5-byte header alone, changes the body and restores it
 * when applied again. The recv tests connect a MySocket to a loopback ServerSocket before each
 * test, write bytes from the accepted socket and check framing: two frames in one read, one frame
 * split over two reads, and bytes that do not start with 0xAA. ud stays null until a user data
 * frame arrives.
 */
package com.belnelia.baramchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

public class ProtocolTest {
	private ServerSocket listening;
	private Socket server;
	private OutputStream out;
	private MySocket sock;

	@Test
	public void cryptUndoesItselfForEachCipherType() {
		// A fixed seed gives the same bytes on every run.
		Random random = new Random(1);
		for (int type = 0; type <= 9; type++) {
			byte[] plain = new byte[40];
			random.nextBytes(plain);
			plain[1] = 0;
			// Length 37 in [1..2] gives 37 + 3 = 40 bytes, the size that crypt must return.
			plain[2] = 37;
			Crypt crypt = new Crypt();
			crypt.crypt_type = (byte) type;
			random.nextBytes(crypt.crypt_seed);
			byte[] data = plain.clone();
			assertEquals(40, crypt.crypt(data));
			assertFalse("type " + type, Arrays.equals(plain, data));
			assertArrayEquals(Arrays.copyOf(plain, 5), Arrays.copyOf(data, 5));
			crypt.crypt(data);
			assertArrayEquals("type " + type, plain, data);
		}
	}

	@Before
	public void connect() throws IOException {
		listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The constructor connects; backlog 1 holds the connection until accept takes it.
		sock = new MySocket(InetAddress.getLoopbackAddress().getHostAddress(), listening.getLocalPort());
		server = listening.accept();
		out = server.getOutputStream();
	}

	@After
	public void close() throws IOException {
		sock.close();
		server.close();
		listening.close();
	}

	/**
	 * Opcode 0x1E, total size 5, so a length field of 2.
	 */
	private static final byte[] USER_DATA = GameServer.frame(0x1E, 5);

	/** The spell 사자후 of type 1 at slot 7, encrypted with a new connection's cipher. */
	private static byte[] shoutSpell() throws IOException {
		byte[] f = GameServer.frame(0x17, 7, "사자후".getBytes("euc-kr"));
		f[5] = 7;
		f[6] = 1;
		new Crypt().crypt(f);
		return f;
	}

	/** Writes the parts at once, so that one read takes them all. */
	private void write(byte[]... parts) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part);
		out.write(all.toByteArray());
	}

	@Test
	public void recvParsesTwoFramesOfOneRead() throws IOException {
		write(USER_DATA, shoutSpell());
		sock.recv();
		// Slot 7 comes from the second frame, so recv went past the first frame of the read.
		assertEquals(7, sock.ud.slot);
	}

	@Test
	public void recvJoinsAFrameSplitOverReads() throws IOException {
		write(Arrays.copyOf(USER_DATA, 3));
		sock.recv();
		// Three bytes are not a whole frame, so nothing is parsed yet.
		assertNull(sock.ud);
		write(Arrays.copyOfRange(USER_DATA, 3, 5));
		sock.recv();
		assertNotNull(sock.ud);
	}

	@Test
	public void recvDropsBytesWithout0xAA() throws IOException {
		write(new byte[] { 1, 2, 3 }, USER_DATA);
		sock.recv();
		// A read that does not start with 0xAA is dropped whole, including the frame written after
		// the junk.
		assertNull(sock.ud);
		write(USER_DATA);
		sock.recv();
		assertNotNull(sock.ud);
	}
}
