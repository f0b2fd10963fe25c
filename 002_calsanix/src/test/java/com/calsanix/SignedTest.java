/*
 * Tests Signed and provides the console and keytool helpers that InspectionTest imports. Keystores
 * and certificates come from the JDK's keytool, run as a child process. Signed and Inspection are
 * driven through their main methods by swapping System.in and System.out for scripted answers and
 * a capture buffer. The tests check that the written PKCS7 verifies over the certificate's
 * fingerprint text, that an existing target gets a numbered name instead, and that bad answers
 * print an error and write no file.
 */
package com.calsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.security.pkcs.PKCS7;

public class SignedTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;

	/** Runs the JDK's keytool in dir and returns what it prints. */
	public static String keytool(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		// Uses the keytool inside the running JVM's java.home, so no keytool is needed on the
		// PATH.
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(Arrays.asList(args));
		// With stderr merged into stdout, one readAllBytes drains everything. Reading before
		// waitFor keeps a full pipe from stalling the child.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** Makes name.jks (store password storepass, key alias app with password keypass) and its certificate name.cer. */
	public static void keystore(File dir, String name) throws Exception {
		keystore(dir, name, "SHA256withRSA");
	}

	/** As above, with the certificate signed by sigalg. */
	public static void keystore(File dir, String name, String sigalg) throws Exception {
		// Alias, passwords, key size and validity are fixed, so stores made here differ only in
		// key pair, file name, CN and signature algorithm.
		keytool(dir, "-genkeypair", "-keystore", name + ".jks", "-storetype", "JKS", "-storepass", "storepass",
				"-keypass", "keypass", "-alias", "app", "-keyalg", "RSA", "-keysize", "2048", "-sigalg",
				sigalg, "-validity", "365", "-dname", "CN=" + name + ", O=Calsanix, C=CN");
		keytool(dir, "-exportcert", "-keystore", name + ".jks", "-storepass", "storepass", "-alias", "app", "-file",
				name + ".cer");
	}

	/** Feeds the answers, a line each, to a program's main and returns what it prints. */
	public static String run(Consumer<String[]> main, String... answers) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Answers are joined by newlines, with a trailing one so that the last answer is a
			// complete line. An empty answer becomes an empty line.
			System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes()));
			System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
			main.accept(new String[0]);
		} finally {
			// Restoring the streams in finally keeps later tests on the real console even when
			// main throws.
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	/** The six answers of Signed for name.jks, signing name.cer into target. */
	public static String sign(File dir, String name, String target) {
		return run(Signed::main, new File(dir, name + ".jks").getPath(), "storepass", "app", "keypass",
				new File(dir, name + ".cer").getPath(), target);
	}

	/** The SHA1 fingerprint that keytool -printcert reports, lowercased without colons. */
	public static String keytoolSha1(File dir, String cer) throws Exception {
		String out = keytool(dir, "-printcert", "-file", cer);
		// Takes the text after the first "SHA1: " up to the end of that line. For example, "
		// AB:CD:0F" becomes "abcd0f" after trimming, removing colons and lowercasing.
		String line = out.substring(out.indexOf("SHA1: ") + 6);
		return line.substring(0, line.indexOf('\n')).trim().replace(":", "").toLowerCase();
	}

	@BeforeClass
	public static void makeKeystore() throws Exception {
		dir = tmp.getRoot();
		keystore(dir, "app");
	}

	@Test
	public void signsTheFingerprintIntoAPkcs7File() throws Exception {
		File target = new File(tmp.newFolder(), "app.p7b");
		String out = sign(dir, "app", target.getPath());
		assertTrue(out, out.contains("证书签名完毕"));
		byte[] written = Files.readAllBytes(target.toPath());
		// The fingerprint's lowercase hex text is passed as the content. A non-null result means a
		// signer in the written file verified over exactly that text.
		assertNotNull(new PKCS7(written).verify(keytoolSha1(dir, "app.cer").getBytes()));
		// Whitespace is stripped from the output first, so a Base64 dump of the file that was
		// wrapped across lines still matches.
		assertTrue(out.replaceAll("\\s", "").contains(Base64.getEncoder().encodeToString(written)));
	}

	@Test
	public void certificateSignedWithAnotherHashStillGivesAVerifyingFile() throws Exception {
		File folder = tmp.newFolder();
		// A SHA384withRSA certificate checks that the file still verifies when the certificate
		// itself was signed with another hash.
		keystore(folder, "sha384", "SHA384withRSA");
		File target = new File(folder, "sha384.p7b");
		assertTrue(sign(folder, "sha384", target.getPath()).contains("证书签名完毕"));
		byte[] written = Files.readAllBytes(target.toPath());
		assertNotNull(new PKCS7(written).verify(keytoolSha1(folder, "sha384.cer").getBytes()));
	}

	@Test
	public void existingTargetIsNumbered() throws Exception {
		File folder = tmp.newFolder();
		String target = new File(folder, "out.p7b").getPath();
		for (int i = 0; i < 3; i++)
			assertTrue(sign(dir, "app", target).contains("证书签名完毕"));
		String[] names = folder.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("out(1).p7b", "out(2).p7b", "out.p7b"), Arrays.asList(names));
		// with out(1) gone the count is 2 again, and out(2) is kept
		new File(folder, "out(1).p7b").delete();
		// One byte marks the hand-written out(2), so the length check below shows that the next
		// signing did not overwrite it.
		Files.write(new File(folder, "out(2).p7b").toPath(), new byte[] { 1 });
		assertTrue(sign(dir, "app", target).contains("证书签名完毕"));
		assertEquals(1, new File(folder, "out(2).p7b").length());
		assertTrue(new File(folder, "out(3).p7b").exists());
	}

	@Test
	public void emptyAnswerWritesNothing() throws Exception {
		File target = new File(tmp.newFolder(), "app.p7b");
		// The fifth answer, the certificate path, is empty, so Signed must refuse before creating
		// the target.
		String out = run(Signed::main, new File(dir, "app.jks").getPath(), "storepass", "app", "keypass", "",
				target.getPath());
		assertTrue(out, out.contains("参数不能为空"));
		assertFalse(out.contains("证书签名完毕"));
		assertFalse(target.exists());
	}

	@Test
	public void wrongKeystorePasswordIsReported() throws Exception {
		File target = new File(tmp.newFolder(), "app.p7b");
		String out = run(Signed::main, new File(dir, "app.jks").getPath(), "wrong", "app", "keypass",
				new File(dir, "app.cer").getPath(), target.getPath());
		assertTrue(out, out.contains("参数填写错误，请先检查确认无误后在输入！"));
		assertFalse(target.exists());
	}
}
