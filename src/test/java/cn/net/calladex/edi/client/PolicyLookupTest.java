/*
 * Checks the agent's lookups into the loaded policy: accounts by login or display name, secret and
 * user levels by number, departments the caller supplies, and the digest and dynamic keys. The
 * expected counts and values match the data the test server serves.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.policy.Department;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Looking up the policy's accounts, levels, departments and keys.
 */
public class PolicyLookupTest extends AgentTestSupport {

    @Test
    public void lookUps() throws Exception {
        assertEquals("alice", agent.findAccount("alice").getLoginName());
        // Both names resolve to the very same account object, not to equal copies.
        assertSame(agent.findAccount("alice"), agent.findAccount("Alice Chen"));
        assertEquals(Long.valueOf(2), agent.findAccount("bob").getUserLevelId());
        assertNull(agent.findAccount("dave"));
        assertEquals(2, agent.findAllAccounts().size());

        assertEquals(7, agent.getSecretLevel(7).getLevel());
        // User level 2 exists but secret level 2 does not, so the two level tables are looked up
        // separately.
        assertNull(agent.getSecretLevel(2));
        assertEquals(2, agent.getUserLevel(2).getLevel());
        assertEquals(3, agent.findAllSecretLevels().size());
        assertEquals(2, agent.findAllUserLevels().size());

        Department sales = new Department();
        sales.setId(10L);
        Department finance = new Department();
        finance.setId(20L);
        agent.setDepartments(Arrays.asList(sales, finance));
        assertSame(finance, agent.getDepartment(20L));
        agent.setDepartments(Arrays.asList(sales));
        assertNull("setDepartments replaces the departments", agent.getDepartment(20L));
        assertEquals(1, agent.findAllDepartments().size());

        // The digest key is expected to be the MD5 of the UTF-8 bytes of the policy's key value,
        // the string StartAndPolicyTest replaces under keyInfo.value.
        byte[] digest = MessageDigest.getInstance("MD5").digest("00112233445566778899aabbccddeeff".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02X writes each byte as two uppercase hex digits with a leading zero, so byte 0x0A
            // becomes "0A" and the 16-byte digest becomes 32 characters.
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), agent.getDigestKey());
        assertEquals("stub-dynamic-key", agent.getDynamicKey());
    }
}
