/*
 * Base class for the Robolectric tests. serve starts a game server on two free loopback ports and
 * gives their addresses to the app through system properties. The static helpers act as a user
 * would, finding buttons by their visible text. Server replies arrive on other threads, so every
 * check goes through waitFor, which pumps the main looper repeatedly. After each test the server
 * is stopped, unless the test already stopped it and cleared the field.
 */
package com.zalvibex.suecaonline;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import standin.GameServer;

/** Starts SuecaMain as its host does and drives its views as a user does. */
public abstract class AppTest {
	GameServer server;

	/** Starts the stand-in game server on free loopback ports and points the app at it. */
	void serve() throws Exception {
		int httpPort, socketPort;
		// Binding to port 0 lets the system choose two free ports; both sockets close when the try
		// ends, so the server can then bind the same numbers.
		try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
			httpPort = s1.getLocalPort();
			socketPort = s2.getLocalPort();
		}
		server = new GameServer();
		server.start(httpPort, socketPort);
		// These must be set before start builds the activity; StartTest shows SuecaMain reading
		// apiEndpointBase by clearing it and getting a default. The socket address is given as a
		// host and a separate port.
		System.setProperty("apiEndpointBase", "http://127.0.0.1:" + httpPort);
		System.setProperty("websocketEndpointBase", "http://127.0.0.1");
		System.setProperty("websocketPort", Integer.toString(socketPort));
	}

	@After
	public void stopServer() {
		// Null when a test has already stopped the server itself.
		if (server != null)
			server.stop();
	}

	static void register(SuecaMain a, String nickname, String password, String confirmation, boolean agree) {
		click(a, "Registar");
		type(a.registerDialog, R.id.usernameRegister, nickname);
		type(a.registerDialog, R.id.emailRegister, nickname + "@example.org");
		type(a.registerDialog, R.id.passwordRegister, password);
		type(a.registerDialog, R.id.passwordconfimRegister, confirmation);
		((CheckBox) a.registerDialog.findViewById(R.id.checkBoxRegister)).setChecked(agree);
		click(a.registerDialog.getWindow().getDecorView(), "Registar");
	}

	/** A player who has registered (and so logged in) and sees the tables. */
	static SuecaMain player(String nickname) throws InterruptedException {
		// Every player made here has the password segredo.
		SuecaMain a = start();
		register(a, nickname, "segredo", "segredo", true);
		tables(a, 3);
		return a;
	}

	/**
	 * user may be either a nickname or an email, since the server matches both.
	 */
	static void logIn(SuecaMain a, String user, String password) {
		click(a, "Entrar");
		type(a.loginDialog, R.id.usernameLogin, user);
		type(a.loginDialog, R.id.passwordLogin, password);
		click(a.loginDialog.getWindow().getDecorView(), "Entrar");
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Waits for the tables screen to list the given number of tables. */
	static ListView tables(SuecaMain a, int count) throws InterruptedException {
		// The list is looked up again on every poll, because findViewById gives null until the
		// tables screen exists and the adapter may be set later.
		waitFor(() -> a.findViewById(R.id.tabList) != null
				&& ((ListView) a.findViewById(R.id.tabList)).getAdapter() != null
				&& ((ListView) a.findViewById(R.id.tabList)).getAdapter().getCount() == count);
		return a.findViewById(R.id.tabList);
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	static SuecaMain start() {
		return Robolectric.buildActivity(SuecaMain.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline; the loop runs at least once, so a condition that already holds
		// returns after a single idle.
		long end = System.currentTimeMillis() + 10000;
		do {
			// Runs everything queued on the main looper, so UI work posted from network threads
			// takes effect before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Gives the network threads time to deliver before the next round.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		fail("timed out");
	}

	static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	static void click(View root, String text) {
		View button = find(root, text);
		// performClick is false when the view has no click listener, so a button that does nothing
		// fails here as well.
		assertTrue("no button " + text, button != null && button.performClick());
		// Lets the dialogs or screens opened by the click exist before the caller looks them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first in child order and gives the first Button whose text equals the given
	 * text exactly, or null when none matches.
	 */
	static View find(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
