/*
 * Holds game state that activities share through static fields and wraps reads and writes of the
 * preference file named by PREFS_NAME. Each accessor opens that file with the given Context and
 * supplies the default used when a key is absent, such as 1500 for the starting balance, 200 for
 * the Go amount and "." for the separator.
 */
package net.valdalia.monopolyebank;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @summary This class provides global variables to share the values between activities
 */

public class MoneyStorage {
	
	public static final String PREFS_NAME = "MonopolyEBankPreference";
	public static final String PREFS_SEPARATOR = "separator";
	public static final String PREFS_DOLLAR_SIGN = "dollarSign";
	public static final String PREFS_INITBALANCE = "initBalance";
	public static final String PREFS_GOBALANCE = "goBalance";
	public static final String PREFS_USECARD = "useCard";
	public static final String PREFS_ALERT_WHEN_CARD_SCAN = "alertWhenCardScan";
	public static final String PREFS_ALERT_WHEN_NEGATIVE = "alertWhenNegative";
	public static final String PREFS_SHARE_BALANCE = "shareBalance";
	
	/**
	 * PreparePlayActivity sets this from its spinner, to a value from 2 to 6.
	 */
	public static int playerNumber = 0;
	public static double [] playerBalance = {0,0,0,0,0,0};
	
	/**
	 * Seven slots: indexes 0 to 5 are players and index 6 holds the banker's card, while the
	 * player name and balance arrays have six.
	 */
	public static String [] playerCardId = {"","","","","","","",};
	public static String [] playerName = {"","","","","",""};
	public static String bankerName = "Banker";
	
	/**
	 * Balances are stored as floats and widened to double here, so saved values carry float
	 * precision.
	 */
	public static double initBalance(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getFloat(MoneyStorage.PREFS_INITBALANCE, 1500f);
	}	
	
	public static  double goBalance(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getFloat(MoneyStorage.PREFS_GOBALANCE, 200f);
	}
	
	public static boolean useCard(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(MoneyStorage.PREFS_USECARD, false);
	}
	
	public static String bankerName(Context ctx){
		return ctx.getResources().getString(R.string.banker);
	}
	
	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public static void setUseCard(Context ctx, boolean value) {
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MoneyStorage.PREFS_USECARD, value);
		editor.commit();
	}
	
	public static String getDollarSign(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		String dollarSign = settings.getString(MoneyStorage.PREFS_DOLLAR_SIGN, "$");
		
		return dollarSign;
	}
	
	/**
	 * Returned as a literal string for String.replace.
	 */
	public static String getDollarSeparator(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(MoneyStorage.PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(MoneyStorage.PREFS_SEPARATOR, ".");
	}
}
