/*
 * Before any test, writes three descriptors into a temporary appbase and points the appbase
 * property at it. The tests then check three things. Context names map to plugin names, and valid
 * descriptors are told apart from the broken one. The category tree is filtered by an installed
 * Java policy, per user. An authorization type that has no service is refused.
 */
package com.sun.management.services.registration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.services.authentication.UserRolePrincipal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Policy;
import java.security.URIParameter;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The look-up of registered applications and the category tree on an appbase of three
 * descriptors: "example", "secure" (restricted) and "broken" (no version).
 */
class MgmtAppRegistrationServiceTest {

    /**
     * Static so the static setup method can write into the directory that all tests share.
     */
    @TempDir
    static Path appbase;

    @BeforeAll
    static void writeAppbase() throws Exception {
        // Placed under WEB-INF, the first location the service tries. Its localizable name makes
        // the tree show the key "example.name".
        write("example/WEB-INF", "version=\"2.1\"", "Example",
                "<name localizable=\"true\">example.name</name>");
        // The service splits authPerm on whitespace into a class, a name and actions. Three parts
        // select the two-argument constructor, which gives PropertyPermission("console.secure",
        // "read").
        write("secure", "version=\"1.0\" authType=\"policy\""
                + " authPerm=\"java.util.PropertyPermission console.secure read\"", "Secure",
                "<name>Secure</name>");
        // No version attribute, so validation fails. The descriptor is still stored before
        // validation, so it appears among all apps. It gets no category entry, so it is not
        // console-registered.
        write("broken", "", "Broken", "<name>Broken</name>");
        // The service reads the appbase when it is created, so this property is set only after the
        // files exist.
        System.setProperty("com.sun.web.console.appbase", appbase.toString());
    }

    private static void write(String dir, String attrs, String plugin, String body)
            throws Exception {
        Path d = Files.createDirectories(appbase.resolve(dir));
        // Every descriptor uses the category "Systems", so the category tree holds exactly one
        // category.
        Files.writeString(d.resolve("app.xml"), "<managementApp " + attrs
                + " category=\"Systems\" package=\"com.example\" bundle=\"com.example.Resources\""
                + " bundleJar=\"example.jar\"><pluginName>" + plugin + "</pluginName>" + body
                + "</managementApp>");
    }

    @Test
    void looksUpRegistrations() {
        assertEquals("Example", MgmtAppRegistrationServiceFactory.getPluginName("example"));
        assertEquals("2.1", MgmtAppRegistrationServiceFactory.getRegistrationInfo("Example")
                .getManagementApp().getVersion());
        assertTrue(MgmtAppRegistrationServiceFactory.isAppRegistered("Example"));
        assertFalse(MgmtAppRegistrationServiceFactory.isAppRegistered("Unknown"));
        assertNull(MgmtAppRegistrationServiceFactory.getRegistrationInfo("Unknown"));

        // The directories are read in sorted order (broken, example, secure) and the map keeps
        // that insertion order. Broken is dropped because it has no category entry, which leaves
        // Example then Secure.
        assertArrayEquals(new String[] { "Example", "Secure" },
                MgmtAppRegistrationServiceFactory.getConsoleRegisteredApps());
        assertTrue(Arrays.asList(MgmtAppRegistrationServiceFactory.getAllRegisteredApps())
                .contains("Broken"));
        RegistrationException e = assertThrows(RegistrationException.class,
                MgmtAppRegistrationServiceFactory.getRegistrationInfo("Broken")
                        .getManagementApp()::validate);
        assertTrue(e.getMessage().contains("\"version\""));
    }

    @Test
    @SuppressWarnings("removal")
    void categoryTreeChecksAccess() throws Exception {
        // The grant applies only to a UserRolePrincipal named "root" and matches the permission
        // that Secure's authPerm builds.
        Path policy = Files.writeString(appbase.resolve("console.policy"),
                "grant principal " + UserRolePrincipal.class.getName() + " \"root\" {"
                + " permission java.util.PropertyPermission \"console.secure\", \"read\"; };");
        // The policy is global, so the old one is saved here and restored in the finally block.
        Policy old = Policy.getPolicy();
        Policy.setPolicy(Policy.getInstance("JavaPolicy", new URIParameter(policy.toUri())));
        try {
            MgmtAppRegistrationService service =
                    MgmtAppRegistrationServiceFactory.getRegistrationService();
            // Root holds the grant, so Secure is listed after Example. Example's entry is named by
            // its bundle key because its name is localizable.
            assertEquals(List.of("example.name", "Secure"), appNames(service, "root"));
            // Guest has no grant, so Secure is filtered out. Example has no authPerm, and it
            // stays.
            assertEquals(List.of("example.name"), appNames(service, "guest"));
        } finally {
            Policy.setPolicy(old);
        }
    }

    /** An application whose authorization type has no service is refused, not opened to all. */
    @Test
    void appOfUnknownAuthorizationTypeIsRefused() {
        CategoryApp app = new CategoryApp("Other", "Systems");
        // AuthorizationServiceFactory gives a service only for the type "policy", so the type
        // "unknown" has none.
        app.setAuthType("unknown");
        assertFalse(app.checkAccess(new Subject()));
    }

    private static List<String> appNames(MgmtAppRegistrationService service, String user) {
        Subject subject = new Subject();
        // The role is null; the policy grant matches on the principal's name, which is the user
        // name.
        subject.getPrincipals().add(new UserRolePrincipal(user, null));
        CategoryElement[] tree = service.getCategoryTree(subject);
        // Both accessible apps share the category "Systems", so the tree holds one category.
        assertEquals(1, tree.length);
        assertEquals("Systems", tree[0].getName());
        return Arrays.stream(tree[0].getApplications()).map(CategoryElement::getName).toList();
    }
}
