/*
 * Checks that CkhCredStore keeps one login string in ckh_login.bin under a key from
 * AndroidKeyStore and reads it back. It also checks that CkhCredStore deletes any file it cannot
 * open, so that load() answers "".
 */
package dev.norvanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

public class CredStoreTest extends AppTestBase {
    private File file;

    @Before
    public void start() {
        launch();
        file = new File(ctx.getFilesDir(), "ckh_login.bin");
    }

    @Test
    public void theLastLoginIsSealedAndReadBack() throws Exception {
        assertTrue(CkhCredStore.save("player:secret"));

        byte[] blob = Files.readAllBytes(file.toPath());
        assertArrayEquals(CkhCredStore.MAGIC, Arrays.copyOf(blob, 4));
        assertEquals(12, blob[4]);
        // 4 magic bytes, a byte holding 12, then 12 bytes, the 13 bytes of text and 16 more make
        // 46 bytes.
        assertEquals(4 + 1 + 12 + "player:secret".length() + 16, blob.length);
        assertFalse(new String(blob, "US-ASCII").contains("secret"));
        assertEquals("player:secret", CkhCredStore.load());

        // An empty or null login removes the file instead of sealing it.
        assertTrue(CkhCredStore.save(""));
        assertFalse(file.exists());
        assertEquals("", CkhCredStore.load());
        CkhCredStore.save("again");
        assertTrue(CkhCredStore.save(null));
        assertFalse(file.exists());
    }

    @Test
    public void aFileThatCannotBeOpenedIsDeleted() throws Exception {
        CkhCredStore.save("player:secret");
        byte[] sealed = Files.readAllBytes(file.toPath());
        byte[] changed = sealed.clone();
        changed[changed.length - 1] ^= 1;
        byte[] foreign = sealed.clone();
        foreign[0] = 'X';
        // A flipped last byte, a foreign magic and a file cut to 20 bytes each fail to open.
        for (byte[] bad : new byte[][] {changed, foreign, Arrays.copyOf(sealed, 20)}) {
            Files.write(file.toPath(), bad);
            assertEquals("", CkhCredStore.load());
            assertFalse(file.exists());
        }

        Files.write(file.toPath(), sealed);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // With the key gone even an intact file cannot be opened, so it is deleted too.
        store.deleteEntry("ckh_login_v1");
        assertEquals("", CkhCredStore.load());
        assertFalse(file.exists());
    }
}
