/*
 * Decides whether the plugin is licensed by reading a license token, splitting it into payload,
 * signature and certificate parts, and checking the signature over the payload with the
 * certificate's public key. The certificate's key is used only after a PKIX path from it to the
 * embedded root certificate has been built and validated. Checked failures in chain building or
 * signature checking are logged and turn into false, as do a missing manager and a blank or short
 * token.
 */
package run.halo.ai;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

@Slf4j
public enum CheckLicense {
    /**
     * No constants, so the enum only holds static members and can never be instantiated.
     */
    ;

    public static boolean hasLicensed() {
        var licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        // An empty Optional becomes null, so the isBlank check below covers both an absent and a
        // blank code.
        var licenseToken = licenseManager.getLicenseCode("app-riNgb")
            .orElse(null);
        if (StringUtils.isBlank(licenseToken)) {
            log.debug("License token is blank");
            return false;
        }

        // The token is expected as three Base64 parts joined by '-', which the standard Base64
        // alphabet never contains. For "A-B-C-D" the split gives four parts and only the first
        // three are used.
        var splits = licenseToken.split("-");
        if (splits.length < 3) {
            log.error("The format of license token {} was invalid", licenseToken);
            return false;
        }

        var decoder = Base64.getDecoder();

        var licenseDataBytes = decoder.decode(splits[0]);
        var signatureBytes = decoder.decode(splits[1]);
        var certBytes = decoder.decode(splits[2]);
        try {
            // The certificate must chain to the root before its key is trusted for verification.
            Certificate certificate = createCertificate(certBytes);

            // The signature is over the raw decoded payload bytes, so the certificate must carry
            // an RSA key or initVerify throws InvalidKeyException.
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate);
            signature.update(licenseDataBytes);

            // A mismatched signature returns false, while malformed signature bytes throw
            // SignatureException, which is logged below.
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | CertPathBuilderException | CertPathValidatorException | SignatureException
                | InvalidKeyException e) {
            log.error("Failed to check license", e);
        }
        return false;
    }

    /**
     * PEM text of the only trust anchor, parsed again on every call to createCertificate.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String ROOT_CERT = """
        -----BEGIN CERTIFICATE-----
        MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
        VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
        MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
        MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
        MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
        MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
        TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
        TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
        DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
        g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
        GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
        lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
        SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
        rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
        hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
        FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
        Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
        0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
        WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
        Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
        VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
        AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
        UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
        BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
        KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
        Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
        KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
        c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
        uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
        UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
        5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
        fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
        -----END CERTIFICATE-----""";

    /**
     * Parses the supplied bytes as an X.509 certificate and accepts it only if a PKIX path to
     * ROOT_CERT can be built and validated. It returns the parsed leaf, never the root.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static Certificate createCertificate(byte[] certBytes)
        throws CertificateException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        CertPathBuilderException, CertPathValidatorException {
        var certFactory = CertificateFactory.getInstance("X.509");

        var cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        var rootCert = (X509Certificate) certFactory
            .generateCertificate(new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));

        // The store holds both certificates so the builder can find the leaf and its issuer.
        var allCerts = Set.of(rootCert, cert);
        // A null second argument means no name constraints are applied to the anchor.
        var trustAnchor = new TrustAnchor(rootCert, null);
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        var certSelector = new X509CertSelector();
        // Pins the target of the path to exactly the supplied certificate.
        certSelector.setCertificate(cert);

        // create the parameters for the validator
        var params = new PKIXBuilderParameters(trustAnchors, certSelector);
        // Disables CRL and OCSP lookups, so a revoked certificate is not detected here.
        params.setRevocationEnabled(false);
        // Validity is evaluated at the leaf's own notBefore instant rather than the current time.
        // A leaf valid at issue passes even after its notAfter date, as long as the root was also
        // valid at that instant.
        params.setDate(cert.getNotBefore());
        // create the certificate store and add our cert to it

        var collectionCertStoreParameters = new CollectionCertStoreParameters(allCerts);
        var certStoreCollection = CertStore.getInstance("Collection", collectionCertStoreParameters);
        params.addCertStore(certStoreCollection);

        var cpb = CertPathBuilder.getInstance("PKIX");
        // Throws CertPathBuilderException when no path from the leaf to the anchor exists.
        var res = cpb.build(params);
        var validationResult = res.getCertPath();
        if (validationResult != null) {
            var cpv = CertPathValidator.getInstance("PKIX");
            // Re-checks the built path with the same parameters, throwing
            // CertPathValidatorException on failure.
            cpv.validate(validationResult, params);
        } else {
            // Unchecked, so it escapes the catch in hasLicensed instead of yielding false.
            throw new RuntimeException("Certificate was invalid.");
        }
        return cert;
    }

}
