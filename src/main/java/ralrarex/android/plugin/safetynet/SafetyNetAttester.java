/*
 * Runs a SafetyNet attestation round trip against a web backend and reduces the outcome to an
 * integer result code. attest asks the backend whether attestation is enabled for this package and
 * pid, connects a GoogleApiClient, fetches a Base64 nonce, gets a signed JWS from the SafetyNet
 * API and posts it back for verification. Each backend call goes through connectPhp and connect,
 * which run a ConnectTask off the calling thread and block until it finishes. The task shares
 * errorCode_ with attest and verify: it stores the first line of an HTTP 500 body there, and they
 * map it to a result code.
 */
package ralrarex.android.plugin.safetynet;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ralrarex.android.plugin.Config;
import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class SafetyNetAttester {
	/**
	 * Performs one HTTPS request and returns the response body as UTF-8 bytes, or null on any
	 * failure. The first argument is the URL; a null second argument selects GET, otherwise it is
	 * an a=b&c=d string sent as a form-encoded POST body.
	 */
	private class ConnectTask extends AsyncTask<String, Void, byte[]> {
		@Override
		protected byte[] doInBackground(String... param) {
			HttpsURLConnection con = null;
			try {
				isRunning_ = true;
				
				String back;
				String url = param[0];
				String parameter = param[1];
				boolean isGet = parameter == null;
				
				try {
					con = (HttpsURLConnection)new URL(url).openConnection();
					if (!isGet) {
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						
						// Each pair is split at its first "=", so "jws=x=y" keeps "x=y" as the
						// value. A pair with no "=" makes p2[1] throw, and the outer catch then
						// returns null. Uri.Builder percent-encodes every key and value.
						String[] p = parameter.split("&");
						Uri.Builder builder = new Uri.Builder();
						for (String pm : p) {
							String[] p2 = pm.split("=", 2);
							builder.appendQueryParameter(p2[0], p2[1]);
						}
						String query = builder.build().getEncodedQuery();
						
						OutputStream os = null;
						BufferedWriter writer = null;
						try {
							os = con.getOutputStream();
							writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
							writer.write(query);
							writer.flush();
							
							writer.close();
							os.close();
						} catch (IOException e) {
							if (Config.PRINT) Log.info(e);
							return null;
						} finally {
							isRunning_ = false;
							if (os != null) os.close();
							if (writer != null) writer.close();
						}
					} else {
						con.setRequestMethod("GET");
						con.setDoInput(true);
					}
					// With redirects off, a 3xx reply is not followed and falls into the non-200
					// branch below, which returns null.
					con.setInstanceFollowRedirects(false);
					con.setConnectTimeout(20000);
					con.setReadTimeout(20000);
					con.connect();
					
					try {
						// A 500 reply carries a numeric code on its first line, for example
						// "140\n..." sets errorCode_ to 140. A non-numeric first line throws
						// NumberFormatException, and the outer catch returns null without changing
						// errorCode_.
						if (con.getResponseCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
							BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
							StringBuilder error = new StringBuilder();
							String line;
							while ((line = br.readLine()) != null) {
								if (Config.PRINT) Log.info("line: " + line);
								
								error.append(line).append("\n");
							}
							back = error.toString();
							String[] ary = back.split("\n");
							errorCode_ = ary.length > 0 ? Integer.parseInt(ary[0]) : RESULT_CODE_ERROR_COMMUNICATION;
							
							if (Config.PRINT) Log.info("SafetyNet attest failed.\r\n" + back);
							return null;
						} else if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
							if (Config.PRINT) Log.info("unknown error with the API.");
							
							return null;
						}
					} catch (IOException e) {
						if (Config.PRINT) Log.info(e);
						return null;
					}
					
					InputStream is = con.getInputStream();
					StringBuilder buffer = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					// Lines are joined with no separator, so callers receive a multi-line body as
					// one line.
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					return buffer.toString().getBytes(Charset.forName("UTF-8"));
				} catch (Exception e) {
					if (Config.PRINT) Log.info(e);
					return null;
				}
			} finally {
				isRunning_ = false;
				if (con != null) con.disconnect();
			}
		}
		
		private boolean isRunning_;
		public boolean isRunning() {
			return isRunning_;
		}
	}
	
	/**
	 * Builds a new client limited to the SafetyNet API; the caller must connect it before use.
	 */
	private final synchronized GoogleApiClient buildGoogleApiClient(Context context) {
		return new GoogleApiClient.Builder(context)
			.addApi(SafetyNet.API)
			.build();
	}
	
	/**
	 * Returns the backend's integer for this country, package, pid and device; attest treats 0 as
	 * "attestation disabled". A null reply throws, and so does a non-numeric reply, and attest
	 * turns either into a result code.
	 */
	private final int checkSafetyNetEnabled(int pid) throws Exception {
		String country = Locale.getDefault().getCountry();
		String packageName = Utility.getPackageName();
		String deviceName = Build.DEVICE != null ? Build.DEVICE : "";
		String parameter = String.format("c=%s&pkg=%s&pid=%d&dev=%s", country, packageName, pid, deviceName);
		byte[] result = connectPhp("checkenabled", parameter);
		if (result == null) throw new Exception();
		return Integer.parseInt(new String(result, Charset.forName("UTF-8")));
	}
	
	/**
	 * task.get() blocks until doInBackground returns, so this method is synchronous and must run
	 * off the main thread. An interrupted or failed wait returns null.
	 */
	private final byte[] connect(String url, String parameter) {
		ConnectTask task = new ConnectTask();
		task.execute(url, parameter);
		while (task.isRunning()) Thread.yield();
		try {
			return task.get();
		} catch (Exception e) {
			if (Config.PRINT) Log.info(e);
		}
		
		return null;
	}
	
	/**
	 * Debug builds select a different backend host; action becomes the last path segment of the
	 * API URL.
	 */
	private final byte[] connectPhp(String action, String parameter) {
		String url = "https://" + (Utility.isDebug() ? "staging.game-portal.example" : "www.game-portal.example") + "/android/cgi/safetyNet/index.php/api/" + action;
		return connect(url, parameter);
	}
	
	/**
	 * The backend returns the nonce as Base64 text, which is decoded to the raw bytes passed to
	 * the SafetyNet API. A null reply gives null.
	 */
	private final byte[] getRequestNonce() {
		String country = Locale.getDefault().getCountry();
		String deviceName = Build.DEVICE != null ? Build.DEVICE : "";
		String parameter = String.format("c=%s&dev=%s", country, deviceName);
		
		byte[] srcData = connectPhp("getnonce", parameter);
		if (srcData == null) return null;
		
		return Base64.decode(srcData, Base64.DEFAULT);
	}
	
	/**
	 * Posts the JWS with the app's identity and returns the backend's numeric verdict. On a null
	 * reply, the fallback 101 becomes 106; any other stored errorCode_ from a 500 reply is
	 * returned unchanged.
	 */
	private final int verify(String signedAttestation, int versionCode) {
		String country = Locale.getDefault().getCountry();
		String packageName = Utility.getPackageName();
		String deviceName = Build.DEVICE != null ? Build.DEVICE : "";
		String parameter = String.format("c=%s&pkg=%s&ver=%d&dev=%s&jws=%s", country, packageName, versionCode, deviceName, signedAttestation);
		byte[] srcData = connectPhp("getgift", parameter);
		
		if (srcData == null) return errorCode_ == RESULT_CODE_ERROR_COMMUNICATION ? RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION : errorCode_;
		String data = new String(srcData, Charset.forName("UTF-8"));
		String[] rows = data.split("\n");
		return Integer.parseInt(rows[0]);
	}
	
	/**
	 * Blocks through several network calls and blockingConnect, which Google Play services rejects
	 * on the main thread, so this must be called from a worker thread. It returns 0 either when
	 * the backend disables attestation or when verification succeeds.
	 */
	public final int attest(Activity activity, int versionCode, int pid) {
		int enabledState;
		// Clears any code left by a previous call so that stale values from the shared field are
		// not reported.
		errorCode_ = RESULT_CODE_SUCCESS;
		try {
			enabledState = checkSafetyNetEnabled(pid);
			if (Config.PRINT) Log.info("checkSafetyNetEnabled: enabledState = " + enabledState);
		} catch (Exception e) {
			// errorCode_ is reset at the start of each call; 102 is used only while it is still 0.
			return errorCode_ == RESULT_CODE_SUCCESS ? RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION : errorCode_;
		}
		if (enabledState == 0) return RESULT_CODE_SUCCESS;
		
		GoogleApiClient googleApiClient = buildGoogleApiClient(activity);
		ConnectionResult connResult = googleApiClient.blockingConnect();
		if (!connResult.isSuccess()) {
			if (Config.PRINT) Log.info("[SafetyNetHelper]　Google Play Services connection failed.");
			return RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION;
		}
		
		// Cookie管理のため設定（サーバーからの送信値を受け取る）
		CookieHandler.setDefault(new CookieManager());
		
		// クライアント→サーバーとの通信１（ナンス取得）
		byte[] nonce = getRequestNonce();
		if (nonce == null) {
			if (Config.PRINT) Log.info("[SafetyNetHelper]　Failed to get nonce.");
			return RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION;
		}
		if (Config.PRINT) Log.info("requestNonce: " + Base64.encodeToString(nonce, Base64.DEFAULT).trim());
		
		// SafetyNet Attestation API認証実行用のメソッド起動（引数は端末チェックのナンスとAPIを実行するGoogleApiClient）
		var result = SafetyNet.SafetyNetApi.attest(googleApiClient, nonce).await();
		if (!result.getStatus().isSuccess()) {
			if (Config.PRINT) Log.info("[SafetyNetHelper]　SafetyNet API attestation failed.");
			return RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION;
		}
		
		// サーバー（GoogleAPI）から受け取ったJWSをサーバーに送って内容を確認（クライアント→サーバーとの通信２）
		String jwsResult = result.getJwsResult();
		if (Config.PRINT) {
			// A JWS has three dot-separated parts, and index 1 is the URL-safe Base64 JSON
			// payload; this block only logs it.
			String[] jwtParts = jwsResult.split("\\.");
			for (int i = 0; i < jwtParts.length; i++) {
				if (Config.PRINT) Log.info("jwtParts[" + i + "]: " + jwtParts[i]);
			}
			String payload = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
			try {
				JSONObject obj = new JSONObject(payload);
				if (Config.PRINT) Log.info(obj.toString());
			} catch (JSONException e) {
				if (Config.PRINT) Log.info(e);
			}
		}
		
		// 認証サーバーで改ざん確認（クライアント→サーバーとの通信２）
		int returnCode = verify(jwsResult, versionCode);
		if (Config.PRINT) Log.info("Result code: " + returnCode);
		if (Config.PRINT) Log.info(returnCode == RESULT_CODE_SUCCESS ? "Validation success" : "Validation failed");
		return returnCode;
	}
	
	/**
	 * The class itself returns 0 and 102–106, and ConnectTask uses 101 as its fallback. Any other
	 * value reaches callers only as a number parsed from a backend reply.
	 */
	public final static int RESULT_CODE_SUCCESS = 0;
	public final static int RESULT_CODE_ERROR = 100;
	public final static int RESULT_CODE_ERROR_COMMUNICATION = 101;
	public final static int RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION = 102;
	public final static int RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION = 103;
	public final static int RESULT_CODE_ERROR_GET_NONCE_COMMUNICATION = 104;
	public final static int RESULT_CODE_ERROR_SAFETY_NET_COMMUNICATION = 105;
	public final static int RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION = 106;
	public final static int RESULT_CODE_ERROR_CHECK_ENABLED_PACKAGE_NAME_UNDEFINED = 107;
	public final static int RESULT_CODE_ACTION_NOT_SUPPORTED = 110;
	public final static int RESULT_CODE_POST_JWS_NONE = 120;
	public final static int RESULT_CODE_APPLI_VERSION = 130;
	public final static int RESULT_CODE_PACKAGE_NAME = 140;
	public final static int RESULT_CODE_APPLI_VERSION_DEFINITION = 160;
	public final static int RESULT_CODE_PACKAGE_NAME_DEFINITION = 150;
	public final static int RESULT_CODE_INVALID_NONCE = 170;
	public final static int RESULT_CODE_INVALID_TIMESTAMP = 180;
	public final static int RESULT_CODE_INVALID_PACKAGE_NAME = 190;
	public final static int RESULT_CODE_INVALID_APK_CERTIFICATE_DIGEST = 200;
	public final static int RESULT_CODE_INVALID_APK_DIGEST = 210;
	public final static int RESULT_CODE_INVALID_CTS_PROFILE_MATCH_IS_FALSE = 220;
	public final static int RESULT_CODE_INVALID_BASIC_INTEGRITY_IS_FALSE = 230;
	public final static int RESULT_CODE_PID_DEFINITION = 240;
	
	/**
	 * Written by ConnectTask on its background thread and read by attest and verify after connect
	 * returns.
	 */
	private int errorCode_ = RESULT_CODE_SUCCESS;
}
