/*
 * Checks the start screen with no server running: the default endpoint, the card images, the
 * log-in and register dialogs, the local check of new table names, and the double back press that
 * closes the app.
 */
package com.zalvibex.suecaonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
	@Test
	public void startShowsMainScreenWithCardsAndOpensDialogs() {
		// With the property cleared, the app has to use its built-in endpoint.
		System.clearProperty("apiEndpointBase");
		SuecaMain a = start();
		assertTrue(a.getApiEndpointBase().startsWith("https://")); // log-in and register send the password
		assertTrue(a.getApplication() instanceof MyApplication);
		assertNotNull(a.findViewById(R.id.adView));
		// 41 images: 40 cards plus the no-card image, each 64 pixels wide.
		assertEquals(41, a.cardImageList.size());
		for (android.graphics.Bitmap card : a.cardImageList)
			assertEquals(64, card.getWidth());
		click(a, "Entrar");
		assertTrue(a.loginDialog.isShowing());
		a.loginDialog.cancel();
		click(a, "Registar");
		assertTrue(a.registerDialog.isShowing());
	}

	@Test
	public void newTableRefusesInvalidNames() {
		SuecaMain a = start();
		// Called directly with a null view to open the new-table form; no server runs in this
		// test, so the refusals below come from the app alone.
		a.butTableDlg(null);
		// A colon, a semicolon, a space and a line break are each refused.
		for (String name : new String[] { "a:b", "a;b", "my server", "a\nb" }) {
			((EditText) a.findViewById(R.id.editTextT)).setText(name);
			click(a, "Criar mesa");
			assertEquals("Nome de mesa inválido.", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void backKeyTwiceWithinTwoSecondsCloses() throws Exception {
		SuecaMain a = start();
		pressBack(a);
		assertEquals("Toca outra vez para sair.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// 200 ms between the presses, well within two seconds.
		Thread.sleep(200);
		pressBack(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * Sends key down then up, as a real press would, then idles so the toast or the finish takes
	 * effect.
	 */
	static void pressBack(SuecaMain a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
