/*
 * Gives each test a fresh copy of the JSON data in a temporary folder, a StubDrmServer reading
 * that copy, and an agent logged in as sdk. A test changes the policy by editing data, calling
 * saveData, and then building a new agent. Only the default agent is closed in the @After method;
 * any other agent a test creates must be closed by that test.
 */
package cn.net.calladex.edi.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stub.StubDrmServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

/**
 * Starts the stand-in DRM server on a free port with its own copy of the data file, and joins agents to it.
 */
public abstract class AgentTestSupport {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected HttpServer server;
    protected File dataFile;
    protected ObjectNode data;
    protected DrmAgentImpl agent;

    @Before
    public void startServer() throws Exception {
        // The file lives inside the TemporaryFolder rule, so JUnit deletes it after each test.
        dataFile = tmp.newFile("drm-server.json");
        // The path is relative, so the tests must run from the project root.
        data = (ObjectNode) MAPPER.readTree(new File("stubs/drm-server/drm-server.json"));
        // The copy is written before the server starts, so the server reads the copied data.
        saveData();
        // Port 0 lets the system choose a free port; config reads the real port back from the
        // server address.
        server = StubDrmServer.start(dataFile, 0);
        agent = newAgent("sdk", "sdk-secret", tmp.newFolder());
    }

    @After
    public void stopServer() {
        agent.close();
        server.stop(0);
    }

    protected void saveData() throws IOException {
        MAPPER.writeValue(dataFile, data);
    }

    /**
     * Returns the live node inside data, so put calls on it change data directly; saveData is
     * still needed before the server sees them.
     */
    protected ObjectNode policy() {
        return (ObjectNode) data.get("policy");
    }

    protected DrmAgentConfig config(String user, String password, File policyFolder) {
        DrmAgentConfig config = new DrmAgentConfig();
        config.setServerIp("127.0.0.1");
        config.setPort(server.getAddress().getPort());
        config.setUserId(user);
        config.setPassword(password);
        // Each agent gets its own policy folder so agents do not share stored policy files.
        config.setPolicyPath(policyFolder.getPath());
        return config;
    }

    protected DrmAgentImpl newAgent(String user, String password, File policyFolder) throws Exception {
        DrmAgentImpl newAgent = new DrmAgentImpl();
        newAgent.initConfig(config(user, password, policyFolder));
        return newAgent;
    }

    /** An agent whose SDK login has only these permission bits. */
    protected DrmAgentImpl agentWithPermission(int permission) throws Exception {
        ((ObjectNode) policy().get("sdkInfo")).put("permission", permission);
        saveData();
        return newAgent("sdk", "sdk-secret", tmp.newFolder());
    }

    protected static byte[] bytes(int size) {
        byte[] content = new byte[size];
        // Seeded with the size, so bytes(n) always returns the same content for the same n; tests
        // compare against a second bytes(30) call instead of keeping the first array.
        new Random(size).nextBytes(content);
        return content;
    }

    protected File file(byte[] content) throws IOException {
        // Called with no name, newFile creates a uniquely named file each time.
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    protected static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    protected static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int n;
        // Reads in 100-byte steps until end of stream and then closes the stream, so callers need
        // not close it.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
