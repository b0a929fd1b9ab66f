/*
 * Shows and edits the game settings kept in the preference file named by MoneyStorage.PREFS_NAME.
 * onCreate fills four checkboxes and four text fields from stored values, then forces card mode
 * off when the device runs below API 10 or has no NFC adapter. Checkbox changes are committed at
 * once through onCheckedChanged, while the balances, currency sign and separator are validated and
 * saved only when the back key is pressed. An invalid entry keeps the screen open behind a dialog
 * that lets the user keep editing or leave without saving.
 */
package net.valdalia.monopolyebank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * @summary This class provides application preference interface 
 */
public class AppPreferenceActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	
	
	/**
	 * The lint suppression covers NfcAdapter.getDefaultAdapter(Context), which is only reached
	 * after the runtime API check below.
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.apppreference);
	    
	    
	    /**
	     * @summary Set listener
	     */
		((CheckBox)findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.checkBox2)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.checkBox3)).setOnCheckedChangeListener(this);
		((CheckBox)findViewById(R.id.checkBox4)).setOnCheckedChangeListener(this);
		
		/**
		 * @summary Populate values
		 */
		((CheckBox)findViewById(R.id.checkBox1)).setChecked(MoneyStorage.useCard(this));
		
		// The listeners are attached before the boxes are filled, so each setChecked that changes
		// a box's state runs onCheckedChanged and commits the value just read back to its key.
		// Balances below are formatted with two decimals in US form, so 1500 becomes "1500.00",
		// and the dot is then swapped for the stored separator, giving "1500,00" for a comma.
		SharedPreferences settings = getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
		((CheckBox)findViewById(R.id.checkBox2)).setChecked(settings.getBoolean(MoneyStorage.PREFS_ALERT_WHEN_CARD_SCAN, true));
		((CheckBox)findViewById(R.id.checkBox3)).setChecked(settings.getBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, true));
		((CheckBox)findViewById(R.id.checkBox4)).setChecked(settings.getBoolean(MoneyStorage.PREFS_SHARE_BALANCE, false));
		
		((EditText)findViewById(R.id.editText1)).setText(String.format(Locale.US, "%.2f", MoneyStorage.initBalance(this)).replace("." , MoneyStorage.getDollarSeparator(this)));
		((EditText)findViewById(R.id.editText2)).setText(String.format(Locale.US, "%.2f", MoneyStorage.goBalance(this)).replace("." , MoneyStorage.getDollarSeparator(this)));
		
		((EditText)findViewById(R.id.dollarSign_et)).setText(settings.getString(MoneyStorage.PREFS_DOLLAR_SIGN, "$"));
		((EditText)findViewById(R.id.separator_et)).setText(settings.getString(MoneyStorage.PREFS_SEPARATOR, "."));
		
		((CheckBox)findViewById(R.id.checkBox1)).setEnabled(false);
		((CheckBox)findViewById(R.id.checkBox2)).setEnabled(false);
		
		// Boxes 1 and 2 start disabled and are enabled only when an NFC adapter exists; in both
		// other paths card mode is stored as false and both boxes are cleared, and clearing box 2
		// through its listener also stores false for the card-scan alert.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			/**
			 * @summary NFC function; API 10 or above is needed
			 */
			if (NfcAdapter.getDefaultAdapter(this) != null){
				/**
				 * @summary The device has NFC card reading is support
				 */
				((CheckBox)findViewById(R.id.checkBox1)).setEnabled(true);
				((CheckBox)findViewById(R.id.checkBox2)).setEnabled(true);
			}else{
				/**
				 * @summary No NFC support is found, disabled the card reading mode
				 */
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(MoneyStorage.PREFS_USECARD, false);
				editor.commit();
				MoneyStorage.setUseCard(this, false);
				
				((CheckBox)findViewById(R.id.checkBox1)).setChecked(false);
				((CheckBox)findViewById(R.id.checkBox2)).setChecked(false);
			}
			
		}else{
			/**
			 * @summary The device shows that it is not support. 
			 */
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(MoneyStorage.PREFS_USECARD, false);
			editor.commit();
			MoneyStorage.setUseCard(this, false);
			
			((CheckBox)findViewById(R.id.checkBox1)).setChecked(false);
			((CheckBox)findViewById(R.id.checkBox2)).setChecked(false);
		}
		
	}

	
	/**
	 * Each toggle is committed immediately, apart from the back-key validation that saves the text
	 * fields.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Box 1 stores PREFS_USECARD through this editor and also through setUseCard, which
		// commits on its own editor; the commit below writes the same value again.
		if(buttonView.getId() == R.id.checkBox1){
			editor.putBoolean(MoneyStorage.PREFS_USECARD, isChecked);
			MoneyStorage.setUseCard(this, isChecked);
			
		}else if(buttonView.getId() == R.id.checkBox2){
			editor.putBoolean(MoneyStorage.PREFS_ALERT_WHEN_CARD_SCAN, isChecked);
			
		}else if(buttonView.getId() == R.id.checkBox3){
			editor.putBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, isChecked);
			
		}else if(buttonView.getId() == R.id.checkBox4){
			editor.putBoolean(MoneyStorage.PREFS_SHARE_BALANCE, isChecked);
			
		}
		
		editor.commit();
	}
	

	/**
	 * The text fields are persisted only here: on success all four are committed and the default
	 * back action closes the screen; on failure nothing is written and a dialog decides.
	 */
	public void onBackPressed(){
		super.onDestroy();
		boolean validated = true;
		
		// These defaults never reach storage, because a failed parse also clears validated.
		float parseInitBalance = 1500;
		float parseGoBalance = 200;
		
		// An empty sign or separator fails validation, but both balances are still parsed, so both
		// balance toasts can appear together.
		String dollarSign = ((EditText)findViewById(R.id.dollarSign_et)).getText().toString();
		String separator = ((EditText)findViewById(R.id.separator_et)).getText().toString();
		
		if(dollarSign.length() == 0){
			validated = false;
		}
		
		if(separator.length() == 0){
			validated = false;
		}
		
		
		SharedPreferences settings = getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Parsing uses the separator as typed now, not the stored one: with a stored comma the
		// field reads "1500,00", and if the separator is changed to "." without editing the
		// balance nothing is replaced and parseFloat throws.
		try{
			parseInitBalance = Float.parseFloat(((EditText)findViewById(R.id.editText1)).getText().toString().replace(separator, "."));
		}catch(Exception ex){
			Toast.makeText(this, getResources().getString(R.string.initBalanceNotValid), Toast.LENGTH_LONG).show();
			
			validated = false;
		}
		
		try{
			parseGoBalance = Float.parseFloat(((EditText)findViewById(R.id.editText2)).getText().toString().replace(separator, "."));
		}catch(Exception ex){
			Toast.makeText(this, getResources().getString(R.string.initGoNotValid), Toast.LENGTH_LONG).show();
			
			validated = false;
		}

		
		if(validated){
			editor.putFloat(MoneyStorage.PREFS_INITBALANCE, parseInitBalance);
			editor.putFloat(MoneyStorage.PREFS_GOBALANCE, parseGoBalance);
			editor.putString(MoneyStorage.PREFS_DOLLAR_SIGN, dollarSign);
			editor.putString(MoneyStorage.PREFS_SEPARATOR, separator);
			editor.commit();
			super.onBackPressed();
		}else{
			// The positive button only dismisses the dialog so the user can keep editing; the
			// negative button finishes the activity with none of the text values saved.
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
            MyAlertDialog.setTitle(R.string.preference);
            MyAlertDialog.setMessage(R.string.preferenceHasProblem);
            DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                	if(which== AlertDialog.BUTTON_POSITIVE){
                		
                	}else if(which == AlertDialog.BUTTON_NEGATIVE){
                		AppPreferenceActivity.this.finish();
                	}
                }
            };
            
            MyAlertDialog.setPositiveButton(R.string.backToModify, OkClick);
            MyAlertDialog.setNegativeButton(R.string.discardAndExit, OkClick);
            MyAlertDialog.show();
		}
	}
	
	protected void onDestroy(){
		super.onDestroy();
		
	}

}
