package com.cyvivo.gwlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkUtilities {
    private final static String TAG = "NetworkUtilities";
    private static DefaultHttpClient mHttpClient;
    private static DefaultHttpClient notifyServiceHttpClient;

    private static final String USER_AGENT_ANDROID = "Mozilla/5.0 (Linux; Android) AppleWebKit (KHTML, like Gecko) Version Mobile Safari/537.36";
    private static final String USER_AGENT_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 11_2 like Mac OS X) AppleWebKit/604.4.7 (KHTML, like Gecko) Version/11.0 Mobile/15C107 Safari/604.1";


    public static DefaultHttpClient getHttpClient() {
        if (mHttpClient == null)
            mHttpClient = NetworkUtilities.createHttpClient();

        return mHttpClient;
    }

    /**
     * Background requests without an Activity use this client. CSS mode never changes its user
     * agent, because the switch always targets getHttpClient().
     */
    public static DefaultHttpClient getNotifyServiceHttpClient() {
        GPLog.d(TAG, "creating background service HttpClient");
        if (notifyServiceHttpClient == null)
            notifyServiceHttpClient = NetworkUtilities.createHttpClient();

        return notifyServiceHttpClient;
    }

    /**
     * Fetches whether the device has an internet connection
     * If not, shows a message on the UI
     *
     * @return Boolean internet connection
     */
    private static boolean verifyInternetConnection(final Activity anActivity) {
        ConnectivityManager connMgr = (ConnectivityManager) anActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null || connMgr.getActiveNetworkInfo() == null
                || !connMgr.getActiveNetworkInfo().isConnected()) {
            // The toast is posted to the UI thread because callers may run on a worker thread. The
            // method returns false right away without waiting for it.
            anActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = anActivity.getString(R.string.error_internet_required);
                    Toast.makeText(anActivity, message, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Check whether the new URL is meant to represent the same host as the original
     *
     * @param oldHost The original host
     * @param newHost The new host - maybe
     * @return true if the hosts (nearly) match
     */
    public static boolean hostnameMatches(String oldHost, String newHost) throws MalformedURLException {
        URL originalUrl = new URL(oldHost);
        URL newUrl = new URL(newHost);

        String originalString = originalUrl.getHost();
        String newString = newUrl.getHost();
        GPLog.d(TAG, "hostnameMatches from " + oldHost + " to " + newHost);
        // URLs without a host, such as file URLs, never match.
        if (originalString.isEmpty() || newString.isEmpty()) {
            return false;
        }
        String originalLower = originalString.toLowerCase(Locale.ROOT);
        String newLower = newString.toLowerCase(Locale.ROOT);
        // A match is either the same host ignoring case, or a subdomain of the original host with
        // a dot boundary. For example, "a.example.com" matches "example.com", but "badexample.com"
        // and the parent "example.com" from "a.example.com" do not. Ports and paths are ignored.
        return newLower.equals(originalLower) || newLower.endsWith("." + originalLower);

    }


    /**
     * Create a new HttpClient.
     *
     * @return HttpClient
     */
    public static DefaultHttpClient createHttpClient() {
        // By default, certificates are checked normally.
        return createHttpClient(false);
    }

    /**
     * Create a new HttpClient.
     *
     * @param trustAllCerts whether or not to trust all https certificates
     * @return HttpClient
     */
    public static DefaultHttpClient createHttpClient(Boolean trustAllCerts) {
        GPLog.d(TAG, "createHttpClient()...");
        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // Every client starts with the iPhone agent. Only CSS-mode requests switch the foreground
        // client to the Android agent, and they switch it back afterwards.
        HttpProtocolParams.setUserAgent(params, USER_AGENT_IPHONE);

        ConnManagerParams.setMaxTotalConnections(params, 200);

        // Set the maximum number of connections per route to 50
        ConnPerRoute connPerRoute = new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 50;
            }
        };
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            // If the SSL factory cannot be built, only "http" is registered, and https requests
            // then fail when they are executed.
            schemeRegistry.register(new Scheme("https", new CompositeSSLSocketFactory(trustAllCerts), 443));
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }


        // A thread-safe manager lets the shared static clients be used from several threads at
        // once. The pool allows at most 200 connections in total and 50 per host route.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);


        return new DefaultHttpClient(manager, params);
    }

    /**
     * Convenience method for doHttpGet with default params
     */
    private static String doHttpGet(Activity parentActivity, List<NameValuePair> parsedParams) {
        return doHttpGet(parentActivity, parsedParams, true);
    }

    /**
     * Parse the supplied URL to extract individual parameters
     */
    public static String doHttpGetParseParams(Activity parentActivity, String paramString, boolean doLoginCheck) {

        // Everything after the first "?" is parsed. Without a "?", indexOf gives -1, so the whole
        // string is used. For example, "gw?x=1&y=2" gives [(x,"1"), (y,"2")]. Values are kept
        // exactly as written, without URL-decoding, and doHttpGet encodes them again. Every pair
        // must contain "=", otherwise substring(0, -1) throws.
        String workString = paramString.substring(paramString.indexOf("?") + 1);
        List<NameValuePair> params = new ArrayList<>();

        // loop through the parameters
        while (workString.length() > 0) {
            int equalsPos = workString.indexOf("=");

            int andPos = workString.indexOf("&");

            String currentKey = workString.substring(0, equalsPos);

            String currentValue = "";
            if (andPos != -1) {
                currentValue = workString.substring(equalsPos + 1, andPos);
                workString = workString.substring(andPos + 1);
            } else {
                currentValue = workString.substring(equalsPos + 1);
                workString = "";

            }

            params.add(new BasicNameValuePair(currentKey, currentValue));

        }
        return doHttpGet(parentActivity, params, doLoginCheck);
    }

    /**
     * Send a GET gateway request built from the given parameters
     */
    public static String doHttpGet(Activity parentActivity, List<NameValuePair> params, boolean doLoginCheck) {

        // Preferences are read through the application context.
        return doHttpGet(parentActivity, parentActivity.getApplicationContext(), params, doLoginCheck);
    }

    /**
     * Send a GET gateway request built from the given parameters
     */
    public static String doHttpGet(Activity parentActivity, Context contextActivity, List<NameValuePair> params, boolean doLoginCheck) {
        final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);

        // need to a get request
        final String gwAddress = app_preferences.getString("gwURL","");
        String argString =   "?";
        for (NameValuePair nvp: params) {
            String currentArg = nvp.getName();
            String currentValue = nvp.getValue();

            // Only values are URL-encoded; keys are appended as they are.
            argString += currentArg + "=" + URLEncoder.encode(currentValue) + "&";
        }

        // This drops the trailing "&". With an empty list it drops the lone "?", so the request
        // goes to the bare gwURL preference.
        argString = argString.substring(0, argString.length()-1);

        String fullURL = gwAddress + argString;
        return doHttpGet(parentActivity, contextActivity, fullURL, doLoginCheck);
    }


    /**
     * Reads what is left of a response's body, so that its connection goes back to the pool.
     */
    static void consumeResponse(HttpResponse response) throws IOException {
        if (response != null && response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
    }

    /**
     * Use the default settings for a communication with the server
     */
    public static String doHttpGet(Activity parentActivity, String gwURL) {
        // By default, the request re-logs in when the login page comes back.
        return NetworkUtilities.doHttpGet(parentActivity, parentActivity.getApplicationContext(), gwURL, true);
    }

    /**
     * This restores the default iPhone agent on the foreground client after a CSS-mode request, on
     * both success and failure paths.
     */
    private static void resetUserAgent() {
        // reset to iPhone user agent
        HttpParams pp = NetworkUtilities.getHttpClient().getParams();
        HttpProtocolParams.setUserAgent(pp, USER_AGENT_IPHONE);
        NetworkUtilities.getHttpClient().setParams(pp);

    }
    /**
     * Send a GET gateway request to the server
     *
     * @param gwURL full request URL
     * @param doLoginCheck whether to log in again when the login page is returned
     * @return the response body, or null on failure
     */
    public static String doHttpGet(final Activity parentActivity, final Context contextActivity, final String gwURL, boolean doLoginCheck) {
        boolean containsCssMode = false;
        try {
            HttpResponse response = null;
            HttpGet get = null;

            DefaultHttpClient useClient;
            // Without an Activity, the background client is used and no toasts are shown.
            if (parentActivity != null) {
                // get an inflated version of the instance client
                useClient = NetworkUtilities.getHttpClient();
            } else {
                // use the separate background service client
                useClient = NetworkUtilities.getNotifyServiceHttpClient();
            }

            get = new HttpGet();


            // CSS mode is only detected when User.interface=css is the first query parameter and
            // another parameter follows it. The user agent is switched on the shared foreground
            // client even when useClient is the background client. Every return after this point
            // resets it to the iPhone agent.
            containsCssMode = gwURL.contains("?User.interface=css&");
            if (containsCssMode) {
                // set user agent to Android Browser instead of iPhone
                HttpParams pp = NetworkUtilities.getHttpClient().getParams();
                HttpProtocolParams.setUserAgent(pp, USER_AGENT_ANDROID);
                NetworkUtilities.getHttpClient().setParams(pp);
            }

            // pass the URL to the HTTP GET method
            get.setURI(new URI(gwURL));

            int respCode = 0;
            // execute the request end get the responce code
            try {
                GPLog.d(TAG, "doHttpGet " + gwURL);
                response = useClient.execute(get);
            } catch (SocketException e) {
                e.printStackTrace();
                GPLog.e(TAG, "java.net.SocketException: The operation timed out");

                if (parentActivity != null) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentActivity, parentActivity.getText(R.string.operation_timed_out), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                response = null;
            } catch (Exception e) {
                e.printStackTrace();

                final String onlyInteresting = e.getMessage();
                if (onlyInteresting != null) {
                    GPLog.d(TAG, onlyInteresting);
                }

                response = null;
                respCode = 406;
            }

            if (response != null) {
                respCode = response.getStatusLine().getStatusCode();
            }

            //  In case the execution loop above did not cause a HttpResponse
            if (response == null || respCode == 0) {

                if (containsCssMode) {
                    // done processing css request so reset to iPhone user agent
                    resetUserAgent();
                }

                return null;
            }

            GPLog.d(TAG, String.format(Locale.getDefault(), "HttpResponse: %d", respCode));

            // A 401 is retried once with a Basic Authorization header built from the stored
            // username and the decrypted stored password. The header stays on this request, so the
            // login retry further down sends it too. If the retry fails or throws, respCode stays
            // 401 and the bad_response toast is shown.
            if (respCode == 401) {
                try {
                    final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
                    String username = app_preferences.getString("username", "");
                    String password = app_preferences.getString("newPassword", "");
                    password = SimpleCrypto.newDecrypt(password);

                    // The last argument false makes this a server Authorization header rather than
                    // a proxy header.
                    Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), HTTP.UTF_8, false);
                    get.addHeader(header);
                    consumeResponse(response);

                    GPLog.d(TAG, "401 timeout, reauthenticating");

                    // execute the request end get the responce code
                    response = useClient.execute(get);


                } catch (Exception e) {
                    e.printStackTrace();
                    GPLog.d(TAG, e.getMessage());
                    response = null;
                }
                if (response != null) {
                    // get the http response
                    respCode = response.getStatusLine().getStatusCode();
                    GPLog.d(TAG, String.format(Locale.getDefault(), "401 reauthenticate - HttpResponse: %d", respCode));
                }
            }


            if (respCode != 200) {
                consumeResponse(response);
                if (parentActivity != null) {
                    final int errorStatusCode = respCode;
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentActivity, String.format(parentActivity.getString(R.string.bad_response), errorStatusCode), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {

                // get the content from the response
                String responseString = EntityUtils.toString(response.getEntity());

                // The re-login needs an Activity for GetContext, so background requests return the
                // login page body unchanged.
                if (doLoginCheck && parentActivity != null) {
                    // check the response string to see if we need to login again
                    boolean foundLogin = SubString.foundLoginPage(responseString, parentActivity);
                    if (foundLogin) {
                        //  get the new User.context
                        final String usersContextId = SubString.getSubString(responseString, 0, "name=\"User.context\" value=\"", "\"");
                        GPLog.d(TAG, String.format(Locale.getDefault(), "new Context: %s", usersContextId));

                        // save a fresh version of the context
                        if (parentActivity != null) {
                            final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity.getApplicationContext());
                            SharedPreferences.Editor e = app_preferences.edit();
                            // The new context is stored before doLogin runs, so it is saved even
                            // when the login fails.
                            e.putString("GWContext", usersContextId);
                            e.apply();


                        }
                        GetContext gc = new GetContext(parentActivity);

                        String userContext = null;
                        // On success, the context read from the login page is reused for the
                        // retry.
                        if (gc.doLogin(usersContextId, parentActivity.getApplicationContext())) {
                            userContext = usersContextId;
                        }

                        // if we got a User.context back, assume we can try again
                        if (userContext != null) {
                            GPLog.d(TAG, "login successful, executing request again");

                            // Excise the old context parameter from our login string and add the fresh one
                            int indexBefore = gwURL.indexOf("User.context=");
                            int indexAfter = gwURL.indexOf("&", indexBefore + 13);

                            String preURLPart = gwURL.substring(0, indexBefore);
                            String postURLPart = gwURL.substring(indexAfter);
                            String fixedUrl = preURLPart + "User.context=" + userContext + postURLPart;

                            // execute the request end get the responce code
                            get.setURI(new URI(fixedUrl));

                            try {
                                response = useClient.execute(get);
                            } catch (SocketException e) {
                                e.printStackTrace();
                                GPLog.e(TAG, "java.net.SocketException: The operation timed out");

                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(parentActivity, parentActivity.getText(R.string.operation_timed_out), Toast.LENGTH_LONG).show();
                                    }
                                });

                                response = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                                GPLog.d(TAG, e.getMessage());
                                response = null;
                            }

                            // get the http response
                            respCode = response.getStatusLine().getStatusCode();
                            GPLog.d(TAG, String.format(Locale.getDefault(), "HttpResponse: %d", respCode));

                            responseString = EntityUtils.toString(response.getEntity());

                        }
                    }
                }

                // verify the response had no errors from the gateway
                if (SubString.checkForGWError(responseString, parentActivity, true)) {
                    if (containsCssMode) {
                        // done processing css request so reset to iPhone user agent
                        resetUserAgent();
                    }

                    return responseString;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GPLog.e(TAG, "Exception fetching data", e);
            if (parentActivity != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parentActivity, parentActivity.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // may have  incurred a failure so make sure that we reset the user agent
        if (containsCssMode) {
            NetworkUtilities.resetUserAgent();
        }
        return null;
    }

    /**
     * Convenience method for doHttpPost with default params
     */
    public static String doHttpPost(Activity parentActivity, List<NameValuePair> parsedParams) {
        return doHttpPost(parentActivity, null, parsedParams, true);
    }

    /**
     * Send a POST gateway request to the server
     *
     * @param parentContext context used for the preferences when there is no activity
     * @param doSecurityCheck whether to log in again when the login page is returned
     * @return the response body, or null on failure
     */
    public static String doHttpPost(final Activity parentActivity, final Context parentContext, List<NameValuePair> parsedParams, final boolean doSecurityCheck) {
        boolean containsCssMode = false;
        // make sure that we have a way to talk to the internet
        if (parentActivity == null || NetworkUtilities.verifyInternetConnection(parentActivity)) {
            try {
                DefaultHttpClient useClient;
                if (parentActivity != null) {
                    // get an inflated version of the instance client
                    useClient = NetworkUtilities.getHttpClient();
                } else {
                    // use the separate background service client
                    useClient = NetworkUtilities.getNotifyServiceHttpClient();
                }

                // check to see if the server may be requesting css mode
                containsCssMode = parsedParams.contains(new BasicNameValuePair("User.interface", "css"));
                if (containsCssMode) {
                    // set user agent to Android Browser instead of iPhone
                    HttpParams pp = NetworkUtilities.getHttpClient().getParams();
                    HttpProtocolParams.setUserAgent(pp, USER_AGENT_ANDROID );
                    NetworkUtilities.getHttpClient().setParams(pp);
                    GPLog.d(TAG, "set css");
                }

                HttpPost post = new HttpPost();
                final SharedPreferences app_preferences;
                if (parentActivity != null) {
                    app_preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity);

                } else {
                    if (parentContext != null) {
                        app_preferences = PreferenceManager.getDefaultSharedPreferences(parentContext);
                    } else {
                        // With neither an Activity nor a Context, the preferences cannot be read,
                        // so this returns null before any request is sent.
                        return null;
                    }
                }

                String usePath = app_preferences.getString("gwURL", "");
                GPLog.d(TAG, "post URL: " + usePath);


                // pass the URL to the HTTP POST method
                post.setURI(new URI(usePath));

                // pass the parameters to the POST method as an HttpEntity and provide encoding
                UrlEncodedFormEntity theFormEntity = new UrlEncodedFormEntity(parsedParams, HTTP.UTF_8);
                post.setEntity(theFormEntity);

                HttpResponse response = null;
                // execute the request end get the responce code
                try {
                    response = useClient.execute(post);

                } catch (SocketException e) {
                    e.printStackTrace();
                    GPLog.e(TAG, "java.net.SocketException: The operation timed out");

                    if (parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, parentActivity.getString(R.string.request_failed_error) + " operation timed out", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    response = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    GPLog.e(TAG, "Exception fetching data", e);
                    if (parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, parentActivity.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    response = null;
                }

                int respCode;
                if (response != null) {
                    // get the http response
                    respCode = response.getStatusLine().getStatusCode();
                    GPLog.d(TAG, String.format(Locale.getDefault(), "HttpResponse: %d", respCode));
                } else {
                    // A failed execute leaves no status, so 200 is used to skip the bad_response
                    // toast; the catch blocks above have already shown one. The response != null
                    // check below then falls through to return null.
                    respCode = 200;
                }

                // A 401 is retried once with a Basic header from the stored credentials. If the
                // retry throws, response becomes null but respCode stays 401, so the error toast
                // is shown and null is returned.
                if (respCode == 401) {
                    try {
                        String username = app_preferences.getString("username", "");
                        String password = app_preferences.getString("newPassword", "");
                        password = SimpleCrypto.newDecrypt(password);
                        Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), HTTP.UTF_8, false);
                        post.addHeader(header);
                        consumeResponse(response);

                        GPLog.d(TAG, "401 timeout, reauthenticating");

                        // execute the request end get the responce code
                        response = useClient.execute(post);

                    } catch (Exception e) {
                        e.printStackTrace();
                        GPLog.d(TAG, e.getMessage());
                        response = null;
                    }
                    if (response != null) {
                        // get the http response
                        respCode = response.getStatusLine().getStatusCode();
                        GPLog.d(TAG, String.format(Locale.getDefault(), "HttpResponse: %d", respCode));
                    }
                }

                if (respCode != 200) {
                    consumeResponse(response);
                    if (parentActivity != null) {
                        final int errorStatusCode = respCode;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, String.format(parentActivity.getString(R.string.bad_response), errorStatusCode), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (response != null) {
                    // get the content from the response
                    String responseString = EntityUtils.toString(response.getEntity());

                    // check the response string to see if we need to login again
                    boolean foundLogin = doSecurityCheck && (parentActivity != null) && SubString.foundLoginPage(responseString, parentActivity);
                    if (foundLogin) {
                        //  get the new User.context
                        final String usersContextId = SubString.getSubString(responseString, 0, "name=\"User.context\" value=\"", "\"");
                        GPLog.d(TAG, String.format(Locale.getDefault(), "new Context: %s", usersContextId));


                        String userContext;
                        if (parentActivity != null) {
                            SharedPreferences.Editor e = app_preferences.edit();
                            e.putString("GWContext", usersContextId);
                            e.apply();

                            GetContext gc = new GetContext(parentActivity);
                            if (gc.doLogin(usersContextId, parentActivity.getApplicationContext())) {
                                userContext = usersContextId;
                            } else {
                                userContext = null;
                            }
                        } else {
                            userContext = null;
                        }

                        // if we got a User.context back, assume we can try again
                        if (userContext != null) {
                            GPLog.d(TAG, "login successful, executing request again");
                            // The list is rebuilt rather than edited, so the caller's parsedParams
                            // stays as it was. Any User.context entry, matched in any letter case,
                            // is replaced under the exact name "User.context", and all other pairs
                            // keep their order.
                            List<NameValuePair> fixedParms = new ArrayList<NameValuePair>();
                            for (NameValuePair nvp : parsedParams) {
                                if (nvp.getName().equalsIgnoreCase("User.context")) {
                                    nvp = new BasicNameValuePair("User.context", userContext);
                                }
                                fixedParms.add(nvp);
                            }
                            UrlEncodedFormEntity newFormEntity = new UrlEncodedFormEntity(fixedParms, HTTP.UTF_8);
                            post.setEntity(newFormEntity);
                            response = useClient.execute(post);

                            // get the http response
                            respCode = response.getStatusLine().getStatusCode();

                            GPLog.d(TAG, String.format(Locale.getDefault(), "HttpResponse: %d", respCode));
                            // get the content from the response
                            responseString = EntityUtils.toString(response.getEntity());
                        }
                    }

                    // verify the response had no errors from the gateway
                    if (respCode == 200 && SubString.checkForGWError(responseString, parentActivity, true)) {
                        if (containsCssMode) {
                            // done processing css request so reset to iPhone user agent
                            resetUserAgent();
                        }

                        return responseString;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                GPLog.e(TAG, "Exception fetching data", e);
                if (parentActivity != null) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentActivity, parentActivity.getString(R.string.request_failed_error) + " " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        // may have  incurred a failure so make sure that we reset the user agent
        if (containsCssMode) {
            NetworkUtilities.resetUserAgent();
        }
        return null;
    }

    /**
     * This returns the logs folder under the app's external data path only when external storage
     * is mounted read-write, and null otherwise. The folder may still be missing if permission is
     * absent or mkdirs fails, so callers check exists().
     */
    private static File getLogSavePath(final Activity parentActivity) {
        String state = Environment.getExternalStorageState();

        File logPath = null;
        boolean isWriteable;
        boolean isReadable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isWriteable = true;
            isReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isWriteable = false;
            isReadable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            isWriteable = false;
            isReadable = false;
        }

        // verify that we can access the device's external storage
        if (isWriteable && isReadable) {
            // write to specific places
            String packageName = parentActivity.getPackageName();
            File externalDir = Environment.getExternalStorageDirectory();

            logPath = new File(externalDir.getAbsolutePath() + "/Android/data/" + packageName + "/files/logs/");
            if (PermissionManager.areStoragePermissionsAllowed(parentActivity.getApplicationContext())) {
                if (!logPath.exists()) {
                    if (!logPath.mkdirs()) {
                        final String savePathString = logPath.getAbsolutePath();
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, String.format(parentActivity.getString(R.string.error_no_cache_directory), savePathString), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
            }
        } else {

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parentActivity, parentActivity.getString(R.string.error_no_storage), Toast.LENGTH_LONG).show();
                }
            });
        }

        return logPath;
    }

    private static void saveResponseLog(final Activity parentActivity, String aURL, String responseString) {
        // save response file for reveiw
        File saveDirectory = getLogSavePath(parentActivity);
        if (saveDirectory != null && saveDirectory.exists()) {

            if (PermissionManager.areStoragePermissionsAllowed(parentActivity.getApplicationContext())) {

                // The name counts the files already in the folder. For example, with 3 existing
                // files the new file is log4.txt.
                int fileCount = saveDirectory.listFiles().length + 1;
                String fileName = "log" + fileCount + ".txt";

                File outputFile = new File(saveDirectory, fileName);
                try {
                    // The file holds four sections separated by "=====" lines: time, URL, the
                    // current stack trace and the response body. Text is written in the platform
                    // default charset.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write("=====\n".getBytes());
                    String timeStamp = Calendar.getInstance().getTime().toLocaleString();
                    String timeString = "time: " + timeStamp + "\n";
                    fos.write(timeString.getBytes());
                    fos.write(aURL.getBytes());
                    fos.write("\n=====\n".getBytes());
                    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                    for (StackTraceElement ste : stackTrace) {
                        fos.write(ste.toString().getBytes());
                        fos.write("\n".getBytes());
                    }

                    fos.write("\n=====\n".getBytes());
                    fos.write(responseString.getBytes());
                    fos.write("\n=====\n".getBytes());
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    GPLog.e(TAG, "FileNotFoundException");
                } catch (IOException e) {
                    e.printStackTrace();
                    GPLog.e(TAG, "IOException");
                }
            }

        }

    }


}
