/*
 * Obtains a session context token for the web access server stored under the gwURL setting, logs
 * in with it, records the server version, pushes the device time zone and sends a usage ping, and
 * later logs out. getGWContext fetches the login page, follows redirects by hand and handles
 * identity-provider, form, meta-refresh and proxy pages until it finds a User.context value.
 * doLogin then posts the stored credentials with that token, and its about-page reply feeds
 * processAboutpageResults, which may in turn call doTimeZoneUpdate. All methods share state
 * through the default SharedPreferences keys gwURL, username, newPassword, GWContext, GWVersion,
 * namLogoutURL and templateErrorVersion.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Exactly one of parentActivity and parentService is set by the constructors. With an activity,
 * failures show toasts and URL changes open a dialog. With a service the same paths stay silent.
 * Toasts, dialogs and the analytics task are always posted through runOnUiThread, so the network
 * methods can run on a worker thread.
 */
public class GetContext {
	private static final String TAG = "GetContext";
	
	/**
	 * Becomes true only when a token was obtained after a proxy or identity-provider login: either
	 * from a merge=msglist link or after the credential POST in getGWContext. It is never reset to
	 * false inside this class.
	 */
	protected Boolean proxyAuthenticated = false;
	
	// define parent activity as a class variable so we can make toast notifications inside utility functions
	private Activity parentActivity;
	/**
	 * A non-null service marks background mode. In that mode getGWContext neither clears nor
	 * stores GWContext, and promptToUpdateURLtoRedirect shows nothing.
	 */
	private Service parentService;
	
	
	/**
	 * UI mode. Every toast and dialog in this class needs this activity.
	 */
	protected GetContext( Activity anActivity ) {
		parentActivity = anActivity;
		parentService = null;
	}
	
	// for notification service
	protected GetContext( Service aService ) {
		// Background mode. With no activity every toast, dialog and analytics ping is skipped, and
		// detectLanguage falls back to its default.
		parentActivity = null;
		parentService = aService;
	}


	/**
	 * appends the gwww login paramaters to the login url provided in the app settings
	 * 
	 * @param url -- the GroupWise WebAccess login url
	 * @return url with login parameters appended
	 */
	private String attachGWWALoginParams( String url ) {
		// Stays null for a null url, so callers get null back rather than a url with parameters on
		// nothing.
		String retValue = null;
		if (url != null) {
			String newURL = url;
			// Any existing query is dropped so the login parameters are not appended twice. For
			// example, "…/gw/webacc?x=1" becomes "…/gw/webacc?User.interface=simple&User.lang=en"
			// when the language is en.
			if ( newURL.contains("?") ) newURL = newURL.substring(0, newURL.indexOf("?"));
			retValue = String.format("%s?User.interface=simple&User.lang=%s", newURL, detectLanguage() );	
		}
		return retValue;
	}
	
	
	/**
	 * detects a NAM idp redirect link on the login url and extracts the final destination url
	 * from the generated url's "&target=" value.  Then it changes the app's stored url to this
	 * final value.
	 * 
	 * @param gwURL -- the login url the user provided 
	 * @return retValue the final destination url
	 */
	private String namNidpTest ( String gwURL ) {
		// A url without the nidp sso path, or without a &target= value, is returned unchanged and
		// nothing is stored.
		String retValue = gwURL;
		if ( gwURL.contains("nidp/idff/sso?") ) {
			
			// Asks SubString for the value after "&target=" up to the next "&". That value is the
			// url-encoded final destination carried by the identity-provider link.
			String target = SubString.getSubString(gwURL, 0, "&target=", "&" );
			
			if ( target != null ) {
				// If decoding fails, the still-encoded value is kept and processing continues with
				// it.
				try {  target = URLDecoder.decode(target, "UTF-8");  }
				catch (UnsupportedEncodingException e) {
					GPLog.d( TAG, e.getLocalizedMessage());
				}
				// The destination's own query is stripped so attachGWWALoginParams can add fresh
				// login parameters later.
				if (target.contains("?")) target = target.substring(0, target.indexOf("?"));
				
				// The stored setting is overwritten without asking the user. In background mode
				// the service's application context supplies the preferences.
				SharedPreferences prefsMgr = PreferenceManager.getDefaultSharedPreferences(parentActivity != null ? parentActivity : parentService.getApplicationContext());
				SharedPreferences.Editor editor = prefsMgr.edit();
				editor.putString("gwURL",target);
				// A synchronous commit here means the later getString("gwURL") reads in
				// getGWContext already see the rewritten destination.
				editor.commit();
				
				retValue = target;
			}			
		}
		return retValue;
	}


	/** 
	 * script to return to us a context token in exchange for a login url 
	 * 
	 * @return the context token, or null if none could be obtained
	 */
	protected String getGWContext() {
		String 				retValue = null;
		String 				responseBody;
		DefaultHttpClient	client;
    	SharedPreferences 	prefsMgr;
    	
    	// get shared preferences to work from, based on UI vs BG service
    	if ( parentActivity != null ) prefsMgr = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    	else if ( parentService != null ) 	prefsMgr = PreferenceManager.getDefaultSharedPreferences( this.parentService.getApplicationContext() );
    	else return null;
    		
    	// get url from settings
    	String gwURL = prefsMgr.getString("gwURL", null);
    	// Without a configured url, nothing is requested and the stored GWContext is left
    	// untouched.
    	if (gwURL == null) return null;
    	
    	// detect nam idp site
    	gwURL = namNidpTest(gwURL);
    	
    	// This one editor is shared by the early clear below and by the final store or remove at
    	// the end of the method.
    	SharedPreferences.Editor resetEditor = prefsMgr.edit();

		// only the UI clears the stored context before requesting a new one
		if ( parentService == null ) {
			// The old token is cleared before the attempt, so a failure that returns early never
			// leaves a stale token behind for the UI.
			resetEditor.remove("GWContext");
        	resetEditor.commit();
		}

    	try {
    		// fetch http client
			if ( parentService == null ) client = NetworkUtilities.getHttpClient();
			else client = NetworkUtilities.getNotifyServiceHttpClient();
			
			// Cookies are cleared so any earlier session or proxy cookies cannot influence this
			// login sequence.
			client.getCookieStore().clear();
			
    		if (client != null) {	
    			
    			// The first request always goes to the base login url plus the simple-interface
    			// and language parameters.
    			String getContextURL = attachGWWALoginParams(gwURL);
    				
    			HttpGet request = new HttpGet();
    			request.setURI(new URI( getContextURL ));
    			
    			// The client's own handler is kept so it can be put back once manual redirect
    			// handling ends.
    			RedirectHandler defaultRedirectHandler = client.getRedirectHandler();
    			// The replacement handler never follows redirects, so a 301 or 302 and its
    			// Location header reach the loop below, where each target can be inspected.
    			client.setRedirectHandler(getCustomRedirectHandler() );
    			
    			GPLog.d( TAG, "requesting context from URL: " + getContextURL );
				
    			// submit the request
    			HttpResponse response = null;
    			// On an IOException, response stays null. The method then skips all parsing and
    			// ends by returning null.
    			try {  response = client.execute(request); }
				catch (IOException e1) {
					
					String reason = e1.getMessage();
					if ( reason != null ) {
						GPLog.d( TAG, reason );
						// The exception message is first offered to CertificateManager with the
						// url. A toast shows the raw message only when that call returns false and
						// an activity exists.
						if ( CertificateManager.getInstance().handleCertificateException( parentActivity, reason, gwURL ) == false) { 					
							if ( parentActivity != null )
							{							
					    		parentActivity.runOnUiThread(new Runnable() {
					    			public void run() {
					    				Toast.makeText( parentActivity, reason, Toast.LENGTH_LONG).show();
					    			}
								});
							}
						}
					}
				}
    			
    			// if there was a response take a look at it
    			if ( response != null ) {
		    		// The status code is read once here and updated after each retry or redirect.
		    		// All later branches use it.
		    		int statusCode = response.getStatusLine().getStatusCode();
		    		GPLog.d( TAG, String.format(Locale.getDefault(),"GetContext HttpResponse: %d", statusCode ) );
		    		
		    		// A 401 gets exactly one retry. The retry adds a preemptive Basic
		    		// authorization header built from the stored username and the decrypted
		    		// newPassword.
		    		if (statusCode == 401) { 
		    			try {
		    				String prefsUsername = prefsMgr.getString("username", "");
		    				String prefsPassword = SimpleCrypto.newDecrypt(prefsMgr.getString("newPassword", ""));
		    				request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(prefsUsername, prefsPassword), "UTF-8", false));
		    				// The first response is consumed before the same request object is
		    				// sent again.
		    				NetworkUtilities.consumeResponse(response);
		    				
		    				GPLog.d( TAG, "401 timeout, reauthenticating" );
		        			response = client.execute(request);
		    			} catch (Exception e) { 
		    				e.printStackTrace(); 
		    				GPLog.d( TAG, e.getMessage() );
		    				// Any failure during the retry clears response. The redirect check
		    				// below is then skipped, and statusCode keeps 401, which leads to the
		    				// error toast.
		    				response = null;
		    			} 
		    			
		    			if ( response != null ) {
		    				statusCode = response.getStatusLine().getStatusCode();
		    				GPLog.d( TAG, String.format("401 reauthenticate - HttpResponse: %d", statusCode ) );
		    			}
		    		}
		    		
		    		// check response headers for a redirect
		    		Header locationHeader = null;
		    		// If several Location headers are present, the last one is used.
		    		if ( response != null ) locationHeader = response.getLastHeader("Location");
		    		if ( locationHeader != null ) GPLog.d( TAG, "Found redirect URL: " + locationHeader.getValue() );

		    		// if we have a header and the status code is 302 or 301, we need to follow the redirect(s)
		    		int redirectHopCount = 0;
    				// Only 301 and 302 are followed here. Other 3xx codes go straight to the
    				// status check after the loop.
    				while ( locationHeader != null && (statusCode == 302 || statusCode == 301)) {  
    					// The post-increment allows hop counts 0 to 3. At most four redirects are
    					// followed, and the fifth attempt breaks out with the last response still
    					// in hand.
    					if (redirectHopCount++ > 3) break;
    					String redirectURL = locationHeader.getValue();
    										
    					// For both host markers, the client's default redirect handler comes back.
    					// For the second marker nothing else happens: the same gwURL is requested
    					// again below, and the client itself follows any further redirects.
    					if ( redirectURL.contains("ICSLogin") || 
    						 redirectURL.contains("cablevision.com")  ) {
    						
    						client.setRedirectHandler(defaultRedirectHandler);
    						
    						// ICS sites
    						if ( redirectURL.contains("ICSLogin") ) {
    							if ( parentActivity != null ) {
        				    		parentActivity.runOnUiThread(new Runnable() {
        				    			public void run() {
        				    				Toast.makeText( parentActivity, 
        				    						String.format(parentActivity.getString( R.string.not_supported_message ), "iChain"), Toast.LENGTH_LONG).show();
        				    			}
        							});
        				    	}
    							return null;
    						} 
    					} else if ( redirectURL.contains("nidp/idff/sso") || redirectURL.contains("nesp/app/plogin")) {
    						// Identity-provider and plogin redirects are followed by making them
    						// the working url for this attempt. They are not stored in the
    						// settings.
    						gwURL = redirectURL;
    					} else {
    						// ask the user whether the stored url should be updated to the redirect target
    						if (redirectURL.contains("?")) redirectURL = redirectURL.substring(0, redirectURL.indexOf("?"));
    						// Any other redirect target is offered to the user, without its query,
    						// as a replacement for the stored url. The attempt ends with null, so
    						// the user has to retry after accepting.
    						promptToUpdateURLtoRedirect( prefsMgr.getString("gwURL", ""), redirectURL);
    						
    						return null;
    					}
    					
    					// the URL might not contain the GWWA params yet!
    					if (gwURL.contains("?") == false) gwURL = attachGWWALoginParams(gwURL);
    					
    					request.setURI(new URI( gwURL ));
    					GPLog.d( TAG, "requesting redirect: " + gwURL );
    					// The previous response is consumed before the same request object is
    					// reused for the next hop.
    					NetworkUtilities.consumeResponse(response);
		    			response = client.execute(request);

		    			statusCode = response.getStatusLine().getStatusCode();
			    		GPLog.d( TAG, String.format("GetContext HttpResponse: %d", statusCode ));
			    		
			    		// The new Location header decides, together with the new status, whether
			    		// the loop runs again.
			    		locationHeader = response.getLastHeader("Location");
			    		if ( locationHeader != null ) GPLog.d( TAG, "Redirect URL: " + locationHeader.getValue() );
		    		} 

		    		// From here on the client follows redirects itself. This matters for the
		    		// identity-provider POST and GET further down.
		    		client.setRedirectHandler(defaultRedirectHandler);
		    		
		    		
		    		// Only 200 and 500 responses go on to body parsing. Any other final status
		    		// shows the numeric code to the user and returns null.
		    		if ( statusCode != 200 && statusCode != 500 ) {
		    			NetworkUtilities.consumeResponse(response);
		    			final int errorStatusCode = statusCode;
		    			if ( parentActivity != null ) {
		    	    		parentActivity.runOnUiThread(new Runnable() {
		    	    			public void run() {
		    	    				Toast.makeText( parentActivity, 
		    	    						String.format(parentActivity.getString( R.string.url_connection_error ), errorStatusCode), Toast.LENGTH_LONG).show();
		    	    			}
		    				});
		    	    	}
			    		return null;
			    	}
			    	
			    	// The body is read once. Every detection branch below tests this same text
			    	// until the identity-provider branch replaces it.
			    	responseBody = EntityUtils.toString(response.getEntity());
	        		// The token is normally the value of the hidden User.context form field on the
	        		// login page.
	        		retValue = SubString.getSubString(responseBody, 0, "name=\"User.context\" value=\"", "\"");
	        		GPLog.d( TAG, String.format("Context: %s", retValue != null ? "found" : "null" ));
	        		
	        		// the context may only be present inside a merge=msglist link
		    		if (retValue == null && responseBody.contains("merge=msglist")) { 
		    			
		    			// If the body already links to merge=msglist, the session was set up by a
		    			// proxy in front of the server. The token is then read from the
		    			// User.context= query value up to the next "&".
		    			retValue = SubString.getSubString(responseBody, 0, "User.context=", "&");
		    			if ( retValue != null ) {
		    				// A proxy-authenticated session skips doLogin. The version lookup and
		    				// the usage ping that doLogin would trigger therefore happen here
		    				// instead.
		    				proxyAuthenticated = true;
		    				getVersionInfo( retValue );
		    				sendAnalyticsPing();
		    			}
		    		} 
		    		
		    		// try redirecting to form action
		    		if ( 	retValue == null && 
		    				responseBody != null && 
		    				responseBody.contains("<!-- ========== GroupWise WebAccess Form ========== -->" ) &&
		    				responseBody.contains("<!-- START GROUPWISE WEBACCESS -->" )  ) {
		    				
		    			String redirectURL;
		    				
		    			String serverName;
		    			// The server base is the working url minus its trailing slash and last
		    			// path segment. For "…/gw/webacc/" this gives "…/gw", and the form's
		    			// ACTION path is appended to that.
		    			if (gwURL.endsWith("/")) serverName = gwURL.substring(0, gwURL.length()-1);
		    			else serverName = gwURL;
		    			
		    			serverName = serverName.substring(0, serverName.lastIndexOf("/"));
		    			redirectURL = serverName + SubString.getSubString(responseBody, 0, "ACTION=\"", "\"");
		    			// The query is dropped before the new url is offered, the same as for
		    			// header redirects.
		    			if (redirectURL.contains("?")) redirectURL = redirectURL.substring(0, redirectURL.indexOf("?"));
		    			
		    			// ask before changing the url that is stored in the app
		    			promptToUpdateURLtoRedirect( gwURL, redirectURL);
		    				
		    		}
		    		
		    		// try processing meta tag redirect
		    		if ( retValue == null && responseBody != null && responseBody.toLowerCase().contains("<meta http-equiv=\"refresh\"") ) {
		    			// The index comes from a lowercased copy, so "URL=" or "url=" is found in
		    			// any case.
		    			int urlIndex = responseBody.toLowerCase().indexOf("url=");
		    			String newGwURL = null;
		    			// Because the search was made on the lowercased text, the marker passed to
		    			// SubString is the four characters at that index in the original body.
		    			// This lets a mixed-case "URL=" still match. The value ends at the next
		    			// double quote.
		    			String metaRedirect = urlIndex < 0 ? null : SubString.getSubString( responseBody, urlIndex, responseBody.substring(urlIndex, urlIndex + 4), "\"");
		    			if ( metaRedirect != null && metaRedirect.contains("?")) metaRedirect = metaRedirect.substring(0, metaRedirect.indexOf("?"));
		    			if ( metaRedirect != null && metaRedirect.startsWith( "http" )) {
		    				// An absolute refresh target is only offered when its host matches the
		    				// current url's host. A different host is ignored.
		    				if ( NetworkUtilities.hostnameMatches(gwURL, metaRedirect))	newGwURL = metaRedirect;
		    			}
		    			if ( metaRedirect != null && metaRedirect.startsWith( "/" )) {
		    				String originalHost = new URL(gwURL).getHost();
		    				// A relative target keeps everything in gwURL up to and including the
		    				// host name and appends the path. For example, "…//h/old?x" with
		    				// "/new" gives "…//h/new".
		    				newGwURL = gwURL.substring(0, gwURL.indexOf(originalHost)) + originalHost + metaRedirect;
		    			}
		    			if ( newGwURL != null ) promptToUpdateURLtoRedirect( gwURL, newGwURL);
		    		}
		    		
		    		// try ICS
		    		if ( retValue == null && responseBody != null && (responseBody.contains("ICSLogin/auth-up") || responseBody.contains("iChain")  )) {
		    			if ( parentActivity != null ) {
		    	    		parentActivity.runOnUiThread(new Runnable() {
		    	    			public void run() {
		    	    				Toast.makeText( parentActivity, 
		    	    						String.format(Locale.getDefault(), parentActivity.getString( R.string.not_supported_message ), "iChain"), Toast.LENGTH_LONG).show();
		    	    			}
		    				});
		    	    	}
		    			return null;
		    		}
		    		
		    		// check for NAM -- this handles the IDP, not the SP site (IDP and SP are different servers)
		    		if ( 	retValue == null && 
		    				responseBody != null && 
		    				(responseBody.contains("nidp/jsp/content.jsp") || responseBody.contains("nidp/idff")) ) {
		    				
		    			// save the scheme and host from the url that returned the nidp content
		    			String iFrameURL;
		    			String hostURL = gwURL.contains("/nidp/idff") ? gwURL.substring(0, gwURL.indexOf("/nidp/idff"))
		    					: new URL(gwURL).getProtocol() + "://" + new URL(gwURL).getAuthority();
		    			
		    				// try to extract the sid and id values to build the iframe url from scratch as a fallback
		    				iFrameURL = SubString.getSubString(responseBody, 0, "<iframe ", ">");
		    				// The sid and id are taken from the iframe's src when an iframe
		    				// exists. Otherwise they come from the first "/nidp/idff" reference up
		    				// to its closing quote.
		    				if (iFrameURL != null) iFrameURL = SubString.getSubString(iFrameURL, 0, "src=\"", "\"" );
		    				else iFrameURL = SubString.getSubString(responseBody, 0, "/nidp/idff", "\"" );
		    				if (iFrameURL != null) {
		    					String namSid = SubString.getSubString(iFrameURL, 0, "sid=", "&" );
		    					String namId = SubString.getSubString(iFrameURL, 0, "&id=", "&" );
		    					// The id may be the first query parameter, so "?id=" is tried when
		    					// "&id=" is absent.
		    					if (namId == null) namId = SubString.getSubString(iFrameURL, 0, "?id=", "&" );
		    					
		    					// The sso url is rebuilt on the saved host from the extracted
		    					// values only. A missing sid or id is formatted as the text
		    					// "null".
		    					iFrameURL = String.format(Locale.getDefault(), "%s/nidp/idff/sso?sid=%s&id=%s", hostURL, namSid, namId);
		    				
		    					String prefsURL = prefsMgr.getString("gwURL", "");
		    	    			// After a successful credential POST, the identity provider is
		    	    			// asked to send the user to the stored url with the login
		    	    			// parameters added.
		    	    			prefsURL = attachGWWALoginParams(prefsURL);
		    	    			String prefsUsername = prefsMgr.getString("username", "");
		    					String prefsPassword = SimpleCrypto.newDecrypt( prefsMgr.getString("newPassword", "") );
		    					
		    	    			// The credentials go as form fields named as the identity
		    	    			// provider's login form expects. The password is the decrypted
		    	    			// newPassword.
		    	    			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		    	    			postParameters.add(new BasicNameValuePair("option", "credential"));
		    	    			postParameters.add(new BasicNameValuePair("Ecom_User_ID", prefsUsername));
		    	    			postParameters.add(new BasicNameValuePair("Ecom_Password", prefsPassword));
		    	    			postParameters.add(new BasicNameValuePair("target", prefsURL));
		    	    		
		    	    			HttpPost postRequest = new HttpPost();
		    	    			postRequest.setURI(new URI( iFrameURL ));
		    	    			GPLog.d( TAG, "nam login: " + iFrameURL );
		    	
		    	    			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
		    	    			postRequest.setEntity(formEntity);
		    	    			
		    	    			// The default redirect handler is back in place, so the client
		    	    			// follows the post-login redirects itself.
		    	    			response = client.execute(postRequest);
		    	    			
		    	    			int postStatusCode = response.getStatusLine().getStatusCode();
		    	    			GPLog.d( TAG, String.format(Locale.getDefault(), "HttpResponse: %d", postStatusCode ));
		    	    			
		    	    			responseBody = EntityUtils.toString(response.getEntity());
		    	    			
		    	    			// if this is a login page parse the error message and alert the user
		    	    			if (responseBody.contains("Ecom_User_ID")) {
		    	    				if ( parentActivity != null ) {
		    	    					String instructions = SubString.getSubString(responseBody, 0, "<div class=\"instructions\">", "</div>");
		    	    					if (instructions == null || instructions.length() == 0 ) instructions = parentActivity.getString( R.string.unable_to_login );
		    	    					String errorMessage = parentActivity.getString( R.string.nam_login_error ) + instructions;
		    	    					
		    	    					parentActivity.runOnUiThread(new Runnable() {
		    		    	    			public void run() {
		    		    	    				Toast.makeText( parentActivity, errorMessage, Toast.LENGTH_LONG).show();
		    		    	    			}
		    		    	    		});
		    	    				}
		    	    				return null;
		    	    			}
		    	    			
		    	    			// get logout link for later
		    	    			String logoutURL = SubString.getSubString(responseBody, 0, "value=\"http", "/nidp/idff/sso?");
		    	    			if ( logoutURL != null && logoutURL.length() > 0 ) {
		    	    				logoutURL = "http" + logoutURL + "/nidp/app/logout";
		    	    				SharedPreferences.Editor editor = prefsMgr.edit();
		    	    				editor.putString("namLogoutURL", logoutURL);
		    	    				editor.apply();
		    	    			}
		    	    			
		    	    			// now that we're logged in request the gwwa login page
		    	    			request.setURI(new URI( prefsURL ));
		    	    			GPLog.d( TAG, "request for gwwa login page: " + prefsURL );
		    	    			
		    	    			response = client.execute(request);
		    	    			
		    	    			statusCode = response.getStatusLine().getStatusCode();
		    		    		GPLog.d( TAG, String.format(Locale.getDefault(), "GWWA HttpResponse: %d", statusCode ));
		    	    			
		    	    			responseBody = EntityUtils.toString(response.getEntity());
		    			        retValue = SubString.getSubString(responseBody, 0, "name=\"User.context\" value=\"", "\"");
		    			        // After a proxy login, the page may expose the token only in a
		    			        // link, so the query form is tried as a fallback.
		    			        if (retValue == null) retValue = SubString.getSubString(responseBody, 0, "User.context=", "&");
		    			        GPLog.d( TAG, String.format(  "Context: %s", retValue != null ? "found" : "null" )); 
		    			        
		    			        // process about page to get version
		    			        if ( retValue != null ) {
		    			        	proxyAuthenticated = true;
		    		        		getVersionInfo( retValue );
		    		        		sendAnalyticsPing();
		    	    			}	
		    				}
		    		}
		    		
		    		// check for SiteMinder URL proxy login page
		    		if ( 	retValue == null && 
		    				responseBody != null && 
		    				(responseBody.contains("name=smagentname"))   ) {

		    			if ( parentActivity != null ) {
		    	    		parentActivity.runOnUiThread(new Runnable() {
		    	    			public void run() {
		    	    				Toast.makeText( parentActivity, 
		    	    						String.format(Locale.getDefault(), parentActivity.getString( R.string.not_supported_message ), "Netegrity SiteMinder proxy"), Toast.LENGTH_LONG).show();
		    	    			}
		    				});
		    	    	}
		    			return null;   			
		    		}
		    		
		    		// see if we were redirected to a login page and check for redirect url error
		    		if ( 	retValue == null && 
		    				parentActivity != null ) {
		    			
		    			// This last branch only runs in UI mode. It explains why no token was
		    			// found.
		    			boolean mismatchedURLRedirect = false;
		    			String settingURL = prefsMgr.getString("gwURL", null);
		    			// gwURL may differ from the stored setting after namNidpTest or an
		    			// identity-provider redirect. This check reports when the final page came
		    			// from another host.
		    			String responseURL = gwURL; 
		    			if ( responseURL.contains("?") ) responseURL = responseURL.substring(0, responseURL.indexOf("?") );
		    			// A malformed url leaves the flag false, so the user gets the generic
		    			// login-page-not-found message instead.
		    			try { mismatchedURLRedirect = !NetworkUtilities.hostnameMatches(settingURL, responseURL );
		    			} catch (MalformedURLException e1) { }
		    			final String url = responseURL;
		    			
		    			if ( mismatchedURLRedirect ) {
		    				
		    				final String redirectErrorMessage = parentActivity.getString(R.string.redirectURLErrorMessage) + " " + url;
		    				
		    				parentActivity.runOnUiThread(new Runnable() {
		    					public void run() {
		    						Toast.makeText( parentActivity, redirectErrorMessage, Toast.LENGTH_LONG).show();
		    					}
		    				});
		    			} else {
		    	    		parentActivity.runOnUiThread(new Runnable() {
		    	    			public void run() {
		    	    				Toast.makeText( parentActivity, parentActivity.getString(R.string.login_page_not_found), Toast.LENGTH_LONG).show();
		    	    			}
		    	    		});
		    			}
		    		} 		    		
    			}
    		}
    	} catch (UnknownHostException e) {
    		// Each catch only logs and, in UI mode, shows a matching message. retValue stays null,
    		// and execution continues to the store-or-remove step below.
    		GPLog.e( TAG, "UnknownHost Exception");
    		if ( parentActivity != null ) {
    			parentActivity.runOnUiThread(new Runnable() {
        			public void run() {
        				Toast.makeText( parentActivity, 
        						parentActivity.getString(R.string.unknown_host_exception), Toast.LENGTH_LONG).show();
        			}
        		});
    		}
    	} catch (IllegalArgumentException e) {
      		GPLog.e( TAG, "IllegalArgumentException");
      		if ( parentActivity != null ) {
      			parentActivity.runOnUiThread(new Runnable() {
          			public void run() {
          				Toast.makeText( parentActivity, 
          						parentActivity.getString(R.string.illegal_argument_exception), Toast.LENGTH_LONG).show();
          			}
          		});
      		}
      	} catch (SocketException e) {
      		// The logged text is fixed and does not depend on the exception's actual cause.
      		GPLog.e( TAG, "java.net.SocketException: The operation timed out");
      		if ( parentActivity != null ) {
      			parentActivity.runOnUiThread(new Runnable() {
          			public void run() {
          				Toast.makeText( parentActivity, 
          						parentActivity.getString(R.string.operation_timed_out), Toast.LENGTH_LONG).show();
          			}
          		});
      		}
    	} catch (SSLProtocolException e) {
      		GPLog.e( TAG, "javax.net.ssl.SSLProtocolException: " + e.getLocalizedMessage() );
      		e.printStackTrace();
      		if ( parentActivity != null ) {
      			parentActivity.runOnUiThread(new Runnable() {
          			public void run() {
          				Toast.makeText( parentActivity, 
          						parentActivity.getString(R.string.ssl_protocol_exception), Toast.LENGTH_LONG).show();
          			}
          		});
      		}    		
    	} catch (Exception e) {
      		// The catch-all also covers URI syntax errors and failures from the redirect loop and
      		// the identity-provider requests. In UI mode the toast adds the exception's message.
      		GPLog.e( TAG, "Exception fetching data", e);
      	    e.printStackTrace();
      	    if ( parentActivity != null ) {
      			parentActivity.runOnUiThread(new Runnable() {
          			public void run() {
          				Toast.makeText( parentActivity, 
          						parentActivity.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage() , Toast.LENGTH_LONG).show();
          			}
          		});
      		}
      	}
    	
    	// nothing really changes when called from a service
    	if ( parentService == null ) {
	    	// In UI mode, a found token replaces GWContext and a failure removes it. A service
	    	// caller only receives the return value.
	    	if (retValue == null) resetEditor.remove("GWContext");
	        else resetEditor.putString("GWContext", retValue);
    	}
    	// In background mode the editor has no pending changes, so this commit writes nothing new.
    	resetEditor.commit();
		
		return retValue;
	}	

	/**
	 * creates a modal dialog to notify the user of its redirected url, and prompts the user
	 * for approval to update the app's stored url (gwURL) to the new redirect url
	 * 
	 * @param currentURL -- current gwURL saved in app settings
	 * @param redirectURL -- the detected url the login page has been redirected to
	 */
	private void promptToUpdateURLtoRedirect(final String currentURL, final String redirectURL ) {
		// Background callers never see the dialog, so the stored url stays unchanged for them.
		if (parentService == null && parentActivity != null ) {
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// text view holding the dialog message
					TextView message = new TextView(parentActivity);
					message.setTextAppearance(parentActivity, R.style.Theme_AppCompat_Dialog);
					
					// pull a literal 20 pixel offset from the left and right of text otherwise it runs to the edge of the screen
					message.setPadding(20, 5, 20, 5);
					// The message body lists the prompt, the current url and the proposed url on
					// separate lines.
					message.setText(String.format(Locale.getDefault(),"%s\n%s: %s\n%s: %s",
												parentActivity.getString(R.string.update_url_dialog),
												parentActivity.getString(R.string.update_url_dialog_current), 
												currentURL,
												parentActivity.getString(R.string.update_url_dialog_new), 
												redirectURL
									));
					
					 // Yes overwrites gwURL with the proposed url and confirms with a toast. No
					 // and cancel leave the setting unchanged, and a later getGWContext then runs
					 // into the same redirect again.
					 AlertDialog dialog = new AlertDialog.Builder(parentActivity, AlertDialog.THEME_HOLO_LIGHT)
				        .setTitle(parentActivity.getString(R.string.update_url_dialog_title))
				        .setCancelable(true)
				        .setView(message)                               
				        .setPositiveButton(parentActivity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				                SharedPreferences prefsMgr = PreferenceManager.getDefaultSharedPreferences(parentActivity);
				                SharedPreferences.Editor editor = prefsMgr.edit();
				                editor.putString("gwURL",redirectURL);
				                editor.commit();
				                
				                Toast.makeText(parentActivity, parentActivity.getString(R.string.update_url_dialog_complete), Toast.LENGTH_LONG).show();
				            }
				        })
				        .setNegativeButton(parentActivity.getString(R.string.button_no), null)
				        .create();
		   
					 if ( dialog != null ) dialog.show();
				}		
			});
		}
	}
	
	/** 
	 * redirect handler that handles redirects by doing nothing
	 * @return -- returns RedirectHandler object with overridden methods
	 */
    private RedirectHandler getCustomRedirectHandler() {
        // Both methods refuse every redirect, so the client returns 3xx responses to getGWContext
        // unchanged.
        return new RedirectHandler() {
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                return null;
            }

            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        };
	}



	/**
	 * logs in to gwwa using its login script and context token
	 * 
	 * @param context -- the users context token
	 * @return -- whether or not the login was successful
	 */
	public boolean doLogin(String context, Context appContext ) {		
		GPLog.d( TAG, "doLogin");
		boolean retValue = false;
		SharedPreferences prefsMgr;
		
		// A null or empty token fails at once, without reading preferences or touching the
		// network.
		if (context == null) return false; 
		else if (context.length() <= 0) return false;
		
        // get password and username from settings
        if (parentActivity != null) prefsMgr 	= PreferenceManager.getDefaultSharedPreferences(parentActivity);
    	else if (parentService != null ) prefsMgr = PreferenceManager.getDefaultSharedPreferences(parentService.getApplicationContext());
    	else return false;
    	
    	String prefsUsername = prefsMgr.getString("username", "");
        // newPassword holds the current encrypted password. A null result from the decrypt step
        // triggers the migration check below.
        String prefsPassword = SimpleCrypto.newDecrypt(prefsMgr.getString("newPassword", null));
         
        // check to see if password has been set
        if ( prefsPassword == null ) {
        	
        	// try stored password
        	String oldPassword = SimpleCrypto.decrypt(prefsMgr.getString("password", null ));
    		 
    		// move password into new, reversible scheme
    		if ( oldPassword != null &&	oldPassword.length() > 0 ) {
        		// A password found under the legacy key is re-encrypted with newEncrypt under
        		// newPassword, and the legacy key is removed. Later logins then skip this step.
        		SharedPreferences.Editor editPrefs = prefsMgr.edit();
        		editPrefs.remove("password");
        		String cipherText = SimpleCrypto.newEncrypt(oldPassword);
        		editPrefs.putString("newPassword", cipherText);
        		editPrefs.commit();
        		prefsPassword = oldPassword;
        	} else {
        		// destroy remnants
        		SharedPreferences.Editor editPrefs = prefsMgr.edit();
        		// No usable password exists. The legacy key is still removed, and the empty
        		// password makes the check below return false.
        		editPrefs.remove("password");
        		editPrefs.commit();
        		// password was bad anyway
        		prefsPassword = "";
        		
        		// tell user no password has been saved
	        	if ( parentActivity != null ) {
		    		parentActivity.runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText( parentActivity, parentActivity.getString(R.string.password_not_set), Toast.LENGTH_LONG).show();
		    			}
		    		});
	        	}
        	}
        } 
         
		// Both the username and the password must be non-empty before any request is sent.
		if (prefsPassword.length() <= 0 || prefsUsername.length() <= 0) return false;

		// get timezone information (java timezone object doesn't give us everything we need to calculate dst)
    	List<NameValuePair> postParameters = createTimeZoneParams();
    	
    	// The login form carries the time zone fields first, then the credentials and token.
    	// merge=about makes the reply the about page, which processAboutpageResults then parses
    	// for the version.
    	postParameters.add(new BasicNameValuePair("User.interface", "simple"));
    	postParameters.add(new BasicNameValuePair("User.id", prefsUsername));
		postParameters.add(new BasicNameValuePair("User.password", prefsPassword ));
		postParameters.add(new BasicNameValuePair("User.context", context ));
		postParameters.add(new BasicNameValuePair("error", "login"));
		postParameters.add(new BasicNameValuePair("merge", "about"));
		postParameters.add(new BasicNameValuePair("action", "User.Login"));
		
		GPLog.d( TAG, "login request" );
		
		String responseBody = null;
		// The UI path passes the activity. The background path passes only the supplied
		// application context.
		if (parentActivity != null) responseBody = NetworkUtilities.doHttpPost(parentActivity, null, postParameters, false);
		else responseBody = NetworkUtilities.doHttpPost(null, appContext, postParameters, false);
		
		// Any non-null body counts as a successful login. Its content is not checked beyond the
		// version parsing.
		if (responseBody != null) {
			processAboutpageResults( responseBody, context );
			sendAnalyticsPing();			
			retValue = true;
		} else {
			// something went wrong so get rid of context 
			if ( parentService == null ) {
				// A failed login in UI mode discards the token, so the next attempt starts from
				// getGWContext.
				SharedPreferences.Editor editPrefs = prefsMgr.edit();
				editPrefs.remove("GWContext");
	    		editPrefs.commit();
			}
		}
	
		return retValue;
	}

	/**
     * Creates an List array for key value pairs of information 
     * about the timezone the user is in.
     * 
     * @return the timezone parameters
     */
	private List<NameValuePair> createTimeZoneParams() {
		// A failure part-way through returns whatever fields were already added, possibly none.
		// Callers still append their own fields and send the request.
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		
		TimeZone timezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance();
		try {
		      DateTimeZone jodaTimeZone = DateTimeZone.getDefault();
		      String dstStartDate;
		      String dstEndDate;
		      // Dates are printed with an unpadded month, for example 2 rather than 02 for
		      // February.
		      DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-M-dd");
		      // The offset for the current instant already includes daylight saving when it is in
		      // effect.
		      int gmtOffsetInMillis = jodaTimeZone.getOffset(calendar.getTimeInMillis());
		      // While daylight time is on, the previous transition is its start and the next one
		      // its end. Otherwise the next transition is the start and the one after it the end.
		      // For a zone without transitions, both dates print as the current date.
		      if (timezone.inDaylightTime(calendar.getTime())) {
		         dstStartDate = fmt.print(jodaTimeZone.previousTransition(calendar.getTimeInMillis()));
		         dstEndDate = fmt.print(jodaTimeZone.nextTransition(calendar.getTimeInMillis()));
		      } else {
		         long jDstDate = jodaTimeZone.nextTransition(calendar.getTimeInMillis());
		         dstStartDate = fmt.print(jDstDate);
		         dstEndDate = fmt.print(jodaTimeZone.nextTransition(jDstDate));
		      }
		      
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.HasDaylight", timezone.useDaylightTime()?"1":"0" ));
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.IsDaylight", timezone.inDaylightTime(calendar.getTime())?"1":"0" ));
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.dstEndDate", dstEndDate ));
		      // Millisecond offsets are sent as whole minutes. For example, -18000000 becomes
		      // -300.
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.gmtOffset", "" + (gmtOffsetInMillis / 60 / 1000) ));
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.dstStartDate", dstStartDate ));
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.offsetAvailable", "1" ));
		      
		      // Worked example for a zone five hours behind with a one-hour saving. During
		      // daylight time the offset is -240 minutes, so stdOffset becomes -300 and dstOffset
		      // stays -240. Outside daylight time the offset is -300, so dstOffset becomes -240. A
		      // zone without daylight time sends the same value for both.
		      int dstSavings = gmtOffsetInMillis;
		      int stdSavings = gmtOffsetInMillis;
		      if (timezone.useDaylightTime()) {
		         int timezoneDiff = timezone.getDSTSavings();
		         if (timezone.inDaylightTime(calendar.getTime())) {
		            stdSavings -= timezoneDiff;
		         } else {
		            dstSavings += timezoneDiff;
		           }
		      }
		      
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.dstOffset", "" + dstSavings / 60 / 1000 ));
		      postParameters.add(new BasicNameValuePair("Timezone.Workstation.stdOffset", "" + stdSavings / 60 / 1000 ));
		      
		} catch (Exception e) {
			e.printStackTrace();
			GPLog.e( TAG, "Exception calculating timezones", e);
		}
      
      return postParameters;
	}

	
	/**
     * Executes a webpage request to update the users timezone with the server.
     * 
     * @param context -- the users context token
     */
	private void doTimeZoneUpdate( String context) {
      // Without a token, no update is sent.
      if (context == null) return;
      
      // get timezone information (java timezone object doesn't give us everything we need to calculate dst)
  	  List<NameValuePair> postParameters = createTimeZoneParams();
      // The time zone fields plus the token and the Timezone.Update action form one GET.
      // merge=jerror selects the page the server returns. The reply is not examined.
      postParameters.add(new BasicNameValuePair("User.context", context ));
      postParameters.add(new BasicNameValuePair("action", "Timezone.Update" ));
      postParameters.add(new BasicNameValuePair("merge", "jerror" ));
      
      // In background mode the service's application context is passed along with the null
      // activity.
      if ( parentActivity != null ) NetworkUtilities.doHttpGet( parentActivity, postParameters, false);
      else if ( parentService != null ) NetworkUtilities.doHttpGet(parentActivity, this.parentService.getApplicationContext(), postParameters, false);
	}

	/**
	 * stores the gw version parsed from the about page and clears a stale template error flag
	 * 
	 * @param responseBody -- HTML contents of the about.jsp
	 * @param context -- the context token
	 * @return -- the gw version
	 */
	private String processAboutpageResults( String responseBody, String context) {
		
        // "Not Found" is stored whenever the body is missing, no version text is found, or the
        // text is implausibly long.
        String version = "Not Found";
        if (responseBody != null) {
        	
        	// SubString.getSubStringPrior works on a lowercased copy, so the servlet class name
        	// matches in any case. The version is read from the table cell text that ends there.
        	version = SubString.getSubStringPrior(responseBody.toLowerCase(), 0, "<td>", "webaccessservlet.class");
        	if ( version != null) {
        		// Worked example: the cell text "12.0.1 abc (" loses the trailing "(" and is
        		// trimmed to "12.0.1 abc". Cutting at the last space then leaves "12.0.1". A
        		// result longer than 50 characters is replaced by "Not Found".
        		version = version.replaceAll("\n", " ");
        		if ( version.endsWith("(")) version = version.substring(0, version.length()-1).trim();
        		// drop the trailing install date
        		int installDateFlag = version.lastIndexOf(" ");
        		if ( installDateFlag > -1 ) version = version.substring(0, installDateFlag);
        		// fail check
        		if ( version.length() > 50) version = "Not Found";
        	} else version = "Not Found";

        }
                
        // version update
        SharedPreferences prefsMgr;
        if( parentActivity != null ) prefsMgr = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        else if ( parentService != null ) prefsMgr = PreferenceManager.getDefaultSharedPreferences(this.parentService.getApplicationContext());
        else return null;
        
        SharedPreferences.Editor editPrefs = prefsMgr.edit();
        GPLog.d( TAG, String.format(Locale.getDefault(), "Version: %s", version ));
        editPrefs.putString("GWVersion", version);
        
        // see if notification template error has been previously detected and update as needed
        String prevVersion = prefsMgr.getString("templateErrorVersion", null);
        // A previously recorded notification-template error is cleared once the server reports a
        // different version. If the version is the same, the record stays.
        if (prevVersion != null ) {
        	if ( prevVersion.equalsIgnoreCase(version) == false ) {
        		// notification template error state changed
        		editPrefs.remove("templateErrorVersion");
        	}
        }
        // After this commit, versions starting with 12, 14 or 18, other than 12.0.0, trigger
        // doTimeZoneUpdate with the same token. "Not Found" never triggers it.
        editPrefs.commit();
        
        // check version and set timezone if applicable
        if ( (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) && (version.startsWith("12.0.0") == false)) this.doTimeZoneUpdate(context);
        
        return version;
        
	}
	
	
	/**
	 * gets version information about the gwwa install by hitting its about.jsp page
	 * 
	 * @param context -- the context token
	 * @return the gw version
	 */
	private String getVersionInfo( String context) {
		String responseBody = null;
		
		// A null token skips the request. processAboutpageResults then stores "Not Found" as the
		// version.
		if ( context != null ) {
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	    	postParameters.add(new BasicNameValuePair("User.interface", "simple"));
	    	postParameters.add(new BasicNameValuePair("User.context", context ));
			postParameters.add(new BasicNameValuePair("merge", "about"));
			
			// The about page is requested with the token alone, without logging in again. The
			// activity is passed as is.
			responseBody = NetworkUtilities.doHttpGet(parentActivity, postParameters, false);
		}
		
		return processAboutpageResults(responseBody, context);
	}	

	/** get the version number of this app 
	 *
	 * @return the version name, or "unknown"
	 */
	private static String getVersionNumber( Context appContext ) {
		String retValue = "unknown";
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// Falls back to "unknown" when the package manager cannot find this app's own package.
			retValue = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { } 

		return retValue;
	}
	
	/** send usage stats from a background task
	 */
	private void sendAnalyticsPing() {
		
		// Pings are sent only in UI mode. The task is started through runOnUiThread because
		// AsyncTask.execute is meant to be called from the main thread.
		if (parentActivity != null) {
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					//specify passed argument with execute
					new AnalyticsPingTask().execute(parentActivity);
				}
			});
		}
	}
	

	/** usage statistics ping 
	 * 
	 */
	private class AnalyticsPingTask extends AsyncTask<Activity, String, Void> {

		@Override
		protected Void doInBackground(Activity... anActivity) {
		
			GPLog.d( TAG, "sending analytics ping");
			// The device description combines brand, manufacturer, model and device code,
			// lowercased and separated by "; ".
			String deviceInfo = String.format( "%s; %s; %s; %s", android.os.Build.BRAND, android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.DEVICE );
			deviceInfo = deviceInfo.toLowerCase();
			SharedPreferences prefsMgr = PreferenceManager.getDefaultSharedPreferences(anActivity[0]);
			
			// The JSON text is assembled by plain string formatting from the stored username, url
			// and server version, the app name and version, the OS release and the language.
			String analyticsString = String.format("{\"username\":\"%s\",\"url\":\"%s\",\"devicestring\":\"%s\",\"appname\":\"%s Android\",\"appversion\":\"%s\",\"osversion\":\"%s\",\"gwversion\":\"%s\",\"lang\":\"%s\"}", 
									prefsMgr.getString("username", ""),
									prefsMgr.getString("gwURL", ""),
									deviceInfo,
									anActivity[0].getString(R.string.app_name),
									getVersionNumber(anActivity[0]),
									android.os.Build.VERSION.RELEASE,
									prefsMgr.getString("GWVersion", ""),
									detectLanguage()
							);
			
			// worker thread -- needs separate http client
	    	DefaultHttpClient client;
	    	List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	    	// The whole JSON text goes as a single form field named requeststring.
	    	postParameters.add(new BasicNameValuePair("requeststring", analyticsString  ));
	    	
	    	try {
	    	    // The task builds its own client instead of using the shared one from
	    	    // getHttpClient.
	    	    client = NetworkUtilities.createHttpClient(true);
	    		HttpPost request = new HttpPost();
	    		request.setURI(new URI( "https://notify.vendor.example/request/notifications/usage" ));
	
	    		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
	    		request.setEntity(formEntity);
	

	    		HttpResponse httpResponse = null;
	    		// Failures are only logged. A null response skips the status and body handling
	    		// below.
	    		try { httpResponse = client.execute(request); }
	    		catch (SocketException e) {
	    			GPLog.e( TAG, "java.net.SocketException: The operation timed out");
	    		} catch (Exception e) {
	    			GPLog.e( TAG, "Exception fetching data", e);
	    		}
	    			
	    		// The 200 default matters only when a response exists, because both uses below
	    		// first check for a non-null response.
	    		int statusCode = 200;
	    		if (httpResponse != null) {
	    			statusCode = httpResponse.getStatusLine().getStatusCode();
	    			GPLog.d( TAG, String.format(Locale.getDefault(), "HttpResponse: %d", statusCode));
	    		} 
	    		
			    // The reply body is read and logged only for a 200. Nothing else is done with it.
			    if ( httpResponse != null && statusCode == 200) {
			    	String responseBody = EntityUtils.toString(httpResponse.getEntity());
			    	GPLog.d( TAG, responseBody);
			    }
			    
	    	} catch (Exception e) {
				  GPLog.e( TAG, "Exception fetching data", e);
		    }

			return null;
		}
		
	
	    @Override
	    protected void onProgressUpdate(String... progress) {
				// do nothing for now
	    }
	
	    // Called once the background activity has completed
	    @Override
	    protected void onPostExecute(Void result) {
				// do nothing for now
	    }

	}

	/**
	 * logs out of gwwa and, if a nam logout url was stored, out of the proxy as well
	 * 
	 * @param gwContext
	 */
	public void doLogout( String gwContext, Context theContext ) {
		
		// Without a token nothing is sent, and any stored namLogoutURL remains.
		if ( gwContext != null ) {
			SharedPreferences prefsMgr = PreferenceManager.getDefaultSharedPreferences( theContext );
			String gwURL = prefsMgr.getString("gwURL", "");
			
			DefaultHttpClient client;
			try {
				client = NetworkUtilities.getHttpClient();
				// The expect-continue handshake is switched off, so the POST body goes out with
				// the headers in one request.
				client.getParams().setBooleanParameter("http.protocol.expect-continue", false);

				HttpPost request = new HttpPost();
				// The logout form is posted to the stored url exactly as saved, without the login
				// parameters attachGWWALoginParams adds.
				request.setURI(new URI( gwURL ));
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("User.interface", "simple"));
				postParameters.add(new BasicNameValuePair("User.context", gwContext));
				postParameters.add(new BasicNameValuePair("error", "login"));
				postParameters.add(new BasicNameValuePair("merge", "login"));
				postParameters.add(new BasicNameValuePair("action", "User.Logout"));
				
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity);
	
				HttpResponse response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// Consuming the reply lets the same client send the second logout request below.
				NetworkUtilities.consumeResponse(response);
				GPLog.d( TAG, String.format(Locale.getDefault(), "DoLogout HttpResponse: %d", statusCode ));
				
				SharedPreferences.Editor editPrefs = prefsMgr.edit();
				// The token is removed only after the server answered. If the request throws, the
				// stored token is kept.
				editPrefs.remove("GWContext");
				editPrefs.apply();
				GPLog.d( TAG, "removed GWContext");
				
				// execute nam logout request if previously set
				String proxyLogoutURL = prefsMgr.getString("namLogoutURL", "");
				// The proxy logout url saved by getGWContext is used once: the key is removed
				// before the request is sent, so even a failed request does not repeat it.
				if ( proxyLogoutURL.length() > 0 ) {
					editPrefs.remove("namLogoutURL");
					editPrefs.apply();
					HttpPost namLogoutRequest = new HttpPost();
					namLogoutRequest.setURI(new URI( proxyLogoutURL ));
					response = client.execute(namLogoutRequest);
					statusCode = response.getStatusLine().getStatusCode();
					NetworkUtilities.consumeResponse(response);
					GPLog.d( TAG, String.format(Locale.getDefault(), "DoLogout HttpResponse: %d", statusCode ));
				}	
				
			} catch (Exception e) {
	      	    e.printStackTrace();
	      	  GPLog.e( TAG, "Exception fetching data", e);
	      	}    		
		}
	}

	protected String detectLanguage() {
		// detect language
		String lang = "en"; 
		try { 
			// In background mode parentActivity is null, so this lookup throws and the catch
			// leaves the default "en".
			Locale current = parentActivity.getResources().getConfiguration().locale;			
			String tmpStr = current.getLanguage();
			// An empty language code also falls back to "en".
			if (tmpStr == null || tmpStr.length() == 0) lang = "en";
			else lang = tmpStr;
		} catch (Exception e) { }
		
		return lang;
	}

}
