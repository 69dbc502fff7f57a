/*
 * Builds rule events for the ARMR patch that is currently running, hands them to a process-wide
 * sink, and rewrites patch bytecode so those events carry the right event type. Patch code calls a
 * static load overload, may add extensions, then calls commit, which passes the event to the
 * EventSink last installed with setEventSink. Every factory needs the CodeImpl that
 * CodeBlockTrampoline reports as current, and returns null without one. transformArmrPatch runs
 * CodeBlockClassVisitor over a class, so that inside direct CodeImpl subclasses calls to load
 * become patchLinkEvent, patchUnlinkEvent or patchExecuteEvent, chosen by the enclosing method,
 * and it records recompile metrics.
 */
package renlera.core;

import renlera.api.core.ArmrRule;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.otel.Attributes;

public class ArmrEvent {
	/**
	 * Starts as a sink that drops every event, so commit works before setEventSink is called;
	 * volatile makes a replacement sink visible to threads that commit later.
	 */
	private static volatile EventSink eventSink = new EventSink() {
		@Override
		public void processEvent(ArmrRuleEvent armrRuleEvent) {}
	};

	/**
	 * Receives the rule events committed through {@link ArmrEvent}.
	 */
	public interface EventSink {
		void processEvent(ArmrRuleEvent event);
	}

	/**
	 * In CodeImpl subclasses, transformArmrPatch redirects calls to this and the other load
	 * overloads to the patch*Event overload with the same parameter list, which is why each load
	 * signature has a matching one there.
	 */
	public static ArmrEvent load(final String eventName) {
		return makeEvent(eventName, CefSeverity.LOW);
	}

	public static ArmrEvent load(final String eventName, final int severity) {
		return makeEvent(eventName, CefSeverity.fromInt(severity));
	}

	public static ArmrEvent load(final String eventName, final String severity) {
		return makeEvent(eventName, CefSeverity.fromString(severity));
	}

	/**
	 * A null name becomes "Unknown Event", and the type comes from the name alone. Returns null
	 * when no CodeImpl is current, so callers must check the result before addExtension or commit.
	 */
	private static ArmrEvent makeEvent(String eventName, final CefSeverity severity) {
		eventName = (eventName == null) ? "Unknown Event" : eventName;

		final CefEventType cefEventType = CefEventType.fromString(eventName);

		final CodeImpl code = CodeBlockTrampoline.currentCodeImpl();
		if (code == null) {
			return null;
		}
		return new ArmrEvent(code.getArmrPatch(), cefEventType, severity);
	}

	private ArmrRuleEvent event;

	private ArmrEvent(final ArmrRule rule, final CefEventType cefEventType, final CefSeverity severity) {
		event = new ArmrRuleEvent(rule, cefEventType, severity);
	}

	public void addExtension(final String name, final String value) {
		event.addUserExtension(name, value);
	}

	public void commit() {
		eventSink.processEvent(event);
	}

	/**
	 * Stores the caller's name as an "eventType" system extension only when the name maps to a
	 * type other than the forced one. For example, a name mapping to EXECUTE_RULE inside load()
	 * keeps LINK_RULE as the type and carries the name as an extension. A null name adds nothing.
	 */
	private void appendEventNameIfDoesNotMatchEventType(final String eventName, final CefEventType correctEventType) {
		if (eventName == null) {
			return;
		}

		final CefEventType cefEventType = CefEventType.fromString(eventName);
		if (cefEventType == correctEventType) {
			return;
		}
		event.addSystemExtension("eventType", eventName);
	}

	/**
	 * The event type is fixed by the enclosing patch method, not by the name. Unlike makeEvent, a
	 * null name is not replaced with a default.
	 */
	private static ArmrEvent makeCorrectPatchEvent(final String eventName, final CefSeverity severity,
			final CefEventType correctCefEventType) {
		final CodeImpl code = CodeBlockTrampoline.currentCodeImpl();
		if (code == null) {
			return null;
		}

		final ArmrEvent event = new ArmrEvent(code.getArmrPatch(), correctCefEventType, severity);
		event.appendEventNameIfDoesNotMatchEventType(eventName, correctCefEventType);
		return event;
	}

	public static ArmrEvent patchLinkEvent(final String eventName) {
		return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.LINK_RULE);
	}

	public static ArmrEvent patchLinkEvent(final String eventName, final int severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromInt(severity), CefEventType.LINK_RULE);
	}

	public static ArmrEvent patchLinkEvent(final String eventName, final String severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromString(severity), CefEventType.LINK_RULE);
	}

	public static ArmrEvent patchExecuteEvent(final String eventName) {
		return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.EXECUTE_RULE);
	}

	public static ArmrEvent patchExecuteEvent(final String eventName, final int severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromInt(severity), CefEventType.EXECUTE_RULE);
	}

	public static ArmrEvent patchExecuteEvent(final String eventName, final String severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromString(severity), CefEventType.EXECUTE_RULE);
	}

	public static ArmrEvent patchUnlinkEvent(final String eventName) {
		return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.UNLINK_RULE);
	}

	public static ArmrEvent patchUnlinkEvent(final String eventName, final int severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromInt(severity), CefEventType.UNLINK_RULE);
	}

	public static ArmrEvent patchUnlinkEvent(final String eventName, final String severity) {
		return makeCorrectPatchEvent(eventName, CefSeverity.fromString(severity), CefEventType.UNLINK_RULE);
	}

	private static class CodeBlockClassVisitor extends ClassVisitor {
		private boolean isCodeImplBytecode;

		CodeBlockClassVisitor(final ClassVisitor visitor) {
			super(Opcodes.ASM9, visitor);
		}

		@Override
		public void visit(final int version, final int access, final String name, final String signature,
				final String superName, final String[] interfaces) {
			// The class header is forwarded unchanged. Only classes whose direct superclass is
			// CodeImpl are rewritten, so a class that extends a CodeImpl subclass is left as it
			// is.
			super.visit(version, access, name, signature, superName, interfaces);

			/*
			 * Skip transform if not a CodeImpl
			 */
			isCodeImplBytecode = "valvirel/core/armr/patch/CodeImpl".equals(superName);
		}

		@Override
		public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
				final String signature, final String[] exceptions) {
			final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

			if (!isCodeImplBytecode) {
				return mv;
			}

			String correctArmrEventMethodName;

			// Only the no-argument void load and unload count as link and unlink. Every other
			// method maps to execute, including constructors and load overloads that take
			// parameters.
			if (name.equals("load") && descriptor.equals("()V")) {
				correctArmrEventMethodName = "patchLinkEvent";
			} else if (name.equals("unload") && descriptor.equals("()V")) {
				correctArmrEventMethodName = "patchUnlinkEvent";
			} else {
				correctArmrEventMethodName = "patchExecuteEvent";
			}

			return new CodeImplMethodVisitor(mv, correctArmrEventMethodName);
		}
	}

	private static class CodeImplMethodVisitor extends MethodVisitor {
		private final String correctArmrEventMethodName;

		/**
		 * Construct a {@link MethodVisitor}.
		 *
		 * @param v The method visitor that the method calls are forwarded to.
		 * @param correctArmrEventMethodName The correct method name based on the method the visiting is in, e.g. load or
		 *                unload
		 */
		CodeImplMethodVisitor(final MethodVisitor v, final String correctArmrEventMethodName) {
			super(Opcodes.ASM9, v);
			this.correctArmrEventMethodName = correctArmrEventMethodName;
		}

		@Override
		public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
				final boolean isInterface) {

			// Matches any load overload on ArmrEvent and swaps only the name, keeping opcode and
			// descriptor, so the target overload must have the same descriptor. All other calls
			// pass through unchanged.
			if (owner.equals("renlera/core/ArmrEvent") && name.equals("load")) {
				super.visitMethodInsn(opcode, "renlera/core/ArmrEvent", correctArmrEventMethodName, descriptor,
						isInterface);
			} else {
				super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			}
		}
	}

	/**
	 * If ASM throws, the exception propagates after the finally block has recorded metrics with
	 * success false.
	 */
	public static byte[] transformArmrPatch(final byte[] code) {
		final ClassReader reader = new ClassReader(code);
		final ClassWriter writer = new RecompilerClassWriter(reader);
		boolean isSuccess = false;
		double startTime = System.nanoTime();
		try {
			reader.accept(new CodeBlockClassVisitor(writer), ClassReader.EXPAND_FRAMES);
			isSuccess = true;
			return writer.toByteArray();
		} finally {
			// Converts nanoseconds to milliseconds: a run of 2,500,000 ns records 2.5.
			double durationMs = (System.nanoTime() - startTime) / 1000000.0;
			// Bytes 6 and 7 of a class file hold its major version, which tags the metrics.
			Attributes attributes = Attributes.of(Metrics.RECOMPILER_TYPE, "armr_patch",
					Metrics.CLASS_VERSION, Long.valueOf(reader.readUnsignedShort(6)), Metrics.SUCCESS,
					Boolean.valueOf(isSuccess));
			Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, attributes);
			Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(durationMs, attributes);
		}
	}

	public static void setEventSink(EventSink eventSink) {
		ArmrEvent.eventSink = eventSink;
	}
}
