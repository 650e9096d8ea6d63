/*
 * Validates an X.509 chain against a fixed set of trusted certificates, which are indexed by
 * subject name when the validator is built. validate first calls buildPath. That either cuts the
 * presented chain at the first certificate found in the trusted set, or appends one trusted issuer
 * of the last certificate that is valid at the validation date and whose key verifies it. validate
 * then walks the path from just below the root down to the leaf. It checks the untrusted list,
 * algorithm constraints, validity dates, issuer names and signatures. It also runs
 * checkIntermediateCert on each certificate between leaf and root to track the remaining path
 * length. Messages and debug options are read from the strings table by index.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

@SuppressWarnings("nls")
public final class PkixChainValidator extends ChainBuilder {

    /**
     * Extension OIDs that each check removes from a certificate's critical-extension set once it
     * has handled them.
     */
    static final String basicConstraintsOid;

    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String certPolicyOid;

    /**
     * Key used to fetch the Netscape cert-type extension directly from an X509CertImpl.
     */
    static final ObjectIdentifier netscapeCertTypeId;

    /**
     * Option names passed to hasNetscapeUsage, chosen by variant in checkNetscapeCertType.
     */
    private static final String sslServerCertType;
    private static final String smimeCertType;

    private static final Debug debug;

    /**
     * Trusted certificates grouped by subject name. It is filled once in the constructor and read
     * by findTrustedCert and buildPath, so lookups by subject or issuer avoid a scan of the whole
     * set.
     */
    private Map<X500Principal, List<X509Certificate>> certsBySubject;
    /**
     * Kept as given and returned unchanged by getTrustedCertificates.
     */
    private Collection<X509Certificate> trustedCerts;

    // Messages, debug options and validator variants, stored masked
    private static final String[] strings;

    static {
        basicConstraintsOid = decode("");
        extendedKeyUsageOid = decode("");
        sslServerCertType = decode("");
        netscapeCertTypeOid = decode("");
        smimeCertType = decode("");
        keyUsageOid = decode("");
        certPolicyOid = decode("");
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode("")
        };
        // Netscape cert-type id is taken from the extension class rather than decoded, and debug
        // is created last.
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(decode(""));
    }

    /**
     * Several trusted certificates can share a subject. Each subject therefore maps to a list,
     * starting at capacity 2, in the iteration order of trustedCerts. Duplicates are kept.
     */
    PkixChainValidator(String variant, Collection<X509Certificate> trustedCerts) {
        super(strings[8], variant);
        this.trustedCerts = trustedCerts;
        this.certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();

        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> subjectCerts = certsBySubject.get(subject);
            if (subjectCerts == null) {
                subjectCerts = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, subjectCerts);
            }
            subjectCerts.add(cert);
        }
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    @Override
    public X509Certificate[] validate(X509Certificate[] chain,
            Collection<X509Certificate> additionalCerts,
            AlgorithmConstraints userConstraints, Object parameter)
            throws CertificateException {

        // Rejected here because buildPath reads chain[chain.length - 1].
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[12]);
        }

        // Inherited setting; when it is null, every date check in this call uses the time of the
        // call.
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }

        // Build the path from leaf to root
        X509Certificate[] path = buildPath(chain, validationDate);

        // Ensure the root can be trusted
        X509Certificate root = path[path.length - 1];
        // Checked separately because the loop below starts at path.length - 2 and checks only
        // children.
        if (UntrustedCertificates.isUntrusted(root)) {
            throw new CertValidationException(strings[13]
                        + root.getSubjectX500Principal(),
                    CertValidationException.UNTRUSTED_CERTIFICATE, root);
        }

        // Validate the certificate chain
        TrustAnchor anchor = new TrustAnchor(root, null);
        // The variant's default checker always runs. The user constraints, when given, are checked
        // as well, and a certificate must pass both.
        AlgorithmChecker algorithmChecker = new AlgorithmChecker(anchor, variant);
        AlgorithmChecker userAlgorithmChecker = null;
        if (userConstraints != null) {
            userAlgorithmChecker = new AlgorithmChecker(anchor, userConstraints, null, variant);
        }
        // Starts at the number of certificates below the root. For [leaf, intermediate, root] it
        // starts at 2. At i = 1 the intermediate is not self-issued, so checkBasicConstraints
        // lowers it to 1, then caps it at the intermediate's own path length. At i = 0 the leaf
        // gets no CA checks.
        int maxPathLen = path.length - 1;
        // Walks from the root side toward the leaf, so each CA's limit constrains the certificates
        // below it.
        for (int i = path.length - 2;  i >= 0;  --i) {
            X509Certificate parent = path[i + 1];
            X509Certificate child = path[i];

            if (UntrustedCertificates.isUntrusted(child)) {
                throw new CertValidationException(strings[13]
                        + child.getSubjectX500Principal(),
                        CertValidationException.UNTRUSTED_CERTIFICATE, child);
            }

            // Ensure the certificate meets the algorithm constraints
            try {
                algorithmChecker.check(child, Collections.<String>emptySet());
                if (userAlgorithmChecker != null) {
                    userAlgorithmChecker.check(child, Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException e) {
                throw new CertValidationException(CertValidationException.PATH_VALIDATION_FAILED, child, e);
            }

            // Skipped for the same two variants that checkNetscapeCertType sends to the S/MIME
            // cert-type check.
            try {
                // Ensure the certificate is valid at the validation date, except for two variants
                if (!variant.equals(strings[14])
                        && !variant.equals(strings[11])) {
                    child.checkValidity(validationDate);
                }
            } catch (CertificateExpiredException e) {
                throw new CertValidationException(CertValidationException.CERTIFICATE_EXPIRED, child);
            } catch (CertificateNotYetValidException e) {
                throw new CertValidationException(CertValidationException.CERTIFICATE_NOT_YET_VALID, child);
            }

            // Ensure the certificate has been issued by the parent
            if (!child.getIssuerX500Principal().equals(parent.getSubjectX500Principal())) {
                throw new CertValidationException(CertValidationException.ISSUER_MISMATCH, child);
            }

            // Verify the certificate signature with the parent's public key
            try {
                child.verify(parent.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertValidationException(CertValidationException.BAD_SIGNATURE, child, e);
            }

            // i == 0 is the leaf, which is not required to be a CA.
            if (i != 0) {
                maxPathLen = checkIntermediateCert(child, maxPathLen);
            }
        }

        // Check the root
        int rootIndex = path.length - 1;
        // The root's dates are always checked, even for the variants whose children skip that
        // check. For a one-certificate path the loop does not run, and this is the only date
        // check.
        X509Certificate rootCert = path[rootIndex];
        try {
            rootCert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new CertValidationException(CertValidationException.CERTIFICATE_EXPIRED, rootCert);
        } catch (CertificateNotYetValidException e) {
            throw new CertValidationException(CertValidationException.CERTIFICATE_NOT_YET_VALID, rootCert);
        }

        // Check the extensions of a version 3 root
        if (rootIndex != 0 && rootCert.getVersion() == 3) {
            checkIntermediateCert(rootCert, path.length - 1);
        }

        return path;
    }

    /**
     * Runs basic constraints, key usage and Netscape cert type in that order, and returns the
     * remaining path length for the next certificate down. A null critical set becomes an empty
     * set, so each check can remove entries without a null test.
     */
    private int checkIntermediateCert(X509Certificate cert,
                                      int remainingPathLen) throws CertificateException {

        Set<String> critSet = cert.getCriticalExtensionOIDs();
        if (critSet == null) {
            critSet = Collections.emptySet();
        }

        remainingPathLen = checkBasicConstraints(cert, critSet, remainingPathLen);
        checkKeyUsage(cert, critSet);

        checkNetscapeCertType(cert, critSet);

        return remainingPathLen;
    }

    private void checkNetscapeCertType(X509Certificate cert, Set<String> critSet)
            throws CertificateException {
        // Variant strings[17] skips this check. Variants 18 and 16 require the SSL-server type, 14
        // and 11 require the S/MIME type, and any other variant throws with the variant name
        // appended.
        if (!variant.equals(strings[17])) {
            if (variant.equals(strings[18]) ||
                    variant.equals(strings[16])) {
                if (!hasNetscapeUsage(cert, sslServerCertType)) {
                    throw new CertValidationException(strings[15],
                            CertValidationException.INVALID_CERTIFICATE, cert);
                }
                critSet.remove(netscapeCertTypeOid);
            } else if (variant.equals(strings[14]) ||
                    variant.equals(strings[11])) {
                if (!hasNetscapeUsage(cert, smimeCertType)) {
                    throw new CertValidationException(strings[20],
                            CertValidationException.INVALID_CERTIFICATE, cert);
                }
                critSet.remove(netscapeCertTypeOid);
            } else {
                throw new CertificateException(strings[19] + variant);
            }
        }
    }

    /**
     * Returns true when the certificate has no Netscape cert-type extension, and false when
     * parsing throws IOException. Otherwise it returns the flag stored for option.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String option) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                ext = (NetscapeCertTypeExtension) ((X509CertImpl) cert).getExtension(netscapeCertTypeId);
                if (ext == null) {
                    return true;
                }
            } else {
                // getExtensionValue returns the DER OCTET STRING wrapping the extension value. The
                // code unwraps it, reads the inner bit string, and passes its bytes to the
                // extension constructor.
                byte[] extVal = cert.getExtensionValue(netscapeCertTypeOid);
                if (extVal == null) {
                    // no NetscapeCertTypeExtension present
                    return true;
                }
                DerInputStream in = new DerInputStream(extVal);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }
            return ((Boolean) ext.get(option)).booleanValue();
        } catch (IOException e) {
            // treat as undefined
        }

        return false;
    }

    /**
     * getBasicConstraints is negative for a non-CA, which fails at once. A CA that is not
     * self-issued uses up one step of the remaining length, and a self-issued one does not. The
     * result is the smaller of what remains and the certificate's own limit. For example, with 3
     * remaining, a non-self-issued CA with path length 0 returns 0, so any further non-self-issued
     * CA below it throws.
     */
    private int checkBasicConstraints(X509Certificate cert, Set<String> critSet, int remainingPathLen)
            throws CertificateException {
        critSet.remove(basicConstraintsOid);

        int certPathLen = cert.getBasicConstraints();

        if (certPathLen < 0) {
            throw new CertValidationException(strings[9],
                    CertValidationException.INVALID_CERTIFICATE, cert);
        } else if (!X509CertImpl.isSelfIssued(cert)) {
            if (remainingPathLen <= 0) {
                throw new CertValidationException (strings[10],
                        CertValidationException.INVALID_CERTIFICATE, cert);
            }
            remainingPathLen--;
        }

        return remainingPathLen < certPathLen ? remainingPathLen : certPathLen;
    }

    /**
     * An absent key-usage extension passes. If it is present, bit 5 (keyCertSign) must be set, and
     * an array too short to hold that bit fails.
     */
    private void checkKeyUsage(X509Certificate cert, Set<String> critSet)
            throws CertificateException {
        critSet.remove(keyUsageOid);
        critSet.remove(extendedKeyUsageOid);

        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
            throw new CertValidationException(strings[7],
                    CertValidationException.INVALID_CERTIFICATE, cert);
        }
    }

    private X509Certificate[] buildPath(X509Certificate[] chain, Date validationDate)
            throws CertificateException {

        List<X509Certificate> path = new ArrayList<X509Certificate>(chain.length);

        // Check whether any of the presented certificates are trusted
        for (int i = 0;  i < chain.length;  ++i) {
            if (findTrustedCert(chain[i]) != null) {
                // A presented certificate is trusted: the path ends there
                if (debug != null && Debug.isOn(strings[0])) {
                    System.out.println(strings[2]);
                    System.out.println(chain[i]);
                }

                return Arrays.copyOf(chain, i + 1);
            }
        }

        for (int i = 0;  i < chain.length;  ++i) {
            path.add(chain[i]);
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(strings[3] + chain[i].toString());
            }
        }

        // With no presented certificate trusted, the only way to finish the path is to find a
        // trusted issuer for the last one.
        X509Certificate last = chain[chain.length - 1];

        X500Principal subject = last.getSubjectX500Principal();
        X500Principal issuer = last.getIssuerX500Principal();

        // A last certificate whose subject equals its issuer gets no issuer lookup. Since it was
        // not found as trusted, it falls through to NO_PATH_FOUND.
        if (!subject.equals(issuer)) {
            // Certificate is not self-signed, look for the issuer

            List<X509Certificate> candidates = this.certsBySubject.get(issuer);

            if (candidates != null) {
                // The list is populated with trusted certificates so we can just iterate over it
                for (X509Certificate candidate : candidates) {
                    // Verify that the candidate issuer certificate is currently valid
                    try {
                        candidate.checkValidity(validationDate);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(strings[0])) {
                            System.out.println(strings[5]);
                            System.out.println(candidate);
                        }

                        continue;
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(strings[0])) {
                            System.out.println(strings[6]);
                            System.out.println(candidate);
                        }

                        continue;
                    }

                    // Verify that the candidate issuer certificate signed the last
                    // certificate on the chain passed to us
                    try {
                        last.verify(candidate.getPublicKey());
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(strings[0])) {
                            System.out.println(strings[1]);
                            System.out.println(candidate);
                        }

                        continue;
                    }

                    // All checks out, add the issuer and we should have a complete chain
                    path.add(candidate);
                    if (debug != null && Debug.isOn(strings[0])) {
                        System.out.println(strings[2]);
                        System.out.println(candidate);
                    }

                    // Uses the inherited certArrayTemplate as the toArray type argument.
                    return path.toArray(certArrayTemplate);
                }
            }
        }

        if (debug != null && Debug.isOn(strings[0])) {
            System.out.println(strings[4]);
        }

        // Reached when the last certificate is self-issued, its issuer has no trusted entry, or
        // every candidate was rejected.
        throw new CertValidationException(CertValidationException.NO_PATH_FOUND);
    }

    /**
     * Returns the argument itself rather than the stored entry, or null when no trusted
     * certificate with the same subject is equal to it.
     */
    private X509Certificate findTrustedCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();

        List<X509Certificate> subjectCerts = this.certsBySubject.get(subject);

        if (subjectCerts == null) {
            // No trusted certificate found using this subject name
            return null;
        }

        for (X509Certificate candidate : subjectCerts) {
            // Search for the certificate in the trusted list
            if (candidate.equals(cert)) {
                // Found the certificate, OK
                return cert;
            }
        }

        // No trusted certificate found using this name
        return null;
    }

    /**
     * Masks cycle by i % 5 through 43, 51, 54, 37, 86. A one-character input is first XORed with
     * 0x56, so with position 0's mask of 43 its net mask is 125 (86 ^ 43).
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A single character is masked once more before the cyclic mask
        if (chars.length == 1) {
            chars[0] ^= 0x56;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
