package com.caltanix.mosdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MOUtilTest {
    @Test
    public void passwordsAreSentAsTheirMD5AndOnlyADigestIsAValidPassword() {
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", MOUtil.digest("secret"));
        assertTrue(MOUtil.validPassword(MOUtil.digest("")));
        assertFalse(MOUtil.validPassword("secret"));
        assertFalse(MOUtil.validPassword(null));
        assertNull(MOUtil.digest(null));
    }

    @Test
    public void accountNamesRefuseWhatMOUserWouldReadAsAnotherKindOfAccount() {
        assertTrue(MOUtil.validUser("player_01"));
        assertFalse(MOUtil.validUser("abc"));
        assertFalse(MOUtil.validUser("abcdefghijklmnopqrstu"));
        assertFalse(MOUtil.validUser("device@yk"));
        assertFalse(MOUtil.validUser("with space"));
        assertFalse(MOUtil.validUser(null));
    }

    @Test
    public void numbersAndDigests() {
        assertTrue(MOUtil.isDigits("0123"));
        assertFalse(MOUtil.isDigits(""));
        assertFalse(MOUtil.isDigits("-1"));
        assertEquals(-5, MOUtil.intValue(" -5 ", 0));
        assertEquals(9, MOUtil.intValue("five", 9));
        assertEquals("00ff10", MOUtil.toHexString(new byte[]{0, -1, 16}));
        assertTrue(MOUtil.validMD5("5EBE2294ECD0E0F08EAB7690D2A6EE69"));
        assertFalse(MOUtil.validMD5("5ebe2294ecd0e0f08eab7690d2a6ee6"));
        assertEquals("a+b%26c%3D", MOUtil.encodeURL("a b&c="));
        assertEquals("", MOUtil.encodeURL(null));
    }
}
