/*
 * Runs each kind of encryption (basic, authorised, watermark, supplier, MB and caller-built),
 * mostly in file, output-stream and input-stream form. Each test reads the header fields back and
 * decrypts to the original bytes. Fixed dates and UUIDs make the read-back values exact.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.MbInfo;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.header.reader.SupplierFileInfo;
import cn.net.calladex.edi.header.reader.WatermarkFileInfo;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Each kind of encryption, read back with its fields and decrypted.
 */
public class EncryptionTest extends AgentTestSupport {

    /**
     * The 123 ms and 456 ms parts check that the header's time fields keep milliseconds.
     */
    private static final Date START = new Date(1700000000123L);
    private static final Date END = new Date(4100000000456L);
    /**
     * Written in the 8-4-4-4-12 form that DrmUUID accepts.
     */
    private static final String FILE_UUID = "6f1c2b9e-3d4a-4b5c-8d7e-9f0a1b2c3d4e";
    private static final String RULE_ID = "11111111-2222-3333-4444-555555555555";

    /**
     * The encryptor is closed before out is read, so everything it writes, including anything
     * written at close, is in the result.
     */
    private static byte[] encryptStream(OutputStream encryptor, ByteArrayOutputStream out, byte[] content) throws Exception {
        encryptor.write(content);
        encryptor.close();
        return out.toByteArray();
    }

    private byte[] decrypt(byte[] encrypted) throws Exception {
        return read(agent.decrypt(new ByteArrayInputStream(encrypted)));
    }

    private DrmFileInfo info(byte[] encrypted) throws Exception {
        // The first 256 bytes of the encrypted data are the header.
        return agent.getDrmFileInfo(Arrays.copyOf(encrypted, 256));
    }

    @Test
    public void basicEncryption() throws Exception {
        byte[] content = bytes(1000);
        File file = file(content);
        // Returns the plaintext length, 1000, while the file grows by the 256-byte header to 1256.
        assertEquals(1000, agent.encryptBasicFile(file, "Alice Chen", 3));
        assertEquals(1256, file.length());
        // The author was passed as a display-style name but is read back as a short login, which
        // shows the agent turns one into the other before writing the header.
        assertEquals("alice", agent.getDrmFileInfo(file).getAuthorId());
        assertEquals(1, agent.getDrmFileInfo(file).getFileType());
        // A file that already carries a header cannot be encrypted again.
        assertThrows("an encrypted file is refused", DrmException.class, () -> agent.encryptBasicFile(file, "alice", 3));
        agent.decrypt(file);
        assertArrayEquals(content, read(file));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] encrypted = encryptStream(agent.encryptBasicStream(out, "alice", 3), out, content);
        assertEquals(3, info(encrypted).getSecretLevelId());
        assertArrayEquals(content, decrypt(encrypted));
        // Encrypting from an InputStream returns another stream that yields header and body.
        assertArrayEquals(content, decrypt(read(agent.encryptBasicStream(new ByteArrayInputStream(content), "alice", 3))));
    }

    @Test
    public void encryptionNeedsTheEncryptBit() throws Exception {
        // Bit 1 is missing, so every form of encryption must fail.
        DrmAgentImpl withoutEncrypt = agentWithPermission(2 | 4 | 8);
        File file = file(bytes(10));
        assertThrows(DrmException.class, () -> withoutEncrypt.encryptBasicFile(file, "alice", 3));
        assertThrows(DrmException.class, () -> withoutEncrypt.encryptBasicStream(new ByteArrayOutputStream(), "alice", 3));
        assertThrows(DrmException.class, () -> withoutEncrypt.encryptMbFile(file, null, "alice", 3, RULE_ID));
        // The refused file keeps its plaintext.
        assertArrayEquals(bytes(10), read(file));
        withoutEncrypt.close();
    }

    @Test
    public void authorisedEncryption() throws Exception {
        byte[] content = bytes(40);
        File file = file(content);
        // Arguments after the secret level: an authorised user, permission 5, start, end, then the
        // screen and print watermark flags.
        agent.encryptAuthFile(file, "alice", 3, "Alice Chen", 5, START, END, true, false);
        AuthFileInfo auth = (AuthFileInfo) agent.getDrmFileInfo(file).getDrmExtInfo();
        assertEquals("alice", auth.getAuthUserId());
        assertEquals(5, auth.getPermission());
        assertEquals(START, auth.getStartTime());
        assertEquals(END, auth.getEndTime());
        assertEquals(1, auth.getSupportScreenWaterMark());
        assertEquals(0, auth.getSupportPrintWaterMark());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null start time is stored and read back as null.
        byte[] encrypted = encryptStream(agent.encryptAuthStream(out, "alice", 3, "bob", 7, null, END, false, true), out, content);
        auth = (AuthFileInfo) info(encrypted).getDrmExtInfo();
        assertEquals("bob", auth.getAuthUserId());
        assertNull(auth.getStartTime());
        assertEquals(1, auth.getSupportPrintWaterMark());
        assertArrayEquals(content, decrypt(encrypted));
        encrypted = read(agent.encryptAuthStream(new ByteArrayInputStream(content), "alice", 3, "bob", 7, START, END, false, false));
        assertEquals(7, ((AuthFileInfo) info(encrypted).getDrmExtInfo()).getPermission());
        assertArrayEquals(content, decrypt(encrypted));
    }

    @Test
    public void watermarkEncryption() throws Exception {
        byte[] content = bytes(33);
        File file = file(content);
        // The extension text is longer than its 28-byte field and is read back truncated.
        agent.encryptWatermarkAuthFile(file, "alice", 3, "Alice Chen", 9, START, "127.0.0.1", "aa:bb:cc:dd:ee:ff", "a watermark text longer than its 28 bytes");
        WatermarkFileInfo watermark = (WatermarkFileInfo) agent.getDrmFileInfo(file).getDrmExtInfo();
        assertEquals("alice", watermark.getAuthUserId());
        assertEquals(9, watermark.getPermission());
        assertEquals(START, watermark.getDownloadTime());
        assertEquals("127.0.0.1", watermark.getIpAddr());
        assertEquals("aa:bb:cc:dd:ee:ff", watermark.getMacAddr());
        assertEquals("a watermark text longer than", watermark.getExtInfo());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] encrypted = encryptStream(agent.encryptWatermarkAuthString(out, "alice", 3, "bob", 9, START, "ip", "mac", "text"), out, content);
        assertEquals("bob", ((WatermarkFileInfo) info(encrypted).getDrmExtInfo()).getAuthUserId());
        assertArrayEquals(content, decrypt(encrypted));
    }

    @Test
    public void supplierFiles() throws Exception {
        // The supplier list comes from the stub server's data.
        assertEquals("Supplier One", agent.listAllSuppliers().get(0).getName());
        byte[] content = bytes(50);
        File file = file(content);
        // Supplier encryption is refused on plaintext and needs a file that is already encrypted.
        assertThrows("a plaintext file is refused", DrmException.class,
                () -> agent.encryptSupplierFile(file, new String[] { "101" }, 1, START, END, false, false, 3));

        agent.encryptAuthFile(file, "alice", 3, "bob", 5, START, END, true, false);
        // Supplier encryption keeps the earlier author and authorisation fields: the auth type,
        // permission 5 and the screen watermark show up in SupplierFileInfo.
        agent.encryptSupplierFile(file, new String[] { "101", "102" }, 1, START, END, false, true, 3);
        DrmFileInfo fileInfo = agent.getDrmFileInfo(file);
        assertEquals("alice", fileInfo.getAuthorId());
        SupplierFileInfo supplier = (SupplierFileInfo) fileInfo.getDrmExtInfo();
        assertArrayEquals(new String[] { "101", "102" }, supplier.getSupplierId());
        assertEquals(1, supplier.getSupplierPermission());
        assertEquals(END, supplier.getSupplierEndTime());
        assertTrue(supplier.isSupplierSupportPrintWaterMark());
        assertEquals(3, supplier.getOpenLimit());
        assertTrue(supplier.isAuthFileType());
        assertEquals(5, supplier.getAuthPerimssion());
        assertTrue(supplier.isAuthSupportScreenWaterMark());
        agent.decrypt(file);
        assertArrayEquals(content, read(file));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] encrypted = encryptStream(agent.encryptSupplierStream(out, "alice", 3, new String[] { "102" }, 2, START, END, 4), out, content);
        supplier = (SupplierFileInfo) info(encrypted).getDrmExtInfo();
        // A stream encrypted straight to supplier form has no earlier authorisation, so the
        // auth-type flag is false.
        assertFalse(supplier.isAuthFileType());
        assertArrayEquals(new String[] { "102" }, supplier.getSupplierId());
        assertArrayEquals(content, decrypt(encrypted));
    }

    @Test
    public void monthlyBillFiles() throws Exception {
        byte[] content = bytes(20);
        File file = file(content);
        agent.encryptMbFile(file, FILE_UUID, "alice", 3, RULE_ID);
        MbInfo mbInfo = agent.readMbInfo(file);
        assertEquals(0, mbInfo.getCode());
        assertEquals(FILE_UUID, mbInfo.getFileUuid());
        assertEquals("alice", mbInfo.getAuthorId());
        assertEquals(3, mbInfo.getSecretLevelId());
        assertEquals(RULE_ID, mbInfo.getRuleId());
        // The start of secrecy is the time of encryption, checked to within one minute.
        assertTrue(Math.abs(mbInfo.getStartKeepSecret().getTime() - System.currentTimeMillis()) < 60000);
        agent.decrypt(file);
        assertArrayEquals(content, read(file));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank file UUID is not kept as given, so the header gets a different UUID.
        byte[] encrypted = encryptStream(agent.encryptMbStream(out, " ", "bob", 1, RULE_ID), out, content);
        assertFalse(FILE_UUID.equals(info(encrypted).getFileUUID()));
        assertArrayEquals(content, decrypt(encrypted));
        encrypted = read(agent.encryptMbStream(new ByteArrayInputStream(content), FILE_UUID, "bob", 1, RULE_ID));
        assertEquals(FILE_UUID, info(encrypted).getFileUUID());
        assertArrayEquals(content, decrypt(encrypted));
        // A rule id that is not in UUID form is refused.
        assertThrows("a rule id must be a UUID", DrmException.class, () -> agent.encryptMbStream(new ByteArrayOutputStream(), null, "bob", 1, "rule"));

        assertTrue(agent.verifyApiKey("api-key-1"));
        assertFalse(agent.verifyApiKey("api-key-2"));
    }

    @Test
    public void readMbInfoErrorCodes() throws Exception {
        // Expected codes: 1 for a missing file, 52 for a file under 256 bytes, 4 for a header that
        // is not an MB header, whether it is all zeros or a basic header.
        assertEquals(1, agent.readMbInfo(new File(tmp.getRoot(), "missing")).getCode());
        assertEquals("the driver's dsmread: file shorter than a header", 52, agent.readMbInfo(file(bytes(100))).getCode());
        assertEquals("the driver's header is no MB header", 4, agent.readMbInfo(file(new byte[300])).getCode());
        File basic = file(bytes(10));
        agent.encryptBasicFile(basic, "alice", 3);
        assertEquals(4, agent.readMbInfo(basic).getCode());
    }

    @Test
    public void filesBuiltByTheCaller() throws Exception {
        byte[] content = bytes(70);
        BasicFileHead header = new BasicFileHead("alice", 0, 3);
        // The caller builds the header and the body separately and joins them: 256 header bytes
        // followed by the encrypted body.
        byte[] head = agent.digestHeader(header);
        byte[] body = agent.encrypt(content, agent.generatorFileKey(header));
        byte[] encrypted = Arrays.copyOf(head, 256 + body.length);
        System.arraycopy(body, 0, encrypted, 256, body.length);

        // A header built by the caller passes the same check as one the agent writes itself.
        assertTrue(agent.isEncrypted(head));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        agent.decrypt(new ByteArrayInputStream(encrypted), plain);
        assertArrayEquals(content, plain.toByteArray());
    }
}
