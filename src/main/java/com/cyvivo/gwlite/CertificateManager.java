/*
 * Keeps the one certificate the user has chosen to trust, as an uppercase hex digest plus its URL
 * in the default SharedPreferences, and asks the user about server certificates that fail checks.
 * A caller first stores the server's certificate with setPendingCertificate, then passes an error
 * string to handleCertificateException. That method parses the string and posts a Yes/No dialog to
 * the UI thread. Yes moves the pending certificate into the pin through pinPendingCertificate, No
 * drops it. loadPinnedCertificate has to run at startup so that matchesPinnedCertificate compares
 * against the saved pin.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

public class CertificateManager {
	private static CertificateManager mInstance;
	/**
	 * Certificate waiting for the user's answer. It is set by setPendingCertificate and cleared by
	 * pinning, by No, or by clearCertificates.
	 */
	private Certificate mPendingCertificate;
	/**
	 * Hex digest of the pinned certificate; null when none is pinned.
	 */
	private String mPinnedCertificate;

	private static String TAG = "CertificateManager";
	private static String kPinnedCertificate = "key";
	private static String kPinnedURL = "keyURL";
	
	private CertificateManager() {}

	/**
	 * Creates the single instance on the first call; every later call shares its pending and
	 * pinned state.
	 */
	public static CertificateManager getInstance() {
		if (mInstance == null) mInstance = new CertificateManager();
		return mInstance;
	}

	/**
	 * A missing key leaves any in-memory pin unchanged rather than clearing it.
	 */
	public void loadPinnedCertificate(Context context) {
		GPLog.d(TAG, "loadPinnedCertificate");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String value = preferences.getString(kPinnedCertificate, null);
		if (value != null) {
			mPinnedCertificate = value;
		}
	}

	public String getPinnedURL(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(kPinnedURL, null);
	}

	public void setPendingCertificate(Certificate certificate) {
		this.mPendingCertificate = certificate;
	}

	public Boolean hasPendingCertificate() {
		return !(mPendingCertificate == null);
	}

	/**
	 * Returns the uppercase hex of HashUtil.getSHA1 over the encoded certificate, or null if the
	 * certificate can't be encoded.
	 */
	private String certificateToString(Certificate aCertificate) {
		try {
			return HashUtil.toHexString(HashUtil.getSHA1(aCertificate.getEncoded()))
					.toUpperCase();
		} catch (CertificateEncodingException e) {
			return null;
		}
	}

	/**
	 * Casts to X509Certificate. Expired means notAfter is strictly before the current time.
	 */
	public Boolean isExpired(Certificate aCertificate) {
		X509Certificate certificate = (X509Certificate) aCertificate;
		Boolean returnValue = false;
		Date expireDate = certificate.getNotAfter();
		if (expireDate.before(new Date())) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Replaces both stored keys using commit(), which writes synchronously, then empties the
	 * pending slot so that one answer pins at most once. The dialog callers check
	 * hasPendingCertificate before calling this.
	 */
	public void pinPendingCertificate(Activity activity, String url) {
		mPinnedCertificate = certificateToString(mPendingCertificate);

		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
		editor.putString(kPinnedCertificate, mPinnedCertificate);
		editor.putString(kPinnedURL, url);
		editor.commit();

		mPendingCertificate = null;
	}

	public Boolean hasPinnedCertificate() {
		return !(mPinnedCertificate == null);
	}

	public void clearPendingCertificate() {
		mPendingCertificate = null;
	}

	/**
	 * The preferences still hold the old digest, so a later loadPinnedCertificate brings it back.
	 */
	public void clearCertificates() {
		mPendingCertificate = null;
		mPinnedCertificate = null;
		// don't need to update shared prefs until we pin a new certificate again
	}

	/**
	 * Returns false when no pin is loaded or the certificate can't be encoded; otherwise it
	 * compares digests exactly.
	 */
	public Boolean matchesPinnedCertificate(Certificate aCertificate) {
		String certString = certificateToString(aCertificate);
		if ((certString == null) || !(certString.equals(mPinnedCertificate))) {
			return false;
		} else {
			return true;
		}
	}

	public void promptPinChange(Activity activity, String cn, String issuer, final String url) {
		promptPinChange(activity, cn, issuer, url, null);
	}


	/**
	 * Builds the message from certificateErrorNoMatch with cn, issuer and url, or from the expired
	 * variant with expiration as a fourth argument. Yes pins the pending certificate under url, or
	 * shows a toast if nothing is pending; No discards the pending certificate. It builds views,
	 * so it must run on the UI thread, which is why handleCertificateException posts it through
	 * runOnUiThread.
	 */
	public void promptPinChange(final Activity finalActivity, String cn, String issuer, final String url, String expiration) {
		
		GPLog.d(TAG, "creating dialog");

		final TextView text = new TextView(finalActivity);
		String usedMessage;
		text.setPadding(20, 5, 20, 5);

		usedMessage = String.format(Locale.getDefault(), finalActivity.getString(R.string.certificateErrorNoMatch), cn,
				issuer, url);

		if (expiration != null) {
			usedMessage = String.format(Locale.getDefault(), finalActivity.getString(R.string.certificateErrorNoMatchExpired), cn,
					issuer, url, expiration);
		}

		text.setText(usedMessage);

		AlertDialog dialog = new AlertDialog.Builder(finalActivity, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(R.string.CertificateErrorTitle).setCancelable(true).setView(text)
		.setPositiveButton(finalActivity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getInstance().hasPendingCertificate()) {
					getInstance().pinPendingCertificate(finalActivity, url);
				} else {
					Toast.makeText(finalActivity, R.string.UnableSaveCertificate, Toast.LENGTH_LONG).show();
				}

			}
		}).setNegativeButton(finalActivity.getString(R.string.button_no),  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getInstance().clearPendingCertificate();

			}
		}).create();

		if (dialog != null) {
			dialog.show();
		}
	}

	public void promptUseSSLCert(Activity activity, String cn, String issuer, final String url) {
		promptUseSSLCert(activity, cn, issuer, url, null);
	}

	/**
	 * Same dialog flow as promptPinChange, but with the CertificateErrorConfirm texts, used for
	 * the EXPIRE and BAD cases.
	 */
	public void promptUseSSLCert(final Activity finalActivity, String cn, String issuer, final String url, String expiration) {
		
		GPLog.d(TAG, "promptUseSSLCert");

		final TextView text = new TextView(finalActivity);
		String usedMessage;
		text.setPadding(20, 5, 20, 5);

		usedMessage = String.format(Locale.getDefault(), finalActivity.getString(R.string.CertificateErrorConfirm), cn,
				issuer, url);

		if (expiration != null) {
			usedMessage = String.format(Locale.getDefault(), finalActivity.getString(R.string.CertificateErrorConfirmExpired), cn,
					issuer, url, expiration);
		}

		text.setText(usedMessage);

		AlertDialog dialog = new AlertDialog.Builder(finalActivity, AlertDialog.THEME_HOLO_LIGHT)
		.setTitle(R.string.CertificateErrorTitle).setCancelable(true).setView(text)
		.setPositiveButton(finalActivity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getInstance().hasPendingCertificate()) {
					getInstance().pinPendingCertificate(finalActivity, url);
				} else {
					Toast.makeText(finalActivity, R.string.UnableSaveCertificate, Toast.LENGTH_LONG).show();
				}

			}
		}).setNegativeButton(finalActivity.getString(R.string.button_no),  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getInstance().clearPendingCertificate();

			}
		}).create();

		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Returns true only when it recognized the string and scheduled UI; it returns false for a
	 * null activity, a null string or an unknown prefix. Accepted forms are
	 * EXPIRE:<exp>;<cn>;<issuer>, BAD:<cn>;<issuer>, and PINMISMATCH followed by EXPIRE: or BAD:
	 * and the same fields.
	 */
	public Boolean handleCertificateException(final Activity currentActivity, String exceptionString, final String requestURL) {

		Boolean handled = false;
		int seperatorSpot1, seperatorSpot2;

		if (currentActivity == null)
			return handled;

		if (exceptionString != null) {
			if (exceptionString.startsWith("EXPIRE:")) {

				seperatorSpot1 = exceptionString.indexOf(";");
				seperatorSpot2 = exceptionString.indexOf(";", seperatorSpot1 + 1);
				// 7 is the length of "EXPIRE:". For example, "EXPIRE:X;srv;Org" gives expiration
				// "X", CN "srv" and issuer "Org". The string must contain two ';', or substring
				// throws.
				final String expirationString = exceptionString.substring(7, seperatorSpot1);
				final String serverCN = exceptionString.substring(seperatorSpot1 + 1, seperatorSpot2);
				final String issuerO = exceptionString.substring(seperatorSpot2 + 1);

				currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getInstance().promptUseSSLCert(currentActivity, serverCN, issuerO, requestURL, expirationString);

					}
				});

				handled = true;

			} else if (exceptionString.startsWith("BAD:")) {
				seperatorSpot1 = exceptionString.indexOf(";");
				// 4 skips "BAD:". Everything after the first ';' becomes the issuer, even if it
				// contains further ';'.
				final String serverCN = exceptionString.substring(4, seperatorSpot1);
				final String issuerO = exceptionString.substring(seperatorSpot1 + 1);

				currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getInstance().promptUseSSLCert(currentActivity, serverCN, issuerO, requestURL);

					}
				});

				handled = true;

			} else if (exceptionString.startsWith("PINMISMATCH")) {
				// Every PINMISMATCH form first compares the request URL with the pinned URL,
				// ignoring case. A different URL clears both certificates and shows
				// ErrorChangedURL instead of a prompt.
				if (!getInstance().getPinnedURL(currentActivity).equalsIgnoreCase(requestURL)) {
					getInstance().clearCertificates();

					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(currentActivity, R.string.ErrorChangedURL, Toast.LENGTH_LONG).show();
						}
					});

					handled = true;
				} else if (exceptionString.startsWith("PINMISMATCHEXPIRE:")) {

					seperatorSpot1 = exceptionString.indexOf(";");
					seperatorSpot2 = exceptionString.indexOf(";", seperatorSpot1 + 1);
					final String expirationString = exceptionString.substring(18, seperatorSpot1);
					final String serverCN = exceptionString.substring(seperatorSpot1 + 1, seperatorSpot2);
					final String issuerO = exceptionString.substring(seperatorSpot2 + 1);

					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getInstance().promptPinChange(currentActivity, serverCN, issuerO, requestURL, expirationString);

						}
					});

					handled = true;

				} else if (exceptionString.startsWith("PINMISMATCHBAD:")) {

					seperatorSpot1 = exceptionString.indexOf(";");
					// 15 is the length of "PINMISMATCHBAD:".
					final String serverCN = exceptionString.substring(15, seperatorSpot1);
					final String issuerO = exceptionString.substring(seperatorSpot1 + 1);

					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getInstance().promptPinChange(currentActivity, serverCN, issuerO, requestURL);
						}
					});

					handled = true;
				}

			}
		}
		// Stays false for a bare PINMISMATCH whose URL matches the pin, since neither sub-prefix
		// applies.
		return handled;
	}


}
