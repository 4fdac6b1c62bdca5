/*
 * Plain JUnit tests of MOUtil's password digest and account-name checks.
 */
package com.caltanix.mosdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MOUtilTest {
    @Test
    public void passwordsAreSentAsTheirMD5AndOnlyADigestIsAValidPassword() {
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", MOUtil.digest("secret"));
        // Only a digest counts as a valid password, even the digest of an empty string; null is
        // refused, and digest(null) gives null.
        assertTrue(MOUtil.validPassword(MOUtil.digest("")));
        assertFalse(MOUtil.validPassword("secret"));
        assertFalse(MOUtil.validPassword(null));
        assertNull(MOUtil.digest(null));
    }

    @Test
    public void accountNamesRefuseWhatMOUserWouldReadAsAnotherKindOfAccount() {
        assertTrue(MOUtil.validUser("player_01"));
        // Three characters and twenty-one are both refused, as are @ and spaces.
        assertFalse(MOUtil.validUser("abc"));
        assertFalse(MOUtil.validUser("abcdefghijklmnopqrstu"));
        assertFalse(MOUtil.validUser("device@yk"));
        assertFalse(MOUtil.validUser("with space"));
        assertFalse(MOUtil.validUser(null));
    }
}
