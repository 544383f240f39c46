/* Stand-in for android-plist-parser's scalar (see PListXMLParser). */
package com.longevitysoft.android.xml.plist.domain;

public class String implements PListObject {
    private java.lang.String value;

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
