/*
 * Runs MainActivity under Robolectric and checks that the login button, or the action key on the
 * password field, fetches the chat address from the domain page and starts ChatActivity with that
 * IP, port 2010 and the typed credentials. The app's domain URL is fixed, so each test serves the
 * page from a local DomainPage and routes HTTP to it through the JVM proxy properties, which
 * tearDown clears. One test reads a page directly through WebCrawler to check multibyte text.
 */
package com.belnelia.baramchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private HttpServer domainPage;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		domainPage = DomainPage.start(0, "127.0.0.2");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(domainPage.getAddress().getPort()));
		activity = Robolectric.setupActivity(MainActivity.class);
		type(R.id.layout_main_accountID, "alice");
		type(R.id.layout_main_accountPW, "secret");
	}

	@After
	public void tearDown() {
		domainPage.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void type(int id, String text) {
		EditText field = activity.findViewById(id);
		// Makes the field the activity's current focus before it gets its text.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	private void assertChatStarted() {
		assertEquals("도메인 서버에 접속을 시도합니다.", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("127.0.0.2", intent.getStringExtra("IP"));
		// The page gives only the address; the port is expected to be 2010.
		assertEquals(2010, intent.getIntExtra("port", 0));
		assertEquals("alice", intent.getStringExtra("accountID"));
		assertEquals("secret", intent.getStringExtra("accountPW"));
	}

	@Test
	public void loginButtonOpensChatWithTheDomainPageAddress() {
		activity.findViewById(R.id.layout_main_loginButton).performClick();
		// Runs the posted work, so the toast and the started intent exist before the checks.
		shadowOf(activity.getMainLooper()).idle();
		assertChatStarted();
	}

	@Test
	public void domainPageCharactersAcrossReadsStayWhole() throws Exception {
		// 999 ASCII digits and then two Hangul characters of three UTF-8 bytes each, 1005 bytes in
		// all; the first Hangul character takes bytes 999 to 1001, so a read that ends at 1000
		// bytes would split it.
		String page = "1".repeat(999) + "한글";
		domainPage.stop(0);
		domainPage = DomainPage.start(0, page);
		// The new server has a new port, so the proxy port must follow; the host in the URL only
		// goes to the proxy.
		System.setProperty("http.proxyPort", String.valueOf(domainPage.getAddress().getPort()));
		assertEquals(page, new WebCrawler(new URL("http://chat-domain.example/domain.txt")).getPage());
	}

	@Test
	public void goOnThePasswordFieldLogsInToo() {
		EditText password = activity.findViewById(R.id.layout_main_accountPW);
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		shadowOf(activity.getMainLooper()).idle();
		assertChatStarted();
	}
}
