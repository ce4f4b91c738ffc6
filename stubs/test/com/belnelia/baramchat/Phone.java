// Stand-in for the phone's screen and keyboard. It runs the app under Robolectric as a phone would:
// starts the launcher activity that the manifest names, builds each activity that the app starts from
// its intent, goes back to the screen before when one finishes, and keeps the main looper running.
// It takes typed commands on standard input, one a line:
//   type <view-id-name> <text>   taps that field, which gives it focus, and enters the text
//   tap <view-id-name>           taps the view
//   enter                        the keyboard's action key on the focused field
//   back                         the back key (a dialog that shows takes it)
//   quit                         leaves (so does the end of input)
// After each command, and whenever the screen changes, it prints what the screen shows. It is no test:
// the README's command runs it with Robolectric's runner.
package com.belnelia.baramchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Set<View> logLines = Collections.newSetFromMap(new IdentityHashMap<>());
	private final PrintStream screenOut = System.out;
	private int toasts;
	private String dialog = "";
	private String shown = "";

	@Test
	public void run() throws Exception {
		System.setOut(System.err); // what the app prints goes with the log, as on a phone
		BlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread keyboard = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;)
					input.add(line);
			} catch (IOException e) {
				// the end of input
			}
			input.add("quit");
		});
		keyboard.setDaemon(true);
		keyboard.start();

		android.content.Context app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (!screens.isEmpty()) {
			String command = input.poll(50, TimeUnit.MILLISECONDS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (command != null) {
				if (!command(command.trim()))
					break;
				shadowOf(Looper.getMainLooper()).idle();
				shown = "";
			}
			show();
		}
		while (!screens.isEmpty())
			screens.pop().pause().stop().destroy();
	}

	private void open(Intent intent) throws ClassNotFoundException {
		if (!screens.isEmpty())
			screens.peek().pause().stop();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		screens.push(screen);
		View focus = screen.get().getWindow().getDecorView().findFocus();
		if (focus != null)
			shadowOf(screen.get()).setCurrentFocus(focus);
	}

	private boolean command(String line) {
		String[] words = line.split(" ", 3);
		Activity top = screens.peek().get();
		try {
			switch (words[0]) {
			case "type":
				tap(top, words[1]);
				((TextView) top.getCurrentFocus()).setText(words.length > 2 ? words[2] : "");
				break;
			case "tap":
				tap(top, words[1]).performClick();
				break;
			case "enter":
				TextView field = (TextView) top.getCurrentFocus();
				field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
				break;
			case "back":
				Dialog showing = ShadowDialog.getLatestDialog();
				if (showing != null && showing.isShowing())
					showing.onBackPressed(); // a dialog that shows takes the back key
				else
					top.onBackPressed();
				break;
			case "quit":
				return false;
			default:
				screenOut.println("commands: type <view-id-name> <text> | tap <view-id-name> | enter | back | quit");
			}
		} catch (RuntimeException e) {
			screenOut.println("! " + e);
		}
		return true;
	}

	/** Finds the view by its id's name; a field that is tapped takes the focus. */
	private static View tap(Activity top, String name) {
		View view = top.findViewById(top.getResources().getIdentifier(name, "id", top.getPackageName()));
		if (view == null)
			throw new IllegalArgumentException("no view " + name + " on this screen");
		if (view instanceof EditText) {
			view.requestFocus();
			shadowOf(top).setCurrentFocus(view);
		}
		return view;
	}

	/** Follows the screens, then prints what changed. */
	private void show() throws ClassNotFoundException {
		Activity top = screens.peek().get();
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null) {
			open(next);
		} else if (top.isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (screens.isEmpty()) {
				screenOut.println("(the app is closed)");
				return;
			}
			screens.peek().restart().resume();
		}
		top = screens.peek().get();
		List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++)
			screenOut.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
		Dialog latest = ShadowDialog.getLatestDialog();
		String now = latest == null ? "" : latest.isShowing() ? "loading dialog showing" : "loading dialog gone";
		if (!now.equals(dialog))
			screenOut.println(dialog = now);
		StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName() + "\n");
		views(top.findViewById(android.R.id.content), screen);
		if (!screen.toString().equals(shown))
			screenOut.print(shown = screen.toString());
	}

	/** Prints the log's new lines and writes the fields and buttons that show. */
	private void views(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(((ViewGroup) view).getChildAt(i), screen);
		if (!(view instanceof TextView))
			return;
		TextView text = (TextView) view;
		if (view.getId() == View.NO_ID) {
			if (logLines.add(view))
				screenOut.println("log: " + text.getText());
		} else {
			String shownText = text.getTransformationMethod() instanceof PasswordTransformationMethod
					? text.getText().toString().replaceAll(".", "*") : text.getText().toString();
			screen.append("[").append(view.getResources().getResourceEntryName(view.getId())).append("] ")
					.append(shownText).append("\n");
		}
	}
}
