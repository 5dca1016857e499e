/*
 * Periodically sends the installed app version to the configured ping resource and acts on the
 * reply. The constructor sets a deadline 1800 seconds ahead, and callers invoke ping() repeatedly.
 * Only the first call past the deadline builds the URL on the calling thread and hands it to
 * PingTask. PingTask performs an HTTP PUT in the background and returns a PingResult, which
 * onPostExecute turns into preference changes or an ApkInstaller run. pingAt is the only state
 * kept between calls.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorvavik.visneto.apkinstaller.ApkInstaller;

public class Pinger {
	/**
	 * Delay between ping attempts, for example construction at 10:00 makes 10:30 the earliest
	 * ping.
	 */
	private static final int DEFAULT_TIME = 1800; // seconds
	private final Context context;
	private DateTime pingAt;
		
	public Pinger(Context context) {
		this.context = context;
		arm();
	}

	private void arm() {
		pingAt = DateTime.now().plus(Period.seconds(DEFAULT_TIME));
	}
	
	public void ping() {
		// A call exactly at pingAt does nothing. Re-arming from now rather than from the old
		// deadline means a late call pushes the next ping a full 30 minutes past that call.
		if (DateTime.now().isAfter(pingAt)) {
			doPing();
			arm();
		}
	}
	
	private void doPing() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean automaticUpdatesEnabled = prefs.getBoolean(Settings.AUTOMATIC_UPDATES, false);
		// If any of the three conditions fails, the attempt is skipped silently, but ping() still
		// re-arms, so the next try comes a full interval later.
		if (Util.isNetworkAvailable(context) && Util.isActivated(context) && automaticUpdatesEnabled) {
			try {
				String token = prefs.getString(Settings.LICENSE_TOKEN, null);
			 	// The path is the ping resource, the URL-encoded licence token, a slash, then the
			 	// URL-encoded MAC address.
			 	String pingUrl = Configuration.getPingResource() + Util.urlEncode(token) + "/" + Util.urlEncode(MacAddress.read());
			 	URL url = new URL(pingUrl);
			 	PingTask task = new PingTask();
			 	task.execute(new URL[] {url});
			} catch (UnsupportedEncodingException e) {
				VLog.printStackTrace(e);
			} catch (MalformedURLException e) {
				VLog.printStackTrace(e);
			}
		}
	}
	
	private class PingTask extends AsyncTask<URL, String, PingResult> {
		@Override
		protected PingResult doInBackground(URL... params) {
			HttpURLConnection conn = null;
			PingResult pingResult = new PingResult();
			try {
				// This runs off the UI thread. An exception thrown before the status line is read
				// leaves responseCode null, so onPostExecute then changes nothing.
				conn = Util.getHttpConnection(context, params[0]);
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				Map<String, Object> versionValueMap = new HashMap<String, Object>();
				versionValueMap.put("versionCode", Util.getVersionCode(context));
				versionValueMap.put("versionName", Util.getVersionName(context));
				// The request body carries only versionCode and versionName.
				JSONObject json = new JSONObject(versionValueMap);
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				out.write(json.toString());
				out.flush();
				
			  	pingResult.setResponseCode(conn.getResponseCode());
			  	
			  	// Only a 200 reply has its body read. Its lines are joined without separators and
			  	// parsed, and the "url" member becomes appUrl.
			  	if (pingResult.getResponseCode() == HttpURLConnection.HTTP_OK) {
			  		StringBuilder sb = new StringBuilder();
			  		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), Configuration.getCharacterEncoding()));
			  		String line = in.readLine();
			  		while (line != null) {
			  			sb.append(line);
			  			line = in.readLine();
			  		}
			  		JSONObject jsonResponse = new JSONObject(sb.toString());
			  		pingResult.setAppUrl(jsonResponse.getString("url"));
			  	}
			} catch (MalformedURLException e) {
				VLog.printStackTrace(e);
			} catch (IOException e) {
				VLog.printStackTrace(e);
			} catch (PackageManager.NameNotFoundException e) {
				VLog.printStackTrace(e);
			} catch (JSONException e) {
				VLog.printStackTrace(e);
			} catch (KeyManagementException e) {
				VLog.printStackTrace(e);
			} catch (CertificateException e) {
				VLog.printStackTrace(e);
			} catch (NoSuchAlgorithmException e) {
				VLog.printStackTrace(e);
			} catch (KeyStoreException e) {
				VLog.printStackTrace(e);
			} finally {
				// conn stays null if Util.getHttpConnection threw, hence the check.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return pingResult;
		}

	    @Override
	    protected void onPostExecute(final PingResult result) {
	    	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();
	    	// This runs on the UI thread. A 410 wipes both tokens, a 200 either installs or saves
	    	// the URL, and a 204 clears any saved URL. A null code or any other status leaves
	    	// preferences unchanged.
	    	if (result.getResponseCode() != null && result.getResponseCode() == HttpURLConnection.HTTP_GONE) { 
	    		defaultPrefsEditor.remove(Settings.MAC_TOKEN);
	    		defaultPrefsEditor.remove(Settings.LICENSE_TOKEN);
	    		defaultPrefsEditor.commit();
	    	} else if (result.getResponseCode() != null && result.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    		// The setting is read again because it may have been switched off while the
	    		// request ran, in which case the URL is only saved under APP_URL.
	    		if (defaultPrefs.getBoolean(Settings.AUTOMATIC_UPDATES, false)) {
					new ApkInstaller().execute(context, result.getAppUrl());
	    		} else {
	    			defaultPrefsEditor.putString(Settings.APP_URL, result.getAppUrl());
	    			defaultPrefsEditor.commit();
	    		}
	    	} else if (result.getResponseCode() != null && result.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
	    		defaultPrefsEditor.remove(Settings.APP_URL);
	    		defaultPrefsEditor.commit();
	    	}
	    }
	}
	
	private class PingResult {
		/**
		 * Stays null until a status line has been received.
		 */
		Integer responseCode;
		String appUrl;
		
		public Integer getResponseCode() {
			return responseCode;
		}
		
		public void setResponseCode(Integer responseCode) {
			this.responseCode = responseCode;
		}
		
		public String getAppUrl() {
			return appUrl;
		}
		
		public void setAppUrl(String appUrl) {
			this.appUrl = appUrl;
		}
	}
}
