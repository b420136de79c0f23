/*
 * Registers a group named demo with two temporary script files and installs the registry, a cache
 * and a URL locator as beans. It then requests /resources/fragments/demo.js through
 * WebScriptsFilter. The answer must contain both scripts, each wrapped in its own try block with a
 * catch.
 */
package com.valdador.pwfl.web.ui;

import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.util.TestBeans;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** A registered script group served by WebScriptsFilter under /resources/fragments/: its scripts, each in its own try/catch. */
public class WebScriptsFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRegisteredGroupIsServedWithEachScriptGuarded() throws Exception {
        File first = tmp.newFile("first.js");
        Files.write(first.toPath(), "var a = 1".getBytes(StandardCharsets.UTF_8));
        File second = tmp.newFile("second.js");
        Files.write(second.toPath(), "var b = 2".getBytes(StandardCharsets.UTF_8));

        WebScriptsRegistry registry = new WebScriptsRegistry();
        // The scripts are given as file: URLs, which the installed UrlUriLocator has to resolve.
        registry.register("demo", first.toURI().toURL().toString(), second.toURI().toURL().toString());
        try (TestBeans beans = TestBeans.install("webScriptsRegistry", registry, "webScriptsCache", new WebScriptsCache(),
                "urlUriLocator", new UrlUriLocator())) {
            MockServletContext context = new MockServletContext();
            WebScriptsFilter filter = new WebScriptsFilter();
            filter.init(new MockFilterConfig(context));
            // The file name demo.js after /resources/fragments/ selects the registered group demo.
            MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/resources/fragments/demo.js");
            request.setParameter("debug", "true");
            MockHttpServletResponse response = new MockHttpServletResponse();
            filter.doFilter(request, response, new MockFilterChain());
            String js = response.getContentAsString();
            assertTrue(js, js.contains("var a = 1") && js.contains("var b = 2"));
            // The first try opens before "var a = 1", and a catch follows it, so the first script
            // is guarded.
            assertTrue(js, js.indexOf("try {") < js.indexOf("var a = 1") && js.indexOf("catch (e)") > js.indexOf("var a = 1"));
            // The last try comes after the first script, so the second script has a try of its own
            // rather than sharing the first one's.
            assertTrue(js, js.lastIndexOf("try {") > js.indexOf("var a = 1"));
            // destroy is called inside the try block, while the installed beans are still present.
            filter.destroy();
        }
    }
}
