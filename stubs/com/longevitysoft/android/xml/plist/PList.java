/* Stand-in for android-plist-parser's parsed list (see PListXMLParser). */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PListObject;

public class PList {
    private final PListObject rootElement;

    PList(PListObject rootElement) {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement() {
        return rootElement;
    }
}
