package com.sun.patchpro.model;

import com.sun.patchpro.database.MemoryPatchDBBuilder;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.server.PatchServiceProvider;
import com.sun.patchpro.util.PatchBundleInstaller;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The PatchPro model of the command line. Its progress and failure are those of the operation
 * that runs or ran last.
 */
public class PatchProModel implements PatchPro {

    private final Vector listeners = new Vector();
    private boolean interactive = true;
    private Percentage progress = new Percentage(0);
    private Throwable failure = null;
    private final PatchProProperties properties = PatchProProperties.getInstance();
    private Host host = null;
    private boolean analyzed = false;
    private PatchList needed = null;

    /**
     * An operation the model runs on a thread of its own.
     */
    private interface Operation {
        void run() throws Exception;
    }

    public void addListener(PatchProListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(PatchProListener listener) {
        listeners.removeElement(listener);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public Percentage getPatchProProgress() {
        return progress;
    }

    public Throwable getPatchProFailure() {
        return failure;
    }

    /**
     * Sets up the host of this run without analysing it: this machine, by its IPv4 address
     * (127.0.0.1 when it has none).
     */
    public synchronized void initHost() {
        if (host == null) {
            String address = "127.0.0.1";
            try {
                InetAddress local = InetAddress.getLocalHost();
                if (local instanceof Inet4Address) {
                    address = local.getHostAddress();
                }
            } catch (UnknownHostException e) {
                // keep the loopback address
            }
            host = new Host(address);
        }
    }

    public Host getHost() {
        initHost();
        return host;
    }

    /**
     * Reads the packages and patches installed under patchpro.host.root.
     */
    public void analyzeHost() {
        run(new Operation() {
            public void run() throws Exception {
                analyze();
            }
        });
    }

    /**
     * Analyses the host when that was not done, fetches the patch database and lists the patches
     * the host needs: those named by patchpro.patches.provided that it does not have (the ones it
     * has go to patchpro.patches.exist), or else the newest revision of every patch that applies to
     * an installed package (a realization) and is not installed in that or a later revision.
     */
    public void assessNeededPatches() {
        run(new Operation() {
            public void run() throws Exception {
                assess();
            }
        });
    }

    private void assess() throws PatchProException {
        analyze();
        progress(30, "Downloading the patch database.");
        PatchDB db = new MemoryPatchDBBuilder().buildDB(properties.getProperty("patchpro.patchset"));
        host.getSessionData().setPatchDB(db);
        progress(60, "Assessing the needed patches.");
        PatchListImpl list = new PatchListImpl();
        String named = properties.getHostSpecificProperties(host)
            .getProperty("patchpro.patches.provided", "");
        String exist = "";
        for (StringTokenizer st = new StringTokenizer(named, ","); st.hasMoreTokens();) {
            PatchID id = new PatchID(st.nextToken());
            if (host.hasPatch(id)) {
                exist += (exist.length() == 0 ? "" : ",") + id.getPatchID();
            } else {
                IPatch p;
                try {
                    p = new IPatch(db.getPatch(id));
                } catch (NoSuchPatchException e) {
                    p = new IPatch(new PatchImpl(id));
                    p.setError(e.getMessage());
                }
                list.addIPatch(p);
            }
        }
        if (exist.length() > 0) {
            properties.setProperty("patchpro.patches.exist", exist);
        }
        for (Iterator i = db.getLatestPatches().iterator(); named.length() == 0 && i.hasNext();) {
            PatchImpl p = (PatchImpl) i.next();
            boolean applies = false;
            for (Enumeration e = p.getPatchInfo().getRealizations(); e.hasMoreElements();) {
                String r = ((Realization) e.nextElement()).getRealizationString();
                applies = applies || host.hasPackage(r.split(":")[0]);
            }
            if (applies && !host.hasPatch(p.getPatchID())) {
                list.addIPatch(new IPatch(p));
            }
        }
        host.getSessionData().setPatchesRequired(list);
        needed = list;
    }

    public PatchList getNeededPatches() {
        return needed;
    }

    private synchronized void analyze() throws PatchProException {
        initHost();
        if (!analyzed) {
            progress(10, "Analyzing the host.");
            host.analyze(properties.getProperty("patchpro.host.root"));
            analyzed = true;
        }
    }

    /**
     * Runs the operation on its own thread. It ends in patchproDone, after patchproFailed when it
     * fails.
     */
    private void run(final Operation operation) {
        failure = null;
        progress = new Percentage(0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    operation.run();
                    progress(100, "Done.");
                } catch (Throwable t) {
                    failure = t;
                    PatchProLog.getInstance().printStackTrace(PatchProModel.this, 3, t);
                    fire(2, PatchProLog.createMessage(3, String.valueOf(t.getMessage())));
                }
                fire(1, "");
            }
        }).start();
    }

    private void progress(int percentage, String message) {
        progress.setPercentage(percentage);
        fire(0, message);
    }

    /**
     * Sends progress (0), done (1) or failed (2) to the listeners.
     */
    private void fire(int kind, String message) {
        PatchProEvent event = new PatchProEvent(this, message);
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            PatchProListener l = (PatchProListener) copy.elementAt(i);
            if (kind == 0) {
                l.patchproProgress(event);
            } else if (kind == 1) {
                l.patchproDone(event);
            } else {
                l.patchproFailed(event);
            }
        }
    }

    /**
     * Downloads the patches the host's session data lists as required (assessing the host first
     * when that was not done) into patchpro.download.directory.
     */
    public void downloadPatches() {
        downloadPatches(false);
    }

    /**
     * downloadPatches(true) downloads the patches named on the command line (-d -p ... -f): the
     * session data's required list as it stands, without an assessment. The provider checks the
     * signing certificates first (a revoked or missing one fails the operation and downloads
     * nothing), validates what arrives and writes the summary file beside the patches. Its
     * failures for single patches reach the listeners as a NonFatalException.
     */
    public void downloadPatches(final boolean named) {
        run(new Operation() {
            public void run() throws Exception {
                initHost();
                if (!named && needed == null) {
                    assess();
                }
                progress(50, "Downloading patches.");
                new PatchServerProxy(properties).downloadPatches(
                    host.getSessionData().getPatchesRequired(),
                    properties.getProperty("patchpro.download.directory"), host.getSessionData(),
                    new DownloadPatchListener() {
                        public void downloadPatchProgress(DownloadPatchEvent e) {
                            Percentage p = ((PatchServiceProvider) e.getSource()).getProgress();
                            progress(50 + (p == null ? 0 : p.getPercentage()) / 2, e.getMessage());
                        }

                        public void downloadPatchDone(DownloadPatchEvent e) {
                            fire(0, e.getMessage());
                        }

                        public void downloadPatchFailed(DownloadPatchEvent e) {
                            failure = new NonFatalException(e.getMessage());
                            fire(2, e.getMessage());
                        }
                    });
            }
        });
    }

    /**
     * The patches this run's downloads could not fetch: unavailable on the server or failing
     * validation, each with its error (null before the host is set up).
     */
    public PatchList getUnavailablePatches() {
        return host == null ? null : host.getSessionData().getPatchesNotDownloaded();
    }

    /**
     * Installs the patches the host's session data lists as required from
     * patchpro.download.directory through PatchBundleInstaller, into the boot environment
     * patchpro.liveupgrade.destbootenv when one is named. Its failures for single patches reach
     * the listeners as a NonFatalException.
     */
    public void installPatches() {
        run(new Operation() {
            public void run() throws Exception {
                initHost();
                final PatchBundleInstaller installer = new PatchBundleInstaller();
                installer.initialize(host);
                installer.addListener(new InstallPatchListener() {
                    public void installPatchProgress(InstallPatchEvent e) {
                        progress(installer.installProgress().getPercentage(), e.getMessage());
                    }

                    public void installPatchDone(InstallPatchEvent e) {
                        // the operation ends in patchproDone
                    }

                    public void installPatchFailed(InstallPatchEvent e) {
                        failure = new NonFatalException(e.getMessage());
                        fire(2, e.getMessage());
                    }
                });
                String backout = properties.getProperty("patchpro.backout.directory");
                installer.install(host, host.getSessionData().getPatchesRequired(),
                    new File(properties.getProperty("patchpro.download.directory")),
                    backout.length() == 0 ? null : new File(backout), PatchProModel.this);
            }
        });
    }
}
