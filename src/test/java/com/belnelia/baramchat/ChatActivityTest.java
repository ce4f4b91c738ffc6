/*
 * Runs ChatActivity under Robolectric against a loopback GameServer, or against one-off socket
 * peers that answer with hand-built frames, and checks the chat log, toasts, the loading dialog
 * and whether the screen finishes. Each test starts the activity from an intent that carries the
 * address, port and credentials, and captures the activity's network thread so destroy can wait
 * for it. That thread does the network work, so assertions poll through waitFor, which also moves
 * the paused main looper on so posted UI updates run. All tests share one GameServer that knows a
 * single account, alice with password secret.
 */
package com.belnelia.baramchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Created once for all tests and closed after them; GameServer keys players by name, so each
	 * new alice login closes the previous map connection.
	 */
	private static GameServer server;
	private ActivityController<ChatActivity> controller;
	private ChatActivity activity;
	/**
	 * Read right after setup from the static ChatActivity.thr; destroy joins it for up to 5 s so
	 * one test's thread has ended before the next begins.
	 */
	private Thread network;

	@BeforeClass
	public static void startServers() throws IOException {
		// Port 0 lets the system pick a free gateway port; the account string is split at its
		// first colon into ID and password.
		server = new GameServer(0, "alice:secret");
	}

	@AfterClass
	public static void stopServers() throws IOException {
		server.close();
	}

	private ChatActivity start(int port, String id, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("IP", InetAddress.getLoopbackAddress().getHostAddress()).putExtra("port", port)
				.putExtra("accountID", id).putExtra("accountPW", password);
		// setup() takes the activity through create, start and resume, so the network thread is
		// already in ChatActivity.thr when it is read on the next line.
		controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		network = ChatActivity.thr;
		return activity = controller.get();
	}

	private void login() {
		start(server.gatewayPort, "alice", "secret");
		// Login counts as done once the static socket holds user data with a slot of zero or more;
		// GameServer sends the 0x1E user data frame and then the spell frame, and the spell frame
		// is what sets the slot.
		waitFor(() -> ChatActivity.sock != null && ChatActivity.sock.ud != null && ChatActivity.sock.ud.slot >= 0);
	}

	@After
	public void destroy() throws InterruptedException {
		// Tests that destroy the activity themselves skip a second destroy here.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		network.join(5000);
		// Runs main-looper tasks that the network thread posted before it ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Up to 400 rounds of 25 ms: the sleep gives the network thread real time, and idleFor
		// advances the looper clock and runs due tasks; that is about 10 s at most before the
		// final assert fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(condition.getAsBoolean());
	}

	private List<TextView> log() {
		LinearLayout log = activity.findViewById(R.id.layout_chat_log);
		List<TextView> lines = new ArrayList<>();
		for (int i = 0; i < log.getChildCount(); i++)
			lines.add((TextView) log.getChildAt(i));
		return lines;
	}

	/**
	 * Matches the whole text exactly, so "alice: " does not match "alice: x"; returns null when no
	 * line matches.
	 */
	private TextView line(String text) {
		for (TextView line : log())
			if (line.getText().toString().equals(text))
				return line;
		return null;
	}

	/** Waits for the line and checks that it has the text colour of the style. */
	private void assertLine(String text, int style) {
		waitFor(() -> line(text) != null);
		// Applies the style to a fresh TextView to get the expected colour, so no colour value is
		// written in the test.
		TextView styled = new TextView(activity);
		styled.setTextAppearance(style);
		assertEquals(text, styled.getCurrentTextColor(), line(text).getCurrentTextColor());
	}

	private void send(String text) {
		((EditText) activity.findViewById(R.id.layout_chat_text)).setText(text);
		activity.findViewById(R.id.layout_chat_button).performClick();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private void assertFinishesWith(String toast) {
		waitFor(activity::isFinishing);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginClosesTheLoadingDialog() {
		start(server.gatewayPort, "alice", "secret");
		// The success toast is the signal that login finished; the dialog checks run only after
		// it.
		waitFor(() -> "접속 성공!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ChatActivity.loadingDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersTextAndGoesBack() {
		// GameServer answers a wrong password with a 0x02 frame that carries this text, and the
		// activity must show that text as its toast.
		start(server.gatewayPort, "alice", "wrong");
		assertFinishesWith("아이디 또는 비밀번호가 맞지 않습니다.");
	}

	@Test
	public void noServerListening() throws IOException {
		// Binds a free port and releases it at once, so nothing is listening there when the app
		// connects.
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		start(port, "alice", "secret");
		assertFinishesWith("서버의 숨소리가 희미합니다");
	}

	@Test
	public void sayComesBackAsASay() {
		login();
		// The mode starts as the shout mode; two taps move it through whisper to say (see the mode
		// test).
		tap(R.id.layout_chat_subbutton);
		tap(R.id.layout_chat_subbutton);
		send("안녕");
		// GameServer sends a say back to every player as a 0x0d frame of "name: text" and copies
		// the type byte from the app's frame.
		assertLine("alice: 안녕", R.style.messageType1000);
		// The input field is cleared after a send.
		assertEquals("", ((EditText) activity.findViewById(R.id.layout_chat_text)).getText().toString());
	}

	@Test
	public void whisperGoesToTheOwnIdByDefault() {
		login();
		// One tap selects whisper, and the target field starts with the user's own ID, so alice
		// whispers to herself.
		tap(R.id.layout_chat_subbutton);
		send("hi");
		// GameServer sends "sender\" text" to the target and "target< text" to the sender; both
		// arrive here because sender and target are the same connection.
		assertLine("alice\" hi", R.style.messageType0);
		assertLine("alice< hi", R.style.messageType0);
	}

	@Test
	public void shoutUsesTheSlotFromTheSpellList() {
		login();
		// With no tap the mode is shout; GameServer relays a 0x0F frame only when its [5] equals
		// the slot it handed out, so this line appearing shows the activity used that slot.
		send("야호");
		assertLine("alice: 야호", R.style.messageType4);
	}

	@Test
	public void sendActionSendsAndEmptyTextSendsNothing() {
		login();
		tap(R.id.layout_chat_subbutton);
		tap(R.id.layout_chat_subbutton);
		EditText text = activity.findViewById(R.id.layout_chat_text);
		// The first send action has empty text; the action on "x" must still send.
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		text.setText("x");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertLine("alice: x", R.style.messageType1000);
		// Frames on one connection are handled in order, so an echo of the empty send would
		// already be in the log once "alice: x" has arrived.
		assertNull(line("alice: "));
	}

	@Test
	public void modeButtonCyclesAndTheWhisperRowKeepsItsName() {
		// No login here: the mode button and whisper row are checked without a server reply.
		start(server.gatewayPort, "alice", "secret");
		Button mode = activity.findViewById(R.id.layout_chat_subbutton);
		View row = activity.findViewById(R.id.layout_chat_submessage);
		EditText target = activity.findViewById(R.id.layout_chat_whispertarget);
		assertEquals("사자후", mode.getText().toString());
		assertEquals(View.GONE, row.getVisibility());
		mode.performClick();
		assertEquals("귓속말", ChatActivity.sendType);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("alice", target.getText().toString());
		target.setText("bob");
		mode.performClick();
		assertEquals("말하기", mode.getText().toString());
		assertEquals(View.GONE, row.getVisibility());
		mode.performClick();
		assertEquals("사자후", mode.getText().toString());
		mode.performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		// The whisper target typed earlier survives a full cycle through the other modes.
		assertEquals("bob", target.getText().toString());
	}

	@Test
	public void settingButtonsSwitchShoutsAndWhispers() {
		login();
		tap(R.id.layout_chat_setting_button1);
		// Both options start on in GameServer, so the first toggle of each reports it off as a
		// type-3 message.
		assertLine("사자후 듣기: 끔", R.style.messageType3);
		tap(R.id.layout_chat_setting_button2);
		assertLine("귓속말 듣기: 끔", R.style.messageType3);
	}

	@Test
	public void backTwiceClosesTheScreenAndTheSocket() {
		login();
		// Kept before destroy because the test reads its socket field after the screen is gone.
		MySocket sock = ChatActivity.sock;
		activity.onBackPressed();
		assertEquals("종료하려면 한 번 더 눌러주셈", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity leaves the socket field null.
		assertNull(sock.socket);
	}

	@Test
	public void cancellingWhileConnectingLeavesNoConnection() throws IOException {
		InetAddress here = InetAddress.getLoopbackAddress();
		// Backlog 1 and two connections that are never accepted leave the queue full, so the app's
		// connect hangs.
		try (ServerSocket gateway = new ServerSocket(0, 1, here);
				Socket queued1 = new Socket(here, gateway.getLocalPort());
				Socket queued2 = new Socket(here, gateway.getLocalPort())) {
			// the gateway's queue is full, so the app's connect waits until the two are taken
			gateway.setSoTimeout(10000);
			start(gateway.getLocalPort(), "alice", "secret");
			// Cancelling the dialog while the connect hangs must finish the activity; idle runs
			// the cancel handling.
			ChatActivity.loadingDialog.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			controller.pause().stop().destroy();
			// Accepting the two queued sockets lets the app's pending connection in as the third
			// accept; the 10 s timeout makes accept fail if it never comes.
			gateway.accept().close();
			gateway.accept().close();
			try (Socket app = gateway.accept()) {
				// End of stream on the first read means the app closed its connection without
				// sending anything.
				assertEquals(-1, app.getInputStream().read());
			}
		}
	}

	/** A gateway that answers the version check with the given bytes, then stays silent. */
	private static int peer(byte[] answer) throws IOException {
		// Backlog 1 and a single accept serve one connection; the try closes the listening socket
		// after it.
		ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = listening; Socket socket = s.accept()) {
				InputStream in = socket.getInputStream();
				// One read of up to 10 bytes takes the app's version check, whatever its size.
				in.read(new byte[10]);
				socket.getOutputStream().write(answer);
				// Keeps the connection open, discarding input, until the app closes it.
				while (in.read() >= 0) {
				}
			} catch (IOException e) {
				// the app left
			}
		}).start();
		return listening.getLocalPort();
	}

	/** An encrypted frame with the type in [5] and the text's length in [at], the text after it. */
	private static byte[] encrypted(int opcode, int type, int at, String text) {
		// For 0x0a with at = 7 the length field is two bytes, [6..7]; frame fills only [7],
		// leaving [6] zero, which fits texts under 256 bytes.
		byte[] f = GameServer.frame(opcode, at, text.getBytes(Charset.forName("EUC-KR")));
		f[5] = (byte) type;
		// A new Crypt uses its default cipher, because this peer never hands the app one.
		new Crypt().crypt(f);
		return f;
	}

	@Test
	public void receivedLinesKeepTheirStyleAndTheLogKeeps500() throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// 501 message lines, "0" to "500", then one say line of type 2.
		for (int i = 0; i <= 500; i++)
			frames.write(encrypted(0x0a, 0, 7, String.valueOf(i)));
		frames.write(encrypted(0x0d, 2, 10, "fading"));
		start(peer(frames.toByteArray()), "alice", "secret");
		// the fading line takes the 500th place, then leaves
		waitFor(() -> log().size() == 499 && line("500") == log().get(498));
		assertEquals("2", log().get(0).getText().toString());
		assertLine("500", R.style.messageType0);
	}

	@Test
	public void sevenByteCipherReplyMeansMobileRefused() throws IOException {
		// A 0x00 reply of 7 bytes, shorter than the 20-byte cipher frame GameServer sends, must
		// end the screen with this toast.
		start(peer(GameServer.frame(0x00, 7)), "alice", "secret");
		assertFinishesWith("서버에서 모바일 기기 접속을 차단하였습니다.");
	}

	@Test
	public void malformedServerMoveEndsTheScreen() throws IOException {
		// A 0x03 server move of 23 bytes; its token length in [22] points past the end.
		byte[] move = GameServer.frame(0x03, 23);
		move[22] = 5; // a token longer than the packet
		start(peer(move), "alice", "secret");
		assertFinishesWith("뭔가 문제가 터졌는데\n그게 뭔진 모르겠습니다");
	}

	@Test
	public void overLongLengthsGiveErrorLines() throws IOException {
		byte[] message = GameServer.frame(0x0a, 10);
		message[7] = 3; // 3 bytes of text, 2 there
		byte[] say = GameServer.frame(0x0d, 12);
		say[10] = 2; // 2 bytes of text, 1 there
		// Each frame is encrypted with its own new Crypt; the 5-byte header stays readable, so the
		// app can still split the two frames.
		new Crypt().crypt(message);
		new Crypt().crypt(say);
		byte[] both = new byte[22];
		System.arraycopy(message, 0, both, 0, 10);
		System.arraycopy(say, 0, both, 10, 12);
		// Both frames go out in one answer, 10 + 12 = 22 bytes.
		start(peer(both), "alice", "secret");
		waitFor(() -> log().size() == 2);
		assertTrue(log().get(0).getText().toString().startsWith("Error: parseMapMessage("));
		assertTrue(log().get(1).getText().toString().startsWith("Error: parseMapSay("));
		// An error from parseMapSay is styled as messageType11.
		assertLine(log().get(1).getText().toString(), R.style.messageType11);
	}
}
