/*
 * Collects the player count, player names, starting balance and Go amount before a game. The
 * spinner sets MoneyStorage.playerNumber and shows one name row per player; the start button
 * validates the visible names and both amounts, writes names and balances into MoneyStorage, then
 * opens the card registration screen or the play screen directly, depending on the stored card
 * mode. When card registration returns RESULT_OK the play screen is opened with the same Go
 * amount.
 */
package net.valdalia.monopolyebank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class PreparePlayActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	
	private int numberOfPlayer = 0;
	
	/**
	 * Request code that ties the card registration result back to onActivityResult.
	 */
	private int CARDIDENTIFY = 1;
	
	/**
	 * Go amount passed to the play screen under the "initGo" extra; kept in a field so
	 * onActivityResult can reuse it after card registration.
	 */
	private double parsedGoValue=0;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.prepareplay);
	    
	    Spinner spinner = (Spinner) findViewById(R.id.spinner1);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
	            new String []{"2","3","4","5","6"});
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter); 
	    spinner.setOnItemSelectedListener(this);
	    
	    ((EditText)findViewById(R.id.editText7)).setText(String.format(Locale.US, "%.2f", MoneyStorage.initBalance(this)).replace("." , MoneyStorage.getDollarSeparator(this)));
	    ((EditText)findViewById(R.id.editText8)).setText(String.format(Locale.US, "%.2f", MoneyStorage.goBalance(this)).replace("." , MoneyStorage.getDollarSeparator(this)));
	    
	    ((Button)findViewById(R.id.button1)).setOnClickListener(this);
	    ((Button)findViewById(R.id.button2)).setOnClickListener(this);
	    
	    
	}

	/**
	 * Spinner positions 0 to 4 map to 2 to 6 players; position 3 gives 5, so tableRow2 to
	 * tableRow6 are shown and tableRow7 is hidden.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		numberOfPlayer = position + 2;
		MoneyStorage.playerNumber = numberOfPlayer;
		
		int [] tableRowId = {R.id.tableRow2, R.id.tableRow3, R.id.tableRow4, R.id.tableRow5, R.id.tableRow6, R.id.tableRow7};
		
		for(int i=0; i<6; i++){
			if(i<numberOfPlayer){
				findViewById(tableRowId[i]).setVisibility(View.VISIBLE);
			}else{
				findViewById(tableRowId[i]).setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	public void onClick(View v) {
		if(v.getId() == R.id.button1){
			//back
			finish();
		}else if(v.getId() == R.id.button2){
			/**
			 * @summary save player names and balance info here
			 */

			int [] textviewId = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6};
			
			/**
			 * @summary validation
			 */
			boolean error = false;
			// Only the first numberOfPlayer rows are checked; a name of only spaces counts as
			// empty, accepted names are stored untrimmed, and names before an empty one are
			// already written when the toast returns.
			for(int i=0; i<6; i++){
				if(i<numberOfPlayer){
					if(((TextView)findViewById(textviewId[i])).getText().toString().trim().equals("")){
						error=true;
					}else{
						MoneyStorage.playerName[i] = ((TextView)findViewById(textviewId[i])).getText().toString();
					}
						
				}
			}
			
			if(error){
				Toast.makeText(this, R.string.playernameCannotEmpty, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(((TextView)findViewById(R.id.editText7)).getText().toString().trim().equals("")){
				Toast.makeText(this, R.string.initBalanceCannotEmpty, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(((TextView)findViewById(R.id.editText8)).getText().toString().trim().equals("")){
				Toast.makeText(this, R.string.goBalanceCannotEmpty, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Each amount is trimmed and the stored separator replaced by a dot before parsing, so
			// with a comma separator "1500,00" parses as 1500.0.
			try{
				double parseInitBalance = Double.parseDouble(((TextView)findViewById(R.id.editText7)).getText().toString().trim().replace(MoneyStorage.getDollarSeparator(this), "."));
			}catch(Exception ex){
				Toast.makeText(this, R.string.initBalanceNotValid, Toast.LENGTH_LONG).show();
				return;
			}
			
			try{
				double parseGoBalance = Double.parseDouble(((TextView)findViewById(R.id.editText8)).getText().toString().trim().replace(MoneyStorage.getDollarSeparator(this), "."));
			}catch(Exception ex){
				Toast.makeText(this, R.string.initGoNotValid, Toast.LENGTH_LONG).show();
				return;
			}
			
			
			
			// All six balance slots get the typed starting amount, including seats not in play;
			// the fallback to the stored value is reached only if parsing fails here.
			for(int i=0; i<6; i++){
				try{
					MoneyStorage.playerBalance[i] = Double.parseDouble(((TextView)findViewById(R.id.editText7)).getText().toString().trim().replace(MoneyStorage.getDollarSeparator(this), "."));
				}catch(Exception ex){
					MoneyStorage.playerBalance[i] = MoneyStorage.initBalance(this);
				}
			}
			
			try{
				parsedGoValue = Double.parseDouble(((TextView)findViewById(R.id.editText8)).getText().toString().trim().replace(MoneyStorage.getDollarSeparator(this), "."));
			}catch(Exception ex){
				//invalid go balance.
			}
			
			// In card mode CardIdentifyActivity sets each player's balance again, from the stored
			// starting balance, as that player's card is confirmed.
			if(MoneyStorage.useCard(this)){
				Intent myIntent = new Intent(this, CardIdentifyActivity.class);
				startActivityForResult(myIntent, CARDIDENTIFY);
				
			}else{
			
				Intent myIntent = new Intent(this, PlayActivity.class);

				myIntent.putExtra("initGo", parsedGoValue);
				startActivity(myIntent);
				
			}
			
		}
		
	}
	
	/**
	 * Only RESULT_OK from card registration continues to the play screen; a cancel leaves the user
	 * on this setup screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CARDIDENTIFY){
			if(resultCode == RESULT_OK){
				
				Intent myIntent = new Intent(this, PlayActivity.class);
				myIntent.putExtra("initGo", parsedGoValue);
				startActivityForResult(myIntent, CARDIDENTIFY);
			}
			else if(resultCode == RESULT_CANCELED){
			
			}
		}
	}

}
