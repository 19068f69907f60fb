/*
 * Exercises the game screen against the local server. Registered players enter tables, move
 * between seats, get ready, play a card, chat and leave, and each step is awaited until the
 * server's update shows in the views. Several tests run two SuecaMain activities, each with its
 * own socket session, so an action by one player is also checked in the other player's views.
 */
package com.zalvibex.suecaonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTest {
	@Before
	public void setUp() throws Exception {
		serve();
	}

	static void enterTable(SuecaMain a) throws InterruptedException {
		// Row 0 is table 1.
		enterTable(a, 0);
	}

	/** Taps the table in the given row and waits for my nickname on the game screen. */
	static void enterTable(SuecaMain a, int row) throws InterruptedException {
		shadowOf(tables(a, 3)).performItemClick(row);
		// "Em preparação.." is what the app shows for state "0"; the nickname check ensures the
		// update shown is one that already seats this player.
		waitFor(() -> a.findViewById(R.id.gameState) != null && text(a, R.id.gameState).equals("Em preparação..")
				&& seatOf(a, a.getUserName()) != null);
	}

	static String text(SuecaMain a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static TextView seatOf(SuecaMain a, String nickname) {
		// Seats are checked North, East, South, West; the method gives the first whose text equals
		// the nickname, or null.
		for (int id : new int[] { R.id.textViewPlayerNorth, R.id.textViewPlayerEast, R.id.textViewPlayerSouth,
				R.id.textViewPlayerWest })
			if (text(a, id).equals(nickname))
				return a.findViewById(id);
		return null;
	}

	static Bitmap shown(SuecaMain a, int id) {
		// Assumes each card view holds a BitmapDrawable; tests compare its bitmap by identity with
		// entries of cardImageList.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	static void tap(SuecaMain a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void enteringATableShowsTheGameScreen() throws Exception {
		SuecaMain a = player("ana");
		enterTable(a);
		assertEquals(1, a.getCurrentGameId());
		// The server gives the lowest free place, place 1, and the app shows it as North.
		assertEquals(R.id.textViewPlayerNorth, seatOf(a, "ana").getId());
		// Red marks a seated player who is not ready; after ready the colour turns green.
		assertEquals(Color.RED, seatOf(a, "ana").getCurrentTextColor());
		// Entry 40 of cardImageList is the image for no card, shown in every hand slot until cards
		// are dealt.
		assertSame(a.cardImageList.get(40), shown(a, R.id.imageView1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.button3).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.readyButton).getVisibility());
	}

	@Test
	public void tappingASeatMovesThereUnlessItIsTaken() throws Exception {
		SuecaMain ana = player("ana"), rui = player("rui");
		enterTable(ana);
		tap(ana, R.id.textViewPlayerEast);
		// Moving East frees North, so rui, who enters next, gets North and ana can then be refused
		// it.
		waitFor(() -> text(ana, R.id.textViewPlayerEast).equals("ana") && text(ana, R.id.textViewPlayerNorth).isEmpty());
		enterTable(rui);
		assertEquals(R.id.textViewPlayerNorth, seatOf(rui, "rui").getId());
		tap(ana, R.id.textViewPlayerNorth);
		// The server refuses the taken seat, and the app shows the server's error as a toast.
		waitForToast("Esse lugar já está ocupado.");
	}

	@Test
	public void readyDealsAndATappedCardIsPlayed() throws Exception {
		SuecaMain ana = player("ana"), rui = player("rui");
		enterTable(ana);
		enterTable(rui);
		// Tapping a card before dealing draws the server's not-started error.
		tap(ana, R.id.imageView1);
		waitForToast("O jogo ainda não começou.");
		tap(ana, R.id.readyButton);
		waitFor(() -> seatOf(ana, "ana").getCurrentTextColor() == Color.GREEN);
		// The server deals only once every seated place is ready.
		tap(rui, R.id.readyButton);
		// "A decorrer.." is what the app shows for state "1".
		waitFor(() -> text(ana, R.id.gameState).equals("A decorrer.."));
		// The server starts with the first seated place after place 4, which is place 1, North,
		// ana's. So only ana sees the turn warning.
		assertEquals("Está na tua vez!", text(ana, R.id.gameWarning));
		assertEquals("", text(rui, R.id.gameWarning));
		assertEquals(View.INVISIBLE, ana.findViewById(R.id.readyButton).getVisibility());
		// imageView15 shows the trump, so once dealt it no longer shows the no-card image.
		assertNotSame(ana.cardImageList.get(40), shown(ana, R.id.imageView15));
		// Hand slots in hand order; the ids are not in numeric order, for example hand index 1 is
		// imageView5 and index 4 is imageView2.
		int[] slots = { R.id.imageView1, R.id.imageView5, R.id.imageView3, R.id.imageView4, R.id.imageView2,
				R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9, R.id.imageView10 };
		for (int i = 0; i < 10; i++)
			assertSame(ana.cardImageList.get(Integer.parseInt(ana.handList.get(i))), shown(ana, slots[i]));
		int position = ana.handList.get(1).equals("0") ? 2 : 1; // a played "0" means no card to the app
		int card = Integer.parseInt(ana.handList.get(position));
		tap(ana, slots[position]);
		// imageViewPlayer1 shows the card played from place 1, ana's.
		waitFor(() -> shown(ana, R.id.imageViewPlayer1) == ana.cardImageList.get(card));
		assertSame(ana.cardImageList.get(40), shown(ana, slots[position]));
		// rui, who took East, is the next seated place after ana, so the turn passes to him.
		waitFor(() -> text(rui, R.id.gameWarning).equals("Está na tua vez!"));
		tap(ana, R.id.imageView15);
		// The server has no such message, so the app answers a tap on the trump on its own.
		waitForToast("Esta carta é o trunfo do jogo.");
	}

	@Test
	public void chatSendsAndShowsMessages() throws Exception {
		SuecaMain a = player("ana");
		enterTable(a);
		click(a, "Chat");
		// The chat dialog opens on the game screen's Chat button.
		AlertDialog chat = (AlertDialog) a.chatDialog;
		assertTrue(chat.isShowing());
		((EditText) chat.findViewById(R.id.chatMessage)).setText("Boa tarde");
		click(chat.getWindow().getDecorView(), "Enviar mensagem");
		// The server sends the whole message list with every table update; the view must show
		// exactly one line for the one message sent.
		waitFor(() -> ((TextView) chat.findViewById(R.id.chatMessages)).getText().toString().equals("ana: Boa tarde\n"));
		click(chat.getWindow().getDecorView(), "Fechar");
		assertFalse(chat.isShowing());
	}

	@Test
	public void leavingReturnsToTheTablesWithOnePlayerFewer() throws Exception {
		SuecaMain a = player("ana");
		// Row 1 is table 3, because table 2 is left out of the list.
		enterTable(a, 1);
		assertEquals(3, a.getCurrentGameId());
		click(a, "Sair");
		android.widget.ListView list = tables(a, 3);
		// ana's leaving makes the server send table 3's index again with every seat at 0, and the
		// app shows it in row 1.
		waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.listPlayers)).getText().toString()
				.equals("Jogadores: 0/4     Mesa: 3"));
		// updates go to the row of their own table, past the tournament left out of the list
		assertEquals("Jogadores: 0/4     Mesa: 4",
				((TextView) list.getChildAt(2).findViewById(R.id.listPlayers)).getText().toString());
	}
}
