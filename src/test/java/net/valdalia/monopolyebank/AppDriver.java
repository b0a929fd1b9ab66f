package net.valdalia.monopolyebank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user would: from MainActivity, through the screens it starts, each built
 * from the intent that its caller started.
 */
class AppDriver {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** Builds and starts the activity that the given one started last; its controller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> nextScreen(Activity from) {
        // This pops the intent, so each started screen can be built only once. Callers that still
        // need the request for receiveResult must peek at it first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's own component, so the screen is built from the
            // exact intent its caller sent, extras included.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds and starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from) {
        return AppDriver.<T>nextScreen(from).get();
    }

    /** MainActivity, then "new game": the setup screen. */
    static PreparePlayActivity openSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.button1);
        return next(main);
    }

    /** Fills the setup screen with these players and presses Start. */
    static PreparePlayActivity fillAndStart(String... names) {
        PreparePlayActivity setup = openSetup();
        ((Spinner) setup.findViewById(R.id.spinner1)).setSelection(names.length - 2);
        // There are six name fields, so more than six names runs past this array.
        int[] nameIds = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6};
        for (int i = 0; i < names.length; i++) {
            type(setup, nameIds[i], names[i]);
        }
        press(setup, R.id.button2);
        return setup;
    }

    /** A game without cards: the play screen that Start opens. */
    static PlayActivity startGame(String... names) {
        return next(fillAndStart(names));
    }

    /**
     * Presses enter on the play screen, picks "from" and "to" by radio button in the trade
     * target screen, and hands its result back to the play screen.
     */
    static void trade(PlayActivity play, int fromRadio, int toRadio) {
        press(play, R.id.key_enter);
        // Peek rather than pop, because next() below consumes the intent and receiveResult still
        // needs it.
        Intent request = shadowOf((Activity) play).peekNextStartedActivity();
        SelectTradeTargetActivity select = next(play);
        ((RadioButton) select.findViewById(fromRadio)).setChecked(true);
        // The first confirm fixes the giver. With radioButton1 then radioButton2, the toast reads
        // "Banker gives Ann".
        press(select, R.id.confirmBT);
        ((RadioButton) select.findViewById(toRadio)).setChecked(true);
        // The second confirm fixes the receiver and finishes the screen with its result.
        press(select, R.id.confirmBT);
        // The play screen applies the trade only once this result is delivered to it.
        shadowOf((Activity) play).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }
}
