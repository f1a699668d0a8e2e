package com.sun.patchpro.security;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * This class contains utilities for validating the signature in a bundle.
 *
 */

public final class SignatureValidationUtil {
    /**
     * BUFFER_SIZE
     */
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * NO_X509_CERT_FOUND
     */
    private static final String NO_X509_CERT_FOUND =
                    "The following patch signing certificate(s) cannot be "                     + "found in the keystore - ";
    
    /**
     * NOT_X509_CERT
     */
    private static final String NOT_X509_CERT =
        "The specified certificate is not in X.509 format.";

    /**
     * JARFILE_NOT_READABLE
     */
    private static final String JARFILE_NOT_READABLE =
        "The specific Jar file is not readable.";

    /**
     * MANIFEST_FILE_NOT_FOUND
     */
    private static final String MANIFEST_FILE_NOT_FOUND =
        "The specific Jar file does not contain a manifest file.";

    /**
     * SIGNATURE_CHECK_FAILED
     */
    private static final String SIGNATURE_CHECK_FAILED =
        "The manifest file (.MF) or the signature file (.SF)"
            + " of the specific Jar file is corrupted.";

    /**
     * NOT_SIGNED_BY_KNOWN_CERTIFICATE
     */
    private static final String NOT_SIGNED_BY_KNOWN_CERTIFICATE =
        "The specific Jar file is not signed by a known "
            + "digital certificate.";

    /**
     * Constructs SignatureValidationUtil()
     * 
     * @param ksLocation Location of the keystore.
     * @param alias Alias of the signing certificate.
     * @exception SignatureValidationException Checked exception.
     */
    public SignatureValidationUtil(String ksLocation, String alias)
        throws SignatureValidationException {
        this(ksLocation, new String[] { alias });
    }

    /**
     * Contructs SignatureValidationUtil
     * 
     * @param ksLocation Location of the keystore.
     * @param aliases Aliases of the signing certificates.
     * @exception SignatureValidationException Checked exceptions.
     */
    public SignatureValidationUtil(String ksLocation, String[] aliases)
        throws SignatureValidationException {
        this.properties = PatchProProperties.getInstance();
        this.log = PatchProLog.getInstance();
        this.keystoreLocation = ksLocation;
        int numberOfAliases = aliases.length;
        certificateAliases = new String[numberOfAliases];

        try {
            FileInputStream input = new FileInputStream(ksLocation);
            // default keystore provider for the keystore.
            KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
            keyStore.load(input, null);

            // Check all aliases.
            int count = 0;
            Vector certs = new Vector();
            Vector aliasVector = new Vector();
            String noCertAlias = "";
            for (int i = 0; i < numberOfAliases; i++) {
                String theAlias = aliases[i];
                Certificate cert = keyStore.getCertificate(theAlias);

                if (cert == null && i < numberOfAliases - 1) {
                    if (i == 0) {
                        noCertAlias = theAlias;
                    } else {
                        noCertAlias = noCertAlias + "," + theAlias;
                    }
                    count++;
                } else if (cert == null && i == numberOfAliases - 1) {
                    if (i == 0) {
                        noCertAlias = theAlias;
                    } else {
                        noCertAlias = noCertAlias + "," + theAlias;
                    }
                    if (count == i) { // no certificate found
                        log.println(this, 3,
                                    "SignatureValidationUtil(): "
                                        + NO_X509_CERT_FOUND + noCertAlias);
                        throw new SignatureValidationException(NO_X509_CERT_FOUND
                                                                   + noCertAlias);
                    }
                } else {
                    if (cert instanceof X509Certificate) {
                        knownCertificate = (X509Certificate)cert;
                        certs.add(knownCertificate);
                        aliasVector.add(theAlias);
                        Object[] objectArray = certs.toArray();
                        knownCertificates = new X509Certificate[objectArray.length];
                        for (int j = 0; j < objectArray.length; j++) {
                            knownCertificates[j] = (X509Certificate)objectArray[j];
                        }
                        objectArray = aliasVector.toArray();
                        certificateAliases = new String[objectArray.length];
                        for (int j = 0; j < objectArray.length; j++) {
                            certificateAliases[j] = (String)objectArray[j];
                        }
                    } else {
                        log.println(this, 3,
                                    "SignatureValidationUtil(): "
                                        + NOT_X509_CERT);
                        throw new SignatureValidationException(NOT_X509_CERT);
                    }
                }
            }
        } catch (Exception ex) {
            // print stack trace and wrap the exceptions with
            // SignatureValidationException().
            log.printStackTrace(this, 3, ex);
            throw new SignatureValidationException(ex.toString());
        }
    }

    /**
     * Method to get keystore location.
     * 
     * @return String.
     */
    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    /**
     * Method to get certificate aliases.
     * 
     * @return String array.
     */
    public String[] getCertificateAliases() {
        return certificateAliases;
    }

    /**
     * Method to validate jarfile.
     * 
     * @param aJarFile JAR jarfile.
     * @exception SignatureValidationException Checked exception.
     * @exception ManifestFileNotFoundException No MANIFEST.MF file found.
     * @exception SignatureCheckFailedException Signature check failed.
     * @exception NotSignedByKnownCertificateException The JAR file is not
     *            signed by KnownCertificate exception.
     */
    public void validateJarFile(String aJarFile)
        throws ManifestFileNotFoundException, SignatureCheckFailedException,
        NotSignedByKnownCertificateException, SignatureValidationException {
        
        // Get the file object from the path string.
        File aFile = new File(aJarFile);
        // Check if the file exists and readable.
        if (aFile.exists() && aFile.canRead()) {
            try {
                JarFile jarFile = new JarFile(aJarFile, true);
                
                // Check the manifest file.
                // Throw Manifestfilenotfoundexception if no such
                // manifest file
                // can be found and returned
                if (jarFile.getManifest() == null) {
                    jarFile.close();
                    log.println(this, 3,
                                "SignatureValidationUtil.validateJarFile(): "
                                    + MANIFEST_FILE_NOT_FOUND + ": " + aJarFile);
                    throw new ManifestFileNotFoundException(
                                                            MANIFEST_FILE_NOT_FOUND
                                                                + ": "
                                                                + aJarFile);
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                boolean notChecked = true;
                // Enumeration of jar entries.
                Enumeration entries = jarFile.entries();
                JarEntry entry = null;
                InputStream is = null;
                boolean oneChecked;

                // Checks that every entry in a jar file has the correct
                // checksum if the file is signed (besides the META-INF files).
                while (entries.hasMoreElements()) {
                    oneChecked = true;

                    // Reading an entry fully makes the JarFile verify its
                    // digest; a SecurityException means the signature check
                    // failed. Signature-related files in META-INF are not
                    // checked against the known certificates.

                    entry = (JarEntry)entries.nextElement();

                    // Skip directory entries.
                    if (entry.isDirectory()) {
                        log.println(this, 7,
                                    "Skipping " + entry.getName()
                                        + " because it is a directory.");
                        continue;
                    }

                    try {
                        // Get the input stream for the entry and
                        // read through it.
                        is = jarFile.getInputStream(entry);
                        for (int length = 0; (length = is.read(buffer, 0,
                                                               buffer.length)) != -1;) {
                        }
                    } catch (java.lang.SecurityException ex) {
                        oneChecked = false;

                        if (is != null) {
                            is.close();
                        }
                        if (jarFile != null) {
                            jarFile.close();
                        }
                        log.println(this, 3,
                                    SIGNATURE_CHECK_FAILED + ": "
                                        + aJarFile + ex);
                        throw new SignatureCheckFailedException(
                                SIGNATURE_CHECK_FAILED + ": " + aJarFile);
                    }
                    is.close();
                    if (oneChecked) {
                        if (!excludedSigFileNames.matcher(entry.getName()).matches()) {
                            if (!matchCerts(knownCertificates,
                                            entry.getCertificates())) {
                                jarFile.close();
                                log.println(this,
                                                          3,
                                                          "SignatureValidationUtil.validateJarFile(): "
                                                              + NOT_SIGNED_BY_KNOWN_CERTIFICATE
                                                              + " "
                                                              + entry.getName()
                                                              + " "
                                                              + knownCert.getSubjectDN()
                                                                         .getName());
                                throw new NotSignedByKnownCertificateException(
                                                                      NOT_SIGNED_BY_KNOWN_CERTIFICATE
                                                                          + " "
                                                                          + entry.getName()
                                                                          + " "
                                                                          + knownCert.getSubjectDN()
                                                                                     .getName());
                            }
                        }
                    }
                } // End of while loop.

                jarFile.close();
            } catch (IOException ex) {
                log.printStackTrace(this, 3, ex);
                // wrap the checked exception into SignatureValidationException
                // to be thrown to the caller of this method.
                throw new SignatureValidationException(ex.getMessage());
            }
        } else { // File doesn't exist or not readable.
            log.println(this, 3, JARFILE_NOT_READABLE + ": "
                + aJarFile);
            throw new SignatureValidationException(JARFILE_NOT_READABLE + ": "
                + aJarFile);
        }

    }

    /**
     * Validate zip files.
     * 
     * @param aZipFile Zip file.
     * @exception SignatureValidationException Checked exceptions.
     */
    public void validateZipFile(String aZipFile)
        throws SignatureValidationException {
        File aFile = new File(aZipFile);

        if (!(aFile.exists() && aFile.canRead())) {
            log.println(this, 3, JARFILE_NOT_READABLE + ": "
                + aZipFile);
            throw new SignatureValidationException(JARFILE_NOT_READABLE + ": "
                + aZipFile);
        }
    }

    /**
     * Matches the known signing certificates to the ones associated with a
     * complete archive of the given jar file.
     * 
     * 
     * @param signingCerts array of known signing certificates.
     * @param certificates array of signing certificates of the given jar file.
     * @return boolean match.
     */
    private boolean matchCerts(X509Certificate[] signingCerts,
                               Certificate[] certificates) {
        Principal signerSubject;
        BigInteger signerSerialNumber;

        for (int index = 0; index < signingCerts.length; index++) {
            knownCert = signingCerts[index];
            if (!(knownCert instanceof X509Certificate)) {
                log.println(this, 4,
                    "The known certificate: " + knownCert
                        + "  is not a X.509 certificate.");
                return false; // Must be an X.509 certificate.
            }

            // Gets the distingush name for issuer X500 of this certificate.
            signerSubject = knownCert.getIssuerDN();
            // Gets the serial number associated with this certificate.
            signerSerialNumber = knownCert.getSerialNumber();

            // If both entire issuer and serial number match, the signer is
            // known.
            if (certificates == null || certificates.length == 0) {
                log.println(this, 4,
                            "The signing certificates (signingCerts) is null.");
                return false;
            }

            for (int i = 0; i < certificates.length; i++) {
                if (!(certificates[i] instanceof X509Certificate)) {
                    return false;
                }
                X509Certificate nextCert = (X509Certificate)certificates[i];

                Principal sigSubject = nextCert.getIssuerDN();
                BigInteger sigNumber = nextCert.getSerialNumber();

                if (signerSubject.getName().compareTo(sigSubject.getName()) == 0
                    && signerSerialNumber.compareTo(sigNumber) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Verifies the validity of a signature verification certificate and returns
     * a valid one good for validation option. if <code>aValidator</code> is
     * null then a new <code>SignatureValidationUtil</code> will be created.
     * 
     * @param props a <code>PatchProProperties</code> object. Used to extract
     *        keystore information
     * @param aValidator An existing validation utility, or null
     * @return A <code>SignatureValidationUtil</code> either valid or newly
     *         instantiated.
     * @exception NoKeystorePresentException Checked exception.
     * @exception NoSigningCertException Checked exception.
     */
    public static SignatureValidationUtil getValidationUtility(PatchProProperties props,
                                   SignatureValidationUtil aValidator)
        throws NoKeystorePresentException, NoSigningCertException {
        String s = null;
        SignatureValidationUtil rc;

        if (aValidator != null) { // Do not create a new one if not null.
            rc = aValidator;
        } else {
            if (props.keystoreIsPresent()) {
                String ksLocation = props.getProperty("patchpro.security.kslocation");
                String aliases = props.getProperty("patchpro.security.patch.signingcert.alias",
                                                   "patchsigning");
                StringTokenizer tokenizer = new StringTokenizer(aliases, ":");
                String aliase = null;
                
                // The number of aliases.
                int numAliases = tokenizer.countTokens();
                String[] array = null;
                // Need to remove duplicate.
                java.util.Vector aliasVector = new java.util.Vector();
                while (tokenizer.hasMoreTokens()) {
                    aliase = tokenizer.nextToken();
                    if (!aliasVector.contains(aliase)) {
                        aliasVector.add(aliase);
                    }
                }
                Object[] duplicateAliases = aliasVector.toArray();
                array = new String[duplicateAliases.length];
                for (int i = 0; i < duplicateAliases.length; i++) {
                    array[i] = (String)duplicateAliases[i];
                }

                try {
                    rc = new SignatureValidationUtil(ksLocation, array);
                } catch (SignatureValidationException ex) {
                    PatchProLog.getInstance().printStackTrace(ex,
                                                              3,
                                                              ex);
                    throw new NoSigningCertException(
                                                     "PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL",
                                                     aliases + ex.getMessage());
                }
            } else {
                PatchProLog.getInstance().println(s, 3,
                                                  "SignatureValidationUtil.getValidationUtility(): "
                                                      + "NoKeystorePresentException will be thrown "
                                                      + "PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED");
                throw new NoKeystorePresentException(
                                                     "PatchBundleInstaller.KEYSTORE_LOCATION_NOT_DEFINED");
            }
        }

        return rc;
    }

    // ---- Fields ----//
    /**
     * List of the names of signature-related files (patterns in fact).
     */
    private Pattern excludedSigFileNames =
        Pattern.compile("META-INF/(([Ss][Ii][Gg]\\-.*)" + "|([Mm][Aa][Nn][Ii][Ff][Ee][Ss][Tt]\\.[Mm][Ff])"
                            + "|(.*\\.[Ss][Ff])" + "|(.*\\.[Dd][Ss][Aa])" + "|(.*\\.[Rr][Ss][Aa]))");

    /**
     * The log of PatchSecurity.
     */
    private PatchProLog log;

    /**
     * The internal property object for PatchPro.
     */
    private PatchProProperties properties;

    /**
     * knownCertificate - the known certificates for signing.
     */
    private X509Certificate knownCertificate;

    /**
     * knownCertificates - the known certificates for testing multiple signers
     * for a jar file.
     */
    private X509Certificate[] knownCertificates;

    /**
     * Location of keystore.
     */
    private String keystoreLocation = null;

    /**
     * certificateAlias - the alias for the known certificate.
     */
    private String certificateAlias = null;
    private String[] certificateAliases;

    private X509Certificate knownCert;
}
