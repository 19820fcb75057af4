package hit.as400sql;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.X509;
import com.phaos.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

public class As400PhaosSSL {
   // Cipher suite ids offered by the client
   public static final short[] cipherSuites =
            { 47, 50, 51, 52, 53, 56, 57, 58, 98, 100, 99, 101, 102 };

   As400PhaosSSL() {
   }

   public static Socket makeSocket(Properties props) throws IOException {
      SSLSocket sslSocket = null;
      try {
         String host = props.getProperty("host");
         int portNum = Integer.parseInt(props.getProperty("port"));
         String fingerprint = props.getProperty("server_fingerprint");
         String CAFingerprint = props.getProperty("ca_fingerprint");

         SSLParams sslParams = new SSLParams();
         sslParams.setDebug(false);
         sslParams.setClientCipherSuites(cipherSuites);
         sslParams.setAllowSSL3(false);
         sslParams.setAllowTLS1(true);
         sslParams.setIgnoreUnexpectedEOF(true);
         SSLCertificateVerifier certVerifier = new SSLCertificateVerifier(false);
         sslParams.setCertVerifier(certVerifier);
         sslParams.configureForMaximumCompatibility();

         sslSocket = new SSLSocket(host, portNum, sslParams);

         // Retrieve server's SSL certificate
         SSLCertificate sslCert = sslSocket.getServerCert();
         if (sslCert == null) {
            sslSocket.close(); // Error, close the socket
            throw new IOException("SSL error, did not find a server certificate");
         }
         X509 serverX509 = (X509) sslCert.certificateList.elementAt(0);
         X509 caX509 = (X509) sslCert.certificateList.elementAt(sslCert.certificateList.size() - 1);

         // See if server's certificate fingerprint matches the configured fingerprint
         if (!fingerprint.equalsIgnoreCase(Utils.toHexString(serverX509.getFingerprint()))) {
            sslSocket.close();
            throw new IOException("SSL error, server certificate's fingerprint does not match ("
                     + fingerprint + ")");
         }

         // See if CA's certificate fingerprint matches the configured fingerprint
         if (!CAFingerprint.equalsIgnoreCase(Utils.toHexString(caX509.getFingerprint()))) {
            sslSocket.close();
            throw new IOException("SSL error, CA certificate's fingerprint does not match ("
                     + CAFingerprint + ")");
         }
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      }
      return sslSocket;
   }
}
