/*
 * Tracks one patch image on disk and the files it has been copied to. constructCurrent() finds the
 * image in the download directory by trying the patch ID with each entry of suffixArray, then a
 * bare directory, and records a numeric image type. setCurrent(), move(), copy() and delete() keep
 * currentImage as the working file and imageCopies as the earlier paths, so delete() can fall back
 * to an older copy. Asking for an installer, verifier or remover, or calling defer(), throws.
 * Installer reads its image, type, patch, hardware and validation utility from here.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
  Basic manipulator of a patch image: it locates, copies, moves,
  sequesters and deletes the image, but cannot install, verify,
  remove or defer a patch.
 */
public class Manipulator
implements Manipulable
{

  private static final String NO_PATCH_FOUND = "Could not find patch in source directory.";

  /* Manipulable interface fields */
  protected PatchProProperties properties;
  protected PatchProLog log;

  /* Local fields */
  private SignatureValidationUtil validationUtility = null;
  protected File backoutDirectory = null;
  protected Patch activePatch = null;
  protected Host targetHost = null;
  protected Enumeration targetHardware = null;

  /**
   * Stays 19, the directory type, until constructCurrent() finds an image.
   */
  protected int imageType = 19;
  /**
   * Buffer size in bytes used by copy() for each read.
   */
  private static int COPYSIZE = 1024;

  /**
    The current image, tracked by setCurrent(), move() and delete().
   */
  protected File currentImage = null;


  /**
   * Earlier current images, oldest first; setCurrent() keeps currentImage out of this list.
   */
  private Vector imageCopies = new Vector();

  protected String manipulatorPrefix = new String("");

  /**
    <i>msgcat</i> contains the localized messages.
   */
  protected LocalizedMessages msgcat;

  /**
    <i>debug</i> is true if debugging is enabled; the property patchpro.debug must be true.
   */
  protected boolean debug;

  public Manipulator() {
    log = PatchProLog.getInstance();
    properties = PatchProProperties.getInstance();
    msgcat = new LocalizedMessages(properties.getLocale());
    // Only the exact string "true" enables debugging.
    debug = (properties.getProperty("patchpro.debug", "false").compareTo("true") == 0);
  }

  /**
   * setPatch() must come before constructCurrent(), which needs the patch ID. constructCurrent()
   * runs before setHost() replaces properties, so the download directory comes from the global
   * properties rather than the host-specific ones.
   */
  public Manipulator(Patch p, Host host, Enumeration hardware, SignatureValidationUtil validationUtility) throws NoSuchImageException {
    this();
    setPatch(p);
    constructCurrent();
    setHost(host);
    setTargetHardware(hardware);
    this.validationUtility = validationUtility;
  }

  private void setImageType(int type) {
    imageType = type;
  }

  public void setPatch(Patch aPatch) {
    activePatch = aPatch;
  }

  public void setHost(Host host) {
    // Derives the host view from the current properties, so a second call starts from an already
    // host-specific set.
    properties = properties.getHostSpecificProperties(host);
    targetHost = host;
  }

  public void setTargetHardware(Enumeration aList) {
    targetHardware = aList;
  }

  public void setValidationUtility(SignatureValidationUtil svu) {
      validationUtility = svu;
  }

  public void setCurrent(String path) throws NoSuchImageException {
    setCurrent(new File(path));
  }

  /**
   * The previous image is appended to the copies and the new file is removed from them. With
   * current A, setCurrent(B) gives current B and copies [A]; setCurrent(A) then gives current A
   * and copies [B]. A missing file throws and changes nothing.
   */
  public void setCurrent(File file) throws NoSuchImageException {
    if (file.exists()) {

      if (currentImage != null)
        imageCopies.add(currentImage);
      currentImage = file;
      imageCopies.remove(file);
    }
    else {
      throw new NoSuchImageException("Image does not exist.");
    }
  }

  public int getImageType() {
    return imageType;
  }
  public File getImage() {
    return currentImage;
  }
  public String getCurrent() throws NoSuchImageException {
    if (currentImage != null)
      return currentImage.getPath();
    else
      throw new NoSuchImageException("No current image.");
  }

  public Patch getPatch() {
    return activePatch;
  }

  public Host getHost() {
    return targetHost;
  }

  public Enumeration getTargetHardware() {
    return targetHardware;
  }

  public SignatureValidationUtil getValidationUtility() {
      return validationUtility;
  }

  /**
   * Returns 3 whatever forced is.
   */
  public int getStrategy(boolean forced) {
    return 3;
  }

  public Installable getInstaller() throws InstallFailedException {
    throw new InstallFailedException("Basic Manipulator can't install.");
  }

  public Verifiable getVerifier() throws VerifyFailedException {
    throw new VerifyFailedException("Basic Manipulator can't verify.");
  }
  public Removable getRemover() throws RemoveFailedException {
    throw new RemoveFailedException("Basic Manipulator can't remove.");
  }

  public void constructCurrent() throws NoSuchImageException {
    // Defaults to the working directory "." when unset; only an explicitly empty value throws.
    String directoryPath = properties.getProperty("patchpro.download.directory", ".");
    if (directoryPath.length() == 0) throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
    constructCurrent(new File(directoryPath));
  }

  /**
   * The first suffix whose file exists wins. Then .jar maps to 10, .tar.Z to 11, .zip to 12 and
   * .tar to 13, while any other matching suffix keeps 12. If no suffixed file exists, a directory
   * named exactly by the patch ID gives type 19; anything else is logged at level 4 and throws.
   */
  public void constructCurrent(File startingDirectory) throws NoSuchImageException {
    File file = new File("");
    int newimageType = 12;
    int i;

    if(activePatch == null)throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
    for (i=0;i<suffixArray.length;i++)
    {
      file = new File(startingDirectory, activePatch.getPatchID().getPatchID() + suffixArray[i]);
      if (file.exists()) break;
    }
    if (file.exists()) {
      // set appropriate image type.
      if (suffixArray[i].equals(".jar")) newimageType = 10;
      if (suffixArray[i].equals(".tar.Z")) newimageType = 11;
      if (suffixArray[i].equals(".zip")) newimageType = 12;
      if (suffixArray[i].equals(".tar")) newimageType = 13;
    }
    else {
      file = new File(startingDirectory, activePatch.getPatchID().getPatchID());
      if (file.exists() && (file.isDirectory())) {
        newimageType = 19;
      }
      else {
        log.println(this, 4, NO_PATCH_FOUND + " " + activePatch.getPatchID().getPatchID());
        throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
      }
    }

    // setCurrent() runs first, so when it throws the image type is left unchanged.
    setCurrent(file);
    setImageType(newimageType);
  }

  /**
    Moves the current image to the sequester directory named by the
    property patchpro.patch.sequester.directory
    (default /var/spool/pkg/patchproSequester), and announces this on System.out.
   */
  public void sequester() throws IOException {
    String sequesterPath = null;
    if (sequesterPath == null) {
      sequesterPath = properties.getProperty("patchpro.patch.sequester.directory", "/var/spool/pkg/patchproSequester");
    }

    File sequesterFile = new File(sequesterPath);
    System.out.println(msgcat.getMessage("PatchBundleInstaller.sequestering", "Sequestering") + " " + currentImage.getPath());
    // The image keeps its file name inside the sequester directory. That directory is not created
    // here, so if it is missing the copy fails with an IOException.
    move(new File(sequesterFile, currentImage.getName()));
  }

  public void defer() throws CannotDeferException {
    throw new CannotDeferException("Basic Manipulator can't defer.");
  }

  /**
    Copies the current image to dest, makes dest current and deletes the old file.
   */
  public void move(File dest) throws IOException {
    // dest must exist before setCurrent() will accept it, so the copy comes first. setCurrent()
    // puts the old file into the copies, so it is removed again after being deleted. With current
    // A and no copies, move(B) leaves current B and no copies. The result of the old file's delete
    // is ignored.
    if (currentImage != null) {
      if (currentImage.isFile()) {
        File oldFile = currentImage;
        copy(dest);
        setCurrent(dest);
        new File(oldFile.getPath()).delete();
        imageCopies.remove(oldFile);
      }
      else {
        throw new IOException("Manipulator.move(): Cannot move non-file.");
      }
    }
    else {
      throw new IOException("Manipulator.move(): No current image.");
    }
  }

  /**
    Copies the current image to dest; an existing dest is accepted only
    if it looks identical to the current image.
   */
  public void copy(File dest) throws IOException {

    // Copies in chunks of up to COPYSIZE bytes, writing exactly the count each read returns, until
    // available() reports nothing left. The nested finally closes the input even when closing the
    // output throws. An existing dest that areIdentical() accepts is left as is and nothing is
    // copied.
    byte[] buffer = new byte[COPYSIZE];
    if (currentImage != null) {
      if (!dest.exists()) {
        if (currentImage.isFile()) {
          BufferedInputStream bis = new BufferedInputStream(new FileInputStream(currentImage));

          BufferedOutputStream bos = null;
          try {
            bos = new BufferedOutputStream(new FileOutputStream(dest));

            while (bis.available() > 0) {
              bos.write(buffer, 0, bis.read(buffer, 0, COPYSIZE));
            }
          }
          finally {
            try {
              if (bos != null) bos.close();
              bos = null;
            }
            finally {
              bis.close();bis = null;
            }
          }
        }
        else {
          throw new IOException("Manipulator.copy(): Cannot copy non-file.");
        }
      }
      else if (!areIdentical(dest, currentImage)) {
        throw new IOException("Manipulator.copy(): Cannot overwrite file.");
      }
    }
    else {
      throw new IOException("Manipulator.copy(): No current image.");
    }
  }

  /**
    Deletes the current image; the oldest remaining copy, if any, becomes current.
   */
  public void delete() throws IOException {
    // The oldest copy is promoted. With current C and copies [A, B], C is deleted, A becomes
    // current and the copies become [B]. When there are no copies, currentImage becomes null. The
    // delete result is ignored.
    File newImage = null;

    if (currentImage != null) {
      if (currentImage.isFile()) {
        if (!imageCopies.isEmpty()) {
          newImage = (File) imageCopies.firstElement();
          imageCopies.remove(newImage);
        }
        currentImage.delete();
        currentImage = newImage;
      }
      else {
        throw new IOException("Manipulator.delete(): Cannot delete non-file.");
      }
    }
    else {
      throw new IOException("Manipulator.delete(): No current image.");
    }
  }

  /**
    Deletes the current image and all its copies.
   */
  public void deleteAll() throws IOException {

    // Each pass deletes the current image and promotes the next copy, and the final delete()
    // removes the last one. It does nothing when there is no current image, and it throws if a
    // directory becomes current along the way.
    if (currentImage != null) {
      while (!imageCopies.isEmpty()) delete();
      delete();
    }
  }

  /**
    Loose comparison: files of equal length, or directories with the same number of entries.
   */
  private boolean areIdentical(File a, File b) {
    boolean result = false;

    if (a.isFile() && b.isFile()) {
      if (a.length() == b.length()) result = true;
    }
    else if (a.isDirectory() && b.isDirectory()) {
      if (a.list().length == b.list().length) result = true;
    }
    return result;
  }

}
