/*
 * Runs ArmrRuleEventService over a FileSystemLogger that only collects header plus message into a
 * list. It then checks the CEF text produced and how many lines were written. The public static
 * rule factory is also used by SecurityEventLogTest.
 */
package valvirel.core.events.armr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * Rule events become CEF lines, and a rule over its limit is held back.
 */
public class ArmrRuleEventServiceTest
{
  private final List<String> lines = new ArrayList<>();
  private final FileSystemLogger recorder = new FileSystemLogger()
  {
    @Override
    public void log(String header, String message)
    {
      lines.add(header + message);
    }
  };

  /**
   * A rule with the given name and no app.
   */
  public static ArmrRule rule(final String name)
  {
    return new ArmrRule()
    {
      @Override
      public String getName()
      {
        return name;
      }

      @Override
      public ArmrApp getApp()
      {
        return null;
      }
    };
  }

  @Test
  void ruleEventIsOneCefLine()
  {
    // The pipe in the name must be escaped, the text "execute rule" maps to EXECUTE_RULE, and High
    // maps to severity 8.
    ArmrRuleEvent event = new ArmrRuleEvent(rule("guard|1"), CefEventType.fromString("execute rule"), CefSeverity.fromString("High"));
    event.addUserExtension("msg", "a=b\\c");
    // A system extension with the same key overrides the user one, so "forged" must not appear.
    event.addUserExtension("eventType", "forged");
    event.addSystemExtension("eventType", "markup");
    new ArmrRuleEventService(recorder, false).processEvent(event);
    // The same event through a service built with true comes out with msg replaced by [redacted].
    new ArmrRuleEventService(recorder, true).processEvent(event);

    assertEquals(2, lines.size());
    String line = lines.get(0);
    assertTrue(line.matches("<11>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\S+ CEF:0\\|Oceanic\\|Oceanic Agent\\|[^|]+\\|EXECUTE_RULE\\|guard\\\\\\|1\\|8\\|rt=\\d+ dvchost=.*"), line);
    // Equals signs and backslashes in extension values are escaped with a backslash.
    assertTrue(line.contains(" securityFeature=ARMR ruleType=rule eventType=markup msg=a\\=b\\\\c"), line);
    assertFalse(line.contains("forged"), line);
    assertTrue(lines.get(1).endsWith(" msg=[redacted]"), lines.get(1));
  }

  @Test
  void ruleOverItsLimitIsHeldBack()
  {
    ArmrRuleEventService service = new ArmrRuleEventService(recorder, false);
    ArmrRule noisy = rule("noisy");
    // Five events past the per-rule limit; the excess must not be written.
    for (int i = 0; i < ArmrRuleEventService.MAX_EVENTS_PER_RULE + 5; i++) {
      service.processEvent(new ArmrRuleEvent(noisy, CefEventType.EXECUTE_RULE, CefSeverity.LOW));
    }
    service.processEvent(new ArmrRuleEvent(rule("quiet"), CefEventType.EXECUTE_RULE, CefSeverity.LOW));
    // The execution error is still written for the throttled rule, at severity 10, and another
    // rule's events are unaffected.
    service.processRuleExecutionError(noisy, "failed", CefSeverity.VERY_HIGH);

    // MAX_EVENTS_PER_RULE events for noisy, plus one for quiet and one for the error.
    assertEquals(ArmrRuleEventService.MAX_EVENTS_PER_RULE + 2, lines.size());
    assertTrue(lines.get(lines.size() - 2).contains("|quiet|"), lines.toString());
    assertTrue(lines.get(lines.size() - 1).contains("|noisy|10|") && lines.get(lines.size() - 1).contains("outcome=failure reason=failed"), lines.toString());
  }
}
