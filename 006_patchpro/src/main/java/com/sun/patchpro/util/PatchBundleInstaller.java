/*
 * Installs an ordered list of patches on a host and records what happened to each one. install
 * first checks the source, backout and sequester directories and the install policy. It then walks
 * the list: for each patch it resolves the required patches through the patch database's
 * obsolescence chain, asks the patch's manipulator for a strategy, and installs, defers,
 * sequesters or refuses the patch. Problems go through handleProblem into the session data, the
 * exception repository, the log and the registered InstallPatchListener objects. Installation runs
 * on its own thread, which reports back through the ManipulatorListener callbacks that set the
 * volatile flags installPatch polls. initialize must run before install, and after the loop
 * download summary files are moved into the sequester directory, policy-refused patches are merged
 * into a spool file, and the session's not-installed list is returned.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.CannotDeferException;
import com.sun.patchpro.manipulators.InstallFailedException;
import com.sun.patchpro.manipulators.Installable;
import com.sun.patchpro.manipulators.InstallerEvent;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.Manipulator;
import com.sun.patchpro.manipulators.ManipulatorEvent;
import com.sun.patchpro.manipulators.ManipulatorListener;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.NoSuchImageException;
import com.sun.patchpro.manipulators.PatchInstallFailedException;
import com.sun.patchpro.manipulators.RemoverEvent;
import com.sun.patchpro.manipulators.VerifierEvent;
import com.sun.patchpro.model.BackoutDirectoryAccessException;
import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.DuplicatePatchException;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.InsufficientFileSystemSpaceException;
import com.sun.patchpro.model.InvalidPatchSourceDirectoryException;
import com.sun.patchpro.model.InvalidPatchTypeException;
import com.sun.patchpro.model.NonRootUserException;
import com.sun.patchpro.model.PatchBundlesExtractionException;
import com.sun.patchpro.model.PatchDependenciesException;
import com.sun.patchpro.model.PatchInstallException;
import com.sun.patchpro.model.PatchIsRiskyException;
import com.sun.patchpro.model.PatchNotFoundException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.SequesterDirectoryAccessException;
import com.sun.patchpro.model.SunOSPkgaddAccessException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.MissingPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchContents;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class invokes the appropriate installer to install each patch
 * of a patch list.
 */
public final class PatchBundleInstaller implements ManipulatorListener {

    /**
     * Most of these strings are used either as log text or as the default text given to
     * msgcat.getMessage, so a catalog entry for the key, when present, replaces them in what users
     * see.
     */
    static final String SEQUESTER_DIR_NOT_WRITABLE =
        "Sequester directory is not writable.";
    static final String BACKOUT_DIR_NOT_WRITABLE =
        "Backout directory is not writable.";
    static final String EMPTY_PATCH_LIST =
        "Empty patch list.";
    static final String EMPTY_PATCH_BUNDLE =
        "Empty patch bundle was detected.";

    //
    // Status messages sent to the model or gui
    public static final String FAIL_TO_INSTALL =
        "Failed to install a patch.";
    public static final String FAILED_TO_VALIDATE_SIGNATURE =
        "Failed to validate the digital signature(s) for:";
    public static final String FAILED_TO_CREATE_VALIDATION_UTIL =
        "Failed to create instance of the utility to validate patches";
    static final String INTERNAL_SYSTEM_DATA_NOT_VALID =
        "Internal system data is not valid.";
    static final String INVALID_ARGUMENT_LIST =
        "Invalid argument list.";
    static final String INVALID_HOST =
        "Invalid host.";
    static final String INVALID_PATCH_BUNDLE_FILE_NAME =
        "Specified filename for the patch bundle is invalid.";
    static final String INVALID_PATCH_TYPE =
        "Cannot determine patch type.";
    static final String NO_INSTALL_ALLOWED =
        "Policy does not allow installation of patches.";
    public static final String NON_INSTALLABLE_PATCH_TYPE =
        "Patch type not installable in this case.";
    public static final String DEFERRED_INSTALLABLE_PATCH_TYPE =
        "Patch type not installable in this case.";
    public static final String PATCH_REQT_NOT_MET =
        "Patch requirement for this patch is not met. ";
    static final String PATCH_NOT_SELECTED =
        "The patch is not selected.";
    static final String PATCH_SOURCE_DIR_NOT_VALID =
        "Invalid patch source directory.";
    static final String REQUIRED_PATCH_REVOKED =
        "Required patch has been revoked. ";
    static final String PROBLEM_EXTRACTING_PATCHES =
        "Problem extracting patches from patch bundles.";
    static final String RISKY_PATCH =
        "Recognized a discontinued, obsolete or point patch.";

    // Codes reported in the install status tags
    static final int INSTALL_CODE_GENERIC_PATCH_NOT_SELECTED = 987;
    /**
     * These codes fill the third quoted field of the STATUS INSTALL END lines printed when
     * internalStatus is on, telling which check in install ended the patch with the INSTALL.255
     * tag.
     */
    static final int INSTALL_CODE_GENERIC_INVALID_PATCH_TYPE = 988;
    static final int INSTALL_CODE_GENERIC_RISKY_PATCH_TYPE = 989;
    static final int INSTALL_CODE_GENERIC_PATCH_RISKY_INTERACTIVE = 990;
    static final int INSTALL_CODE_GENERIC_PATCH_IS_RISKY = 991;
    static final int INSTALL_CODE_GENERIC_DEFERRED_INSTALLABLE_PATCH_TYPE = 992;
    static final int INSTALL_CODE_GENERIC_DEFERRED_DIRECTORY_ACCESS = 993;
    static final int INSTALL_CODE_GENERIC_SEQUESTERED_DIRECTORY_ACCESS = 994;
    static final int INSTALL_CODE_GENERIC_NON_INSTALLABLE_PATCH_TYPE = 995;
    static final int INSTALL_CODE_GENERIC_PATCH_LOCK_ERROR = 996;
    static final int INSTALL_CODE_GENERIC_PATCH_NOT_FOUND = 997;
    static final int INSTALL_CODE_GENERIC_NO_SUCH_PATCH_ERROR = 998;
    static final int INSTALL_CODE_GENERIC_PATCH_CHECK_DEPENDENCY_ERROR = 999;
    
    // patchadd-related messages
    public static final String PATCHADD_PATCH_ALREADY_APPLIED =
        "Patch is already present.";
    /**
     * Recorded against a patch by recordInstallFailedException when the installer's reason code is
     * 2, 3, 9 or 18 respectively.
     */
    public static final String PATCHADD_NON_ROOT_UID =
        "Not allowed to apply patches as non-root user.";
    public static final String PATCHADD_PKGADD_NOT_FOUND =
        "Not able to access /usr/sbin/pkgadd.";
    public static final String PATCHADD_NOT_ENOUGH_SPACE =
        "Not enough file system space for patch installation.";
    
    // Other Error messages sent through log
    public static final String PROBLEM_INSTALLING_PATCH =
        "Problem installing patch.";
    
    public static final String NO_SEQUESTER_SPECIFIED =
        "No sequester directory has been specified.";
    
    /**
     * install merges into this file and rewrites it when at least one patch was refused by policy
     * or failed its requirements; each line has the form patchID:sourceDirectoryPath.
     */
    public static final String DISALLOWED_PATCHES_FILE =
        "/var/sadm/spool/disallowed_patch_list";
    
    /**
     * Rebuilt for each install call and filled with patchID:sourcePath strings, then merged with
     * the lines already in DISALLOWED_PATCHES_FILE.
     */
    private Vector disallowedPatches;
    
    /**
     * Holds the IPatch objects seen while following one obsolescence chain; null means no chain is
     * in progress.
     */
    private Vector oblist; // oblist is used for checking for Circular Obsolescence
    /**
     * Set by initialize from the session data and queried by getObsolescingPatch and
     * getIPatchFromDB, so initialize must run before install.
     */
    private PatchDB patchdb;
    /**
     * The model passed to the latest install call; its isInteractive flag selects strategies and
     * controls how handleProblem records and sequesters patches.
     */
    private PatchPro model;
    
    //
    // Internal status from the install process
    volatile boolean thisPatchInstallDone = false;
    /**
     * Both flags are written by the installer thread through the ManipulatorListener callbacks and
     * read by installPatch's polling loop; volatile makes each write visible to the poller without
     * locking. installPatch clears both before starting each installer.
     */
    volatile boolean thisPatchInstallFailed = false;
    
    /**
     * When true, install prints STATUS INSTALL BEGIN and END lines to standard output for each
     * patch.
     */
    boolean internalStatus = false;
    /**
     * Enables extra System.out tracing, driven by the patchpro.debug property.
     */
    boolean debug = false;
    /**
     * Defaults to true when the property is absent; any value other than the exact string true
     * turns it off.
     */
    boolean installAuthenticate = true;
    
    /**
     * numberOfPatchesToInstall is the list size fixed at the start of the loop, and
     * numberOfPatchesProcessed counts patches finished so far; installProgress and
     * getCancelledPatches both work from these two.
     */
    int numberOfPatchesToInstall = 0;
    int numberOfPatchesProcessed = 0;
    /**
     * Set to true by every handleProblem call and not reset in this class.
     */
    boolean                     bundleFailed = false;
    
    /**
     * The source directory holds the patches and download summary files, the backout directory is
     * created if missing, and the sequester directory receives deferred or sequestered work and
     * the summary files.
     */
    File sourceDirectory;
    File backoutDirectory;
    File sequesterDirectory;
    
    /**
     * Message catalog for the configured locale; getMessage returns the localized text for a key,
     * or the given default, with {0} and {1} filled from args when supplied.
     */
    LocalizedMessages   msgcat;
    
    PatchListImpl installedList;
    PatchListImpl sequesteredList;
    PatchListImpl deferredList;
    PatchListImpl failedInstallList;
    PatchListImpl unexpectedPropertyList;
    /**
     * Filled during the loop by each branch that leaves a patch uninstalled;
     * checkPatchDependencies looks required patches up here, so a patch whose requirement failed
     * earlier in the same list is refused too.
     */
    PatchListImpl uninstalledList = new PatchListImpl();// patches that can't be installed
    PatchProLog                 log;
    PatchProProperties          properties;
    /**
     * Built in the constructor only when properties require install authentication and the
     * keystore and signing certificate are found; otherwise it stays null and null is handed to
     * each manipulator.
     */
    SignatureValidationUtil     validationUtility = null;
    /**
     * Registered InstallPatchListener objects; add, remove and every dispatch synchronize on this
     * Vector so delivery never overlaps a change to the set.
     */
    Vector listeners;
    /**
     * The session's collection of PatchProException objects, filled through
     * updateExceptionRepository and returned as is by getPatchProExceptions.
     */
    Collection  exceptionRepository;
    SessionData sessionData;
    
    
    /**
     * Set by install when policy disallows installing; from then on handleProblem still records
     * per-patch session data but skips the exception repository, the log line and the failed
     * event. Nothing in this class clears it.
     */
    private boolean warnedNoInstall = false;
    
    /**
     * Constructor
     */
    public PatchBundleInstaller() throws Exception {
        
        // Properties are loaded first because the locale, the debug flag, the status-tag flag and
        // the authentication choice all come from them.
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
        
        debug = properties.getProperty(
                "patchpro.debug", "false").equals("true");
        log = PatchProLog.getInstance();
        try {
            // A failure to attach the application logger is printed and ignored so that
            // construction continues.
            log.setLogger(ApplicationLog.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Only the exact string true enables status tags, since compareTo returns 0 only for equal
        // strings.
        internalStatus = properties.getProperty(
                "patchpro.internal.statustags", "false").compareTo("true") == 0;
        // defaults to true
        installAuthenticate =
                properties.getProperty("patchpro.patch.install.authenticate",
                "true" ).equals("true")?true:false;
        // The listener Vector must exist before the validation setup below because
        // dispatchFailedEvent iterates it; no listener can be registered yet, so those failures
        // are kept mainly by the log lines.
        listeners = new Vector();
        
        if (properties.installAuthenticationRequired()) {
            
            try {
                // The current null field is passed in as the existing utility.
                // NoKeystorePresentException and NoSigningCertException leave validationUtility
                // null and the constructor still returns; any other exception from this call
                // leaves the constructor.
                validationUtility =
                        SignatureValidationUtil.getValidationUtility(properties,
                        validationUtility);
            } catch(NoKeystorePresentException e) {
                dispatchFailedEvent(PatchProLog.createMessage(3,
                        msgcat.getMessage( e.getMessage(),
                        "patchpro.security.kslocation is not defined " +
                        "or file does not exist." )));
                log.println(this, 3, PatchProLog.createMessage(
                        3, e.getMessage()));
            } catch(NoSigningCertException e) {
                dispatchFailedEvent(PatchProLog.createMessage(3,
                        msgcat.getMessage( e.getMessage(),
                        "Failed to create the signature validation utility" )));
                log.println(this, 3, PatchProLog.createMessage(
                        3, e.getMessage() +":"+ e.getSigningCertAlias()));
            }
        }
        
    }
    
    /**
     * Must be called before install: it binds the session data, the session's exception collection
     * and the patch database, which install, handleProblem and the dependency checks all use.
     */
    public void initialize(Host host) {
        sessionData = host.getSessionData();
        exceptionRepository = sessionData.getPatchProExceptions();
        patchdb = sessionData.getPatchDB();
    }
    
    /**
     * Listeners are notified in registration order; a listener added twice is notified twice, and
     * removeListener removes only the first occurrence.
     */
    public void addListener(InstallPatchListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
        }
    }
    
    public void removeListener(InstallPatchListener listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }
    
    /**
     * This method installs the patches of the list without a second host.
     */
    public PatchList install(Host host, PatchList list,
            File sourceDirectory, File backoutDirectory,
            PatchPro model ) {
        // Delegates with a null second host, which the six-argument install passes unchanged to
        // each patch's getManipulator.
        return( install( host, null, list, sourceDirectory, backoutDirectory, model ));
    }
    
    /**
     * This method installs an array of patches located in the specified
     * directory.
     */
    public PatchList install( Host host, Host secondHost, PatchList list,
            File sourceDirectory, File backoutDirectory, PatchPro model ) {
        
        // Stored before any check so that handleProblem and reportConflictWithPolicy, which read
        // model.isInteractive(), see this call's model.
        this.model = model;
        
        // A null or empty list ends at once with a done event and returns the same list, so
        // listeners still learn the run finished.
        if (list == null || list.size() <= 0) {
            dispatchDoneEvent();
            log.println(this, 4, EMPTY_PATCH_LIST);
            return( list );
        }
        
        // A missing source directory stops the run before anything is installed; the input list is
        // returned and no done event is sent.
        if (sourceDirectory == null || (
                sourceDirectory != null && !sourceDirectory.exists() ))
        {
            handleProblem(true,
                    new InvalidPatchSourceDirectoryException(
                    
                    "InvalidPatchSourceDirectoryException",
                    "InvalidPatchSourceDirectoryException.MESSAGE",
                    "InvalidPatchSourceDirectoryException.REMEDY",
                    2 ),
                    "PatchBundleInstaller.PATCH_SOURCE_DIR_NOT_VALID", "Invalid patch source directory." );
            
            return( list );
        } else {
            this.sourceDirectory = sourceDirectory;
        }
        
        // The host check follows the directory check, so a null host together with a bad source
        // directory is reported as the directory problem.
        if( host == null ) {
            dispatchFailedEvent(PatchProLog.createMessage(3,msgcat.getMessage("PatchBundleInstaller.INVALID_HOST", "Invalid host.")));
            log.println(this, 3, INVALID_HOST);
            return( list );
        }
        
        
        // backout directory is created if it is missing
        this.backoutDirectory = backoutDirectory;
        // A null backout directory skips these checks. A missing one is created with mkdirs, whose
        // result is not checked; an existing path must be a writable directory or the run stops.
        if( backoutDirectory != null ) {
            if( !backoutDirectory.exists()  )
                backoutDirectory.mkdirs();
            else {
                if( !backoutDirectory.isDirectory() ||
                        !backoutDirectory.canWrite() ) {
                    handleProblem(true,
                            new BackoutDirectoryAccessException(
                            "BackoutDirectoryAccessException",
                            "BackoutDirectoryAccessException.MESSAGE",
                            "BackoutDirectoryAccessException.REMEDY",
                            2 ),
                            "PatchBundleInstaller.BACKOUT_DIR_NOT_WRITABLE",
                            BACKOUT_DIR_NOT_WRITABLE);
                    return( list );
                }
            }
        }
        
        String sequesterPath = properties.getProperty(
                "patchpro.patch.sequester.directory" );
        // A sequester directory already set on this instance by an earlier call is kept; otherwise
        // the patchpro.patch.sequester.directory property is used, and with neither the run stops
        // below.
        sequesterDirectory = (sequesterDirectory != null ?
            sequesterDirectory:
            (sequesterPath != null ? new File( sequesterPath ) : null));
        
        // if this directory is null then we cannot proceed.
        if( sequesterDirectory == null ) {
            handleProblem(true,
                new SequesterDirectoryAccessException(
                "SequesterDirectoryAccessException",
                "SequesterDirectoryAccessException.MESSAGE",
                "SequesterDirectoryAccessException.REMEDY",
                2 ),
                "PatchBundleInstaller.NO_SEQUESTER_SPECIFIED",
                NO_SEQUESTER_SPECIFIED);
            return(list);
        }
        
        // Same rule as the backout directory: create it when missing, otherwise require a writable
        // directory, because deferred and sequestered patches and the download summary files end
        // up here.
        if( !sequesterDirectory.exists()  )
            sequesterDirectory.mkdirs();
        else {
            if( !sequesterDirectory.isDirectory() ||
                    !sequesterDirectory.canWrite() ) {
                handleProblem(true,
                        new SequesterDirectoryAccessException(
                        "SequesterDirectoryAccessException",
                        "SequesterDirectoryAccessException.MESSAGE",
                        "SequesterDirectoryAccessException.REMEDY",
                        2 ),
                        "PatchBundleInstaller.SEQUESTER_DIR_NOT_WRITABLE", SEQUESTER_DIR_NOT_WRITABLE);
                return( list );
            }
        }
        
        // The interpreter is used only by checkPatchDependencies, for requirement strings written
        // in its parenthesized syntax.
        HostSpecificInterpreter interpreter = sessionData.getInterpreter();
        
        //
        // Verify that policy allows this installation.
        if (! properties.installIsAllowed(model.isInteractive())) {
            // A policy refusal does not stop the loop. handleProblem reports it once, with
            // updateStatus true only in interactive mode, and warnedNoInstall then silences the
            // repository, log and failed events of later handleProblem calls while patches are
            // still processed.
            String key = "PatchBundleInstaller.NO_INSTALL_ALLOWED";
            String exceptionKey = "InvalidPatchTypeException.MESSAGE";
            boolean updateStatus = true;
            String severity;
            if (model.isInteractive()) {  // running interactive, but no installs allow
                severity = "InvalidPatchTypeException.INTERACTIVE_REMEDY";
            } else {
                severity = "InvalidPatchTypeException.REMEDY" ;
                updateStatus = false;
            }
            handleProblem(updateStatus,
                    new InvalidPatchTypeException("InvalidPatchTypeException",
                    exceptionKey, severity, 4 ),
                    key, NO_INSTALL_ALLOWED );
            // Set only after the call above, so this first policy problem is itself still recorded
            // and logged.
            warnedNoInstall = true;
        }
        
        //
        // get the list of patches.
        PatchList patchList = list;
        // The count is fixed here; the loop bound, installProgress and getCancelledPatches all
        // index against it.
        numberOfPatchesToInstall = patchList.size();
        if( numberOfPatchesToInstall <= 0 ) {
            handleProblem(true,
                    new PatchBundlesExtractionException(
                    "PatchBundlesExtractionException",
                    "PatchBundlesExtractionException.MESSAGE",
                    "PatchBundlesExtractionException.REMEDY",
                    2 ),
                    "PatchBundleInstaller.EMPTY_PATH_LIST",
                    "numberOfPatchesToInstall (" +
                    numberOfPatchesToInstall + ") <= 0" );
            return( list );
        }
        
        log.println(this,7,
                "Number of patches to install: " +
                numberOfPatchesToInstall);
        
        //
        // lumake code starts here
        String alternateBootEnv = properties.getProperty("patchpro.liveupgrade.destbootenv");
        // When a live-upgrade destination boot environment is configured, it is created with
        // lumake before any patch is processed; a nonzero status aborts the run and returns the
        // input list. getInstance is called first so the class is loaded.
        if (alternateBootEnv != null && !alternateBootEnv.equals("")){
            LiveUpgradeUtils.getInstance(); //load class of LU for GUI mode
            int lumake_status = LiveUpgradeUtils.lumake(alternateBootEnv);
            if(lumake_status != 0) {
                handleProblem(true,
                        new LiveUpgradeException(
                        "LiveUpgradeException",
                        "LiveUpgradeException.MESSAGE",
                        "LiveUpgradeException.REMEDY",
                        2 ),
                        "luupgrade.LumakeFail",
                        alternateBootEnv );
                return(list);
            }
        }
        //
        // Lumake code finishes here
        
        Patch patch = null;
        
        // Reset for each call so that only this run's refusals are added to the spool file after
        // the loop.
        disallowedPatches = new Vector();
        
        PatchList inputList = list;
        CancelManager cancelManager = CancelManager.getInstance();
        
        // Each iteration handles one patch by index. A continue that skips the increment below
        // also skips the cancellation check, unless the branch counts the patch itself, as the
        // dependency-check failure does.
        hostProcessing:
        for( int i = 0; i < numberOfPatchesToInstall; i++ ) {
            boolean thisPatchPassedDependencies = false;
            try {
                // pull next patch from list and collect its hardware components.
                Enumeration hwe = null;
                // Hardware components from every realization of the patch are gathered into one
                // Vector; when there are none, hwe is null rather than an empty enumeration, and
                // that null is what getManipulator receives.
                Vector hwev = new Vector();
                patch = inputList.getPatchAt(i);
                if( internalStatus ){
                    System.out.println( "STATUS INSTALL BEGIN " +
                            patch.getPatchID().getPatchID());
                }
                Enumeration realizations = inputList.getIPatchAt(i).getRealizations();
                
                while( realizations.hasMoreElements()) {
                    Realization realization =
                        (Realization)realizations.nextElement();
                    hwe = realization.getHardwareComponents();
                    while( hwe.hasMoreElements() ){
                        hwev.addElement((HardwareComponent)hwe.nextElement());
                    }
                }
                if( hwev.size() == 0 ) {
                    hwe = null;
                } else {
                    hwe = hwev.elements();
                }
                
                //
                // Check patch requirement.
                boolean depsatisfied = false;
                log.println(this, 7,
                        "Dealing with patch: "+ patch.getPatchID().getPatchID() );
                if (debug) System.out.println("Check patch requirements for patch "+patch.getPatchID().getPatchID());
                try {
                    // Any exception from the dependency check, including NoSuchPatchException and
                    // MissingPatchException from broken or circular obsolescence chains, is caught
                    // below: the patch is logged, counted as processed and skipped without being
                    // added to uninstalledList.
                    depsatisfied = checkPatchDependencies(interpreter,patch);
                } catch(Exception e) {
                    log.printStackTrace(this,3,e);
                    if( internalStatus ) {
                        System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                .append(patch.getPatchID().getPatchID())
                                .append(" ")
                                .append("INSTALL.255")
                                .append(" \"")
                                .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}"))
                                .append("\" \"")
                                .append(INSTALL_CODE_GENERIC_PATCH_CHECK_DEPENDENCY_ERROR)
                                .append("\" \"")
                                .append(msgcat.getMessage("PatchBundleInstaller.PATCH_CHECK_DEPENDENCY_ERROR", "Problems detected checking install requirements for update. Please refer to log file for additional information."))
                                .append("\"").toString());
                    }
                    System.err.println( "Problem " +
                            "detected checking dependencies for patch \"" +
                            patch.getPatchID().getPatchID() + "\". " +
                            "Refer to log file for additional information." );
                    System.err.println("Error: "+e.getMessage());
                    numberOfPatchesProcessed++;
                    continue hostProcessing; // check the next patch if there is one
                }
                thisPatchPassedDependencies = depsatisfied;
                if (!thisPatchPassedDependencies) {
                    // Marking the patch uninstalled first means later patches in the list that
                    // require it will fail their own dependency check.
                    uninstalledList.addIPatch((IPatch)patch);
                    
                    Manipulator manipRemover;
                    try {
                        // This Manipulator is built so that handleProblem can read the patch from
                        // it, and a null hardware enumeration is enough for that. If its image is
                        // missing, the patch is logged and skipped with no handleProblem report.
                        manipRemover = new Manipulator(
                                patch, host, (Enumeration) null, validationUtility );
                    } catch( NoSuchImageException e ) {
                        log.println(this,
                                3,
                                "Image for patch " +
                                patch.getPatchID().getPatchID() +
                                " could not be found.");
                        log.printStackTrace(this,
                                2,e);
                        if( internalStatus ) {
                            System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                    .append(patch.getPatchID().getPatchID())
                                    .append(" ")
                                    .append("INSTALL.255")
                                    .append(" \"")
                                    .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}"))
                                    .append("\" \"")
                                    .append(INSTALL_CODE_GENERIC_PATCH_NOT_FOUND)
                                    .append("\" \"")
                                    .append(msgcat.getMessage("PatchBundleInstaller.PATCH_NOT_FOUND", "Patch is not available in the patch directory."))
                                    .append("\"").toString());
                        }
                        continue hostProcessing;
                    }
                    
                    PatchProperties tp = patch.getPatchInfo().getProperties();
                    // A patch typed interactive is left for manual inspection; any other patch
                    // with unmet requirements goes onto the disallowed list, so it is written to
                    // the spool file after the loop.
                    if (tp.isInteractive() ) {
                        if( internalStatus ) {
                            System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                    .append(patch.getPatchID().getPatchID())
                                    .append(" ")
                                    .append("INSTALL.252")
                                    .append(" \"")
                                    .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_MANUAL", "Update {0} must be manually inspected to determine suitability for installation."))
                                    .append("\" \"")
                                    .append(patch.getPatchID().getPatchID())
                                    .append("\"").toString());
                        }
                    } else {
                        // the disallowed patch list is written even if
                        // the patch is pending for the next reboot
                        disallowedPatches.addElement(patch.getPatchID().getPatchID()+":"+sourceDirectory.getPath());
                        if( internalStatus ) {
                            System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                    .append(patch.getPatchID().getPatchID())
                                    .append(" ")
                                    .append("INSTALL.254")
                                    .append(" \"")
                                    .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_PENDING", "Update {0} will be installed at next system shutdown."))
                                    .append("\" \"")
                                    .append(patch.getPatchID().getPatchID())
                                    .append("\"").toString());
                        }
                    }
                    // Reported with updateStatus false and code 10: the patch is recorded in the
                    // session data, and sequestered in non-interactive mode, but no failed event
                    // reaches listeners.
                    handleProblem(manipRemover,false,
                            10,
                            new PatchDependenciesException(
                            "PatchDependenciesException",
                            "PatchDependenciesException.MESSAGE",
                            "PatchDependenciesException.REMEDY",
                            5 ),
                            "PatchBundleInstaller.PATCH_REQT_NOT_MET",
                            PATCH_REQT_NOT_MET + " " +
                            patch.getPatchID().getPatchID());
                } else {
                    // pprops is read only by the caution branch. The manipulator gets the source
                    // directory, both hosts, the hardware components and the validation utility,
                    // and its getStrategy call receives the interactive flag.
                    PatchProperties pprops = patch.getPatchInfo().getProperties();
                    PatchContents patchContents = patch.getPatchContents();
                    
                    // Give the patches to the manipulator without the unpackage
                    // responsibility.
                    Manipulable manipulator =
                        patchContents.getManipulator(
                            sourceDirectory, host, secondHost, hwe,
                            validationUtility );
                    
                    int strategy = manipulator.getStrategy(model.isInteractive());
                    // Any value outside 1 to 4 falls to default and is treated as a risky patch
                    // type. Apart from a successful install, each branch leaves the patch in
                    // uninstalledList, either added up front or added when installPatch handles a
                    // failure.
                    switch (strategy) {
                        case 1: // install
                            boolean locked = false;
                            try {
                                // The lock is taken right before installing. The finally block
                                // below unlocks on every exit once the lock is held.
                                if (!(locked = patch.lock())){
                                    throw new CannotReservePatchException(
                                    "Unable te reserve patch " +
                                    patch.getPatchID().getPatchID() +
                                    "for the install process.");
                                }
                                // installPatch blocks until the installer thread reports done, and
                                // records success or failure itself.
                                installPatch(manipulator);
                            } catch (InstallFailedException e) {
                                // Both catch blocks record the patch as uninstalled and report
                                // code 8 with updateStatus true; the lock failure also prints a
                                // status tag and logs the reservation problem.
                                uninstalledList.addIPatch((IPatch)patch);
                                handleProblem(
                                        manipulator,
                                        true,
                                        8,
                                        new PatchInstallException(
                                        "PatchInstallException",
                                        "PatchInstallException.MESSAGE",
                                        "PatchInstallException.REMEDY",
                                        4 ),
                                        "PatchBundleInstaller.FAIL_TO_INSTALL",
                                        patch.getPatchID().getPatchID() + ": " +
                                        PROBLEM_INSTALLING_PATCH );
                            } catch (CannotReservePatchException e) {
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                            .append(patch.getPatchID().getPatchID())
                                            .append(" ")
                                            .append("INSTALL.255")
                                            .append(" \"")
                                            .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}"))
                                            .append("\" \"")
                                            .append(INSTALL_CODE_GENERIC_PATCH_LOCK_ERROR)
                                            .append("\" \"")
                                            .append(msgcat.getMessage("PatchBundleInstaller.PATCH_LOCK_ERROR", "Unable to reserve space for update installation or download due to locking problem."))
                                            .append("\"").toString());
                                }
                                log.println(this,
                                        3,
                                        "Unable to reserve patch " +
                                        patch.getPatchID().getPatchID() +
                                        "for the install process.");
                                uninstalledList.addIPatch((IPatch)patch);
                                handleProblem(
                                        manipulator,true,
                                        8,
                                        new PatchInstallException(
                                        "PatchInstallException",
                                        "PatchInstallException.MESSAGE",
                                        "PatchInstallException.REMEDY",
                                        4 ),
                                        "PatchBundleInstaller.FAIL_TO_INSTALL",
                                        patch.getPatchID().getPatchID() + ": " +
                                        PROBLEM_INSTALLING_PATCH );
                            } finally {
                                if (locked) patch.unlock();
                            }
                            
                            break;
                        case 2: // defer
                            try {
                                // The patch is marked uninstalled before defer(), so even after a
                                // CannotDeferException its dependents are refused. On success it
                                // is recorded under code 11.
                                uninstalledList.addIPatch((IPatch)patch);
                                manipulator.defer();
                                sessionData.addToPatchList(
                                        11,
                                        patch,
                                        msgcat.getMessage(
                                        DEFERRED_INSTALLABLE_PATCH_TYPE,
                                        "Patch will be installed at the next scheduled reboot."));
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_DEFERRED_INSTALLABLE_PATCH_TYPE).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.DEFERRED_INSTALLABLE_PATCH_TYPE", "Patch will be installed at the next scheduled reboot.")).append("\"").toString());
                                }
                                log.println(this, 6,
                                        patch.getPatchID().getPatchID()+": " +
                                        DEFERRED_INSTALLABLE_PATCH_TYPE);
                            } catch (CannotDeferException e) {
                                // A defer failure is reported as a sequester-directory access
                                // problem under code 10.
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_DEFERRED_DIRECTORY_ACCESS).append("\" \"").append(msgcat.getMessage("SequesterDirectoryAccessException.MESSAGE", "Sequester directory not writable.")).append("\"").toString());
                                }
                                handleProblem(
                                        manipulator,true,
                                        10,
                                        new SequesterDirectoryAccessException(
                                        "SequesterDirectoryAccessException",
                                        "SequesterDirectoryAccessException.MESSAGE",
                                        "SequesterDirectoryAccessException.REMEDY",
                                        2 ),
                                        "PatchBundleInstaller.FAIL_TO_INSTALL",
                                        SEQUESTER_DIR_NOT_WRITABLE );
                            }
                            break;
                        case 3: // sequester
                            
                            try {
                                // As with deferral, the patch is marked uninstalled before the
                                // attempt. Success records code 10 with the non-installable
                                // message, and an IOException is reported as a sequester-directory
                                // access problem.
                                uninstalledList.addIPatch((IPatch)patch);
                                manipulator.sequester();
                                sessionData.addToPatchList(
                                        10,patch,
                                        msgcat.getMessage(
                                        NON_INSTALLABLE_PATCH_TYPE,
                                        NON_INSTALLABLE_PATCH_TYPE));
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_NON_INSTALLABLE_PATCH_TYPE).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.NON_INSTALLABLE_PATCH_TYPE", "Patch type not installable in this case.")).append("\"").toString());
                                }
                                log.println(this,6,
                                        patch.getPatchID().getPatchID()+
                                        ": " + NON_INSTALLABLE_PATCH_TYPE);
                            } catch (IOException ioe) {
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_SEQUESTERED_DIRECTORY_ACCESS).append("\" \"").append(msgcat.getMessage("SequesterDirectoryAccessException.MESSAGE", "Sequester directory not writable.")).append("\"").toString());
                                }
                                handleProblem(
                                        manipulator,true,
                                        10,
                                        new SequesterDirectoryAccessException(
                                        "SequesterDirectoryAccessException",
                                        "SequesterDirectoryAccessException.MESSAGE",
                                        "SequesterDirectoryAccessException.REMEDY",
                                        2 ),
                                        "PatchBundleInstaller.FAIL_TO_INSTALL",SEQUESTER_DIR_NOT_WRITABLE
                                        );
                            }
                            break;
                        case 4: // caution
                            // In non-interactive mode a caution patch is refused as risky. In
                            // interactive mode its properties decide: discontinued, nonstandard,
                            // point or obsolete patches are refused, interactive ones are handed
                            // back for manual work, and any other is reported as a policy conflict
                            // and put on the disallowed list.
                            uninstalledList.addIPatch((IPatch)patch);
                            if (!model.isInteractive()) {
                                if( internalStatus ) {
                                    System.out.println(new StringBuilder().append("STATUS INSTALL END ")
                                            .append(patch.getPatchID().getPatchID())
                                            .append(" ")
                                            .append("INSTALL.255")
                                            .append(" \"")
                                            .append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}"))
                                            .append("\" \"")
                                            .append(INSTALL_CODE_GENERIC_PATCH_IS_RISKY)
                                            .append("\" \"")
                                            .append(msgcat.getMessage("PatchBundleInstaller.PATCH_IS_RISKY", new String[] { patch.getPatchID().getPatchID() }, "Attempted to automatically install the patch {0}, which is a discontinued, obsolete or point patch."))
                                            .append("\"").toString());
                                }
                                handleProblem(
                                        manipulator,true,
                                        7,
                                        new PatchIsRiskyException(
                                        "PatchIsRiskyException",
                                        "PatchIsRiskyException.MESSAGE",
                                        "PatchIsRiskyException.REMEDY",
                                        2 ),
                                        "PatchBundleInstaller.PATCH_IS_RISKY",
                                        RISKY_PATCH + " " +
                                        patch.getPatchID().getPatchID() );
                            } else {
                                
                                //
                                // discontinued, obsolete, point or non standard
                                // patches are not applied.
                                if (pprops.isDiscontinued() ||
                                        pprops.isNonstandard() ||
                                        pprops.isPointpatch() ||
                                        pprops.isObsolete() ) {
                                    // fail
                                    if( internalStatus ) {
                                        Object[] args = {
                                            patch.getPatchID().getPatchID()
                                        };
                                        System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_PATCH_RISKY_INTERACTIVE).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.PATCH_RISKY_INTERACTIVE", args, "The patch {0} makes the kernel unstable, is obsolete or is forbidden by policy.")).append("\"").toString());
                                    }
                                    handleProblem(
                                            manipulator, true,
                                            7,
                                            new PatchIsRiskyException(
                                            "PatchIsRiskyException",
                                            "PatchIsRiskyException.INTERACTIVE_MESSAGE",
                                            "PatchIsRiskyException.INTERACTIVE_REMEDY",
                                            2 ),
                                            "PatchBundleInstaller.PATCH_RISKY_INTERACTIVE",
                                            NO_INSTALL_ALLOWED + " " +
                                            patch.getPatchID().getPatchID() );
                                } else if (pprops.isInteractive()) {
                                    // interactions need to happen, so the patch
                                    // is handed back for manual processing
                                    if( internalStatus ) {
                                        System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.252").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_MANUAL", "Update {0} must be manually inspected to determine suitability for installation.")).append("\" \"").append(patch.getPatchID().getPatchID()).append("\"").toString());
                                    }
                                    handleProblem(
                                            manipulator, true,
                                            0,
                                            new InvalidPatchTypeException(
                                            "InvalidPatchTypeException",
                                            "InvalidPatchTypeException.INTERACTIVE_MESSAGE",
                                            "InvalidPatchTypeException.INTERACTIVE_REMEDY",
                                            5 ),
                                            "PatchBundleInstaller.PATCH_INTERACTIVE",
                                            NO_INSTALL_ALLOWED + " " + patch.getPatchID().getPatchID() );
                                } else {
                                    if( internalStatus ) {
                                        System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.254").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_PENDING", "Update {0} will be installed at next system shutdown.")).append("\" \"").append(patch.getPatchID().getPatchID()).append("\"").toString());
                                    }
                                    // Prints which policy settings block the patch, for example
                                    // "pointpatch, reboot after", before it goes onto the spool
                                    // list and is recorded with code 0.
                                    reportConflictWithPolicy(patch);
                                    disallowedPatches.addElement(patch.getPatchID().getPatchID()+":"+sourceDirectory.getPath());
                                    handleProblem(
                                            manipulator,
                                            true,
                                            0,
                                            new InvalidPatchTypeException(
                                            "InvalidPatchTypeException",
                                            "InvalidPatchTypeException.INTERACTIVE_MESSAGE",
                                            "InvalidPatchTypeException.INTERACTIVE_REMEDY",
                                            5 ),
                                            "PatchBundleInstaller.PATCH_INSTALL_PENDING",
                                            NO_INSTALL_ALLOWED + " " + patch.getPatchID().getPatchID() );
                                } // end of else
                            } // end if model.isInteractive()
                            break;
                        default:
                            //invalid
                            uninstalledList.addIPatch((IPatch)patch);
                            // An unrecognized strategy value gets the risky-patch-type status tag
                            // and is reported under code 7 with updateStatus true.
                            if( internalStatus ) {
                                System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_RISKY_PATCH_TYPE).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.RISKY_PATCH_TYPE", new String[] { patch.getPatchID().getPatchID() }, "Patch {0} is discontinued, obsolete or intended for limited distribution.")).append("\"").toString());
                            }
                            handleProblem(
                                    manipulator,true,
                                    7,
                                    new PatchIsRiskyException(
                                    "PatchIsRiskyException",
                                    "PatchIsRiskyException.MESSAGE",
                                    "PatchIsRiskyException.REMEDY",
                                    4 ),
                                    "PatchBundleInstaller.RISKY_PATCH_TYPE",
                                    RISKY_PATCH + " " +
                                    patch.getPatchID().getPatchID() );
                            break;
                    }
                }
            } catch (NoManipulatorException e) {
                if( internalStatus ) {
                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_INVALID_PATCH_TYPE).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.INVALID_PATCH_TYPE", INVALID_PATCH_TYPE)).append("\"").toString());
                }
                // NoManipulatorException comes from getManipulator. A bare Manipulator is passed
                // so handleProblem has an argument; whether anything is recorded per patch depends
                // on what its getPatch returns. This path does not add the patch to
                // uninstalledList.
                handleProblem(
                        new Manipulator(),true,
                        10,
                        new InvalidPatchTypeException(
                        "InvalidPatchTypeException",
                        "InvalidPatchTypeException.MESSAGE",
                        "InvalidPatchTypeException.REMEDY",
                        4 ),
                        "PatchBundleInstaller.INVALID_PATCH_TYPE", NON_INSTALLABLE_PATCH_TYPE +
                        " " + patch.getPatchID().getPatchID()
                        );
            } catch( NoSuchImageException e ) {
                if( internalStatus ) {
                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_PATCH_NOT_FOUND).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.PATCH_NOT_FOUND", "Patch is not available in the patch directory.")).append("\"").toString());
                }
                // A missing image for the chosen manipulator is reported as patch-not-found with
                // code 0, again through a bare Manipulator.
                handleProblem(
                        new Manipulator(), true,
                        0,
                        new PatchNotFoundException(
                        "PatchNotFoundException",
                        "PatchNotFoundException.MESSAGE",
                        "PatchNotFoundException.REMEDY",
                        4 ),
                        "Installer.NO_PATCH_IMAGE",
                        "The installer cannot find the patch. " +
                        patch.getPatchID().getPatchID()
                        );
            } catch( NoSuchPatchException e ) {
                
                if( internalStatus ) {
                    System.out.println(new StringBuilder().append("STATUS INSTALL END ").append(patch.getPatchID().getPatchID()).append(" ").append("INSTALL.255").append(" \"").append(msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}")).append("\" \"").append(INSTALL_CODE_GENERIC_NO_SUCH_PATCH_ERROR).append("\" \"").append(msgcat.getMessage("PatchBundleInstaller.NO_SUCH_PATCH_ERROR", "The update could not be found in the patch list. Please refer to log file for additional information.")).append("\"").toString());
                }
                // NoSuchPatchException here means the patch at index i could not be read; the
                // trace is logged and the loop moves on to the next index.
                log.printStackTrace(this,2,e);
                continue hostProcessing;
            }
            // Counted only once the patch reached a strategy outcome or a reported problem;
            // installProgress divides this by numberOfPatchesToInstall, so 3 of 8 shows 37%.
            numberOfPatchesProcessed++;
            
            if (debug) System.out.println("Checking cancellation during patch installation.");
            // Checked after each counted patch, so a cancel request takes effect before the next
            // one; patches from index numberOfPatchesProcessed onward are handed over as the
            // cancelled remainder, and doExitIfCancelRequested decides how the run ends.
            if( cancelManager.isCancelRequested() ) {
                cancelManager.doExitIfCancelRequested(
                        "STATUS INSTALL END",
                        getCancelledPatches(patchList, numberOfPatchesProcessed),
                        "INSTALL.253",
                        "\"" + msgcat.getMessage("tagstatusmsg.INSTALL_CODE_CANCELLED", "Installation of update {0} was cancelled.") + "\"",
                        (String) null );
                dispatchProgressEvent();
            }
            
        }
        log.println(this,7,
                "PatchBundleInstaller: Done with all patches.");

        // A final progress event after the loop lets listeners refresh to the finished count.
        dispatchProgressEvent();
        
        // Sequester any download summary files if they are there.
        File destSeq = null;
        String name;
        String from;
        File tmpPop;
        // listFiles returns null when the path is not a readable directory, and that case only
        // logs.
        File[] sourceFileList = sourceDirectory.listFiles();
        if (sourceFileList == null) {
            log.println(this,4, "No download summary file to be sequestered.");
        }
        else {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            // One 16 KiB buffer is reused for every file copied below.
            byte[] bytes = new byte[16384];  //16k byte buffer
            for(int i = 0; i < sourceFileList.length; i++) {
                name = sourceFileList[i].getName();
                from = sourceFileList[i].getPath();
                // Verify match of the file name
                if (name.indexOf("patchpro_dnld_") != -1) {
                    // Each file whose name contains patchpro_dnld_ is copied into the sequester
                    // directory under the same name, overwriting an existing file, and the source
                    // is then deleted. The message says moved when the delete succeeds and copied
                    // when it fails.
                    tmpPop = new File( from );
                    if (tmpPop.exists()) {
                        try {
                            fis = null;
                            fos = null;
                            destSeq = new 
                                File(sequesterDirectory.getPath() + File.separator +  name);
                            if (!destSeq.exists()){
                                destSeq.createNewFile();
                            }
                            fis = new FileInputStream(tmpPop.getPath());
                            fos = new FileOutputStream(destSeq.getPath());
                            int num = 0;
                            while ((num = fis.read(bytes, 0, bytes.length)) != -1) {
                                fos.write(bytes, 0, num);
                            }
                        } catch (IOException e) {
                            log.printStackTrace(this,2,e);
                            // On a copy failure the finally block still closes both streams, and
                            // continue then skips the delete, so the source file stays in place.
                            continue;
                        } catch (Exception e) {
                            log.printStackTrace(this,2,e);
                            continue;
                        } finally {
                            try {
                                if (fis != null) fis.close();
                            } catch (IOException e) {}
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {}
                        }
                        //Remove the working file
                        if(tmpPop.delete()) {
                            System.out.println(tmpPop.getPath() + " " + msgcat.getMessage( "PatchBundleInstaller.moved", "has been moved to" ) + " " + destSeq.getPath());
                        } else {
                            System.out.println(tmpPop.getPath() + " " + msgcat.getMessage( "PatchBundleInstaller.copied", "has been copied to" ) + " " + destSeq.getPath());
                        }
                    }
                }
            }
        }

        // write the disallowedPatches to a file if there are
        if (disallowedPatches.size() > 0) {
            // Existing non-empty lines not already present are appended after this run's entries,
            // so each prior line survives once. For example, run entries A:d and file lines B:d,
            // A:d give A:d then B:d.
            File disallowedPatchesFile = new File(DISALLOWED_PATCHES_FILE);
                         
            try {
                if (disallowedPatchesFile.exists()) {
                    String line = null;
                    BufferedReader br = null;
                    br = new BufferedReader(new FileReader(disallowedPatchesFile.getPath()));
                    try {
                    while ((line = br.readLine()) != null) {
                        if (line.length() != 0) {
                            if (!disallowedPatches.contains(line)) {
                                disallowedPatches.addElement(line);
                            }
                        }
                    }
                    } finally {
                        br.close();
                    }
                }              
                            
            } catch (Exception e) {
                // A read failure goes to standard error, and the file is still rewritten with
                // whatever had been merged up to that point.
                System.err.println("Failed when reading from file "+disallowedPatchesFile.getPath()+":"+e.getMessage());
            }
                                               
            try {
                // FileOutputStream truncates the file, so the whole merged list is written back;
                // the listing notice and shutdown instructions are printed only when the write
                // succeeds.
                FileOutputStream fos = new FileOutputStream(disallowedPatchesFile);
                PrintStream out = new PrintStream(fos);        
                 
                for (Enumeration e = disallowedPatches.elements() ; e.hasMoreElements() ;) {
                    out.println(e.nextElement());
                }              
                out.close();
                fos.close();              
                System.out.println(" \n"+msgcat.getMessage("PatchBundleInstaller.disallowedFile", "ID's of the updates that are disallowed by the installation policy have been \nwritten to file") +"\n\t"+disallowedPatchesFile.getPath());
                
                System.out.println(" \n"+msgcat.getMessage("PatchBundleInstaller.systemshutdownInstruction", "One or more updates that you installed requires a system shutdown to activate it.  To initiate the system shutdown, you must use one of the following commands:\n\no Power down the system - init 0 or shutdown -i 0\no Drop to the firmware prompt - init 5 or shutdown -i 5\no Restart the system - init 6 or shutdown -i 6"));
                
            } catch (IOException e) {
                System.err.println("Failed when writing to file "+disallowedPatchesFile.getPath()+":"+e.getMessage());
            }
           
        }

        
        // The done event is sent before live-upgrade activation, so listeners learn of completion
        // even if luactivate then fails.
        dispatchDoneEvent();
        
        // activate the alternate boot environment if one was used
        if (alternateBootEnv != null && !alternateBootEnv.equals("")){
            LiveUpgradeUtils.getInstance();
            // A nonzero luactivate status is reported through handleProblem, but the reboot
            // warning below is printed in either case.
            int luactivate_status = LiveUpgradeUtils.luactivate(alternateBootEnv);
            if(luactivate_status != 0) {
                handleProblem(true,
                        new BootEnvNotExistedException(
                        "BootEnvNotExistedException",
                        "BootEnvNotExistedException.MESSAGE",
                        "BootEnvNotExistedException.REMEDY",
                        2 ),
                        "luupgrade.LuactivateFail",
                        alternateBootEnv );
            }
            System.out.println(msgcat.getMessage("liveupgrade.WarningReboot", "WARNING: The patch(es) will be effective until you reboot the system by using command 'init 6'."));          
            
        }
        
        // The return value is the session's list of patches not installed, not the input list; if
        // the session throws, an empty list is returned.
        PatchList patchesNotInstalled = null;
        try{
            patchesNotInstalled = sessionData.getPatchesNotInstalled();
        }
        catch(Exception e){
            patchesNotInstalled = new PatchListImpl();
        }
        
        return patchesNotInstalled;
    }
    
    /**
     * Returns the patch list including all patches in the list that
     * come after the current patch being processed in the list.
     */
    private PatchList getCancelledPatches(PatchList list, int val) {
        // For example, 10 patches with 4 processed gives indices 4 to 9, six patches. When val
        // equals the total a note is printed and the list stays empty; indices that cannot be read
        // are logged and left out.
        PatchListImpl cancelList = new PatchListImpl();
        
        if( val == numberOfPatchesToInstall ) {
            System.out.println( msgcat.getMessage( "cancel_after_install", "Cancel request received after installation of updates." ));
        }
        for( int i = val; i < numberOfPatchesToInstall; i++ ) {
            try {
                cancelList.addIPatch((IPatch)list.getPatchAt(i));
            } catch (NoSuchPatchException nspe ) {
                log.printStackTrace(this,2,nspe);
            }
        }
        return( cancelList );
    }
    
    /**
     * Returns the collection initialize bound from the session, so it is null before initialize.
     */
    public Collection getPatchProExceptions() {
        return exceptionRepository;
    }
    
    /**
     * Returns the share of the patches processed so far.
     *
     * @return a Percentage
     */
    public Percentage installProgress() {
        // 100 is the result when the total is zero, which also avoids a division by zero;
        // otherwise the int cast truncates, so 3 of 8 is 37.5 and gives 37.
        float percentDone = 100;
        if( numberOfPatchesToInstall != 0 ) {
            percentDone = ((float)this.numberOfPatchesProcessed/
                (float)numberOfPatchesToInstall)*100;
        }
        Percentage pct = null;
        try {
            // If Percentage rejects the value, it is logged and 100 is used instead.
            pct = new Percentage((int)percentDone);
        } catch (Exception e) {
            log.println(this,4,
                "PatchBundleInstaller.getPatchInstallProgress()"+
                ": Unable to create a Percentage from " +
                percentDone  + ".");
            pct = new Percentage(100);
        }
        return(pct);
    }
    
    /**
     * A new event carrying the localized installing message is created for each listener, and all
     * listeners are called on the dispatching thread while the listener lock is held.
     */
    private void dispatchProgressEvent() {
        InstallPatchEvent     event = null;
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                event = new InstallPatchEvent(this, msgcat.getMessage("progress.message.installing", "Installing updates" ));
                ((InstallPatchListener)
                listeners.elementAt(i)).installPatchProgress(event);
            }
        }
    }
    
    /**
     * Sends installPatchDone to each listener with an event that carries no message.
     */
    private void dispatchDoneEvent() {
        InstallPatchEvent     event = null;
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                event = new InstallPatchEvent(this);
                ((InstallPatchListener)
                listeners.elementAt(i)).installPatchDone(event);
            }
        }
    }
    
    /**
     * Each listener's installPatchFailed receives its own event wrapping the same explanation
     * text.
     */
    private void dispatchFailedEvent(String explanation) {
        InstallPatchEvent     event = null;
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                
                event = new InstallPatchEvent(this, explanation);
                
                ((InstallPatchListener)
                listeners.elementAt(i)).installPatchFailed(event);
            }
        }
    }
    
    /**
     * Records one session entry; the four-argument form records the same patch and message under
     * two codes, for example 8 and 10 when handleProblem reports a failed install in
     * non-interactive mode.
     */
    private void addToPatchList(int code,Patch patch, String message) {
        sessionData.addToPatchList(code, patch, message);
    }
    
    private void addToPatchList(int code1,int code2, Patch patch,
        String message) {
        sessionData.addToPatchList(code1, patch, message);
        sessionData.addToPatchList(code2, patch, message);
    }
    
    /**
     * Extracts patchesBundle.tar, giving the bundle file's path as both the source and destination
     * arguments; a TarFileHandlerFailedException is swallowed.
     */
    private void extractBundle(File bundleFile) {
        SunOSTarFileHandler tarFileHandler = new SunOSTarFileHandler();
        try {
            tarFileHandler.extract(bundleFile.getPath(),
                bundleFile.getPath(),
                "patchesBundle.tar",
                false);
        } catch(TarFileHandlerFailedException tffe) {
            
        }
    }
    
    /**
     * Returns false when patch info is missing, when the requirement string fails to parse, or
     * when the newest successor of any required patch is already in uninstalledList; otherwise
     * true, including when nothing is required. Lookup exceptions propagate to install.
     */
    private boolean checkPatchDependencies( HostSpecificInterpreter
        interpreter, Patch patch )
        throws MissingPatchException, NoSuchPatchException,
        MalformedPatchException {
        String[] list = null;
        
        log.println(this,7,
            "Checking patch dependencies for: " +
            patch.getPatchID().getPatchID());
        PatchInfo patchinfo = patch.getPatchInfo();
        if (patchinfo == null) {
            log.println(this,3,
                patch.getPatchID().getPatchID() + ": " +
                INTERNAL_SYSTEM_DATA_NOT_VALID +
                ": patchInfo is null" );
            return(false);
        }
        
        String patchesList = patchinfo.getRequires();
        
        // if there is no "(", it's not the Interpreter syntax.
        if (patchesList.indexOf("(") == -1) {
        
            // A requirement string with no parenthesis is a whitespace-separated list, so "A B"
            // gives two entries and an empty string gives none.
            StringTokenizer tokenizer = new StringTokenizer(patchesList);
            list = new String[tokenizer.countTokens()];
            for (int j=0; j<list.length; j++) {
                list[j] = tokenizer.nextToken();
            }
        } else {
        
            // if it is a patchList in Interpreter syntax.
            try {
                list = interpreter.getPatchList(patchesList);
            } catch( ParseError pe ) {
                log.printStackTrace(this,3,pe);
                // A parse error in the interpreter syntax counts as unmet requirements rather than
                // raising an exception.
                return( false );
            }
        }
        
        
        // list here is required patch list.
        // For each required patch the latest obsolescing patch is
        // looked up, and the dependency fails if that patch could
        // not be installed.
        for (int j=0; j<list.length; j++) {
        
            if (debug) System.out.println("... Calling getObsolescingPatch (GOP) to check required patch  "+ list[j]);
            // Each required ID is replaced by the end of its obsolescence chain, so an old
            // required revision is judged by the revision that replaced it.
            String patchToTestDeps = getObsolescingPatch(list[j]);
            if (debug) System.out.println("... Returning from getObsolescingPatch (GOP). Patch "+patchToTestDeps+
                " is the actual required patch to check for dependencies.");
            // oblist is cleared after each chain so that visits made for one required patch are
            // not mistaken for a cycle in the next.
            clearCircularObsolescence();
            
            // Only patches already handled in this run can be in uninstalledList, so a requirement
            // on a patch later in the list, or outside it, passes this check.
            if(uninstalledList.getIPatchByIDString(patchToTestDeps) != null) {
                log.println(this, 4, 
                            patch.getPatchID().getPatchID() + ": " + REQUIRED_PATCH_REVOKED + " "+list[j]);

                return (false);
            }
        } // end for - all the required patches
        return( true );
    }
    
    /**
     * This method is called to return the latest patch
     * indicated by the patch specified
     */
    private String getObsolescingPatch(String patchName) 
        throws MalformedPatchException, MissingPatchException,
        NoSuchPatchException {
                           
        // The search starts from the newest database revision of the given ID.
        PatchID id = new PatchID(patchName);
        PatchImpl pp = patchdb.getLatestPatch(id);
        IPatch returnPatch = new IPatch(pp);
        
        if (debug) System.out.println("PBI.GOP ... ... the latest patch is : "+returnPatch.getPatchID().getPatchID());
                    
        // A non-obsolete revision is returned only when getObsolescedBy throws, meaning it has no
        // successor; a non-obsolete revision that names a successor is inconsistent and raises
        // NoSuchPatchException.
        if (returnPatch.getPatchInfo().getProperties().isObsolete() == false) {
            
            // return the latest patch.
            PatchID obsoletedBy;
            try {
                obsoletedBy = returnPatch.getPatchInfo().getObsolescedBy();
            } catch (NoSuchPatchException nspe) {
                if (debug) System.out.println("PBI.GOP ... ... Patch "+returnPatch.getPatchID().getPatchID()+
                    "\" is not obsolete. Returning : "+returnPatch.getPatchID().getPatchID());
                return( returnPatch.getPatchID().getPatchID());
            }
            
            if (debug) {
                System.out.println("Error: Patch \""+returnPatch.getPatchID().getPatchID()+
                    "\" is not obsolete but it is defined to be "+
                    "obsoleted by patch \""+obsoletedBy.getPatchID()+"\"");
            }
            throw new NoSuchPatchException("Patch \""+
                returnPatch.getPatchID().getPatchID()+
                "\" is not obsolete but it is defined to be "+
                "obsoleted by patch \""+obsoletedBy.getPatchID()+"\"");
        }
        
        log.println(this,7,
            "PatchBundleInstaller.getObsolescingPatch(): The patch " +
            returnPatch.getPatchID().getPatchID() +
            " is obsolete.");
        
        if (debug) System.out.println("PBI.GOP ... ... Patch "+returnPatch.getPatchID().getPatchID()+" is obsolete. Trying to find the obsolescing patch.");
                
        // get what obsolesces
        PatchID obsolescedByNow;
        try {
            // An obsolete revision must name its successor, otherwise NoSuchPatchException is
            // raised.
            obsolescedByNow = returnPatch.getPatchInfo().getObsolescedBy();
        } catch (NoSuchPatchException nspe) {
        
            if (debug) System.out.println("PBI.GOP ... ... The patch that was suppose to obsolete"+returnPatch.getPatchID().getPatchID()+" could not be found in the PatchDB.");
                
            throw new NoSuchPatchException("Patch \"" +
                returnPatch.getPatchID().getPatchID() + "\" is " +
                "obsolete but the patch that obsoletes it " +
                "could not be found in the patch database.");
        }
        log.println(this,7,
            "PatchBundleInstaller.getObsolescingPatch(): The patch " +
            returnPatch.getPatchID().getPatchID() + " is obsolesced by "
            + obsolescedByNow.getPatchID());
        
        if (debug) System.out.println("PBI.GOP ... ... The patch "+returnPatch.getPatchID().getPatchID()+" is obsolesced by "+obsolescedByNow.getPatchID());
            
        IPatch obsIPatch = null;
        try {
            // The successor is looked up, checked against oblist for cycles and then searched
            // recursively. With A obsoleted by B and B current, the result is B; with A and B
            // obsoleting each other, the walk throws when B is reached a second time.
            obsIPatch = getIPatchFromDB(obsolescedByNow);
        } catch (NoSuchPatchException nspe) {
            throw new MissingPatchException("The obsolescing patch \"" +
                obsolescedByNow.getPatchID() + "\"" + " " +
                "could not be found in the patch database.\n"+
                "Exception message: "+nspe.getMessage());
        }
        if (checkForCircularObsolescence(obsIPatch)) {
            if (debug) System.out.println("PBI.GOP ... ... Circular dependency issue detected for patch \""+obsIPatch.getPatchID().getPatchID()+"\".");
                
            throw new NoSuchPatchException(
                "Circular dependency issue " +
                "detected for patch "+ "\"" +
                obsIPatch.getPatchID().getPatchID() +"\".");
        }
        
        if (debug) System.out.println("PBI.GOP ... ... Recursively call GOP for the patch that makes "+
            obsIPatch.getPatchID().getPatchID()+" obsolete.");
            
        // Recursion ends at the first revision that is not obsolete, or at an exception.
        return(getObsolescingPatch(obsIPatch.getPatchID().getPatchID()));
    }
    
    private void clearCircularObsolescence() {
        oblist = null;
    }
    
    /**
     * The first call creates the list and records the patch without reporting a cycle; later calls
     * compare patch ID strings, return true on a repeat and otherwise add the patch.
     */
    private boolean checkForCircularObsolescence(IPatch iPatch) {
        if (oblist == null) {
            oblist = new Vector();
            oblist.addElement(iPatch);
            return( false );
        }
        Enumeration elements = oblist.elements();
        String patchID = iPatch.getPatchID().getPatchID();
        while (elements.hasMoreElements()) {
            String s = ((IPatch)elements.nextElement()).
                getPatchID().getPatchID();
            if (patchID.equals(s)) { return(true); }
        }
        oblist.addElement(iPatch);
        return(false);	   
    }
    
    
    private IPatch getIPatchFromDB(PatchID patchID)
        throws NoSuchPatchException {
        // A null ID yields null rather than an exception, while a null database result is turned
        // into NoSuchPatchException so callers see a single failure type.
        if(patchID == null) return null;
        PatchImpl pp = patchdb.getLatestPatch(patchID);
        if (pp == null ) {
            log.println(this,4,
                "PatchBundleInstaller: Database " +
                "returned null patch and no exception");
            throw new NoSuchPatchException("got null patch from database");
        } else {
            return( new IPatch(pp) );
        }
    }
    
    /**
     * True when every element of types is found in allowableTypes by equals; an empty types Vector
     * returns true.
     */
    private boolean allPatchTypesAreAllowed(Vector types, Vector
        allowableTypes) {
        
        for (int j=0; j<types.size(); j++) {
            if (!allowableTypes.contains(types.elementAt(j))) {
                return( false );
            }
        }
        return( true );
    }
    
    /**
     * Perform the work of an install.  The installer runs in its own
     * thread and reports back through the listener methods.
     *
     */
    private void installPatch(Manipulable manip)
        throws InstallFailedException {
        log.println(this,7,"In installpatch, Manipulator is " +
            manip.toString());
        Installable installer = null;
        
        Patch patch = manip.getPatch();
        // Both flags are cleared before the thread starts so that a result left from the previous
        // patch cannot end this wait.
        thisPatchInstallDone = false;
        thisPatchInstallFailed = false;
        try {
            Thread instThread = null;
            installer = manip.getInstaller();
            instThread = new Thread(installer);
            // The listener is registered before start(), so the installer cannot report done or
            // failed before this object is listening.
            installer.addListener(this);
            log.println(this,7,
                "invoking installer on "+installer.toString());
            instThread.start();
            // Polls once a second; only a callback setting thisPatchInstallDone ends the loop, and
            // an interrupt during sleep is ignored.
            while( !thisPatchInstallDone ){
                try{
                    Thread.sleep(1000);
                }catch(InterruptedException ie) {}
            }
            installer.removeListener(this);
            // join waits for the installer thread to exit after it reported, so the failure flag
            // and getFailure are read after all of that thread's writes.
            if (instThread != null) {
                try { 
                    instThread.join();
                } catch (InterruptedException ie) {
                }
            }
            // This exception is caught by this method's own handler below. installPatch therefore
            // returns normally on a failed install, and the caller learns the outcome only through
            // session data, uninstalledList, the exception repository and failed events. The installer's reason
            // code is kept.
            if( thisPatchInstallFailed ){
                // A failure that is not already a PatchInstallFailedException is wrapped using its
                // message only, so its reason code is not available to
                // recordInstallFailedException.
                Exception f = installer.getFailure();
                throw f instanceof PatchInstallFailedException ? (PatchInstallFailedException) f
                    : new PatchInstallFailedException(f.getMessage());
            }
            
            System.out.println(patch.getPatchID().getPatchID()
            + " " + msgcat.getMessage( "PatchBundleInstaller.applied", "has been applied." ));
            log.println(this,7,
                "Just invoked installPatch for: "+
                patch.getPatchID().getPatchID());
            // A successful install is recorded in the session under code 9 with an empty message.
            sessionData.addToPatchList(
                9,
                patch, "");
        } catch (InstallFailedException e) {
            
            // recordInstallFailedException adds session entries only for
            // PatchInstallFailedException, while the patch is added to uninstalledList in this
            // block for every failure type, so later dependents are refused.
            recordInstallFailedException(e, patch);
            uninstalledList.addIPatch(new IPatch(patch));
            if (e instanceof PatchInstallFailedException) {
                log.println(this, 1,
                    msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL",
                    new String[] { patch.getPatchID().getPatchID() },
                    "Failed to install patch {0}."));
                System.err.println(msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL",
                    new String[] { patch.getPatchID().getPatchID() },
                    "Failed to install patch {0}."));
            } else {
                log.println(this, 1,
                    FAIL_TO_INSTALL + " " + patch.getPatchID().getPatchID() );
                System.err.println(msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL",
                    new String[] { patch.getPatchID().getPatchID() },
                    "Failed to install patch {0}."));
            }
            
            // This failed event is sent in addition to any the manipulatorFailed callbacks already
            // dispatched during the install.
            dispatchFailedEvent(PatchProLog.createMessage(1,msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", new String[] { patch.getPatchID().getPatchID() }, "Fail to install patch {0}.")));
            log.printStackTrace(this, 7, e );
            return;
        } finally {
            if( installer != null ) {
                // removeListener runs again here so that an exception after registration does not
                // leave this object registered with the installer.
                installer.removeListener( this );
            }
        }
        return;
    }
    
    /**
     * Reports a manipulator's patch as an unknown patch type under code 10 with updateStatus true.
     */
    private void handleProblem(Manipulable manip) {
        handleProblem(manip,true,10, new InvalidPatchTypeException(
            "InvalidPatchTypeException",
            "InvalidPatchTypeException.MESSAGE",
            "InvalidPatchTypeException.REMEDY",
            4 ),
            "PatchBundleInstaller.INVALID_PATCH_TYPE",INVALID_PATCH_TYPE);
        
    }
    
    /**
     * Common place to handle things
     */
    private void handleProblem(boolean updateStatus,
        PatchProException e, String key, String logText) {
        // Without a manipulator no patch is recorded; -1 is passed as the status and is not used
        // on that path.
        handleProblem((Manipulable)null, updateStatus, -1, e, key, logText);
    }
    
    private void handleProblem(Manipulable manip,boolean updateStatus,
        int patchStatus, PatchProException e, String key, String logText) {
            
        String logKey = "";
        // Every call marks the bundle as failed, whatever the rest of the method does.
        bundleFailed = true;
        Object args[] = null;
        // Per-patch recording needs both a manipulator and its patch. In non-interactive mode the
        // patch gets its status and, unless that status is 10, a second entry under 10, then it is
        // sequestered with IOExceptions ignored; so 8 records 8 and 10, and 10 records 10 once.
        // Interactive mode records only the given status.
        if (manip != null) {
            Patch patch = manip.getPatch();
            // Test in case the caller doesn't have the manipulator
            // initalized...
            if (patch != null) {
                logKey = new String(""+patch.getPatchID().getPatchID());
                args = new Object[] { logKey };
                if (!model.isInteractive()) {
                    if (patchStatus == 10) {
                        sessionData.addToPatchList(patchStatus,
                            patch,
                            msgcat.getMessage(key, args,
                            "Patch has failed for an unknown reason."));
                    } else {
                        addToPatchList(patchStatus, 10,
                            patch,
                            msgcat.getMessage(key, args,
                            "Patch has failed for an unknown reason."));
                    }
                    try {
                        manip.sequester();
                    } catch (java.io.IOException ioe) {}
                } else {
                    sessionData.addToPatchList(patchStatus,
                        patch,
                        msgcat.getMessage(key, args,
                        "Patch has failed for an unknown reason."));
                }
            }
        }
        // warnedNoInstall suppresses the repository update, the log line at the exception's
        // severity and the failed event, and updateStatus gates only the event. args is non-null
        // exactly when a patch ID was available, which selects the message form that fills {0}.
        if (!warnedNoInstall) {
            updateExceptionRepository(e);
            log.println(this, e.getSeverity(), logText);
            if (updateStatus) {
                if (args != null) 
                    dispatchFailedEvent(PatchProLog.createMessage(e.getSeverity(),msgcat.getMessage(key, args,"Patch install has failed for an unknown reason.")));
                else
                    dispatchFailedEvent(PatchProLog.createMessage(e.getSeverity(),msgcat.getMessage(key,"Patch install has failed for an unknown reason.")));
            }
        }
    }
    
    /**
     * Only PatchInstallFailedException carries a reason code; other InstallFailedException types
     * record nothing here. Codes 2, 3, 9 and 18 record code 8 with a specific message and
     * exception, and any other code records code 7 with the generic failure.
     */
    private void recordInstallFailedException(InstallFailedException instFailed, Patch patch) {
        if (instFailed instanceof PatchInstallFailedException) {
            int responseCode =
                ((PatchInstallFailedException)instFailed).getReasonCode();
            
            switch (responseCode) {
            case 2: // duplicate patch
                addToPatchList(8,patch,
                    PATCHADD_PATCH_ALREADY_APPLIED);
                updateExceptionRepository(new DuplicatePatchException(
                    "DuplicatePatchException",
                    "DuplicatePatchException.MESSAGE",
                    "DuplicatePatchException.REMEDY",
                    3 ));
                break;
            case 3: // not run as root
                addToPatchList(8,patch,
                    PATCHADD_NON_ROOT_UID);
                updateExceptionRepository(new NonRootUserException(
                    "NonRootUserException",
                    "NonRootUserException.MESSAGE",
                    "NonRootUserException.REMEDY",
                    3 ));
                break;
            case 9: // pkgadd unavailable
                addToPatchList(8,patch,
                    PATCHADD_PKGADD_NOT_FOUND);
                updateExceptionRepository(new SunOSPkgaddAccessException(
                    "SunOSPkgaddAccessException",
                    "SunOSPkgaddAccessException.MESSAGE",
                    "SunOSPkgaddAccessException.REMEDY",
                    3 ));
                break;
            case 18: // insufficient file system space
                addToPatchList(8, patch,
                    PATCHADD_NOT_ENOUGH_SPACE);
                updateExceptionRepository(new InsufficientFileSystemSpaceException(
                    "InsufficientFileSystemSpaceException",
                    "InsufficientFileSystemSpaceException.MESSAGE",
                    "InsufficientFileSystemSpaceException.REMEDY",
                    3 ));
                break;
            default:
                addToPatchList(7, patch,
                    FAIL_TO_INSTALL);
                updateExceptionRepository(new PatchInstallException(
                    "PatchInstallException",
                    "PatchInstallException.MESSAGE",
                    "PatchInstallException.REMEDY",
                    3 ));
                break;
            }
        }
    }
    
    /**
     * Duplicates are detected by the collection's contains, that is by equals, so an exception is
     * added only if no equal one is already present.
     */
    private void updateExceptionRepository(PatchProException ppe) {
        if (!exceptionRepository.contains(ppe))
            exceptionRepository.add(ppe);
    }
    
    /**
     * Compares each type flag of the patch with the matching policy permission for the current
     * mode and lists the clashes; a point patch that also reboots after, with both disallowed,
     * prints "pointpatch, reboot after". Nothing is printed when there is no clash.
     */
    private void reportConflictWithPolicy(Patch p) {
    
        // The shared properties instance is fetched again into the field before the permissions
        // are read.
        properties = PatchProProperties.getInstance();
        p.getPatchInfo().getProperties();
        boolean interactive = model.isInteractive();
        Vector conflicts = new Vector();
        PatchProperties pp = p.getPatchInfo().getProperties();
        if( pp.isPointpatch() && !properties.mayPointpatch(interactive)) {
            conflicts.addElement("pointpatch");
        }
        if( pp.isInteractive() && !properties.mayInteractive(interactive)) {
            conflicts.addElement("interactive");
        }
        if( pp.isSingleuser() && !properties.maySingleuser(interactive)) {
            conflicts.addElement("single user");
        }
        if( pp.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
            conflicts.addElement("reboot immediate");
        }
        if( pp.isReconfigimmediate() && !properties.mayReconfigimmediate(interactive)) {
            conflicts.addElement("reconfig immediate");
        }
        if( pp.isRebootafter() && !properties.mayRebootafter(interactive)) {
            conflicts.addElement("reboot after");
        }
        if( pp.isReconfigafter() && !properties.mayReconfigafter(interactive)) {
            conflicts.addElement("reconfig after");
        }
        if( conflicts.size() > 0 ) {
            String listing = "";
            // Separators go only between entries, so a single conflict has no trailing comma.
            for( int i = 0; i < conflicts.size(); i ++ ) {
                listing += conflicts.elementAt(i);
                if( i < (conflicts.size()-1)) {
                    listing += ", ";
                }
                
            }
            System.out.println(msgcat.getMessage("PatchBundleInstaller.POLICY_CONFLICT", new String[] { p.getPatchID().getPatchID(), listing }, "NOTICE: Update {0} cannot be installed at this time because it is typed as \"{1}\" which is prohibited by policy."));
        }
    }
    
    //////////////////////////////////////////////
    // ManipulatorListener methods.
    //
    
    
    public void manipulatorProgress(ManipulatorEvent event) {
        // Forwards installer progress to this class's listeners as an installing progress event.
        dispatchProgressEvent();
    }
    
    /**
     * Ends installPatch's polling wait; it counts as success unless a failure callback also set
     * thisPatchInstallFailed.
     */
    public void manipulatorDone(ManipulatorEvent event) {
        thisPatchInstallDone = true;
    }
    /**
     * Each failure callback sets both flags, which ends the wait and makes installPatch treat the
     * run as failed, and forwards a failed event; the overloads differ only in the explanation
     * text.
     */
    public void manipulatorFailed(ManipulatorEvent event) {
        thisPatchInstallDone = true;
        thisPatchInstallFailed = true;
        
        dispatchFailedEvent("Received a Manipulable event.");
    }
    
    /**
     * The explanation here is the installer's own failure message, taken from the event source
     * cast to Installable.
     */
    public void manipulatorFailed(InstallerEvent event) {
        Exception installFailed = ((Installable)event.getSource()).getFailure();
        thisPatchInstallDone = true;
        thisPatchInstallFailed = true;
        dispatchFailedEvent(installFailed.getMessage());
    }
    
    public void manipulatorFailed(RemoverEvent event) {
        thisPatchInstallDone = true;
        thisPatchInstallFailed = true;
        dispatchFailedEvent("Received a Remover event.");
    }
    
    public void manipulatorFailed(VerifierEvent event) {
        thisPatchInstallDone = true;
        thisPatchInstallFailed = true;
        dispatchFailedEvent("Received a Verifier event.");
    }
}
