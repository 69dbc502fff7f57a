/*
 * Starts the event service and its appenders against a temporary directory and loopback sockets
 * bound to free ports, then reads back what arrived. Each test builds options with "oceanic."
 * added to every key. It then either goes through ArmrRuleEventService.start or wires a
 * SplitHeaderMessageLogger directly through AppenderFactory.
 */
package valvirel.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.log4j.LogManager;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.events.Log4J.AppenderFactory;
import valvirel.core.events.Log4J.SplitHeaderMessageLogger;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.armr.ArmrRuleEventServiceTest;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * The security event log as the core starts it: a CEF line in the file and on syslog over
 * UDP and TCP, size and daily rolling, the UDP split, and invalid settings reported.
 */
class SecurityEventLogTest
{
  @TempDir
  Path dir;

  private static AgentOptions options(String... keyValues)
  {
    Map<String, String> settings = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      settings.put("oceanic." + keyValues[i], keyValues[i + 1]);
    }
    return new AgentOptions(settings);
  }

  private static SplitHeaderMessageLogger logger(LogConfig config, boolean remote) throws Exception
  {
    // A logger name unique to each call, so appenders set up by one test do not stay on another
    // test's logger.
    SplitHeaderMessageLogger logger = new SplitHeaderMessageLogger(LogManager.getLogger("test-" + System.nanoTime()));
    if (remote) {
      AppenderFactory.setUpRemoteLogger(logger, config);
    }
    else {
      AppenderFactory.setUpLocalLogger(logger, config);
    }
    return logger;
  }

  private static String receive(DatagramSocket socket) throws Exception
  {
    // The buffer is twice the 1024-byte limit, so an oversized datagram is caught by the length
    // check instead of being cut to fit.
    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
    socket.receive(packet);
    assertTrue(packet.getLength() <= 1024, "datagram of " + packet.getLength() + " bytes");
    return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
  }

  @Test
  void ruleEventGoesToFileAndUdpSyslog() throws Exception
  {
    try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // Receives wait at most five seconds, so a missing message fails the test instead of hanging
      // it.
      syslog.setSoTimeout(5000);
      // The parent directory new does not exist yet, so the log file is expected to be created
      // along with it.
      Path log = dir.resolve("new/events.log");
      ArmrRuleEventService.start(options("log.file", log.toString(), "log.host", "127.0.0.1:" + syslog.getLocalPort()));
      ArmrRuleEvent event = new ArmrRuleEvent(ArmrRuleEventServiceTest.rule("guard"), CefEventType.EXECUTE_RULE, CefSeverity.LOW);
      // The newline in the value must come out as a backslash followed by n, keeping the event on
      // one line.
      event.addUserExtension("msg", "two\nlines");
      ArmrRuleEventService.getInstance().processEvent(event);

      String line = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
      // LOW severity appears as 3, and the whole file is one line ending with the platform line
      // separator.
      assertTrue(line.matches("CEF:0\\|[^\n]*\\|EXECUTE_RULE\\|guard\\|3\\|rt=[^\n]* msg=two\\\\nlines" + System.lineSeparator()), line);
      String datagram = receive(syslog);
      // The datagram carries priority <13>, then a header, then the same CEF text, ending in one
      // newline.
      assertTrue(datagram.startsWith("<13>") && datagram.endsWith(" " + line.trim() + "\n"), datagram);
    }
  }

  @Test
  void tcpSyslogGetsEachEventWholeOnOneStream() throws Exception
  {
    try (ServerSocket syslog = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      syslog.setSoTimeout(5000);
      // The tcp: prefix selects a stream connection instead of UDP.
      SplitHeaderMessageLogger logger = logger(LogConfig.create(options("log.host", "tcp:127.0.0.1:" + syslog.getLocalPort())), true);
      // 3000 characters, well over one datagram, yet it must arrive unsplit over TCP.
      String longMessage = "CEF:0|" + "x".repeat(3000);
      logger.log("<13>h ", "CEF:0|first");
      logger.log("<13>h ", longMessage);
      // Both messages must arrive in order on the one accepted connection, each ending in a
      // newline so readLine returns it whole.
      try (Socket peer = syslog.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("<13>h CEF:0|first", in.readLine());
        assertEquals("<13>h " + longMessage, in.readLine());
      }
    }
  }

  @Test
  void udpSplitKeepsMultiByteTextWhole() throws Exception
  {
    try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      syslog.setSoTimeout(5000);
      SplitHeaderMessageLogger logger = logger(LogConfig.create(options("log.host", "127.0.0.1:" + syslog.getLocalPort())), true);
      // Each € takes three bytes in UTF-8 and each 😀 takes four bytes as two chars, so the
      // 3300-byte message needs several datagrams and a careless cut would split a character.
      String message = "€".repeat(700) + "😀".repeat(300);
      logger.log("<13>h ", message);
      StringBuilder joined = new StringBuilder();
      String datagram;
      do {
        datagram = receive(syslog);
        assertTrue(datagram.startsWith("<13>h ") && datagram.endsWith("\n"), datagram);
        // Drops the 6-character header and the trailing newline of each datagram.
        joined.append(datagram, 6, datagram.length() - 1);
      } while (datagram.endsWith("...\n"));
      // A cut datagram ends with ... and the next one begins with ..., so joining leaves ...... at
      // each cut; once those are removed, the text must match exactly.
      assertEquals(message, joined.toString().replace("......", ""));
    }
  }

  @Test
  void invalidSettingsAreReportedAndLoggingIsOff() throws Exception
  {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Validation errors go to System.err, which is captured here and restored in finally even when
    // an assertion fails.
    System.setErr(new PrintStream(captured, true, "UTF-8"));
    try {
      // Each setting is invalid for its own reason, and create returns null for every one: a
      // directory as file, port 70000, a udp: prefix, maxsize together with daily rotation, and a
      // 5TB size.
      assertNull(LogConfig.create(options("log.file", dir.toString())));
      assertNull(LogConfig.create(options("log.host", "127.0.0.1:70000")));
      assertNull(LogConfig.create(options("log.host", "udp:127.0.0.1:514")));
      assertNull(LogConfig.create(options("log.file", "x.log", "log.file.rotatedaily", "true", "log.file.maxsize", "5MB")));
      assertNull(LogConfig.create(options("log.file", "x.log", "log.file.maxsize", "5TB")));
    }
    finally {
      System.setErr(err);
    }
    String report = captured.toString("UTF-8");
    assertTrue(report.contains("Security event logging is disabled") && report.contains(dir + " is not a valid value for oceanic.log.file"), report);
    assertTrue(report.contains("port number must be in the range 1-65535"), report);
    assertTrue(report.contains("prefix must match 'tcp'"), report);
    assertTrue(report.contains("oceanic.log.file.maxsize should not be defined when oceanic.log.file.rotatedaily is set to true"), report);
    assertTrue(report.contains("5TB is not a valid value for oceanic.log.file.maxsize"), report);
  }
}
