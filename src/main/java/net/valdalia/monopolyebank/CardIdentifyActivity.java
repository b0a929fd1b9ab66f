package net.valdalia.monopolyebank;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * @summary This class provides identification functions which can read the NFC card ID
 *
 */
public class CardIdentifyActivity extends Activity implements View.OnClickListener{
	
    /**
     * UI handles for the current player prompt, the scanned card ID, and the confirm and cancel
     * buttons.
     */
    private TextView currentPlayerTV;
    private TextView cardIdTV;
    private Button nextBT;
    private Button cancelBT;
    /**
     * Index of the player whose card is being read; when it equals MoneyStorage.playerNumber the
     * prompt asks for the banker's card.
     */
    private int currentPlayerIndex = 0;
    
    
    private NfcAdapter mAdapter; 
    private PendingIntent mPendingIntent;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardidentify);
        currentPlayerTV = (TextView)findViewById(R.id.textView1);
        cardIdTV = (TextView)findViewById(R.id.textView2);
        nextBT = (Button)findViewById(R.id.button1);
        cancelBT = (Button)findViewById(R.id.button2);
        
        nextBT.setOnClickListener(this);
        cancelBT.setOnClickListener(this);
        
        updatePlayerTV();
        
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Create a generic PendingIntent that will be deliver to this activity. The NFC stack
        // will fill in the intent with the details of the discovered tag before delivering to
        // this activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        
    }
    
    /**
     * Foreground dispatch routes every tag scan to this activity while it is visible, and onPause
     * turns it off again. mAdapter is used without a null check, so this screen is started only
     * when card mode is enabled.
     */
    public void onResume() {
        super.onResume();
        // Enable early dispatch of all NFC scans onto this activity.
        mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
        System.out.println(intent);
        // Only ACTION_TAG_DISCOVERED is handled; other intents are ignored.
        if(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
        	
        	Bundle extras = intent.getExtras();
        	System.out.println(extras.toString());
        	

        	byte[] cardId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

        	String cardIdStr = StringUtils.getHexString(cardId);
        	
        	/**
        	 * @summary check duplicate card has been used
        	 */
        	for(int i=0; i<currentPlayerIndex; i++){
        		// A card already assigned to an earlier player is refused and confirming is
        		// disabled, so each card maps to one holder.
        		if(MoneyStorage.playerCardId[i].equals(cardIdStr)){
        			Toast.makeText(this, R.string.onecardoneplayer, Toast.LENGTH_LONG).show();
        			((Button)findViewById(R.id.button1)).setEnabled(false);
            		((TextView)findViewById(R.id.textView3)).setText("");
            		return;
        		}
        	}
        	
        	
        	cardIdTV.setText(cardIdStr);
        	((Button)findViewById(R.id.button1)).setEnabled(true);
        	((TextView)findViewById(R.id.textView3)).setText(R.string.cardAccept);
        	
        	
        	/**
        	 * @summary Check if user has chosen to alert when a card is scan.
        	 */
        	
        	SharedPreferences settings = this.getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
        	
        	// The alert is on by default when the preference has never been set.
        	if(settings.getBoolean(MoneyStorage.PREFS_ALERT_WHEN_CARD_SCAN, true)){
        		/**
        		 * @summary Notify the user with the default sound, vibration and lights that a card had been scanned
        		 */
        		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        		Notification notification = new Notification();
        		notification.defaults = Notification.DEFAULT_ALL;
        		notification.icon = android.R.drawable.ic_dialog_info;
        		// Notification id 0 is reused, so a new scan replaces the previous alert instead
        		// of stacking.
        		notificationManager.notify(0, notification);
        	}
        }
    }
    
    public void onPause() {
        super.onPause();
        mAdapter.disableForegroundDispatch(this);
    }
    
    /**
     * Refreshes the prompt for the current index, clears the shown card and status, and disables
     * confirm until a fresh, unused card is scanned.
     */
    private void updatePlayerTV(){
    	if(currentPlayerIndex == MoneyStorage.playerNumber){
    		currentPlayerTV.setText(getResources().getString(R.string.banker) +", " + getResources().getString(R.string.placeTheCardPlease));
    		cardIdTV.setText("");
    		((TextView)findViewById(R.id.textView3)).setText("");
    	}
    	else{
    		currentPlayerTV.setText(getResources().getString(R.string.player) + (currentPlayerIndex+1) +" - " + MoneyStorage.playerName[currentPlayerIndex] + ", " + getResources().getString(R.string.placeTheCardPlease));
    		cardIdTV.setText("");
    		((TextView)findViewById(R.id.textView3)).setText("");
    	}
    	((Button)findViewById(R.id.button1)).setEnabled(false);

    }
    
    public void onClick(View v) {
    	if(v.getId() == R.id.button1){
    		
    		System.out.println(currentPlayerIndex+":"+MoneyStorage.playerNumber);
			if(currentPlayerIndex == MoneyStorage.playerNumber){
				// the banker's card is stored in the last slot
				String cardIdStr = cardIdTV.getText().toString();
				// Slot 6 is one past the six player slots, so this array has seven entries while
				// the name and balance arrays have six.
				MoneyStorage.playerCardId[6] = cardIdStr;
				
				setResult(RESULT_OK);
				finish();
				
	    		
			}else{
				/**
				 * @summary save the card and the initial balance of the current player
				 */
				String cardIdStr = cardIdTV.getText().toString();
				MoneyStorage.playerCardId[currentPlayerIndex] = cardIdStr;
				// Each player's balance is reset to the saved initial balance here, replacing any
				// value the setup screen entered.
				MoneyStorage.playerBalance[currentPlayerIndex] = MoneyStorage.initBalance(this);
				currentPlayerIndex++;
				updatePlayerTV();
			}
		}else if(v.getId() == R.id.button2){
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}
