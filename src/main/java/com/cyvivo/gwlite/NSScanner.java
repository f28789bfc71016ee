package com.cyvivo.gwlite;

// NSScanner emulates the Objective-C version of the class of the same name.
public class NSScanner {

    private static final String TAG = "NSScanner";
    private static final int NOT_FOUND = -1;

    private String scanText = null;
    private String lowerScanText = null;
    private int scanLocation = 0;

    public NSScanner(String textToScan) {
        scanText = textToScan;
        lowerScanText  = textToScan.toLowerCase();
        scanLocation   = 0;
    }

    public void setScanLocation(int newScanLocation) {
        // A location at or past the end of the text is ignored rather than clamped.
        if (newScanLocation < scanText.length()) {
            scanLocation = newScanLocation;
        }
    }

    public int scanLocation() {
        return scanLocation;
    }

    public boolean isAtEnd() {
        if (scanLocation == NOT_FOUND || scanLocation >= scanText.length()) {
            return true;
        }
        return false;
    }

    // scanUpToString emulates the Objective-C version.
    // It returns the string from the current scanLocation to
    // just before the matching searchString, and advances the
    // scanLocation to the position of the matching searchString.
    // Returns null if the searchString could not be found.
    //
    // SearchString is tried as a case-insensitive match.
    public String scanUpToString(String searchString) {

        if (scanLocation == NOT_FOUND) {
            return null;
        }

        int originalScanLocation = scanLocation;
        // On a miss this stores NOT_FOUND, which leaves the scanner at its end for good: later
        // scans return null or false and isAtEnd reports true.
        scanLocation = lowerScanText.indexOf(searchString.toLowerCase(), scanLocation);

        if (scanLocation == NOT_FOUND) {
            return null;
        }

        // The scanner stays at the start of the match, so a following scanPastString or scanString
        // on the same text consumes it.
        String targetString = scanText.substring(originalScanLocation, scanLocation);
        if (targetString == null) {
            return null;
        }
        return targetString.trim();
    }

    // scanPastString emulates the behavior of the Objective-C version.
    // It advances beyond the next occurrence of the target searchString,
    // placing the scanLocation to the character that follows that string.
    // SearchString processing is case-insensitive.
    //
    // The method returns true when the searchString is found. If it is
    // not found it returns false and the scanner is left at its end.
    public Boolean scanPastString(String searchString) {

        Boolean result = false;

        if (scanLocation == NOT_FOUND) {
            return result;
        }

        scanLocation = lowerScanText.indexOf(searchString.toLowerCase(), scanLocation);
        if (scanLocation == NOT_FOUND) {
            return result;
        }

        // Adds the length of the caller's string, which also matched the lowercased text.
        scanLocation += searchString.length();
        result = true;

        return result;
    }

    // scanString emulates the Objective-C method of the same name.
    // It looks for the searchString (case-insensitive) at the current
    // location within the string being scanned, skipping any whitespace
    // that precedes it.
    //
    // If successful, the scanLocation is set to the character that follows
    // the matching search string. Returns true if the string is found;
    // otherwise the scanLocation is left unchanged.
    public Boolean scanString(String searchString) {
        
        if (scanLocation == NOT_FOUND) {
            return false;
        }
        
        String searchStringLower = searchString.toLowerCase();
        int searchStringIndex = lowerScanText.indexOf(searchStringLower, scanLocation);
        if (searchStringIndex == NOT_FOUND) {
            return false;
        }
        
        // Only whitespace may come before the match. For "  Subject: x" at location 0,
        // scanString("subject:") finds index 2, "  " trims to empty, and the location becomes 10.
        String wolcTestString = lowerScanText.substring(scanLocation, searchStringIndex);
        if (wolcTestString != null) {
            wolcTestString = wolcTestString.trim() +
                             lowerScanText.substring(searchStringIndex, searchStringIndex + searchStringLower.length());
        }
        
        // A match further on behind other text fails here and leaves scanLocation unchanged.
        if (wolcTestString == null || !wolcTestString.startsWith(searchStringLower)) {
            return false;
        }
        
        scanLocation = searchStringIndex + searchStringLower.length();
        
        return true;
    }

    public void logScanner() {
        logScanner(40);
    }

    public void logScanner(int viewLength) {
        if (isAtEnd()) {
            GPLog.d(TAG, "--end of file--");
            return;
        }

        // When fewer than viewLength characters remain, the rest of the text is logged instead.
        if (scanLocation + viewLength > scanText.length()) {
            GPLog.d(TAG, scanText.substring(scanLocation));
            return;
        }

        GPLog.d(TAG, scanText.substring(scanLocation, scanLocation + viewLength));
    }
}
