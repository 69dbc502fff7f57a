/*
 * Checks Encryption.decryptIfEncrypted. Values wrapped as ENC(...) by Encryption.encryptor
 * decrypt, while plain text and null pass through. An algorithm name that cannot be used makes
 * Encryption.make fall back to Algorithm.DEFAULT.
 */
package oceanic.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import oceanic.logger.AgentLogger;

class EncryptionTest {

    private static final AgentLogger LOGGER = AgentLogger.createDefault(new AgentPropertiesImpl(), "1");

    @Test
    void encryptedValuesAreDecryptedAndPlainOnesKept() {
        // A null name and an explicit name are both covered, and each round decrypts with the same
        // algorithm it encrypted with.
        for (String name : new String[] {null, "PBEWITHHMACSHA512ANDAES_256"}) {
            final Algorithm algorithm = Algorithm.fromName(name);
            final String encrypted = "ENC(" + Encryption.encryptor(algorithm).encrypt("s3cret") + ")";
            final Encryption encryption = Encryption.make(LOGGER, algorithm);
            assertEquals("s3cret", encryption.decryptIfEncrypted(encrypted));
            assertEquals("plain", encryption.decryptIfEncrypted("plain"));
            assertNull(encryption.decryptIfEncrypted(null));
        }
    }

    @Test
    void unusableAlgorithmFallsBackToTheDefault() {
        final String encrypted = "ENC(" + Encryption.encryptor(Algorithm.DEFAULT).encrypt("key") + ")";
        assertEquals("key", Encryption.make(LOGGER, Algorithm.fromName("PBEWithNoSuchThing")).decryptIfEncrypted(encrypted));
    }
}
