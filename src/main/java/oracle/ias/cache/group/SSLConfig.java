package oracle.ias.cache.group;

/**
 * The SSLConfig class holds the SSL configuration of the cluster:
 * the key store that all cluster members share and its password.
 */
public class SSLConfig
{
  String m_key_store;
  String m_key_store_password;

  /**
   * Creates an SSL configuration.
   *
   * @param keyStore the key store's file path
   * @param keyStorePassword the key store's password
   */
  public SSLConfig(String keyStore, String keyStorePassword)
  {
    m_key_store = keyStore;
    m_key_store_password = keyStorePassword;
  }

  /**
   * Gets the key store's file path.
   *
   * @return the key store's file path
   */
  public String getKeyStore()
  {
    return m_key_store;
  }

  /**
   * Gets the key store's password.
   *
   * @return the key store's password
   */
  public String getKeyStorePassword()
  {
    return m_key_store_password;
  }
}
