/* Stand-in for android-plist-parser's node (see PListXMLParser). */
package com.longevitysoft.android.xml.plist.domain;

public interface PListObject {
}
