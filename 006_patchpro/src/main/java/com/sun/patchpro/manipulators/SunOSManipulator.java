package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.util.Enumeration;

/**
 * Manipulator of a patch image that the OS patch-add command installs (SunOSInstaller). The
 * strategy follows the install policy of the mode: install (1) a patch all of whose properties it
 * allows, sequester (3) every patch when it allows no install, else install only with care (4).
 */
public class SunOSManipulator
extends Manipulator
{

  /**
   * The image of the patch is looked for in sourceDirectory.
   */
  public SunOSManipulator(Patch patch, File sourceDirectory, Host host, Enumeration hardware,
                          SignatureValidationUtil validationUtility) throws NoSuchImageException {
    setPatch(patch);
    constructCurrent(sourceDirectory);
    setHost(host);
    setTargetHardware(hardware);
    setValidationUtility(validationUtility);
  }

  public int getStrategy(boolean interactive) {
    if (!properties.installIsAllowed(interactive)) {
      return 3;
    }
    PatchProperties p = activePatch.getPatchInfo().getProperties();
    boolean allowed = !p.isDiscontinued() && !p.isNonstandard() && !p.isObsolete()
        && (!p.isPointpatch() || properties.mayPointpatch(interactive))
        && (!p.isInteractive() || properties.mayInteractive(interactive))
        && (!p.isSingleuser() || properties.maySingleuser(interactive))
        && (!p.isRebootimmediate() || properties.mayRebootimmediate(interactive))
        && (!p.isReconfigimmediate() || properties.mayReconfigimmediate(interactive))
        && (!p.isRebootafter() || properties.mayRebootafter(interactive))
        && (!p.isReconfigafter() || properties.mayReconfigafter(interactive));
    return allowed ? 1 : 4;
  }

  public Installable getInstaller() throws InstallFailedException {
    return new SunOSInstaller(this, properties);
  }
}
