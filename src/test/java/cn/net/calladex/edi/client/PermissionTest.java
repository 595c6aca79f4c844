/*
 * Checks how the agent rates one user's rights on an encrypted file from four sources: ownership,
 * the user's readable secret level, an authorised user with a time window in the header, and
 * grants held by the server. Three helpers each encrypt a fresh 20-byte file in one of the three
 * forms. Each test then calls getFilePermission, getRemoteFilePermission or hasReadPermission with
 * either the File or only its first 256 bytes. A plain 300-byte file is used as input that is not
 * encrypted.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.exception.DrmException;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * File permission and read permission, from the policy, the header and the server.
 * The stand-in's policy: alice (level 1) owns with 15 and reads secret level 3; bob (level 2) owns with 15
 * and reads secret level 1; carol has no account but a grant of 3 on GRANTED_UUID.
 */
public class PermissionTest extends AgentTestSupport {

    /**
     * granted() writes this UUID into the header, and the server matches a grant by the UUID it
     * reads back from the header, ignoring case.
     */
    private static final String GRANTED_UUID = "6f1c2b9e-3d4a-4b5c-8d7e-9f0a1b2c3d4e";
    /**
     * PAST and FUTURE lie one hour either side of class loading, so a window built from them keeps
     * its open or closed state only while the run takes less than that hour.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 3600000L);
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 3600000L);

    private File basic(String author, int secretLevel) throws Exception {
        File file = file(bytes(20));
        agent.encryptBasicFile(file, author, secretLevel);
        return file;
    }

    /**
     * The author is always alice. The tests pass null for one end of the window and PAST or FUTURE
     * for the other.
     */
    private File authorised(int secretLevel, String authUser, int permission, Date start, Date end) throws Exception {
        File file = file(bytes(20));
        agent.encryptAuthFile(file, "alice", secretLevel, authUser, permission, start, end, false, false);
        return file;
    }

    private File granted(int secretLevel) throws Exception {
        File file = file(bytes(20));
        agent.encryptMbFile(file, GRANTED_UUID, "alice", secretLevel, "11111111-2222-3333-4444-555555555555");
        return file;
    }

    @Test
    public void filePermission() throws Exception {
        File alicesFile = basic("alice", 5);
        assertEquals("owner", 15, agent.getFilePermission(alicesFile, "alice"));
        // Owner matching also accepts the account's display name, the same name findAccount
        // resolves in PolicyLookupTest.
        assertEquals("owner by auth name", 15, agent.getFilePermission(alicesFile, "Alice Chen"));
        assertEquals("neither owner nor level", 0, agent.getFilePermission(alicesFile, "bob"));
        // Bob's readable secret level gives only the read bit 1, not the owner's 15.
        assertEquals("secret level", 1, agent.getFilePermission(basic("alice", 1), "bob"));

        // Passing only the first 256 bytes shows the header alone is enough; 256 is also the exact
        // length the server accepts as a header.
        byte[] header = Arrays.copyOf(read(authorised(5, "carol", 4, PAST, FUTURE)), 256);
        assertEquals("authorised user inside the window", 4, agent.getFilePermission(header, "carol"));
        assertEquals(0, agent.getFilePermission(header, "dave"));
        // The window opens an hour from now, so carol gets 0 even though the header names her.
        assertEquals("before the window", 0, agent.getFilePermission(authorised(5, "carol", 4, FUTURE, null), "carol"));
        assertEquals("after the window", 0, agent.getFilePermission(authorised(5, "carol", 4, null, PAST), "carol"));

        File grantedFile = granted(5);
        // Carol has no account, so the 3 can only come from the server's grant lookup.
        assertEquals("the server's grant", 3, agent.getFilePermission(grantedFile, "carol"));
        // getFilePermission answers 0 for a file that is not encrypted, while the remote and read
        // checks below throw.
        assertEquals(0, agent.getFilePermission(file(bytes(300)), "carol"));
    }

    @Test
    public void remoteFilePermissionAsksTheServerAlone() throws Exception {
        File grantedFile = granted(5);
        assertEquals(3, agent.getRemoteFilePermission(grantedFile, "carol"));
        // Alice owns this file, yet the remote call returns 0, so local owner rules are not
        // consulted.
        assertEquals(0, agent.getRemoteFilePermission(grantedFile, "alice"));
        assertThrows(DrmException.class, () -> agent.getRemoteFilePermission(file(bytes(300)), "carol"));
    }

    @Test
    public void readPermissionBySecretLevel() throws Exception {
        // Some secret levels settle the answer on their own: these read as true for dave, who has
        // no account, and the next ones read as false even for the owner alice. Other levels, such
        // as 7 below, fall through to the owner, level and server rules.
        for (int level : new int[] { 1, 2, 5, 6, 9, 20 }) {
            assertTrue("level " + level, agent.hasReadPermission(basic("bob", level), "dave"));
        }
        for (int level : new int[] { 0, 4, 8, 12 }) {
            assertFalse("level " + level, agent.hasReadPermission(basic("alice", level), "alice"));
        }
        assertThrows(DrmException.class, () -> agent.hasReadPermission(file(bytes(300)), "alice"));
    }

    @Test
    public void readPermissionByLocalRulesThenTheServer() throws Exception {
        assertTrue("owner", agent.hasReadPermission(basic("alice", 7), "alice"));
        // Bob's file at level 3 is readable by alice through her readable secret level, not
        // through ownership.
        assertTrue("secret level", agent.hasReadPermission(basic("bob", 3), "alice"));
        assertFalse(agent.hasReadPermission(basic("alice", 7), "bob"));
        // Permission 1 is the read bit, so it is enough for a read inside the window.
        assertTrue("authorised user", agent.hasReadPermission(authorised(10, "carol", 1, PAST, FUTURE), "carol"));
        assertFalse("after the window", agent.hasReadPermission(authorised(10, "carol", 1, null, PAST), "carol"));
        byte[] header = Arrays.copyOf(read(granted(11)), 256);
        // The server answers a read query with whether bit 1 of the grant is set; carol's grant of
        // 3 has it.
        assertTrue("the server's grant", agent.hasReadPermission(header, "carol"));
        assertFalse(agent.hasReadPermission(header, "dave"));
    }
}
