/*
 * Checks the agent's life cycle against the test HTTP server: startup from a properties file,
 * login, downloading the policy, the background refresh and the server's supplier calls. The tests
 * change what the server serves by editing policy() and calling saveData(). Each agent they start
 * is closed before the test ends, in a finally block where an assertion could fail first.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.ApiService;
import cn.net.calladex.edi.api.ApiServiceImpl;
import cn.net.calladex.edi.api.DrmServer;
import cn.net.calladex.edi.exception.DrmException;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Start and stop, the policy refresh, the deprecated paged supplier query.
 */
public class StartAndPolicyTest extends AgentTestSupport {

    @Test
    public void startsFromPropertiesDownloadsThePolicyAndStops() throws Exception {
        // A missing properties file fails inside getInstance instead of yielding an agent.
        assertThrows(DrmException.class, () -> DrmAgent.getInstance(new File(tmp.getRoot(), "missing.properties").getPath()));

        File policyFolder = tmp.newFolder();
        File properties = tmp.newFile("drm-config.properties");
        FileWriter writer = new FileWriter(properties);
        // Backslashes in the folder path become forward slashes because java.util.Properties reads
        // a backslash as an escape.
        writer.write("drm.serverip=127.0.0.1\ndrm.port=" + server.getAddress().getPort() + "\ndrm.secure=false\ndrm.user=sdk\n"
                + "drm.password=sdk-secret\npolicy.path=" + policyFolder.getPath().replace('\\', '/') + "\npolicy.refresh.interval=5\n");
        writer.close();

        DrmAgentImpl started = (DrmAgentImpl) DrmAgent.getInstance(properties.getPath());
        // The downloaded policy is stored under the login name as sdk.policy.dat in the configured
        // policy.path.
        assertTrue(new File(policyFolder, "sdk.policy.dat").isFile());
        assertEquals(server.getAddress().getPort(), started.getConfig().getPort());
        assertEquals(5, started.getConfig().getPolicyRefreshInterval());
        assertEquals("sdk", started.getSdkInfo().getLoginName());
        assertEquals(15, started.getSdkInfo().getPermission());
        started.close();
    }

    @Test
    public void loginChecksThePasswordAndTheExtendedLogins() throws Exception {
        File policyFolder = tmp.newFolder();
        assertThrows(DrmException.class, () -> newAgent("sdk", "wrong", policyFolder));
        // The policy file must be removed when the login is refused, not merely left stale.
        assertFalse("a refused policy file is deleted", new File(policyFolder, "sdk.policy.dat").exists());
        assertThrows(DrmException.class, () -> newAgent("sdk-ext", "wrong", tmp.newFolder()));

        // The extended login with its own password starts an agent whose SDK info names the sdk
        // account.
        DrmAgentImpl extended = newAgent("sdk-ext", "ext-secret", tmp.newFolder());
        assertEquals("sdk", extended.getSdkInfo().getLoginName());
        extended.close();
    }

    @Test
    public void updateSdkPolicyFileFetchesOnlyAChangedPolicy() throws Exception {
        ApiService api = new ApiServiceImpl(new DrmServer("127.0.0.1", server.getAddress().getPort(), false, "sdk", "sdk-secret", null));
        File policyFile = new File(tmp.newFolder(), "sdk.policy.dat");
        // With no local file, the first call downloads and returns true.
        assertTrue(api.updateSdkPolicyFile(policyFile));
        byte[] first = read(policyFile);

        // The modification time is set to a fixed value. A false result with that time unchanged
        // proves the matching hash stopped the download before any write.
        policyFile.setLastModified(1000000000000L);
        assertFalse(api.updateSdkPolicyFile(policyFile));
        assertEquals("nothing fetched", 1000000000000L, policyFile.lastModified());

        // Changing any policy field changes the served file's MD5, so the next call fetches again
        // and the stored bytes differ.
        policy().put("dynamicKey", "changed-dynamic-key");
        saveData();
        assertTrue(api.updateSdkPolicyFile(policyFile));
        assertFalse(Arrays.equals(first, read(policyFile)));

        DrmServer drmServer = new DrmServer("127.0.0.1", server.getAddress().getPort(), false, "sdk", "sdk-secret", "sdk");
        assertEquals("a configured path is kept", "sdk", drmServer.getPath());
        File missing = new File(tmp.getRoot(), "missing.dat");
        // A 404 from the download URL must raise DrmException and leave no partial file behind.
        assertThrows("a failed download is an error", DrmException.class,
                () -> drmServer.download("http://127.0.0.1:" + server.getAddress().getPort() + "/no/such/file", missing));
        assertFalse(missing.exists());
    }

    @Test
    public void scheduledRefreshReloadsAChangedPolicy() throws Exception {
        File policyFolder = tmp.newFolder();
        // This agent reads the original data and is closed before the data changes, so only the
        // refreshed agent can see the new policy.
        DrmAgentImpl old = newAgent("sdk", "sdk-secret", policyFolder);
        assertEquals("stub-dynamic-key", old.getDynamicKey());
        old.close();

        // The new data changes the dynamic key and the key value, drops the first account, which
        // the assertions show is alice, and replaces the API keys with api-key-2 alone.
        policy().put("dynamicKey", "changed-dynamic-key");
        ((ObjectNode) policy().get("keyInfo")).put("value", "ffeeddccbbaa99887766554433221100");
        ((ArrayNode) policy().get("accounts")).remove(0);
        policy().putArray("sdkAccounts").addObject().put("apiKey", "api-key-2");
        saveData();
        DrmAgentConfig config = config("sdk", "sdk-secret", policyFolder);
        config.setPolicyRefreshInterval(1);
        DrmAgentImpl refreshed = new DrmAgentImpl();
        refreshed.initConfig(config);
        try {
            // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the
            // refresh has loaded the new dynamic key.
            for (int i = 0; i < 100 && !"changed-dynamic-key".equals(refreshed.getDynamicKey()); i++) {
                Thread.sleep(100);
            }
            assertEquals("changed-dynamic-key", refreshed.getDynamicKey());
            // A changed key value must change the digest key too.
            assertFalse(old.getDigestKey().equals(refreshed.getDigestKey()));
            // The reload must drop accounts missing from the new policy, under the display name as
            // well as the login.
            assertEquals("removed accounts go", null, refreshed.findAccount("Alice Chen"));
            assertEquals(null, refreshed.findAccount("alice"));
            assertFalse("removed api keys go", refreshed.verifyApiKey("api-key-1"));
            assertTrue(refreshed.verifyApiKey("api-key-2"));
        } finally {
            refreshed.close();
        }
    }

    @Test
    public void pagedSupplierQueryIsDeprecated() throws Exception {
        ApiService api = new ApiServiceImpl(new DrmServer("127.0.0.1", server.getAddress().getPort(), false, "sdk", "sdk-secret", null));
        // The paged query fails with DrmException, while the unpaged list returns both suppliers
        // from the server's data.
        assertThrows(DrmException.class, () -> api.querySuppliers("supplier", 1, 10));
        assertEquals(2, api.listAllSuppliers().size());
    }
}
