package com.sun.cacao.invocation;

import com.sun.cacao.agent.audit.impl.Audit;
import com.sun.cacao.agent.audit.impl.AuditRecord;
import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.Credential;
import com.sun.cacao.agent.auth.Mechanism;
import com.sun.cacao.common.utils.impl.ContainerUtils;
import com.sun.cacao.container.impl.ContainerPrivate;
import com.sun.cacao.invocation.impl.UserProcessAuditRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * UserProcess represents the process which is spawn when a command is executed
 * as a specified user on the platform. UserProcess processes are derived from
 * java.lang.Process.
 */
public class UserProcess extends Process {
    
    /**
     * The logger to use for logging messages.
     */
    private static Logger logger = Logger.getLogger(
        "com.sun.cacao.invocation"); // NOI18N
    
    /**
     * Underlying process is a Process
     */
    private Process underlyingProcess = null;
    
    /**
     * Authentication binary
     */
    private static String underlyingProcessPath = null;
    
    /**
     * Monitoring prefix command: Solaris binary
     */
    public static final String MONITORING_SMF_CMD_PREFIX_BIN = 
        "/usr/bin/ctrun"; //NOI18N
    
    /**
     * Monitoring prefix command: Args
     */
    public static final String MONITORING_SMF_CMD_PREFIX = 
        "-l child -o pgrponly"; //NOI18N
    
    /**
     * SMF prefix command
     */
    private static String[] subCommandPrefix = null;
    
    /**
     * Enable SMF monitoring if smf mode is set.
     */
    static {
        String monitoringMode = System.getProperty("cacao.monitoring.mode",
                "none"); // NOI18N
        boolean smfMonitoringMode = monitoringMode.equals("smf"); // NOI18N
        if (smfMonitoringMode) {
            File ctrunBin = new File(MONITORING_SMF_CMD_PREFIX_BIN);
            if (ctrunBin.exists()) {
                subCommandPrefix = ContainerUtils.stringSplit(
                        MONITORING_SMF_CMD_PREFIX_BIN + " " +
                            MONITORING_SMF_CMD_PREFIX, ' ');
            } else {
                logger.warning("/usr/bin/ctrun file not found, " + 
                                "detach mode for sub process is disabled");
            }
        }
    }
    
    private synchronized static void setUnderlyingProcessPath()
                                                throws IOException {
        logger.entering("UserProcess", "setUnderlyingProcessPath");
        if (underlyingProcessPath != null) {
            // Already resolved
            return;
        }
        LinkedList executors = new LinkedList();
        // 32 bits version
        File suexec32 = new File(ContainerPrivate.getProperty("suexec.path"));
        String pathSuffix = ContainerPrivate.getArchPathSuffix(); // NOI18N
        File suexec64 = null;
        if (pathSuffix.length() > 0) {
            logger.info("64 bits model detected");
            suexec64 = new File(suexec32.getParent(), // NOI18N
            new File(pathSuffix, suexec32.getName()).getPath()); // NOI18N
            // The 64 version has the priority
            executors.add(suexec64);
            executors.add(suexec32);
        } else {
            executors.add(suexec32);
            executors.add(suexec64);
        }
        
        // Let's check which one is working
        Iterator ite = executors.iterator();
        while (ite.hasNext()) {
            File executor = (File) ite.next();
            if (executor == null) {
                // No executor for this model
                continue;
            }
            logger.fine("Checking executor [" + executor.getCanonicalPath() +
                    "]");
            if (! executor.exists()) {
                // The executor path does not exist
                logger.fine("executor [" + executor.getCanonicalPath() +
                        "] do not exists");
                continue;
            } else {
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(
                        executor.getCanonicalPath());
                } catch (IOException ioe) {
                    logger.fine("cannot execute executor [" +
                            executor.getCanonicalPath() + "]: " +
                            ioe.getMessage());
                    continue;
                }
                
                // Only the ability to start the executor is checked,
                // the test process is released right away
                p.destroy();
                underlyingProcessPath = executor.getCanonicalPath();
                break;
            }
        }
        
        if (underlyingProcessPath == null) {
            throw new RuntimeException("No suitable authentication binary " +
                    "found");
        }
        
        logger.fine("authentication binary will be [" + 
                underlyingProcessPath + "]");
        
        return;
    }
    
    /**
     * Spawn an external process from the given command vector and environment
     * vector. When the current access control context holds a subject other
     * than the container subject, the command is run through the
     * authentication binary with the subject's credentials. A null environment
     * vector is replaced by an empty one.
     */
    public UserProcess(String[] argv, String[] envp, boolean detachFromMonitoring) 
        throws IOException {        
        if (logger.isLoggable(Level.FINER)) {
            String message = "";
            for (int i = 0; i < argv.length; i++) {
                message = message.concat(argv[i] + " ");
            }
            logger.log(Level.FINER, "spawn process : {0}", message);  // NOI18N
        } 
        
        AccessControlContext acc = AccessController.getContext();
        Subject subject = Subject.getSubject(acc);
        
        // Defines the final argv an env variables from the
        // given parameters
        String[] internalArgv = argv;
        String internalStdin = null;
        
        // If a subject is defined and is not the container subject, the
        // command is launched through suexec. Otherwise it is launched
        // directly, prefixed for SMF when detaching is enabled.
        boolean useSuExec = true;
        if ((subject != null) && (subject != 
                ContainerPrivate.getContainerSubject())) {
            // Fetch credentials
            Set publicCreds = subject.getPublicCredentials(
                    Credential.class);
            Set privateCreds = subject.getPrivateCredentials(
                    Credential.class);
            
            if ((publicCreds.size() != 1) || (privateCreds.size() != 1)) {
                throw new SecurityException("Cannot get unique credentials");
            }
            
            // Spawn the process
            String pamService = ContainerPrivate.getProperty(
                "pam.service.name");
            if (pamService == null || pamService.length() == 0) {
                if (System.getProperty("os.name").equals("SunOS")) {
                    pamService = "cacao";
                } else {
                    pamService = "passwd";
                }
            }
            
            String user = ((Credential)publicCreds.iterator().next()).
                getValue();
            String pass = ((Credential)privateCreds.iterator().next()).
                getValue();
            
            StringTokenizer tok = new StringTokenizer(user, "\u0001");  //NOI18N
            Mechanism mechanism = (Mechanism)
            CacaoCallbackHandler.getMechanisms().get(tok.nextToken());
            
            if (mechanism.getName().equals("com.sun.cacao.assert")) {
                // For assert mode, we need to pass the
                // cacao.instance.name property
                pass = pass + "\u0001" + ContainerPrivate.getProperty(
                    "cacao.instance.name");
            }            
            
            setUnderlyingProcessPath();
            internalArgv = buildCommandLine(true, argv, detachFromMonitoring);
            
            // Security info is passed on stdin, each field followed by
            // the separator character, including the last one
            internalStdin = pamService + "\u0001" + user + "\u0001" + pass + 
                "\u0001"; // NOI18N
        } else {
            if ((argv == null) || (argv.length == 0)) {
                // The container is trying to spawn a process
                throw new RuntimeException("Spawning auth subprocess " +
                    "of container");
            }
            internalArgv = buildCommandLine(false, argv, detachFromMonitoring);
        }

        boolean isPrintableRecordMade = (argv.length != 0 || 
                logger.isLoggable(Level.FINER));
        if (isPrintableRecordMade) {
            // Information will be logged for audit or in finer debug mode
            StringBuffer cli = new StringBuffer();
            for (int i = 0; i < internalArgv.length; i++) {
                cli = cli.append(internalArgv[i]);
                cli = cli.append(" "); // NOI18N
            }
            
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "spawn real process : {0}", 
                        cli.toString());  // NOI18N
            }
            
            if (argv.length != 0) {
                AuditRecord record = new UserProcessAuditRecord(subject, true,
                    cli.toString());
                Audit.audit(record);
            }
        }
        
        // We may have null for environment variables,
        // an empty environment is used instead.
        if (envp == null) {
            envp = new String[0];
        }
        
        // Process creation is serialized across threads
        synchronized (Runtime.class) {
            underlyingProcess = Runtime.getRuntime().exec(
                    internalArgv, envp);
        }
        
        if (internalStdin != null) {
            try {
                underlyingProcess.getOutputStream().write(
                    internalStdin.getBytes());
                underlyingProcess.getOutputStream().flush();
            } catch (IOException ioe) {
                underlyingProcess.destroy();
                throw ioe;
            }
        }
    }
    
    /**
     * Spawn an external process from the given command vector and environment
     * vector, detached from monitoring when SMF monitoring is enabled.
     */
    public UserProcess(String[] argv, String[] envp)
        throws IOException  {
      this(argv,envp,true);
    }
    
    /**
     * Utility method to build the command line
     */
    private String[] buildCommandLine(boolean useSuExec,
            String[] cmd, boolean detach) {
        
        String[] newArgv = null;
        
        int suexecStartIdx = 0;
        int arrayLength = cmd.length;
        int index = 0;
        if ((subCommandPrefix != null) && detach) {
            arrayLength += subCommandPrefix.length;            
        }
        if (useSuExec) {
            arrayLength += 1;
        }
        
        newArgv = new String[arrayLength];
        
        if ((subCommandPrefix != null) && detach) {
            System.arraycopy(subCommandPrefix, index, newArgv, 0,
                    subCommandPrefix.length);
            index += subCommandPrefix.length;            
        }     
        
        if (useSuExec) {
            newArgv[index] = underlyingProcessPath;
            index += 1;
        }
        
        System.arraycopy(cmd, 0, newArgv, index, cmd.length);    
        
        return newArgv;
    }
    
    /**
     * Kills the underlying subprocess spawned.
     */
    @Override
    public void destroy() {
        underlyingProcess.destroy();
    }
    
    /**
     * Returns an int value representing the exit value of the underlying
     * subprocess.
     */
    @Override
    public int exitValue() {
        return underlyingProcess.exitValue();
    }
    
    /**
     * Returns the error stream of the underlying subprocess.
     */
    @Override
    public InputStream getErrorStream() {
        return underlyingProcess.getErrorStream();
    }
    
    /**
     * Returns the input stream of the underlying sub process.
     */
    @Override
    public InputStream getInputStream() {
        return underlyingProcess.getInputStream();
    }
    
    /**
     * Returns the output stream allowing to pipe data to the stdin of
     * underlying subprocess.
     */
    @Override
    public OutputStream getOutputStream() {
        return underlyingProcess.getOutputStream();
    }
    
    /**
     * Waits till the underlying subprocess completes its executions.
     */
    @Override
    public int waitFor() throws InterruptedException {
        return underlyingProcess.waitFor();
    }
}
