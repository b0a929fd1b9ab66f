/*
 * Runs card mode end to end under Robolectric. cardModeOn ticks the preference on a phone with
 * NFC; after that, Start on the setup screen opens CardIdentifyActivity instead of the play
 * screen. A card scan is simulated by delivering an ACTION_TAG_DISCOVERED intent to the running
 * controller, whose only tag data is EXTRA_ID. identify walks every party, hands the identify
 * screen's result code back to setup and returns the play screen that setup then starts. In the
 * trade screen the first card scanned is the payer and the second the payee.
 */
package net.valdalia.monopolyebank;

import static net.valdalia.monopolyebank.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardModeTest {

    /**
     * The three ids are distinct, so none of them trips the one-card-one-player refusal unless a
     * test reuses a card on purpose.
     */
    private static final byte[] ANN = {0x0a, 0x1b}, BOB = {0x02}, BANKER = {0x06};

    /** Ticks card mode on the preference screen of a phone with NFC. */
    private static void cardModeOn() {
        // NFC has to be present before the preference screen opens, because without it the card
        // checkbox is disabled and card mode reads as off.
        PreferenceTest.deviceHasNfc();
        AppPreferenceActivity p = PreferenceTest.openPreferences();
        // Card mode starts unticked, so one press turns it on.
        press(p, R.id.checkBox1);
        // Back saves the preferences and closes the screen, so the next fillAndStart sees card
        // mode on.
        p.onBackPressed();
    }

    /** A card held to the phone, as the NFC stack hands it to a foreground-dispatch activity. */
    private static void scan(ActivityController<? extends Activity> screen, byte[] cardId) {
        // newIntent reaches the already running activity, as foreground dispatch would, instead of
        // building a new instance.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, cardId));
    }

    private static ActivityController<CardIdentifyActivity> identifyScreen(PreparePlayActivity setup) {
        // peek leaves the intent queued, so nextScreen can still consume it after the class check.
        Intent request = shadowOf(setup).peekNextStartedActivity();
        assertEquals(CardIdentifyActivity.class.getName(), request.getComponent().getClassName());
        return nextScreen(setup);
    }

    /** Identifies each card in turn (the players', then the banker's) and hands the result back to setup. */
    private static PlayActivity identify(PreparePlayActivity setup, byte[]... cards) {
        // The request is captured before identifyScreen consumes it, because receiveResult must be
        // given the intent that setup started.
        Intent request = shadowOf(setup).peekNextStartedActivity();
        ActivityController<CardIdentifyActivity> screen = identifyScreen(setup);
        for (byte[] card : cards) {
            scan(screen, card);
            // The confirm button stores the scanned card for the current party and moves the
            // prompt on, players first and the banker last.
            press(screen.get(), R.id.button1);
        }
        // Only the result code is passed back, because setup decides from it alone whether to
        // start the play screen.
        shadowOf(setup).receiveResult(request, shadowOf(screen.get()).getResultCode(), null);
        return next(setup);
    }

    @Test
    public void identifiesEachPlayerThenTheBanker() {
        cardModeOn();
        PreparePlayActivity setup = fillAndStart("Ann", "Bob");
        Intent request = shadowOf(setup).peekNextStartedActivity();
        ActivityController<CardIdentifyActivity> screen = identifyScreen(setup);
        CardIdentifyActivity card = screen.get();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(card);
        NotificationManager notifications = (NotificationManager) card.getSystemService(Context.NOTIFICATION_SERVICE);
        // Resuming the screen enables foreground dispatch for it, so the scan intents below are
        // routed to this activity.
        assertSame(card, shadowOf(nfc).getEnabledActivity());
        assertTrue(text(card, R.id.textView1).startsWith("Player 1 - Ann"));
        // Confirm stays disabled until a card has been scanned for the current party.
        assertFalse(card.findViewById(R.id.button1).isEnabled());

        scan(screen, ANN);
        assertEquals("0a1b", text(card, R.id.textView2));
        // With the scan alert preference untouched, each accepted scan posts one notification that
        // carries an icon.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).icon != 0);
        press(card, R.id.button1);
        assertTrue(text(card, R.id.textView1).startsWith("Player 2 - Bob"));

        // Ann's card, already given to player 1, is refused for Bob with a toast, and confirm
        // remains disabled.
        scan(screen, ANN);
        assertEquals(card.getString(R.string.onecardoneplayer), ShadowToast.getTextOfLatestToast());
        assertFalse(card.findViewById(R.id.button1).isEnabled());

        // commit writes synchronously, so the next scan already sees alerts off. cancelAll clears
        // the earlier notification, so a count of zero reflects only Bob's scan.
        prefs().edit().putBoolean(MoneyStorage.PREFS_ALERT_WHEN_CARD_SCAN, false).commit();
        notifications.cancelAll();
        scan(screen, BOB);
        assertTrue(card.findViewById(R.id.button1).isEnabled());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        press(card, R.id.button1);
        assertTrue(text(card, R.id.textView1).startsWith("Banker"));

        scan(screen, BANKER);
        press(card, R.id.button1);
        // Pausing disables foreground dispatch for the screen that enabled it.
        screen.pause();
        assertSame(card, shadowOf(nfc).getDisabledActivity());
        assertTrue(card.isFinishing());
        // The banker's card id is kept at index 6 of the static MoneyStorage.playerCardId array.
        assertEquals("06", MoneyStorage.playerCardId[6]);

        shadowOf(setup).receiveResult(request, shadowOf(card).getResultCode(), null);
        PlayActivity play = next(setup);
        // Play opens with the default initial balance of 1500.
        assertEquals("$1500.00", text(play, R.id.frontPlayerBalance2));
    }

    @Test
    public void aSecondGameTakesTheSameCardsAndCancelLeavesNoGame() {
        cardModeOn();
        identify(fillAndStart("Ann", "Bob"), ANN, BOB, BANKER);

        PreparePlayActivity setup = fillAndStart("Ann", "Bob");
        Intent request = shadowOf(setup).peekNextStartedActivity();
        ActivityController<CardIdentifyActivity> screen = identifyScreen(setup);
        scan(screen, ANN);
        assertTrue(screen.get().findViewById(R.id.button1).isEnabled());
        press(screen.get(), R.id.button1);
        scan(screen, ANN);
        assertFalse(screen.get().findViewById(R.id.button1).isEnabled());

        press(screen.get(), R.id.button2);
        shadowOf(setup).receiveResult(request, shadowOf(screen.get()).getResultCode(), null);
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void tradePartiesAreChosenByCard() {
        cardModeOn();
        PlayActivity play = identify(fillAndStart("Ann", "Bob"), ANN, BOB, BANKER);
        // Amount 5, then enter, opens the trade screen.
        press(play, R.id.key_5, R.id.key_enter);
        Intent request = shadowOf((Activity) play).peekNextStartedActivity();
        ActivityController<SelectTradeTargetActivity> screen = nextScreen(play);
        SelectTradeTargetActivity select = screen.get();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(select);
        NotificationManager notifications = (NotificationManager) select.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notifications left from identification, so get(0) below refers to a scan on
        // this screen.
        notifications.cancelAll();
        // In card mode the scan panel replaces the radio-button list.
        assertEquals(View.VISIBLE, select.findViewById(R.id.cardLL).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.selectLL).getVisibility());
        assertSame(select, shadowOf(nfc).getEnabledActivity());

        // An id that belongs to no party is refused with a toast and still raises an alert.
        scan(screen, new byte[] {0x09});
        assertEquals(select.getString(R.string.unknownCard), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).icon != 0);
        scan(screen, ANN);
        // After a valid first card the label switches to asking for the payee.
        assertEquals(select.getString(R.string.to), text(select, R.id.textView1));
        scan(screen, ANN);
        assertEquals(select.getString(R.string.fromAndToCannotBeTheSame), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        // A valid second, different card completes the choice and finishes the screen without any
        // button press.
        scan(screen, BANKER);
        assertTrue(select.isFinishing());
        screen.pause();
        assertSame(select, shadowOf(nfc).getDisabledActivity());

        shadowOf((Activity) play).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Ann was scanned first, so she pays: 1500 minus 5 leaves 1495.
        assertEquals("Ann gives Banker $5.00", ShadowToast.getTextOfLatestToast());
        assertEquals("$1495.00", text(play, R.id.frontPlayerBalance1));
    }
}
