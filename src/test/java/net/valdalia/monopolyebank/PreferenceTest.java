/*
 * Tests the preference screen and supplies two helpers that other tests use. deviceHasNfc must run
 * before openPreferences, because the card checkboxes are enabled only on a device with NFC. Most
 * fields are kept when back is pressed and are then picked up by the setup and play screens. The
 * checkbox at checkBox3 is written the moment it is pressed. Invalid input on back brings up a
 * dialog: one answer keeps editing, the other leaves without saving.
 */
package net.valdalia.monopolyebank;

import static net.valdalia.monopolyebank.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    static void deviceHasNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    static AppPreferenceActivity openPreferences() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.button2);
        return next(main);
    }

    private static boolean checked(AppPreferenceActivity p, int id) {
        return ((CheckBox) p.findViewById(id)).isChecked();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In a locale that writes decimal commas, from the "." separator to ",". */
    @Test
    @Config(qualifiers = "de-rDE")
    public void savedOnBackAndUsedByANewGame() {
        deviceHasNfc();
        AppPreferenceActivity p = openPreferences();
        assertFalse(checked(p, R.id.checkBox1));
        assertTrue(checked(p, R.id.checkBox2));
        assertTrue(checked(p, R.id.checkBox3));
        assertFalse(checked(p, R.id.checkBox4));
        // The defaults use "." as separator even in a decimal-comma locale.
        assertEquals("1500.00", text(p, R.id.editText1));
        assertEquals("200.00", text(p, R.id.editText2));
        assertEquals("$", text(p, R.id.dollarSign_et));
        assertEquals(".", text(p, R.id.separator_et));

        press(p, R.id.checkBox3);
        // The alert preference has already changed before back is pressed.
        assertFalse(prefs().getBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, true));

        type(p, R.id.dollarSign_et, "€");
        type(p, R.id.separator_et, ",");
        // "2000,50" is accepted because the separator typed in the same screen is ",".
        type(p, R.id.editText1, "2000,50");
        type(p, R.id.editText2, "250");
        p.onBackPressed();
        assertTrue(p.isFinishing());

        PreparePlayActivity setup = openSetup();
        // Setup shows the saved amounts with the new separator, and 250 is padded to two decimals.
        assertEquals("2000,50", text(setup, R.id.editText7));
        assertEquals("250,00", text(setup, R.id.editText8));
        // startGame opens setup again, so it also reads the saved preferences.
        PlayActivity play = startGame("Ann", "Bob");
        assertEquals("€2000,50", text(play, R.id.frontPlayerBalance2));
        // The keypad's separator key is labelled with the chosen separator.
        assertEquals(",", text(play, R.id.key_dot));
        press(play, R.id.key_go);
        assertEquals("250,00", text(play, R.id.amountDisplay));
    }

    @Test
    public void aDollarSignSeparatorIsShownAsTyped() {
        prefs().edit().putString(MoneyStorage.PREFS_SEPARATOR, "$").commit();
        AppPreferenceActivity p = openPreferences();
        // A "$" separator is used as typed, even though it is also the default currency sign:
        // 1500$00 on the preference screen and $1500$00 on the play screen.
        assertEquals("1500$00", text(p, R.id.editText1));
        p.onBackPressed();
        assertTrue(p.isFinishing());
        assertEquals("$1500$00", text(startGame("Ann", "Bob"), R.id.frontPlayerBalance1));
    }

    @Test
    public void invalidInputAsksToModifyOrDiscard() {
        AppPreferenceActivity p = openPreferences();
        type(p, R.id.editText1, "15x");
        p.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.initBalanceNotValid), ShadowToast.getTextOfLatestToast());
        // Choosing to modify keeps the screen open with the invalid text in place.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(p.isFinishing());
        assertEquals("15x", text(p, R.id.editText1));

        type(p, R.id.editText1, "3000");
        type(p, R.id.separator_et, "");
        p.onBackPressed();
        // Choosing to discard finishes the screen and keeps the earlier stored values, 1500 and
        // ".", even though 3000 and an empty separator were typed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(p.isFinishing());
        assertEquals(1500.0, MoneyStorage.initBalance(p), 0);
        assertEquals(".", MoneyStorage.getDollarSeparator(p));
    }

    @Test
    public void withoutNfcCardModeIsOff() {
        // A stored true does not count without NFC: both card checkboxes are disabled, and useCard
        // reads false.
        MoneyStorage.setUseCard(RuntimeEnvironment.getApplication(), true);
        AppPreferenceActivity p = openPreferences();
        assertFalse(p.findViewById(R.id.checkBox1).isEnabled());
        assertFalse(p.findViewById(R.id.checkBox2).isEnabled());
        assertFalse(MoneyStorage.useCard(p));
    }
}
