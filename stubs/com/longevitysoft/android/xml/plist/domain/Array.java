/* Stand-in for android-plist-parser's array (see PListXMLParser). */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends ArrayList<PListObject> implements PListObject {
}
