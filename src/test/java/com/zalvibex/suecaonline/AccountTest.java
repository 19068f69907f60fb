/*
 * Drives SuecaMain through registering, logging in, creating a table, resuming, and losing the
 * server, against a local game server started before each test. Each test checks the toasts and
 * the table list the app shows. AppTest helpers tap buttons by their visible text and pump the
 * main looper until the expected toast or list appears.
 */
package com.zalvibex.suecaonline;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
	@Before
	public void setUp() throws Exception {
		serve();
	}

	@Test
	public void registerLogsInAndListsSuecaTables() throws Exception {
		SuecaMain a = start();
		register(a, "ana", "segredo", "segredo", true);
		waitForToast("Registo completado com sucesso. Podes agora começar a jogar!");
		// The server holds four tables, but only three rows may appear.
		ListView list = tables(a, 3);
		int[] ids = { 1, 3, 4 }; // the server's table 2 is a tournament
		for (int i = 0; i < 3; i++) {
			TextView players = list.getChildAt(i).findViewById(R.id.listPlayers);
			assertEquals("Jogadores: 0/4     Mesa: " + ids[i], players.getText().toString());
			// The tournament must be absent from the data behind the list as well, not only from
			// the visible rows.
			assertFalse(a.tableList.get(i).get("name").contains("Torneio"));
		}
	}

	@Test
	public void registerShowsServerErrorsAndUnreachableServer() throws Exception {
		SuecaMain a = start();
		register(a, "ana", "segredo", "outro", true);
		waitForToast("Erro: as palavras-passe não coincidem.");
		register(a, "ana", "segredo", "segredo", false);
		waitForToast("Erro: tens de aceitar os termos de utilização.");
		// Once stopped, the server can no longer be reached, so the same register request now
		// fails on the network instead of on validation.
		server.stop();
		register(a, "ana", "segredo", "segredo", true);
		waitForToast("Falha a contactar o servidor!");
		// Cleared so that the @After hook does not stop the server a second time.
		server = null;
	}

	@Test
	public void logInWithRightAndWrongPassword() throws Exception {
		register(start(), "ana", "segredo", "segredo", true);
		waitForToast("Registo completado com sucesso. Podes agora começar a jogar!");
		SuecaMain a = start();
		logIn(a, "ana", "errada");
		waitForToast("Erro: email ou palavra-passe errados.");
		// Forgets the toasts shown so far, so the wait below can only match an "Obtendo mesas"
		// toast from this log-in and not one from the earlier registration.
		ShadowToast.reset();
		// Logs in by email this time; getUserName must still give the nickname.
		logIn(a, "ana@example.org", "segredo");
		waitForToast("Obtendo mesas de Sueca");
		tables(a, 3);
		assertEquals("ana", a.getUserName());
	}

	@Test
	public void logInWithServerDownShowsLoginError() throws Exception {
		server.stop();
		// Cleared so that the @After hook does not stop it again.
		server = null;
		logIn(start(), "ana", "segredo");
		waitForToast("Erro a entrar.\nTente novamente mais tarde.");
	}

	@Test
	public void newTableConnectsAgainAndReturnsToTables() throws Exception {
		SuecaMain a = player("ana");
		click(a, "Nova mesa");
		((EditText) a.findViewById(R.id.editTextT)).setText("Mesa da Ana");
		// Clears earlier toasts, so the awaited toast has to come from creating the table.
		ShadowToast.reset();
		click(a, "Criar mesa");
		waitForToast("Obtendo mesas de Sueca");
		tables(a, 3);
	}

	@Test
	public void resumeReconnectsAndStaleTokenLosesSession() throws Exception {
		ActivityController<SuecaMain> first = Robolectric.buildActivity(SuecaMain.class).setup();
		register(first.get(), "ana", "segredo", "segredo", true);
		tables(first.get(), 3);
		logIn(start(), "ana", "segredo"); // a new token: the first activity's is stale now
		// Four toasts in all, across both activities, mark that the second log-in has gone through
		// before the first activity is paused.
		waitFor(() -> ShadowToast.shownToastCount() >= 4);
		// Pausing must drop the socket; resuming connects again with the old token, which the
		// server refuses, so the app reports the lost session while still being connected.
		first.pause();
		assertFalse(first.get().getSocketIOClient().isConnected());
		first.resume();
		waitForToast("Perdeste a sessão, volta a entrar.");
		assertTrue(first.get().getSocketIOClient().isConnected());
	}

	@Test
	public void droppedConnectionIsShown() throws Exception {
		SuecaMain a = player("ana");
		server.stop();
		// Cleared so that the @After hook does not stop it again.
		server = null;
		waitForToast("Perdeste a ligação com o servidor.");
	}
}
