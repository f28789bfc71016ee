/*
 * Downloads one mail attachment from the server and shows it as HTML in a WebView with JavaScript
 * off. onCreate turns the relative attachment path from the launching intent into an absolute URL
 * built from the saved server URL, shows a progress dialog and starts loadAttachmentTask. The
 * task's background step, requestURL, fills attachmentData; onPostExecute loads that into the
 * WebView, and onPageFinished then dismisses the dialog. attachmentUrl and attachmentData are kept
 * across recreation through onSaveInstanceState, so a finished download is shown again without
 * another fetch. Links tapped in the page open in an external activity, and TLS errors are settled
 * by CompositeX509TrustManager together with the pinned certificate in CertificateManager.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

public class AttachmentViewer extends Activity {

	private static final String TAG = "AttachmentViewer Activity";
	private WebView webView;
	/**
	 * Holds the relative path from the intent until onCreate replaces it with the absolute URL.
	 */
	private String attachmentUrl = null;
	/**
	 * HTML handed to the WebView. Null means the download has not finished; an empty string means
	 * the GET returned nothing.
	 */
	private String attachmentData = null;

	private static final int DIALOG_LOADING_KEY = 0;

	private String gwURL;

	/**
	 * Relative path passed to EmbeddedImageProcessor along with the attachment HTML.
	 */
	private static final String kRelativePath = "attach/";


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle inState) {
		// The theme is set before super.onCreate so that the window is created with it.
		setTheme(android.R.style.Theme_Holo_Light);

		super.onCreate(inState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.attachmentviewer);

		SharedPreferences gwPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		gwURL = gwPreferences.getString(ApplicationEx.kURLSetting, "");

		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);

		webView.setWebViewClient(new BodyWebViewClient());

		if (inState != null) {
			// activity saved us, probably during rotation so just reload our data, or download it
			// again if the download had not finished
			GPLog.d(TAG, "loading from savedInstanceState");
			attachmentUrl = inState.getString("attachmentUrl");
			attachmentData = inState.getString("attachmentData");
			// A saved URL without saved data means the earlier task never finished, so the
			// download starts again. Otherwise the saved HTML is shown directly, with no loading
			// dialog.
			if (attachmentData == null && attachmentUrl != null) {
				showDialog(DIALOG_LOADING_KEY);
				new loadAttachmentTask().execute(this);
			} else {
				webView.loadDataWithBaseURL("", attachmentData, "text/html", "UTF-8", "about:blank");
			}
		} else {
			// otherwise, load data normally
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				attachmentUrl = extras.getString("attachmentUrl");

				URI url = null;

				try {
					url = new URI(gwURL);

				} catch (URISyntaxException e) {
					GPLog.d(TAG, e.getLocalizedMessage());

				}

				if (url != null) {

					attachmentUrl = this.gwURL.substring(0, this.gwURL.length() - url.getPath().length()) + attachmentUrl;
					GPLog.d(TAG, attachmentUrl);

					showDialog(DIALOG_LOADING_KEY);

					new loadAttachmentTask().execute(this);
				}
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		GPLog.d(TAG, "onSaveInstanceState");

		// Both fields are saved even when null, which lets onCreate tell an unfinished download
		// from a finished one.
		saveState.putString("attachmentUrl", this.attachmentUrl);
		saveState.putString("attachmentData", this.attachmentData);
	}

	private class BodyWebViewClient extends WebViewClient {

		/**
		 * Every navigation from inside the document is handed to an external ACTION_VIEW activity.
		 * Returning true keeps the WebView on the attachment.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			return true;
		}


		/**
		 * Rebuilds an X509Certificate from the WebView's SslCertificate through its saved Bundle
		 * and checks it with CompositeX509TrustManager. On a host-name mismatch it also requires a
		 * match with the pinned certificate. Any exception, including a failed check, cancels the
		 * load without asking the user.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			GPLog.d(TAG, "onReceivedSslError");

			X509Certificate cert = null;

			try {
				X509TrustManager trustManager = new CompositeX509TrustManager(false);

				// convert from bundle
				Bundle bundle = SslCertificate.saveState(error.getCertificate());
				// Reads the encoded certificate from the bundle. When it is absent, cert stays
				// null and is passed as-is to the trust manager.
				byte[] bytes = bundle.getByteArray("x509-certificate");

				ByteArrayInputStream is;
				CertificateFactory cf;

				if (bytes != null) {


					is = new ByteArrayInputStream(bytes);
					cf = CertificateFactory.getInstance("X.509");

					cert = (X509Certificate) cf.generateCertificate(is);
				}

				// A chain the trust manager rejects throws here, which jumps to the cancel branch.
				trustManager.checkServerTrusted(new X509Certificate[] { cert }, "ECDH_RSA");
				// Only SSL_IDMISMATCH is checked against the pin; other error kinds proceed once
				// the trust manager has accepted the chain.
				if (error.hasError(SslError.SSL_IDMISMATCH) && !CertificateManager.getInstance().matchesPinnedCertificate(cert)) {
					throw new CertificateException("certificate does not match "+error.getUrl());
				}
				GPLog.d(TAG, "Certificate from "+error.getUrl()+" is trusted.");
				handler.proceed();
			} catch (Exception e) {
				GPLog.d(TAG, "Unable to validate certificate using built-in trust manager");
				handler.cancel();
			}
		}


		/**
		 * Asks the user whether to continue despite the certificate error: Yes proceeds with the
		 * pending load through the handler, No cancels it.
		 */
		private void promptSslErrorProceed(final SslErrorHandler handler) {

			String usedMessage = AttachmentViewer.this.getString(R.string.CertificateErrorConfirmNoData);
			String title = AttachmentViewer.this.getString(R.string.CertificateErrorTitle);

			final TextView text = new TextView(AttachmentViewer.this);
			text.setPadding(20, 5, 20, 5);
			text.setText(usedMessage);

			AlertDialog dialog = new AlertDialog.Builder(AttachmentViewer.this, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(title).setCancelable(true).setView(text)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {


				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();

				}
			}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();

				}
			}).create();

			if (dialog != null) {
				dialog.show();
			}

		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			GPLog.d(TAG, "****onPageStarted***** "+url);
		}


		@Override
		public void onPageFinished (WebView view, String url) {
			GPLog.d(TAG, "****onPageFinished***** "+url);
			try {
				// dismissDialog throws IllegalArgumentException when the dialog was never shown
				// through showDialog. This happens, for example, after a restore that already had
				// data and so skipped the dialog.
				AttachmentViewer.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}


		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			GPLog.d(TAG, "****onReceivedError***** "+failingUrl+"  "+description);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			GPLog.d(TAG, "****onLoadResource***** "+url);

		}
	}

	/**
	 * Runs requestURL off the UI thread, then loads the resulting attachmentData on the UI thread
	 * in onPostExecute.
	 */
	private class loadAttachmentTask extends AsyncTask<Activity, String, Void> {

		@Override
		protected Void doInBackground(Activity... activity) {
			requestURL();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(Void nothing) {
			webView = (WebView)findViewById(R.id.webView);
			webView.loadDataWithBaseURL("", attachmentData, "text/html", "UTF-8", "about:blank");
		}
	}

	/**
	 * Fills attachmentData in one of two ways, chosen by whether the URL carries "&GPName=".
	 */
	private void requestURL() {

		GPLog.d(TAG, "downloading: "+attachmentUrl);


		if (attachmentUrl.contains("&GPName=")) {
			// we are dealing with an image attachment - so handle as if it were an embedded image -
			// with a very simple text wrapper

			int namePos = attachmentUrl.indexOf("&GPName=")+8;
			String name = attachmentUrl.substring(namePos);
			GPLog.d(TAG, "attachmentName: "+name);

			// Wraps the image in a minimal page that uses the name as title and heading and the
			// attachment URL as the img source, then lets EmbeddedImageProcessor rewrite it.
			String originalText = String.format(Locale.getDefault(), "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><title>%s</title></head>\n<body><h1>%s</h1><a name=\"00000001\"></a>\n<p><img src=\"%s\" border=\"0\" alt=\"image\" /></p>\n</body></html>", name, name, attachmentUrl);

			this.attachmentData = EmbeddedImageProcessor.processForAttachedImage(this, originalText, name, kRelativePath);
		} else {
			// download now - may take some time
			attachmentUrl = attachmentUrl.replace(" ", "+");
			String text = NetworkUtilities.doHttpGet(this, attachmentUrl);
			// A failed GET stores empty HTML rather than null, so a restored activity treats the
			// download as done and does not retry it.
			if (text == null) {
				this.attachmentData = "";
			} else {
				this.attachmentData = EmbeddedImageProcessor.processHtmlForImages(this, text, attachmentUrl, kRelativePath);
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_LOADING_KEY:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.loading_dialog));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Home in the action bar finishes with RESULT_OK and passes the launching intent back as
		// the result data.
		case android.R.id.home:
			GPLog.d(TAG,"actionbar home - leave preferences 2");
			setResult(RESULT_OK, getIntent());
			finish();
			break;

		}
		return true;
	}

}
