/*
 * Holds a process-wide JKS key store and uses it for per-socket-type security modes, an SSL
 * context and a mutual challenge-response handshake over data streams. setKeyStore must run first:
 * it derives the key alias from the cn of the local DN and loads the store that every key lookup
 * reads. outHandshake (client) and inHandshake (server) run mirrored message sequences. In each,
 * both sides send a 128-byte random challenge, the peer signs it with SHA1withRSA using its
 * private key, and the challenger verifies the signature with the public key stored under the
 * peer's DN. Modes are set once per socket type in a shared map, and the server side of the
 * handshake reads them.
 */
package mvx.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyRing {
   private static String  keyStorePath;
   private static String  ksPass;
   private static String  ctPass;
   private static String  dName;
   /**
    * Loaded by setKeyStore; getPublicKeyForDN, getPublicKey and getPrivateKey all read it, so they
    * need a successful setKeyStore first.
    */
   private static KeyStore ks;
   /**
    * Cached by getSslContext after its first successful build and returned on later calls.
    */
   private static SSLContext sc;
   /**
    * Alias cn_rsa derived from the local DN. pubKeyName gets the same value, and getPublicKey also
    * tries it with _crt appended.
    */
   private static String privKeyName;
   private static String pubKeyName;

   private static boolean isInitialized = false;


   /**
    * Maps a socket type (Integer) to its mode bits (Integer). setMode refuses an existing key, so
    * each type can be set only once.
    */
   private static HashMap modeMap = new HashMap();
   public final static int SECURE_SSL   =1; // Use the SSL socket interface
   public final static int SECURE_TRUST =2; // If possible, use two stage key exchange and use private keys

   /**
    * Returns the DN passed to setKeyStore, or null before any call; both handshakes send this
    * value to the peer.
    */
   public static String getKeyDN() {
        return dName;
   }

   /**
    * Receives KeyRing's text messages; handshake progress goes to concept.
    */
   public interface IHandshakeLogger {
      void concept(String msg);
      void E(String msg);
      void D(String msg);
   }
  /**
   * Records the mode bits for a socket type. A second call for the same type throws, and so does a
   * mode outside 0..3, the OR of both flags. Example: mode 3 enables both SSL and trust, while 4
   * throws. logger is called unconditionally and must not be null.
   */
  public static void setMode(int socketType, int mode, IHandshakeLogger logger) {
     Integer socketTypeInt = new Integer(socketType);

     if (modeMap.containsKey(socketTypeInt))
        throw new RuntimeException("Mode already set " + socketType);

     if (mode>(SECURE_SSL|SECURE_TRUST)||mode<0)
        throw new RuntimeException("Invalid key mode " + mode);

     modeMap.put(socketTypeInt,new Integer(mode));

     logger.D("KeyRing socket mode " + socketType + " set to " + mode);
  }

  /**
   * A socket type that was never set returns 0, meaning no flags.
   */
  public static int getMode(int socketType) {
     Integer socketTypeInt = new Integer(socketType);

     if (modeMap.containsKey(socketTypeInt))
        return ((Integer)modeMap.get(socketTypeInt)).intValue();

     return 0;
  }

  public static boolean getMode_Trusted(int socketType) {
     int value = getMode(socketType);

     // True only when bit 2 is set, i.e. for modes 2 and 3.
     return (value&SECURE_TRUST)!=0;
  }

  public static boolean getMode_SSL(int socketType) {
     int value = getMode(socketType);

     return (value&SECURE_SSL)!=0;
  }


   /**
    * Stores the path and passwords, derives the key alias from the DN, then loads the store. It
    * returns false on a malformed DN or any load error. The fields are assigned before validation,
    * so they keep the new values even when false is returned.
    */
   public static boolean setKeyStore(String path, String ksPass, String ctPass, String dname, IHandshakeLogger logger) {
        keyStorePath = path;
        KeyRing.ksPass = ksPass;
        KeyRing.ctPass = ctPass;
        KeyRing.dName = dname;

        // The prefix check is case-sensitive: only lowercase cn= passes.
        if (!dName.startsWith("cn=")) {
            logger.E("KeyRing: Invalid dname " + dName);
            return false;
        }

        /*
         * Get the certificate alias name from the DN
         * it will be the cn value
         */
        String keyName = dName.substring(3);
        int ix = keyName.indexOf((char)',');
        // ix < 1 rejects both a DN with no comma and an empty cn.
        if (ix<1) {
            logger.E("KeyRing: Invalid dname " + dName);
            return false;
        }

        keyName = keyName.substring(0, ix);

        // Example: cn=node1,o=x gives the alias node1_rsa.
        privKeyName = keyName + '_' + "rsa";
        pubKeyName = privKeyName;

        try {
           ks = KeyStore.getInstance("JKS");
           ks.load(new FileInputStream(keyStorePath), ksPass.toCharArray());
           // Set only after the load succeeds, so a failed call leaves the previous state of this
           // flag unchanged.
           isInitialized = true;
        } catch (KeyStoreException e) {
           e.printStackTrace();
           return false;
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
           return false;
        } catch (CertificateException e) {
           e.printStackTrace();
           return false;
        } catch (FileNotFoundException e) {
           e.printStackTrace();
           return false;
        } catch (IOException e) {
           e.printStackTrace();
           return false;
        }
        return true;
   }

   public static boolean isInitialized() {
      return isInitialized;
   }

   /**
    * Derives cn_rsa from a peer DN the same way setKeyStore does, then tries alias cn_rsa_crt
    * before cn_rsa. It returns the certificate's public key only when the certificate subject
    * equals the given DN, ignoring spaces and case, and returns null otherwise. logger may be
    * null.
    */
   public static PublicKey getPublicKeyForDN(String keyDn, IHandshakeLogger logger) {
        if (!keyDn.startsWith("cn=")) {
           if (logger != null) logger.E("KeyRing: Invalid dname " + keyDn);
           return null;
        }

        /*
         * Get the certificate alias name from the DN
         * it will be the cn value
         */
        String keyName = keyDn.substring(3);

        int ix = keyName.indexOf((char)',');
            if (ix < 1) {
               if (logger != null) logger.E("KeyRing: Invalid dname " + keyDn);
               return null;
            }
            keyName = keyName.substring(0, ix);

        String certName = keyName + '_' +  "rsa";

        /*
         * the alias may be the cn from the DN or it could
         * be cn_rsa_crt, so
         * first look for an alias with _crt
         */
        X509Certificate cert;
        try {
           if (logger != null) logger.concept("Looking for certificate alias: " + certName + "_crt");
           cert = (X509Certificate)ks.getCertificate(certName + "_crt");
           if (cert == null) {
              if (logger != null) logger.concept("Certificate alias not found: " + certName + "_crt");
              if (logger != null) logger.concept("Looking for certificate alias: " + certName);

              cert = (X509Certificate)ks.getCertificate(certName);

              if (logger != null && cert == null)
                 logger.concept("Certificate alias not found: " + certName);
           }
        } catch (KeyStoreException e) {
           if (logger != null) logger.E("KeyRing: Invalid certificate alias: " + certName + " DN: " + keyDn);
           return null;
        }

        if (cert == null) {
           if (logger != null) logger.E("KeyRing: No certificate for alias: " + certName + " DN: " + keyDn);
           return null;
        }
        PublicKey pubKey = cert.getPublicKey();

        // Spaces are stripped from both names before the case-insensitive compare, so 'cn=a, o=b'
        // matches 'CN=a,O=b'.
        String name = cert.getSubjectX500Principal().getName().replaceAll(" ", "");
        /*
         * make sure the public key we found matches the DN
         */
        if (pubKey == null || !(keyDn.replaceAll(" ", "").equalsIgnoreCase(name))) {
           if (logger != null) logger.E("KeyRing: No public key for DN: " + keyDn);
           return null;
        }

        return pubKey;
   }


   /**
    * Returns the local public key, trying alias cn_rsa first and then cn_rsa_crt, which is the
    * opposite order from getPublicKeyForDN. It returns null and prints a stack trace when neither
    * alias has a certificate.
    */
   public static PublicKey getPublicKey() {
      X509Certificate cert;
      PublicKey pubKey;
      try {
         /*
          * The public key may be under alias with _crt
          * if it was imorted in response to a csr
          */
         cert = (X509Certificate)ks.getCertificate(pubKeyName);
         if (cert == null) {
            cert = (X509Certificate)ks.getCertificate(pubKeyName + "_crt");
         }
      } catch (KeyStoreException e) {
         System.err.println("Invalid certificate " + pubKeyName);
         return null;
      }

      if (cert == null) {
         System.err.println("No certificate " + pubKeyName);
         Thread.dumpStack();
         return null;
      }

      pubKey = cert.getPublicKey();
      return pubKey;
   }

   /**
    * Reads the private key under cn_rsa, recovered with the certificate password. A missing key or
    * any lookup failure yields null.
    */
   public static PrivateKey getPrivateKey() {
     try {
        PrivateKey pk = (PrivateKey)ks.getKey(privKeyName, ctPass.toCharArray());
        if (pk == null) {
           System.err.println("No RSA private key");
           return null;
        }
        return pk;
     } catch (KeyStoreException e) {
        e.printStackTrace();
     } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
     } catch (UnrecoverableKeyException e) {
        e.printStackTrace();
     }
     return null;
   }


   /**
    * Builds the context once and caches it; synchronized, so concurrent first calls produce one
    * context. It loads its own copy of the store from keyStorePath instead of using ks, so
    * setKeyStore must already have set the path and passwords. A failure returns null without
    * caching, and a later call tries again.
    */
   public synchronized static SSLContext getSslContext() {
      if (sc != null)
         return sc;

      try {
         KeyStore ks = KeyStore.getInstance("JKS");
         ks.load(new FileInputStream(keyStorePath), ksPass.toCharArray());

         String algo = KeyManagerFactory.getDefaultAlgorithm();
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);
         kmf.init(ks, ctPass.toCharArray());

         sc = SSLContext.getInstance("SSL");
         // Null trust managers and a null random source leave both to the platform defaults.
         sc.init(kmf.getKeyManagers(), null, null);

         return sc;
      } catch (KeyManagementException e) {
         e.printStackTrace();
      } catch (KeyStoreException e) {
         e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (CertificateException e) {
         e.printStackTrace();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (UnrecoverableKeyException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return null;
   }




   public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";


   private static SecureRandom sr = null;
   private static Object       srLock = new Object();

   /**
    * Lazily creates one shared SecureRandom under srLock, then fills a fresh 128-byte array. That
    * size equals the challenge-length limit both handshakes enforce on incoming challenges.
    */
   private static byte[] generateChallenge() {
      /*
       * Generate a challange
       */
      synchronized(srLock) {
         if (sr == null) {
            sr = new SecureRandom();
         }
      }

      byte []b = new byte[128];
      sr.nextBytes(b);
      return b;
   }

   /**
    * Returns whether response is a SHA1withRSA signature of challenge under pubKey; any key,
    * algorithm or signature exception counts as a failed check.
    */
   private static boolean validateResponse(byte []challenge, byte []response, PublicKey pubKey)
   {
      try {
         /*
          * Validate the response against the challenge
          * using the public key
          */
         Signature sg = Signature.getInstance("SHA1withRSA");
         sg.initVerify(pubKey);
         sg.update(challenge, 0, challenge.length);

         return sg.verify(response);

      } catch (InvalidKeyException e) {
         return false;
      } catch (NoSuchAlgorithmException e) {
         return false;
      } catch (SignatureException e) {
         return false;
      }
   }

   /**
    * Signs with the local private key from getPrivateKey. Any exception, including one raised on a
    * missing key, yields null, and the callers then end the handshake with false.
    */
   private static byte[] signChallenge(byte []challenge, IHandshakeLogger logger) {
      /*
       * Sign the challenge using the private key
       */
      try {
         Signature sg = Signature.getInstance("SHA1withRSA");
         sg.initSign(KeyRing.getPrivateKey());
         sg.update(challenge, 0, challenge.length);
         return sg.sign();
      } catch (Exception ex) {
         if (logger != null)
            logger.concept("signChallenge error: " + ex.toString());
         return null;
      }
   }


   /*
    *   The Out direction is the client side of the socket
    */
   public static boolean outHandshake(DataInputStream in, DataOutputStream out, IHandshakeLogger logger) {
      boolean conceptTrustLogging = logger != null ? true : false;
      try {
         // The server's first boolean says whether it runs the handshake. False means no further
         // messages follow, and the connection counts as accepted.
         if (in.readBoolean() == false) {
            if (conceptTrustLogging) logger.concept("Out handshake discarded");
            return true;
         }

         if (conceptTrustLogging) logger.concept("Out handshake starts");

         /*
          * Write our distinguished name to the other system
          */
         String outDn = KeyRing.getKeyDN();
         if (conceptTrustLogging) logger.concept("Sending dn: " + outDn);
         out.writeUTF(outDn);
         out.flush();

         /*
          * Get the other systems distinguished name
          */
         String remoteDname;
         remoteDname = in.readUTF();
         if (conceptTrustLogging) logger.concept("Receiving dn: " + remoteDname);

         /*
          * Get the other systems public key
          */
         PublicKey pubKey = getPublicKeyForDN(remoteDname, logger);
         if (pubKey == null) {
            if (conceptTrustLogging) logger.concept("Missing key for DN " + remoteDname);
            return false;
         }

         /*
          * Generate a challenge and send it to the
          * other system
          */
         byte []challenge = generateChallenge();
         out.writeInt(challenge.length);
         out.write(challenge);
         out.flush();
         if (conceptTrustLogging) logger.concept("Writing challenge");


         /*
          * Read the other system's response to our challenge
          */
         int len;
         byte []response;

         len = in.readInt();
         // A valid RSA signature is at most the modulus length in bytes; for example, a 2048-bit
         // key gives (2048+7)/8 = 256. For a non-RSA key maxLen is 0, so any nonzero length is
         // rejected.
         int maxLen = pubKey instanceof RSAPublicKey ? (((RSAPublicKey)pubKey).getModulus().bitLength() + 7) / 8 : 0;
         // Checking len before allocating keeps an out-of-range length from sizing the array, and
         // the false written here tells the server its response was refused.
         if (len < 0 || len > maxLen) {
            if (conceptTrustLogging) logger.concept("Invalid response length " + len);
            out.writeBoolean(false);
            out.flush();
            return false;
         }
         response = new byte[len];
         in.readFully(response);

         if (conceptTrustLogging) logger.concept("Read response to challenge");

         /*
          * Did the other system send the correct response?
          */
         if (validateResponse(challenge, response, pubKey) == false) {
            if (conceptTrustLogging) logger.concept("Validation failed for dname: " + remoteDname);
			out.writeBoolean(false);
			out.flush();
            return false;
         }

         /*
          * Inform the other system that we accept their response
          */
		 out.writeBoolean(true);
		 out.flush();

         /*
          * Read the other systems challenge
          */
         len = in.readInt();
         // The server's challenge is capped at 128 bytes, the size generateChallenge produces.
         if (len < 0 || len > 128) {
            if (conceptTrustLogging) logger.concept("Invalid challenge length " + len);
            return false;
         }
         challenge = new byte[len];
         in.readFully(challenge);
         if (conceptTrustLogging) logger.concept("Read the other systems challenge");

         response = signChallenge(challenge, logger);
         if (response == null)
            return false;

         out.writeInt(response.length);
         out.write(response);
         out.flush();
         if (conceptTrustLogging) logger.concept("Writing response");

         // The server's verdict on our signature decides the result.
         boolean b =in.readBoolean();

         if (conceptTrustLogging) logger.concept("Out handshake finished, " + (b?"succeeded" : "failed"));

         return b;
      } catch (IOException e) {
         if (conceptTrustLogging) logger.concept("Out handshake failed " + e);
         return false;
      }
   }

   /* The In direction is the server side of the socket */
   public static boolean inHandshake(DataInputStream in, DataOutputStream out, int socketType, Set certs, IHandshakeLogger logger) {
      boolean conceptTrustLogging = logger != null ? true : false;
      try {

         /*
          * Does this socket have trust handshaking enabled
          */
         if (!getMode_Trusted(socketType)) {
            // A socket type without SECURE_TRUST writes false and returns true, which matches the
            // client's discard path.
            if (conceptTrustLogging) logger.concept("In discards handshake " + getMode(socketType));
			out.writeBoolean(false);
			out.flush();
            return true;
         }

         if (conceptTrustLogging) logger.concept("In accepts handshake");

         out.writeBoolean(true);
         out.flush();

         if (conceptTrustLogging) logger.concept("In handshake starts");

         /*
          * Get the other systems distinguished name
          */
         String remoteDname = in.readUTF();
         if (conceptTrustLogging) logger.concept("Received dname: " + remoteDname);


         if (certs != null) {
            // Example: 'CN=Node1, O=X' is looked up as 'cn=node1,o=x'.
            String lookup = remoteDname.replaceAll(" ", "").toLowerCase();
            if ( !certs.contains(lookup) ) {
               if (conceptTrustLogging) logger.concept("Unauthorized DN " +  lookup + " not found in certs size: " + certs.size());
               return false;
            }
         }
         /*
          * Get the public key for the DN
          */
         PublicKey pubKey = getPublicKeyForDN(remoteDname, logger);
         if (pubKey == null) {
            if (conceptTrustLogging) logger.concept("Missing key for DN " + remoteDname);
            return false;
         }

         /*
          * Send our dname to the other system
          */
         out.writeUTF(KeyRing.getKeyDN());
         out.flush();
         if (conceptTrustLogging) logger.concept("Sending dname to remote system");


         /*
          * Read the challenge from the other system
          */
         byte []challenge;
         byte []response;

         int len = in.readInt();
         // Same 128-byte cap as the client applies to the server's challenge.
         if (len < 0 || len > 128) {
            if (conceptTrustLogging) logger.concept("Invalid challenge length " + len);
            return false;
         }
         challenge = new byte[len];
         in.readFully(challenge);
         if (conceptTrustLogging) logger.concept("Read challenge from remote system");

         response = signChallenge(challenge, logger);
         if (response == null)
            return false;

         out.writeInt(response.length);
         out.write(response);
         out.flush();
         if (conceptTrustLogging) logger.concept("Writing response");

         // The client's verdict on our signature; on false the method returns without challenging
         // the client.
         if (!in.readBoolean()) {
            if (conceptTrustLogging) logger.concept("Response not accepted by remote system");
            return false;
         }

         if (conceptTrustLogging) logger.concept("Response accepted by remote system");

         challenge = generateChallenge();
         out.writeInt(challenge.length);
         out.write(challenge);
         out.flush();
         if (conceptTrustLogging) logger.concept("Writing challenge");

         len = in.readInt();
         // Same bound as in outHandshake: the modulus byte length for an RSA key, otherwise 0.
         int maxLen = pubKey instanceof RSAPublicKey ? (((RSAPublicKey)pubKey).getModulus().bitLength() + 7) / 8 : 0;
         if (len < 0 || len > maxLen) {
            if (conceptTrustLogging) logger.concept("Invalid response length " + len);
            out.writeBoolean(false);
            out.flush();
            return false;
         }
         response = new byte[len];
         in.readFully(response);
         if (conceptTrustLogging) logger.concept("Read response");


         if (validateResponse(challenge, response, pubKey) == false) {
            if (conceptTrustLogging) logger.concept("Validation failed for dname " + remoteDname);
			out.writeBoolean(false);
			out.flush();
            return false;
         }

		 // The client reads this boolean as the final result of its own handshake.
		 out.writeBoolean(true);
		 out.flush();
         if (conceptTrustLogging) logger.concept("In handshake finished");
         return true;
      } catch (IOException e) {
         if (conceptTrustLogging) logger.concept("In handshake failed " + e);
         return false;
      }
   }
}
