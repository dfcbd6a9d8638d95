package oracle.ias.cache.group;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSLManager class makes the SSL sockets of the cluster. Its key
 * and trust managers both come from the key store that all cluster
 * members share.
 */
class SSLManager
{
  static SSLContext s_context;

  /**
   * Builds the SSL context from the key store of the configuration.
   *
   * @param config the SSL configuration
   * @exception GroupException if the configuration is null or unusable
   */
  static void init(SSLConfig config) throws GroupException
  {
    try
    {
      char[] password = config.getKeyStorePassword().toCharArray();
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream in = new FileInputStream(config.getKeyStore());
      try
      {
        keyStore.load(in, password);
      }
      finally
      {
        in.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      s_context = context;
    }
    catch (Exception e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_SSL_CONFIG + e, e);
    }
  }

  /**
   * Makes an unbound SSL server socket.
   *
   * @return the server socket
   * @exception GroupException if it can't be made
   */
  static ServerSocket createServerSocket() throws GroupException
  {
    try
    {
      return s_context.getServerSocketFactory().createServerSocket();
    }
    catch (IOException e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_SSL_SSOCKET + e, e);
    }
  }

  /**
   * Makes an unconnected SSL socket.
   *
   * @return the socket
   * @exception GroupException if it can't be made
   */
  static Socket createSocket() throws GroupException
  {
    try
    {
      return s_context.getSocketFactory().createSocket();
    }
    catch (IOException e)
    {
      throw new GroupException(GroupCommunication.EXP_GRP_SSL_SOCKET + e, e);
    }
  }
}
