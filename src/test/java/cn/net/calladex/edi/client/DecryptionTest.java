/*
 * Decrypts the same encrypted data through every decrypt form and compares the result with the
 * original content. The tests also check that plaintext is refused, that a changed key refuses
 * decryption and leaves the file untouched, that permission bits limit decryption, and that header
 * inspection validates header length and contents.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.exception.DrmException;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Every form of decryption, and inspecting files and headers.
 */
public class DecryptionTest extends AgentTestSupport {

    @Test
    public void everyDecryptionGivesTheBytesBackForEmptyWholeBlockAndTailBodies() throws Exception {
        // Sizes 0, 4096 and 4103 give an empty body, whole 16-byte blocks, and 256 blocks plus a
        // 7-byte tail.
        for (int size : new int[] { 0, 4096, 4103 }) {
            byte[] content = bytes(size);
            File file = file(content);
            agent.encryptBasicFile(file, "alice", 3);
            byte[] encrypted = read(file);
            // The output is a 256-byte header plus a body of the same length as the plaintext.
            assertEquals(256 + size, encrypted.length);

            assertArrayEquals(content, read(agent.decrypt(new FileInputStream(file))));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            OutputStream decryptor = agent.decrypt(plain);
            // Writes 100 bytes at a time, so the 256-byte header arrives split across three writes
            // (100, 100, 56).
            for (int i = 0; i < encrypted.length; i += 100) {
                decryptor.write(encrypted, i, Math.min(100, encrypted.length - i));
            }
            decryptor.close();
            assertArrayEquals(content, plain.toByteArray());
            plain = new ByteArrayOutputStream();
            // The return value is the plaintext length, which excludes the 256 header bytes.
            assertEquals(size, agent.decrypt(new ByteArrayInputStream(encrypted), plain));
            assertArrayEquals(content, plain.toByteArray());
            plain = new ByteArrayOutputStream();
            // Each read is capped at 100 bytes, so the header arrives in pieces instead of in one
            // read.
            agent.decrypt(new FilterInputStream(new ByteArrayInputStream(encrypted)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 100));
                }
            }, plain);
            assertArrayEquals("a stream that gives the header in pieces", content, plain.toByteArray());
            // The file form replaces the file's content with the plaintext.
            agent.decrypt(file);
            assertArrayEquals(content, read(file));
        }
    }

    @Test
    public void plainDataIsNotDecrypted() throws Exception {
        byte[] content = bytes(300);
        // 300 random bytes carry no valid header. The input-stream form throws DrmException at
        // once, while the output-stream form can only throw IOException from write.
        assertThrows(DrmException.class, () -> agent.decrypt(new ByteArrayInputStream(content)));
        OutputStream decryptor = agent.decrypt(new ByteArrayOutputStream());
        assertThrows(IOException.class, () -> decryptor.write(content));
        assertThrows(DrmException.class, () -> agent.decrypt(file(content)));
    }

    @Test
    public void aWrongKeyIsRefusedAndTheFileKept() throws Exception {
        File file = file(bytes(300));
        agent.encryptBasicFile(file, "alice", 3);
        byte[] encrypted = read(file);
        ((ObjectNode) policy().get("keyInfo")).put("value", "ffeeddccbbaa99887766554433221100");
        saveData();
        DrmAgentImpl other = newAgent("sdk", "sdk-secret", tmp.newFolder());
        assertThrows(DrmException.class, () -> other.decrypt(file));
        // A failed in-place decrypt leaves the encrypted file byte-for-byte unchanged.
        assertArrayEquals(encrypted, read(file));
        assertThrows(DrmException.class, () -> other.decrypt(new ByteArrayInputStream(encrypted)));
        assertThrows(IOException.class, () -> other.decrypt(new ByteArrayOutputStream()).write(encrypted));
        other.close();
    }

    @Test
    public void decryptionNeedsTheDecryptBits() throws Exception {
        File own = file(bytes(30));
        File others = file(bytes(30));
        // This file's author is sdk, the agent's own login; the other file names another author.
        agent.encryptBasicFile(own, "sdk", 3);
        agent.encryptAuthFile(others, "alice", 3, "bob", 1, null, null, false, false);

        // Bit 2 is missing but bit 4 is set. Stream decryption is refused even for the login's own
        // file, while the in-place file decryption below succeeds.
        DrmAgentImpl limited = agentWithPermission(1 | 4 | 8);
        assertThrows(DrmException.class, () -> limited.decrypt(new FileInputStream(own)));
        limited.decrypt(own);
        // bytes(30) regenerates the same content from its seed.
        assertArrayEquals(bytes(30), read(own));
        assertThrows("limited decryption opens only the login's own files", DrmException.class, () -> limited.decrypt(others));
        limited.close();

        // Neither bit 2 nor bit 4 is set, so even the file form is refused.
        DrmAgentImpl none = agentWithPermission(1 | 8);
        assertThrows(DrmException.class, () -> none.decrypt(others));
        none.close();
    }

    @Test
    public void inspection() throws Exception {
        File plainFile = file(bytes(300));
        assertFalse(agent.isEncrypted(plainFile));
        // The first 256 bytes of a plain file are not a header, and this check returns false
        // instead of throwing.
        assertFalse(agent.isEncrypted(Arrays.copyOf(read(plainFile), 256)));
        // For the same file, getDrmFileInfo throws where isEncrypted returns false.
        assertThrows(DrmException.class, () -> agent.getDrmFileInfo(plainFile));

        File file = file(bytes(300));
        agent.encryptAuthFile(file, "alice", 7, "bob", 1, null, null, false, false);
        byte[] header = Arrays.copyOf(read(file), 256);
        assertTrue(agent.isEncrypted(file));
        assertTrue(agent.isEncrypted(header));
        assertTrue(agent.isEncrypted(new FileInputStream(file)));
        assertEquals(7, agent.getDrmFileInfo(file).getSecretLevelId());
        // The file form and the header-array form decode the same UUID.
        assertEquals(agent.getDrmFileInfo(file).getFileUUID(), agent.getDrmFileInfo(header).getFileUUID());
        String json = agent.getEncryptFileInfo(file);
        // The JSON holds the header fields together with the fields of the authorisation
        // extension.
        assertTrue(json, json.contains("\"authorId\":\"alice\"") && json.contains("\"authUserId\":\"bob\""));

        // A header array that is not exactly 256 bytes throws DrmException instead of returning
        // false.
        assertThrows("a header of the wrong length", DrmException.class, () -> agent.isEncrypted(Arrays.copyOf(header, 255)));
        assertThrows(DrmException.class, () -> agent.getDrmFileInfo(Arrays.copyOf(header, 257)));
        // Flipping one bit at positions 20, 100 and 250 must make the header check fail, which
        // isEncrypted reports as false.
        for (int index : new int[] { 20, 100, 250 }) {
            byte[] tampered = header.clone();
            tampered[index] ^= 1;
            assertFalse("a tampered header at " + index, agent.isEncrypted(tampered));
        }
    }
}
