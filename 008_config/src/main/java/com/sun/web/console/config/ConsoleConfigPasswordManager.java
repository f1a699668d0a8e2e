/*
 * Keeps named secret strings in a JCEKS keystore file, each stored as an AES SecretKeySpec built
 * from the value's UTF-8 bytes. The instance methods use one fixed class constant as both the
 * store password and the entry password. A manager is bound to one path. load or create must run
 * first: until then, the alias and value methods throw pass_err_02, and save and commit do
 * nothing. setValue and removeValue change only memory. save writes the store to a temporary file
 * beside the target, and commit swaps that file into place through a backup. File steps run under
 * a static lock shared by all instances. A static helper re-keys a JKS store with the same
 * save-and-commit steps.
 */
package com.sun.web.console.config;

import com.sun.management.services.common.CCServiceLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class ConsoleConfigPasswordManager {

  public static final String ADMIN_NAME_ALIAS          = "admin_name";
  public static final String ADMIN_PSWD_ALIAS          = "admin_pswd";
  public static final String KEYSTORE_PSWD_ALIAS       = "keystore_pswd";
  public static final String TRUSTSTORE_PSWD_ALIAS     = "truststore_pswd";
  /**
   * Used by the instance methods for every store load and save and for every entry read and write.
   */
  private static final String MASTER_PASSWORD          = "CHANGE_ME_MASTER_PASSWORD"; 
  private static final String PASSWORD_KEYSTORE_TYPE   = "JCEKS"; 
  private static final String REGULAR_KEYSTORE_TYPE    = "JKS";
  /**
   * These fixed names are resolved in the keystore's directory, so all stores in one directory
   * share the same temporary and backup files.
   */
  private static final String TEMPFILE                 = ".pswd.tmp";
  private static final String BACKFILE                 = ".pswd.bkp";

  /**
   * Static, so it serialises keystore file work across all instances in this JVM.
   */
  private static Object keyStoreLock = new Object();
  private static final String FS = File.separator;

  private String pksPath = null;
  private KeyStore keyStore = null;
  /**
   * bLoaded is set by load or create; bPending is set once save has written the temporary file and
   * is cleared by commit.
   */
  private boolean bLoaded = false;
  private boolean bPending = false;
  private char[]  passwordChars = null;


  /**
   * Constructor
   */
  public ConsoleConfigPasswordManager(String pksPath) {
    this.pksPath = pksPath;
  }

  /**
   * Loads the specified password keystore from disk
   */
  public void load()
    throws ConsoleConfigException {

    // Repeat calls return at once, so a second load does not discard unsaved in-memory changes.
    if (bLoaded) 
      return;
    if (this.pksPath == null) 
      throw new ConsoleConfigException("pass_err_01");
    File file = new File(this.pksPath);
    // A missing file yields an empty in-memory store, and nothing is written to disk until save.
    synchronized(keyStoreLock) {
      // If file exists open it, otherwise create it
      if (file.exists())
        this.keyStore = loadStore(this.pksPath, PASSWORD_KEYSTORE_TYPE, MASTER_PASSWORD);
      else
        this.keyStore = newStore(PASSWORD_KEYSTORE_TYPE, MASTER_PASSWORD);
      this.bLoaded = true;
    }
  }

  /**
   * Saves opened keystore to disk
   */
  public void save(boolean doCommit)
    throws ConsoleConfigException {
    if (!this.bLoaded) 
      return;
    synchronized(keyStoreLock) {
      // Only the temporary file is written; the real keystore file stays unchanged until
      // commitStore renames it into place.
      saveStore(this.keyStore, this.pksPath, MASTER_PASSWORD);
      this.bPending = true;
    }
    if (doCommit)
      commit();
  }

  /**
   * Commits changes to the disk
   */
  public void commit()
    throws ConsoleConfigException {
    if (!this.bLoaded) 
      return;
    // Without a prior save there is no temporary file to move, so commit does nothing.
    if (this.bPending) {
      synchronized(keyStoreLock) {
        commitStore(this.pksPath);
        this.bPending = false;
      }
    }
  }

  /**
   * Creates a new in-memory empty keystore
   */
  public void create()
    throws ConsoleConfigException {
    if (this.bLoaded) 
      return;
    // The following save(false) writes only the temporary file; the store path is replaced by the
    // empty store only when commit runs.
    synchronized(keyStoreLock) {
      this.keyStore = newStore(PASSWORD_KEYSTORE_TYPE, MASTER_PASSWORD);
      this.bLoaded = true;
    }
    // Save the new keystore
    save(false);
  }

  /**
   * Returns all alias names in the keystore
   */
  public String[] getAliasNames()
    throws ConsoleConfigException {
    String[] names = null;
    if (!this.bLoaded) 
      throw new ConsoleConfigException("pass_err_02");
    try {
      // The array is sized from size() and filled in the order the aliases enumeration gives.
      int count = keyStore.size();
      names = new String[count];
      if (count > 0) {
        Enumeration e = keyStore.aliases();
        int i = 0;
        while (e.hasMoreElements()) {
          names[i++] = (String) e.nextElement();
        }
      }
    } catch (Exception e) {
      throw new ConsoleConfigException("pass_err_02", e.getLocalizedMessage());
    }
    return names;
  }

  /**
   * Returns secret value associated with alias
   */ 
  public String getValue(String alias)
    throws ConsoleConfigException {
    String value = null;
    if (!this.bLoaded) 
      throw new ConsoleConfigException("pass_err_02");
    try {
      // Entries are read with the same password they were written with; an absent alias gives a
      // null key and so a null result instead of an exception.
      Key k = keyStore.getKey(alias, fixPassword(MASTER_PASSWORD));
      if (k != null) 
        value = new String(k.getEncoded(), "UTF-8"); 
    } catch (Exception e) {
      e.printStackTrace();
      throw new ConsoleConfigException("pass_err_04", alias,  e.getLocalizedMessage());
    }
    return value;
  }

  /**
   * Sets secret value to be associated with alias
   */ 
  public void setValue(String alias, String value)
    throws ConsoleConfigException {
    if (!this.bLoaded) 
      throw new ConsoleConfigException("pass_err_02");
    try {
      // Nothing is encrypted with AES here: the UTF-8 bytes become the key material of a
      // secret-key entry, which is why the store type is JCEKS, since JKS holds no secret keys.
      byte[] bytes = value.getBytes("UTF-8");
      SecretKeySpec secret = new SecretKeySpec(bytes, "AES");
      keyStore.setKeyEntry(alias, secret, fixPassword(MASTER_PASSWORD), null);
    } catch (Exception e) {
      e.printStackTrace();
      throw new ConsoleConfigException("pass_err_05", alias, e.getLocalizedMessage());
    }
  }

  /**
   * Removes alias from keystore
   */ 
  public void removeValue(String alias)
    throws ConsoleConfigException {
    if (!this.bLoaded) 
      throw new ConsoleConfigException("pass_err_02");
    try {
      keyStore.deleteEntry(alias);
    } catch (Exception e) {
      throw new ConsoleConfigException("pass_err_06",
        alias, e.getLocalizedMessage());
    }
  }

  /**
   * Create a temporary file containing passwords.
   * Returns the temporary file path.
   */
  public String createTempPasswordFile(String directory, Map map)
    throws ConsoleConfigException {
    // Each entry becomes a key=value line; keys and values are cast to String outside the try, so
    // a ClassCastException is not wrapped.
    String[] lines = new String[map.size()];
    int idx = 0;
    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      String value = (String) map.get(key);
      lines[idx ++] = key + "=" + value;
    }
    String temppath = null;
    try {
        // createTempFile picks a unique name starting with .pswd- in the given directory, and the
        // file goes through makeFilePrivate for the current user.name before any line is written;
        // the caller removes it with removeTempPasswordFile.
        File file = File.createTempFile(".pswd-", null, new File(directory));
        temppath = file.getAbsolutePath();
        CCServiceLibrary.makeFilePrivate(temppath, System.getProperty("user.name"), false);
        ConsoleConfigUtil.writeFile(temppath, lines);
    } catch (Exception e) {
      throw new ConsoleConfigException("pass_err_07", e.getMessage());
    }
    return temppath;
  }

  /**
   * Removes a temporary file created with createTempPasswordFile
   */
  public void removeTempPasswordFile(String path) {
    File file = new File(path);
    if (file.exists()) {
      try {
        file.delete();
      } catch (Exception e) {}
    }
  }

  /**
   * Changes keystore password
   */
  public static void resetStorePassword(String pksPath, String oldPasswd, String newPasswd)
    throws ConsoleConfigException {
    // Works on a JKS store, not the password store above. Certificate entries are copied as they
    // are. Key entries are recovered with the old password and protected with the new one, so they
    // must share the store password. Entries of other kinds are printed to stdout and are not
    // copied.
    char[] oldPwd = fixPassword(oldPasswd);
    char[] newPwd = fixPassword(newPasswd);
    KeyStore sourceStore = loadStore(pksPath, REGULAR_KEYSTORE_TYPE, oldPasswd);
    KeyStore destStore = newStore(REGULAR_KEYSTORE_TYPE, newPasswd);
    try {
      Enumeration e = sourceStore.aliases();
      while (e.hasMoreElements()) {
        String alias = (String) e.nextElement();
        if (sourceStore.isCertificateEntry(alias)) {
          destStore.setCertificateEntry(alias, 
            sourceStore.getCertificate(alias));
        } else if (sourceStore.isKeyEntry(alias)) {
          destStore.setKeyEntry(alias, 
          sourceStore.getKey(alias, oldPwd), newPwd,     
          sourceStore.getCertificateChain(alias));
        } else {
          System.out.println("Unknown keystore entry type: " + alias);
        }
      }
      // The new store is saved and committed at once; if copying fails earlier, the original file
      // is left in place.
      saveStore(destStore, pksPath, newPasswd);
      commitStore(pksPath);
    } catch (Exception e) {
      throw new ConsoleConfigException("pass_err_08", 
        pksPath, e.getLocalizedMessage());
    }
  }

  //
  // Private methods
  //

  private static char[] fixPassword(String password) {
    // Copies the string into the char array that the KeyStore methods take; a null password raises
    // NullPointerException.
    char[] pwd = new char[password.length()];
    password.getChars(0, password.length(), pwd, 0);
    return pwd;
  }

  /**
   * Loads the specified password keystore from disk
   */
  private static KeyStore loadStore(String pksPath, String type, String password)
    throws ConsoleConfigException {
    KeyStore keystore = null;
    FileInputStream fis = null;
    ConsoleConfigException cce = null;
    // Any failure here, such as a missing file, a wrong password or a wrong type, becomes
    // pass_err_09, and the stream is closed before that exception is rethrown.
    try {
      keystore = KeyStore.getInstance(type);
      fis = new FileInputStream(pksPath);
      keystore.load(fis, fixPassword(password));
    } catch (Exception e) {
      cce = new ConsoleConfigException("pass_err_09", pksPath, e.getLocalizedMessage());
    }
    if (fis != null) {
      try { fis.close(); } catch (Exception e) {}
    }
    if (cce != null)
      throw cce;
    return keystore;
  }

  /**
   * Creates a new empty keystore in memory
   */
  private static KeyStore newStore(String type, String password)
    throws ConsoleConfigException {
    KeyStore keystore = null;
    ConsoleConfigException cce = null;
    try {
      keystore = KeyStore.getInstance(type);
      // Loading from a null stream initialises an empty keystore.
      keystore.load(null, fixPassword(password));
    } catch (Exception e) {
      cce = new ConsoleConfigException("pass_err_10", e.getLocalizedMessage());
    }
    if (cce != null)
      throw cce;
    return keystore;
  }

  /**
   * Saves a keystore to a temporary file next to the destination
   */
  private static void saveStore(KeyStore keystore, String dstFile, String password) 
    throws ConsoleConfigException {
    String dstdir = "";
    // The directory part runs up to and includes the last separator, so /a/b/store gives
    // /a/b/.pswd.tmp; a bare file name puts the temporary file in the working directory.
    int idx = dstFile.lastIndexOf(FS);
    if (idx >= 0)
      dstdir = dstFile.substring(0, idx) + FS;
    File tempFile = new File(dstdir + TEMPFILE);
    FileOutputStream fos = null;
    ConsoleConfigException cce = null;
    try {
        // Any stale temporary file is removed first, so only this save's output can be committed.
        if (tempFile.exists())
          tempFile.delete();
        fos = new FileOutputStream(tempFile);
        keystore.store(fos, fixPassword(password));
        // close the stream
        fos.close();
        // Clearing fos after a successful close keeps the cleanup below from closing it a second
        // time.
        fos = null;
    } catch (Exception e) {
      cce = 
        new ConsoleConfigException("pass_err_11", 
          dstFile, e.getLocalizedMessage());
    }
    if (fos != null) {
      try { fos.close(); } catch (Exception e) {}
    }
    if (cce != null)
      throw cce;
  }

  /**
   * Replaces the keystore file with the saved temporary file
   */
  private static void commitStore(String dstFile) 
    throws ConsoleConfigException {
    ConsoleConfigException cce = null;
    String dstdir = "";
    int idx = dstFile.lastIndexOf(FS);
    if (idx >= 0)
      dstdir = dstFile.substring(0, idx) + FS;
    File backupFile = new File(dstdir + BACKFILE);
    File tempFile = new File(dstdir + TEMPFILE);
    File storeFile = new File(dstFile);
    try {
      // The old backup is removed, the store is renamed to the backup, and then the temporary file
      // is renamed onto the store path. If that last rename fails, the backup is renamed back.
      // With no temporary file, nothing is renamed and no error is raised.
      if (tempFile.exists()) {
        if (storeFile.exists()) {
          if (backupFile.exists()) {
            backupFile.delete();
          }
          if (!storeFile.renameTo(backupFile))
            throw new Exception("rename failed");
        }
        if (!tempFile.renameTo(storeFile)) {
          backupFile.renameTo(storeFile);
          throw new Exception("rename failed");
        }
      }
    } catch (Exception e) {
      cce = new ConsoleConfigException("Error renaming keystore");
    }
    // The backup is deleted once the store file exists again, whether after a swap or a restore;
    // if the restore also failed, the backup stays as the only copy.
    if (backupFile.exists() && storeFile.exists()) {
      try {
        backupFile.delete();
      } catch (Exception e) {}
    }
    if (cce != null) 
      throw cce;
  }
}
