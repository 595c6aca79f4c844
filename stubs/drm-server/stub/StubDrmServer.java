// Stand-in for the DRM server: serves the SDK policy, suppliers and file
// permissions from a JSON data file, read again at every request.
package stub;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.RadixUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubDrmServer implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File dataFile;

    public StubDrmServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println(server.getAddress().getPort());
    }

    public static HttpServer start(File dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StubDrmServer(dataFile));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JsonNode data = MAPPER.readTree(dataFile);
            if ("GET".equals(method) && (path.equals("/sdk/policy/sdk") || path.equals("/agent/policy/sdk"))) {
                ObjectNode info = MAPPER.createObjectNode();
                info.put("hash", RadixUtils.bytesToHexString(md5(policyFile(data))));
                info.put("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/sdk/policy/download");
                sendJson(exchange, ok(info));
            } else if ("GET".equals(method) && path.equals("/sdk/policy/download")) {
                send(exchange, 200, "application/octet-stream", policyFile(data));
            } else if ("GET".equals(method) && (path.equals("/sdk/suppliers") || path.equals("/agent/suppliers"))) {
                sendJson(exchange, ok(data.get("suppliers")));
            } else if ("POST".equals(method) && (path.equals("/sdk/permQuery/fileAllPermission")
                    || path.equals("/agent/query/fileAllPermission") || path.equals("/sdk/permQuery/hasReadPermission"))) {
                JsonNode query = MAPPER.readTree(exchange.getRequestBody());
                String uuid = fileUuid(query.path("base64FileHeader").asText(""));
                if (uuid == null) {
                    ObjectNode answer = MAPPER.createObjectNode();
                    answer.put("code", 400);
                    answer.put("message", "not an encrypted file header");
                    sendJson(exchange, answer);
                    return;
                }
                int permission = permission(data, query.path("account").asText(""), uuid);
                ObjectNode answer = MAPPER.createObjectNode();
                answer.put("code", 200);
                if (path.endsWith("hasReadPermission")) {
                    answer.put("data", (permission & 1) != 0);
                } else {
                    answer.put("data", permission);
                }
                sendJson(exchange, answer);
            } else {
                sendError(exchange, 404, "not found: " + method + " " + path);
            }
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The policy file: a zip with one entry "sdk.policy", the enciphered policy JSON. */
    static byte[] policyFile(JsonNode data) throws IOException, InvalidKeyException {
        byte[] policy = MAPPER.writeValueAsString(data.get("policy")).getBytes(StandardCharsets.UTF_8);
        CodeDecoder.encryptByteArraySimple(policy, md5("POLICY_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), (byte) 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry entry = new ZipEntry("sdk.policy");
        entry.setTime(946684800000L);
        zip.putNextEntry(entry);
        zip.write(policy);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** The file UUID of an encrypted file's header, or null if it is not one. */
    static String fileUuid(String base64Header) {
        try {
            byte[] header = Base64.getDecoder().decode(base64Header);
            if (header.length != 256) {
                return null;
            }
            DrmFileHeadReader reader = new DrmFileHeadReader(header);
            if (!reader.isEncryptFile()) {
                return null;
            }
            return reader.readFileInfo().getFileUUID();
        } catch (IllegalArgumentException e) {
            return null;
        } catch (DrmException e) {
            return null;
        }
    }

    static int permission(JsonNode data, String account, String uuid) {
        int permission = 0;
        for (JsonNode grant : data.path("grants")) {
            if (account.equals(grant.path("account").asText())
                    && uuid.equalsIgnoreCase(grant.path("fileUuid").asText())) {
                permission |= grant.path("permission").asInt();
            }
        }
        return permission;
    }

    private static ObjectNode ok(JsonNode data) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("code", 200);
        answer.set("data", data);
        return answer;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("code", status);
        answer.put("message", message);
        send(exchange, status, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(answer));
    }

    private static void sendJson(HttpExchange exchange, JsonNode answer) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(answer));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
