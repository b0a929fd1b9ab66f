/*
 * Lets the user choose the two parties of a trade in two steps, first the "from" party and then
 * the "to" party, either with radio buttons or by scanning NFC cards depending on
 * MoneyStorage.useCard. Indices 0 to 5 are players, 6 is the extra party behind radioButton1 or
 * card slot 6, and 7 means nothing chosen yet. Both confirm clicks and card scans funnel into
 * setPlayerId, which fills fromPlayerId first and, on a later different choice, returns RESULT_OK
 * with both ids; cancel returns RESULT_CANCELED. In card mode, foreground dispatch is switched on
 * in onResume and off in onPause so scans arrive through onNewIntent.
 */
package net.valdalia.monopolyebank;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class SelectTradeTargetActivity extends Activity implements View.OnClickListener {
    /**
     * Set only in card mode; onResume and onPause use them under the same useCard check, so they
     * rely on it giving the same answer as in onCreate.
     */
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    /**
     * 7 marks "not chosen yet" for both ids.
     */
    private int fromPlayerId = 7;
    private int toPlayerId = 7;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttradetarget);
        setTitle(R.string.tradeTarget);
        if (!MoneyStorage.useCard(this)) {
            // radioButton2 to radioButton7 stand for player indices 0 to 5; only the first
            // playerNumber are shown, so playerNumber must not exceed 6.
            int[] idArray = new int[] {R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton5, R.id.radioButton6, R.id.radioButton7};
            for (int i=0; i<MoneyStorage.playerNumber; ++i) {
                ((RadioButton)findViewById(idArray[i])).setText(MoneyStorage.playerName[i]);
                findViewById(idArray[i]).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.selectLL).setVisibility(View.VISIBLE);
            findViewById(R.id.cardLL).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cardLL).setVisibility(View.VISIBLE);
            findViewById(R.id.selectLL).setVisibility(View.GONE);
            mAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP makes a scanned tag reach onNewIntent of this running instance instead of
            // starting a new one.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        ((Button)findViewById(R.id.cancelBT1)).setOnClickListener(this);
        ((Button)findViewById(R.id.cancelBT2)).setOnClickListener(this);
        ((Button)findViewById(R.id.confirmBT)).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBT1 || v.getId() == R.id.cancelBT2) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.confirmBT) {
            // Also used when no button is checked, since getCheckedRadioButtonId then matches none
            // of the branches.
            int resultId = 6;
            RadioGroup rg = (RadioGroup)findViewById(R.id.playerSelect);
            if (rg.getCheckedRadioButtonId() == R.id.radioButton1) {
                resultId = 6;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton2) {
                resultId = 0;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton3) {
                resultId = 1;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton4) {
                resultId = 2;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton5) {
                resultId = 3;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton6) {
                resultId = 4;
            }
            else if (rg.getCheckedRadioButtonId() == R.id.radioButton7) {
                resultId = 5;
            }
            setPlayerId(resultId);
        }
    }
    
    /**
     * Two-step state machine: the first call stores "from" and relabels the prompt, a repeat of
     * "from" only shows a toast, and any other id completes the trade selection and finishes.
     */
    public void setPlayerId(int resultId ) {
        if (fromPlayerId == 7) {
            fromPlayerId = resultId;
            ((TextView)findViewById(R.id.textView1)).setText(R.string.to);
            // Once index 6 is the sender, radioButton1 is hidden and radioButton2 preselected so
            // the default second pick is not the same party.
            if (fromPlayerId == 6) {
                findViewById(R.id.radioButton1).setVisibility(View.INVISIBLE);
                ((RadioButton)findViewById(R.id.radioButton2)).setChecked(true);
            }
        } else if (resultId == fromPlayerId) {
            Toast.makeText(SelectTradeTargetActivity.this,
                    R.string.fromAndToCannotBeTheSame,
                    Toast.LENGTH_LONG).show();
        } else {
            // E.g. radioButton1 then radioButton3 gives fromPlayerId 6 and toPlayerId 1.
            toPlayerId = resultId;
            Bundle b = new Bundle();
            b.putInt("fromPlayerId", fromPlayerId);
            b.putInt("toPlayerId", toPlayerId);
            // The ids are added to the intent that started this activity, which is then returned
            // as the result data.
            getIntent().putExtras(b);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (MoneyStorage.useCard(this)) {
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MoneyStorage.useCard(this)) {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
        System.out.println(intent);
        // Only ACTION_TAG_DISCOVERED is handled; other intents are logged and ignored.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            Bundle b = intent.getExtras();
            System.out.println(b.toString());
            byte[] cardId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            // The tag id is compared as lowercase hex against the stored card ids.
            String cardIdStr = StringUtils.getHexString(cardId);
            // Defaults to alerting when the preference has never been set.
            boolean alertWhenCardScan = this.getSharedPreferences(MoneyStorage.PREFS_NAME, Activity.MODE_PRIVATE).getBoolean(MoneyStorage.PREFS_ALERT_WHEN_CARD_SCAN, true);
            if (alertWhenCardScan) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.defaults = Notification.DEFAULT_ALL;
                notification.icon = android.R.drawable.ic_dialog_info;
                // Notification id 0 means each scan replaces the previous alert instead of
                // stacking.
                notificationManager.notify(0, notification);
            }
            
            int resultId = 7;
            // Slots 0 to playerNumber-1 are checked in order, so with duplicate ids the later slot
            // wins, and slot 6 is checked afterwards and overrides both.
            for (int i=0; i<MoneyStorage.playerNumber; ++i) {
                if (cardIdStr.equals(MoneyStorage.playerCardId[i])) {
                    resultId = i;
                }
            }
            if (cardIdStr.equals(MoneyStorage.playerCardId[6])) {
                resultId = 6;
            }
            
            // An id of 7 here means no stored card matched.
            if (resultId == fromPlayerId && resultId != 7) {
                Toast.makeText(SelectTradeTargetActivity.this,
                        R.string.fromAndToCannotBeTheSame,
                        Toast.LENGTH_LONG).show();
            }
            else if (resultId != 7) {
                setPlayerId(resultId);
            } else {
                Toast.makeText(SelectTradeTargetActivity.this,
                        R.string.unknownCard,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
}
