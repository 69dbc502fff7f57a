package oceanic.properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.NoIvGenerator;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.properties.PropertyValueEncryptionUtils;

import oceanic.Messages;
import oceanic.logger.Logger;

/**
 * Decrypts settings written as ENC(...) by a jasypt password-based encryptor. An algorithm this
 * JVM cannot use is replaced by the default one.
 */
public final class Encryption {

    /** The password the agent's settings are encrypted with. */
    static final String PASSWORD = "oceanic";

    private final Logger logger;
    private final StandardPBEStringEncryptor encryptor;

    private Encryption(final Logger logger, final StandardPBEStringEncryptor encryptor) {
        this.logger = logger;
        this.encryptor = encryptor;
    }

    public static Encryption make(final Logger logger, final Algorithm algorithm) {
        try {
            return new Encryption(logger, encryptor(algorithm));
        } catch (RuntimeException e) {
            logger.warning(Messages.failedToInitializeEncryption(algorithm.getName(), Algorithm.DEFAULT.getName()));
            return new Encryption(logger, encryptor(Algorithm.DEFAULT));
        }
    }

    static StandardPBEStringEncryptor encryptor(final Algorithm algorithm) {
        final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm(algorithm.getName());
        encryptor.setPassword(PASSWORD);
        encryptor.setIvGenerator(algorithm.needsIv() ? new RandomIvGenerator() : new NoIvGenerator());
        // Fails here, not at the first decryption, when the JVM lacks the algorithm.
        encryptor.initialize();
        return encryptor;
    }

    /** The decrypted value for ENC(...), the value itself otherwise (null stays null). */
    public String decryptIfEncrypted(final String value) {
        if (value == null || !PropertyValueEncryptionUtils.isEncryptedValue(value))
            return value;
        try {
            return PropertyValueEncryptionUtils.decrypt(value, encryptor);
        } catch (EncryptionOperationNotPossibleException e) {
            logger.severe(Messages.encryptionOperationFailed(Messages.ENCRYPTION_OPERATION_IS_NOT_POSSIBLE));
            return value;
        }
    }
}
