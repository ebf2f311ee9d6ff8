package app.nullcheck;

import kotlin.KotlinNullPointerException;

import java.util.Arrays;

/**
 * Null checks whose exceptions have the frames of this class removed from their stack trace.
 *
 * <ul>
 *     <li> {@link #checkParameterIsNotNull(Object, String)} </li>
 *     <li> {@link #checkNotNull(Object, String)} </li>
 *     <li> {@link #throwUnreachable()} </li>
 * </ul>
 */
public class NullChecks {


	private NullChecks() {
		// Not called
	}

	/** Removes the frames up to and including the last one of this class */
	private static <T extends Throwable> T trimStackTrace(T throwable) {
		String interceptorName = NullChecks.class.getName();
		return trimStackTraceAbove(throwable, interceptorName);
	}


	/**
	 * Drops the last frame whose class name exactly matches interceptorName, and every frame above
	 * it. For example, [NullChecks.a, NullChecks.b, Caller.m] becomes [Caller.m]. With no match,
	 * omitIndex stays -1 and the whole trace is kept. Nested class names such as NullChecks$1 do
	 * not match.
	 */
	static <T extends Throwable> T trimStackTraceAbove(T throwable, String interceptorName) {

		StackTraceElement[] stackTrace = throwable.getStackTrace();
		int size = stackTrace.length;
		int omitIndex = -1;

		// The scan does not stop at the first hit, so the deepest matching frame decides the cut.
		for (int index = 0; index < size; index++) {
			if (interceptorName.equals(stackTrace[ index ].getClassName())) {
				omitIndex = index;
			}
		}

		// Keeps only the frames after the last match
		stackTrace = Arrays.copyOfRange(stackTrace, omitIndex + 1, size);
		throwable.setStackTrace(stackTrace);
		return throwable;
	}

	/**
	 * Throws a {@link KotlinNullPointerException}.
	 */
	public static void throwUnreachable() {
		// trimStackTrace changes and returns this same instance, so the cast back is exact.
		Throwable exception = new KotlinNullPointerException();
		trimStackTrace(exception);
		throw (KotlinNullPointerException) exception;
	}


	public static void checkNotNull(Object argument, String variable) {
		if (argument == null) {
			IllegalStateException ise = new IllegalStateException(variable + " must not be null");
			trimStackTrace(ise);
			throw ise;
		}
	}

	private static void throwParameterIsNull(String className) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		// Skips getStackTrace, this method and checkParameterIsNotNull to reach the caller
		final int adjust = 3;
		// The fixed depth only holds while checkParameterIsNotNull calls this directly. Any added
		// wrapper makes the message name the wrong method.
		final int index = 0 + adjust;

		StackTraceElement chooseFrame = stackTrace[ index ];
		String callerClass = chooseFrame.getClassName();
		String callerMethod = chooseFrame.getMethodName();

		final String callerId = callerClass + "." + callerMethod;
		final String parameters = String.format(
		  "Parameter specified as non-null is null: method %s, parameter %s",
		  callerId,
		  className
		);

		IllegalArgumentException ex = new IllegalArgumentException(parameters);
		trimStackTrace(ex);
		throw ex;
	}

	/**
	 * className is printed as the parameter name in the message.
	 */
	public static void checkParameterIsNotNull(Object argument, String className) {
		if (argument == null) {
			throwParameterIsNull(className);
		}
	}
}
