/*
 * Builds an immutable controller configuration from agent properties in a single static factory
 * pass. That pass checks the rules file, picks an instance identity file and, when shared
 * properties are on, locks it. It also records the host and path fingerprint, decrypts the
 * controller key and reads the start-up node credentials. It then builds one of two connection
 * setups, chosen by whether an org id is set. With shared properties, an agent holds an exclusive
 * OS lock on a numbered instance file for as long as the channel kept in
 * InstanceIdentityConfiguration stays open. Invalid settings surface as ConfigurationException.
 */
package oceanic.configuration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;

import oceanic.Messages;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.portal.ControllerUnavailableAction;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.utils.FilePathUtils;
import oceanic.utils.NetworkUtils;
import oceanic.utils.StringUtils;

public class ControllerConfiguration {

	private static final String DEFAULT_RULES_FILENAME = "rules.armr";

	/**
	 * Highest instance number tried: "instance.<name>" counts as number 1, then "instance2.<name>"
	 * up to "instance128.<name>", so at most 128 agents can share one properties file.
	 */
	private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;

	private final File rulesFile;

	private final InstanceIdentityConfiguration instanceIdentityConfiguration;

	private final NodeFingerprint nodeFingerprint;

	private final ControllerUnavailableAction controllerUnavailableAction;

	private final String controllerKey;

	private final NetworkConfiguration networkConfiguration;

	private final NodeCredentials startUpCredentials;

	/**
	 * Private, so instances come only from createFromProperties.
	 */
	private ControllerConfiguration(File rulesFile,
	        InstanceIdentityConfiguration instanceIdentityConfiguration,
	        NodeFingerprint nodeFingerprint,
	        ControllerUnavailableAction controllerUnavailableAction, String controllerKey,
	        NetworkConfiguration networkConfiguration,
	        NodeCredentials startUpCredentials) {
		this.rulesFile = rulesFile;
		this.instanceIdentityConfiguration = instanceIdentityConfiguration;
		this.nodeFingerprint = nodeFingerprint;
		this.controllerUnavailableAction = controllerUnavailableAction;
		this.controllerKey = controllerKey;
		this.networkConfiguration = networkConfiguration;
		this.startUpCredentials = startUpCredentials;
	}

	public File getRulesFile() {
		return rulesFile;
	}

	public InstanceIdentityConfiguration getInstanceIdentityConfiguration() {
		return instanceIdentityConfiguration;
	}

	public File getInstanceIdentityFile() {
		return instanceIdentityConfiguration.file;
	}

	public NodeFingerprint getNodeFingerprint() {
		return nodeFingerprint;
	}

	public ControllerUnavailableAction getControllerUnavailableAction() {
		return controllerUnavailableAction;
	}

	public String getControllerKey() {
		return controllerKey;
	}

	public NetworkConfiguration getNetworkConfiguration() {
		return networkConfiguration;
	}

	public NodeCredentials getStartUpCredentials() {
		return startUpCredentials;
	}

	/**
	 * The rules path is checked before resolveInstanceFile runs, so a rules path that is a
	 * directory fails before any instance file is created or locked.
	 */
	public static ControllerConfiguration createFromProperties(Logger logger, File oceanicHome,
	        File agentJar, AgentProperties properties, Encryption encryption)
	        throws ConfigurationException {
		File rulesFile = parseRulesLocation(oceanicHome, properties);
		InstanceIdentityConfiguration instanceIdentity = resolveInstanceFile(logger,
		        properties, oceanicHome);

		String hostFqdn = NetworkUtils.getFqdn(logger);
		NodeFingerprint nodeFingerprint = new NodeFingerprint(hostFqdn,
		        FilePathUtils.normalize(oceanicHome), FilePathUtils.normalize(agentJar));
		String orgId = properties.getValue(AgentProperty.ORG_ID);
		// A non-blank org id selects the portal connection settings; a missing or blank one
		// selects the dedicated settings built by parsePortalDedicatedConnectionConfiguration.
		boolean isPortal = !StringUtils.isBlank(orgId);
		if (isPortal) {
			logger.debug(AgentProperty.ORG_ID.key() + " configured to " + orgId);
		}
		ControllerUnavailableAction controllerUnavailableAction = ControllerUnavailableAction
		        .fromTextOrDefault(properties.getValue(AgentProperty.CONTROLLER_UNAVAILABLE_ACTION));
		String controllerKey = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.CONTROLLER_KEY));
		NetworkConfiguration networkConfiguration = (isPortal ?
		        new NetworkConfiguration(parsePortalConnectionConfiguration(logger, orgId,
		                properties, encryption)) :
		        new NetworkConfiguration(
		                parsePortalDedicatedConnectionConfiguration(logger, oceanicHome,
		                        properties, encryption)));
		NodeCredentials startUpCredentials = parseStartUpCredentials(properties);

		return new ControllerConfiguration(rulesFile, instanceIdentity, nodeFingerprint,
		        controllerUnavailableAction, controllerKey, networkConfiguration,
		        startUpCredentials);
	}

	/**
	 * A non-blank RULES_LOCAL value is used as given, so a relative path resolves against the
	 * working directory; otherwise rules.armr under oceanicHome is used. The file need not exist;
	 * only an existing directory is rejected.
	 */
	private static File parseRulesLocation(File oceanicHome, AgentProperties properties)
	        throws ConfigurationException {
		String rulesFileName = properties.getValue(AgentProperty.RULES_LOCAL);
		File rulesFile = (StringUtils.isBlank(rulesFileName) ?
		        new File(oceanicHome, DEFAULT_RULES_FILENAME) :
		        new File(rulesFileName));
		verifyNotDirectory(rulesFile);
		return rulesFile;
	}

	private static ConnectionConfigurationPortal parsePortalConnectionConfiguration(
	        Logger logger, String orgId, AgentProperties properties, Encryption encryption)
	        throws ConfigurationException {
		// Each property in NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL that the user set explicitly is
		// logged at info level and otherwise ignored.
		unusedPropertyWarnings(logger, properties,
		        AgentPropertiesImpl.NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL);
		// Unlike the properties above, which only produce a log message, a configured custom trust
		// store is a hard error in portal mode.
		if (TrustStoreConfiguration.fromProperties(properties, encryption).isConfigured()) {
			throw new ConfigurationException(
			        "AAMS Agent custom trust store is not supported for connections to Web Portal.");
		}
		String portalHost = properties.getValue(AgentProperty.CONTROLLER_HOST);
		String portalPortString = properties.getValue(AgentProperty.CONTROLLER_PORT);
		int portalPort;
		// A blank port defaults to 443. "8443" parses to 8443, while "84a3" throws
		// ConfigurationException; the number is not range-checked here.
		if (StringUtils.isBlank(portalPortString)) {
			portalPort = 443;
		} else {
			try {
				portalPort = Integer.parseInt(portalPortString);
			} catch (NumberFormatException e) {
				throw new ConfigurationException("Web PortalPortal is not configured correctly. Invalid port is specified.");
			}
		}
		// The secure flag and the host-alternatives flag default to true when unset.
		boolean portalConnectionSecure = properties
		        .getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);
		HttpEndpointConfiguration portalEndpoint = HttpEndpointConfiguration
		        .create(logger, "Web Portal", portalHost, portalPort, portalConnectionSecure);
		// In portal mode both AWS keys are mandatory, so a missing key aborts the whole
		// configuration.
		AwsKeys awsKeys = parseAwsKeys(properties);
		boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
		// USE_SUN_NET_HTTP defaults to false here but to true in the dedicated setup.
		boolean useSunNetHttp = properties.getBooleanOrFalse(AgentProperty.USE_SUN_NET_HTTP);
		return new ConnectionConfigurationPortal(portalEndpoint, awsKeys, orgId,
		        properties.getBooleanOrTrue(AgentProperty.CONTROLLER_HOST_ALTERNATIVES),
		        useJavaHttpProxy, useSunNetHttp);
	}

	/**
	 * Builds two HTTP transports from the same properties, the portal one with 48080 and the
	 * Elasticsearch one with 49200 as the port argument. It adds the Elasticsearch credentials,
	 * the trust store, the index name and a relay configuration read relative to oceanicHome.
	 */
	private static ConnectionConfigurationPortalDedicated parsePortalDedicatedConnectionConfiguration(
	        Logger logger, File oceanicHome, AgentProperties properties, Encryption encryption)
	        throws ConfigurationException {
		HttpTransportConfiguration connectionConfig = HttpTransportConfiguration
		        .createTransportFromProperties(logger, properties, EndpointProperties.PORTAL,
		                48080);
		HttpTransportConfiguration elasticsearchConnectionConfig = HttpTransportConfiguration
		        .createTransportFromProperties(logger, properties,
		                EndpointProperties.ELASTIC_SEARCH, 49200);
		ElasticsearchCredentials elasticsearchCredentials = parseElasticsearchCredentials(
		        properties, encryption);
		TrustStoreConfiguration trustStoreConfiguration = TrustStoreConfiguration
		        .fromProperties(properties, encryption);
		String indexName = properties.getValue(AgentProperty.ELASTICSEARCH_INDEX);
		boolean useJavaHttpProxy = properties.getBooleanOrFalse(AgentProperty.USE_JAVA_HTTP_PROXY);
		boolean useSunNetHttp = properties.getBooleanOrTrue(AgentProperty.USE_SUN_NET_HTTP);
		return new ConnectionConfigurationPortalDedicated(connectionConfig,
		        elasticsearchConnectionConfig, elasticsearchCredentials, trustStoreConfiguration,
		        indexName, RelayConfiguration.fromProperties(oceanicHome, properties),
		        useJavaHttpProxy, useSunNetHttp);
	}

	/**
	 * The node id and password are passed on unchanged and may be null; unlike the controller key,
	 * the password is not run through decryption.
	 */
	private static NodeCredentials parseStartUpCredentials(AgentProperties properties) {
		return new NodeCredentials(
		        properties.getValue(AgentProperty.NODE_ID),
		        properties.getValue(AgentProperty.NODE_PASSWORD));
	}

	/**
	 * Instance files sit beside the properties file and carry its name as a suffix. For example,
	 * with /opt/a/oceanic.properties and the first two slots locked by other agents, the shared
	 * search returns /opt/a/instance3.oceanic.properties. If all 128 slots are held, it throws.
	 */
	private static InstanceIdentityConfiguration resolveInstanceFile(Logger logger,
	        AgentProperties properties, File oceanicHome) throws ConfigurationException {
		File instancePropertiesFileFolder = getInstancePropertiesFileFolder(properties,
		        oceanicHome);
		String instancePropertiesFileName = getInstancePropertiesFilename(properties, oceanicHome);
		File firstInstanceFile = new File(instancePropertiesFileFolder,
		        "instance." + instancePropertiesFileName);
		// Without shared properties, the first file is returned without being created or locked,
		// and its file, channel and lock fields stay null.
		if (!properties.getBooleanOrFalse(AgentProperty.SHARED_PROPERTIES)) {
			return new InstanceIdentityConfiguration(firstInstanceFile, null, null, null);
		}
		InstanceIdentityConfiguration firstResult = tryLock(logger, firstInstanceFile);
		if (firstResult != null) {
			return firstResult;
		}
		for (int i = 2; i <= SHARED_INSTANCE_NUMBER_LIMIT; i++) {
			File nextInstanceFile = new File(instancePropertiesFileFolder,
			        "instance" + i + "." + instancePropertiesFileName);
			InstanceIdentityConfiguration nextResult = tryLock(logger, nextInstanceFile);
			if (nextResult != null) {
				return nextResult;
			}
		}
		throw new ConfigurationException(Messages.sharedPropertiesLimit(SHARED_INSTANCE_NUMBER_LIMIT));
	}

	/**
	 * With no properties file, both the folder and the name fall back, to oceanicHome and to
	 * "oceanic.properties".
	 */
	private static File getInstancePropertiesFileFolder(AgentProperties properties,
	        File oceanicHome) {
		return (properties.propertiesFile() == null ?
		        oceanicHome :
		        properties.propertiesFile().getParentFile());
	}

	private static String getInstancePropertiesFilename(AgentProperties properties,
	        File oceanicHome) {
		return (properties.propertiesFile() == null ?
		        "oceanic.properties" :
		        properties.propertiesFile().getName());
	}

	/**
	 * The region is optional and passed through unchecked; the keys are used as read, without
	 * decryption.
	 */
	private static AwsKeys parseAwsKeys(AgentProperties properties)
	        throws ConfigurationException {
		String accessKey = properties.getValue(AgentProperty.AWS_ACCESS_KEY);
		String secretKey = properties.getValue(AgentProperty.AWS_SECRET_KEY);
		if (StringUtils.isBlank(accessKey)) {
			throw new ConfigurationException(Messages.AWS_ACCESS_KEY_IS_MANDATORY);
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new ConfigurationException(Messages.AWS_SECRET_KEY_IS_MANDATORY);
		}
		return new AwsKeys(accessKey, secretKey, properties.getValue(AgentProperty.AWS_REGION));
	}

	/**
	 * The username and password go through decryptIfEncrypted, but the key is passed as read.
	 */
	private static ElasticsearchCredentials parseElasticsearchCredentials(
	        AgentProperties properties, Encryption encryption) {
		String elasticUsername = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.ELASTICSEARCH_USERNAME));
		String elasticPassword = encryption.decryptIfEncrypted(properties.getValue(AgentProperty.ELASTICSEARCH_PASSWORD));
		String elasticKey = properties.getValue(AgentProperty.ELASTICSEARCH_KEY);
		return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
	}

	/**
	 * A missing path passes; only a path that currently is a directory is rejected.
	 */
	private static void verifyNotDirectory(File file) throws ConfigurationException {
		if (!file.isDirectory()) {
			return;
		}
		throw new ConfigurationException(FilePathUtils.normalize(file)
		        + " is a directory. Instance configuration is incorrect.");
	}

	/**
	 * Creates the instance file if absent, so a failure there throws instead of moving to the next
	 * slot. It then tries a non-blocking exclusive lock on a sibling "<absolute path>.lock" file
	 * and returns null whenever that slot cannot be taken.
	 */
	private static InstanceIdentityConfiguration tryLock(Logger logger, File file)
	        throws ConfigurationException {
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new ConfigurationException(
				        "Failed to create instance configuration file " + file.getPath(), e);
			}
		}

		try {
			// For example, /opt/a/instance.oceanic.properties is locked through
			// /opt/a/instance.oceanic.properties.lock, not through the instance file itself.
			File lockFile = new File(file.getAbsolutePath() + ".lock");
			if (!lockFile.exists()) {
				lockFile.createNewFile();
			}
			// The locked flag tells both finally blocks whether the channel and file passed to the
			// returned object. On success they must stay open, because closing the channel
			// releases the lock.
			boolean locked = false;
			RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
			try {
				FileChannel lockedChannel = raf.getChannel();
				try {
					FileLock fileLock = lockedChannel.tryLock();
					// tryLock returns null when another process holds the lock, which marks the
					// slot as taken.
					if (fileLock != null) {
						locked = true;
						return new InstanceIdentityConfiguration(file, raf, lockedChannel,
						        fileLock);
					}
				} finally {
					if (!locked) {
						lockedChannel.close();
					}
				}
			} finally {
				if (!locked) {
					raf.close();
				}
			}
		} catch (IOException failed) {
			// I/O errors and an OverlappingFileLockException, raised when this JVM already holds a
			// lock on the file, are logged at debug level. They count as a taken slot, so the
			// caller moves on to the next number.
			logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: "
			        + failed.getMessage());
		} catch (OverlappingFileLockException ofle) {
			logger.debug("unable to obtain a lock on " + file.getPath()
			        + ". Caused by OverlappingFileLockException: " + ofle.getMessage());
		}
		return null;
	}

	private static void unusedPropertyWarnings(Logger logger, AgentProperties properties,
	        Collection<AgentProperty> unusedProperties) {
		for (AgentProperty property : unusedProperties) {
			// Only properties the user set explicitly are reported; defaults of the listed
			// properties produce no message.
			if (properties.isSpecifiedByUser(property)) {
				logger.info(Messages.unusedProperty(property));
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HELPER CLASSES
	// ---------------------------------------------------------------------------------------------

	public static final class InstanceIdentityConfiguration {

		private final File file;

		/**
		 * Null unless shared properties are on. Otherwise these hold the open file, channel and
		 * lock from tryLock; the lock stays held until the channel is closed.
		 */
		private final RandomAccessFile raf;

		private final FileChannel lockedFileChannel;

		private final FileLock fileLock;

		InstanceIdentityConfiguration(File file, RandomAccessFile raf,
		        FileChannel lockedFileChannel, FileLock fileLock) {
			this.file = file;
			this.raf = raf;
			this.lockedFileChannel = lockedFileChannel;
			this.fileLock = fileLock;
		}
	}
}
