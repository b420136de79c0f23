package com.valdador.pwfl.plugin;

import static org.junit.Assert.assertEquals;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.Bean;

/**
 * The automatic task that hands a tool activity to a plugin: the class the activity names is taken from the
 * started plugin's own Spring context and its execute gets the activity's remaining parameters.
 */
public class SharkTaskDispatcherTest {

    /** A task of the plugin: writes the upper-cased text of its first parameter into its second. */
    public static class UpperCaseTask {
        public void execute(AppParameter in, AppParameter out) {
            out.the_value = ((String) in.the_value).toUpperCase();
        }
    }

    /** The plugin's entry class: its Spring configuration (bean methods in lite mode). */
    public static class PluginConfig {
        @Bean
        public UpperCaseTask upperCaseTask() {
            return new UpperCaseTask();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void taskIsRunByTheBeanOfThePluginsContext() throws Exception {
        File jar = tmp.newFile("tasks.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(Plugin.DESCRIPTOR));
            out.write(("<plugin><id>tasks</id><name>Tasks</name><entry>" + PluginConfig.class.getName() + "</entry></plugin>")
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        PluginFramework framework = new PluginFramework(tmp.newFolder("plugins"));
        try (TestBeans beans = TestBeans.install("pluginFramework", framework)) {
            framework.installPlugin(jar).start();
            AppParameter text = new AppParameter("text", "in", "IN", "faktura", String.class);
            AppParameter result = new AppParameter("result", "out", "OUT", null, String.class);
            SharkTaskDispatcher.execute(new AppParameter(null, null, "IN", UpperCaseTask.class.getName(), String.class),
                    new AppParameter(null, null, "IN", "tasks", String.class), text, result);
            assertEquals("FAKTURA", result.the_value);
        } finally {
            framework.shutdown();
        }
    }
}
