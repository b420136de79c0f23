/*
 * Tests the plugin framework on a temporary directory, using jars built on the fly that either
 * carry the descriptor entry with given XML or hold no entries at all. The first test installs a
 * plugin, checks that it is stored as its id plus .jar and starts it. It then checks that a new
 * framework on the same directory finds the plugin active after init, and that uninstall removes
 * both the registration and the jar. The second test expects an IOException for a jar without a
 * descriptor and an IllegalStateException for a second plugin with a taken id, leaving one plugin.
 */
package com.valdador.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginFrameworkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null descriptor produces a valid jar with no entries.
	 */
	private File jar(String name, String descriptor) throws IOException {
		File f = tmp.newFile(name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
			if (descriptor != null) {
				out.putNextEntry(new ZipEntry(Plugin.DESCRIPTOR));
				out.write(descriptor.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void installedPluginIsKnownByItsKeyAndAStartedOneStartsAgainWithTheProgram() throws Exception {
		File dir = tmp.newFolder("plugins");
		PluginFramework framework = new PluginFramework(dir);
		// The key comes from the descriptor's id element; the plugin is stored under that key, and
		// the source name a.jar is not kept.
		Plugin plugin = framework.installPlugin(jar("a.jar", "<plugin><id>pwe</id><name>Editor</name></plugin>"));
		assertEquals("pwe", plugin.getKey());
		assertTrue(new File(dir, "pwe.jar").isFile());
		assertFalse(plugin.isActive());
		plugin.start();
		assertNotNull(plugin.getContext());
		// The first framework is shut down before a second one opens the same directory, and the
		// started state is expected to survive that.
		framework.shutdown();

		PluginFramework restarted = new PluginFramework(dir);
		restarted.init();
		assertTrue(restarted.getPlugin("pwe").isActive());
		restarted.getPlugin("pwe").uninstall();
		assertNull(restarted.getPlugin("pwe"));
		assertFalse(new File(dir, "pwe.jar").exists());
	}

	@Test
	public void jarWithoutDescriptorAndSecondPluginWithTheSameKeyAreRefused() throws Exception {
		PluginFramework framework = new PluginFramework(tmp.newFolder("plugins"));
		try {
			framework.installPlugin(jar("plain.jar", null));
			fail("a jar without config.xml is no plugin");
		} catch (IOException expected) {
		}
		framework.installPlugin(jar("b.jar", "<plugin><id>x</id></plugin>"));
		try {
			framework.installPlugin(jar("c.jar", "<plugin><id>x</id></plugin>"));
			fail("the key is taken");
		} catch (IllegalStateException expected) {
		}
		// Neither refused jar is counted among the plugins.
		assertEquals(1, framework.getPlugins().size());
	}
}
