/*
 * Builds a small web application under a temporary document root and registers its request as the
 * current thread's request context. It then checks the static CCSystem helpers against that
 * application: the version, console mode, product images from ProductName.properties, the resource
 * path, version text pulled in through an include directive, and the help URL header. The context
 * is cleared in finally so it does not carry over to other tests on the same thread.
 */
package com.sun.web.ui.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.iplanet.jato.RequestContext;
import com.iplanet.jato.RequestManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockServletContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CCSystemTest {

    @Test
    void helpersAnswerForTheDemoApplication(@TempDir Path root) throws Exception {
        Path ui = Files.createDirectories(root.resolve("com_sun_web_ui/images"));
        Files.createDirectories(root.resolve("com_sun_web_ui/dtd"));
        Files.writeString(root.resolve("com_sun_web_ui/dtd/descriptor.dtd"), "");
        // Keys follow name.uri, name.height and name.width. Only the primary group has all three,
        // while secondary and version have just a uri.
        Files.writeString(ui.resolve("ProductName.properties"),
            "primary.uri=/images/primary.png\nprimary.height=40\nprimary.width=200\n"
            + "secondary.uri=/images/secondary.png\nversion.uri=/images/version.png\n");
        Files.createDirectories(root.resolve("help"));
        // The page pulls ver.txt in through an include directive. getVersionTxt is expected to
        // return the included text with its trailing newline dropped, so "Demo 1.0\n" gives "Demo
        // 1.0".
        Files.writeString(root.resolve("help/ver.html"),
            "<html>\n<!--#include file=\"ver.txt\" -->\n</html>\n");
        Files.writeString(root.resolve("help/ver.txt"), "Demo 1.0\n");

        MockServletContext context = new MockServletContext();
        context.setDocumentRoot(root.toFile());
        MockHttpServletRequest request =
            new MockHttpServletRequest(new MockHttpSession(context));
        request.setContextPath("/demo");
        RequestManager.setRequestContext(new RequestContext(context, request,
            new MockHttpServletResponse()));
        try {
            assertEquals(310, CCSystem.getVersion());
            assertFalse(CCSystem.isAppInConsole());
            // Example: uri "/images/primary.png" with context path "/demo" gives
            // "/demo/images/primary.png", with height "40" and width "200"; the defaults "d.png",
            // "1" and "2" are not used.
            assertArrayEquals(new String[] {"/demo/images/primary.png", "40", "200"},
                CCSystem.getProductNameImage("primary", "d.png", "1", "2"));
            // The file has no keys for "other", so all three defaults come back unchanged.
            assertArrayEquals(new String[] {"d.png", "1", "2"},
                CCSystem.getProductNameImage("other", "d.png", "1", "2"));
            assertEquals("/demo/com_sun_web_ui", CCSystem.getResourceContextPath());
            assertEquals("Demo 1.0", CCSystem.getVersionTxt("/demo/help/ver.html", "/demo"));

            // CONSOLE_UNSECUREPORT is public static state that carries between tests. Clearing it
            // makes the header come from the request's own scheme, server name and port.
            CCSystem.CONSOLE_UNSECUREPORT = null;
            assertEquals(request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort(), CCSystem.getHelpUrlHeader(request));
            CCSystem.setUnsecureServerName("localhost");
            CCSystem.setUnsecurePort(6789);
            assertEquals("http://localhost:6789", CCSystem.getHelpUrlHeader(request));
        } finally {
            // Clears the thread's request context even when an assertion has failed.
            RequestManager.setRequestContext(null);
        }
    }
}
