/*
 * Runs the in-game bank screen. A keypad builds an amount in a text view; Enter parses it and
 * opens SelectTradeTargetActivity, and onActivityResult moves that amount between entries of the
 * shared MoneyStorage.playerBalance array, logs it in tradeHistory and redraws the balance tab.
 * When balance sharing is on in preferences, onCreate sends all players to RESTfulUtil on a
 * background task and keeps the returned record id in serviceRecordId, and each later transfer
 * pushes the new balances under that id. An interstitial ad loads at start, and quitting through
 * the back dialog shows it before finishing if it is ready.
 */
package net.valdalia.monopolyebank;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class PlayActivity extends TabActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener 
{
    /**
     * Loaded in onCreate and shown only from the quit dialog; its listener finishes the activity
     * when the ad closes.
     */
    private InterstitialAd interstitial;
	/**
	 * Holds the typed amount as text using the locale separator from
	 * MoneyStorage.getDollarSeparator; keypad methods rewrite it and submitBalance parses it.
	 */
	private TextView amountDisplayTV;
	/**
	 * Used as the request code for startActivityForResult and matched in onActivityResult; nothing
	 * reassigns it.
	 */
	private int tradeTarget = 1;
	/**
	 * Parsed in submitBalance and kept until the target activity returns, when onActivityResult
	 * applies it; clearDigit and a failed parse reset it to 0.
	 */
	private double balance = 0;
	/**
	 * One row per completed transfer, with keys "time" and "message"; kept only in memory and
	 * drawn oldest first under the balances.
	 */
	private ArrayList<Hashtable<String, String>> tradeHistory;
	/**
	 * "-1" means no remote record. InsertData sets it from a worker thread, and onActivityResult
	 * reads it to decide whether to push updates, so transfers made before the insert returns are
	 * not sent.
	 */
	private String serviceRecordId = "-1";
	/**
	 * Indexed by player; onCheckedChanged updates it, so the state survives each full redraw of
	 * the balance table.
	 */
	private boolean[] playerAlert = new boolean[] {true, true, true, true, true, true}; // Default value for alert of each player. true means alert. 
	/**
	 * Read from the "initGo" intent extra, defaulting to MoneyStorage.goBalance; the Go key fills
	 * the display with it.
	 */
	private double initGo = 0;  // the "go" amount for each player 
	/**
	 * Flipped by toggleUnit_bt; switches both the balance tab and transfer messages to
	 * StringUtils.abbrNum output.
	 */
	private boolean showAbbrFormat = false; // show rounded value in K, M 
	/**
	 * Set by the ad listener; the quit dialog shows the ad only when it is true.
	 */
	private boolean isAdReady = false;
	
    /**
     * Order matters: setContentView and the tab content inflation must run before any findViewById
     * below, because the keypad, the balance table and the URL list all live inside the tab
     * content.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // StrictMode exists only from API 9; the thread policy logs disk and network work on the
        // main thread, and the VM policy kills the process when a leaked SQLite object is
        // detected.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        { 
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	        .detectDiskReads()
	        .detectDiskWrites()
	        .detectNetwork() // or .detectAll() for all detectable problems
	        .penaltyLog()
	        .build());
	        
	        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	        .detectLeakedSqlLiteObjects()
	        .penaltyLog()
	        .penaltyDeath()
	        .build());
        }

        // Created before updatePlayerBalanceTab runs, since that method iterates the history.
        tradeHistory = new ArrayList<Hashtable<String, String>>();
        initGo = getIntent().getDoubleExtra("initGo", MoneyStorage.goBalance(PlayActivity.this));
        
        setContentView(R.layout.playscreen);
        
        // Setup Tab
        TabHost tabHost = getTabHost();
        // Attaching the inflated layout to the tab content view is what makes R.id.tab1 to tab3
        // resolvable for the setContent calls that follow.
        LayoutInflater.from(this).inflate(R.layout.playscreen_tabcontent, tabHost.getTabContentView(), true);

        tabHost.addTab(tabHost.newTabSpec("tab1")
            .setIndicator(this.getResources().getString(R.string.transaction), getResources().getDrawable(android.R.drawable.ic_dialog_alert))
            .setContent(R.id.tab1));

	    tabHost.addTab(tabHost.newTabSpec("tab2")
	            .setIndicator(this.getResources().getString(R.string.balanceInfo), getResources().getDrawable(android.R.drawable.ic_dialog_info))
	            .setContent(R.id.tab2));

	    tabHost.addTab(tabHost.newTabSpec("tab3")
	            .setIndicator(this.getResources().getString(R.string.balanceAddress), getResources().getDrawable(android.R.drawable.ic_dialog_info))
	            .setContent(R.id.tab3)); 
	    
	    tabHost.setCurrentTab(0);
    	
		// Setup components
    	((Button)findViewById(R.id.key_0)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_000)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_000000)).setOnClickListener(this);
    	((Button)findViewById(R.id.toggleUnit_bt)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_1)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_2)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_3)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_4)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_5)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_6)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_7)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_8)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_9)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_clear)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_dot)).setOnClickListener(this);
    	((Button)findViewById(R.id.key_go)).setOnClickListener(this);    	
    	((Button)findViewById(R.id.key_enter)).setOnClickListener(this);
		
    	amountDisplayTV = (TextView)findViewById(R.id.amountDisplay);

    	// Get the number separator 
        ((Button)findViewById(R.id.key_dot)).setText(MoneyStorage.getDollarSeparator(this));
        
        // First draw of the balances and of the six front name and balance views.
        updatePlayerBalanceTab();        
        
        LinearLayout masterLayout = new LinearLayout(this);
        LayoutParams masterParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        masterLayout.setLayoutParams(masterParams);
        masterLayout.setOrientation(LinearLayout.VERTICAL);
        masterLayout.setKeepScreenOn(true);
        
        try
        {
        	SharedPreferences settings = getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
        	
        	// Sharing defaults to off, so without the preference no network call is made and the
        	// URL tab keeps its layout content.
        	if(settings.getBoolean(MoneyStorage.PREFS_SHARE_BALANCE, false) == true)
        	{
        		// The network calls run in doInBackground on a worker thread; onPostExecute runs
        		// on the main thread and fills the URL tab from the results.
        		class InsertData extends AsyncTask<Void, Void, String> {
        			/**
        			 * One slot per possible player index; only the first playerNumber are filled,
        			 * and a failed download leaves a null slot, which shows as an empty image.
        			 */
        			private Bitmap[] qrCodes = new Bitmap[6];
        			
        			@Override   
        		    protected String doInBackground(Void... params) {
        				// All six name and balance slots are sent whatever playerNumber is; the
        				// result is written straight into the activity field.
        				serviceRecordId = RESTfulUtil.insertData(
        						MoneyStorage.playerNumber,
        					    MoneyStorage.playerName[0], 
        					    MoneyStorage.playerName[1],
        					    MoneyStorage.playerName[2], 
        					    MoneyStorage.playerName[3], 
        					    MoneyStorage.playerName[4], 
        					    MoneyStorage.playerName[5], 
        					    MoneyStorage.playerBalance[0], 
        					    MoneyStorage.playerBalance[1], 
        					    MoneyStorage.playerBalance[2], 
        					    MoneyStorage.playerBalance[3], 
        					    MoneyStorage.playerBalance[4], 
        					    MoneyStorage.playerBalance[5]);
        				
        				// The QR images are downloaded here too, off the main thread.
        				if(serviceRecordId.equals("-1") == false)
        				{
        					for(int i = 0; i < MoneyStorage.playerNumber; i ++)
        					{
        						// For each player, the view URL for this record and index is
        						// wrapped in a QR code URL and downloaded with loadBitmap while
        						// still on the worker thread.
        						qrCodes[i] = PlayActivity.loadBitmap(RESTfulUtil.getQRCodeUrl(
        								MoneyStorage.playerName[i], 
        								RESTfulUtil.getViewUrl(
        										serviceRecordId,
        										i,
        										MoneyStorage.getDollarSign(PlayActivity.this),
        										MoneyStorage.getDollarSeparator(PlayActivity.this))));
        					}
        				}
        				
        				return serviceRecordId;
        		    }
        			
        		    @Override
        			protected void onPostExecute(String serviceId) {
                		// Cleared first so the result replaces whatever the layout held before.
                		LinearLayout tl = (LinearLayout) findViewById(R.id.playerBalanceURLTL);
                		tl.removeAllViews();
                		
        		    	// serviceId is the value doInBackground returned, the same string it
        		    	// stored in serviceRecordId.
        		    	if(serviceId.equals("-1") == false)
        		    	{
                            for(int i = 0; i < MoneyStorage.playerNumber; i ++)
                    		{
                                LinearLayout ll = new LinearLayout(PlayActivity.this);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                
                    		    TextView tv = new TextView(PlayActivity.this);
                    		    TextView tv2 = new TextView(PlayActivity.this);
                    		    ImageView imgView = new ImageView(PlayActivity.this);
                    		    
                    		    ll.addView(tv);
                    		    ll.addView(tv2);
                    		    ll.addView(imgView);
                    		    
                    		    imgView.setImageBitmap(qrCodes[i]);
                    		    
                    		    imgView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                    		    imgView.setScaleType(ImageView.ScaleType.CENTER);
                    		    
                    		    // Linkify.ALL turns the view URL into a tappable link.
                    		    tv2.setAutoLinkMask(Linkify.ALL);
                    		    
                    		    tv.setTextColor(Color.BLACK);
                    		    tv2.setTextColor(Color.BLACK);
                    		    
                    		    tv.setText(MoneyStorage.playerName[i]);
                    		    // Builds the same view URL that was encoded in the QR image, so
                    		    // the tappable link and the code lead to the same page.
                    		    tv2.setText(RESTfulUtil.getViewUrl(
                    		    		serviceRecordId,
                    		    		i,
                    		    		MoneyStorage.getDollarSign(PlayActivity.this),
                    		    		MoneyStorage.getDollarSeparator(PlayActivity.this)));
                    		    
                    	        tl.addView(ll);
                    		}
        		    	}
        		    	else
        		    	{
        		    	    // Insert failure path: a single red message stands in for the player
        		    	    // list.
        		    	    TextView tv = new TextView(PlayActivity.this);
        		    	    tv.setText(R.string.connectionProblem);
        		    	    tv.setTextColor(Color.RED);
        		    	    
        		    	    tl.addView(tv);
        		    	}
        				
        		        tl.invalidate();
        		    }
        		}
        		
        		InsertData insertData = new InsertData();
        		insertData.execute();
        	}
        }
        catch(Exception ex)
        {
            // The task body runs later on another thread, so this catch covers only the preference
            // read and task setup, not the network calls.
            ex.printStackTrace();
        }
        
        // Create the interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(RESTfulUtil.ADMOB_INTERSTITIAL_UNIT_ID);
        
        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        
        // Begin loading your interstitial
        interstitial.loadAd(adRequest);
     
        // onAdClosed finishes the activity, so an ad shown from the quit dialog ends the screen
        // once the user dismisses it.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
              super.onAdClosed();

          	  finish();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
              super.onAdFailedToLoad(errorCode);
              
              // A failed load leaves the flag false, so the quit dialog finishes directly instead
              // of showing the ad.
              isAdReady = false;
            }

            @Override
            public void onAdLeftApplication() {
              super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
              super.onAdLoaded();
              
              isAdReady = true;
            }
        });
	}
	
	/**
	 * The 000 and 000000 keys do not append zeros; they multiply the current value through
	 * changeToUnit. Go replaces the display with initGo.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.key_7:
				inputDigit(7);
				break;
			case R.id.key_8:
				inputDigit(8);
				break;
			case R.id.key_9:
				inputDigit(9);
				break;
			case R.id.key_4:
				inputDigit(4);
				break;
			case R.id.key_5:
				inputDigit(5);
				break;
			case R.id.key_6:
				inputDigit(6);
				break;
			case R.id.key_000:
				changeToUnit("K");
				break;
			case R.id.key_clear:
				clearDigit();
				break;
			case R.id.key_go:
				inputAmount(initGo);
				break;
			case R.id.key_1:
				inputDigit(1);
				break;
			case R.id.key_2:
				inputDigit(2);
				break;
			case R.id.key_3:
				inputDigit(3);
				break;
			case R.id.key_0:
				inputDigit(0);
				break;
			case R.id.key_dot:
				inputDot();
				break;
			case R.id.key_000000:
				changeToUnit("M");
				break;
			case R.id.key_enter:
				submitBalance();
				break;
			case R.id.toggleUnit_bt:
				// Flips the format and redraws at once; the case then falls into default, which
				// only breaks.
				showAbbrFormat = !showAbbrFormat;
				
				updatePlayerBalanceTab();
			default:
				break;
		}
	}
	
	/**
	 * Appends the digit as text, capped at 20 characters; further presses are ignored. Leading
	 * zeros are kept in the text and vanish on parse, so "007" becomes 7.
	 */
	private void inputDigit(int digit)
	{
		String amountStr = amountDisplayTV.getText().toString();
		
		if(amountStr.length() < 20)
		{
			amountStr += digit;
			
			amountDisplayTV.setText(amountStr);
		}		
	}

	/**
	 * Parses the display as a number and scales it. Example with separator ",": "1,5" becomes
	 * "1.5", K gives 1500.0, "%f" prints "1500.000000", the regex strips the trailing zeros and
	 * the dot to give "1500". An empty or separator-only display fails to parse and shows the
	 * invalid-amount toast.
	 */
	private void changeToUnit(String unit)
	{
		String amountStr = amountDisplayTV.getText().toString();
		String s = amountStr.replace(MoneyStorage.getDollarSeparator(this), ".");
		
		try
		{
			double amountDouble = Double.parseDouble(s);
			
			if(unit.equals("K"))
			{
				amountDouble *= 1000;
			}
			else if(unit.equals("M"))
			{
				amountDouble *= 1000000;
			}
			
			// Locale.US keeps "." as the decimal mark in "%f", so the regex and the later replace
			// can rely on it. "%f" keeps six decimals, and the regex removes only trailing zeros:
			// "10.500000" becomes "10.5".
			amountStr = String.format(Locale.US, "%f", amountDouble).replaceAll("\\.?0*$", "");
			amountStr = amountStr.replace(".", MoneyStorage.getDollarSeparator(this));
			
			amountDisplayTV.setText(amountStr);
		}
		catch(NumberFormatException ne)
		{
			Toast.makeText(this, R.string.invalidAmount, Toast.LENGTH_LONG).show();
		}
	}
	
	private void inputAmount(double amount) 
	{
		// Replaces rather than appends. For example, 200 becomes "200.00", or "200,00" when the
		// separator is ",".
		amountDisplayTV.setText(String.format(Locale.US, "%.2f", amount).replace(".", MoneyStorage.getDollarSeparator(this)));
	}
	
	private void clearDigit()
	{
		amountDisplayTV.setText("");
		// Also zeroes balance, so after a transfer neither the text nor the pending amount carries
		// over.
		balance = 0.0;
	}
	
	/**
	 * Allows one separator only. A leading one is accepted, so ",5" later parses as 0.5, and a
	 * trailing one like "12," parses as 12.0.
	 */
	private void inputDot()
	{
		String amountStr = amountDisplayTV.getText().toString();
		
		if(amountStr.length() < 20 && !amountStr.contains(MoneyStorage.getDollarSeparator(this)))
		{
			amountStr += MoneyStorage.getDollarSeparator(this);
			
			amountDisplayTV.setText(amountStr);
		}
	}
	
	private void submitBalance()
	{
		String balanceStr = amountDisplayTV.getText().toString();
		
		balanceStr = balanceStr.replace(MoneyStorage.getDollarSeparator(this), ".");
		
		// Reset before parsing, so a failed parse leaves 0 and no target screen is opened.
		balance = 0.0;		
		
		try
		{
    		balance = Double.parseDouble(balanceStr);
    		
    		// Ask who pays whom
    		Intent cardIntent = new Intent(this, SelectTradeTargetActivity.class);
    		// The chosen payer and payee come back in onActivityResult under the request code
    		// tradeTarget.
    		startActivityForResult(cardIntent, tradeTarget);
		}
		catch(NumberFormatException ne)
		{
			ne.printStackTrace();
			
			Toast.makeText(this, R.string.invalidAmount, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Applies the pending balance to the chosen players, then records the transfer, redraws,
	 * clears input and pushes the change when a remote record exists. Missing extras default to 0,
	 * the first player. Example: balance 200 with from 2 and to 6 subtracts 200 from
	 * playerBalance[2].
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == tradeTarget && resultCode == RESULT_OK)
		{
			int from = data.getIntExtra("fromPlayerId", 0);
			int to = data.getIntExtra("toPlayerId", 0);
			
			// Id 6 is the bank; nothing moves when both sides are the bank
			if(       !((from == 6) && (to == 6))  
					)
			{		
				// When from equals to and is not the bank, the amount is subtracted and added
				// back, so the net change is zero, but the transfer is still logged.
				if(from == 6)
				{
					MoneyStorage.playerBalance[to] += balance;
				}
				else if(to == 6)
				{
					MoneyStorage.playerBalance[from] -= balance;
				}
				else
				{
					MoneyStorage.playerBalance[from] -= balance;
					MoneyStorage.playerBalance[to] += balance;
				}
			}
			
			// Both names start as the banker and are replaced only for ids below 6, so a
			// bank-to-bank choice still yields a message naming the banker twice.
			String fromName = MoneyStorage.bankerName;
			String toName = MoneyStorage.bankerName;
			
			if(from < 6)
			{
				fromName = MoneyStorage.playerName[from];
			}
			if(to < 6)
			{
				toName = MoneyStorage.playerName[to];
			}

			// Message layout: payer, the localized "gives" string, payee, dollar sign, then the
			// amount with two decimals and the locale separator.
			String pMessage = fromName + " " + this.getResources().getString(R.string.gives) + " " + toName + " " + MoneyStorage.getDollarSign(this) + String.format(Locale.US, "%.2f", balance).replace(".", MoneyStorage.getDollarSeparator(this));
			
			if(showAbbrFormat)
				pMessage = fromName + " " + this.getResources().getString(R.string.gives) + " " + toName + " " + MoneyStorage.getDollarSign(this) + StringUtils.abbrNum(balance, 10).replace(".", MoneyStorage.getDollarSeparator(this));
			// Final copy so the local UpdateData class can capture it.
			final String message = pMessage;		
			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			
			Calendar c = Calendar.getInstance(); 
			// Device-locale text, stored as display text only; final for capture by UpdateData.
			final String timeInStr = c.getTime().toLocaleString();
			
			Hashtable<String, String> historyRow = new Hashtable<String, String>();
			historyRow.put("time", timeInStr);
			historyRow.put("message", message);
			
			tradeHistory.add(historyRow);
			
			// Redrawn after the balances change and the row is added, so the new history line and
			// any new negative alert appear.
			updatePlayerBalanceTab();
			
			// Runs after the message is built, because clearing resets balance to 0.
			clearDigit();
			
			try
			{
				// Only pushed when InsertData has already stored a record id.
				if(serviceRecordId.equals("-1") == false)
		    	{
					class UpdateData extends AsyncTask<Void, Void, Void> {
            			@Override   
            		    protected Void doInBackground(Void... params) {
            				// Sends all six balances plus one history line made of time, a tab,
            				// the message and a newline.
            				RESTfulUtil.update(
            						serviceRecordId,
            					    MoneyStorage.playerBalance[0], 
            					    MoneyStorage.playerBalance[1],
            					    MoneyStorage.playerBalance[2], 
            					    MoneyStorage.playerBalance[3], 
            					    MoneyStorage.playerBalance[4], 
            					    MoneyStorage.playerBalance[5],
            					    timeInStr + "\t" + message + "\n");
            				
            				return null;
            		    }
	    		    }
		    		
		    		UpdateData updateData = new UpdateData();
		    		updateData.execute();
		    	}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the balance table from scratch on every call: a header, one row per player with
	 * name, amount and an alert toggle, a dashed separator, then history rows oldest first. It
	 * also mirrors each name and amount into the fixed front views. Called from onCreate, the unit
	 * toggle and after each transfer.
	 */
	private void updatePlayerBalanceTab()
	{
		TableLayout tl = (TableLayout) findViewById(R.id.playerBalanceTL);  
		tl.removeAllViews();
		
		// Set label
	    TextView tv = new TextView(this);
	    tv.setText(R.string.playerName);
	    tv.setTextSize(14);
	    tv.setTextColor(Color.BLACK);
	    
	    TextView tv2 = new TextView(this);
	    tv2.setText(R.string.balanceInfo);
	    tv2.setGravity(Gravity.RIGHT);
	    tv2.setTextSize(14);
	    tv2.setTextColor(Color.BLACK);
	    
	    TextView tv3 = new TextView(this);
	    tv3.setText(R.string.enableAlert);
	    tv3.setGravity(Gravity.CENTER);
	    tv3.setTextSize(14);
	    tv3.setTextColor(Color.BLACK);
	    
	    TableRow ttr = new TableRow(this);
	    LayoutParams ttrParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    ttr.setLayoutParams(ttrParams);
	    ttr.addView(tv);
	    ttr.addView(tv2);
	    ttr.addView(tv3);
	    tl.addView(ttr);

	    // Index i maps to fixed front views; both arrays have six entries, one per possible
	    // player.
	    int[] playerNameId = { 
        		R.id.frontPlayerName1, 
        		R.id.frontPlayerName2, 
        		R.id.frontPlayerName3, 
        		R.id.frontPlayerName4, 
        		R.id.frontPlayerName5, 
        		R.id.frontPlayerName6 
		};
	    
	    int[] playerBalanceId = { 
        		R.id.frontPlayerBalance1, 
        		R.id.frontPlayerBalance2, 
        		R.id.frontPlayerBalance3, 
        		R.id.frontPlayerBalance4, 
        		R.id.frontPlayerBalance5, 
        		R.id.frontPlayerBalance6 
		};
        
		for(int i = 0; i < MoneyStorage.playerNumber; i ++)
		{
			String playerName = MoneyStorage.playerName[i];
			double amount = MoneyStorage.playerBalance[i];
			// Default format: dollar sign plus two decimals with the locale separator; the
			// abbreviated form replaces it when showAbbrFormat is set.
			String amountStr = MoneyStorage.getDollarSign(this) + String.format(Locale.US, "%.2f", amount).replace(".", MoneyStorage.getDollarSeparator(this));
			
			if(showAbbrFormat)
				amountStr = MoneyStorage.getDollarSign(this) + StringUtils.abbrNum(amount, 10).replace(".", MoneyStorage.getDollarSeparator(this));
			
		    TextView playerNameTV = new TextView(this);
		    TextView amountTV = new TextView(this);
		    ToggleButton tb = new ToggleButton(this);
		    
		    playerNameTV.setTextColor(Color.BLACK);
		    amountTV.setTextColor(Color.BLACK);
		    
		    playerNameTV.setText(playerName);
		    amountTV.setText(amountStr);
		    amountTV.setGravity(Gravity.RIGHT);
		    
		    // The saved state is applied before the listener is attached, so restoring it does not
		    // call onCheckedChanged; the tag gives that callback the player index.
		    tb.setChecked(playerAlert[i]);
		    tb.setOnCheckedChangeListener(this);
		    tb.setTag(i);

		    // A negative balance turns the row red. Because the table is rebuilt on each redraw,
		    // the notification is posted again for every negative player whose alert is on, even
		    // on a unit toggle.
		    if(amount < 0.0)
		    {
	    		playerNameTV.setTextColor(Color.RED);
	    		amountTV.setTextColor(Color.RED);
	    		
	    		SharedPreferences settings = getSharedPreferences(MoneyStorage.PREFS_NAME, MODE_PRIVATE);
	    		
	    		// The negative-balance preference defaults to true, and the per-player toggle must
	    		// also be on.
	    		if(settings.getBoolean(MoneyStorage.PREFS_ALERT_WHEN_NEGATIVE, true) == true && playerAlert[i] == true)
	    		{
		    		// Bring up the Notification
		    		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE); 
		    		Notification notification = new Notification();
		    		notification.defaults = Notification.DEFAULT_ALL;
		    		notification.icon = android.R.drawable.ic_dialog_alert;
		    		// All alerts share notification id 0, so each post replaces the previous one
		    		// instead of stacking.
		    		notificationManager.notify(0, notification);
	    		}
		    }
		    else
		    {
	    		playerNameTV.setTextColor(Color.BLACK);
	    		amountTV.setTextColor(Color.BLACK);		    	
		    }

		    TableRow tr = new TableRow(this);
		    LayoutParams tlParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		    tr.setLayoutParams(tlParam);
		    tr.addView(playerNameTV);
		    tr.addView(amountTV);
		    tr.addView(tb);
		    
		    tr.setVisibility(View.VISIBLE);
		    tl.addView(tr);

		    ((TextView)findViewById(playerNameId[i])).setText(playerName);
		    ((TextView)findViewById(playerBalanceId[i])).setText(amountStr);
		    
		    // Keeps the front balance color in step with the table row color.
		    if(amount < 0.0)
			    ((TextView)findViewById(playerBalanceId[i])).setTextColor(Color.RED);
		    else 
			    ((TextView)findViewById(playerBalanceId[i])).setTextColor(Color.BLACK);
	    }
		
        // Draw a line 
        TableRow trLine = new TableRow(this);
        LayoutParams lParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        trLine.setLayoutParams(lParams);
        
        TextView tvLine = new TextView(this);
        tvLine.setText("--------------------");
        tvLine.setGravity(Gravity.CENTER);
        tvLine.setTextColor(Color.BLACK);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams();
        // Spans all three columns so the separator line runs across the table.
        trParams.span = 3;
        tvLine.setLayoutParams(trParams);
        
        trLine.addView(tvLine);
        
        tl.addView(trLine);
        
        // Show trade history
        for(Hashtable<String, String> eachRecord : tradeHistory)
        {
        	String time = eachRecord.get("time");
        	String message = eachRecord.get("message");
        	
        	TableRow treachLine = new TableRow(this);
        	LayoutParams eachLParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	treachLine.setLayoutParams(eachLParams);
            
            TextView tvTimeLine = new TextView(this);
            tvTimeLine.setText(time);
            tvTimeLine.setGravity(Gravity.LEFT);
            tvTimeLine.setTextColor(Color.BLACK);
            
            TextView tvMessageLine = new TextView(this);
            tvMessageLine.setText(message);
            tvMessageLine.setGravity(Gravity.LEFT);
            tvMessageLine.setTextColor(Color.BLACK);
            TableRow.LayoutParams trMessageParams = new TableRow.LayoutParams();
            // The message spans the two columns after the time cell, matching the three-column
            // header.
            trMessageParams.span = 2;
            tvMessageLine.setLayoutParams(trMessageParams);
            
            treachLine.addView(tvTimeLine);
            treachLine.addView(tvMessageLine);
            
            tl.addView(treachLine);
        }
        
        tl.invalidate();
	}

	/**
	 * Replaces the default back action with a confirm dialog. Confirm shows the ad when it is
	 * ready, and onAdClosed then finishes; otherwise it finishes at once. Cancel only dismisses.
	 */
	@Override
	public void onBackPressed() 
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.confirmToQuit);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which)
            {
        		if(isAdReady)
        		{
	                interstitial.show();
        		}
        		else
        		{
        	    	finish();
        		}
			}
		});
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which)
            {
			}
		});
        
        AlertDialog alert = builder.create();  
        
        alert.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) 
	{
		// The tag is the player index set in updatePlayerBalanceTab.
		int playerId = (Integer)view.getTag();
		
		playerAlert[playerId] = isChecked;
	}
	
	/**
	 * Opens the URL, copies the response one byte at a time into memory and decodes it. It returns
	 * null on an IOException or when the bytes do not decode. Network work runs on the calling
	 * thread, which is why InsertData calls it from doInBackground.
	 */
	public static Bitmap loadBitmap(String url) 
	{
	    Bitmap bm = null;
	    InputStream in = null;
	    BufferedOutputStream out = null;
	    try 
	    {
	        in = new BufferedInputStream(new URL(url).openStream());
	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        out = new BufferedOutputStream(dataStream);
	        int i;
	        while((i = in.read()) != -1) 
	        {
	            out.write(i);
	        }
	        // Pushes buffered bytes into dataStream before toByteArray; without it the tail of the
	        // image would be missing.
	        out.flush();
	        final byte[] data = dataStream.toByteArray();
	        BitmapFactory.Options options = new BitmapFactory.Options();

	        bm = BitmapFactory.decodeByteArray(data, 0, data.length,options);
	    } 
	    catch (IOException e) 
	    {
	        Log.e("Monopoly EBank", "Could not load Bitmap from: " + url);
	    } 
	    finally 
	    {
	        // Both streams are closed in finally whether or not the read succeeded; close errors
	        // are only printed.
	        if (in != null) 
	        {
	            try 
	            {
	                in.close();
	            } 
	            catch (final IOException e) 
	            {
	            	e.printStackTrace();
	            }
	        }
	        if (out != null) 
	        {
	            try 
	            {
	                out.close();
	            } 
	            catch (final IOException e) 
	            {
	            	e.printStackTrace();
	            }
	        }
	    }
	    return bm;
	}
}
