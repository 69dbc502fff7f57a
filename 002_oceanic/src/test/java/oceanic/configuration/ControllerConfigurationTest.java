/*
 * Builds ControllerConfiguration from agent properties, with a temporary folder as home. The tests
 * check the mode, file paths, decrypted key and identity that it derives, and the
 * ConfigurationException messages it halts with. Setting OrgId switches from dedicated to web
 * portal mode, which has its own mandatory AWS keys and refuses a custom trust store. Relative
 * names, such as those of the rules file and the instance identity file, resolve against home.
 */
package oceanic.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.Messages;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.portal.PortalMode;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;

class ControllerConfigurationTest {

    private static final Logger LOGGER = AgentLogger.createDefault(new AgentPropertiesImpl(), "1");
    /**
     * Shared by all tests; the dedicated-mode test relies on it decrypting values made by a jasypt
     * StandardPBEStringEncryptor with its default algorithm and the password set there.
     */
    private static final Encryption ENCRYPTION = Encryption.make(LOGGER, Algorithm.DEFAULT);

    @TempDir
    Path home;

    /**
     * Both hosts are always set, so only the given pairs vary between tests; the pairs are put
     * afterwards and can override these two.
     */
    private ControllerConfiguration create(final String... settings) throws ConfigurationException {
        final Map<String, String> values = new HashMap<>();
        values.put("oceanic.ControllerHost", "127.0.0.1");
        values.put("oceanic.ElasticsearchHost", "127.0.0.1");
        for (int i = 0; i < settings.length; i += 2)
            values.put("oceanic." + settings[i], settings[i + 1]);
        final AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(values, home.toFile());
        return ControllerConfiguration.createFromProperties(LOGGER, home.toFile(), new File(home.toFile(), "oceanic.jar"),
                properties, ENCRYPTION);
    }

    @Test
    void dedicatedModeWithDefaultsAndDecryptedKey() throws Exception {
        final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword("oceanic");
        // The ENC(...) wrapping marks the value as encrypted; the configuration must strip it and
        // decrypt to controller-key.
        final String key = "ENC(" + encryptor.encrypt("controller-key") + ")";
        final ControllerConfiguration configuration = create("ControllerKey", key, "NodeId", "n1");
        assertEquals(PortalMode.DEDICATED, configuration.getNetworkConfiguration().getPortalMode());
        assertEquals("controller-key", configuration.getControllerKey());
        assertEquals(new File(home.toFile(), "rules.armr"), configuration.getRulesFile());
        assertEquals(new File(home.toFile(), "instance.oceanic.properties"), configuration.getInstanceIdentityFile());
        assertEquals("n1", configuration.getStartUpCredentials().getId());
    }

    @Test
    void webPortalModeNeedsAwsKeysAndRefusesATrustStore() throws Exception {
        // Each case adds one setting, which pins the order of the checks. A missing access key is
        // reported even though the secret key is missing too, then the secret key, then the trust
        // store. With both keys and a region set, web portal mode is built.
        assertEquals(Messages.AWS_ACCESS_KEY_IS_MANDATORY,
                assertThrows(ConfigurationException.class, () -> create("OrgId", "org")).getMessage());
        assertEquals(Messages.AWS_SECRET_KEY_IS_MANDATORY,
                assertThrows(ConfigurationException.class, () -> create("OrgId", "org", "accessKey", "a")).getMessage());
        assertEquals(Messages.CUSTOM_TRUST_STORE_NOT_SUPPORTED, assertThrows(ConfigurationException.class,
                () -> create("OrgId", "org", "accessKey", "a", "secretKey", "s", "trustStore", "ts.jks",
                        "trustStorePassword", "p")).getMessage());
        assertEquals(PortalMode.WEB_PORTAL, create("OrgId", "org", "accessKey", "a", "secretKey", "s", "region", "eu-west-1")
                .getNetworkConfiguration().getPortalMode());
    }

    @Test
    void sharedPropertiesLockOneInstanceFileEach() throws Exception {
        // Both configurations use the same home; with SharedProperties the second gets
        // instance2.oceanic.properties rather than the first one's file, and that file exists on
        // disk.
        final ControllerConfiguration first = create("SharedProperties", "true");
        final ControllerConfiguration second = create("SharedProperties", "true");
        assertEquals("instance.oceanic.properties", first.getInstanceIdentityFile().getName());
        assertEquals("instance2.oceanic.properties", second.getInstanceIdentityFile().getName());
        assertTrue(second.getInstanceIdentityFile().isFile());
    }

    @Test
    void rulesFileThatIsAFolderHalts() {
        // rules.local of . resolves to the home folder itself, so the rules path names a directory
        // and configuration halts.
        assertTrue(assertThrows(ConfigurationException.class, () -> create("rules.local", "."))
                .getMessage().endsWith("is a directory. Instance configuration is incorrect."));
    }

    @Test
    void elasticsearchIndexWithInvalidCharactersHalts() {
        // A slash is rejected in an index name, and the message carries the whole value.
        assertEquals(Messages.invalidCharacterInIndexName("Events/1"),
                assertThrows(ConfigurationException.class, () -> create("ElasticsearchIndex", "Events/1")).getMessage());
    }
}
