/*
 * Shows one mail item fetched from a web-mail server and runs the actions a user can take on it.
 * Loading is done by AsyncTask subclasses: readItemTask calls readItem, which fetches the item
 * page and hands it to one of two scanner-based parsers that build an HTML body, then
 * readItemOptions, which sets the reply strings and capability flags; onPostExecute loads the body
 * into the WebView. Action tasks post a request in the background and then call moveOffItem, which
 * removes the item from drnList and loads a neighbour or finishes. BodyWebViewClient routes taps
 * on links in the body to the attachment viewer, the download task, a child MailitemView or an
 * outside app. All of these share mailItem, drnList, position and the managed dialogs.
 */
package com.cyvivo.gwlite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Background tasks write mailItem and the dialog fields from worker threads, and the UI thread
 * reads them in onPostExecute. Every network call happens in a task's doInBackground, while the
 * wrappers that check capabilities and show dialogs run on the UI thread.
 */
public class MailitemView extends Activity {
	
	private static final String TAG = "MailitemView";
	private static final boolean IS_GWCalendar = false;
	private static final int DIALOG_LOADING_KEY = 0;
	private static final int DIALOG_PROGRESS_KEY = 1;
	private static final int DIALOG_SENDINGREQUEST_KEY = 2;
	private static final int MENU_Move_ID = 3;
	private static final int MENU_ReadLater_ID = 4;
	private static final int MENU_Properties_ID = 5;
	private static final int MENU_Reply_ID = 6;
	private static final int MENU_ReplyAll_ID = 7;
	private static final int MENU_Forward_ID = 8; 
	private static final int MENU_Compose_ID = 9;
	private static final int MENU_Delete_ID = 10;
	private static final int MENU_Accept_ID = 11; 
	private static final int MENU_Decline_ID = 12;
	private static final int MENU_Complete_ID = 13; 
	private static final int MENU_Prev_ID = 15; 
	private static final int MENU_Next_ID = 16;    
	private static final int MENU_Undelete_ID = 17;
	/**
	 * Both parsers put this prefix in front of every link they write into the body.
	 * shouldOverrideUrlLoading strips it again, so it marks a link that the body builder produced.
	 */
	private static final String APP_SCHEME = "gps-app:";
	private static final boolean NOT_GWLite = false;
	private static final String MAILITEM_HTML_HEADER = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/mailitem.css\"/></head><body>";
	private static final String MAILITEM_HTML_FOOTER = "</body></html>";
	/**
	 * This is the default label cell of an attachment row. Rows for attached items overwrite it
	 * with an empty string, because their link already carries its own icon.
	 */
	private static final String ATTACHMENT_ICON = "<IMG src=\"file:///android_asset/iconattach.png\" alt=\"Attachments\">";
	/**
	 * This is the current item. onCreate, the next/previous/refresh handlers and moveOffItem
	 * replace it with a fresh instance that has an empty body and only drn set. readItem,
	 * readItemOptions and the parsers then fill it in from a worker thread.
	 */
	MailListItem mailItem;
	WebView webView;
	String gwContext = null;	
	private String gwURL;
	/**
	 * These are the item ids of the list the view was opened from, with position as the index of
	 * the item shown. drnList is null when the view was opened with a single drn or a childURL,
	 * and then next/previous do nothing and moveOffItem finishes the activity.
	 */
	ArrayList<String> drnList = null;
	int position = 0;
	String folderType = null;
	/**
	 * onCreateDialog and onPrepareDialog set this field. downloadAttachmentTask reads it to
	 * advance the bar and sets it back to null when the download ends, which lets the next
	 * progress update show the dialog again.
	 */
	ProgressDialog attachmentDownloadProgressDialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, because views built
		// from the layout take their styling from the active theme.
		setTheme(android.R.style.Theme_Holo_Light);
        super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("");
		}

        setContentView(R.layout.mailitemview);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // gwURL is the server's base address with its path. Later code takes its path part to
        // recognise server links and to make relative URLs absolute.
        this.gwURL = prefs.getString("gwURL", "");
        // The session context goes into every request. When it is null, readItem, readChildItem
        // and the action methods all return without sending anything.
        this.gwContext = prefs.getString("GWContext", null);
        
        webView = (WebView) this.findViewById(R.id.webView);
        webView.setWebViewClient(new BodyWebViewClient());
        
        // After a configuration change the saved body is shown straight away, without going back
        // to the server. folderType is not restored.
        if (savedInstanceState != null) {
    		this.mailItem = (MailListItem)savedInstanceState.getSerializable("mailItem");
    		webView.loadDataWithBaseURL("", mailItem.body, "text/html", "UTF-8", "about:blank");
    		this.position = savedInstanceState.getInt("position");
    		this.drnList = savedInstanceState.getStringArrayList("drnList");
        } else {
		
	        Bundle extras = getIntent().getExtras(); 
	        if(extras !=null)
	        {
	        	this.mailItem = new MailListItem();
	        	this.mailItem.body = "";
	        	// When the caller passes a list, position chooses which drn to read. drnList.get
	        	// throws if the position extra lies outside the list.
	        	this.drnList = (ArrayList<String>) extras.getSerializable("drnList");
	        	if (this.drnList != null) {
	        		this.position = extras.getInt("position", 0);
	           		mailItem.drn = drnList.get(position);
	           		this.folderType = extras.getString("folderType");
	        		// The loading dialog shown here is dismissed by
	        		// BodyWebViewClient.onPageFinished once readItemTask loads the body into the
	        		// WebView.
	        		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
		            readItemTask readTask = new readItemTask();
		        	readTask.execute(this);
	        	} else if (extras.getString("childURL") != null) {
	        		this.mailItem.childURL = extras.getString("childURL");
	        		//the drn is taken from the Item.drn parameter of the childURL
	        		mailItem.drn = SubString.getSubString(mailItem.childURL, 0, "Item.drn=", "&");
	        		GPLog.d(TAG, mailItem.drn);
	        		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	                readChildItemTask childReadTask = new readChildItemTask();
	                childReadTask.execute(this);
	        	}
	        	else if (extras.getString("drn") != null) {
	        		this.mailItem.drn = extras.getString("drn");
	        		GPLog.d(TAG, mailItem.drn);
	        		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	                readItemTask readTask = new readItemTask();
	                readTask.execute(this);
	        	}
	        }
        }
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	     super.onSaveInstanceState(savedInstanceState);

	     // mailItem is stored with its generated body, so onCreate can show it again without a
	     // network round trip.
	     savedInstanceState.putSerializable("mailItem", mailItem);
	     savedInstanceState.putInt("position", position);
	     if (this.drnList != null)
	    	 savedInstanceState.putStringArrayList("drnList", this.drnList);
	}
    
    @Override
    protected void onResume() {			
    	super.onResume();
    	// Cookie syncing runs only while the activity is in the foreground. onPause stops it, so
    	// the two calls have to stay paired.
    	CookieSyncManager.getInstance().startSync();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	CookieSyncManager.getInstance().stopSync();
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. Android calls onCreateDialog once per id and reuses the
        // instance on every later showDialog, so setup that has to run again belongs in
        // onPrepareDialog.
        switch (id) {
        case DIALOG_LOADING_KEY:
        {
        	ProgressDialog loadingDialog = new ProgressDialog(this);
        	loadingDialog.setMessage(getString(R.string.loading_dialog));
        	loadingDialog.setIndeterminate(true);
        	loadingDialog.setCancelable(true);
        	return loadingDialog;
        }
        case DIALOG_PROGRESS_KEY:
        	GPLog.d(TAG, "onCreateDialog progress dialog");
        	ProgressDialog progress = new ProgressDialog(this);
        	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	progress.setProgress(0);
        	progress.setCancelable(true);
        	// Keeping a reference lets downloadAttachmentTask move the bar forward without looking
        	// the dialog up.
        	attachmentDownloadProgressDialog = progress;
        	return progress;
        case DIALOG_SENDINGREQUEST_KEY:
        {
        	ProgressDialog requestDialog = new ProgressDialog(this);
        	requestDialog.setMessage(getString(R.string.sending_request_dialog));
        	requestDialog.setIndeterminate(true);
        	requestDialog.setCancelable(true);
        	return requestDialog;
        }
        default:
            return null;
        }
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
	    case DIALOG_LOADING_KEY:
	        break;
	    case DIALOG_PROGRESS_KEY:
	    	GPLog.d(TAG, "onPrepareDialog progress dialog");
	    	if (dialog == null)
	    		GPLog.d(TAG, "dialog is null");
	    	
	    	// If the field was cleared after an earlier download, it is pointed back at the reused
	    	// dialog instance and the bar is reset to zero.
	    	if (attachmentDownloadProgressDialog == null) {
	    		GPLog.d(TAG, "local dialog is null");
	    		attachmentDownloadProgressDialog = (ProgressDialog)dialog;
	    		if (attachmentDownloadProgressDialog != null)
	    			attachmentDownloadProgressDialog.setProgress(0);
	    	}
	    	break;
	    }
	}
    
    /**
     * Runs on a worker thread from readItemTask. It sends an Item.Read request with merge=msgitem
     * for mailItem.drn and parses the reply into mailItem. A null response leaves mailItem
     * unchanged, so the WebView then shows the empty body.
     */
    private void readItem(Activity act) {
    	if (this.gwContext != null) {
    		GPLog.d(TAG, "readItem");
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String gwVersion = prefs.getString("GWVersion", "8");
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("action", "Item.Read"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
    		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Url.Folder.type", "Folder.UNIVERSAL"));
    		params.add(new BasicNameValuePair("merge", "msgitem"));
    		// Only servers whose version starts with 12, 14 or 18 get the list index. It is the
    		// same position used to pick the drn out of drnList.
    		if (gwVersion.startsWith("12") || gwVersion.startsWith("14") || gwVersion.startsWith("18"))
    			params.add(new BasicNameValuePair("Item.index", String.format("%d", this.position)));
    		String responseResult = NetworkUtilities.doHttpGet(act, params, true);
    		if (responseResult != null) {
    			// Versions 14 and 18 return the newer page layout, and every other version,
    			// including the default "8", goes to the older table parser.
    			if (gwVersion.startsWith("14") || gwVersion.startsWith("18"))
    				processReadItemResultWindermere(responseResult);
    			else
    				processReadItemResult(responseResult);
    			
    			// readItem runs in doInBackground, and the action bar may only be changed on the
    			// UI thread, so the title update is posted there.
    			if (mailItem.title != null) {
    				act.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					MailitemView.this.getActionBar().setTitle(MailitemView.this.mailItem.title);
	    				}
    				});
    			}
    		}
    	}
    }
    
    private void readChildItem(Activity act) {
    	if (this.gwContext != null) {
    	    // The stored child parameters are added to a full query. For example, gwURL
    	    // "<base>/gw/webacc", context "c1" and childURL "Item.drn=5&action=Item.ReadChild"
    	    // give
    	    // "<base>/gw/webacc?User.interface=simple&User.context=c1&Item.drn=5&action=Item.ReadChild".
    	    String childURL = String.format("%s?User.interface=simple&User.context=%s&%s", 
    	    		gwURL, this.gwContext, this.mailItem.childURL);
    	    
    	    String responseResult = NetworkUtilities.doHttpGet(act, act.getApplicationContext(), childURL, true);
    	    if (responseResult != null) {
    	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String gwVersion = prefs.getString("GWVersion", "8");
                
                if (gwVersion.startsWith("14") || gwVersion.startsWith("18"))
    				processReadItemResultWindermere(responseResult);
    			else
    				processReadItemResult(responseResult);
    	    }
    	}
    }
   
    /**
     * Parses the older table-based item page into mailItem.title, replyString, replyAllString and
     * body. An NSScanner walks through the page: it reads the title, the reply links, one header
     * row after another, the attachment rows and finally the body. The body comes either from an
     * iframe page fetched separately or from the inline text.
     */
    private void processReadItemResult(String responseResult) {
    	
    	NSScanner scanner = new NSScanner(responseResult);
    	// The title is the text of the first STRONG element on the page.
    	scanner.scanPastString("<STRONG>");
		String temp = scanner.scanUpToString("</STRONG>");
		if (temp != null)
			mailItem.title = temp.trim();
		
		// "&merge=main" marks where the item content starts. If it is missing, the scan goes back
		// to the start of the page, and the position saved next is 0.
		temp = scanner.scanUpToString("&merge=main");
		if (temp == null)
			scanner.setScanLocation(0);
		
		int position = scanner.scanLocation();
		
		// The first Url.Item.Reply=1 link after that point is taken as reply and the second as
		// reply-all. Each value runs up to the next double quote.
		temp = scanner.scanUpToString("Url.Item.Reply=1");
		if (temp != null) {
			mailItem.replyString = scanner.scanUpToString("\"");
			
			temp = scanner.scanUpToString("Url.Item.Reply=1");
			if (temp != null)
				mailItem.replyAllString = scanner.scanUpToString("\"");
		}
		
		// Scanning for the reply links moved the scanner forward, so it goes back to the saved
		// start before the header table is read.
		scanner.setScanLocation(position);
		
		if (!scanner.isAtEnd()) {
			//skip menu tables
			scanner.scanUpToString("</TABLE>");
			scanner.scanUpToString("<TABLE");
			String attachTable = "";
		    String headerHTML = MAILITEM_HTML_HEADER;
		    headerHTML += "<div id=\"header\"><ul>";
			// tablePosition always holds the end of the last row that was handled. The loop's
			// look-ahead can run off the end of the page, and the code after the loop returns to
			// this point.
			int tablePosition = scanner.scanLocation();
		    scanner.scanUpToString("<TR bgcolor=\"#f5f5ec\">");
		    
		    while (!scanner.isAtEnd()) {
		    	String headerLabel = ATTACHMENT_ICON;
		    	String href = "";
		    	// Rows with a " size=-1><STRONG>" cell are label/value header rows. When none is
		    	// left, the scanner is at the end, and the else branch goes back to tablePosition
		    	// to read the remaining row as an attachment.
		    	scanner.scanUpToString(" size=-1><STRONG>");
				if (!scanner.isAtEnd()) {
					scanner.scanPastString("G>");
					headerLabel = scanner.scanUpToString("</STRONG>");
					scanner.scanPastString(" size=-1>");
					href = scanner.scanUpToString("</FONT>");	
				} else {
				    scanner.setScanLocation(tablePosition);
					scanner.scanPastString(" size=-1>");
					// A row that starts with a link is an attached item. scanString consumed the 8
					// characters of "<A href=", so the location moves back 8 and the captured tag
					// keeps its opening. The href gets APP_SCHEME, and the server icon is replaced
					// with the asset icon.
					if (scanner.scanString("<A href=")) {
						scanner.setScanLocation(scanner.scanLocation() - 8);
						temp = scanner.scanUpToString("<IMG src=\"");
						scanner.scanPastString("itm_mail.gif");
						scanner.scanPastString(">");
						String linkText = "iconattach.png\" border=0 align=\"ABSMIDDLE\" hspace=\"5\">";
						linkText += scanner.scanUpToString("</A>");
						temp = temp.replace("href=\"", "href=\"" + APP_SCHEME);
					    href = String.format("%s<IMG src=\"file:///android_asset/%s</A>", temp, linkText);
					    headerLabel = "";
					} else {
						// A file attachment cell starts with its name, which ends at the first
						// "&nbsp;". The name is URL-encoded so it can travel in the GPName
						// parameter that downloadAttachmentTask.extractFileName decodes again.
						temp = scanner.scanUpToString("</FONT>");
						
						String fileName = "";
						int nameEndIndex = temp.indexOf("&nbsp;");
						if (nameEndIndex != -1) {
							fileName = temp.substring(0, nameEndIndex);
							try {
								fileName = URLEncoder.encode(fileName, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								GPLog.d(TAG, e.getMessage());
							}
						}
						
						href = temp;
						
						scanner.scanPastString("<SMALL>");
						scanner.scanString("<A href=\"");
						temp = scanner.scanUpToString("\"");
						
						if (temp == null) {
							//for some reason either did not have a link or could not read link
							href = "";
						} else {
							// The links written here depend on the file name's extension, which is
							// lower-cased. For example, "Report.PDF" gives ".pdf" and only an open
							// link on the save URL. Images get a view link and an open link, and
							// other types get a view link without GPName plus an open link.
							if (temp.contains("Attachment.Save")) {
								//only a save is present -- no batch or html viewer
								href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, fileName, getString(R.string.open_document_link));
							}
							else {
								//have both a View batch as well as the URL for save
								scanner.scanPastString("<A href=\"");
								String saveUrl = scanner.scanUpToString("\"");
								String type;
								int typeStart = fileName.lastIndexOf(".");
								if (typeStart != -1)
									type = fileName.substring(typeStart).toLowerCase();
								else type = "";
								if (type.endsWith(".pdf")) {
									href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));
									
								} else if (type.endsWith(".jpg") || type.endsWith(".png") || type.endsWith(".gif")) {
									href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A> <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, fileName, getString(R.string.view_document_link), APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));
								}
								else 
									href = String.format("%s <A href=\"%s%s\" style=\"color:#c82727\">[%s]</A> <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, getString(R.string.view_document_link), APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));
							}
						}
					}
				}
				// Each row turns into one list entry with its label cell and its value or links.
				// The entries build up in attachTable, and the header markup is put in front of
				// them after the loop.
				attachTable = attachTable + String.format("<li><div>%s</div>%s</li>", headerLabel, href != null? href : "");
				tablePosition = scanner.scanLocation();
				scanner.scanUpToString("<TR bgcolor=\"#f5f5ec\">");
		    }
		    
		    // The last look-ahead ran to the end of the page, so the scanner goes back to the end
		    // of the last row before the closing tags and the body are read.
		    scanner.setScanLocation(tablePosition);
		    attachTable = headerHTML + attachTable + "</ul></div>";
			scanner.scanPastString("</TABLE>");
			scanner.scanString("</TD>");
			scanner.scanString("</TR>");
			scanner.scanString("</TABLE>");
			//if we have iframe do an extra fetch
			String body = "";
			// An iframe means the body text lives on a separate page. It is fetched with a second
			// request, and its HTML is put inside a div below the header list.
			if (scanner.scanString("<iframe")) {
				scanner.scanPastString("src=\"");
				String url = scanner.scanUpToString("\"");
				if (url != null) {
					URI gwURI = null;
					try {
						gwURI = new URI(gwURL);
					} catch (URISyntaxException e) {
			    			GPLog.d (TAG, e.getLocalizedMessage());
		    		}
					// The iframe src is a path on the server, so its gwURL path is replaced with
					// the full gwURL. For example, with gwURL "<base>/gw/webacc", the src
					// "/gw/webacc?action=Attachment.View" becomes
					// "<base>/gw/webacc?action=Attachment.View".
					if (gwURI != null) {
						url = url.replace(gwURI.getPath(), gwURL);
					} else {
						url =  url.replace("/gw/webacc", gwURL);
					    url =  url.replace("/servlet/webacc", gwURL);
					    url =  url.replace("/webaccess/webacc", gwURL);
					    url =  url.replace("/gw-cma/webacc", gwURL);
			        }
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    		String gwVersion = prefs.getString("GWVersion", "8");
		    		// Servers whose version starts with 12, 14 or 18 are asked to include external
		    		// images in the viewed body.
		    		if (gwVersion.startsWith("12") || gwVersion.startsWith("14") || gwVersion.startsWith("18")) {
		    			url = url.replace("action=Attachment.View", "action=Attachment.View&Item.displayExternalImages=3");
		    		}
					
		    		// The src can hold spaces and line breaks, and these are removed or replaced
		    		// here, before the request is sent.
		    		url = url.replace(" ", "+");
		    		url = url.replace("\n", "");  //strip line breaks from the iframe src value
		    		GPLog.d(TAG, "iframe url " + url);
					String iframeHTML = NetworkUtilities.doHttpGet(this, url);
					// If the fetch fails, the body is an empty div, so the header list still
					// shows.
					body = "<div>" + (iframeHTML != null ? EmbeddedImageProcessor.processHtmlForImages(this, iframeHTML, url, "mailitem") : "") + "</div>";
				}
				
				body = attachTable + body + MAILITEM_HTML_FOOTER;
			}
			else {
				// Without an iframe, the inline text is taken from the cell after the header table
				// up to </BODY>. The size attributes and the "Arial," font prefix are removed, and
				// the text is cut at the last </FONT> when there is one.
				body = attachTable + "<p id=\"bodytext\">";
				scanner.scanUpToString("<TABLE");
				scanner.scanPastString(" size=-1>");
				if (!scanner.isAtEnd()) {
					temp = scanner.scanUpToString("</BODY>");
					if (temp != null) {
						temp = temp.replace("\" size=-1>", "\">").replace("<FONT face=\"Arial,", "<FONT face=\"");
						body += temp.substring(0, temp.contains("</FONT>") ? temp.lastIndexOf("</FONT>") : temp.length());
					}
				}
				body += "</p>";
				body += MAILITEM_HTML_FOOTER;
			}
			mailItem.body = body;
		}
    }
    
    /**
     * Parses the newer item page (versions 14 and 18) into the same mailItem fields as
     * processReadItemResult. The title comes from the element after "header", label/value rows
     * come from td cells with class boldStyle, and attachment rows come after each columnHeading
     * marker. The iframe and inline-body handling matches the older parser, except for lowercase
     * tags and td-based cutting.
     */
    private void processReadItemResultWindermere(String responseResult) {
    	
    	NSScanner scanner = new NSScanner(responseResult);
    	scanner.scanPastString("\"header\">");
		String temp = scanner.scanUpToString("<");
		if (temp != null)
			mailItem.title = temp.trim();
		
		temp = scanner.scanUpToString("&merge=main");
		if (temp == null)
			scanner.setScanLocation(0);
		
		int position = scanner.scanLocation();
		
		temp = scanner.scanUpToString("Url.Item.Reply=1");
		if (temp != null) {
			mailItem.replyString = scanner.scanUpToString("\"");
			
			temp = scanner.scanUpToString("Url.Item.Reply=1");
			if (temp != null)
				mailItem.replyAllString = scanner.scanUpToString("\"");
		}
		
		scanner.setScanLocation(position);
		
		if (!scanner.isAtEnd()) {
			//skip menu tables
			scanner.scanUpToString("</TABLE>");
			scanner.scanUpToString("<TABLE");
			String attachTable = "";
		    String headerHTML = MAILITEM_HTML_HEADER;
		    headerHTML += "<div id=\"header\"><ul>";
			int tablePosition = scanner.scanLocation();
		    scanner.scanUpToString("<td class=\"boldStyle\">");
		    
		    while (!scanner.isAtEnd()) {
		    	scanner.scanString("<td class=\"boldStyle\">");
		    	// scanUpToString can return null when no "</td>" follows, and replace is called
		    	// straight on its result, so each boldStyle cell needs a closing tag.
		    	String headerLabel = scanner.scanUpToString("</td>").replace("&nbsp;","").trim();
		    	scanner.scanUpToString("<td ");
		    	scanner.scanPastString(">");
		    	String href = scanner.scanUpToString("</td>");
				attachTable = attachTable + String.format("<li><div>%s</div>%s</li>", headerLabel, href == null ? "" : href.replace("&nbsp;","").trim());
				tablePosition = scanner.scanLocation();
				scanner.scanUpToString("<td class=\"boldStyle\">");
		    }
		    scanner.setScanLocation(tablePosition);
		    
		    // The attachment section starts at the first columnHeading marker. Each pass reads the
		    // next valign=top cell as one attachment row.
		    scanner.scanUpToString("class=\"columnHeading\"");
		    while (!scanner.isAtEnd()) {
		    	scanner.scanPastString("<td valign=\"top\">");
		    	String headerLabel = ATTACHMENT_ICON;
		    	String href;
		    	// Lowercase "<a href=" is 8 characters long, like the older layout's tag, so the
		    	// same step back of 8 brings the tag's opening into the captured text.
		    	if (scanner.scanString("<a href=")) {
					scanner.setScanLocation(scanner.scanLocation() - 8);
					temp = scanner.scanUpToString("<img src=\"");
					scanner.scanPastString("itm_mail.gif");
					scanner.scanPastString(">");
					String linkText = "iconattach.png\" border=0 align=\"ABSMIDDLE\" hspace=\"5\">";
					linkText += scanner.scanUpToString("</a>");
					temp = temp.replace("href=\"", "href=\"" + APP_SCHEME);
				    href = String.format("%s<IMG src=\"file:///android_asset/%s</A>", temp, linkText);
				    headerLabel = "";
				} else {
					 temp = scanner.scanUpToString("</td>");
					 // A missing closing cell gives an empty string, so the indexOf and substring
					 // steps below still work on a row without text.
					 if (temp == null)
						 temp = "";
					 String fileName = "";
					 int nameEndIndex = temp.indexOf("&nbsp;");
					 if (nameEndIndex != -1) {
						fileName = temp.substring(0, nameEndIndex);
						try {
							fileName = URLEncoder.encode(fileName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							GPLog.d(TAG, e.getMessage());
						}
					  }
					  href = temp;
					  scanner.scanPastString("<a href=\"");
					  temp = scanner.scanUpToString("\"");
					  
					  if (temp == null) {
						//for some reason either did not have a link or could not read link
						href = "";
					  } else {
					  	if (temp.contains("Attachment.Save")) {
						  //only a save is present -- no batch or html viewer
						  href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, fileName, getString(R.string.open_document_link));
					   	} else {
						 	//have both a View batch as well as the URL for save
						 	scanner.scanPastString("<a href=\"");
						  	String saveUrl = scanner.scanUpToString("\"");
						  	// Line breaks inside the save URL would break the generated link, so
						  	// they are removed. The older parser does not do this.
						  	if (saveUrl != null)
						  		saveUrl = saveUrl.replace("\n","");
						  
						  	String type;
						  	int typeStart = fileName.lastIndexOf(".");
						  	if (typeStart != -1)
						  		type = fileName.substring(typeStart).toLowerCase();
						  	else 
							  	type = "";
						  	if (type.endsWith(".pdf")) {
							 	href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));

						  	} else if (type.endsWith(".jpg") || type.endsWith(".png") || type.endsWith(".gif")) {
							  href = String.format("%s <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A> <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, fileName, getString(R.string.view_document_link), APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));
						  	}
						  	else 
							  href = String.format("%s <A href=\"%s%s\" style=\"color:#c82727\">[%s]</A> <A href=\"%s%s&GPName=%s\" style=\"color:#c82727\">[%s]</A>", href, APP_SCHEME, temp, getString(R.string.view_document_link), APP_SCHEME, saveUrl, fileName, getString(R.string.open_document_link));
					  	}
					  }
				}
				// The final pass finds no further row and reaches the end of the page. It adds no
				// entry and does not move tablePosition, so the scanner later goes back to the end
				// of the last real row.
				if (!scanner.isAtEnd()) {
					attachTable = attachTable + String.format("<li><div>%s</div>%s</li>", headerLabel, href != null ? href : "");
					tablePosition = scanner.scanLocation();
					scanner.scanUpToString("class=\"columnHeading\"");
				}
		    }
			
		    scanner.setScanLocation(tablePosition);
		    attachTable = headerHTML + attachTable + "</ul></div>";
			// The newer layout puts the attachment table inside the header table, so two closing
			// tables have to be passed before the body starts.
			scanner.scanPastString("</table>");
			scanner.scanPastString("</table>");
			scanner.scanString("</TD>");
			scanner.scanString("</TR>");
			scanner.scanString("</TABLE>");
			
			//if we have iframe do an extra fetch
			String body = "";
			if (scanner.scanString("<iframe")) {
				scanner.scanPastString("src=\"");
				String url = scanner.scanUpToString("\"");
				if (url != null) {
					URI gwURI = null;
					try {
						gwURI = new URI(gwURL);
					} catch (URISyntaxException e) {
			    			GPLog.d (TAG, e.getLocalizedMessage());
		    		}
					if (gwURI != null) {
						url = url.replace(gwURI.getPath(), gwURL);
					} else {
						url =  url.replace("/gw/webacc", gwURL);
					    url =  url.replace("/servlet/webacc", gwURL);
					    url =  url.replace("/webaccess/webacc", gwURL);
					    url =  url.replace("/gw-cma/webacc", gwURL);
			        }
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    		String gwVersion = prefs.getString("GWVersion", "8");
		    		if (gwVersion.startsWith("12") || gwVersion.startsWith("14") || gwVersion.startsWith("18")) {
		    			url = url.replace("action=Attachment.View", "action=Attachment.View&Item.displayExternalImages=3");
		    		}
					
		    		url = url.replace(" ", "+");
		    		url = url.replace("\n", "");  //strip line breaks from the iframe src value
		    		GPLog.d(TAG, "iframe url " + url);
					String iframeHTML = NetworkUtilities.doHttpGet(this, url);
					body = "<div>" + (iframeHTML != null ? EmbeddedImageProcessor.processHtmlForImages(this, iframeHTML, url, "mailitem") : "") + "</div>";
				}
				
				body = attachTable + body + MAILITEM_HTML_FOOTER;
			}
			else {
				body = attachTable + "<p id=\"bodytext\">";
				scanner.scanUpToString("<table");
				scanner.scanPastString("<td>");
				if (!scanner.isAtEnd()) {
					temp = scanner.scanUpToString("</BODY>");
					if (temp != null) {
						// Everything up to the last </td> is kept. If there is none, or it sits at
						// index 0, nothing is added and the paragraph stays empty.
						int cellEnd = temp.lastIndexOf("</td>");
						if(cellEnd > 0) {
		    				temp = temp.substring(0, cellEnd);
		    				body += temp;
		    			}
					}
				}
				body += "</p>";
				body += MAILITEM_HTML_FOOTER;
			}
			mailItem.body = body;
		}
    }
    
    /**
     * Downloads url into a single foo.html inside the attachment folder and returns the file's
     * path. It returns null when the folder is missing or the file was not created, for example
     * after a non-200 status. Error toasts are posted through runOnUiThread, so the method can run
     * on a worker thread.
     */
    private String saveLocalHtml(String url) {
    	String openUrl = null;
    	File savePath = getAttachmentSavePath();
    	if (savePath != null) {
	    	if (savePath != null && savePath.exists()) {
	    		File[] files = savePath.listFiles();
	    		if (files != null) {
	    			// getAttachmentSavePath has already emptied the folder. This pass removes
	    			// whatever is left and logs each file it fails to delete.
	    			for (File f : files) {
	    				GPLog.d(TAG, String.format(Locale.getDefault(), "delete temp file: %s", f.getAbsolutePath()));
	    				if (!f.delete())
	    					GPLog.d(TAG, String.format(Locale.getDefault(), "failed to delete: %s", f.getAbsolutePath()));
	    			}
	    		}
	    	}
	        File file = new File(savePath, "foo.html");
	        
	    	DefaultHttpClient client = NetworkUtilities.getHttpClient();
	    	HttpGet get = new HttpGet();
			try {
				get.setURI(new URI(url));
			} catch (URISyntaxException e) {	
				e.printStackTrace();
			}
			
			HttpResponse response = null;
            int httpResult = 0;
            try {
			    response = client.execute(get);
            } catch (SocketException e) {
			    GPLog.e(TAG, "java.net.SocketException: The operation timed out");
			    runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				        Toast.makeText(MailitemView.this, getString(R.string.operation_timed_out), Toast.LENGTH_LONG).show();
				    }
			    });
			    
            } catch (Exception e) {
            	// Any failure other than a socket timeout is recorded as status 406. It then takes
            	// the same non-200 path as a bad server reply and shows up in the toast.
            	httpResult = 406;
            	GPLog.d(TAG, e.getMessage());
            }
            if (response != null)
            	httpResult = response.getStatusLine().getStatusCode();

            GPLog.d(TAG, String.format(Locale.getDefault(), "readItem HttpResponse: %d", httpResult));
			if (httpResult != HttpStatus.SC_OK) {
				// The response body is consumed so that the connection can be used again. Failures
				// there are ignored.
				try { NetworkUtilities.consumeResponse(response); } catch (IOException e) { }
				final int errorStatusCode = httpResult;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    String messageText = String.format(Locale.getDefault(), "Bad HttpResponse: %d", errorStatusCode);
					    Toast.makeText(MailitemView.this, messageText, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				try {
					FileOutputStream fout = new FileOutputStream(file);
			    	HttpEntity entity = response.getEntity();
					if (entity != null) {
						long contentLength = entity.getContentLength();
						InputStream in = entity.getContent();
						// The body is copied in 2048-byte chunks until read returns -1.
						// contentLength is only logged and may be -1 when the server sends no
						// length.
						byte[] buf = new byte[2048];
						int count = 0;
						int totalDownloadSize = 0;
						while((count = in.read(buf)) != -1){
							fout.write(buf, 0, count);
							totalDownloadSize += count;
							GPLog.d(TAG, String.format(Locale.getDefault(), "downloaded: %d %d", totalDownloadSize, contentLength));
						}
						in.close();
					}
					fout.close();
					GPLog.d(TAG, "downloaded file");
		    	}
				catch (IOException e) {
			    }
			}
			
			for (File f : savePath.listFiles()) {
				GPLog.d(TAG, String.format(Locale.getDefault(), "temp file: %s", f.getAbsolutePath()));
			}
			
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				openUrl = uri.getPath();
			}	
    	}
		return openUrl;
    }
    
    /**
     * Runs on a worker thread after readItem. It posts an Item.Read with merge=itemopts for the
     * same drn, and the reply decides the reply/forward strings and which actions mailItem allows.
     */
    private void readItemOptions(Activity act) {
    	if (this.gwContext != null) {
    		GPLog.d(TAG, "readItemOptions");
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("action", "Item.Read"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
    		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Url.Folder.type", "Folder.UNIVERSAL"));
    		params.add(new BasicNameValuePair("merge", "itemopts"));
    		String responseResult = NetworkUtilities.doHttpPost(act, params);
    		if (responseResult != null) {
    			processReadItemOptionsResult(responseResult, act);
    		}
    	}
    }
    
    private void processReadItemOptionsResult(String responseResult, Activity act) {
    	
    	NSScanner scanner = new NSScanner(responseResult);
    	
    	// The values from this page replace the reply strings that readItem found. Each one is the
    	// text after its marker up to the next double quote, and a missing marker leaves the field
    	// null.
    	scanner.scanUpToString("Url.Item.Reply=1");
		mailItem.replyString = scanner.scanUpToString("\"");
		scanner.scanUpToString("Url.Item.Reply=1");
		mailItem.replyAllString = scanner.scanUpToString("\"");
		scanner.scanUpToString("action=Compose.Action");
		mailItem.forwardString = scanner.scanUpToString("\""); 

		// Each flag is true only if the options page contains the matching link parameter. The
		// wrappers such as doTrashItem and doAcceptItem check these flags before they start a
		// request.
		mailItem.canAccept = responseResult.contains("&Url.Item.Accept=");
		mailItem.canDecline = responseResult.contains("&Url.Item.Decline=");
		mailItem.canProperties = responseResult.contains("&Item.Properties=");
		mailItem.canComplete = responseResult.contains("&Url.Item.Complete=");
		mailItem.canMove = responseResult.contains("&Url.Item.Moved=");
		mailItem.canDelete = responseResult.contains("&Item.Delete=");
		mailItem.canPurge = responseResult.contains("&Item.Purge=");
		mailItem.canUndelete = responseResult.contains("&Item.Undelete=");
		mailItem.canResend = responseResult.contains("&action=Item.Resend");
		mailItem.canReadLater = responseResult.contains("&Item.ReadLater=");
		// invalidateOptionsMenu has to run on the UI thread and makes Android call
		// onPrepareOptionsMenu again.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MailitemView.this.invalidateOptionsMenu();
			}
		});
    }

    //***** menu **************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown. The MENU_ ids are therefore handled in
		// onOptionsItemSelected only when an item with that id is delivered.
		return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and false is returned, so every rebuild caused by
    	// invalidateOptionsMenu ends with no menu shown.
    	menu.clear();
    	GPLog.d(TAG, "onPrepareOptionsMenu");
    	return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forward, Compose and Move are consumed here with no further action. Unknown ids go to
		// the superclass.
		switch (item.getItemId()) {
		case MENU_Reply_ID:
   			openReplyView();
			return true;
		case MENU_ReplyAll_ID:
   			openReplyAllView();
			return true;
		case MENU_Forward_ID:
		case MENU_Compose_ID:
		case MENU_Move_ID:
			return true;
		case MENU_Delete_ID:
			// Delete sends the item to trash when that is allowed and otherwise purges it. When
			// neither flag is set, nothing happens and no toast appears.
			if (mailItem.canDelete)
				this.doTrashItem();
			else if (mailItem.canPurge)
				this.doPurgeItem();
			return true;
		case MENU_Accept_ID:
			this.doAcceptItem();
			return true;
		case MENU_Decline_ID:
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailitemView.this);
	        String gwVersion = prefs.getString("GWVersion", "8");
        	// For versions 12, 14 and 18, a decline is sent only when one of the address or reply
        	// strings is set. Otherwise the item is trashed through trashItemTask, which skips the
        	// canDelete check in doTrashItem.
        	if (gwVersion.startsWith("12") || gwVersion.startsWith("14") || gwVersion.startsWith("18")) {
        		if (mailItem.toString != null || mailItem.ccString != null ||	mailItem.bccString != null 
        				|| mailItem.replyString != null || mailItem.replyAllString != null) {
        			this.doDeclineItem();
        		} else {
	        		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
					trashItemTask trashTask = new trashItemTask(); 
		            trashTask.execute(this);
        		}
        	} else {
        		this.doDeclineItem();
        	}
			return true;
		}
		case MENU_Properties_ID:
			if (mailItem.canProperties) {
				this.showDialog(DIALOG_LOADING_KEY);
				viewPropertiesTask propertiesTask = new viewPropertiesTask(); 
			    propertiesTask.execute(this);
			} else {
				// Hiding the item keeps it from being offered again. The toast explains why
				// nothing opened.
				item.setVisible(false);
				Toast.makeText(this, getString(R.string.menu_action_no_properties), Toast.LENGTH_LONG).show();
			}
			return true;
		case MENU_Complete_ID:
			this.doCompleteItem();
			return true;
		case MENU_ReadLater_ID:
			this.showDialog(DIALOG_LOADING_KEY);
			readLaterTask readTask = new readLaterTask(); 
		    readTask.execute(this);
			return true;
		case MENU_Undelete_ID:
			this.showDialog(DIALOG_SENDINGREQUEST_KEY);
			unDeleteTask undeleteTask = new unDeleteTask(); 
            undeleteTask.execute(this);
			return true;
		case MENU_Next_ID:
			onNextButtonClick();
			return true;
		case MENU_Prev_ID:
			onPreviousButtonClick();
			return true;
		// The up arrow returns RESULT_OK with the intent that started this view, so any extras it
		// carried go back to the caller.
		case android.R.id.home:
		{
			GPLog.d(TAG, "actionbar home pressed");
			setResult(Activity.RESULT_OK, getIntent());
        	finish();
        	return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
    
    private void openReplyAllView() {
		try {

			String parameters = mailItem.replyAllString;
			if (parameters != null) {
				int strtIndex = parameters.indexOf("Url.Item.Reply.to=");
				if (strtIndex > -1) {
					strtIndex = strtIndex + 18;
					int endIndex = parameters.indexOf("&", strtIndex);
					String to = parameters.substring(strtIndex, endIndex);
					to = to.replace("%2e", ".");
					to = to.replace("%2c", ",");
					to = to.replace("+", " ");
					to = to.replace("&#39;", "'");
					to = to.replace("%40", "@");
					to = to.replace("%5f", "_");
					to = to.replace("&#34;", "\"");
					to = to.replace("%2d", "-");
					to = to.replace("%3a", ":");
				}
				
				strtIndex = parameters.indexOf("Url.Item.Reply.cc=");
				if (strtIndex > -1) {
					strtIndex = strtIndex + 18;
					int endIndex = parameters.indexOf("&", strtIndex);
					String to = parameters.substring(strtIndex, endIndex);
					to = to.replace("%2e", ".");
					to = to.replace("%2c", ",");
					to = to.replace("+", " ");
					to = to.replace("&#39;", "'");
					to = to.replace("%40", "@");
					to = to.replace("%5f", "_");
					to = to.replace("&#34;", "\"");
					to = to.replace("%2d", "-");
					to = to.replace("%3a", ":");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GPLog.e(TAG, "Exception processing data", e);	
			Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		
		}
    }
    
    /**
     * Does the same for replyString, reading only the Url.Item.Reply.to value.
     */
    private void openReplyView() {
    	try {

			String parameters = mailItem.replyString;
			if (parameters != null) {
				int strtIndex = parameters.indexOf("Url.Item.Reply.to=");
				if (strtIndex > -1) {
					strtIndex = strtIndex + 18;
					int endIndex = parameters.indexOf("&", strtIndex);
					String to = parameters.substring(strtIndex, endIndex);
					to = to.replace("%2e", ".");
					to = to.replace("%2c", ",");
					to = to.replace("+", " ");
					to = to.replace("&#39;", "'");
					to = to.replace("%40", "@");
					to = to.replace("%5f", "_");
					to = to.replace("&#34;", "\"");
					to = to.replace("%2d", "-");
					to = to.replace("%3a", ":");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GPLog.e(TAG, "Exception processing data", e);	
			Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GPLog.d (TAG, "onActivityResult");
		// The result intent carries a FolderObject under "folderObject". Its folderId is handed to
		// moveItemTask next to this activity, and moveItemTask reads both values back by position.
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Object o = extras.get("folderObject");
				if (o != null) {
					this.showDialog(DIALOG_LOADING_KEY);
					FolderObject folder = (FolderObject)extras.get("folderObject"); 
	            	moveItemTask moveTask = new moveItemTask(); 
	            	moveTask.execute(this, folder.folderId);
				}						
			}
		}
    }
    
    /**
     * At the first item this returns without doing anything. Otherwise it moves back by one and
     * reads that drn into a fresh mailItem.
     */
    private void onPreviousButtonClick() {
    	if (this.drnList != null) {
			if (this.drnList.size() > 0) {
				
				if (this.position > 0)
					this.position -= 1;
				else return;
				
				// clearView blanks the old body while the next item loads.
				this.webView.clearView();
	    		this.mailItem = new MailListItem();
	    		this.mailItem.body = "";
	    		this.mailItem.drn = drnList.get(this.position);				
				
				MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	            readItemTask readTask = new readItemTask();
	        	readTask.execute(this);
			}
    	}
    }
    
    private void onNextButtonClick() {
    	if (this.drnList != null) {
			// Moves on only when a later entry exists. For example, with 3 ids and position 2, the
			// test is 3 > 3, which is false, so nothing happens.
			if (this.drnList.size() > this.position + 1) {
				
				this.position += 1;
				this.webView.clearView();
				
	    		this.mailItem = new MailListItem();
	    		this.mailItem.body = "";
	    		this.mailItem.drn = drnList.get(this.position);				
				
				MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	            readItemTask readTask = new readItemTask();
	        	readTask.execute(this);
			}
    	}
    }
    
    /**
     * Reloads the current item. It uses drnList when there is one and otherwise the "drn" extra.
     * The intent must carry extras even when the view was restored from saved state.
     */
    public void onRefreshButtonClick(View v) {
    	Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
        	this.mailItem = new MailListItem();
        	this.mailItem.drn = this.drnList != null ? drnList.get(this.position) : extras.getString("drn");
        	this.mailItem.body = "";
        	webView = (WebView) this.findViewById(R.id.webView);
        	webView.clearView();
        	MailitemView.this.showDialog(DIALOG_LOADING_KEY);
            readItemTask readTask = new readItemTask();
        	readTask.execute(this);
        }
    }
    
    public void onReplyButtonClick(View v) {
    	openReplyView();
    }
    
    public void onReplyAllClick(View v) {
    	openReplyAllView();
    }
    
    /**
     * Runs on the UI thread after an action that takes the item out of the list. It removes the
     * current id and then loads the item that moved into the same index, or the one before it. For
     * example, with [a,b,c] and position 1, b is removed and a is loaded at index 0. With position
     * 0 and [b,c] left, b is loaded. An emptied list closes the view with RefreshMailList set.
     */
    private void moveOffItem(Activity act) {
		
    	if (this.drnList != null) {
			drnList.remove(this.position);
			
			if (this.position == 0) {
				if (this.drnList.size() == 0) {
					Intent intent =  act.getIntent();
					intent.putExtra("RefreshMailList", "true");
					act.setResult(Activity.RESULT_OK, act.getIntent());
					act.finish();
					return;
				}
				this.mailItem = new MailListItem();
	    		this.mailItem.body = "";
	    		this.mailItem.drn = drnList.get(this.position);
	    		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	            readItemTask readTask = new readItemTask();
	        	readTask.execute(this);
				
			}
			else {
				this.position -= 1;
				
	    		this.mailItem = new MailListItem();
	    		this.mailItem.body = "";
	    		this.mailItem.drn = drnList.get(this.position);
	    		try {
	    			MailitemView.this.showDialog(DIALOG_LOADING_KEY);
	    		} catch (WindowManager.BadTokenException b) {
	    			GPLog.d(TAG, "Unable to show loading dialog.");
	    		}
	            readItemTask readTask = new readItemTask();
	        	readTask.execute(this);
	        	
			}
		}
		else {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
    }
    
    /**
     * The button ignores a tap when the item cannot be deleted, while the menu path through
     * doTrashItem shows a toast instead.
     */
    public void onTrashButtonClick(View v) {
    	if (mailItem.canDelete)
    		this.doTrashItem();
    }
    
    /**
     * This UI-thread wrapper checks the capability flag, shows the loading dialog and starts the
     * task. The Activity overload below does the network part in the background.
     */
    private void doTrashItem() {
    	if (mailItem.canDelete) {
	    	this.showDialog(DIALOG_LOADING_KEY);
			trashItemTask trashTask = new trashItemTask(); 
	        trashTask.execute(this);
    	} else {
    		Toast.makeText(this, getString(R.string.menu_action_no_delete), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Posts Item.Delete for the current drn. The response is not read. trashItemTask then calls
     * moveOffItem whether or not the server accepted the request.
     */
    private void doTrashItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
     		params.add(new BasicNameValuePair("Item.Delete", ""));
     		params.add(new BasicNameValuePair("Item.UpdateList", ""));
     		params.add(new BasicNameValuePair("merge", "msglist"));
     		NetworkUtilities.doHttpPost(act, params);
    	}
    }
    
    private void doAcceptItem() {
    	if (mailItem.canAccept) {
	    	this.showDialog(DIALOG_LOADING_KEY);
			acceptItemTask acceptTask = new acceptItemTask(); 
            acceptTask.execute(this);
    	} else {
    		Toast.makeText(this, getString(R.string.menu_action_no_accept), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void doAcceptItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
     		params.add(new BasicNameValuePair("Item.Accept", ""));
     		params.add(new BasicNameValuePair("Item.UpdateList", ""));
     		params.add(new BasicNameValuePair("merge", "msglist"));
     		NetworkUtilities.doHttpPost(act, params);
    	}
    }
    
    private void doDeclineItem() {
    	if (mailItem.canDecline) {
    		this.showDialog(DIALOG_LOADING_KEY);
			declineItemTask declineTask = new declineItemTask(); 
            declineTask.execute(this);
    	} else {
    		Toast.makeText(this, getString(R.string.menu_action_no_decline), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Unlike the other actions, decline also sends Item.Read and sends no Item.UpdateList.
     */
    private void doDeclineItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("action", "Item.Action"));
    		params.add(new BasicNameValuePair("Item.Read", ""));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
    		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Item.Decline", ""));
    		params.add(new BasicNameValuePair("merge", "msglist"));
    		NetworkUtilities.doHttpPost(act, params);
    	}
    }

	private void doCompleteItem() {
		if (mailItem.canComplete) {
			this.showDialog(DIALOG_LOADING_KEY);
			completeItemTask completeTask = new completeItemTask();
			completeTask.execute(this);
		} else {
			Toast.makeText(this, getString(R.string.menu_action_no_complete), Toast.LENGTH_LONG).show();
		}
	}
	
	private void doCompleteItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("Item.Complete", "Complete"));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Item.UpdateList", ""));
     		params.add(new BasicNameValuePair("merge", "msglist"));
     		NetworkUtilities.doHttpPost(act, params);
    	}
	}
    
    private void doPurgeItem() {
    	if (mailItem.canPurge) {
	    	this.showDialog(DIALOG_LOADING_KEY);
			purgeItemTask purgeTask = new purgeItemTask(); 
	        purgeTask.execute(this);
    	} else {
    		Toast.makeText(this, getString(R.string.menu_action_no_purge), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void doPurgeItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
     		params.add(new BasicNameValuePair("Item.Purge", ""));
     		params.add(new BasicNameValuePair("Item.UpdateList", ""));
     		params.add(new BasicNameValuePair("merge", "msglist"));
     		NetworkUtilities.doHttpPost(act, params);
    	}
    }
    
    /**
     * The target folder is sent as Folder.id. moveItemTask calls this only when the folder id it
     * receives is a String.
     */
    private void doMoveItem(String fldrId, Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
    		params.add(new BasicNameValuePair("Item.Move", ""));
    		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("Folder.id", fldrId));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
     		params.add(new BasicNameValuePair("merge", "msglist"));
    		params.add(new BasicNameValuePair("Item.UpdateList", ""));
    		NetworkUtilities.doHttpPost(act, params);
    	}
    }
    
    /**
     * readLaterTask only dismisses the dialog afterwards. The item stays in drnList and on screen.
     */
    private void doReadLaterItem(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
     		params.add(new BasicNameValuePair("action", "Item.Action"));
     		params.add(new BasicNameValuePair("User.context", this.gwContext));
     		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Item.ReadLater", ""));
    		params.add(new BasicNameValuePair("merge", "msglist"));
    		params.add(new BasicNameValuePair("Item.UpdateList", ""));
    		NetworkUtilities.doHttpPost(act, params);
    	}
    }
    
    /**
     * Fetches the item's properties page and makes it inert. Every "<IMG" is renamed so that no
     * images load, and every span from "<A" to the first following "</A>" is cut out. For example,
     * "x<A href=y>z</A>w" becomes "xw". The loop stops when no pair is left or a "</A>" comes
     * before the next "<A".
     */
    private String getPropertiesPage(Activity act) {
    	if (this.gwContext != null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("User.interface", "simple"));
     		params.add(new BasicNameValuePair("User.context", this.gwContext));
    		params.add(new BasicNameValuePair("action", "Item.Action"));
    		params.add(new BasicNameValuePair("Item.Properties", ""));
    		params.add(new BasicNameValuePair("Item.drn", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Item.Enclosure.id", this.mailItem.drn));
    		params.add(new BasicNameValuePair("Url.Item.isOutbound", ""));
    		params.add(new BasicNameValuePair("merge", "msgprops"));
    		params.add(new BasicNameValuePair("Url.Folder.type", "Folder.UNIVERSAL"));
    		String responseResult = NetworkUtilities.doHttpPost(act, params);
    		if (responseResult != null) {
    			responseResult = responseResult.replace("<IMG", "<xIMG");
    			int linkIndexStart = responseResult.indexOf("<A");
    			int linkIndexEnd = responseResult.indexOf("</A>");
    			while (linkIndexStart > -1 && linkIndexEnd > -1 && linkIndexStart < linkIndexEnd) {
    				String start = responseResult.substring(0, linkIndexStart);
    				String end = responseResult.substring(linkIndexEnd + 4);
    				responseResult = start + end;
    				linkIndexStart = responseResult.indexOf("<A");
        			linkIndexEnd = responseResult.indexOf("</A>");
    			}
    			return  responseResult;
    		}
    	}
    	return null;
    }
    
    /**
     * Finds the file extension in the URL and looks up its MIME type. When the platform map has no
     * entry, URLConnection's name-based guess is tried, and then "dwg" gets a fixed type. null
     * tells the caller to start the viewer without a type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
        	type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        	
        	if (type == null)
        		type = URLConnection.guessContentTypeFromName(url);
        	
        	if (type == null && url.endsWith("dwg"))
        		type = "application/acad";
        }
        return type;
    }
    
    /**
     * Returns Downloads/<package name> on external storage and creates it if needed. It deletes
     * every file already there, so each call throws away the previous download. The result of
     * mkdir is not checked, and the path is returned either way.
     */
    private File getAttachmentSavePath() {
    	File path = null;
    	
    	String packageName = this.getApplicationContext().getPackageName();
    	
    	path = new File(Environment.getExternalStorageDirectory(), 
    	        Environment.DIRECTORY_DOWNLOADS);
    	
    	path = new File(path, packageName);
        if(!path.exists()) {
            path.mkdir();
        }
        File[] files = path.listFiles();
        if (files != null) {
	        for (File f : files) {
	        	f.delete();
	        }
        }
    
    	return path;
    }
    
    /**
     * Takes (sender, url) as its parameters and reads only params[1]. It downloads the attachment
     * into the save folder, shows a cycling progress bar and then opens the file in an outside
     * viewer with ACTION_VIEW.
     */
    private class downloadAttachmentTask extends AsyncTask<Object, Integer, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			String url = (String) params[1];
			try {
				// Without storage permission it asks for it and stops. The download does not
				// continue by itself after the permission is granted.
				if (!PermissionManager.areStoragePermissionsAllowed(MailitemView.this.getApplicationContext())) {
					GPLog.d(TAG, "no read write permission");
					PermissionManager.requestStoragePermissions(MailitemView.this);
					return null;
				}
				File savePath = MailitemView.this.getAttachmentSavePath();
				if (savePath != null) {
					String fileName = extractFileName(url);
					File file = new File(savePath, fileName);
					
					DefaultHttpClient client = NetworkUtilities.getHttpClient();
					HttpGet get = new HttpGet();
					get.setURI(new URI(url));
					
					HttpResponse response = null;
					int httpResult = 0;
					try {
						response = client.execute(get);
					} catch (SocketException e) {
						GPLog.e(TAG, "java.net.SocketException: The operation timed out");
						MailitemView.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.operation_timed_out), Toast.LENGTH_LONG).show();
							}
						});
					} catch (Exception e) {
						httpResult = 406;
						GPLog.d(TAG, e.getMessage());
					}
					if (response != null)
						httpResult = response.getStatusLine().getStatusCode();
					
					GPLog.d(TAG, String.format(Locale.getDefault(), "readItem HttpResponse: %d", httpResult));
					if (httpResult != HttpStatus.SC_OK) {
						NetworkUtilities.consumeResponse(response);
						final int errorStatusCode = httpResult;
						MailitemView.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String messageText = String.format(Locale.getDefault(), "Bad HttpResponse: %d", errorStatusCode);
								Toast.makeText(MailitemView.this, messageText, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						FileOutputStream fout = new FileOutputStream(file);
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							long contentLength = entity.getContentLength();
							InputStream in = entity.getContent();
							byte[] buf = new byte[2048];
							int count = 0;
							int totalDownloadSize = 0;
							while((count = in.read(buf)) != -1){
								fout.write(buf, 0, count);
								totalDownloadSize += count;
								// onProgressUpdate is called straight on the UI thread for every
								// 2048-byte chunk, not through publishProgress. A value of 1
								// advances the bar.
								MailitemView.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										downloadAttachmentTask.this.onProgressUpdate(1);
									}
								});
								GPLog.d(TAG, String.format(Locale.getDefault(), "downloaded: %d %d", totalDownloadSize, contentLength));
							}
							in.close();
						}
						fout.close();
						MailitemView.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A value of 0 tells onProgressUpdate to dismiss the progress and
								// loading dialogs once the file is written.
								downloadAttachmentTask.this.onProgressUpdate(0);
							}
						});
						GPLog.d(TAG, "downloaded file");
					}
					
					File[] files = savePath.listFiles();
					for (File f : files) {
						GPLog.d(TAG, String.format("temp file: %s", f.getAbsolutePath()));
					}
					
					if (file.exists()) {
						//open the downloaded file in an outside viewer
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The viewer receives a file Uri. When no app handles the type, a toast is
						// shown instead.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri uri = Uri.fromFile(file);
						String mimeType = MailitemView.this.getMimeType(url);
						if (mimeType == null)
							intent.setData(uri);
						else
							intent.setDataAndType(uri, mimeType);
						try {
							MailitemView.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							GPLog.d(TAG, "open fail");
							MailitemView.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.error_no_application_installed), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			} catch (final MalformedURLException e) {
				e.printStackTrace();
				GPLog.e(TAG, "Exception fetching data", e);
				MailitemView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				GPLog.e(TAG, "Exception fetching data", e);
				MailitemView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			} catch (final IOException e) {
				e.printStackTrace();
				GPLog.e(TAG, "Exception fetching data", e);
				MailitemView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			} catch (final Exception e) {
				e.printStackTrace();
				GPLog.e(TAG, "Exception fetching data", e);
				MailitemView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// With 0, both dialogs are dismissed and the field is cleared. With any other value,
			// the progress dialog is shown if it is not already set. onCreateDialog or
			// onPrepareDialog fills the field only when that posted runnable runs, so the first
			// chunks may not move the bar.
			if (values[0].intValue() == 0) {
				try {
					GPLog.d(TAG, "********** clearing dialog");
					if (attachmentDownloadProgressDialog != null)
						attachmentDownloadProgressDialog.dismiss();
					MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
					attachmentDownloadProgressDialog = null;
				} catch (IllegalArgumentException e) {
					GPLog.d(TAG, "Unable to dismiss Loading dialog.");
				} catch (Exception e) {
					GPLog.d(TAG, "Unable to dismiss Loading dialog.");
				}
			} else if (attachmentDownloadProgressDialog == null) {
				MailitemView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MailitemView.this.showDialog(DIALOG_PROGRESS_KEY);
						} catch (WindowManager.BadTokenException e) {
							GPLog.d(TAG, "Unable to show progress dialog.");
						}
					}
				});
			}
			// The bar wraps back to zero when it reaches its maximum. For example, with the
			// default maximum of 100, a progress of 99 becomes 100, which is reset to 0.
			if (attachmentDownloadProgressDialog != null) {
				//the bar cycles since the total size is not tracked
				int progress = attachmentDownloadProgressDialog.getProgress() + 1;
				if (progress >= attachmentDownloadProgressDialog.getMax())
					progress = 0;
				attachmentDownloadProgressDialog.setProgress(progress);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				GPLog.d(TAG, "********** clearing dialog");
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
				attachmentDownloadProgressDialog = null;
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			} catch (Exception e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
		}
		
		/**
		 * Everything after "&GPName=" is taken as the name, so parameters that follow it become
		 * part of it. For example, "...&GPName=a%2Fb%2Freport.pdf" decodes to "a/b/report.pdf" and
		 * is reduced to "report.pdf". A missing, empty, "." or ".." name becomes "attachment.txt".
		 */
		private String extractFileName(String url) throws UnsupportedEncodingException {
			String fileName;
			int nameIndex = url.indexOf("&GPName=");
			if (nameIndex != -1) {
				nameIndex += 8;
				fileName = URLDecoder.decode(url.substring(nameIndex), "UTF-8");
				GPLog.d(TAG, "found name: " + fileName);
				//keep only the last path segment so the file stays in the save folder
				fileName = new File(fileName).getName();
				if (fileName.length() == 0 || fileName.equals("..") || fileName.equals("."))
					fileName = "attachment.txt";
			} else {
				fileName = "attachment.txt";
			}
			return fileName;
		}
	}
    
    /**
     * Reads the item page and then its options page in one worker thread. The order matters,
     * because readItemOptions replaces the reply strings that readItem set. The loading dialog is
     * not dismissed here; loading the body into the WebView triggers
     * BodyWebViewClient.onPageFinished, which does that.
     */
    private class readItemTask extends AsyncTask<Activity, String, Void> {

		@Override
		protected Void doInBackground(Activity... params) {
			MailitemView.this.readItem(params[0]);
			MailitemView.this.readItemOptions(params[0]);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
		
		@Override
		protected void onPostExecute(Void result) {
			MailitemView.this.webView = (WebView) MailitemView.this.findViewById( R.id.webView);
			MailitemView.this.webView.loadDataWithBaseURL("", MailitemView.this.mailItem.body, "text/html", "UTF-8", "about:blank");
		}
	}
	
	/**
	 * After a child item is read, delete, purge, properties, move, resend and read-later are
	 * switched off for it. readItemOptions is never called, so accept, decline and complete stay
	 * false.
	 */
	private class readChildItemTask extends AsyncTask<Activity, String, Void> {

		@Override
		protected Void doInBackground(Activity... params) {
			MailitemView.this.readChildItem(params[0]);
			MailitemView.this.mailItem.canDelete = false;
			MailitemView.this.mailItem.canPurge = false;
			MailitemView.this.mailItem.canProperties = false;
			MailitemView.this.mailItem.canMove = false;
			MailitemView.this.mailItem.canResend = false;
			MailitemView.this.mailItem.canReadLater = false;
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
		
		@Override
		protected void onPostExecute(Void result) {
			MailitemView.this.webView = (WebView) MailitemView.this.findViewById( R.id.webView);
			MailitemView.this.webView.loadDataWithBaseURL("", MailitemView.this.mailItem.body, "text/html", "UTF-8", "about:blank");
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
		}
	}
	
	/**
	 * params[0] is the activity and params[1] is the folder id. The activity is returned so that
	 * onPostExecute can pass it to moveOffItem on the UI thread.
	 */
	private class moveItemTask extends AsyncTask<Object, String, Activity> {

		@Override
		protected Activity doInBackground(Object... params) {
			if (params[1] instanceof String) {
				MailitemView.this.doMoveItem((String)params[1], (Activity)params[0]);
			}
			if (params[0] instanceof Activity)
				return (Activity) params[0];
			else 
				return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
		
		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
	private class purgeItemTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doPurgeItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
	private class completeItemTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doCompleteItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
	private class declineItemTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doDeclineItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}

	private class acceptItemTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doAcceptItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
	private class trashItemTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doTrashItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
	private class readLaterTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			MailitemView.this.doReadLaterItem(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Activity act) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
		}
	}
	
	private class unDeleteTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {
			
			// This task reads the context straight from preferences instead of the gwContext
			// field. It uses a GET request, while the other actions use POST.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailitemView.this);
	        String gwContext = prefs.getString("GWContext", null);
	        if (gwContext != null) {
	    		List<NameValuePair> undeleteParams = new ArrayList<NameValuePair>();
	    		undeleteParams.add(new BasicNameValuePair("User.interface", "simple"));
	    		undeleteParams.add(new BasicNameValuePair("User.context", gwContext));
	    		undeleteParams.add(new BasicNameValuePair("action", "Item.Action"));
	    		undeleteParams.add(new BasicNameValuePair("Item.drn", mailItem.drn));
	    		undeleteParams.add(new BasicNameValuePair("Item.Undelete", ""));
	     		undeleteParams.add(new BasicNameValuePair("Item.UpdateList", ""));
	    		undeleteParams.add(new BasicNameValuePair("merge", "msglist"));
	    		
	    		NetworkUtilities.doHttpGet(params[0], undeleteParams, true);
	        }
			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
		
		@Override
		protected void onPostExecute(Activity act) {
			try {
				// Undelete shows the sending-request dialog rather than the loading one, so that
				// dialog id is the one dismissed here.
				MailitemView.this.dismissDialog(DIALOG_SENDINGREQUEST_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
			MailitemView.this.moveOffItem(act);
		}
	}
	
    /**
     * Routes every link tapped in the body. Server links go to AttachmentViewer, to
     * downloadAttachmentTask or to a child MailitemView, and any other link goes to an outside
     * app. It also shows and dismisses the loading dialog around page loads and decides what
     * happens on SSL errors.
     */
    private class BodyWebViewClient extends WebViewClient {
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		GPLog.d(TAG, "shouldOverrideUrlLoading " + url);
    		
    		// The body is loaded with the base "about:blank", so a relative link such as
    		// "/gw/webacc?x" arrives as "about:/gw/webacc?x". Dropping the 6 characters of
    		// "about:" gives back the path.
    		if (url.startsWith("about:/")) {
    			url = url.substring(6);
    		}
    		
    		String modifiedUrl = null;
    		if (url.startsWith(APP_SCHEME)) {
    			modifiedUrl = url.substring(APP_SCHEME.length());
    		} else {
    			modifiedUrl = url;
    		}
    		
    		// links can arrive with some characters still percent-encoded
    		// (e.g. Attachment%2e00), decode those back
            modifiedUrl = modifiedUrl.replace("%5f", "_")
                             .replace("%2d", "-")
                             .replace("%2e", ".")
                             .replace("%40", "@")
                             .replace("%3a", ":")
                             ;
            
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // gwURL is read again from preferences and written back to the field, so a change made
            // elsewhere reaches both the path test and the attachment URL built below.
            gwURL = prefs.getString("gwURL", "");
            URI gwURI = null;
            
            try {
    			gwURI = new URI(gwURL);
    		} catch (URISyntaxException e) {
    			GPLog.d (TAG, e.getLocalizedMessage());
    		}
            String path = null;
            if (gwURI != null) {
            	path = gwURI.getPath();
            }
            if (path == null) {
            	path = "/gw/webacc";
            }
            String gwCon = prefs.getString("GWContext", "");
            
            // A link that carries an older User.context gets the current one. The 13 skipped
            // characters are "User.context=". For example, "User.context=old&a=1" with the context
            // "new" becomes "User.context=new&a=1". A value at the very end, with no "&" after it,
            // is left alone.
            if (gwCon.length() > 0) {
            	if (!modifiedUrl.contains(gwCon)) {
            		int strtIndex = modifiedUrl.indexOf("User.context=");
            		if (strtIndex != -1) {
            			int endIndex = modifiedUrl.indexOf("&", strtIndex+13);
            			if (endIndex != -1) {
            				modifiedUrl = modifiedUrl.substring(0, strtIndex) + "User.context=" + gwCon + modifiedUrl.substring(endIndex);
            				GPLog.d(TAG, "updated gw context");
            			}
            		}
            	}
            }
            
        	// Only links that start with the server path are handled inside the app. Everything
        	// else, including mailto and web links, is passed to ACTION_VIEW.
        	if (modifiedUrl.startsWith(path)) {
        		//open attachment or child item
        		String uri = modifiedUrl.replace("\n", "");
        		GPLog.d(TAG, "open attachment: " + uri);
        		if (uri.contains("action=Attachment.View")) {
        			Intent viewerIntent = new Intent(MailitemView.this, AttachmentViewer.class);
    				viewerIntent.putExtra("attachmentUrl", uri);
    				MailitemView.this.startActivityForResult(viewerIntent, 0);
        		} else if (uri.contains("action=Attachment.Save")) {
        			// The scheme and host are kept by cutting the path off the end of gwURL. For
        			// example, gwURL "<base>/gw/webacc" with path "/gw/webacc" gives "<base>", and
        			// the link path is added to it. Spaces are then percent-encoded.
        			String attachmentUrl = gwURL.substring(0, gwURL.length()-path.length()) + uri;
    				attachmentUrl = attachmentUrl.replace(" ",  "%20");
    				GPLog.d(TAG, attachmentUrl);
    				new downloadAttachmentTask().execute(this, attachmentUrl );
        		} else if (uri.contains("Item.ReadChild")) {
        			// The User.context pair is dropped from the child link's query, and the new
        			// view adds the current one back. For example,
        			// "Item.drn=5&User.context=c&action=Item.ReadChild" becomes
        			// "Item.drn=5&action=Item.ReadChild". User.context must not be the first
        			// parameter, or substring receives -1 and throws.
        			int resourceIndex = uri.indexOf("?") ;
        			uri = uri.substring(resourceIndex+1, uri.length());
        			int userContextIndex = uri.indexOf("User.context=");
        			String userContext = uri.substring(0, userContextIndex-1);
        			int ampIndex = uri.indexOf("&",userContextIndex);
        			String actionType = uri.substring(ampIndex, uri.length());
        			String pageVal = (userContext + actionType);
                    
        			Intent mailItemViewIntent = new Intent(MailitemView.this, MailitemView.class);
        			mailItemViewIntent.putExtra("childURL", pageVal);
        			MailitemView.this.startActivityForResult(mailItemViewIntent, 0);
        		}
        	} else {
        		//open outside viewer
        		Uri openUri = Uri.parse(modifiedUrl);
	            Intent intent = new Intent();
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            intent.setData(openUri);
	           
	            try {
		            MailitemView.this.startActivity(intent);
	        	} catch (ActivityNotFoundException e) {
	        		Toast.makeText(MailitemView.this, MailitemView.this.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	        	}
	        }
        	// Returning true stops the WebView from loading any tapped link itself, so the body
        	// page is never replaced.
        	return true;
        }
    	
    	@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        	GPLog.d(TAG, "onReceivedSslError");
        	
        	// proceed if the certificate validates against the trust manager and names the host
        	// (the pinned certificate was accepted as it is), otherwise cancel the load
        	try {
        		X509TrustManager tm = new CompositeX509TrustManager(false);
        		Bundle bundle = SslCertificate.saveState(error.getCertificate());
        		byte bytes[] = bundle.getByteArray("x509-certificate");
        		X509Certificate cert = null;
        		if (bytes == null) {
        			cert = null;
                } else {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(bytes));
                }
        		tm.checkServerTrusted(new X509Certificate[]{cert}, "ECDH_RSA");
        		if (error.hasError(SslError.SSL_IDMISMATCH) && !CertificateManager.getInstance().matchesPinnedCertificate(cert)) {
        			throw new CertificateException("certificate does not match " + error.getUrl());
        		}
        		GPLog.d(TAG, "Certificate from " + error.getUrl() + " is trusted.");
        		handler.proceed();
        	} catch (Exception e) {
        		GPLog.d(TAG, "Unable to validate certificate using built-in trust manager");
        		
        		handler.cancel();
        	}
	    }
        
        /**
         * Builds a dialog that lets the user decide. Yes calls handler.proceed and No calls
         * handler.cancel, and cancelling the dialog in other ways calls neither.
         */
        private void promptSslErrorProceed(final SslErrorHandler handler) {
        	String message = MailitemView.this.getString(R.string.CertificateErrorConfirmNoData);
        	TextView messageText = new TextView(MailitemView.this);
        	messageText.setPadding(20, 5, 20, 5);
        	messageText.setText(message);
            AlertDialog dialog = new AlertDialog.Builder(MailitemView.this, AlertDialog.THEME_HOLO_LIGHT)
	            .setTitle(R.string.CertificateErrorTitle)
	            .setCancelable(true)
	            .setView(messageText)
	            .setPositiveButton(R.string.button_yes,
	                new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handler.proceed();
		                }
	                })
	            .setNegativeButton(R.string.button_no,
	            	new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	handler.cancel();
		                }
		            }).create();
	        if (dialog != null) {
	        	dialog.show();
	        }
        }
    	
        /**
         * Every load, including loadDataWithBaseURL from readItemTask, shows the loading dialog.
         * Because it is a managed dialog, showing it again while it is open creates no second one.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon ) {
        	GPLog.d(TAG, "****onPageStarted***** " + url);
        	
        	try {
        		MailitemView.this.showDialog(DIALOG_LOADING_KEY);
        	} catch (Exception e) {
        		GPLog.d(TAG, "Exception thrown trying to showDialog for a MailitemView WebView loading");
        	}
        }
        
        @Override
        public void onPageFinished(WebView view, String url ) {
        	GPLog.d(TAG, "****onPageFinished***** " + url);
        	
        	try {
        		// The dialog may already be gone, for example after a dismissal in a task's
        		// onPostExecute. The IllegalArgumentException that follows is only logged.
        		MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
        	} catch (IllegalArgumentException e) {
        		GPLog.d(TAG, "Unable to dismiss Loading dialog.");
        	}
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Errors during loading close the dialog too, so a failed load does not leave the
        	// spinner running.
        	GPLog.d(TAG, "****onReceivedError***** " + failingUrl + "  " + description);
        	try {
        		MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
        	} catch (IllegalArgumentException e) {
        		GPLog.d(TAG, "Unable to dismiss Loading dialog.");
        	}
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	GPLog.d(TAG, "****onLoadResource***** " + url);
        }
    }
    
	/**
	 * Fetches the cleaned properties page in the background through getPropertiesPage and
	 * dismisses the loading dialog when it finishes.
	 */
	private class viewPropertiesTask extends AsyncTask<Activity, String, String> {

		@Override
		protected String doInBackground(Activity... params) {
			return MailitemView.this.getPropertiesPage(params[0]);
		}
		
		@Override
		protected void onPostExecute(String responseResult) {
			try {
				MailitemView.this.dismissDialog(DIALOG_LOADING_KEY);
			} catch (IllegalArgumentException e) {
				GPLog.d(TAG, "Unable to dismiss Loading dialog.");
			}
		}
	}
}
