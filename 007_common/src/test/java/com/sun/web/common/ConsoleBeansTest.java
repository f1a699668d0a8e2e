/*
 * Exercises the console's masthead, version, help and logout beans inside a mocked JSF request
 * from the MyFaces test container. An application registration and a product image file are
 * written to a temporary appbase folder, whose path and an HTTP port are given through system
 * properties. Each test starts a request for context path /demo as a user in role root and reads
 * the values a component stores for rendering through its state helper. Expected text comes from
 * the console's resource bundle, so the assertions follow the bundle rather than fixed strings.
 */
package com.sun.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.jato.RequestContext;
import com.iplanet.jato.command.CommandEvent;
import com.sun.management.services.authentication.UserRolePrincipal;
import com.sun.web.ui.bean.HelpBackingBean;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.servlet.http.HttpSession;

import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockedJsfTestContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The masthead, version, help window and logout beans in a JSF request to the demo application
 * ("/demo") by alice in role root, with the demo application registered under the console appbase.
 */
class ConsoleBeansTest {

    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.sun.web.common.resources.Resources");

    @TempDir
    static Path appbase;

    /**
     * There is a new container for each test, since JUnit creates a test instance per test method,
     * and setUpAll and tearDownAll run around every test.
     */
    private final MockedJsfTestContainer container = new MockedJsfTestContainer();
    private MockHttpServletRequest request;

    @BeforeAll
    static void writeAppbase() throws Exception {
        Path demo = appbase.resolve("demo");
        // The registration gives version 3.1 and the name Demo Manager, which the version bean
        // reports. The masthead shows height 42 from ProductName.properties, not the logo height
        // of 40 given here.
        Files.writeString(Files.createDirectories(demo.resolve("WEB-INF")).resolve("app.xml"),
                "<managementApp version=\"3.1\" category=\"Systems\" package=\"com.example.demo\""
                + " bundle=\"com.example.demo.Resources\" bundleJar=\"demo.jar\">"
                + "<pluginName>com.example.demo</pluginName><name>Demo Manager</name>"
                + "<masthead logo=\"demo/logo.png\" logoHeight=\"40\" logoWidth=\"200\"/>"
                + "</managementApp>");
        // ProductName.properties supplies the masthead image and its size, the help window's
        // masthead image, and the version page image, as the image assertions check.
        Files.writeString(Files.createDirectories(demo.resolve("com_sun_web_ui/images"))
                .resolve("ProductName.properties"),
                "primary.uri=/images/demo.png\nprimary.height=42\nprimary.width=210\n"
                + "secondary.uri=/images/demo_help.png\nversion.uri=/images/demo_version.png\n");
        // These are set before any request: the appbase locates the demo registration, and the
        // port shows up in the help bean's httpPort field.
        System.setProperty("com.sun.web.console.appbase", appbase.toString());
        System.setProperty("com.sun.web.console.unsecureport", "6790");
    }

    @BeforeEach
    void startRequest() {
        container.setUpAll();
        container.getServletContext().setDocumentRoot(appbase.resolve("demo").toFile());
        container.startRequest();
        request = container.getRequest();
        // Context path /demo, servlet path /faces and path info /jsp/Index.jsp make the beans see
        // the demo application. The principal and the added role produce user info written as the
        // role followed by the user name in parentheses.
        request.setPathElements("/demo", "/faces", "/jsp/Index.jsp", null);
        request.setUserPrincipal(new UserRolePrincipal("alice", "root"));
        request.addUserRole("root");
    }

    @AfterEach
    void endRequest() {
        container.endRequest();
        container.tearDownAll();
    }

    @Test
    void mastheadLinksUserAndProductImage() throws Exception {
        ConsoleMastheadBean bean = new ConsoleMastheadBean();
        UIComponent masthead = bean.getMasthead();
        assertEquals("root (alice)", bean.getUserInfo());
        assertEquals("/images/demo.png", state(masthead, "productImageURL"));
        assertEquals(42, state(masthead, "productImageHeight"));
        UICommand logout = (UICommand) masthead.getFacet("logoutLink");
        assertEquals("if (!confirm('Do you really want to log out?')) return false;",
                state(logout, "onClick"));
        assertEquals("#{mastheadBean.versionClicked}",
                ((UICommand) masthead.getFacet("versionLink")).getAction().getExpressionString());

        // Putting the bean in the request lets the console link's mastheadBean expression resolve
        // to this instance when its action is invoked; the action then redirects to the console
        // launch page.
        request.setAttribute("mastheadBean", bean);
        ((UICommand) masthead.getFacet("consoleLink")).getAction()
                .invoke(container.getFacesContext(), null);
        assertEquals("/console/faces/jsp/launch/Launch.jsp",
                container.getResponse().getHeader("Location"));
        // faces-config.xml must declare the bean under the name mastheadBean that the action
        // expressions use.
        assertTrue(new String(getClass().getResourceAsStream("/META-INF/faces-config.xml")
                .readAllBytes()).contains("<managed-bean-name>mastheadBean<"));
    }

    @Test
    void versionPageShowsRegisteredVersion() throws Exception {
        ConsoleVersionBean bean = new ConsoleVersionBean();
        assertEquals("3.1", bean.getVersionString());
        assertEquals(BUNDLE.getString("copyright.key"), bean.getCopyright());
        // The window title is the bundle's title, a space, and the application name from app.xml.
        assertEquals(BUNDLE.getString("version.windowTitle") + " Demo Manager",
                bean.getWindowTitle());
        assertEquals("/images/demo_version.png", state(bean.getVersion(), "productImageURL"));
    }

    @Test
    void helpWindowFromBundleAndRegistration() throws Exception {
        ConsoleHelpBean bean = new ConsoleHelpBean();
        UIComponent window = bean.getHelpWindow();
        assertEquals(BUNDLE.getString("help.windowTitle"), state(window, "windowTitle"));
        assertEquals(BUNDLE.getString("help.pageTitle"), state(window, "pageTitle"));
        assertEquals(BUNDLE.getString("masthead.helpTooltip"), state(window, "toolTip"));
        assertEquals("/images/demo_help.png", state(window, "mastheadImageUrl"));
        // httpPort is a private field of HelpBackingBean, so it is read by reflection; 6790 comes
        // from the unsecureport system property.
        Field port = HelpBackingBean.class.getDeclaredField("httpPort");
        port.setAccessible(true);
        assertEquals(6790, port.get(bean));
    }

    @Test
    void logoutByLinkAndByCommand() throws Exception {
        HttpSession session = request.getSession(true);
        // logoutClicked returns an empty outcome and marks the response complete, so JSF renders
        // no page after the redirect.
        assertEquals("", new ConsoleMastheadBean().logoutClicked());
        assertLoggedOut(session, container.getResponse());
        assertTrue(container.getFacesContext().getResponseComplete());

        // The first session is now invalid, so the command path gets a new session and its own
        // response to check.
        session = new MockHttpSession(container.getServletContext());
        request.setHttpSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LogoutCommand().execute(new CommandEvent(
                new RequestContext(container.getServletContext(), request, response)));
        assertLoggedOut(session, response);

        // no session at all
        request.setHttpSession(null);
        response = new MockHttpServletResponse();
        // ConsoleLogout.logout is called directly and still redirects to the login page with
        // ConsoleLogout=true.
        new ConsoleLogout().logout(request, response);
        assertEquals("/console/jsp/login/BeginLogin.jsp?ConsoleLogout=true",
                response.getHeader("Location"));
    }

    private static void assertLoggedOut(HttpSession session, MockHttpServletResponse response) {
        // Reading any attribute of an invalidated session throws IllegalStateException, so this
        // proves the session was invalidated; a tokenID cookie with max age 0 tells the browser to
        // drop it.
        assertThrows(IllegalStateException.class, () -> session.getAttribute("any"));
        assertEquals(0, response.getCookie("tokenID").getMaxAge());
        assertEquals("/console/jsp/login/BeginLogin.jsp?ConsoleLogout=true",
                response.getHeader("Location"));
    }

    /** A property as the component keeps it for its renderer. */
    private static Object state(UIComponent c, String key) throws Exception {
        // getStateHelper is protected in UIComponent, so it is called by reflection to read the
        // value a property setter stored.
        Method m = UIComponent.class.getDeclaredMethod("getStateHelper");
        m.setAccessible(true);
        return ((javax.faces.component.StateHelper) m.invoke(c)).get(key);
    }
}
