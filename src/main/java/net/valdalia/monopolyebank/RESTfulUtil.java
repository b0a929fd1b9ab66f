/*
 * Builds query-string URLs against the static service and chart addresses and, for the three
 * network methods, sends them as HTTP GET requests and reads the plain-text response body.
 * insertData sends the player count, six names and six balances and returns the trimmed body, or
 * "-1". update and updateTradeHistory send values for a given record id and turn the body into a
 * boolean success flag. getViewUrl and getQRCodeUrl only assemble strings and make no request.
 * Each request creates its own client and context, so the only shared state is the static URL
 * fields, and caught exceptions are printed and swallowed, leaving callers with just the default
 * return value.
 */
package net.valdalia.monopolyebank;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RESTfulUtil {
	
	/**
	 * These are public mutable statics, and every method reads them at call time, so reassigning
	 * serviceURL redirects all later requests.
	 */
	public static String serviceURL = "http://game-service.example/service.php";
	/**
	 * The trailing "?" lets getQRCodeUrl append its parameters directly with no separator of its
	 * own.
	 */
	public static String chartURL = "https://chart.googleapis.com/chart?";
	public static String ADMOB_INTERSTITIAL_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	
	/**
	 * Returns the trimmed response body only on HTTP 200 when the body does not contain "error";
	 * names are URL-encoded, balances go out with two decimals.
	 */
	public static String insertData( int playerNumber,
	        String playerName1,
	        String playerName2,
	        String playerName3,
	        String playerName4,
	        String playerName5,
	        String playerName6,
	        double playerBalance1,
	        double playerBalance2,
	        double playerBalance3,
	        double playerBalance4,
	        double playerBalance5,
	        double playerBalance6
	        ) {
		// Sentinel returned for a non-200 status, an "error" body, or any caught exception.
		String result= "-1";
		try {
            String urlStr = serviceURL + "?action=update";
            urlStr += String.format("&playerNumber=%d", playerNumber);
            urlStr += String.format("&playerName1=%s", URLEncoder.encode(playerName1, "utf-8"));
            urlStr += String.format("&playerName2=%s", URLEncoder.encode(playerName2, "utf-8"));
            urlStr += String.format("&playerName3=%s", URLEncoder.encode(playerName3, "utf-8"));
            urlStr += String.format("&playerName4=%s", URLEncoder.encode(playerName4, "utf-8"));
            urlStr += String.format("&playerName5=%s", URLEncoder.encode(playerName5, "utf-8"));
            urlStr += String.format("&playerName6=%s", URLEncoder.encode(playerName6, "utf-8"));
            // Locale.US forces a dot as decimal separator whatever the device locale, so 1500.5 is
            // sent as "1500.50" rather than "1500,50".
            urlStr += String.format(Locale.US, "&playerBalance1=%.2f", playerBalance1);
            urlStr += String.format(Locale.US, "&playerBalance2=%.2f", playerBalance2);
            urlStr += String.format(Locale.US, "&playerBalance3=%.2f", playerBalance3);
            urlStr += String.format(Locale.US, "&playerBalance4=%.2f", playerBalance4);
            urlStr += String.format(Locale.US, "&playerBalance5=%.2f", playerBalance5);
            urlStr += String.format(Locale.US, "&playerBalance6=%.2f", playerBalance6);
    		
            HttpContext localContext = new BasicHttpContext(); 
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get_method = new HttpGet(urlStr);
            HttpResponse rp = httpclient.execute(get_method,localContext);
            
            if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                // Lines are rejoined with the platform separator; the trailing one this leaves is
                // removed by the trim before returning.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        rp.getEntity().getContent(), "utf-8"));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();
                String response = sb.toString();
                // This is a plain substring test, so a body containing "error" anywhere yields
                // "-1".
                if (!response.contains("error")) return response.trim();
            }
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}
		return result;
	}
	
	
    /**
     * Reports true only when the service answers HTTP 200 with a body that parses to the integer
     * 1.
     */
    public static boolean update(String recordId, double playerBalance1,
            double playerBalance2, double playerBalance3,
            double playerBalance4, double playerBalance5,
            double playerBalance6, String tradeHistory) {
        boolean result = false;
        try {
            String urlStr = serviceURL + "?action=update";
            // The record id goes into the URL as given, without URL encoding, unlike the trade
            // history below.
            urlStr += String.format("&id=%s", recordId);
            urlStr += String.format(Locale.US, "&playerBalance1=%.2f", playerBalance1);
            urlStr += String.format(Locale.US, "&playerBalance2=%.2f", playerBalance2);
            urlStr += String.format(Locale.US, "&playerBalance3=%.2f", playerBalance3);
            urlStr += String.format(Locale.US, "&playerBalance4=%.2f", playerBalance4);
            urlStr += String.format(Locale.US, "&playerBalance5=%.2f", playerBalance5);
            urlStr += String.format(Locale.US, "&playerBalance6=%.2f", playerBalance6);
            urlStr += String.format("&tradeHistory=%s", URLEncoder.encode(tradeHistory, "utf-8"));
            
            HttpContext localContext = new BasicHttpContext();
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get_method = new HttpGet(urlStr);
            
            HttpResponse rp = httpclient.execute(get_method, localContext);
            
            // Stays -1 for any non-200 status, which makes the result false.
            int status_code = -1;
            if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        rp.getEntity().getContent(), "utf-8"));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();
                String resultStr = sb.toString();
                
                // A body of "1\n" trims to "1" and gives true; any other integer gives false, and
                // a non-numeric body throws NumberFormatException, caught below with result left
                // false.
                status_code = Integer.parseInt(resultStr.trim());
            }
            result = status_code == 1;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Builds a viewing URL without an action parameter; if encoding fails, the URL is returned
	 * without the dollarSign and separator parameters.
	 */
	public static String getViewUrl(String recordId, int playerId, String dollarSign, String separator) {
		String urlStr = serviceURL;
		urlStr += String.format("?id=%s", recordId);
		// Converts the zero-based index to the one-based value sent, e.g. playerId 0 becomes
		// playerId=1.
		urlStr += String.format("&playerId=%d", playerId+1);
		try {
	        urlStr += String.format("&dollarSign=%s", URLEncoder.encode(dollarSign, "utf-8"));
	        urlStr += String.format("&separator=%s", URLEncoder.encode(separator, "utf-8"));
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
		}
        return urlStr;
	}
	
	/**
	 * Produces a chart URL for a 400x400 QR code whose content is the given url.
	 */
	public static String getQRCodeUrl(String playerName, String url) {
        String urlStr = chartURL;
        urlStr += String.format("chs=%dx%d&", 400, 400);
        urlStr += String.format("cht=%s&", "qr");
        String urlAppend = url;
        try {
            // Encoding is needed because the embedded url carries its own "?" and "&", which would
            // otherwise be read as extra chart parameters.
            urlAppend = URLEncoder.encode(urlAppend, "utf-8");
            URLEncoder.encode(playerName, "utf-8");
            URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        urlStr += String.format("chl=%s", urlAppend);
        return urlStr;
	}
	
    /**
     * Sends text to append under action=updateHistory and reports whether the body is exactly "1"
     * after trimming.
     */
    public static boolean updateTradeHistory(String recordId, String appendTradeHistory) {
        boolean result = false;
        try {
            String urlStr = serviceURL + "?action=updateHistory";
            urlStr += String.format("&id=%s", recordId);
            urlStr += String.format("&tradeHistory=%s", URLEncoder.encode(appendTradeHistory, "UTF-8"));
            
            HttpContext localContext = new BasicHttpContext();
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get_method = new HttpGet(urlStr);
            HttpResponse rp = httpclient.execute(get_method, localContext);
            
            if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        rp.getEntity().getContent(), "utf-8"));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();
                String resultStr = sb.toString();
                
                // Stricter than update's integer parse: a body "01" passes update (parseInt gives
                // 1) but fails here.
                result = resultStr.trim().equals("1");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
	
}
