/*
 * Command-line front end that turns option letters into one run of analysis, listing, download,
 * install or document retrieval against a PatchPro model. main parses and cross-checks the
 * options, creates the model, and then calls the action methods in a fixed order. Every long model
 * operation goes through the same protocol: prepForThread registers this object as a listener and
 * sets a progress band, the model call starts, and waitForThread polls the volatile done flag that
 * patchproDone sets, then rethrows any failure that patchproFailed stored. The patches needed are
 * filtered by getEntitledPatchList against tokens fetched from the server and recorded in the
 * host's session data before any download or install. Option values live in static fields that
 * main writes and instance methods read, and many failure paths end the process with System.exit
 * rather than throwing.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.database.MemoryPatchDBBuilder;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.NonFatalException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchProRuntimeException;
import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.server.DownloadEntitlementFileException;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.GetOptException;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.ServerUtility;
import com.sun.patchpro.util.ShutDownThread;
import com.sun.patchpro.util.SoftwareVersion;
import com.sun.patchpro.util.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class PatchServices implements PatchProListener {
    /**
     * GetOpt specification: main calls getOptionArg for exactly the letters followed by ':' here;
     * 'd' and 'i', followed by ';', are handled in main as plain flags with no argument.
     */
    private static final String validArgs = "aD:o:c:C:z:hR:g:s:p:b:t:r:l@nmfed;i;";
    private LocalizedMessages msgcat;
    private PatchPro model;
    private ReadOnlyHost primaryHost;
    private PatchProProperties properties;
    /**
     * Cleared by prepForThread, set by patchproDone, and polled by waitForThread; volatile so the
     * waiting thread sees a write made on the thread that delivers the event.
     */
    volatile boolean done = false;
    /**
     * Set by setInstallHost once analyzeHost has finished; downloadAllPatches and installPatches
     * then start their progress band at 20, because the 0 to 20 band was already reported during
     * host analysis.
     */
    boolean hostIsAnalyzed = false;
    boolean useHttpGetRequests = false;
    /**
     * Read from patchpro.report.motd.messages after any -C overrides. It gates
     * downloadMotdDocument, decides whether downloadDocument prints the fetched file or parses
     * message-of-the-day XML, and when true keeps download errors from ending the process.
     */
    boolean reportMessages = false; 
    /**
     * When true, ReadMessages prints only a reminder that newer messages exist instead of the
     * messages themselves. The list, metadata, download and install actions set it before fetching
     * messages; no shown code sets it back to false.
     */
    boolean checkForNewMotdMessages = false;
    boolean displayAllMotbMessages = false;
    String hostsToInstall = null;
    /**
     * Failure recorded by patchproFailed, cleared by prepForThread, and rethrown by waitForThread
     * after the wait ends.
     */
    volatile Throwable problem = null;
    /**
     * Patch database built on first use by checkRevisionNumber or downloadPatches from the
     * patchpro.patchset property, then reused by both.
     */
    private PatchDB patchDB = null;
    /**
     * From patchpro.internal.statustags; when true, printTaggedMessage and patchproProgress write
     * machine-readable STATUS lines to stdout.
     */
    boolean internalStatus = false;
    /**
     * Bounds of the progress band that the model's 0 to 100 percentage is mapped into; set per
     * phase by prepForThread.
     */
    private int progressMin = 0;
    private int progressMax = 100;
    private static final String LIST_RESULT_FILE = "required_patches.xml";
    private static final String DOWNLOAD_RESULT_FILE = "results.xml";
    private static final String INSTALL_RESULT_FILE = "results.xml";
    /**
     * Properties file whose keys are patch IDs staged for install; getStatus reports any patch
     * listed here as STAGED_INSTALL.
     */
    private static final String STAGED_UPDATE_DATA = "/var/sadm/spool/disallowed_patch_list";
    private static final String STAGED_INSTALL = "pending";
    /**
     * Status written for a patch that is not a key in the staged-updates file.
     */
    private static final String AVAILABLE = "";
    /**
     * XML element and attribute names that ReadMessages looks up in the message-of-the-day
     * document.
     */
    private static final String LAST_SERIAL = "lastSerial";
    private static final String MESSAGE_ENTRY = "messageEntry";
    private static final String DATE = "dateIssue";
    private static final String SERIAL = "serial";
    private static final String TITLE = "title";
    private static final String GUI_TEXT = "guiText";
    private static final String CLI_TEXT = "cliText";
    /**
     * Its "xml/" prefix routes it to the XML branch of downloadDocument; the part after the prefix
     * is the file requested from the server.
     */
    private static final String DOCNAME_OF_MOTD_FILE = "xml/motd.xml";

    // options
    private static boolean option_p_Specified = false;
    /**
     * Static option state filled in by main; patchIDStr and option_p_Specified are also read by
     * getEntitledPatchList, and setInstallHost writes targetHostStr when it is called with no
     * host.
     */
    private static boolean option_o_Specified = false;
    private static String targetHostStr = null;
    private static String patchIDStr = null;
    private static String downloadDirectory = null;
    /**
     * Set only by "-z true"; maybeExit then prints the exit code instead of exiting. Direct
     * System.exit calls elsewhere do not consult it.
     */
    private static boolean noExit = false;
    private InstallationParameters instParms = null;
    private BufferedReader stdin = null;	// so we don't read stdin multiple times
    /**
     * Started by main only when patchpro.cancel.enable is exactly "true".
     */
    private StdInListener stdinListener = null;
    /**
     * Argument of -b, stored by main as patchpro.liveupgrade.destbootenv.
     */
    private static String bootEnvName = null;
    
    public static final String SIGNING_CERT_REVOKED = 
	"The signing certificate has been revoked. "   +
	"All patch download activities have been disabled. ";
    public static final String INSTANTIATION_PROBLEM =
	"Problem detected during PatchPro initialization process. " +
	"Please check the log file. Exiting";
    /**
     * From patchpro.debug; when true, trace lines are printed to stdout or stderr throughout.
     */
    private boolean debug = false;

    /**
     * Constructor.
     */
    public PatchServices() {
	// Both helpers are shared singletons, so properties changed here are seen by the model and by
	// every other user of PatchProProperties.
	properties = PatchProProperties.getInstance();
	instParms = InstallationParameters.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());
	debug = (properties.getProperty("patchpro.debug", "false").equals("true"));	
    }
    
    /**
     * Consumes all options first, rejects duplicates and invalid combinations, then runs the steps
     * in this order: -g, -R, model creation, -D, -c, host and patch selection for -o and -p, -n,
     * -l, -e, -d, -i, and finally -s. Only one of -l, -d and -i may be given, but -e and -s can
     * accompany it. Unexpected throwables are caught at the end and turned into exit code 1
     * through maybeExit.
     */
    public static void main (String args[])  {
	String resultFile = null;
	PatchProProperties pp = PatchProProperties.getInstance();
	GetOpt go = new GetOpt(args, validArgs);
	LocalizedMessages msgcat = new LocalizedMessages(pp.getLocale());
	String configFileName = null;
	String realizationsProvidedParameter = null;
	String sessionIDParameter = null;
	String downloadDoc = null;

	// Created before parsing so that the default case can use its message catalog for unknown
	// options.
	PatchServices pprosvc = new PatchServices();

	// command-line parsing variables
	int i, duplicateOption = 0;
	int opt_a_Specified = 0;
	int opt_c_Specified = 0;
	int opt_C2_Specified = 0;
	int opt_d_Specified = 0;
	int opt_g_Specified = 0;
	int opt_h_Specified = 0;
	int opt_i_Specified = 0;
	int opt_l_Specified = 0;
	int opt_n_Specified = 0;
	int opt_r_Specified = 0;
	int opt_s_Specified = 0;
	int opt_t_Specified = 0;
	int opt_z_Specified = 0;
	int opt_R_Specified = 0;
	int opt_f_Specified = 0;
	int opt_m_Specified = 0;
	int opt_b_Specified = 0;
	int opt_e_Specified = 0;
	int opt_catalog_Specified = 0;
	boolean validRealizationsProvided = true;
	Vector propertyOverrides = null;
	ShutDownThread mainShutdown = null;

	// The shutdown hook is installed before anything else; if that fails the process exits with
	// code 1 without parsing options.
	try {
	    mainShutdown = new ShutDownThread();
	    Runtime.getRuntime().addShutdownHook(mainShutdown);
	} catch (Throwable t) {
	    PatchProLog.getInstance().printStackTrace(t, 3, t);
	    System.err.println(t.getMessage());
	    maybeExit(1);
	    return;
	}

	/*
	 * This try block catches any unexpected exceptions that may be
	 * thrown and provides handling in case of an unforeseeable error.
	 */
	try {
	    // getNextOption returns -1 once the options are exhausted; a GetOptException from it is
	    // caught below and answered with usage and exit code 1.
	    while ((i = go.getNextOption()) != -1) {
		switch ((char) i) {
		case 'a':
		    if (opt_a_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_a_Specified = 1;
		    }
		    break;
		// -C may repeat: each argument is collected and applied later by setProperties.
		case 'C':
		    if (propertyOverrides == null) {
			propertyOverrides = new Vector();
		    }
		    propertyOverrides.addElement(go.getOptionArg());
		    opt_C2_Specified = 1;
		    break;
		case 'D':
		    if (downloadDirectory != null) {
			duplicateOption = 1;
			break;
		    } else {
			downloadDirectory = go.getOptionArg();
		    }
		    break;

		case 'R':
		    if (opt_R_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			realizationsProvidedParameter = go.getOptionArg();
			opt_R_Specified = 1;
		    }
		    break;
		// For -o, -g, -p, -r, -s and -t the first value is kept and a repeat only sets
		// duplicateOption; the flag is set in both cases.
		case 'o':
		    if (option_o_Specified) {
			duplicateOption = 1;
		    } else {
			targetHostStr = go.getOptionArg();
		    }
		    option_o_Specified = true;
		    break;
		case 'g':
		    if (opt_g_Specified != 0) {
			duplicateOption = 1;
		    } else {
			downloadDoc = go.getOptionArg();
		    }
		    opt_g_Specified = 1;
		    break;
		case 'p':
		    if (option_p_Specified) {
			duplicateOption = 1;
		    } else {
			patchIDStr = go.getOptionArg();
		    }
		    option_p_Specified = true;
		    break;
		// For -b the flag records a repeat, but the argument is always stored, so the last value
		// is the one held in bootEnvName.
		case 'b':
		    if (opt_b_Specified != 0) {
			duplicateOption = 1;
		    } else {
			opt_b_Specified = 1;
		    }
		    bootEnvName = go.getOptionArg();
		    break;
		case 'r':
		    if (opt_r_Specified != 0) {
			duplicateOption = 1;
		    } else {
			resultFile = go.getOptionArg();
		    }
		    opt_r_Specified = 1;
		    break;
		case 'c':
		    if (opt_c_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			configFileName = go.getOptionArg();
			opt_c_Specified = 1;
		    }
		    break;
		case 'l':
		    if (opt_l_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_l_Specified = 1;
		    }
		    break;
		case 's':
		    if (opt_s_Specified != 0) {
			duplicateOption = 1;
		    } else {
			sessionIDParameter = go.getOptionArg();
		    }
		    opt_s_Specified = 1;
		    break;
		case 'd':
		    if (opt_d_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_d_Specified = 1;
		    }
		    break;
		// -f and -m carry no repeat check, so giving them twice is not an error.
		case 'f':
		    opt_f_Specified = 1;
		    break;
		case 'm':
		    opt_m_Specified = 1;
		    break;
		case 'i':
		    if (opt_i_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_i_Specified = 1;
		    }
		    break;
		case 'e':
		    if (opt_e_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_e_Specified = 1;
		    }
		    break;
		// Only the exact argument "true" enables noExit; any other value leaves exiting on.
		case 'z':
		    if (opt_z_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			noExit = go.getOptionArg().equals("true");
			opt_z_Specified = 1;
		    }
		    break;
		case 'n':
		    if (opt_n_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_n_Specified = 1;
		    }
		    break;
		case 'h':
		    if (opt_h_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_h_Specified = 1;
		    }
		    break;
		// The -t argument is consumed so that parsing continues correctly, but its value is not
		// kept.
		case 't':
		    if (opt_t_Specified != 0) {
			duplicateOption = 1;
		    } else {
			go.getOptionArg();
		    }
		    opt_t_Specified = 1;
		    break;
		case '@':
		    if (opt_catalog_Specified != 0) {
			duplicateOption = 1;
			break;
		    } else {
			opt_catalog_Specified = 1;
		    }
		    break;
		// Unknown option letters print a notice and parsing continues.
		default:
		    System.out.println(pprosvc.msgcat.getMessage("invalidOption", "Ignoring invalid option."));
		    break;
		}
	    }

	    // Reported after the whole loop; maybeExit returns here when noExit is set, so the return
	    // is needed to stop further processing.
	    if (duplicateOption != 0) {
		System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
		maybeExit(1);
		return;
	    }

	    // The revision part may be omitted only with -m or -f, since those paths fill in the
	    // latest revision through checkRevisionNumber; a failed check exits with code 1 directly.
	    if(option_p_Specified) {
		if (patchIDStr != null) {
		    boolean patchRevRequired = true;
		    
		    if ((opt_m_Specified != 0) || (opt_f_Specified != 0)) {
			patchRevRequired = false;
		    }

		    if (!pprosvc.isValidPatchNumbers( patchIDStr, patchRevRequired)) {
			System.exit(1);
		    }
		}
	    }

	    // Help, or a call with no arguments at all, prints usage and exits with code 0.
	    if ((opt_h_Specified != 0) || (args.length < 1)) {
		usage(msgcat);
		System.exit(0);
	    }

	    // -f and -m only change how -d works, so either one without -d is rejected.
	    if ((opt_d_Specified == 0) && ((opt_m_Specified != 0) || 				(opt_f_Specified != 0))) {
		System.err.println(msgcat.getMessage(
		    "pprosvc_mf_option_only_for_download",
		    "Options f and m are only for download"));
		usage(msgcat);
		System.exit(1);		
	    }

	    // True when any two of -l, -d and -i are given, or -g comes with any of them; for example
	    // "-l -i" makes the first clause true and the run ends with usage and exit code 1.
	    if (((opt_l_Specified != 0) && (opt_d_Specified != 0 || opt_i_Specified != 0)) || ((opt_d_Specified != 0) && (opt_l_Specified != 0 || opt_i_Specified != 0)) || ((opt_i_Specified != 0) && (opt_l_Specified != 0 || opt_d_Specified != 0)) || ((opt_g_Specified != 0) && 					(opt_l_Specified != 0 || opt_d_Specified != 0 || 					 opt_i_Specified != 0))) {
		System.err.println(msgcat.getMessage(
		    "pprosvcmutex", 
		    "Options l, d and i are mutually exclusive"));
		usage(msgcat);
		System.exit(1);
	    }

	    // Overrides are applied before reportMessages, the boot environment and internalStatus are
	    // read below, so -C can change all of them.
	    if (opt_C2_Specified != 0) {
		pprosvc.setProperties(propertyOverrides);
	    }
	    
	    pprosvc.reportMessages =
		(pp.getProperty("patchpro.report.motd.messages", "false")).
		equals("true");
	    
	    if (opt_b_Specified != 0) {
		pp.setProperty("patchpro.liveupgrade.destbootenv", bootEnvName);
	    }

	    // With reportMessages off, downloadDocument prints the fetched file instead of parsing
	    // message XML; some document kinds end the process inside that call.
	    if (opt_g_Specified != 0) {
		pprosvc.reportMessages = false;	// turn off msg display
		// download the requested document
		pprosvc.downloadDocument(downloadDoc);
	    }

	    // Realizations are checked before the model is created; an invalid list skips all
	    // remaining work and exits with code 1.
	    if (opt_R_Specified != 0) {
		validRealizationsProvided = pprosvc.setRealizationsProvided(realizationsProvidedParameter);
	    }

	    if ((pp.getProperty("patchpro.cancel.enable")) != null) {
		if ((pp.getProperty("patchpro.cancel.enable")).equals("true")) {
		    pprosvc.stdinListener = new StdInListener();
		    pprosvc.stdinListener.start();
		}
	    }
	    pprosvc.internalStatus = (pp.getProperty("patchpro.internal.statustags", "false").compareTo("true") == 0);
	    if (!validRealizationsProvided) {
		// The realizations provided are inconsistent, so do not continue.
		System.exit(1);
	    } else {
		// The model must exist before any step below, since all of them call into it.
		pprosvc.instantiateModel();

		// The sequester directory sits inside the download directory; for example "-D /tmp/dl" on
		// a system whose separator is '/' gives /tmp/dl/patchproSequester.
		if (downloadDirectory != null) {
		    pp.setProperty("patchpro.download.directory", downloadDirectory);
		    pp.setProperty("patchpro.patch.sequester.directory",
			   downloadDirectory +
			   File.separator +
			   "patchproSequester");
		}

		if (configFileName != null) {
		    pprosvc.changeConfigFile(configFileName);
		}

		// setInstallHost analyzes the hosts and marks every host other than the target as ignored;
		// an invalid address ends with exit code 1. With -o, a -p list is only allowed with -d or
		// -i and is stored as a property of that host.
		if (option_o_Specified) {
		    if (!pprosvc.setInstallHost(targetHostStr)) {
                        System.exit(1);
                    }
		    if (option_p_Specified) {
			if ((opt_d_Specified != 0) || (opt_i_Specified != 0)) {
			    pp.setHostSpecificProperty(targetHostStr,
				  "patchpro.patches.provided", patchIDStr);
			} else {
			    usage(msgcat); 
			    System.exit(1);
			}
		    }
		    pp.setProperty("patchpro.target.hosts", targetHostStr);
		} else {
		    // When patch numbers are specified but no -o option was
		    // specified, assume the local host is specified.
		    if (option_p_Specified) {
			// Without -o, a -p list applies to the local host. With -m or -f the host is only
			// initialized, since those paths build their list from the patch database; otherwise
			// setInstallHost(null) analyzes and targets the primary host's own address.
			if ((opt_d_Specified != 0) || (opt_i_Specified != 0) || (opt_l_Specified != 0)) {
			    pp.setProperty("patchpro.patches.provided", patchIDStr);
			    if ((opt_m_Specified != 0) || (opt_f_Specified != 0)) {
				((PatchProModel) (pprosvc.model)).initHost();
                            } else {
				pprosvc.setInstallHost(null);
                            }
			} else {
			    usage(msgcat); 
			    System.exit(1);
			}
		    }
                }

		// Non-interactive mode is accepted only together with install.
		if (opt_n_Specified != 0) {
		    if (opt_i_Specified != 0) {
			pprosvc.setNoninteractive();
		    } else {
			usage(msgcat); 
			System.exit(1);
		    }
		}

		// The list action defaults its result file name for a later -s step; -@ switches from the
		// plain list to the metadata lines.
		if (opt_l_Specified != 0) {
		    if (resultFile == null) {
			resultFile = LIST_RESULT_FILE;
		    }
		    if (opt_catalog_Specified != 0) {
			pprosvc.displayPatchMetaData();
		    } else {
			pprosvc.displayPatchList();
		    }
		}

		// -a shows every message of the day, otherwise only those newer than the recorded last
		// message.
		if (opt_e_Specified != 0) {
		    if (opt_a_Specified != 0) {
			pprosvc.displayAllMotd();
		    } else {
			pprosvc.displayNewMotd();
                    }
		}

		if (opt_d_Specified != 0) {
		    // -d -m fetches one README per patch instead of patches. IDs without a revision are
		    // first given their latest known one, so "123456,234567-02" becomes a list in which
		    // only the first ID changes, and each ID is then requested as "ReadMe/" plus the ID.
		    if (opt_m_Specified != 0) {
			pprosvc.reportMessages = false;	// turn off msg display
			patchIDStr = pprosvc.checkRevisionNumber(patchIDStr);
			StringTokenizer patchIDsT = new StringTokenizer(patchIDStr, ",");
			while (patchIDsT.hasMoreTokens()) {
			    pprosvc.downloadDocument("ReadMe/" + patchIDsT.nextToken());
			} 
		    } else {
			/*
			 * If they do not set the result parameter, set the result
			 * file to the default value.
			 */
			if (resultFile == null) {
			    resultFile = DOWNLOAD_RESULT_FILE;
			}
			// -f downloads only the given IDs without assessing the host; otherwise every patch
			// the assessment finds needed is downloaded.
			if (opt_f_Specified != 0) {
			    patchIDStr = pprosvc.checkRevisionNumber(patchIDStr);
			    pprosvc.downloadPatches( patchIDStr );
			} else {
			    pprosvc.downloadAllPatches();
			}
		    }
		}

		if (opt_i_Specified != 0) {
		    /*
		     * If they do not set the result parameter, set the result
		     * file to the default value.
		     */
		    if (resultFile == null) {
			resultFile = INSTALL_RESULT_FILE;
		    }
		    pprosvc.installPatches();
		}

		// The session result is written only for an action that was run; the type code passed to
		// printXMLPatchListSet is 1 for list, 3 for download and 16 for install. initializeHost
		// refreshes primaryHost first, because setSessionID writes through it.
		if (opt_s_Specified != 0) {
		    int sessionType = 1;

		    if ((opt_l_Specified != 0) || (opt_d_Specified != 0) || (opt_i_Specified != 0)) {

			pprosvc.initializeHost();

			if (opt_l_Specified != 0) {
			    sessionType = 1;
			} else if (opt_d_Specified != 0) {
			    sessionType = 3;
			} else if (opt_i_Specified != 0) {
			    sessionType = 16;
			}

			pprosvc.setSessionID(sessionIDParameter, resultFile, sessionType);
		    }
		}
	    }
	} catch (PatchProException e) {
	    PatchProLog.getInstance().printStackTrace(e, 7, e);
	    System.err.println(e.getLocalizedMessage());
	    maybeExit(1);
	    return;
	} catch (GetOptException e) {
	    System.err.println(e.getMessage());
	    usage(msgcat);
	    maybeExit(1);
	    return;
	} catch (IOException e) {
	    maybeExit(1);
	    return;
	} catch (Throwable tw) {
	    PatchProLog.getInstance().printStackTrace(tw, 3, tw);
	    System.err.println(tw.getMessage());
	    maybeExit(1);
	    return;
	}
	// Reached only when every requested step returned normally.
	maybeExit(0);
    }

    /**
     * This method verifies that the patches specified on the command line
     * syntactically conform to the proper patch format.
     * @param  sEnteredPatches      The comma-separated patch IDs
     *                              specified on the command line.
     * @param  patchRevRequired     The boolean variable to specify whether revision is required
     * @return true or false, whether the specified patch numbers match the pattern.
     */
    private boolean isValidPatchNumbers(String sEnteredPatches, boolean patchRevRequired) {
	String sEnteredPatch = null;
	String patchNumber = null;
	String patchRev = null;

	// StringTokenizer skips empty tokens, so "a,,b" yields two IDs and an empty argument yields
	// none and returns true.
	StringTokenizer patchIDsT = new StringTokenizer( sEnteredPatches, "," );
	while (patchIDsT.hasMoreTokens()) {
	    sEnteredPatch = patchIDsT.nextToken();
	    patchNumber = sEnteredPatch;
	    patchRev = null;

	    if (sEnteredPatch != null) {
		// Check for revision
		int dash = sEnteredPatch.indexOf("-");
		// Only a dash after the first character splits off the revision; for example "123456-01"
		// gives number "123456" and revision "01". An ID with no dash is accepted only when no
		// revision is required.
		if (dash > 0) {
		    // Split patchNumber and patchRev using
		    // "-" as a delimiter
		    patchRev = sEnteredPatch.substring(dash+1);
		    sEnteredPatch = sEnteredPatch.substring(0,dash);
		    patchNumber = sEnteredPatch;
		} else {
		    if (patchRevRequired) {
			System.err.println(
			    msgcat.getMessage(
				"errInvalidPatch",
				"Error: Not a valid Patch Id") +
			    " <" + sEnteredPatch + ">");
			return false;
		    }
		}

		// check the patch number
		if ((sEnteredPatch == null) ||
		    (sEnteredPatch.length() < 6) ||
		    (sEnteredPatch.length() > 7)) {
		    System.err.println(
			msgcat.getMessage(
			    "errInvalidPatch",
			    "Error: Not a valid Patch Id") +
			" <" + sEnteredPatch + ">");
		    return false;
		} else if (sEnteredPatch.length() == 7 ) {
		    // Its a test patch.  A test patch ID should start
		    // with "T"
		    if (!sEnteredPatch.startsWith("T")) {
			System.err.println(
			    msgcat.getMessage(
				"errInvalidPatch",
				"Error: Not a valid Patch Id") +
			    " <" + sEnteredPatch + ">");
			return false;
		    }

		    //We have already checked that the first character
		    //is a T.  Now check the rest of the characters
		    //for validity by chopping
		    //off the first character.
		    patchNumber = patchNumber.substring(1);
		}

		// check the revision number
		if (patchRevRequired && (patchRev != null)) {
		    if (patchRev.length() != 2) {
			System.err.println(
			    msgcat.getMessage(
				"errInvalidRevision",
				"Error: Not a valid Patch Revision") +
			    " <" + sEnteredPatch + "-" + patchRev + ">");
			return false;
		    }
		}

		// Both parts must parse as decimal integers, so for example "12345a" is rejected. Messages
		// go to stderr and the first invalid ID ends the check.
		try {
		    Integer.parseInt(patchNumber);
                    if (patchRev != null) {
			Integer.parseInt(patchRev);
                    }
		} catch (NumberFormatException e) {
                    if (patchRev != null) {
			System.err.println(
			    msgcat.getMessage(
				"errInvalidPatch",
				"Error: Not a valid Patch Id") +
			    " <" + sEnteredPatch + "-" + patchRev + ">");
                    } else {
			System.err.println(
			    msgcat.getMessage(
				"errInvalidPatch",
				"Error: Not a valid Patch Id") +
			    " <" + sEnteredPatch + ">");
                    }
                    return false;
		}
	    }
	}

	return true;

    }


    /**
     * Written to stderr; each line uses the localized text when the catalog has it and otherwise
     * the default text given here.
     */
    private static void usage ( LocalizedMessages msgcat ) {
	System.err.println(msgcat.getMessage("pprosvcUsage", "usage:\tpprosvc [-d [-p patch-id[,patch-id,...]]] [-f] [-m] [-h]\n\t[-i [-n] [-p patch-id[,patch-id,...]]] [-l]\n\n\tWhere:\n"));
	System.err.println("\t-d\t"+ msgcat.getMessage("usageDownloadAll", "Downloads the patches that are required by this host\n\t\tsystem"));
	System.err.println("\t-h\t" + msgcat.getMessage("usageHelp", "Displays command usage statement"));
	System.err.println("\t-i\t" + msgcat.getMessage("usageInstallAll", "Installs the patches from the designated download\n\t\tdirectory"));
	System.err.println("\t-l\t" + msgcat.getMessage("usageListPatches", "Analyzes the host system to generate a list of required\n\t\tpatches"));
	System.err.println("\t-n\t" + msgcat.getMessage("usageNonInteractive", "Runs Patch Manager in non-interactive mode"));
	System.err.println("\t-p\t" + msgcat.getMessage("usagePatchID", "Specifies the particular patches on which to operate"));
	System.err.println("\t-f\t" + msgcat.getMessage("usageGetLatest", "Specifies to get higher revision of patches if revision not specified"));
	System.err.println("\t-m\t" + msgcat.getMessage("usageGetReadme", "Specifies to get document for patches"));
    }

    /**
     * This method creates the PatchPro model.
     *
     */
    private void instantiateModel() throws PatchProException {
	// Must run before any method that uses model, since every model call goes through this field.
	PatchProAccessor ppFactory = new PatchProAccessor();
	model = ppFactory.getPatchPro();
    }

    /**
     * This method retrieves the primary host from the model.
     *
     */
    private void initializeHost() {
	// primaryHost is otherwise set only by setInstallHost; setSessionID writes its results through
	// this host.
	primaryHost = (ReadOnlyHost) model.getHost();
    }

    /**
     * Shows every message of the day; like displayNewMotd, it does nothing when reportMessages is
     * false.
     */
    public void displayAllMotd() throws PatchProException {
	boolean displayOneMsgOrAll = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, displayOneMsgOrAll );
    }

    /**
     * Shows only messages whose serial is above the last one recorded as read.
     */
    public void displayNewMotd() throws PatchProException {
	boolean displayOneMsgOrAll = false;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, displayOneMsgOrAll );
    }

    /**
     * This method displays the results of the list command.
     *
     */
    public PatchList displayPatchList() throws PatchProException {
	PatchList patchesRequired;

	// The flag is set before the fetch so that ReadMessages only reminds the user of new messages
	// rather than printing them during a list.
	checkForNewMotdMessages = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, false );

	printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);

	// Listing has no other phase, so assessment uses the whole 0 to 100 progress band.
	prepForThread(0, 100);
	try {
	    // waitForThread returns only after patchproDone has set done; a failure stored by
	    // patchproFailed is then rethrown and turned here into a tagged message and exit code 1.
	    model.assessNeededPatches();
	    waitForThread();
	} catch (Exception e) {
	    printExceptionMessage(e);
	    System.exit(1);
	}
	if (debug){
	    System.out.println("Checking cancellation after patch assessment is done.");
	}
	// CancelManager is given the tag, code 253 and message to report should a cancel have been
	// requested while the assessment ran.
	CancelManager.getInstance()
	    .doExitIfCancelRequested(
		"STATUS ANALYZE END", 
		"ANALYZE.253", 
		"\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED"
, "Analyze phase cancelled after patch assessment.")
	       + "\"", 
	       null);

	PatchList pl = model.getNeededPatches();
	System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));
	/*
	 * Generate a list of updates that are needed by the client and filter
	 * it based on the entitlement information.
	 */
	patchesRequired = getEntitledPatchList(pl);
	// Any error in the filtered list produces an ANALYZE.14 status carrying the last patch error,
	// then exit code 1, so only an error-free list is recorded below.
	if (!patchesRequired.hasAnyErrors()) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.0", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS", "Request to analyze the system was successful.") + "\"", null);
	} else {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.14", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_METADATA_ERROR", "Patch metadata errors were detected : {0}.") + "\"", "\"" + getPatchError(patchesRequired) + "\"");
	    System.err.println("    Error: " + getPatchError(patchesRequired));
	    System.exit(1);
	}
	/*
	 * Record the entitled patches as the patches required by the host.
	 */
	model.getHost().getSessionData().setPatchesRequired(patchesRequired);
	if (debug){
	    System.out.println("Done determining the patches that the client is entitled to during displayPatchList().");	
	}
	
	if( patchesRequired.size() > 0 ) {
	    printPatchList(patchesRequired);
	} else {
	    // With nothing to apply, IDs listed in patchpro.patches.exist are reported as already
	    // installed before the no-patches notice.
	    printMessage();	
	    System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	}

	return patchesRequired;
    }

    public void printExceptionMessage(Exception e) {
	String errMsg = null;

	// The prefix shows the kind of failure; a PatchProRuntimeException is described by the
	// exception it wraps when it has one.
	if (e instanceof PatchProException) {
	    errMsg = "Failure: " + e.getMessage();
	} else if (e instanceof PatchProRuntimeException) {

	    Throwable t = ((PatchProRuntimeException) e).
		getTargetException();
	    if (t == null) {
		errMsg = "Unexpected Failure: " + e.toString();
	    } else {
		errMsg = "Unexpected Failure: " + t.toString();
	    }
	} else {
	    errMsg = "Error: " + e.getMessage();
	}
	String daemonName = properties.getProperty("patchpro.detectors.name");
	String dbName = properties.getProperty("patchpro.patchset");
	if (debug){
	    System.out.println("downloadAllPatches(): The detectors name: " + daemonName +
			       " The database name: " + dbName);
	}
	// The generic-error status carries three quoted arguments: the detectors name, the patchset
	// name and the failure text. It is printed only when internalStatus is on, while the failure
	// text always goes to stderr and the stack trace to the log.
	printTaggedMessage("STATUS ANALYZE END", "ANALYZE.255", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_GENERIC_ERROR", "Error occurred while executing the command or while downloading the {0} or database {1} or while analyzing the system to determine the updates. Verify that valid options and arguments are specified with the command and that the system is configured and registered properly. The detailed error message is: {2}")
	     + "\""," \""
	    + daemonName
	    + "\" \""
	    + dbName
	    + "\" \""
	    + errMsg + "\"" );
	System.err.println(errMsg);
	PatchProLog.getInstance().printStackTrace(this, 2, e);
    }

    /**
     * This method prints the list of patches to stdout.
     * If a error has been detected on the patch, the error  
     * will be displayed.
     *
     * @param  pl  The patchList to print out
     */
    public void printPatchList(PatchList pl) {
	Patch patch = null;

	System.out.println(msgcat.getMessage("reqPatches", "Required patches."));
	if (pl.hasAnyErrors()) {
	    System.err.println(msgcat.getMessage("errorsFound", "Errors were found."));
	}

	// A missing entry is reported and skipped, so the rest of the list is still printed; per-patch
	// errors go to stderr under the patch's line.
	for(int i = 0; i<pl.size(); ++i) {
	    try {
		patch = pl.getPatchAt(i);
		System.out.println(
		    patch.getPatchID().getPatchID() + " " +
		    patch.getPatchInfo().getSynopsis());
		if (pl.hasErrorAt(i)) {
		    System.err.println("    Error: " +
			pl.getErrorAt(i));	
		}
	    } catch (NoSuchPatchException nspe) {
		System.err.println("Error: The patch list contains a non-existing patch.");
	    }
	}

    }

    /**
     * This method returns the error of the last patch in the
     * patch list that has one.
     *
     * @param  pl The patchList to get the error message from.
     */
    private String getPatchError(PatchList pl) {
	Patch patch = null;
	String errMsg = "";

	// Later errors overwrite earlier ones, so for errors at indexes 1 and 4 the text from index 4
	// is returned; with none the result is an empty string.
	for(int i = 0; i<pl.size(); ++i) {
	    try {
		patch = pl.getPatchAt(i);
		if (pl.hasErrorAt(i)) {
		    errMsg = pl.getErrorAt(i);
		}
	    } catch (NoSuchPatchException nspe) {
		System.err.println("Error: The patch list contains a non-existing patch.");
	    }
	}
	return errMsg;
    }

    /**
     * This method displays the results of the metadata command.
     */
    public PatchList displayPatchMetaData() throws PatchProException {
	// Runs the same assessment, cancel check, entitlement filter and recording as
	// displayPatchList, but prints one key=value line per patch field instead of "ID synopsis"
	// lines.
	PatchList patchesRequired;

	checkForNewMotdMessages = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, false );

	printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);

	prepForThread(0, 100);
	try {
	    model.assessNeededPatches();
	    waitForThread();
	} catch (Exception e) {
	    printExceptionMessage(e);
	    System.exit(1);
	}
	if (debug) {
	    System.out.println("Checking cancellation after patch assessment is done.")
    ;
	}
	CancelManager.getInstance()
	    .doExitIfCancelRequested(
		"STATUS ANALYZE END", 
		"ANALYZE.253", 
		"\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED"
, "Analyze phase cancelled after patch assessment.")
	       + "\"", 
	       null);

	PatchList pl = model.getNeededPatches();
	/*
	 * Generate a list of updates that are needed by the client and filter
	 * it based on the entitlement information.
	 */
	patchesRequired = getEntitledPatchList(pl);
	if (!patchesRequired.hasAnyErrors()) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.0", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS", "Request to analyze the system was successful.") + "\"", null);
	} else {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.14", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_METADATA_ERROR", "Patch metadata errors were detected : {0}.") + "\"", "\"" + getPatchError(patchesRequired) + "\"");
	    System.err.println("    Error: " + getPatchError(patchesRequired));
	    System.exit(1);
	}
	/*
	 * Record the entitled patches as the patches required by the host.
	 */
	model.getHost().getSessionData().setPatchesRequired(patchesRequired);
	if (debug) {
	    System.out.println("Done determining the patches that the client is entitled to during displayPatchMetaData().");	
	}
	// The resolved form is used so that the "req" lines list only required patches not yet
	// installed on the host, at their latest revision.
	Vector vec = convertPatchListResolved(patchesRequired, model.getHost());

	Enumeration e = vec.elements();
	while ( e.hasMoreElements() ) {
	    System.out.println( e.nextElement() );
	}

	if (patchesRequired.hasAnyErrors()) {
	    System.err.println( "    Error: " + getPatchError(patchesRequired) );
	}

	return patchesRequired;
    }

    /**
     * This method converts a PatchList into a Vector of lines.  Each
     * field is on a separate line and will be written in the format
     * patchId.property=value where patchId is the patchId and property
     * is the property and value is the value of that property. <br>
     *
     * properties are: id syn obs req inc obsc prf rel size props real status <br>
     *
     * @param patchList - the patchList to convert
     * @return a Vector which is a representation of the patchlist.
     */
    public static Vector convertPatchList(PatchList patchList)
	throws PatchProException {
	// Same lines as the host-aware version, but "req" holds the raw requires text from the patch
	// metadata.
	return convertPatchList(patchList, null);
    }

    /**
     * This method converts a PatchList into a Vector of lines.  Each
     * field is on a separate line and will be written in the format
     * patchId.property=value where patchId is the patchId and property
     * is the property and value is the value of that property. <br>
     *
     * properties are: id syn obs req inc obsc prf rel size props real status <br>
     * The required patches are resolved against the given host.
     *
     * @param patchList - the list to convert
     * @param host      - the host where the dependent patches reside
     * @return a Vector which is a representation of the patchlist.
     */
    public Vector convertPatchListResolved(final PatchList patchList, ReadOnlyHost host) throws PatchProException {
	// Each patch yields up to twelve lines in a fixed order; a field whose value is null is left
	// out by addData. For a patch with ID X the first line is "X.id=X".
	Vector result = new Vector();
	Patch patch;
	String patchId;
	PatchInfo patchInfo;
	Properties stagedUpdatesProps = getStagedUpdatesProps();

	for ( int i = 0; i < patchList.size(); i++ ) {
	    patch = patchList.getPatchAt(i);
	    patchId = patch.getPatchID().getPatchID();
	    patchInfo = patch.getPatchInfo();

	    addData(result, patchId, "id",  patchId);
	    addData(result, patchId, "syn", patchInfo.getSynopsis());
	    addData(result, patchId, "obs", patchInfo.getObsoletes());
	    // getPatches resolves coded expressions through the host's interpreter and keeps only
	    // uninstalled patches, so the host must not be null here.
	    addData(result, patchId, "req", getPatches(patchInfo.getRequires(), host));
	    addData(result, patchId, "inc", patchInfo.getIncompat());
	    addData(result, patchId, "obsc",patchInfo.getObsolesces());
	    addData(result, patchId, "prf", patchInfo.getPrefers());
	    addData(result, patchId, "rel", patchInfo.getReleaseDate());
	    addData(result, patchId, "size",patchInfo.getSize());
	    addData(result, patchId, "props",translateProps(patchInfo));
	    addData(result, patchId, "real",translateReal(patchInfo));
	    addData(result, patchId, "status", getStatus(stagedUpdatesProps, patchId));
	}
	return result;
    }

    /**
     * This method converts a PatchList into a Vector of lines.  Each
     * field is on a separate line and will be written in the format
     * patchId.property=value where patchId is the patchId and property
     * is the property and value is the value of that property. <br>
     *
     * properties are: id syn obs req inc obsc prf rel size props real status <br>
     *
     * @param patchList - the list to convert
     * @param host      - the host containing the installed patch database
     * @return a Vector which is a representation of the patchlist.
     */
    public static Vector convertPatchList(final PatchList patchList, ReadOnlyHost host) throws PatchProException {
	Vector result = new Vector();
	Patch patch;
	String patchId;
	PatchInfo patchInfo;
	// The staged-updates file is read once per call and consulted for every patch.
	Properties stagedUpdatesProps = getStagedUpdatesProps();

	for ( int i = 0; i < patchList.size(); i++ ) {
	    patch = patchList.getPatchAt(i);
	    patchId = patch.getPatchID().getPatchID();
	    patchInfo = patch.getPatchInfo();

	    addData(result, patchId, "id",  patchId);
	    addData(result, patchId, "syn", patchInfo.getSynopsis());
	    addData(result, patchId, "obs", patchInfo.getObsoletes());
	    // Unlike the resolved version, the requires text is written as stored, so any coded
	    // expressions stay unevaluated.
	    addData(result, patchId, "req", patchInfo.getRequires());
	    addData(result, patchId, "inc", patchInfo.getIncompat());
	    addData(result, patchId, "obsc",patchInfo.getObsolesces());
	    addData(result, patchId, "prf", patchInfo.getPrefers());
	    addData(result, patchId, "rel", patchInfo.getReleaseDate());
	    addData(result, patchId, "size",patchInfo.getSize());
	    addData(result, patchId, "props",translateProps(patchInfo));
	    addData(result, patchId, "real",translateReal(patchInfo));
	    addData(result, patchId, "status", getStatus(stagedUpdatesProps, patchId));
	}
	return result;
    }

    private static String getStatus(Properties stagedUpdatesProps, String patchId) {
	String status = AVAILABLE;
	// A null map, returned when the staged file cannot be opened, marks every patch as available.
	if (stagedUpdatesProps != null && stagedUpdatesProps.containsKey(patchId)) {
	    status = STAGED_INSTALL;
	}
	return status;
    }

    private static Properties getStagedUpdatesProps() {
	FileInputStream fis;
	Properties props = null;
	try {
	    // A missing or unreadable file is not an error; a missing file leaves the result null.
	    fis  = new FileInputStream(STAGED_UPDATE_DATA);
	    props = new Properties();
	    props.load(fis);
	    fis.close();
	} catch (FileNotFoundException fnfe) {
	} catch (IOException ioe) {
	}

	return props;
    }

    // add data in the format id.tag=data
    private static void addData(Vector result, String id, String tag, String data) {
	// Skipping nulls lets callers pass optional fields directly; the absence of a line means the
	// field had no value.
	if (data != null) {
	    result.add(id + "." + tag  + "=" + data);
	}
    }

    private static String translateReal(PatchInfo patchInfo) throws PatchProException {
	Enumeration realizations = patchInfo.getRealizations();
	StringBuffer realsSB = new StringBuffer();
	Realization r;
	while(realizations.hasMoreElements()) {
	    r = (Realization)realizations.nextElement();
	    // Each realization is preceded by a space, and the leading one is cut off below;
	    // realizations "a" and "b" give " a b", returned as "a b". With none, null is returned and
	    // no "real" line is written.
	    realsSB.append(" ").append(r.getRealizationString());
	}
	if (realsSB.length() > 0) {
	    return realsSB.substring(1);
	} else {
	    return null;
	}
    }

    private static String translateProps(PatchInfo patchInfo) throws PatchProException {
	PatchProperties props = patchInfo.getProperties();
	StringBuffer propsSB = new StringBuffer();

	// Keywords are appended in this fixed order whatever order the flags were set in; a
	// discontinued, single-user patch gives "discontinued singleuser".
	if (props.isDiscontinued()) {
	    propsSB.append(" discontinued");
	}

	if (props.isClientroot()) {
	    propsSB.append(" clientroot");
	}

	if (props.isClientusr()) {
	    propsSB.append(" clientusr");
	}

	if (props.isInteractive()) {
	    propsSB.append(" interactive");
	}

	if (props.isNonstandard()) {
	    propsSB.append(" nonstandard");
	}

	if (props.isSingleuser()) {
	    propsSB.append(" singleuser");
	}

	if (props.isObsolete()) {
	    propsSB.append(" obsolete");
	}

	if (props.isNoncontract()) {
	    propsSB.append(" noncontract");
	}

	if (props.isRebootimmediate()) {
	    propsSB.append(" rebootimmediate");
	}

	if (props.isRebootafter()) {
	    propsSB.append(" rebootafter");
	}

	if (props.isReconfigimmediate()) {
	    propsSB.append(" reconfigimmediate");
	}

	if (props.isReconfigafter()) {
	    propsSB.append(" reconfigafter");
	}

	if (propsSB.length() > 0) {
	    return propsSB.substring(1);
	} else {
	    return null;
	}
    }

    /**
     * Selects the values of lines whose key ends with "." plus tag; for "X.req=Y Z" and tag "req"
     * the result holds "Y Z". Every element must contain '=', since indexOf returns -1 otherwise
     * and substring then throws.
     */
    public static Vector getAllPropsWithTag(Vector v, String tag) {
	String tagDelimiter = "." + tag;
	Vector result = new Vector();
	String member;	// property in the vector in the format name=value
	for (Enumeration e = v.elements(); e.hasMoreElements();) {
	    member = (String)e.nextElement();
	    int index = member.indexOf('=');
	    if (member.substring(0, index).endsWith(tagDelimiter)) {
		result.add(member.substring(index + 1));
	    }
	}
	return result;
    }

    /**
     * This method downloads all needed patches for the specified host.
     *
     */
    public void downloadAllPatches() throws PatchProException {
	PatchList patchesRequired;
	boolean displayOneMsgOrAll = false;

	checkForNewMotdMessages = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, displayOneMsgOrAll );

	printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);

	// Assessment takes up to 50 percent, starting at 20 when host analysis has already reported
	// the first 20.
	if (hostIsAnalyzed) {
	    prepForThread(20, 50);
	} else {
	    prepForThread(0, 50);
	}
	try {
	    model.assessNeededPatches();
	    waitForThread();
	} catch (Exception e) {
	    printExceptionMessage(e);
	    System.exit(1);
	}
	if (debug) {
	    System.out.println("Checking cancellation after patch assessment is done.")
    ;
	}
	CancelManager.getInstance()
	    .doExitIfCancelRequested(
		"STATUS ANALYZE END", 
		"ANALYZE.253", 
		"\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED"
, "Analyze phase cancelled after patch assessment.")
	       + "\"", 
	       null);

	PatchList pl = model.getNeededPatches();
	System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));
	/*
	 * Generate a list of updates that are needed by the client and filter
	 * it based on the entitlement information.
	 */
	patchesRequired = getEntitledPatchList(pl); 
	if (!patchesRequired.hasAnyErrors()) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.0", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS", "Request to analyze the system was successful.") + "\"", null);
	} else {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.14", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_METADATA_ERROR", "Patch metadata errors were detected : {0}.") + "\"", "\"" + getPatchError(patchesRequired) + "\"");
	    System.err.println("    Error: " + getPatchError(patchesRequired));
	    System.exit(1);
	}
	/*
	 * Record the entitled patches as the patches required by the host.
	 */
	model.getHost().getSessionData().setPatchesRequired(patchesRequired);
	if (debug) {
	    System.out.println("Done determining the patches that the client is entitled to during downloadAllPatches().");	
	}

	if( patchesRequired.size() > 0 ) {
	    System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") +
			       " " + properties.getProperty("patchpro.download.directory") + "...");
	    // The download phase reports in the 50 to 100 band.
	    prepForThread(50, 100);
	    model.downloadPatches();
	    try {
		waitForThread();
	    } catch (Exception e) {
		printExceptionMessage(e);
		System.exit(1);
	    }
	    // Patches the model could not fetch are listed with their error text; a missing entry in
	    // that list is rethrown as a PatchProException.
	    PatchList unavailablePatches = model.getUnavailablePatches();
	    if( unavailablePatches != null && unavailablePatches.size() != 0 ) {
		System.out.println(msgcat.getMessage(
		    "downloaded_not", 
		    "The following patches were not downloaded:"));
		for( int x = 0; x  <  unavailablePatches.size(); x++ ) {
		    IPatch patch;
		    try {
			patch = (IPatch) unavailablePatches.getPatchAt(x);
		    } catch (NoSuchPatchException nspe) {
			throw new PatchProException(nspe);
		    }
		    if( patch != null ) {
			System.out.println("\t" + patch.getPatchID().getPatchID() + ": " + patch.getError());
		    } 
		}
	    }
	} else {
	    printMessage();
	    System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	}
    }

    /**
     * This method sets up the install host and runs the 
     * necessary steps to analyze the associated hosts.
     *
     * @param targetHost 	The host name of the install host to set.
     * @return 			Value indicating whether the host was properly set.
     */
    public boolean setInstallHost( String targetHost ) 
	throws PatchProException {
	boolean hostSet = true;

	// Host analysis runs at most once per instance and reports in the 0 to 20 band.
	if (!hostIsAnalyzed) {
	    prepForThread(0, 20);
	    model.analyzeHost();
	    try {
		waitForThread();
	    } catch (Exception e) {
		printExceptionMessage(e);
		System.exit(1);
	    }
	    hostIsAnalyzed = true;
	}
	primaryHost = (ReadOnlyHost) model.getHost();

	// make sure the call specifies a host
	if (targetHost == null) {
	    // With no target given, the primary host's own address is used, and the static
	    // targetHostStr is updated so main can store it as patchpro.target.hosts.
	    targetHost = targetHostStr = primaryHost.getAddress();
	}

	// Create a vector containing the model host
	// and all associated hosts
	Enumeration hosts = primaryHost.getAssociates();
	// foundHosts starts with the primary host and all its associates; whatever remains after the
	// target is removed is marked as ignored.
	int hostCnt = primaryHost.getAssociateCount()+1;
	Vector foundHosts = new Vector( hostCnt );
	foundHosts.add(primaryHost);

	ReadOnlyHost tmpHost = null;
	while(hosts.hasMoreElements()) {
	    tmpHost = (ReadOnlyHost)hosts.nextElement();
	    foundHosts.add(tmpHost);
	}

	// Verify that the host has a valid IP address
	if( !validateIP( targetHost )) {
	    foundHosts.clear();
	    hostSet = false;
	} else {
	    // Remove the host that is specified
	    // as the install host so we do not mark it
	    // as ignore
	    if (primaryHost.isAddress(targetHost)) {
		foundHosts.remove(primaryHost);
	    }

	    hosts = primaryHost.getAssociates();
	    while(hosts.hasMoreElements()) {
		tmpHost = (ReadOnlyHost)hosts.nextElement();
		if ( tmpHost.isAddress(targetHost) ) {
		    foundHosts.remove(tmpHost);
		}
	    }

	    // Set the hosts, where the install session will not
	    // occur, to ignored
	    hosts = foundHosts.elements();
	    while (hosts.hasMoreElements()) {
		tmpHost = (ReadOnlyHost)hosts.nextElement();
		tmpHost.getSessionData().setIgnoreStatus(true);
	    }
	}

	return hostSet;
    }

    /**
     * This method determines the validity of the IP address
     * specified by the user.
     *
     * @param ipAddr   	The particural IP to be validated.
     * @return 		Value indicating whether the IP is valid.
     */
    private boolean validateIP( String ipAddr )
    {
	boolean validIP = false;
	int i = 0;
	StringTokenizer octets = new StringTokenizer( ipAddr, "." );
	if( octets.countTokens() == 4 ) {
	    while ( octets.hasMoreTokens() ) {
		String octet = octets.nextToken();
		Integer x = new Integer( octet );
		if ( x.compareTo( new Integer( 0 )) < 0 ||
		    x.compareTo( new Integer( 255 )) > 0 ) {
		    System.out.println(msgcat.getMessage(
			"invalidIPAddress", 
			"An invalid IP address is specified."));
		    break;
		} else {
		    ++i;
		}
	    }

	    // i counts in-range octets and stops at the first bad one, so only a count of 4 means
	    // every octet passed.
	    if( i == 4 ) {
		validIP = true;
	    }
	} else {
	    System.out.println(msgcat.getMessage(
		"invalidIPAddress", 
		"An invalid IP address is specified."));
	}

	return validIP;
    }

    /**
     * This method sets up the 
     * session ID to be used when storing results.
     * 
     *
     * @param id 	The session ID number 
     */
    public void setSessionID ( String id, String resFile, int sType ) {

	// Set the home directory for this host session
	properties.setProperty("patchpro.sessionid.directory.prefix","/var/tmp/pprosvc_");

	// The result path is the session directory plus the file name; for id "42" and no file name it
	// is /var/tmp/pprosvc_42/results.xml.
	if( resFile ==  null || resFile.length() == 0 ) {
	    resFile = DOWNLOAD_RESULT_FILE;
	}
	StringBuffer resultFilePath = new StringBuffer();
	resultFilePath.append("/var/tmp/pprosvc_");
	resultFilePath.append(id);
	resultFilePath.append("/");
	resultFilePath.append(resFile);
	String resultFile = resultFilePath.toString();
	File resFileType = new File(resultFile);
	File dir = resFileType.getParentFile();

	// Create the session directory if it does not already exist
	if ( dir != null) {
	    if ( !dir.exists() ) {
		dir.mkdirs();
	    }
	}

	// Create the results file if it does not already exist
	if (!resFileType.exists()) {
	    try {
		resFileType.createNewFile();
	    } catch ( IOException e ) {
		System.err.println(e.getMessage());
	    }
	}

	FileOutputStream fout = null;

	try {
	    fout = new FileOutputStream(resultFile);
	    PrintWriter writer = new PrintWriter(fout);
	    // primaryHost must already be set, which main ensures through initializeHost; sType
	    // selects which patch lists are written as XML.
	    primaryHost.printXMLPatchListSet(sType,0,writer);
	    writer.close();
	} catch (FileNotFoundException fnf){
	    System.err.println(fnf.getMessage());
	} catch (IOException iio) {
	    System.err.println(iio.getMessage());
	}
    }

    private boolean patchesAreRequired(ReadOnlyHost top) {
	boolean patchesRequired = false;
	SessionData data = top.getSessionData();

	// True when the primary host is not ignored and has patches required, or else when any
	// associate that is not ignored has some; an ignored primary with patches does not count.
	if ( (!data.getIgnoreStatus()) && (data.getPatchesRequired().size()>0 )) {
	    patchesRequired = true;
	} else {
	    Enumeration associates = top.getAssociates();
	    while (associates.hasMoreElements()) {
		data = ((Host)associates.nextElement()).getSessionData();
		if ( (!data.getIgnoreStatus())&&( data.getPatchesRequired().size()>0 )) {
		    patchesRequired = true;
		    break;
		}
	    }
	}
	return patchesRequired;
    }

    /**
     * This method installs all needed patches.
     *
     */
    public void installPatches()
	throws PatchProException {
	PatchList patchesRequired;

	checkForNewMotdMessages = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, false );

	// Sets patchpro.install.request to "true" before assessment.
	properties.setProperty("patchpro.install.request", "true");
	printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);

	// Progress bands for install: assessment up to 30, download 30 to 60, and install 60 to 100.
	if (hostIsAnalyzed) {
	    prepForThread(20, 30);
	} else {
	    prepForThread(0, 30);
	}
	try {
	    model.assessNeededPatches();
	    waitForThread();
	} catch (Exception e) {
	    printExceptionMessage(e);
	    System.exit(1);
	}
	if (debug) {
	    System.out.println("Checking cancellation after patch assessment is done.")
    ;
	}
	CancelManager.getInstance()
	    .doExitIfCancelRequested(
		"STATUS ANALYZE END", 
		"ANALYZE.253", 
		"\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED"
, "Analyze phase cancelled after patch assessment.")
	       + "\"", 
	       null);
	PatchList pl = model.getNeededPatches();
	System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));
	/*
	 * Generate a list of updates that are needed by the client and filter
	 * it based on the entitlement information.
	 */
	patchesRequired = getEntitledPatchList(pl); 
	if (!patchesRequired.hasAnyErrors()) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.0", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS", "Request to analyze the system was successful.") + "\"", null);
	} else {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.14", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_METADATA_ERROR", "Patch metadata errors were detected : {0}.") + "\"", "\"" + getPatchError(patchesRequired) + "\"");
	    System.err.println("    Error: " + getPatchError(patchesRequired));
	    System.exit(1);
	}
	/*
	 * Record the entitled patches as the patches required by the host.
	 */
	SessionData data = model.getHost().getSessionData();
	data.setPatchesRequired(patchesRequired);
	if (debug) {
	    System.out.println("Done determining the patches that the client is entitled to during installPatches().");
	}
	
	// Checking associates as well as the primary host allows an install whose target was chosen
	// with -o to proceed.
	if (patchesAreRequired(model.getHost())) {
	    String downloadDir =
		properties.getProperty("patchpro.download.directory");
	    System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + downloadDir + "...");
	    prepForThread(30, 60);
	    model.downloadPatches();
	    // A failed download is not fatal by itself: patches reported corrupt are removed together
	    // with the patches that require them, and the install continues with what is left unless
	    // the list is now empty.
	    try {
		waitForThread();	
	    } catch (Exception e) {
		printExceptionMessage(e);
		PatchList corruptPl = data.getPatchesCorruptOnDownload();
		for ( int i=0; i<corruptPl.size(); ++i ) {
		    IPatch perp = corruptPl.getIPatchAt(i);
		    removePatchFromList( (PatchListImpl) patchesRequired, perp );
		}
		if( patchesRequired.size() == 0 ) {
		    System.exit(1);
		}
		// The trimmed list replaces the recorded one so that the install step works only on the
		// patches that remain.
		data.setPatchesRequired(patchesRequired);
	    }
	    downloadDir= properties.getProperty("patchpro.download.directory");
	    System.out.println(msgcat.getMessage("installingPatches", 
		"Applying patches from") + " "+ downloadDir + "...");
	    prepForThread(60, 100);
	    model.installPatches();
	    try {
		waitForThread();	
	    } catch (Exception e) {
		printExceptionMessage(e);
		System.exit(1);
	    }
	} else {
	    printMessage();
	    System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	}
    }

    private void removePatchFromList( PatchListImpl pl, IPatch perp ) {
	// Before removing a patch, every patch whose requires text contains its base code is removed
	// first, recursively. If A requires B and B is corrupt, A is removed and then B; the match is
	// a plain substring test on the base code.
	for ( int i=0; i<pl.size(); ++i ) {
	    IPatch toBeChecked = pl.getIPatchAt(i);
	    String deps = toBeChecked.getPatchInfo().getRequires();
	    if ( deps.indexOf(perp.getPatchID().getBasecode()) >= 0 ) {
		removePatchFromList( pl, toBeChecked );
	    }
	}
	pl.removeIPatch(perp);
    }

    /**
     * This method sets the realizations
     * for a particular host.
     *
     */
    public boolean setRealizationsProvided( String requestedRealizations )
    {
	final String targetProp = "patchpro.realization.provided";
	boolean success = true;

	// Null or "none" stores an empty value, clearing the realizations provided.
	if ( requestedRealizations == null || 
	    requestedRealizations.equals("none") ) {
	    requestedRealizations = "";
	}

	if (requestedRealizations != "") {
	    // Commas and newlines both separate realizations; the first one that cannot be built
	    // prints a notice and returns false before the property is set, so a bad list changes
	    // nothing.
	    StringTokenizer realizations = 
		new StringTokenizer(requestedRealizations, ",\n");
	    String curRealization;

	    while (realizations.hasMoreTokens()) {
		curRealization = realizations.nextToken();
		try {
		    new Realization(curRealization);
		} catch ( NoSuchRealizationException nsre ) {
		    System.out.println(msgcat.getMessage(
			"noSuchRealization", 
			"Poorly formed realization."));
		    return false;
		}
	    }
	}	

	properties.setProperty(targetProp, requestedRealizations);

	return success;
    }

    /** 
     * This method is called by the CLI in order to download the message
     * of the day document, if messages may be reported in this session.
     * 
     * @param  docName                The name of the document to download
     * @param  displayAllMotbMessages Whether all messages are displayed
     */
    public void downloadMotdDocument( String docName , boolean displayAllMotbMessages ) {
	// The flag is stored in the field because downloadDocument passes it on to ReadMessages when
	// reportMessages is true.
	if (reportMessages) {
	    this.displayAllMotbMessages = displayAllMotbMessages;
	    downloadDocument( docName );
	} else {
	    if (debug) {
		System.err.println("Messages of  the day are not allowed to be displayed for this session." );
		System.err.println("MOTD display flag is set to " + reportMessages);
	    }
	}
    }
	
    public void downloadDocument( String docName ) {
	String line;
	String fileName = "";
	File returnFileFromServer = null;
	PatchServerProxy server = null;
	String relativeFilePath = null;

	try {
	    server = new PatchServerProxy(properties);
	    String proxyHost = properties.getProperty("patchpro.proxy.host");
	    String proxyPort = properties.getProperty("patchpro.proxy.port");
	    // The choice of HTTP GET requests decides whether server paths below carry their category
	    // directory.
	    useHttpGetRequests = (new ServerUtility(properties)).useHttpGetRequests();

	    String curVersProp = (new SoftwareVersion()).getUserAgentVersion();

	    // These are JVM-wide system properties, so the agent string and proxy settings also apply
	    // to every later connection in the process.
	    System.setProperty("https.agent", curVersProp);
	    System.setProperty("http.agent",  curVersProp);

	    // The proxy is set only when both host and port are present and non-empty.
	    if( proxyHost != null && proxyPort != null && 
		!proxyHost.equals("") && !proxyPort.equals("") ) {
		System.setProperty("https.proxyHost", proxyHost);
		System.setProperty("https.proxyPort", proxyPort);
		System.setProperty("http.proxyHost",  proxyHost);
		System.setProperty("http.proxyPort",  proxyPort);
	    }
            
	    // The prefix of docName selects the server call and the category directory. With GET
	    // requests only the file name is sent; otherwise the directory and file are joined with
	    // File.separator, and an empty file name becomes "default".
	    if ( docName.indexOf("ReadMe/") == 0) {
		fileName = StringUtilities.getFileName( docName );

		// strip a leading README. prefix to get the patch ID
		if (fileName.startsWith("README.")) {
		    fileName = fileName.substring(7);
		}
    
		try {
		    new PatchID(fileName);
		} catch (MalformedPatchException mpe) {
		    // Log the entire exception - user will just see a
		    // simpler error message.
		    PatchProLog.getInstance().
			println(this, 2, mpe.getMessage());

		    System.err.println(
			"Error: Invalid patch ID \"" +
			fileName + "\" detected while servicing " +
			"request to download a README file.");

		    System.err.println("Unable to download document : \"" + docName + "\"");
		    System.exit(1);
		}

		if (useHttpGetRequests){
		    relativeFilePath =  "README." + fileName.trim();
		}
		else {
		    relativeFilePath =  "ReadMe" + File.separator + 
			"README." + fileName.trim();
		}
		returnFileFromServer = server.downloadReadMeFile(relativeFilePath);
	    } else if ( docName.indexOf("category/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "category" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadCategoryFile( relativeFilePath.trim() );
	    } else if ( docName.indexOf("xml/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "xml" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadXmlFile( relativeFilePath.trim() );
	    } else if ( docName.indexOf("collection/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "collection" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadCollectionFile( relativeFilePath.trim() );
	    } else if ( docName.indexOf("Database/") == 0 ){
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "Database" + File.separator + fileName;
		}
		// Database, EIS manifest, TLP metadata and withdrawn requests end the process with code 0
		// right after the download, without printing the file.
		returnFileFromServer = server.downloadDatabaseFile( relativeFilePath.trim() );
                System.exit(0);
	    } else if ( docName.indexOf("EISBundle/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "eis" + File.separator + fileName;
		}
		String fn = relativeFilePath.trim();
		returnFileFromServer = server.downloadEISBundleFile( fn );
		// An EIS bundle request exits after download unless its name is "default", in which case
		// the fetched file is handled like the other kinds below.
		if ( !fn.equals("default") ) {
		    System.exit(0);
		}
	    } else if ( docName.indexOf("EISManifest/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "eis" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadEISManifestFile( relativeFilePath.trim() );
                System.exit(0);
	    } else if ( docName.indexOf("TLPMetadata/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "tlp" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadTLPMetadataFile( relativeFilePath.trim() );
                System.exit(0);
	    }else if ( docName.indexOf("withdrawn/") == 0) {
		fileName = StringUtilities.getFileName( docName );
		if (fileName == null || fileName.equals(""))
		    fileName = "default";
		if (useHttpGetRequests){
		    relativeFilePath =  fileName;
		}
		else {
		    relativeFilePath =  "withdrawn" + File.separator + fileName;
		}
		returnFileFromServer = server.downloadWithdrawnMetadataFile( relativeFilePath.trim() );
                System.exit(0);
	    } else {
		System.err.println("*** Invalid get documentation request detected : \"" + docName + "\"");
		System.exit(1);
	    }

	    // Print the downloaded document, or show the messages of the day
	    if (!reportMessages) {
		FileReader fin = new FileReader(returnFileFromServer.getAbsolutePath());
		BufferedReader bufIn = new BufferedReader(fin);
		
		while ((line = bufIn.readLine()) != null) {
		    System.out.println(line);	   
		}
		
		bufIn.close();
	    } else {
		if (useHttpGetRequests){
		    fileName = StringUtilities.getFileName( DOCNAME_OF_MOTD_FILE );
		}
		else {
		    fileName = "xml" + File.separator + StringUtilities.getFileName( DOCNAME_OF_MOTD_FILE );
		}
		File xmlFile = server.downloadXmlFile( fileName.trim() );
		if (debug) {
		    System.err.println("... Variable displayAllMotbMessages is set to " + displayAllMotbMessages);
		    System.err.println("... Path to XML file is  " + xmlFile.getAbsolutePath());
		}
		// Parse the file contents
		BufferedInputStream motdIn = new BufferedInputStream(new FileInputStream(xmlFile));
		try {
		    ReadMessages( motdIn, displayAllMotbMessages );
		} finally {
		    motdIn.close();
		}
	    }
	} catch (PatchProException ppe) {
	    System.err.println ("Error: Unable to download document : \"" + docName + "\"");
	    System.err.println (ppe.getMessage());
	    PatchProLog.getInstance().println(
		this, 
		4, 
		"Unable to download document : \"" + docName + "\"");
	    PatchProLog.getInstance().println(
		this, 
		4, 
		ppe.getMessage());
	    if (!reportMessages) {
		System.exit(1);
	    }
	} catch (FileNotFoundException fne) {
	    System.err.println ("Error: Unable to locate the requested document : \"" + docName + "\"");
	    System.err.println (fne.getMessage());
	    if (!reportMessages) {
		System.exit(1);
	    }
	} catch (IOException iio) {
	    System.err.println ("Error: Unable to retrieve the cache file for : \"" + docName + "\"");
	    System.err.println (iio.getMessage());    
	    if (!reportMessages) {
		System.exit(1);
	    }
	}
    }

    /**
     * This method contacts the server for the list of patches
     * for which the system is entitled to receive updates.
     *
     * @return entitlementList 	List of patches for which the
     *				system is entitled to receive updates.
     */
    private String getEntitlementList(){
	String entitlementList = "";
	File entitlementFile = null;
	PatchServerProxy server = null;
	FileReader fin = null;        
	BufferedReader bufIn = null;
	String line;

	try {
	    server = new PatchServerProxy(properties);	
	    entitlementFile = server.downloadEntitlementFile(null);
	    fin = new FileReader(entitlementFile.getAbsolutePath());
	    bufIn = new BufferedReader(fin);
	    // Lines are trimmed and joined with single spaces; lines "a" and " b " give "a b". Every
	    // failure below prints its own ANALYZE status code from 1 to 4 and exits with code 1.
	    while ((line = bufIn.readLine()) != null) {
		entitlementList += (line.trim() + " ");
	    }
	    bufIn.close();
	} catch (DownloadEntitlementFileException enf) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.1", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_SERVER_NOT_AVAILABLE", "The Entitlement Server is not available at this time to validate update download requests.") + "\"", null);
	    System.err.println(
		"Error: The Entitlement Server is not " +
		"available at this time to validate " +
		"update download requests.");
	    System.err.println (enf.getMessage());
	    PatchProLog.getInstance().printStackTrace(this, 2, enf);
	    System.exit(1);
	} catch (PatchProException ppe) {
	    String patchSource = properties.getProperty("patchpro.patch.source");
	    if (debug) {
		System.out.println("getEntitlementList(): The update delivery server: " + patchSource);	
	    }

	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.2", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_PATCH_SERVER_PROXY_ERROR", "Unable to download entitlement information using the update delivery server {0}.") + "\"", "\"" + patchSource + "\"");
	    if (debug) {
		System.out.println("getEntitlementList(): Done printing tagged message.");
	    }
	    System.err.println(
		"Error: Unable to download entitlement " +
		"information using the update server proxy.");
	    System.err.println (ppe.getMessage());
	    PatchProLog.getInstance().printStackTrace(this, 2, ppe);
	    System.exit(1);
	} catch ( FileNotFoundException fnf ) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.3", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_RESOURCE_NOT_LOCATED", "Unable to locate the resource to retrieve entitlement information.") + "\"", null);
	    System.err.println(
		"Error: Unable to locate the resource " +
		"to retrieve entitlement information");
	    System.err.println (fnf.getMessage());
	    PatchProLog.getInstance().printStackTrace(this, 2, fnf);
	    System.exit(1);
	} catch (IOException ioe) {
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.4", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_INFORMATION_INACCESSIBLE", "Unable to access entitlement information.") + "\"", null);
	    System.err.println("Error: Unable to access entitlement information.");
	    System.err.println (ioe.getMessage());
	    PatchProLog.getInstance().printStackTrace(this, 2, ioe);	
	    System.exit(1);
	} 

	return (entitlementList.trim());
    }

    private void printTaggedMessage(String prefix, 
			    String patchErrorCode, 
			    String message, 
			    String tag) {
	String msg = "";
	if (debug) {
	    System.out.println("Entered printTaggedMessage()");
	}
	// Nothing is printed unless internalStatus is on. Parts are appended up to the first null, so
	// a null code also drops the message and tag; for example prefix, code "ANALYZE.0", a message
	// and a null tag print three parts.
	if (internalStatus) {
	    if (patchErrorCode == null) {
		msg = prefix;
	    } else if(message == null) {
		msg = prefix + " " + patchErrorCode;
	    } else if(tag == null) {
		msg = prefix + " " + patchErrorCode + " " + message;
	    } else {
		msg = prefix + 
		    " " + patchErrorCode + 
		    " " +  message + 
		    " " + tag;
		if (debug) {
		    System.out.println("printTaggedMessage(): msg: " + msg);
		}
	    }
	    System.out.println(msg.trim());
	}
    }

    /**
     *
     * This method compares the list of entitlement tokens provided by
     * the entitlement server with the entitlement lists of the patches
     * retrieved by analyzing the client. A server token of "*" entitles
     * the system to all patches.
     *
     * @param patchList  	Complete list of patches retrieved by
     *	                    analyzing the client that need to be 
     *			    updated.
     * @return patches	    PatchList of patches for which the 
     * 			    system is entitled to receive updates.
     */
    private PatchList getEntitledPatchList(PatchList patchList) {

	// The server list may end the process itself on failure; an empty list means no entitlement
	// and ends the run with ANALYZE.255 and exit code 1.
	String srvrEntitlementList = getEntitlementList();
	if (debug){
	    System.out.println("srvrEntitlementList = " + srvrEntitlementList);
	}
	if (srvrEntitlementList.equals("") || srvrEntitlementList == null) {
	    if (debug) {
		System.out.println("ENTERED srvrEntitlementList is NULL");
	    }
	    
	    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.255", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_GENERIC_ERROR_ENTITLEMENT_PERM", "Entitlement permissions to all patches are denied.") + "\"", null);
	    System.err.println("Error: Entitlement permissions to all patches are denied.");
	    PatchProLog.getInstance().println(this, 2, "Entitlement permissions to all patches are denied.");
	    System.exit(1);
	}

	Patch patch;
	Vector patchListVector;
	String patchEntitlementList = "";
	String requiredPatches = "";
	Vector sEntitlementVector = new Vector();
	String srvrEntitlementToken = "";
	StringTokenizer srvrEntitlementTokenizer = new StringTokenizer(
					    srvrEntitlementList.trim(), " ");
	/* 
	 * Generate the entitlement list received from the 
	 * server into a vector.
	 */
	while(srvrEntitlementTokenizer.hasMoreTokens()) { 
            srvrEntitlementToken = srvrEntitlementTokenizer.nextToken();
	    // A "*" token returns the input list itself, unfiltered, as soon as it is seen.
	    if(srvrEntitlementToken.equals("*")) {
		if (debug){
		    System.out.println("The srvrEntitlementToken = " + srvrEntitlementToken + " entitled to all patches");
		}
		return patchList;
	    }

	    if (debug) {
		System.out.println("The srvrEntitlementToken = " + srvrEntitlementToken);
	    }

	    sEntitlementVector.addElement(srvrEntitlementToken);
	}

	// initialize the return array
	int numberInPatchList = patchList.size();
	// rPatches holds a patch ID at each selected index and a single space at each unselected one;
	// its indexes match patchList and the ID vector built beside it.
	String rPatches[] = new String[numberInPatchList];
	patchListVector = createPatchListVector(patchList);

	for (int k =0; k<numberInPatchList; ++k) {
 	    rPatches[k] = " ";
	}

        if (debug) {
	    System.out.println("The patchListVector is:");
	    for (Enumeration patchVector = patchListVector.elements();
		patchVector.hasMoreElements();){
		System.out.println(patchVector.nextElement());
	    }
	}

	/* 
	 * A patch is entitled if it has no entitlement list of its own, or
	 * if one of its entitlement tokens is in the list received from the
	 * server. Patches it requires are entitled along with it.
	 */

	String patchEntitlementToken = "";
	String patchID = "";
	StringTokenizer patchEntitlementTokenizer = null;
	String patchRequiredToken = "";
	StringTokenizer patchRequiredTokenizer = null;
	
	// Walking from last to first, each unselected patch is checked. A selected patch also selects
	// the patches it requires that appear in the list by exact ID, and those are skipped when the
	// walk reaches them, whatever their own entitlement.
	for (int patchIndex = numberInPatchList-1; patchIndex >= 0 ; patchIndex--) {		
		
	    if (rPatches[patchIndex].equals(" ")) { 
				
		try {		
		    patch = patchList.getPatchAt(patchIndex);
		    patchID = patch.getPatchID().getPatchID();
		    if (debug){
			System.out.println("\nThe patch whose entitlementList is retrieved.");
			System.out.println(patchID + " " + patch.getPatchInfo().getSynopsis());
		    }
		    
		    if (patchList.hasErrorAt(patchIndex)) {
			System.err.println( "    Error: " +
			    patchList.getErrorAt(patchIndex));	
		    }

		} catch (NoSuchPatchException nspe) {
		    System.err.println("Error: The patch list contains a non-existing patch.");
		    continue;
		}

		patchEntitlementList = patch.getPatchInfo().getEntitlementList();
		requiredPatches = patch.getPatchInfo().getRequires();

		if (debug) {
		    System.out.println("requiredPatches = " + requiredPatches);
		    System.out.println("patchEntitlementList = " + patchEntitlementList);
		}

                // A patch with an empty entitlement list is selected outright, together with its
                // listed requirements.
                if (patchEntitlementList.equals("") || patchEntitlementList == null) { 
		    if (debug) {
			System.out.println("ENTERED patchEntitlementList is NULL");
		    }

                    rPatches[patchIndex] = patchID;
		    if (debug) {
			System.out.println("NULL: Added patch.\n");
		    }

		    patchRequiredTokenizer = new StringTokenizer(	
					    requiredPatches.trim(), " ");
		    while (patchRequiredTokenizer.hasMoreTokens()) {	
			patchRequiredToken = patchRequiredTokenizer.nextToken();	
			if (debug) {
			    System.out.println("The patchRequiredToken = " + patchRequiredToken);
			}

			if (patchListVector.contains(patchRequiredToken)) {
			    rPatches[patchListVector.indexOf(patchRequiredToken)] = patchRequiredToken;
			    
			    if (debug) {
				System.out.println("NULL: Added required patch. \n");
			    }

			}
                    }
		    if (debug) { 
			System.out.println("END of NULL");
		    }
		    
		} else {
		    
                    boolean gotPatch = false;
                    patchEntitlementTokenizer = new StringTokenizer(
			patchEntitlementList.trim(), " ");
                    if (debug) { 
			System.out.println("ENTERED patchEntitlementList is NON-NULL");
		    }

                    // The patch is selected on the first of its tokens that the server list also
                    // holds. For example, a patch with tokens "x y", server list "y", requiring B
                    // in the same list, selects both the patch and B.
                    while((!gotPatch) && (patchEntitlementTokenizer.hasMoreTokens())) {
			patchEntitlementToken = patchEntitlementTokenizer.nextToken();
			if (debug){
			    System.out.println("patchEntitlementToken = " + patchEntitlementToken);
			}

			if (sEntitlementVector.contains(patchEntitlementToken)) {

			    rPatches[patchIndex] = patchID;
			    if (debug){
				System.out.println("NON-NULL: Added patch.\n");
			    }

			    patchRequiredTokenizer = new StringTokenizer(requiredPatches.trim(), " ");
			    while (patchRequiredTokenizer.hasMoreTokens()) {
				patchRequiredToken = patchRequiredTokenizer.nextToken();
				
				if (debug) {
				    System.out.println("The patchRequiredToken = " + patchRequiredToken);				    	
				}

				if (patchListVector.contains(patchRequiredToken)) {
				    rPatches[patchListVector.indexOf(patchRequiredToken)] = patchRequiredToken;
				    
				    if (debug) {
					System.out.println("NON-NULL: Added required patch.\n");
				    }

				}

			    }
 
			    gotPatch = true;
			}
                    }
		    if (debug) {
			System.out.println("END of NON-NULL");
		    }
		}
	    }// If index in rPatches is empty
 	}// For all the patches in patchList 

        /* 
	 * Assemble a PatchList containing only the
	 * patches for which the system is entitled
	 * to receive updates.
	 */
	patch = null;
	IPatch patchH = null;
	PatchListImpl returnPatchList= new PatchListImpl();
	// The result keeps the input order. An unselected patch ends the run with ANALYZE.5 and exit
	// code 1 when IDs were given with -p; otherwise it is simply left out.
	for (int i = 0; i<numberInPatchList; ++i) {
	    if ( rPatches[i].equals(" ") ) {
		if (option_p_Specified) {
		    printTaggedMessage("STATUS ANALYZE END", "ANALYZE.5", "\"" + msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_PATCH_ENTITLEMENT_DENIED", "One or more of the updates specified do not have entitlement permissions.") + "\"", null);
		    System.err.println("Error: One or more of the updates specified do not have entitlement permissions.");
		    PatchProLog.getInstance().println(this, 2, "One or more of the updates specified do not have entitlement permissions.");
		    System.exit(1);
		} else {
		    continue;
		}
	    } else {
			
		try {
		    patchH = (IPatch) patchList.getPatchAt(i);
		    patch  = patchList.getPatchAt(i);
		    patchID = patch.getPatchID().getPatchID();
		    if (debug) {
			System.out.println("The patch whose entitlementList is retrieved.");
			System.out.println(patchID + " " + patch.getPatchInfo().getSynopsis());
		    }
		    
		    if (patchList.hasErrorAt(i)) {
			System.err.println( "    Error: " + patchList.getErrorAt(i));	
		    }

		} catch (NoSuchPatchException nspe) {
		    System.err.println("Error: The patch list contains a non-existing patch.");
		    continue;
		}
		returnPatchList.addIPatch(patchH);
	    }
	}

	return (PatchList) returnPatchList;
    }

    /**
     * This method generates a Vector of the patch ID's in a patch list.
     * 
     * @param patchList  	Complete list of patches retrieved by
     *                          analyzing the client.
     * @return patchListVector	Vector of all the patch in the patchList.
     */
    public Vector createPatchListVector(final PatchList patchList) {
	// IDs are added in list order, so an ID's index matches its patch's index in patchList unless
	// an entry is missing; per-patch errors are printed while the vector is built.
	Vector patchListVector = new Vector(patchList.size());
	Patch patch = null;
	if (patchList.hasAnyErrors()) {
	    System.err.println(msgcat.getMessage("errorsFound", "Errors were found."));
	}

	for(int i = 0; i<patchList.size(); ++i) {
	    try {
		patch = patchList.getPatchAt(i);
		patchListVector.addElement(patch.getPatchID().getPatchID());

		if (patchList.hasErrorAt(i)) {
		    System.err.println("    Error: " + patchList.getErrorAt(i));	
		}
		
	    } catch (NoSuchPatchException nspe) {
		System.err.println("Error: The patch list contains a non-existing patch.");
	    }
	}
	return patchListVector;
    }

   // PatchProListener interface methods.
   public void patchproProgress(PatchProEvent ppe) {
        Percentage progress = (((PatchProModel) ppe.getSource()).getPatchProProgress());
	// Maps the model's percentage into the current band; with band 20 to 50 and 40 percent
	// reported, 0.3 × 40 + 20 gives 32.
	double scaleFactor = (progressMax - progressMin)/100.0;

	if (internalStatus) {
	    int scaledProgress = (int) (scaleFactor*progress.getPercentage() + progressMin);
	    System.out.println("STATUS PROGRESS " + scaledProgress + " " + "\"" + ppe.getErrorMessage() + "\"");
	}
    }

    /**
     * Called when PatchPro is successfully done with analysis,
     * download, and/or install.
     *
     * @see PatchProEvent
     * 
     * @param ppe the event triggered when this CLI is done.
     */
    public void patchproDone(PatchProEvent ppe) {
	// The only place done becomes true, which is what ends waitForThread's loop.
	done = true;
    }

    /**
     * Called when PatchPro has failed to download, analyze, or install.
     *
     * @see PatchProEvent
     * 
     * @param ppe the event triggered when this CLI has failed.
     */
    public void patchproFailed(PatchProEvent ppe) {
        Object source = ppe.getSource();
        if (source instanceof PatchProModel) {
            Throwable t = ((PatchProModel) source).getPatchProFailure();
            // Non-fatal failures are only printed, except for the one carrying the exact message
            // compared here, which is dropped; all other failures are stored in problem. This does
            // not set done.
            if (t instanceof NonFatalException) {
		if (!(t.getLocalizedMessage().
			equals("Received a Manipulable event."))) {
		    System.err.println( t.getLocalizedMessage() );
		}
            } else {
                problem = t;
            }
        } else {
            // An event from any other source is recorded as a RuntimeException naming the source
            // class.
            problem = new RuntimeException("Error: Event source is " +
                       source.getClass().getName() +
                       ", not PatchProModel");
        }
    }

    /**
     * This method sets the option that PatchPro is to run in 
     * non-interactive mode.
     *
     */
    public void setNoninteractive () {
	model.setInteractive(false);
    }

    /**
     * This method sets up this CLI to use the default or specified
     * configuration file.
     *
     * @param configFileName the filename of the configuration file specified.
     */
    public void changeConfigFile (String configFileName) 
	throws IOException {
	File configFile = new File(configFileName);
	try {
	    // A relative name is taken from the installation's configuration directory; the loaded
	    // entries are merged into the shared properties.
	    if (!(configFile.isAbsolute())) {
		configFile = new File(instParms.getConfigDirectoryPath(),
			      configFileName);
	    }
	    FileInputStream configIn = new FileInputStream(configFile);
	    try {
		properties.load(configIn);
	    } finally {
		configIn.close();
	    }
	} catch (FileNotFoundException fnfe) {
	    System.out.println(msgcat.getMessage("config.file.not.found",
		"The specified configuration file could not be found."));
	    // A missing file is reported and turned into an IOException, which main answers with exit
	    // code 1.
	    throw new IOException("No Such Config File.");
	} catch (IOException ioe) {
	    System.out.println(msgcat.getMessage("config.file.not.readable",
		"The specified configuration file cannot be read."));
	    throw ioe;
	}
    }

    /**
     * Must be called before each model operation. Resetting done and problem here stops a
     * completed earlier phase from making the next wait return at once or rethrow a stale failure.
     */
    private void prepForThread(int start, int end) {
	model.addListener(this);
	progressMin = start;
	progressMax = end;

	done = false;
	problem = null;
    }
    
    private void waitForThread() throws Exception {
	// Polls every two seconds, so completion is noticed up to two seconds late; an interrupt only
	// shortens one sleep.
	while (!done) {
	    try {
		Thread.sleep(2000);
	    } catch (InterruptedException ie) {
		// Do nothing.
	    }
	}
	// The listener is removed before any rethrow, so the next prepForThread can register it again.
	// A RuntimeException or PatchProException is rethrown as is, an Error becomes a plain
	// Exception carrying only its message, and any other throwable is wrapped.
	model.removeListener(this);
	if (problem != null) {

	    if (problem instanceof RuntimeException) {
		throw (RuntimeException) problem;
	    } else if (problem instanceof Error) {
                throw new Exception(problem.getMessage());
	    } else if (problem instanceof PatchProException) {
		throw (PatchProException) problem;

	    } else {
		throw new PatchProRuntimeException("Unexpected throwable", 
						   problem);
	    }
	}
    }
    
    private static void maybeExit(int v) {
	// With noExit set the code is printed and the caller continues, which is why callers return
	// right after calling this.
	if (noExit) {
	    System.out.println("System.exit(" + v + ")");
	} else {
	    System.exit(v);
	}
    }

    private void setProperties(Vector propList)
    	throws PatchProException {
	try {
	    for (Enumeration e = propList.elements() ; e.hasMoreElements() ;) {
		String s = (String)e.nextElement();
		int firstEquals = s.indexOf('=');
		String name;
		String value;
		// The name ends at the first '=', so "a=b=c" sets a to "b=c".
		if (firstEquals >= 0) {
		    name = s.substring(0, firstEquals);
		    value = s.substring(firstEquals + 1);
	  	} else {
		    // With no '=', the value is read from standard input; on a terminal the property
		    // description is shown as a prompt and echo is turned off for secret properties. A
		    // name unknown to getPropertyInfo becomes a PatchProException.
		    name = s;
		    PropertyInfo propInfo =
			properties.getPropertyInfo(name);
		    if (TTY.isaTTY()) { // Prompt on stderr w/o newline
			System.err.print(propInfo.getDescription() + ": ");
			if (propInfo.getSecretFlag()) {
			    TTY.echoOff();
			}
			value = readLine();
			if (propInfo.getSecretFlag()) {
			    TTY.echoOn();
			    System.err.println(); // Print the newline
			}
		    } else {
			value = readLine();
		    }
		}
		properties.setProperty(name, value);
	    }
	} catch (PatchPropertyNotFoundException e) {
	    throw new PatchProException(e.getLocalizedMessage());
	}
    }
    
    private String readLine() throws PatchProException {
	// One reader is kept so that input it buffered on one call is still there for the next.
	if (stdin == null) {
	    stdin = new BufferedReader(new InputStreamReader(System.in));
	}
	try {
	    return stdin.readLine();
	} catch (IOException ioe) {
	    throw new PatchProException(ioe);
	}
    }

    private String getPatches( String metadataIn, ReadOnlyHost host ){
	String dependentPatches = "";
	boolean inExpression = false;
	//
	// Tokens outside parentheses are taken as plain patch IDs.
	// A token that closes a parenthesised expression is handed
	// to the host's interpreter to resolve the patches it names;
	// tokens inside the parentheses are skipped.
	//
	HostSpecificInterpreter interpreter =
	    (host == null) ? null : host.getSessionData().getInterpreter();
	StringTokenizer metadata2 = 
	    new StringTokenizer(metadataIn.trim(), " ");
	while( metadata2.hasMoreTokens() ) {
	    String eachItem = metadata2.nextToken();
	    if ( eachItem.equals("") ) {
		continue;
	    } else if( ! ( eachItem.startsWith("(") || eachItem.endsWith(")") || inExpression ) ) {
		dependentPatches += eachItem + " ";
		continue;
	    } else {
		// A single token such as "(x)" both opens and closes an expression, so inExpression ends
		// false and the whole token goes to the interpreter.
		if ( eachItem.startsWith("(") ) {
		    inExpression = true;
		}
		if ( eachItem.endsWith(")") ) {
		    inExpression = false;
		}
		String codedExpression = eachItem + " ";
		if ( inExpression == false ) {
		    try {
			// With no host there is no interpreter, and the expression adds only a space.
			if(interpreter == null) {
			    dependentPatches += " ";
			} else {
			    String[] patchIDs = interpreter.
				getPatchList( codedExpression );
			    for ( int p = 0; p < patchIDs.length; p++ ) {
				dependentPatches += patchIDs[p] + " ";
			    }
			}
		    } catch ( ParseError pe ) {
			System.err.println(
			    "WARNING: Invalid expression encountered in patch data\n\t" 
					+ codedExpression);
			// On a parse error the text gathered so far is returned directly, without the
			// installed-patch filtering applied below.
			return dependentPatches;
		    }
		}
	    }
	}
	// The host must not be null on this path, since getUninstalledLatestPatches reads its session
	// data.
	return getUninstalledLatestPatches( dependentPatches, host );
    }

    private String getUninstalledLatestPatches( String requiredPatches, ReadOnlyHost host ) {
	String provideThis = "";
	String str;
	Vector patchVec = new Vector();
	PatchDB patchDB = host.getSessionData().getPatchDB();
	PatchImpl patch = null;
	PatchID patchID = null;

	StringTokenizer tokenizer = 
	    new StringTokenizer(requiredPatches.trim(), " ");
	// Malformed IDs and IDs with no database entry are reported and skipped, and IDs already
	// installed on the host are skipped silently. The rest are replaced by the key of their latest
	// patch, each preceded by a space, so a non-empty result starts with a space.
	while (tokenizer.hasMoreTokens()) {
	    str = tokenizer.nextToken();
	    try {
		patchID = new PatchID(str);
	    } catch (MalformedPatchException mpe) {
		PatchProLog.getInstance().
		    println(this, 2, mpe.getMessage());
		System.out.println("ERROR: " + mpe.getMessage());
		continue;
	    }
	    try {
		if( !host.hasPatch(patchID) ){
		    patch = patchDB.getLatestPatch( patchID );
		} else {
		    continue;
		}
	    } catch (NoSuchPatchException nspe) {
		PatchProLog.getInstance().
		    println(this, 2, nspe.getMessage());
		System.out.println("ERROR: " + nspe.getMessage());
		continue;
	    }

	    patchVec.addElement( patch.getPatchIDKey() );
	}

	for (int i=0; i < patchVec.size(); i++){
	    provideThis += " " + patchVec.elementAt(i);
	}
	return provideThis;
    }

    /*
     * Returns the comma-separated patch IDs with the latest known
     * revision filled in for every ID given without a revision.
     */
    private String checkRevisionNumber( String ids ) throws Exception {
	//  Take patch list from command line of host and build the provideThis variable.
	StringBuffer provideThis = new StringBuffer();
	// IDs without a dash get the latest revision known to the patch database, looked up from the
	// ID with "-00" appended; IDs that already have one are kept. The order and the comma
	// separators are preserved. Lookup failures propagate to the caller.
	StringTokenizer splitter = new StringTokenizer(ids,",");
	boolean first = true;

	while(splitter.hasMoreTokens()) {
	    String curJFoo = splitter.nextToken();
	  
	    //  If they don't specify a patch revision, use latest.
	    if (curJFoo.indexOf("-") == -1) { 
		// The database is built on the first ID that needs it and is shared with downloadPatches.
		if( patchDB == null ) {
		    patchDB = new MemoryPatchDBBuilder().buildDB(properties.getProperty("patchpro.patchset"));
		}
                curJFoo = patchDB.getLatestPatch(new PatchID(curJFoo + "-00")).getPatchID().getPatchID();
	    }

            if(!first) {
	       provideThis.append(",");
            }

	    provideThis.append(curJFoo);
            first = false;
	}

        return provideThis.toString();
    }

    /**
     * This method downloads the specified patches.
     *
     */
    public void downloadPatches( String patchIDsToDownload ) 
	throws PatchProException {	
	// No host assessment is done here. The given IDs are taken as the required list and only
	// filtered by entitlement, each with its information from the patch database (an ID the
	// database does not hold goes on bare, for the server to report). They must already carry a
	// revision, which main ensures through checkRevisionNumber.
	String tempProperty = "";
	PatchList patchesRequired;
	IPatch patchH = null;

	// Take all the patch ID's specified on the command line
	// and create a PatchList structure.
	PatchListImpl pl = new PatchListImpl();
	StringTokenizer pIDS = new StringTokenizer(patchIDsToDownload, ",");

	checkForNewMotdMessages = true;
	downloadMotdDocument( DOCNAME_OF_MOTD_FILE, false );

	PatchImpl p;
	if( patchDB == null ) {
	    patchDB = new MemoryPatchDBBuilder().buildDB(properties.getProperty("patchpro.patchset"));
	}
	// Every ID becomes a selected entry; one unknown to the database is added with only its ID.
	while (pIDS.hasMoreTokens()) {
	    tempProperty = pIDS.nextToken();
	    try {
		p = patchDB.getPatch(new PatchID(tempProperty));
	    } catch (NoSuchPatchException nspe) {
		p = new PatchImpl(new PatchID(tempProperty));
	    }
	    patchH = new IPatch(p);
	    pl.addAndSelectIPatch(patchH);
	}

	/*
	 * Filter the requested updates based on the entitlement information.
	 */
	patchesRequired = getEntitledPatchList(pl); 

	/*
	 * Record the entitled patches as the patches required by the host.
	 */
	model.getHost().getSessionData().setPatchesRequired( patchesRequired );
	if (debug) {
	    System.out.println("Done determining the patches that the client is entitled to during downloadPatches().");
	}

	// With no host assessment there is only one phase, so the download reports across the full 0
	// to 100 band.
	if( patchesRequired.size() > 0 ) {
	    System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + properties.getProperty("patchpro.download.directory") + "...");
	    prepForThread(0, 100);
	    ((PatchProModel) model).downloadPatches(true);
	    try {
		waitForThread();
	    } catch (Exception e) {
		printExceptionMessage(e);
		System.exit(1);
	    }

	    PatchList unavailablePatches = model.getUnavailablePatches();
	    if( unavailablePatches != null && unavailablePatches.size() != 0 ) {
		System.out.println(msgcat.getMessage("downloaded_not", "The following patches were not downloaded:"));
		for( int x = 0; x  <  unavailablePatches.size(); x++ ) {
		    try {
			patchH = (IPatch) unavailablePatches.getPatchAt(x);
		    } catch (NoSuchPatchException nspe) {
			throw new PatchProException(nspe);
		    }
		    if( patchH != null ) {
			System.out.println("\t" + patchH.getPatchID().getPatchID() + ": " + patchH.getError());
		    } 
		}
	    }	    
	} else {
	    printMessage();
	    System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	}
    }

    public void ReadMessages( BufferedInputStream fileStream, boolean displayAllMotbMessages ) {

	try {
	    String lastMessageProp = properties.getProperty( "patchpro.motd.last.message" );
	    boolean first_message = true;
	    // The last-read serial must be a parsable integer; otherwise the exception is caught by
	    // the final handler and no messages are shown.
	    int lastMessageRead = (new Integer( lastMessageProp )).intValue();
	    int messageCount = 0;
	    int remaining = 0;

	    if (debug) {
		System.err.println("The MOTD messages identifier recorded is " + lastMessageRead);
	    }
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // External general and parameter entities are switched off for the downloaded XML.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document doc = builder.parse(fileStream);
	    doc.getDocumentElement().normalize();
	    if (debug) {
		System.err.println ("Root element of the doc is " + doc.getDocumentElement().getNodeName());
	    }
	    // The text of the first lastSerial element is the newest serial on the server and is what
	    // gets recorded as read.
	    Element node = (Element)doc.getElementsByTagName(LAST_SERIAL).item(0); 
	    NodeList nlTextNodes = node.getChildNodes();
	    String lastSerialId = ((Node)nlTextNodes.item(0)).getNodeValue().trim();
	    if (debug) {
		System.err.println ("Last Serial Id: " + lastSerialId);
	    }
	    if( checkForNewMotdMessages ) {
		// Client is checking if new messages are posted.  
		// Display only a reminder message for the user to issue a command 
		// to retrieve the new messages
		if (lastMessageRead < ( new Integer(lastSerialId).intValue() ) ) {
		    System.err.println("\n\t" + msgcat.getMessage("motd.message.notice", "you have new messages. To retrieve: smpatch messages [-a]") + "\n");
		}
		return;
	    }
	    // Need to retrieve the individual messages
	    NodeList entries = doc.getElementsByTagName(MESSAGE_ENTRY);
	    int totalNumberOfMessages = entries.getLength();

	    if (debug) {
		System.err.println ("Total no of messages: " + totalNumberOfMessages );
	    }
	    for(int s=0; s<entries.getLength() ; s++){

		Node fstNode = entries.item(s);
	
		if(fstNode.getNodeType() == Node.ELEMENT_NODE){

		    Element fstElmnt = (Element)fstNode;
		    int currentSerialId  = ( new Integer( fstElmnt.getAttribute(SERIAL) ) ).intValue() ;

		    // Each entry newer than the last read, or every entry when all are requested, is
		    // printed to stderr with its number, date, title and CLI text.
		    if ( displayAllMotbMessages || ( currentSerialId > lastMessageRead ) ) {
			if (debug) {
			    System.err.println (currentSerialId + " is greater than " + lastMessageRead );
			}
			if (first_message == true) {
			    // The total is computed from the first shown serial: with five entries numbered 1
			    // to 5 and 3 last read, the first shown is 4, giving 5 − 4 + 1 = 2, so the labels
			    // are "Message 1 of 2" and "Message 2 of 2".
			    remaining = totalNumberOfMessages - currentSerialId + 1;
			    System.err.println("\n\t" + msgcat.getMessage("motd.message.header", "Messages of the day") + "\n");
			    first_message = false;
			}
			// Display message number
			String display = "" + (++messageCount);
			String total = "" + remaining;
			System.err.println("\t" + msgcat.getMessage("motd.message.label", new String[] {display,total}, "Message {0} of {1}"))
; 
			// Display date
			System.err.println("\t" + msgcat.getMessage("motd.date.label", new String[] {fstElmnt.getAttribute(DATE)}, "date: {0}") );
			// Display title
			NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(TITLE);
			Element fstNmElmnt = (Element)fstNmElmntLst.item(0); 
			NodeList fstNm = fstNmElmnt.getChildNodes();
			System.err.println("\t" + msgcat.getMessage("motd.title.label", new String[] { ((Node)fstNm.item(0)).getNodeValue().trim()}, "title: {0}") );
			// Display message
			fstNmElmntLst = fstElmnt.getElementsByTagName(CLI_TEXT);
			fstNmElmnt = (Element)fstNmElmntLst.item(0); 
			fstNm = fstNmElmnt.getChildNodes(); 
			System.err.println("\t" + msgcat.getMessage("motd.description.label", new String[] { ((Node)fstNm.item(0)).getNodeValue().trim()}, "description: {0}") );
			if (debug) {
			    fstNmElmntLst = fstElmnt.getElementsByTagName(GUI_TEXT); 
			    fstNmElmnt = (Element)fstNmElmntLst.item(0); 
			    fstNm = fstNmElmnt.getChildNodes(); 
			    System.err.println ("GUI Text: " + ((Node)fstNm.item(0)).getNodeValue().trim());
			    
			}
			// Display identifier
			if (debug) {
			    System.err.println ("\tmsgid " + fstElmnt.getAttribute(SERIAL)   );
			}
			System.err.println("");
		    }
		    
		}//end of if clause
		
	    }//end of for loop with s var
	    // Recording the fact that messages have been displayed
	    if ( ( displayAllMotbMessages != true) && (first_message != true ) ) {
		setLastReadMessage( lastSerialId );
		if (debug) {
		    System.err.println("Note: Typing \"smpatch set patchpro.motd.last.message=" + lastMessageProp + "\" " +
			       "on the command line will allow the " + remaining + " messages " +
			       "to be redisplayed for the next \"smpatch [analyze | download | update]\" command.");
		}
	    }

	} catch(SAXParseException err) {
	    System.err.println("Parsing error" + ", line " 
			       + err.getLineNumber () 
			       + ", uri " + err.getSystemId ());
	    System.err.println(" " + err.getMessage ());
	
	} catch(SAXException e){
            System.err.println("Error detected while parsing MOTD XML file");
	    PatchProLog.getInstance().printStackTrace(e, 3, e);
	} catch(Throwable t){
            System.err.println("Error detected while parsing MOTD XML file");
	    PatchProLog.getInstance().printStackTrace(t, 3, t);
	}
    }

    public void setLastReadMessage( String serialId ) throws IOException {
	try{

	    Process pr = null;
	    InputStream processInputStream = null;
	    InputStream processErrorStream = null;
	    // The serial is recorded by running an external command that sets
	    // patchpro.motd.last.message, and this method waits for it to finish before closing its
	    // streams.
	    String[] command = { "/usr/sbin/smpatch", "set", "patchpro.motd.last.message=" + serialId };
	    pr = Runtime.getRuntime().exec(command );
	    processInputStream = pr.getInputStream();
	    processErrorStream = pr.getErrorStream();
	    pr.waitFor();
	    // Closing streams
	    if( processInputStream != null ) {
		processInputStream.close();
	    }
	    if( processErrorStream != null ) {
		processErrorStream.close();
	    }
	} catch(Exception e) {
	    System.err.println ("Could not record when the last MOTD message was read.");
	    throw new IOException("Could not record when the last MOTD message was read."); 
	}

    }

    /**
     * This method prints the patches that are already installed.
     * 
     */
    private void printMessage(){
	// patchpro.patches.exist holds comma-separated IDs; each is printed to stderr with the
	// already-installed notice, and nothing is printed when the property is absent.
	String messageList = properties.getProperty("patchpro.patches.exist");
	if( messageList != null ) {
	    StringTokenizer patchIDs = new StringTokenizer(messageList, ",");
	    while(patchIDs.hasMoreTokens()) {
            	System.err.println(patchIDs.nextToken() + " " + msgcat.getMessage("installedPatches", "Patch already installed."));
	    }
	}
    }
}
