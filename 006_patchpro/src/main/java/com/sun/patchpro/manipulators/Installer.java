/*
 * Base for patch installers that reads the image, image type, patch, target hardware and signature
 * utility from a Manipulator. The constructor also prepares the backout directory and stops early
 * when the image path has no parent directory. run() calls install() between progress setup and a
 * done or fail event, and then calls postInstall(). extractPatch() picks an unpacker by the
 * numeric image type and records the directory it unpacks into in targetDirectory. postInstall()
 * later purges that directory, so extraction must happen before cleanup. validatePatch() checks a
 * jar's signatures, reports each failure as a fail event and keeps the last error text.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.ManifestFileNotFoundException;
import com.sun.patchpro.security.NotSignedByKnownCertificateException;
import com.sun.patchpro.security.SignatureCheckFailedException;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.JarFileHandlerFailedException;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.SunOSJarFileHandler;
import com.sun.patchpro.util.SunOSTarFileHandler;
import com.sun.patchpro.util.TarFileHandlerFailedException;

import java.io.File;
import java.util.Enumeration;

public abstract class Installer
extends ManipulableEventManager
implements Installable
{


  public static final String NO_PATCH_IMAGE = "The installer cannot find the patch.";
  public static final String INSTALL_PROCESS_EXIT_WITH_ERROR = "The installation process terminated with an error.";

  /* Manipulable interface fields */
  protected Manipulator manipulator = null;
  protected PatchProProperties properties;
  protected PatchProLog log;

  /* Optional Manipulable interface fields */
  protected Rebooter rebooter = null;

  /* Local fields */
  private File sourceImage = null;
  /**
   * Starts as the manipulator's utility; the constructor may replace it when install
   * authentication is required.
   */
  private SignatureValidationUtil validationUtility = null;
  protected File backoutDirectory = null;
  protected Patch activePatch = null;
  protected ReadOnlyHost targetHost = null;
  protected Enumeration targetHardware = null;
  /**
   * Parent of the source image; the constructor guarantees it is non-null once construction
   * succeeds.
   */
  private File sourceDirectory;
  protected boolean debug;
  /**
    When true, internal status tags are enabled (property patchpro.internal.statustags).
   */
  protected boolean internalStatus;
  /**
   * Set by extractPatch() to the unpack directory, or to null for directory images; postInstall()
   * deletes whatever it holds.
   */
  private File targetDirectory;
  /**
   * Only 11, 12, 13 and 19 are handled by extractPatch(); any other value makes it throw.
   */
  protected int imageType;
  private LocalizedMessages catalog;
  /**
   * Holds the text of the most recent validation failure; a later successful validation does not
   * clear it.
   */
  private String errorMessage = "";

  public Installer(Manipulator theManipulator, PatchProProperties patchproProperties)
    throws InstallFailedException
  {
    log = PatchProLog.getInstance();

    manipulator = theManipulator;
    setImage(theManipulator.getImage());
    setImageType(theManipulator.getImageType());
    // properties must be assigned before the catalog and setBackoutDirectory(), because both read
    // it.
    properties = patchproProperties;
    catalog = new LocalizedMessages(properties.getLocale());
    try {
      setBackoutDirectory();
    }
    catch (CannotWriteException cwe) {
      throw new InstallFailedException("Installer.CANNOT_WRITE_BACKOUT_DIRECTORY");
    }
    setPatch(manipulator.getPatch());
    targetHardware = manipulator.getTargetHardware();
    validationUtility = manipulator.getValidationUtility();
    // When authentication is required, the manipulator's utility is passed to
    // SignatureValidationUtil.getValidationUtility() and replaced by its result; any exception
    // there becomes an InstallFailedException carrying the same message.
    if (properties.installAuthenticationRequired()) {
      try {
        validationUtility = SignatureValidationUtil.getValidationUtility(properties, validationUtility);
      }
      catch (Exception e) {
        throw new InstallFailedException(e.getMessage());
      }
    }

    // If there's no parent directory, then the image path is exactly 1 element
    // with no preceding '/', and the patch image cannot be used.

    sourceDirectory = sourceImage.getParentFile();
    if (sourceDirectory == null) {
      String[] args = new String[1];
      args[0] = theManipulator.getPatch().getPatchIDKey();
      // Logs the localized message at level 2, with the inline English text as the fallback,
      // before failing construction.
      log.println(getClass().getName(), 2, catalog.getMessage("update_not_available", args, "Update " + theManipulator.getPatch().getPatchIDKey() + "is not available from the server."));
      throw new InstallFailedException("Installer.NO_PATCH_IMAGE");
    }

    // Only the exact lowercase string "true" turns debugging on; "TRUE" or "yes" leave it off.
    debug = (properties.getProperty("patchpro.patch.install.debug", "false").equals("true"));
    internalStatus = (properties.getProperty("patchpro.internal.statustags", "false").compareTo("true") == 0);
  }

  /**
   * Any Throwable from install(), postInstall() or issueDone() ends in a single fail event with
   * code 56. When install() fails, postInstall() is skipped, so an extracted directory stays on
   * disk.
   */
  public void run() {
    try {
      initializeProgress(0, sourceImage.length());
      install();
      postInstall();
      issueDone();
    }
    catch (Throwable t) {
      t.printStackTrace();
      log.println(this, 2, "Received unexpected problem while installing a patch");
      log.printStackTrace(this, 2,t);
      issueFail(new PatchInstallFailedException(56));
    }
  }

  /**
   * Accepts only a path that exists, otherwise throws code 54 with the path and leaves sourceImage
   * unchanged.
   */
  public void setImage(File anImage) throws PatchInstallFailedException {
    if (anImage.exists()) {
      sourceImage = anImage;
    }
    else {
      throw new PatchInstallFailedException(54, anImage.getPath() + " does not exist");
    }
  }

  public void setImageType(int type) {
    imageType = type;
  }

  /**
   * Acts only while backoutDirectory is still null; an empty or unset property leaves it null
   * without error. An existing path must be a writable directory; a missing one is created with
   * mkdirs(), and any exception from that is rethrown as CannotWriteException.
   */
  public void setBackoutDirectory() throws CannotWriteException {
    if (backoutDirectory == null) {
      String directoryPath = properties.getProperty("patchpro.backout.directory", "");
      if (directoryPath.length() > 0) {
        backoutDirectory = new File(directoryPath);
        if (backoutDirectory.exists()) {
          if (!backoutDirectory.isDirectory()) throw new CannotWriteException("Backout directory is not a directory.");

          if (!backoutDirectory.canWrite()) throw new CannotWriteException("Cannot write backout directory.");
        }
        else {
          try {
            if (!backoutDirectory.mkdirs()) throw new CannotWriteException("Cannot create backout directory.");
          }
          catch (Exception e) {
            throw new CannotWriteException("Cannot create backout directory.");
          }
        }
      }
    }
  }

  public void setPatch(Patch patch) {
    activePatch = patch;
  }

  public void setHost(ReadOnlyHost host) {
    targetHost = host;
  }

  public void setTargetHardware(Enumeration aList) {
    targetHardware = aList;
  }

  public void setRebooter(Rebooter aRebooter) {
    rebooter = aRebooter;
  }

  /**
   * Deletes depth-first so each directory is emptied before its own delete. It keeps going after a
   * failure, returns false if any delete failed, and returns false for null; a null listFiles()
   * result is treated as no children.
   */
  protected boolean purgeFile(File dir) {
    boolean success = true;
    if (dir == null) return false;
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        if (!purgeFile(files[i])) success = false;
      }
    }
    if (!dir.delete()) success = false;
    return success;
  }

  /**
   * Unpacks next to the image into its path plus ".dir", so /dl/P.zip becomes /dl/P.zip.dir. Type
   * 12 uses the jar handler, 11 and 13 use the tar handler with flag true and false respectively,
   * and 19 unpacks nothing and returns the image's parent directory. Handler failures are logged
   * at level 3 and rethrown unchanged.
   */
  protected File extractPatch() throws InvalidTypeException, SignatureValidationException, JarFileHandlerFailedException, TarFileHandlerFailedException {

    File result = null;
    String patchID = activePatch.getPatchID().getPatchID();
    targetDirectory = new File(sourceImage.getPath() + ".dir");
    result = targetDirectory;
    SunOSTarFileHandler tarHandler;
    SunOSJarFileHandler jarHandler;

    switch(imageType) {

      case 12:
        jarHandler = new SunOSJarFileHandler();
        try
        {
          // The handler is given the image's directory, the target directory and the bare file
          // name, not the full image path.
          jarHandler.extract(sourceDirectory.getPath(), targetDirectory.getPath(), sourceImage.getName());
        }
        catch (JarFileHandlerFailedException e)
        {
          log.println(this,3,"extractPatch caught JarFileHandlerFailedException: " + e.toString());
          throw e;
        }
        break;
      case 11:
        tarHandler = new SunOSTarFileHandler();
        try
        {
          tarHandler.extract(sourceDirectory.getPath(), targetDirectory.getPath(), sourceImage.getName(), true);
        }
        catch (TarFileHandlerFailedException e)
        {
          log.println(this,3,"extractPatch caught TarFileHandlerFailedException: " + e.toString());
          throw e;
        }
        break;
      case 13:
        tarHandler = new SunOSTarFileHandler();
        try
        {
          tarHandler.extract(sourceDirectory.getPath(), targetDirectory.getPath(), sourceImage.getName(), false);
        }
        catch (TarFileHandlerFailedException e)
        {
          log.println(this,3,"extractPatch caught TarFileHandlerFailedException: " + e.toString());
          throw e;
        }
        break;
      case 19:
        result = sourceDirectory;
        // Clearing targetDirectory keeps postInstall() from deleting the source directory of an
        // unpacked image.
        targetDirectory = null;
        break;
      default:
        throw new InvalidTypeException("Image type is " + imageType);
      }

      // Logged for type 19 too, even though nothing was unpacked.
      log.println(this, 7, patchID + " has been extracted.");
    return result;
  }

  /**
   * Reports failure by returning false after issuing a fail event, rather than by throwing, so
   * callers must check the result. Each caught exception is rebuilt as a new exception of the same
   * type whose message names the file, and that new exception is what listeners receive. A null
   * utility fails the same way without attempting validation.
   */
  protected boolean validatePatch(String fileName)
  {
    if (validationUtility == null) {
      errorMessage = "Failed to create instance of the utility to validate patches";
      log.println(this, 3, errorMessage);
      issueFail(new Exception("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL"));
        return false;
    }

    try {
      validationUtility.validateJarFile(fileName);
    }
    catch (ManifestFileNotFoundException mfnfe) {
      errorMessage = "Failed to validate the digital signature(s) for:" + fileName + ". " + mfnfe.getMessage();
      log.println(this, 3, errorMessage);
      issueFail(new ManifestFileNotFoundException(errorMessage));
      if (debug) {
        System.out.println();System.out.println(fileName + " cannot be validated.");System.out.print("\n\n");
      }
      return false;
    }
    catch (SignatureCheckFailedException scfe) {
      errorMessage = "Failed to validate the digital signature(s) for:" + fileName + ". " + scfe.getMessage();
      log.println(this, 3, errorMessage);
      issueFail(new SignatureCheckFailedException(errorMessage));
      if (debug) {
        System.out.println();System.out.println(fileName + " cannot be validated.");System.out.print("\n\n");
      }
      return false;
    }
    catch (NotSignedByKnownCertificateException nsbkce) {
      errorMessage = "Failed to validate the digital signature(s) for:" + fileName + ". " + nsbkce.getMessage();
      log.println(this, 3, errorMessage);
      issueFail(new NotSignedByKnownCertificateException(errorMessage));
      if (debug) {
        System.out.println();System.out.println(fileName + " cannot be validated.");System.out.print("\n\n");
      }
      return false;
    }
    catch (SignatureValidationException sve) {
      // Only this generic signature case also writes to System.err, whatever the debug setting.
      System.err.println("* * * * Signature validation error detected: " + sve.getLocalizedMessage());
      errorMessage = "Failed to validate the digital signature(s) for:" + fileName + ". " + sve.getMessage();
      log.println(this, 3, errorMessage);
      issueFail(new SignatureValidationException(errorMessage));
      if (debug) {
        System.out.println();System.out.println(fileName + " cannot be validated.");System.out.print("\n\n");
      }
      return false;
    }

    if (debug) {
      System.out.println();System.out.println(fileName + " has been validated.");
    }

    return true;
  }

  /**
   * For type 19 targetDirectory is null, so nothing is deleted.
   */
  protected void postInstall() {
    if (targetDirectory != null) {
      purgeFile(targetDirectory);
    }
  }
}
