/*
 * Login screen: on the login button or the keyboard's go action, it reads the account fields and
 * resolves the chat server's host by fetching a text page. It then starts ChatActivity with the
 * host, port and credentials as intent extras. If the fetch throws, the host stays at the loopback
 * address.
 */
package com.belnelia.baramchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		final Button loginButton = (Button) findViewById(R.id.layout_main_loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the soft keyboard before the network fetch and the screen switch.
				hideKeyboard();
				
				final EditText et_accountID = (EditText) findViewById(R.id.layout_main_accountID);
				final EditText et_accountPW = (EditText) findViewById(R.id.layout_main_accountPW);
				
				String accountID = et_accountID.getText().toString();
				String accountPW = et_accountPW.getText().toString();
				// Default used whenever the host lookup below throws.
				String ip = "127.0.0.1";
				
				addToast("도메인 서버에 접속을 시도합니다.");
				
				try {
					WebCrawler webCrawler = new WebCrawler(new URL("http://chat-domain.example/domain.txt"));
					// The fetched page text is used as the host exactly as returned.
					ip = webCrawler.getPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Matches the port that ChatActivity assumes when the extra is missing.
				final int port = 2010;

				Intent intent = new Intent(MainActivity.this, ChatActivity.class);
				intent.putExtra("IP", ip);
				intent.putExtra("port", port);
				intent.putExtra("accountID", accountID);
				intent.putExtra("accountPW", accountPW);
				MainActivity.this.startActivity(intent);
			}
		});
		final EditText et_pw_text = (EditText) findViewById(R.id.layout_main_accountPW);
		// The password field's go key reuses the login click handler.
		et_pw_text.setImeOptions(EditorInfo.IME_ACTION_GO);
		et_pw_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch(actionId) {
				case EditorInfo.IME_ACTION_GO:
					loginButton.callOnClick();
					handled = true;
					break;
				}
				return handled;
			}
		});
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the currently focused view's window token to identify which window's keyboard to
		// hide.
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void addToast(final String message) {
		// Posted to the UI thread so callers on any thread can show a toast.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
