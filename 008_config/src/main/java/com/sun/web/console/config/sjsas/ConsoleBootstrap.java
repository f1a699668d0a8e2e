/*
 * Runs a console setup sequence from the command line: main checks for a base and an instance
 * argument and passes them to the constructor, which does all the work. The constructor loads
 * environment properties, builds a config service from them and calls it in a fixed order:
 * initialize, create the container, define the ConsoleLogin JAAS service, create a certificate,
 * start the server, enable the admin GUI, deploy and list an example web module, then disconnect
 * and try an undeploy. Each step prints its progress or return code to standard output. An
 * exception stops the sequence at that step and prints a stack trace.
 */
package com.sun.web.console.config.sjsas;

import com.sun.appserv.management.client.HandshakeCompletedListenerImpl;
import com.sun.web.console.config.ConsoleConfigFactory;
import com.sun.web.console.config.ConsoleConfigLoginModule;
import com.sun.web.console.config.ConsoleConfigService;
import com.sun.web.console.config.common.ConsoleConfigLoginModuleImpl;
import com.sun.web.console.config.common.ConsoleConfigWebModuleImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class ConsoleBootstrap {

    private HandshakeCompletedListenerImpl mHandshakeCompletedListener;

    /////////////////////////////////////////////////////////////////////////
    ////  Main
    /////////////////////////////////////////////////////////////////////////
    public static void main(String args[]) {
        // usage
        if ( args.length != 2 ) {
            System.out.println("usage : ConsoleBootstrap base instance");
            // Any argument count other than two ends the process with status 255 before the
            // constructor runs.
            System.exit(255);
        }

        try {
            if (args.length == 2) {
                String base = args[0];
                String instance = args[1];
                ConsoleBootstrap bootstrap = new ConsoleBootstrap(base, instance);
            }
        } catch (Throwable th) {
            // Throwables that escape the constructor's own catch, such as Errors, are printed
            // here, so main still returns normally.
            th.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //// Create and start the console container, then exercise the
    //// login, certificate and web module configuration
    /////////////////////////////////////////////////////////////////////////
    public ConsoleBootstrap(String base, String instance) throws IOException {

        Properties props = null;
        try {
            props = new ConsoleConfigFactory().loadEnv(base, instance);
            // All steps share one try block, so a failure in any call, including loading the
            // properties, skips every later step.
            ConsoleConfigService service =
                    new ConsoleConfigFactory().createConsoleConfigService(props,
                    instance);
            service.initialize();
            // create a new domain/instance
            System.out.println("CREATE A NEW DOMAIN");
            int ret = service.createConsoleContainer();
            System.out.println("CREATED A NEW DOMAIN. return code: " + ret);

            // Create a new login modules
            ConsoleConfigLoginModule[] loginModules =
                    new ConsoleConfigLoginModule[2];
            // Both modules use the same ConsoleLogin name that the login definition is created
            // under. The PAM module is optional and the RBAC role module is requisite, so under
            // JAAS control-flag rules a failed role check ends the login. Both modules get the
            // same commandPath option.
            loginModules[0] = new ConsoleConfigLoginModuleImpl("ConsoleLogin",
                    "com.sun.management.services.authentication.PamLoginModule", "optional");
            loginModules[0].setOption("use_first_pass", "true");
            loginModules[0].setOption("commandPath",
                    "/usr/share/webconsole/private/lib");

            loginModules[1] = new ConsoleConfigLoginModuleImpl("ConsoleLogin",
                    "com.sun.management.services.authentication.RbacRoleLoginModule",
                    "requisite");
            loginModules[1].setOption("force_role_check", "true");
            loginModules[1].setOption("commandPath",
                    "/usr/share/webconsole/private/lib");

            // create a new JAAS login
            service.createLoginServiceDefinition("ConsoleLogin", loginModules);

            // create keystore certs
            System.out.println("create keystore cert");
            service.createCertificate();

            System.out.println("done... ");

            // start new domain/instance
            System.out.println("START NEW DOMAIN");
            // The return code is printed rather than checked, so the later web module steps run
            // even if the start reports an error.
            ret = service.startServer("admin");
            System.out.println("STARTED NEW DOMAIN. return code: " + ret);

            // start web module!!!
            System.out.println("start WEB MODULE!!!");
            service.enableWebModule("admingui");

            // deploy web module
            System.out.println("Deploy Example Web Module");
            ConsoleConfigWebModuleImpl testConfigWebModuleImpl =
                    new ConsoleConfigWebModuleImpl();
            testConfigWebModuleImpl.setContextPathName("/example");
            testConfigWebModuleImpl.setAppName("example");
            // the example application under the instance's application base
            testConfigWebModuleImpl.setLocation(props.getProperty("console_appbase")
                    + File.separator + "example");
            testConfigWebModuleImpl.setDebugLevel(2);
            service.deployWebModule(testConfigWebModuleImpl);
            System.out.println("DONE: Deploy Example Web Module");
            
            service.listWebModules();

            // Undeploy is called after the admin connection is closed, which is why the message
            // before it announces a failure.
            service.disConnectAdmin();
            System.out.println("Undeploy Example Web Module should fail");
            service.undeployWebModule("example");
        } catch ( Exception e ) {
            System.out.println("STACK TRACE....");
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //// Get connect properties
    ////
    ///////////////////////////////////////////////////////////////////////
    private Properties getConnectProperties(String configFile)
        throws IOException {
            
        // Returns an empty property set when configFile is null or names no existing file. The set
        // is listed to standard output either way, and the finally block closes the stream even if
        // load throws.
        Properties props = new Properties();

        if ( configFile != null ) {
            System.out.println("Reading properties from: " + configFile);
            
            File f = new File(configFile);
            if ( f.exists()) {
                FileInputStream fis=new FileInputStream(f);
                try {
                    props.load(fis);
                } finally {
                    fis.close();
                }
            }
        }       
        props.list(System.out);
        return props;
    }
}
