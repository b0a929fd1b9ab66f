/*
 * Plays whole games with card mode off, driving the screens through AppDriver. Each test goes from
 * setup validation and the static MoneyStorage fields it fills, through keypad entry and trades
 * picked by radio button, to the balance tab, negative-balance alerts, the quit dialog,
 * StringUtils.abbrNum and the separator preference. In the trade screen radioButton1 is the banker
 * and radioButton2 to radioButton4 are the players in order: Banker to Ann shows "Banker gives
 * Ann", and radioButton4 to radioButton2 shows "Cy gives Ann".
 */
package net.valdalia.monopolyebank;

import static net.valdalia.monopolyebank.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameWithoutCardsTest {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void setupStoresPlayersAndOpensPlay() {
        PreparePlayActivity setup = openSetup();
        // The setup screen starts from the default initial and Go amounts, written with "." as
        // separator.
        assertEquals("1500.00", text(setup, R.id.editText7));
        assertEquals("200.00", text(setup, R.id.editText8));

        ((Spinner) setup.findViewById(R.id.spinner1)).setSelection(1);
        // The spinner starts at two players, so selection 1 means three players, as AppDriver's
        // names.length - 2 also assumes.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.tableRow4).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.tableRow5).getVisibility());

        type(setup, R.id.editText1, "Ann");
        type(setup, R.id.editText2, "Bob");
        type(setup, R.id.editText3, "Cy");
        type(setup, R.id.editText7, "1000");
        type(setup, R.id.editText8, "150");
        press(setup, R.id.button2);

        Intent play = shadowOf(setup).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The Go amount travels to PlayActivity as the "initGo" extra. Players and balances go
        // into the static MoneyStorage arrays, indexed from zero, so Cy is index 2.
        assertEquals(150.0, play.getDoubleExtra("initGo", 0), 0);
        assertEquals(3, MoneyStorage.playerNumber);
        assertEquals("Cy", MoneyStorage.playerName[2]);
        assertEquals(1000.0, MoneyStorage.playerBalance[2], 0);

        // The other button closes setup without starting play.
        press(setup, R.id.button1);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupRefusesEachInvalidFieldWithItsToast() {
        PreparePlayActivity setup = openSetup();
        press(setup, R.id.button2);
        // With no names typed, the name check is reported before any amount.
        assertEquals(string(R.string.playernameCannotEmpty), ShadowToast.getTextOfLatestToast());

        type(setup, R.id.editText1, "Ann");
        type(setup, R.id.editText2, "Bob");
        // An empty initial balance, a blank Go amount made only of whitespace, a non-numeric
        // balance and a Go amount with two separators are each refused with their own toast.
        String[][] cases = {
                {"", "200", string(R.string.initBalanceCannotEmpty)},
                {"1500", " ", string(R.string.goBalanceCannotEmpty)},
                {"15x", "200", string(R.string.initBalanceNotValid)},
                {"1500", "2.0.0", string(R.string.initGoNotValid)}};
        for (String[] c : cases) {
            type(setup, R.id.editText7, c[0]);
            type(setup, R.id.editText8, c[1]);
            press(setup, R.id.button2);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No refusal starts the play screen.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    /** In a locale that writes decimal commas, with the "." separator of the preferences. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void keypadBuildsTheAmount() {
        PlayActivity play = startGame("Ann", "Bob");
        // Enter with no amount shows a toast instead of opening the trade screen.
        press(play, R.id.key_enter);
        assertEquals(string(R.string.invalidAmount), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Activity) play).getNextStartedActivity());

        // The 000 key on an empty amount is refused too.
        press(play, R.id.key_000);
        assertEquals(string(R.string.invalidAmount), ShadowToast.getTextOfLatestToast());

        // A second dot is ignored: 1 . 2 . 5 gives 1.25.
        press(play, R.id.key_1, R.id.key_dot, R.id.key_2, R.id.key_dot, R.id.key_5);
        assertEquals("1.25", text(play, R.id.amountDisplay));
        // 000 multiplies by a thousand, so 1.25 becomes 1250 and drops the decimal part, and
        // 000000 then gives 1250000000.
        press(play, R.id.key_000);
        assertEquals("1250", text(play, R.id.amountDisplay));
        press(play, R.id.key_000000);
        assertEquals("1250000000", text(play, R.id.amountDisplay));

        // Ten digits plus twelve 9s would make 22 characters, but the display stops at 20.
        for (int i = 0; i < 12; i++) {
            press(play, R.id.key_9);
        }
        assertEquals(20, text(play, R.id.amountDisplay).length());
        press(play, R.id.key_clear);
        assertEquals("", text(play, R.id.amountDisplay));
        press(play, R.id.key_go);
        // The Go key fills in the Go amount from setup.
        assertEquals("200.00", text(play, R.id.amountDisplay));
    }

    @Test
    public void tradesMoveMoneyBetweenBankAndPlayers() {
        PlayActivity play = startGame("Ann", "Bob", "Cy");
        // Banker gives Ann 50, so 1500 becomes 1550, and the amount display is cleared once the
        // trade is done.
        press(play, R.id.key_5, R.id.key_0);
        trade(play, R.id.radioButton1, R.id.radioButton2);
        assertEquals("Banker gives Ann $50.00", ShadowToast.getTextOfLatestToast());
        assertEquals("$1550.00", text(play, R.id.frontPlayerBalance1));
        assertEquals("", text(play, R.id.amountDisplay));

        press(play, R.id.key_2, R.id.key_0);
        // Bob pays the banker 20, leaving 1480.
        trade(play, R.id.radioButton3, R.id.radioButton1);
        assertEquals("$1480.00", text(play, R.id.frontPlayerBalance2));

        press(play, R.id.key_3);
        // Cy pays Ann 3: Ann goes to 1553 and Cy to 1497.
        trade(play, R.id.radioButton4, R.id.radioButton2);
        assertEquals("Cy gives Ann $3.00", ShadowToast.getTextOfLatestToast());
        assertEquals("$1553.00", text(play, R.id.frontPlayerBalance1));
        assertEquals("$1497.00", text(play, R.id.frontPlayerBalance3));

        // the same party twice is refused, and the screen waits for another choice
        press(play, R.id.key_1, R.id.key_enter);
        SelectTradeTargetActivity select = next(play);
        // With three players the fourth player's button is hidden.
        assertEquals(View.GONE, select.findViewById(R.id.radioButton5).getVisibility());
        ((RadioButton) select.findViewById(R.id.radioButton3)).setChecked(true);
        // Confirming twice without changing the radio button picks Bob as both payer and payee,
        // which is refused while the screen stays open.
        press(select, R.id.confirmBT, R.id.confirmBT);
        assertEquals(string(R.string.fromAndToCannotBeTheSame), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
    }

    @Test
    public void balanceTabListsPlayersThenHistoryAndTogglesUnits() {
        PlayActivity play = startGame("Ann", "Bob");
        // 2, 5 and 000 make 25000, paid by the banker to Bob. Bob then pays Ann 1, so Bob holds
        // 1500 + 25000 - 1 = 26499.
        press(play, R.id.key_2, R.id.key_5, R.id.key_000);
        trade(play, R.id.radioButton1, R.id.radioButton3);
        press(play, R.id.key_1);
        trade(play, R.id.radioButton3, R.id.radioButton2);

        TableLayout tab = (TableLayout) play.findViewById(R.id.playerBalanceTL);
        // One row, a row per player, one more row, then a row per trade, oldest first.
        assertEquals(1 + 2 + 1 + 2, tab.getChildCount());
        TableRow bob = (TableRow) tab.getChildAt(2);
        assertEquals("Bob", ((TextView) bob.getChildAt(0)).getText().toString());
        assertEquals("$26499.00", ((TextView) bob.getChildAt(1)).getText().toString());
        // Each player's alert toggle starts checked.
        assertTrue(((ToggleButton) bob.getChildAt(2)).isChecked());
        assertEquals("Banker gives Bob $25000.00", ((TextView) ((TableRow) tab.getChildAt(4)).getChildAt(1)).getText().toString());
        assertEquals("Bob gives Ann $1.00", ((TextView) ((TableRow) tab.getChildAt(5)).getChildAt(1)).getText().toString());

        press(play, R.id.toggleUnit_bt);
        // With the unit toggle on, balances are abbreviated: 26499 shows as $26.499K.
        assertEquals("$26.499K", text(play, R.id.frontPlayerBalance2));
        // 1.5 then 000 makes 1500, which appears as $1.5K in the toast.
        press(play, R.id.key_1, R.id.key_dot, R.id.key_5, R.id.key_000);
        trade(play, R.id.radioButton1, R.id.radioButton2);
        assertEquals("Banker gives Ann $1.5K", ShadowToast.getTextOfLatestToast());
        press(play, R.id.toggleUnit_bt);
        // Toggling back shows full amounts: Ann holds 1500 + 1 + 1500 = 3001.
        assertEquals("$3001.00", text(play, R.id.frontPlayerBalance1));
    }

    @Test
    public void negativeBalanceAlertsOnlyWhenPreferenceAndToggleAreOn() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With the preference off, Ann going to 1500 - 2000 = -500 turns her balance red but posts
        // no notification.
        prefs().edit().putBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, false).commit();
        PlayActivity play = startGame("Ann", "Bob");
        press(play, R.id.key_2, R.id.key_000);
        trade(play, R.id.radioButton2, R.id.radioButton1);
        assertEquals(Color.RED, ((TextView) play.findViewById(R.id.frontPlayerBalance1)).getCurrentTextColor());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        prefs().edit().putBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, true).commit();
        TableLayout tab = (TableLayout) play.findViewById(R.id.playerBalanceTL);
        ((ToggleButton) ((TableRow) tab.getChildAt(1)).getChildAt(2)).setChecked(false);
        press(play, R.id.key_1);
        trade(play, R.id.radioButton1, R.id.radioButton3);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        tab = (TableLayout) play.findViewById(R.id.playerBalanceTL);
        ((ToggleButton) ((TableRow) tab.getChildAt(1)).getChildAt(2)).setChecked(true);
        press(play, R.id.key_1);
        // Banker gives Bob 1 does not involve Ann, yet afterwards Ann, still at -500, raises one
        // alert. The check is therefore not limited to the trade's parties, and it needs both the
        // preference and her toggle on.
        trade(play, R.id.radioButton1, R.id.radioButton3);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).icon != 0);
    }

    @Test
    public void quittingAsksThenFinishesAfterTheAd() {
        PreparePlayActivity setup = fillAndStart("Ann", "Bob");
        PlayActivity play = next(setup);

        play.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's click handling run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(play.isFinishing());

        play.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isFinishing());
        // Confirming the dialog closes only the play screen; setup stays.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void abbrNumUnitsAndRoundingUp() {
        assertEquals("999", StringUtils.abbrNum(999, 10));
        // Values from a thousand up take a unit letter, K, M, B or T, and negatives keep their
        // sign.
        assertEquals("1.5K", StringUtils.abbrNum(1500, 10));
        assertEquals("-2.5M", StringUtils.abbrNum(-2500000, 10));
        assertEquals("3.25B", StringUtils.abbrNum(3250000000.0, 10));
        assertEquals("1.2T", StringUtils.abbrNum(1.2e12, 10));
        // 999999 rounds up to 1000K, so it moves to the next unit and reads 1M, with or without
        // ".0"; 999.996e6 likewise becomes 1B.
        assertTrue(StringUtils.abbrNum(999999, 2).matches("1(\\.0)?M"));
        assertTrue(StringUtils.abbrNum(999.996e6, 2).matches("1(\\.0)?B"));
    }

    @Test
    public void amountsUseTheChosenSeparator() {
        // The chosen separator and currency sign apply to balances and to the keypad.
        prefs().edit().putString(MoneyStorage.PREFS_SEPARATOR, ",").putString(MoneyStorage.PREFS_DOLLAR_SIGN, "€").commit();
        PlayActivity play = startGame("Ann", "Bob");
        assertEquals("€1500,00", text(play, R.id.frontPlayerBalance1));

        press(play, R.id.key_2, R.id.key_dot, R.id.key_5, R.id.key_dot, R.id.key_000);
        // 2 , 5 gives 2,5, the second separator is ignored, and 000 makes it 2500.
        assertEquals("2500", text(play, R.id.amountDisplay));
        press(play, R.id.key_dot, R.id.key_2, R.id.key_5);
        trade(play, R.id.radioButton1, R.id.radioButton2);
        assertEquals("Banker gives Ann €2500,25", ShadowToast.getTextOfLatestToast());
        // Ann gets 2500,25, so 1500 becomes 4000,25.
        assertEquals("€4000,25", text(play, R.id.frontPlayerBalance1));
    }
}
