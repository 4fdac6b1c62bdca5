/*
 * Saves three users through one Plugin, loads them into a new Plugin, and checks their order, the
 * kinds parsed from their names, the modifiers, the token and the current user. clearUsers then
 * empties the stored data, so a third Plugin loads nothing.
 */
package com.caltanix.mosdk.caltanix;

import android.content.Context;

import com.caltanix.mosdk.MOUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginUsersTest {
    @Test
    public void storedUsersComeBackInOrderWithTheirKindAndTheLastUser() {
        Context aContext = RuntimeEnvironment.getApplication();
        Plugin aSaver = new Plugin();
        MOUser aGuest = aSaver.addUser(aContext, "u3", "dev3@yk", "t3", false, false, true);
        aGuest.setModifiers(Plugin.MOUSER_M_GUEST_SISKS_SHOWED);
        aSaver.addUser(aContext, "u1", "alice", "t1", false, false, true);
        // The name "dev2@fb42" loads as a quick account with Facebook id "fb42", and "dev3@yk"
        // loads as a guest of device "dev3".
        aSaver.addUser(aContext, "u2", "dev2@fb42", "t2", false, false, true);
        // The current user is saved with the list and comes back as getUser after loading.
        aSaver.setUser("u3");
        aSaver.saveUsers(aContext);

        Plugin aLoader = new Plugin();
        aLoader.loadUsers(aContext);
        assertEquals(3, aLoader.getUsersCount());
        // The loaded order is the reverse of the add order: u2, u1, u3 for adds of u3, u1, u2.
        MOUser aFacebook = aLoader.getUserAt(0);
        assertTrue(aFacebook.isQuickAccount());
        assertEquals("fb42", aFacebook.getFacebookID());
        assertEquals("t2", aFacebook.getToken());
        MOUser aPlain = aLoader.getUserAt(1);
        assertEquals("alice", aPlain.getName());
        assertFalse(aPlain.isQuickAccount());
        MOUser aLast = aLoader.getUserAt(2);
        assertTrue(aLast.isGuestAccount());
        assertEquals("dev3", aLast.getDevice());
        assertEquals(Plugin.MOUSER_M_GUEST_SISKS_SHOWED, aLast.getModifiers());
        assertEquals("u3", aLoader.getUser().getID());

        // After clearing, a new Plugin has no users and no current user.
        aLoader.clearUsers(aContext);
        Plugin aEmpty = new Plugin();
        aEmpty.loadUsers(aContext);
        assertEquals(0, aEmpty.getUsersCount());
        assertNull(aEmpty.getUser());
    }
}
