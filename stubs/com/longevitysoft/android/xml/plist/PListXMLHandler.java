/* Stand-in for android-plist-parser's handler (see PListXMLParser): it holds the parsed list. */
package com.longevitysoft.android.xml.plist;

public class PListXMLHandler {
    PList plist;

    public PList getPlist() {
        return plist;
    }
}
