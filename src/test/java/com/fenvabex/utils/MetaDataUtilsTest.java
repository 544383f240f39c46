/*
 * Checks MetaDataUtils against the app's manifest meta-data. An absent key gives an empty string
 * from both string getters and false from the boolean getter, while a key that is present returns
 * its manifest value.
 */
package com.fenvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetaDataUtilsTest {

    @Test
    public void absentKeysGiveEmptyAndFalse() {
        assertEquals("", MetaDataUtils.getStringValue("no.such.key"));
        assertEquals("", MetaDataUtils.getValueCaseToString("no.such.key"));
        assertFalse(MetaDataUtils.getBooleanValue("no.such.key"));
        assertEquals("299_pure", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
    }
}
