// Stand-in for the game's servers, which can't be had here: a gateway, a login server and a map server
// on this machine, speaking the packet protocol as MySocket does, with the app's own Crypt for the
// cipher. It keeps accounts given as ID:password, logs players in and carries says, whispers and
// shouts between the players on its map server. Not the game: nothing else of it is there.
package com.belnelia.baramchat;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer implements Closeable {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	private final Map<String, String> accounts = new HashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet(); // handed out by the gateway
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // handed out by the login server
	private final Map<String, Player> players = new ConcurrentHashMap<>(); // on the map server
	private final List<ServerSocket> servers = new ArrayList<>();
	private final Random random = new Random();
	private final int loginPort;
	private final int mapPort;
	public final int gatewayPort;

	/** Starts the three servers; the gateway on the given port (0: any free one). */
	public GameServer(int gatewayPort, String... accounts) throws IOException {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		this.gatewayPort = listen(gatewayPort, this::gateway);
		loginPort = listen(0, this::login);
		mapPort = listen(0, this::map);
	}

	/** Starts the servers with the accounts given, the gateway on 2010, and the domain page on 8010. */
	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(2010, args);
		String address = InetAddress.getLoopbackAddress().getHostAddress();
		DomainPage.start(8010, address);
		System.out.println("gateway " + address + ":" + server.gatewayPort + ", domain page port 8010, "
				+ server.accounts.size() + " accounts");
	}

	private interface Handler {
		void handle(Connection c) throws IOException;
	}

	private int listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(server);
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon(() -> {
						try (Connection c = new Connection(socket)) {
							handler.handle(c);
						} catch (IOException e) {
							// the app left
						}
					});
				} catch (IOException e) {
					// closed
				}
			}
		});
		return server.getLocalPort();
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		for (ServerSocket server : servers)
			server.close();
		for (Player player : players.values())
			player.connection.close();
	}

	private void gateway(Connection c) throws IOException {
		for (byte[] f; (f = c.read()) != null;) {
			if (f[3] == 0x00) { // version check: this connection's cipher
				c.crypt.crypt_type = (byte) random.nextInt(10);
				random.nextBytes(c.crypt.crypt_seed);
				byte[] cipher = frame(0x00, 20);
				cipher[9] = c.crypt.crypt_type;
				cipher[10] = 9;
				System.arraycopy(c.crypt.crypt_seed, 0, cipher, 11, 9);
				c.send(cipher, false);
			} else if (f[3] == 0x57) {
				c.crypt.crypt(f);
				if (f[5] == 1) { // server list: one server
					byte[] list = frame(0x56, 6);
					list[5] = 1;
					c.send(list, true);
				} else { // server selected: move to the login server
					byte[] token = new byte[8];
					random.nextBytes(token);
					tokens.add(key(token, 0, 8));
					c.send(address(frame(0x03, 22, token), c, loginPort), false);
				}
			}
		}
	}

	private void login(Connection c) throws IOException {
		byte[] f = c.read();
		if (f == null || f[3] != 0x10 || !tokens.remove(key(f, 16, f[15] & 0xFF)))
			return;
		c.useCipher(f);
		c.send(frame(0x60, 5), false);
		while ((f = c.read()) != null) {
			if (f[3] != 0x03)
				continue;
			c.crypt.crypt(f);
			int idLength = f[5] & 0xFF;
			String id = new String(f, 6, idLength, EUC_KR);
			String password = new String(f, 7 + idLength, f[6 + idLength] & 0xFF, EUC_KR);
			if (!password.equals(accounts.get(id))) {
				byte[] text = "아이디 또는 비밀번호가 맞지 않습니다.".getBytes(EUC_KR);
				c.send(frame(0x02, 6, text), true);
				continue;
			}
			c.send(frame(0x02, 7), true); // no text: logged in
			byte[] session = new byte[8];
			random.nextBytes(session);
			sessions.put(key(session, 0, 8), id);
			byte[] mapLogin = address(frame(0x03, 30, id.getBytes(EUC_KR)), c, mapPort);
			System.arraycopy(session, 0, mapLogin, 22, 8);
			c.send(mapLogin, false);
		}
	}

	private void map(Connection c) throws IOException {
		byte[] f = c.read();
		if (f == null || f[3] != 0x10)
			return;
		String name = sessions.remove(key(f, 15, 8));
		if (name == null || !name.equals(new String(f, 24, f[23] & 0xFF, EUC_KR)))
			return;
		c.useCipher(f);
		Player player = new Player(name, c, 1 + random.nextInt(26));
		Player before = players.put(name, player);
		if (before != null)
			before.connection.close();
		try {
			c.send(frame(0x1E, 5), false); // user data
			byte[] spell = frame(0x17, 7, "사자후".getBytes(EUC_KR));
			spell[5] = (byte) player.shoutSlot;
			spell[6] = 1;
			c.send(spell, true);
			while ((f = c.read()) != null) {
				c.crypt.crypt(f);
				chat(player, f);
			}
		} finally {
			players.remove(name, player);
		}
	}

	private void chat(Player player, byte[] f) throws IOException {
		switch (f[3]) {
		case 0x0E: { // say
			byte[] say = frame(0x0d, 10, (player.name + ": " + new String(f, 7, f[6] & 0xFF, EUC_KR)).getBytes(EUC_KR));
			say[5] = f[5];
			for (Player other : players.values())
				other.connection.send(say.clone(), true);
			break;
		}
		case 0x19: { // whisper
			int targetLength = f[5] & 0xFF;
			String target = new String(f, 6, targetLength, EUC_KR);
			String text = new String(f, 7 + targetLength, f[6 + targetLength] & 0xFF, EUC_KR);
			Player to = players.get(target);
			if (to == null)
				player.message(3, target + "님은 접속 중이 아닙니다.");
			else if (!to.whispers)
				player.message(3, target + "님은 귓속말을 받지 않습니다.");
			else {
				to.message(0, player.name + "\" " + text);
				player.message(0, target + "< " + text);
			}
			break;
		}
		case 0x0F: // shout, with the slot of the spell that was handed out
			if (f[5] != player.shoutSlot)
				break;
			String shout = player.name + ": " + new String(f, 6, f.length - 7, EUC_KR);
			for (Player other : players.values())
				if (other.shouts)
					other.message(4, shout);
			break;
		case 0x1B: // option
			if (f[5] == 3) {
				player.shouts = !player.shouts;
				player.message(3, "사자후 듣기: " + (player.shouts ? "켬" : "끔"));
			} else if (f[5] == 1) {
				player.whispers = !player.whispers;
				player.message(3, "귓속말 듣기: " + (player.whispers ? "켬" : "끔"));
			}
			break;
		default: // ping and the rest
			break;
		}
	}

	/** A frame of the given size: 0xAA, the length, the opcode; the rest is the caller's. */
	static byte[] frame(int opcode, int size) {
		byte[] f = new byte[size];
		f[0] = (byte) 0xAA;
		f[1] = (byte) ((size - 3) >> 8);
		f[2] = (byte) (size - 3);
		f[3] = (byte) opcode;
		return f;
	}

	/** A frame with the text's length in [at] and the text after it. */
	static byte[] frame(int opcode, int at, byte[] text) {
		byte[] f = frame(opcode, at + 1 + text.length);
		f[at] = (byte) text.length;
		System.arraycopy(text, 0, f, at + 1, text.length);
		return f;
	}

	/** Puts the address this connection was reached at, reversed, in [4..7] and the port in [8..9]. */
	private static byte[] address(byte[] f, Connection c, int port) {
		byte[] ip = c.socket.getLocalAddress().getAddress();
		for (int i = 0; i < 4; i++)
			f[4 + i] = ip[3 - i];
		f[8] = (byte) (port >> 8);
		f[9] = (byte) port;
		return f;
	}

	private static String key(byte[] b, int from, int length) {
		return new String(b, from, Math.min(length, b.length - from), StandardCharsets.ISO_8859_1);
	}

	private static class Player {
		final String name;
		final Connection connection;
		final int shoutSlot;
		volatile boolean shouts = true;
		volatile boolean whispers = true;

		Player(String name, Connection connection, int shoutSlot) {
			this.name = name;
			this.connection = connection;
			this.shoutSlot = shoutSlot;
		}

		void message(int type, String message) throws IOException {
			byte[] text = message.getBytes(EUC_KR);
			byte[] f = frame(0x0a, 7, text); // the length is two bytes, [6..7]
			f[5] = (byte) type;
			f[6] = (byte) (text.length >> 8);
			connection.send(f, true);
		}
	}

	private static class Connection implements Closeable {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final Crypt crypt = new Crypt();
		byte key;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		/** The next frame, or null at the end. */
		byte[] read() throws IOException {
			int magic = in.read();
			if (magic != 0xAA)
				return null;
			int length = in.readUnsignedShort();
			byte[] f = new byte[length + 3];
			f[0] = (byte) magic;
			f[1] = (byte) (length >> 8);
			f[2] = (byte) length;
			in.readFully(f, 3, length);
			return f;
		}

		/** Takes the cipher that the app names in its 0x10 packet: [4] type, [6..14] seed. */
		void useCipher(byte[] f) {
			crypt.crypt_type = f[4];
			System.arraycopy(f, 6, crypt.crypt_seed, 0, 9);
		}

		synchronized void send(byte[] f, boolean encrypted) throws IOException {
			if (encrypted) {
				f[4] = key++;
				crypt.crypt(f);
			}
			out.write(f);
			out.flush();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
