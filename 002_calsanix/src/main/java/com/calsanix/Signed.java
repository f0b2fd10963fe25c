/*
 * Builds a detached PKCS#7 signature with a JKS key and writes it to a file. main reads six paths
 * and secrets from standard input, loads the key and chain from the keystore, and reads a separate
 * X.509 certificate file. The lowercase SHA-1 fingerprint of that certificate, as hex text, is
 * what gets signed with SHA256withRSA. The signature, leaf issuer and serial, and the reversed
 * chain are assembled through reflection on sun.security classes into a PKCS7 object. Its DER
 * bytes are printed as MIME Base64 and saved under a name that snail makes unique.
 */
package com.calsanix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Scanner;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;

/**
 * java证书签名程序，使用jks证书
 */
public class Signed {
	public static void main(String[] arg) {
		Scanner input = new Scanner(System.in);
		System.out.println("请输入证书绝对路径");
		String keyStorePath = input.nextLine();
		// nextLine never returns null here, and a line of only spaces passes this check but
		// becomes empty after the trim below.
		if (keyStorePath == null || keyStorePath.equals(""))
			System.out.println("参数不能为空");
		else {
			System.out.println("请输入证书保护密码");
			String keyPassWord = input.nextLine();
			if (keyPassWord == null || keyPassWord.equals(""))
				System.out.println("参数不能为空");
			else {
				System.out.println("请输入证书别名");
				String aliasName = input.nextLine();
				if (aliasName == null || aliasName.equals(""))
					System.out.println("参数不能为空");
				else {
					System.out.println("请输入证书别名密码 ");
					String aliasPassWord = input.nextLine();
					if (aliasPassWord == null || aliasPassWord.equals(""))
						System.out.println("参数不能为空");
					else {
						System.out.println("请输入导出后的证书公钥文件的绝对路径");
						String outPutCerPath = input.nextLine();
						if (outPutCerPath == null || outPutCerPath.equals(""))
							System.out.println("参数不能为空");
						else {
							System.out.println("请输入生成PKCS7签名文件的绝对路径");
							String outPutSignPath = input.nextLine();
							if (outPutSignPath == null || outPutSignPath.equals(""))
								System.out.println("参数不能为空");
							else {
								// Index order used below: 0 keystore path, 1 store password, 2
								// alias, 3 key password, 4 certificate file, 5 output path.
								String[] inputs = new String[] { keyStorePath.trim(), keyPassWord.trim(), aliasName.trim(),
										aliasPassWord.trim(), outPutCerPath.trim(), outPutSignPath.trim() };
								System.out.print("输入参数为：");
								for (String s : inputs)
									System.out.print("|" + s);
								// Declared outside the try so the finally block can close the
								// stream when a failure comes after it was opened.
								FileOutputStream fop = null;
								try {
									FileInputStream fis = new FileInputStream(inputs[0]);
									KeyStore keyStore = KeyStore.getInstance("JKS");
									String storepass = inputs[1];
									try {
										// A wrong store password makes load throw, and the
										// exception reaches the catch at the end; the finally
										// still closes the file.
										keyStore.load(fis, storepass.toCharArray());
									} finally {
										fis.close();
									}
									String alias = inputs[2];
									final String keypass = inputs[3];
									// KeyStore returns null for an unknown alias or a non-key
									// entry, so certs.length then throws NullPointerException,
									// reported by the catch.
									Certificate[] certs = keyStore.getCertificateChain(alias);

									for (int i = 0; i < certs.length; i++) {
										if (!(certs[i] instanceof X509Certificate)) {
											throw new GeneralSecurityException("Certificate[" + i + "] in chain '"
													+ alias + "' is not a X509Certificate.");
										}
									}
									X509Certificate[] certificates = new X509Certificate[certs.length];
									for (int i = 0; i < certs.length; i++) {
										// Reverse the chain that the keystore returns, which
										// starts with the alias's own certificate. For example,
										// [leaf, intermediate, root] becomes [root, intermediate,
										// leaf], so the SignerInfo below picks up the leaf.
										certificates[i] = (X509Certificate) certs[certs.length - 1 - i];
									}
									// A wrong key password throws UnrecoverableKeyException.
									PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keypass.toCharArray());

									X509Certificate oCert = null;
									InputStream cerInput = new FileInputStream(new File(inputs[4]));

									CertificateFactory cf = CertificateFactory.getInstance("X.509");
									try {
										oCert = (X509Certificate) cf.generateCertificate(cerInput);
									} finally {
										cerInput.close();
									}
									// The fingerprint is 40 hex characters, already lowercase from
									// toHex, so getBytes gives 40 ASCII bytes as the data to sign.
									String SHA1 = showSHA1(oCert).toLowerCase();
									byte[] data = SHA1.getBytes();
									// Signs with the SHA-256 and RSA that SignerInfo declares below, whatever
									// algorithm the certificate itself was signed with.
									Signature signer = Signature.getInstance("SHA256withRSA");
									signer.initSign(privateKey);
									signer.update(data, 0, data.length);
									byte[] signature = signer.sign();
									Field dataOidField = ContentInfo.class.getField("DATA_OID");
									Object data_oid = dataOidField.get(null);
									Class<?> derValue = Class.forName("sun.security.util.DerValue");
									Constructor<?> oidConstructor = ContentInfo.class.getConstructor(data_oid.getClass(),
											derValue);
									// With null content, the data OID is the only thing in the
									// ContentInfo, so the signed fingerprint text is not embedded
									// in the output.
									ContentInfo contentInfo = (ContentInfo) oidConstructor.newInstance(new Object[] { data_oid, null });

									// The issuer DN and serial of this certificate identify the
									// signer inside SignerInfo.
									X509Certificate x509 = certificates[certificates.length - 1];
									BigInteger serial = x509.getSerialNumber();
									Class<?> x500Name = Class.forName("sun.security.x509.X500Name");
									Constructor<?> x500NameConstructor = x500Name.getConstructor(String.class);
									// The issuer name is rendered as a string and parsed back into
									// an X500Name.
									Object x500NameObject = x500NameConstructor
											.newInstance(x509.getIssuerDN().getName());

									Class<?> algorithmId = Class.forName("sun.security.x509.AlgorithmId");
									Method algorithmIdGet = algorithmId.getMethod("get", String.class);
									System.out.println("算法:\n" + (x509.getSigAlgName()));
									// The digest algorithm is SHA-256, while the encryption
									// algorithm below is the plain RSA OID.
									Object digestAlgorithmId = algorithmIdGet.invoke(null, "SHA256");
									Field rsaEncryptionOidField = algorithmId.getField("RSAEncryption_oid");
									Object signature_oid = rsaEncryptionOidField.get(null);
									Class<?> objectIdentifier = Class.forName("sun.security.util.ObjectIdentifier");
									Constructor<?> algorithmIdConstructor = algorithmId.getConstructor(objectIdentifier);
									Object encryptionAlgorithmId = algorithmIdConstructor.newInstance(signature_oid);
									Constructor<?> signerInfoConstructor = SignerInfo.class.getConstructor(x500Name,
											BigInteger.class, algorithmId, PKCS9Attributes.class, algorithmId,
											byte[].class, PKCS9Attributes.class);
									// The authenticated and unauthenticated attributes are null,
									// so signature is made over the content itself, not over attributes.
									SignerInfo si = (SignerInfo) signerInfoConstructor.newInstance(new Object[] {
											x500NameObject, serial, digestAlgorithmId, null, encryptionAlgorithmId, signature, null });
									SignerInfo[] signerInfos = new SignerInfo[] { si };

									// A real AlgorithmId array is built so getClass yields the
									// array type the PKCS7 constructor lookup needs.
									Object digestAlgorithmIds = Array.newInstance(algorithmId, 1);
									Array.set(digestAlgorithmIds, 0, digestAlgorithmId);
									Constructor<?> pkcs7Constructor = PKCS7.class.getConstructor(digestAlgorithmIds.getClass(),
											ContentInfo.class, X509Certificate[].class, signerInfos.getClass());
									PKCS7 p7 = (PKCS7) pkcs7Constructor
											.newInstance(new Object[] { digestAlgorithmIds, contentInfo, certificates, signerInfos });
									ByteArrayOutputStream baout = new ByteArrayOutputStream();
									p7.encodeSignedData(baout);

									// The MIME encoder wraps the Base64 text into lines of at most
									// 76 characters.
									System.out.println("PKCS7格式证书,Base64：\n" + Base64.getMimeEncoder().encodeToString(baout.toByteArray()));
									File file = new File(inputs[5]);
									// An existing target is not overwritten. The count from snail
									// goes before the extension, so out.p7b with one match becomes
									// out(1).p7b; a number already taken moves on to the next free
									// one. A path with no dot makes substring throw, and
									// the catch reports it.
									if (!file.exists()) {
										// 创建文件，不存在就创建
										file.createNewFile();
									} else {
										int snail = snail(inputs[5]);
										System.out.println(snail);
										String fileName = inputs[5].substring(0, inputs[5].lastIndexOf("."));// 截取文件名称
										String suffix = inputs[5].substring(inputs[5].lastIndexOf("."));// 截取文件的后缀
										file = new File(fileName + "(" + snail + ")" + suffix);
										// For example, if out(1).p7b also exists, this tries
										// out(2).p7b, and so on.
										while (file.exists())
											file = new File(fileName + "(" + ++snail + ")" + suffix);
										file.createNewFile();
									}
									fop = new FileOutputStream(file);
									byte[] contentInBytes = baout.toByteArray();
									fop.write(contentInBytes);
									fop.flush();
									fop.close();
									System.out.println();
									System.out.println("证书签名完毕");

								} catch (final Exception e) {
									// Any failure above, from a missing file to a reflective
									// lookup not found, ends here with the same generic message.
									System.out.println();
									e.printStackTrace();
									System.out.println("参数填写错误，请先检查确认无误后在输入！");
								} finally {
									try {
										if (fop != null) {
											fop.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * 生成时如果存在同名文件，就在文件后添加序号
	 */
	public static int snail(String fpath) {
		// Slashes are normalised to backslashes so the directory and name can be split on one
		// separator; the folder is then opened with the system's own separator.
		fpath = fpath.replace("/", "\\");
		// For D:/out/a.p7b this gives fileName a.p7 and baseName a.
		String fileName = fpath.substring(fpath.lastIndexOf("\\") + 1, fpath.length() - 1);
		// A name with no dot makes lastIndexOf return -1, and substring(0, -1) throws, which
		// propagates to main.
		String baseName = fileName.substring(0, fileName.lastIndexOf("."));
		File folder;
		String[] flist;
		int serno = 0;
		// This line is outside the try, so a path with no separator throws
		// StringIndexOutOfBoundsException up to main's catch.
		String folderPath = fpath.substring(0, fpath.lastIndexOf('\\'));
		folder = new File(folderPath.replace('\\', File.separatorChar));
		// A parent that is not a directory leaves the count at 0.
		if (folder.isDirectory()) {
			try {
				flist = folder.list();
				if (flist == null || flist.length == 0)
					return serno;
				else {
					for (int i = 0; i < flist.length; i++) {
						// Every entry starting with baseName counts, including the existing target
						// itself and unrelated names such as ab.txt when baseName is a.
						if (flist[i].startsWith(baseName)) {
							serno++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serno;
	}

	/**
	 * SHA1
	 */
	public static String showSHA1(X509Certificate oCert) throws Exception {
		// Computes the SHA-1 of the certificate's DER encoding and returns it as unbroken
		// lowercase hex.
		String info = "";
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		sha1.update(oCert.getEncoded());
		byte[] digest = sha1.digest();
		info = toHex(digest, true);
		// toHex was asked for space-separated pairs, so the spaces are stripped here, leaving 40
		// characters for a 20-byte digest.
		return info.replace(" ", "");
	}

	/**
	 * 转换成十六进制编码
	 */
	private static String toHex(byte[] digest, Boolean isTwoWordShow) {
		StringBuilder sb = new StringBuilder();
		int len = digest.length;
		String out = null;
		for (int i = 0; i < len; i++) {
			// Unboxing isTwoWordShow throws NullPointerException if it is null.
			if (isTwoWordShow && i != 0) {
				sb.append(" ");
			}
			// Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes ff rather than
			// ffffffff.
			out = Integer.toHexString(0xFF & digest[i]);
			// Single-digit values get a leading zero, so 0x0A becomes 0a and every byte gives
			// exactly two characters.
			if (out.length() == 1)
				sb.append("0");
			sb.append(out);
		}
		return sb.toString();
	}
}
