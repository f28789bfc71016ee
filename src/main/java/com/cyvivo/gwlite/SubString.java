/*
 * Static helpers for reading HTML pages returned by a web server: delimiter-based substring
 * extraction, detection of error markup and login pages, and simple entity unescaping. The boolean
 * checkForGWError runs a fixed sequence of error probes, each only while no earlier probe has
 * found an error. The first error found is shown as a long Toast posted to the activity's UI
 * thread, and the method returns false; true means no error was recognised. With checkLoginPage
 * set, a login page also counts as a failure and clears the stored GWContext preference.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SubString {

    /**
     * Returns the text strictly between the first delimA at or after start and the next delimB
     * after it. It returns null if s is empty, delimA or delimB is absent, or the text between
     * them is empty. For example, s "a[b]c" with start 0, "[" and "]": delimA is at 1, start
     * becomes 2, delimB is at 3, and the result is "b".
     */
    public static String getSubString(String s, int start, String delimA, String delimB) {
        String retVal = null;

        if (s.length() == 0)
            return retVal;
        start = s.indexOf(delimA, start);
        if (start == -1)
            return retVal;

        start += delimA.length();
        int end = s.indexOf(delimB, start);
        if (start < end)
            retVal = s.substring(start, end);

        return retVal;
    }

    /**
     * Works backwards: finds the first delimB at or after start, then the last delimA before it,
     * and returns the trimmed text between them. For example, "k= val ;" with "=" and ";": end is
     * 7, delimA is at 1, start becomes 2, and " val " trims to "val". A missing delimB gives null.
     * A missing delimA sets start to delimA.length() minus 1, so a one-character delimA returns
     * text from the beginning of s.
     */
    public static String getSubStringPrior(String s, int start, String delimA, String delimB) {
        String retVal = null;

        if (s.length() == 0)
            return retVal;

        int end = s.indexOf(delimB, start);
        start = s.lastIndexOf(delimA, end);
        start += delimA.length();
        if (start < end)
            retVal = s.substring(start, end);
        if (retVal != null)
            retVal = retVal.trim();

        return retVal;
    }

    /**
     * Same as the three-argument form, but without the login-page check.
     */
    public static boolean checkForGWError(String html, Activity activity) {
        return checkForGWError(html, activity, false);
    }

    public static boolean checkForGWError(String html, final Activity parentActivity, boolean checkLoginPage) {
        boolean retVal = true;
        // Empty or null html counts as a failure. The Toast here, and in every later probe, is
        // posted only when an activity is given; without one the method still returns false,
        // silently.
        if (html == null || html.length() == 0) {
            if(parentActivity != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = parentActivity.getString(R.string.no_text_response);
                        Toast.makeText(parentActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return false;
        }

        String checkValue;
        int checkStart;
        checkValue = "<div class=\"error\">";
        checkStart = html.indexOf(checkValue);
        if (checkStart > -1) {
            // checkEnd is moved past </div>, so err keeps the closing tag. An empty div trims to
            // "</div>" and is not an error, while <div class="error">Bad</div> gives "Bad</div>",
            // which is. A missing </div> leaves err null, which also counts as an error.
            checkStart += checkValue.length();
            int checkEnd = html.indexOf("</div>", checkStart);
            if (checkEnd > -1)
                checkEnd += "</div>".length();

            String err = null;
            if (checkEnd > -1 && checkStart < checkEnd)
                err = html.substring(checkStart, checkEnd);
            if( err != null) {
                err = err.trim();
            }

            // debug output comes first; look at the next error div instead
            if( err != null && err.startsWith("Debug: ")) {
                checkStart = checkEnd;
                checkValue = "<div class=\"error\">";
                checkStart = html.indexOf(checkValue, checkStart);
                if (checkStart > -1) {
                    checkStart += checkValue.length();
                    checkEnd = html.indexOf("</div>", checkStart);
                    if (checkEnd > -1)
                        checkEnd += "</div>".length();

                    err = null;
                    if (checkEnd > -1 && checkStart < checkEnd)
                        err = html.substring(checkStart, checkEnd);
                    if( err != null) {
                        err = err.trim();
                    }
                } else {
                    // If there is no second error div after the debug one, this probe treats the
                    // page as error-free.
                    err = "</div>";
                }
            }

            if (err == null || !err.startsWith("</div>")) {
                retVal = false;
                if(parentActivity != null) {
                    // The message comes from the next alert( '...' ); call after the div. If the
                    // marker is absent, indexOf gives -1 and startIndex becomes 7, which is below
                    // the marker length of 8, so endIndex is -1 and the error_found string is
                    // used.
                    int startIndex = html.indexOf("alert( '", checkStart) + "alert( '".length();
                    int endIndex = startIndex < "alert( '".length() ? -1 : html.indexOf("' );", startIndex);
                    String alertErrorStr = startIndex < endIndex ? html.substring(startIndex, endIndex).replace("\\\"", "\"") : parentActivity.getString(R.string.error_found);
                    GPLog.d("checkForGWError", alertErrorStr);
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(parentActivity, alertErrorStr, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        // The next three probes look for a red FONT block, an alert after the error.inc marker,
        // and an errorStyle div. Each takes the trimmed text up to its closing tag and falls back
        // to error_found when that tag is missing.
        if( retVal == true ) {
            checkValue = "<FONT face=\"Arial,Helvetica,Sans Serif\" size=-1 color=\"#c82727\">";
            checkStart = html.indexOf(checkValue);
            if (checkStart > -1) {
                retVal = false;
                if(parentActivity != null) {
                    checkStart += checkValue.length();
                    String endTag = "</FONT>";
                    int checkEnd = html.indexOf(endTag, checkStart);
                    String checkM = checkStart < checkEnd ? html.substring(checkStart, checkEnd) : parentActivity.getString(R.string.error_found);
                    if (checkM != null)
                        checkM = checkM.trim();
                    GPLog.d("checkForGWError", checkM);
                    final String finM = checkM;
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(parentActivity, finM, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        if( retVal == true ) {
            checkValue = "of including error.inc\nalert( '";
            checkStart = html.indexOf(checkValue);
            if (checkStart > -1) {
                retVal = false;
                if(parentActivity != null) {
                    checkStart += checkValue.length();
                    String endTag = "' );";
                    int checkEnd = html.indexOf(endTag, checkStart);
                    String checkM = checkStart < checkEnd ? html.substring(checkStart, checkEnd) : parentActivity.getString(R.string.error_found);
                    if (checkM != null)
                        checkM = checkM.trim();
                    GPLog.d("checkForGWError", checkM);
                    final String finM = checkM;
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(parentActivity, finM, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        if( retVal == true ) {
            checkValue = "<div class=\"errorStyle\">";
            checkStart = html.indexOf(checkValue);
            if (checkStart > -1) {
                retVal = false;
                if(parentActivity != null) {
                    checkStart += checkValue.length();
                    String endTag = "</div>";
                    int checkEnd = html.indexOf(endTag, checkStart);
                    String checkM = checkStart < checkEnd ? html.substring(checkStart, checkEnd) : parentActivity.getString(R.string.error_found);
                    if (checkM != null)
                        checkM = checkM.trim();
                    GPLog.d("checkForGWError", checkM);
                    final String finM = checkM;
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(parentActivity, finM, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        // Login detection tries the title comment first and the nidp content.jsp reference second.
        // commit() writes synchronously, so GWContext is removed before the Toast is posted, and
        // both branches return false.
        if (retVal && checkLoginPage) {
            int loginIndex = html.indexOf("<!-- TITLE>GroupWise WebAccess Login</TITLE -->");
            if (loginIndex == -1) {
                loginIndex = html.indexOf("src=\"/nidp/jsp/content.jsp");
            }

            if (loginIndex > -1) {
                if(parentActivity != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.remove("GWContext");
                    editor.commit();
                    GPLog.d("checkForGWError", "found login page; invalidating gwContext");

                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            String checkM = parentActivity.getString(R.string.error_login_invalid);
                            GPLog.d("checkForGWError", checkM);
                            Toast.makeText(parentActivity, checkM, Toast.LENGTH_LONG).show();
                        }
                    });
                    retVal = false;
                } else {
                    retVal = false;
                }
            }
        }

        return retVal;
    }

    /**
     * Returns the trimmed text of the first red FONT block, or null when data is empty or has no
     * such block. data must not be null, because its length is read first.
     */
    public static String checkForGWError(String data) {
        String retVal = null;

        if (data.length() > 0) {
            String checkValue = "<FONT face=\"Arial,Helvetica,Sans Serif\" size=-1 color=\"#c82727\">";
            int checkStart = data.indexOf(checkValue);
            if (checkStart > -1) {
                checkStart += checkValue.length();
                String endTag = "</FONT>";
                int checkEnd = data.indexOf(endTag, checkStart);
                // a page cut before the closing tag gives the rest of the page
                retVal = data.substring(checkStart, checkEnd > -1 ? checkEnd : data.length());
                if (retVal != null)
                    retVal = retVal.trim();
            }
        }

        return retVal;
    }

    /**
     * Null or empty html counts as a login page here, unlike in checkForGWError. Only the title
     * comment is recognised, not the nidp marker.
     */
    public static boolean foundLoginPage(String html, Activity activity) {
        if (html == null || html.length() == 0) {
            return true;
        }

        int loginIndex = html.indexOf("<!-- TITLE>GroupWise WebAccess Login</TITLE -->");
        if (loginIndex > -1) {
            return true;
        } else {
            return false;
        }
    }

    public static String unescapeHtml(String orig) {
        String newString;
        if( orig != null) {
            newString = orig.replace("&lt;", "<");
            newString = newString.replace("&gt;", ">");
            newString = newString.replace("&quot;", "\"");
            newString = newString.replace("&nbsp;", " ");
            // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<". Null input
            // returns null.
            newString = newString.replace("&amp;", "&");
        } else {
            newString = orig;
        }
        return newString;
    }
}
