package valvirel.core.events;

import java.io.IOException;
import java.io.Writer;

import oceanic.log4j.helpers.QuietWriter;
import oceanic.log4j.helpers.SyslogWriter;
import oceanic.log4j.helpers.TCPSyslogWriter;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

class NoHeadersSyslogAppender extends SyslogAppender
{
  private final QuietWriter qw;
  private final boolean isUDP;
  private static final int MAX_MESSAGE_SIZE = 1024;

  NoHeadersSyslogAppender(String host)
  {
    super();
    Writer syslogWriter;
    // Only a literal "tcp:" prefix selects TCP; anything else uses UDP. The full string, prefix
    // included, goes to the writer and setSyslogHost.
    if (host.startsWith("tcp:")) {
      syslogWriter = new TCPSyslogWriter(host);
      isUDP = false;
    }
    else {
      syslogWriter = new SyslogWriter(host);
      isUDP = true;
    }
    qw = new QuietWriter(syslogWriter, errorHandler);
    setSyslogHost(host);
  }

  @Override
  public void close()
  {
    // Closing twice is a no-op, and append after close drops events.
    if (closed) {
      return;
    }
    closed = true;
    try {
      qw.close();
    }
    catch (IOException ioe) {
      VMLog.error(LogCategory.LOGGING, "unable to close Syslog appender writer");
      VMLog.error(LogCategory.LOGGING, ioe);
    }
  }

  @Override
  public void append(LoggingEvent loggingEvent)
  {
    if (closed) {
      return;
    }

    String header = loggingEvent.syslogHeader;
    String message = String.valueOf(loggingEvent.getMessage());

    if (isUDP) {
      splitPacket(header, message);
    }
    else {
      // Over TCP each event is one newline-terminated write, with no size limit.
      qw.write(header + message + "\n");
    }
  }

  private void splitPacket(String header, String packet)
  {
    // Sizes are measured in bytes, and the cut is moved back until the first piece fits. For a
    // 24-byte header, split is 1024-24-4 = 996: the first piece is at most 996 bytes plus "...",
    // and the "..." and newline fit in the 4 reserved.
    int headerLength = header.getBytes().length;
    int packetLength = packet.getBytes().length;
    if (headerLength + packetLength <= MAX_MESSAGE_SIZE) {
      qw.write(header + packet + "\n");
    }
    else {
      // oversized packets are split recursively, each part sent with the header
      int split = MAX_MESSAGE_SIZE - headerLength - 4;
      int cut = Math.min(split, packet.length());
      // the cut counts characters: it moves back until the piece fits in bytes, never inside a surrogate pair
      while (packet.substring(0, cut).getBytes().length > split || Character.isLowSurrogate(packet.charAt(cut))) {
        cut--;
      }
      splitPacket(header, packet.substring(0, cut) + "...");
      splitPacket(header, "..." + packet.substring(cut));
    }
  }
}
