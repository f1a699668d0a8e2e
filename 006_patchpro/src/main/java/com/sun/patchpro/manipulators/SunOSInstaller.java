package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.PatchBundleInstaller;

import java.io.File;

/**
 * Installs a patch with the OS patch-add command (setting patchpro.patchadd.command). When
 * patchpro.patch.install.authenticate is true the image's signatures are checked first, and a patch
 * that fails the check is not installed. The extracted patch is then added with
 * "patchadd -R root dir" for the host root patchpro.host.root; a nonzero exit fails the install
 * with the exit status as its reason code.
 */
public class SunOSInstaller
extends Installer
{

  public SunOSInstaller(Manipulator manipulator, PatchProProperties properties)
    throws InstallFailedException
  {
    super(manipulator, properties);
  }

  public void install() throws Exception {
    if (properties.installAuthenticationRequired()
        && !validatePatch(manipulator.getCurrent())) {
      return; // validatePatch has reported the failure
    }
    String id = activePatch.getPatchID().getPatchID();
    Process p = new ProcessBuilder(properties.getProperty("patchpro.patchadd.command"), "-R",
        properties.getProperty("patchpro.host.root"), new File(extractPatch(), id).getPath())
        .redirectErrorStream(true).start();
    log.println(this, 6, new String(p.getInputStream().readAllBytes()).trim());
    int code = p.waitFor();
    if (code != 0) {
      String reason;
      switch (code) {
        case 2:
          reason = PatchBundleInstaller.PATCHADD_PATCH_ALREADY_APPLIED;
          break;
        case 3:
          reason = PatchBundleInstaller.PATCHADD_NON_ROOT_UID;
          break;
        case 9:
          reason = PatchBundleInstaller.PATCHADD_PKGADD_NOT_FOUND;
          break;
        case 18:
          reason = PatchBundleInstaller.PATCHADD_NOT_ENOUGH_SPACE;
          break;
        default:
          reason = INSTALL_PROCESS_EXIT_WITH_ERROR;
          break;
      }
      issueFail(new PatchInstallFailedException(code, id + ": " + reason));
    }
  }
}
