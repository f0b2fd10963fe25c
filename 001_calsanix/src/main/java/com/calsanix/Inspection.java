/*
 * Checks that a PKCS#7 signature file was made over the SHA-1 fingerprint of a certificate, and by
 * that same certificate. main reads two paths from standard input. showRSAContent fingerprints the
 * last certificate in the first file through showSHA1 and toHex. The PKCS7 parsed from the second
 * file is then verified against that fingerprint text. Results are reported only as printed
 * messages, and any exception ends in the failure message.
 */
package com.calsanix;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

public class Inspection {

    public static void main(String[] args) {
        try {
            Scanner input=new Scanner(System.in);
            System.out.println("请输入安卓签名文件");
            String WeChat=input.nextLine();//安卓签名文件
            // An empty line stops the program before any file is opened.
            if(WeChat==null || WeChat.equals("")){
                System.out.println("参数不能为空");
                return;
            }
            System.out.println("请输入刚才生成的PKCS7签名文件的绝对路径  ");
            String pkcs7Path=input.nextLine();//PKCS7签名文件的绝对路径
            if(pkcs7Path==null || pkcs7Path.equals("")){
                System.out.println("参数不能为空");
                return;
            }
            String[] files=new String[6];
            files[0]=WeChat;
            files[1]=pkcs7Path;
            System.out.println(Arrays.asList(new String[]{files.toString()}));
            // The fingerprint string also serves as the expected signed content, so its bytes are
            // what verify checks below.
            String SHA1=showRSAContent(files[0]);
            byte[] data = SHA1.getBytes();
            FileInputStream fis = new FileInputStream(files[1]);
            int length = fis.available();
            byte[] pkcs7Bytes = new byte[length];
            fis.read(pkcs7Bytes);
            fis.close();
            // The whole second file is read into one array and parsed as a PKCS#7 structure.
            PKCS7 pkcs7 = new PKCS7(pkcs7Bytes);

            try {
                // The signed content must be exactly these bytes: the lowercase 40-character hex
                // SHA-1 of the certificate, in the platform charset. A null result, or a signer
                // other than that certificate, is treated as a failed check.
                SignerInfo[] signerInfos = pkcs7.verify(data);
                // Only the first signer is compared, and its certificate is looked up in the
                // PKCS7's own certificate set. An empty signer array throws here, and the handler
                // below reports that as failure.
                if (signerInfos == null || !SHA1.equals(showSHA1(signerInfos[0].getCertificate(pkcs7)))) {
                    System.out.println("证书验证失败！");
                    throw new SignatureException("Signature failed verification, data has been tampered");
                } else {
                    System.out.println("证书验证成功！");
                }
            } catch (Exception e) {
                System.out.println("证书验证失败！");
            }
        } catch (Exception ex) {
            System.out.println("证书验证失败！");
        }
    }

    /**
     * A file holding a chain yields several certificates, and only the last one is fingerprinted.
     * If no certificate is parsed, indexing the array throws, which main reports as failure.
     */
    public static String showRSAContent(String strFileName) throws Exception{
        FileInputStream fis = new FileInputStream(strFileName);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certs = certFactory.generateCertificates(fis);
        fis.close();
        Certificate[] certArray = certs.toArray(new Certificate[0]);
        Certificate lastCert = certArray[certArray.length - 1];
        return showSHA1((X509Certificate) lastCert).toLowerCase();
    }

    /**
     * Hashes the certificate's DER encoding with SHA-1, formats it as space-separated hex pairs,
     * then strips the spaces, leaving 40 hex characters.
     */
    public static String showSHA1(X509Certificate oCert) throws Exception{
        String info = "";
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(oCert.getEncoded());
        byte[] digest = sha1.digest();
        info = toHex(digest, true);
        return info.replace(" ","");
    }

    /**
     * Each byte is masked with 0xFF so negative values map to 0–255, then padded to two digits:
     * byte -1 gives ff, and byte 10 gives a, padded to 0a. With isTwoWordShow true, pairs are
     * space-separated, so {10,-1} becomes "0a ff".
     */
    private static String toHex(byte[] digest, Boolean isTwoWordShow) {
        StringBuilder sb = new StringBuilder();
        int len = digest.length;
        String out = null;
        for (int i = 0; i < len; i++) {
            if (isTwoWordShow && i != 0) {
                sb.append(" ");
            }
            out = Integer.toHexString(0xFF & digest[i]);
            if (out.length() == 1) {
                sb.append("0");
            }
            sb.append(out);
        }

        return sb.toString();
    }
}
