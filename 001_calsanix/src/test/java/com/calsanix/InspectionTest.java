/*
 * Checks Inspection end to end: a class-level setup makes the app and other keystores in one
 * temporary folder and has Signed write app.p7b with the app key. Each test then gives Inspection
 * a certificate path and a PKCS7 path as console answers and looks for its verdict text in what it
 * prints. The static dir and p7b fields are set once before any test runs, and the tests only read
 * them. The last test compares showRSAContent with the SHA1 that keytool reports.
 */
package com.calsanix;

import static com.calsanix.SignedTest.keystore;
import static com.calsanix.SignedTest.keytoolSha1;
import static com.calsanix.SignedTest.run;
import static com.calsanix.SignedTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InspectionTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File dir;
    static String p7b;

    @BeforeClass
    public static void signApp() throws Exception {
        dir = tmp.getRoot();
        keystore(dir, "app");
        keystore(dir, "other");
        p7b = new File(dir, "app.p7b").getPath();
        // Stops the class at setup if Signed did not print its completion text, so a test failure
        // later points at Inspection and not at a p7b that was never written.
        assertTrue(sign(dir, "app", p7b).contains("证书签名完毕"));
    }

    private static String inspect(String... answers) {
        return run(Inspection::main, answers);
    }

    @Test
    public void signedCertificateVerifies() {
        String out = inspect(new File(dir, "app.cer").getPath(), p7b);
        assertTrue(out, out.contains("证书验证成功！"));
    }

    @Test
    public void otherCertificateFails() {
        String out = inspect(new File(dir, "other.cer").getPath(), p7b);
        assertTrue(out, out.contains("证书验证失败！"));
        assertFalse(out.contains("证书验证成功！"));
    }

    @Test
    public void signatureByAnotherKeyOverTheFingerprintFails() {
        String forged = new File(dir, "forged.p7b").getPath();
        // Signs the app.cer fingerprint with the key from other.jks. Both stores use alias app and
        // the same passwords, so only the key pair differs from the real p7b.
        assertTrue(run(Signed::main, new File(dir, "other.jks").getPath(), "storepass", "app", "keypass",
                new File(dir, "app.cer").getPath(), forged).contains("证书签名完毕"));
        String out = inspect(new File(dir, "app.cer").getPath(), forged);
        assertTrue(out, out.contains("证书验证失败！"));
        assertFalse(out.contains("证书验证成功！"));
    }

    @Test
    public void emptyAnswerIsRefused() {
        String out = inspect("", p7b);
        assertTrue(out, out.contains("参数不能为空"));
        // Both verdict texts begin with this prefix, so this check shows that no verdict of either
        // kind was printed.
        assertFalse(out.contains("证书验证"));
    }

    @Test
    public void fingerprintMatchesKeytool() throws Exception {
        String sha1 = keytoolSha1(dir, "app.cer");
        assertEquals(sha1, Inspection.showRSAContent(new File(dir, "app.cer").getPath()));
        // a PKCS7 block, as CERT.RSA is, gives the fingerprint of its last certificate
        assertEquals(sha1, Inspection.showRSAContent(p7b));
    }
}
