/* Stand-in for android-plist-parser's dict (see PListXMLParser). */
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;

public class Dict extends LinkedHashMap<java.lang.String, PListObject> implements PListObject {

    public String getConfiguration(java.lang.String key) {
        return (String) get(key);
    }

    public String getConfigurationWithDefault(java.lang.String key, String defaultValue) {
        PListObject value = get(key);
        return value == null ? defaultValue : (String) value;
    }
}
