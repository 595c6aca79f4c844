// Example: encrypt a copy of a file, inspect it, then decrypt it again.
// Usage: java DrmAgentExample <drm-config.properties> <file> <account>
import cn.net.calladex.edi.client.DrmAgent;
import cn.net.calladex.edi.client.DrmAgentImpl;
import cn.net.calladex.edi.client.DrmAgentInf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class DrmAgentExample {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments fail here with an ArrayIndexOutOfBoundsException.
        String configPath = args[0];
        File original = new File(args[1]);
        String account = args[2];

        DrmAgentInf agent = DrmAgent.getInstance(configPath);
        try {
            // getAbsoluteFile gives a bare name such as a.pdf a parent directory, so the copy
            // becomes a.pdf.drm in that same directory.
            File copy = new File(original.getAbsoluteFile().getParentFile(), original.getName() + ".drm");
            // REPLACE_EXISTING lets a rerun overwrite a copy that is already there.
            Files.copy(original.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

            agent.encryptBasicFile(copy, account, 3);
            System.out.println("encrypted: " + agent.isEncrypted(copy));
            // The cast only works when getInstance returns a DrmAgentImpl; otherwise a
            // ClassCastException ends the run.
            System.out.println("file info: " + ((DrmAgentImpl) agent).getEncryptFileInfo(copy));
            System.out.println("permission of " + account + ": " + agent.getFilePermission(copy, account));

            agent.decrypt(copy);
            // Reads both files fully into memory to check that, after the encrypt and decrypt
            // calls, the copy holds the original bytes again.
            boolean same = Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
            System.out.println("decrypted copy equals original: " + same);
        } finally {
            // Runs on every path, including when a step above throws.
            agent.close();
        }
    }
}
