/*
 * Checks that, with UseExtraMobHeat on, a living type missing from MobHeat is warned about and
 * given 10 heat, by listening on the plug-in's logger during one run.
 */
package com.gallavan.chunkheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobHeatDefaultsTest {
	@TempDir
	Path dir;

	@Test
	void livingTypesMissingFromMobHeatGetTenWithAWarning() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		// JavaPlugin.init takes its logger by the plug-in name, so this is that same logger while
		// the handler is attached.
		Logger logger = Logger.getLogger("ChunkHeat");
		logger.addHandler(handler);
		try {
			ChunkHeatTest.run(ChunkHeatTest.start(dir, "Formular: '1'", "UseExtraMobHeat: true"), "spawn world SKELETON 0 0", "stop");
		} finally {
			logger.removeHandler(handler);
		}
		// StreamHandler buffers its output, so it must be flushed before the text is read.
		handler.flush();
		assertTrue(log.toString().contains("Type SKELETON was not found in config. Using default heat. (10)"), log::toString);
		// 20 for the spawn plus the default 10 gives 30.
		assertEquals(20 + 10, ChunkHeatTest.savedHeat(dir, 0));
	}
}
