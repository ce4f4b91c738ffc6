/*
 * Runs the chat screen: it reads the server address and account from the launching intent,
 * connects on a worker thread and shows incoming messages in a scrolling log. onCreate sets up the
 * ad banner, a cancelable loading dialog and the send controls, then starts a thread that executes
 * run(). run() opens a MySocket, sends a version check and loops on recv(), pinging the server
 * about once a second; any failure ends in a toast and finish(). State lives in static fields
 * (sock, thr, sendType, whisperTarget, scrollView), shared between the UI thread and the worker
 * thread. addLog, addToast and addToastWithFinish hop onto the UI thread through runOnUiThread, so
 * any thread may call them.
 */
package com.belnelia.baramchat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ChatActivity extends Activity implements Runnable{
	/**
	 * Filled from intent extras in onCreate; static, so each new ChatActivity overwrites them.
	 */
	public static String IP;
	public static int port;
	public static String accountID;
	public static String accountPW;
	
	/**
	 * Points at the most recently created instance.
	 */
	public static ChatActivity ca;
	/**
	 * Assigned by run() on the worker thread and read by the UI click handlers; it is null until
	 * the connection is made and again after onDestroy.
	 */
	public static MySocket sock;
	public static Thread thr;
	/**
	 * Holds one of the three mode labels that the send handler maps to sendShout, sendWhisper or
	 * sendSay.
	 */
	public static String sendType;
	public static String whisperTarget;
	/**
	 * Time of the last touch on the log; addLog stops auto-following for 2 s after it.
	 */
	private static long mScrollTime = System.currentTimeMillis();
	/**
	 * Time of the last back press that showed the exit toast; onBackPressed compares against it.
	 */
	public static long mCancelPressedTime = 0;
	
	private static AdView adView;
	public static ProgressDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ca = this;
		
		Intent intent = getIntent();
		IP = intent.getStringExtra("IP");
		// Falls back to port 2010 when the extra is absent.
		port = intent.getIntExtra("port", 2010);
		accountID = intent.getStringExtra("accountID");
		accountPW = intent.getStringExtra("accountPW");
		
		sendType = "사자후";
		// The whisper target starts as the user's own account ID until the whisper field is
		// edited.
		whisperTarget = accountID;
		
		setContentView(R.layout.layout_chat);
		
		adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    LinearLayout ll_ad = (LinearLayout) findViewById(R.id.layout_chat_ad);
	    ll_ad.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		// Cancelling the dialog with back closes the whole screen.
		loadingDialog = ProgressDialog.show(this, "기다려달라", "서버 연결하는 중...", false, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ChatActivity.this.finish();
			}
		});
		loadingDialog.setCanceledOnTouchOutside(false);
		
		final Button settingButton1 = (Button) findViewById(R.id.layout_chat_setting_button1);
		final Button settingButton2 = (Button) findViewById(R.id.layout_chat_setting_button2);
		final Button sendButton = (Button) findViewById(R.id.layout_chat_button);
		final Button subButton = (Button) findViewById(R.id.layout_chat_subbutton);
		
		settingButton1.setTextAppearance(this, R.style.messageType4);
		settingButton1.setBackgroundColor(Color.parseColor("#CE8E6B"));
		settingButton2.setTextAppearance(this, R.style.messageType0);
		settingButton2.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		settingButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Failures, including a null sock before connecting, are silently ignored
					// here.
					sock.sendOption(3);
				} catch (Exception e) {}
			}
		});
		settingButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					sock.sendOption(1);
				} catch (Exception e) {}
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et_chat_text = (EditText) findViewById(R.id.layout_chat_text);
				// Empty input sends nothing and leaves the connection untouched.
				if (et_chat_text.getText().toString().length() == 0)
					return;
				
				try {
					if (sendType.equals("사자후")) {
						sock.sendShout(et_chat_text.getText().toString());
					}
					else if (sendType.equals("귓속말")) {
						EditText et_whisper_target = (EditText) findViewById(R.id.layout_chat_whispertarget);
						sock.sendWhisper(et_whisper_target.getText().toString(), et_chat_text.getText().toString());
					}
					else if (sendType.equals("말하기")) {
						sock.sendSay(et_chat_text.getText().toString(), 0);
					}
					// The field is cleared only after the send call returned without throwing.
					et_chat_text.setText("");
				} catch (Exception e) {
					e.printStackTrace();
					addToast("서버와의 연결이 종료되었습니다.");
					finish();
				}
			}
		});
		final EditText et_chat_text = (EditText) findViewById(R.id.layout_chat_text);
		// The keyboard's send key is routed through the send button so both paths share one
		// handler.
		et_chat_text.setImeOptions(EditorInfo.IME_ACTION_SEND);
		et_chat_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch(actionId) {
				case EditorInfo.IME_ACTION_SEND:
					sendButton.callOnClick();
					handled = true;
					break;
				}
				return handled;
			}
		});
		// Each click advances the mode. A label of shout moves to whisper, whisper moves to say,
		// and anything else moves to shout. Entering whisper shows the target row prefilled with
		// whisperTarget, and leaving whisper saves the edited target back into whisperTarget.
		subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ll_submessage = (LinearLayout) findViewById(R.id.layout_chat_submessage);
				EditText et_whispertarget = (EditText) findViewById(R.id.layout_chat_whispertarget);
				String text = subButton.getText().toString();
				
				String parsedSendType;
				int style;
				String color;
				
				if (text.equals("사자후")) {
					parsedSendType = "귓속말";
					style = R.style.messageType0;
					color = "#FFFFFF";
					et_whispertarget.setText(whisperTarget);
					ll_submessage.setVisibility(View.VISIBLE);
				}
				else if (text.equals("귓속말")) {
					parsedSendType = "말하기";
					style = R.style.messageType1000;
					color = "#FFFFFF";
					whisperTarget = et_whispertarget.getText().toString();
					ll_submessage.setVisibility(View.GONE);
				}
				else {
					parsedSendType = "사자후";
					style = R.style.messageType4;
					color = "#CE8E6B";
					et_whispertarget.setText(whisperTarget);
					ll_submessage.setVisibility(View.GONE);
				}
				
				sendType = parsedSendType;
				subButton.setText(sendType);
				subButton.setTextAppearance(ChatActivity.this, style);
				subButton.setBackgroundColor(Color.parseColor(color));
			}
		});
		// Runs the cycle once at startup so sendType, the label and the styling agree. This
		// replaces the initial sendType set above with the mode that follows the layout's button
		// text.
		subButton.performClick();
		
		scrollView = (ScrollView) findViewById(R.id.layout_chat_scroll);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records the touch and returns false so the ScrollView still handles the scroll
				// itself.
				mScrollTime = System.currentTimeMillis();
				return false;
			}
		});
		
		// The worker thread executes run() below, keeping network I/O off the UI thread.
		thr = new Thread(this);
		thr.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// destroy the ad view
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		// Interrupting lets run() close a socket that finishes connecting after this point; an
		// already open socket is closed right here.
		thr.interrupt();
		thr = null;
		if (sock != null && !sock.socket.isClosed()) {
			try {
				sock.close();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sock = null;
		
		Log.i("socket", "onDestroy");
	}
	
	@Override
	public void onBackPressed() {
		// A second press within 5 s exits. Example: presses at t and t+3 s finish the screen, but
		// a press at t+6 s shows the toast again and restarts the window.
		if (System.currentTimeMillis()-mCancelPressedTime < 5000) {
			finish();
		} else {
			addToast("종료하려면 한 번 더 눌러주셈");
			mCancelPressedTime = System.currentTimeMillis();
		}
	}

	@Override
	public void run() {
		try {
			sock = new MySocket(IP, port);
			if (Thread.interrupted()) // onDestroy ran while this connected: close as it would have
				sock.socket.close();
			sock.sendVersionCheck();
			// The ping time is checked only when recv() returns, so pings are at least 1 s apart
			// and depend on traffic arriving.
			long pingTime = System.currentTimeMillis();
			
			while (sock.recv()) {
				if (System.currentTimeMillis()-pingTime > 1000) {
					pingTime = System.currentTimeMillis();
					sock.sendPing();
				}
			}
			// Reuses the SocketException handler below. Its message is not "Socket closed", so it
			// yields the generic disconnect toast.
			throw new SocketException("sock.recv() == false");
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			addToastWithFinish("서버가 잠수를 탔습니다");
		} catch (ConnectException | SocketTimeoutException e) {
			e.printStackTrace();
			addToastWithFinish("서버의 숨소리가 희미합니다");
		} catch (SocketException e) {
			e.printStackTrace();
			// Java reports a locally closed socket with the message "Socket closed", which selects
			// the connection-ended toast over the generic one.
			if (e.getMessage().equals("Socket closed"))
				addToastWithFinish("서버와의 연결이 끊어졌습니다");
			else
				addToastWithFinish("팅겼습니다");
		} catch (Exception e) {
			e.printStackTrace();
			addToastWithFinish("뭔가 문제가 터졌는데\n그게 뭔진 모르겠습니다");
		}
	}



	/**
	 * Appends one styled TextView per message on the UI thread. type picks the style; unlisted
	 * types keep the default look. The log is trimmed to 500 entries, and the view auto-scrolls
	 * when appropriate.
	 */
	public void addLog(final String message, final int type) {
		runOnUiThread(new Runnable() {
			public void run() {
				final LinearLayout ll_chat_log = (LinearLayout) findViewById(R.id.layout_chat_log);
				ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				final TextView tv = new TextView(ChatActivity.this);
				tv.setLayoutParams(lparams);
				tv.setText(message);
				tv.setPadding(1, 2, 1, 2);
				switch (type) {
				case 0:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType0);
					break;
				case 11:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType11);
					break;
				case 3:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType3);
					break;
				case 4:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType4);
					tv.setBackgroundColor(Color.parseColor("#CE8E6B"));
					break;
				case 5:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType5);
					tv.setBackgroundColor(Color.parseColor("#7B86B5"));
					break;
				case 12:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType12);
					break;
				case 1000:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType1000);
					break;
				case 1001:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType1001);
					break;
				case 1002:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType1002);
					tv.setBackgroundColor(Color.parseColor("#44444444"));
					break;
				case 1003:
					tv.setTextAppearance(ChatActivity.this, R.style.messageType1003);
					tv.setBackgroundColor(Color.parseColor("#44444444"));
					break;
				}
				
				// types from 1002 up fade out and are removed from the log
				if (type >= 1002) {
					tv.animate().setStartDelay(2000).setDuration(1000).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							tv.setTextColor(0xF2DDC1);
							tv.setBackgroundColor(0xF2DDC1);
							tv.setShadowLayer(0, 0, 0, 0);
							ll_chat_log.removeView(tv);
						}
					});
				}
				else {
					// Ordinary messages fade in over 300 ms and stay in the log.
					tv.setAlpha(0);
					tv.animate().setDuration(300).alpha(1.0f);
				}
				
				// Drops the oldest entry before adding, so the log never exceeds 500 children.
				if (ll_chat_log.getChildCount() >= 500) {
					ll_chat_log.removeViewAt(0);
				}
				ll_chat_log.addView(tv);
				
				
				boolean isFullScrolled = false;
				{
					View view = scrollView.getChildAt(scrollView.getChildCount()-1);
					// Pixels of content below the visible area. Example: content bottom 5000, view
					// height 800 and scrollY 4050 give diff 150, which counts as at the bottom.
					int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
					if(diff < 200)
						isFullScrolled = true;
				}
				
				// follow new messages when near the bottom or not touched for a while
				long loadInterval = System.currentTimeMillis() - mScrollTime;
				if (isFullScrolled || loadInterval > 2000) {
					// Posted so the scroll runs after the current UI work, once the added view can
					// be measured.
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}
		});
	}
	/**
	 * Set once in onCreate; addLog reads it on the UI thread.
	 */
	private static ScrollView scrollView;
	
	public void addToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ChatActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Used by run()'s error paths so the worker thread can end the screen safely from the UI
	 * thread.
	 */
	public void addToastWithFinish(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ChatActivity.this, message, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
