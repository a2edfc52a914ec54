/*
 * Times a block from the creation of a Sample to its close, then logs the elapsed milliseconds at
 * FINE on this class's logger.
 */
package net.milenix.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long a piece of work takes: try (Profiler.Sample s = Profiler.profile("name")) { ... }
 */
public final class Profiler {

	private static final Logger LOG = Logger.getLogger(Profiler.class.getName());

	private Profiler() {
	}

	public static Sample profile(String name) {
		return new Sample(name);
	}

	public static final class Sample implements AutoCloseable {
		private final String name;
		private final long start = System.nanoTime();

		private Sample(String name) {
			this.name = name;
		}

		@Override
		public void close() {
			// Division truncates, so 1,999,999 ns logs as 1 ms.
			LOG.log(Level.FINE, "{0}: {1} ms", new Object[] { name, (System.nanoTime() - start) / 1000000 });
		}
	}
}
