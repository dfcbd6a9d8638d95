/*
 * Tests for the group package: each test starts a cluster through GroupCommunication.init, either
 * as the daemon or against a fake listener, and checks positions, member lists, log output and the
 * exception message raised on each failure path. Plain socket clients (join) and scripted
 * listeners (fakeDaemon) stand in for other processes. The @After hook calls term after every test
 * so that the next init starts from nothing.
 */
package oracle.ias.cache.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import javax.net.ssl.SSLSocket;

import oracle.ias.cache.CacheInternal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupCommunicationTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  @After
  public void term()
  {
    GroupCommunication.term();
  }

  @Test
  public void daemonFormsClusterAndStartsAgainAfterTerm() throws Exception
  {
    int port = freePort();
    GroupCommunication.init(true, config(port));
    assertTrue(GroupCommunication.isReady());
    // The daemon's own process is the first to join an empty member vector, so indexOf(null) finds
    // nothing and it takes position 0.
    assertEquals(0, Transport.getLocalAddress().getPosition());
    final List<String> lines = new ArrayList<String>();
    Handler handler = new Handler()
    {
      public void publish(LogRecord record) { lines.add(record.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    CacheInternal.logger.addHandler(handler);
    // Counts the GroupManager's "Member " lines; the daemon's "Daemon member" lines have a
    // lower-case m and don't match, so the one member is this process itself.
    GroupCommunication.dump();
    CacheInternal.logger.removeHandler(handler);
    int members = 0;
    for (String line : lines)
      members += line.contains("] Member ") ? 1 : 0;
    assertEquals(1, members);

    GroupCommunication.term();
    assertFalse(GroupCommunication.isReady());
    // A second init on the same port works because the daemon's close joins the accept thread, so
    // the listener's port is free again.
    GroupCommunication.init(true, config(port));
    assertTrue(GroupCommunication.isReady());
  }

  @Test
  public void secondMemberJoinsAndLeaves() throws Exception
  {
    int port = freePort();
    GroupCommunication.init(true, config(port));
    ObjectInputStream member = join(port, 1);
    // The daemon writes the Address and then the list from sendMembers, so the first object after
    // the Address holds both members.
    assertEquals(2, ((Vector) member.readObject()).size());
    await(() -> GroupManager.s_members.size() == 2);
    member.close();
    await(() -> GroupManager.s_members.size() == 1);
  }

  @Test
  public void lowestFreePositionIsGivenAgain() throws Exception
  {
    int port = freePort();
    GroupCommunication.init(true, config(port));
    ObjectInputStream first = join(port, 1);
    ObjectInputStream second = join(port, 2);
    await(() -> GroupManager.s_members.size() == 3);
    first.close();
    await(() -> GroupManager.s_members.size() == 2);
    // Closing the first client frees position 1, and indexOf(null) returns it to the next joiner
    // before position 3 is ever used.
    join(port, 1).close();
    second.close();
  }

  @Test
  public void initErrors() throws Exception
  {
    // No daemon is started and nothing listens on the free port, so connect returns null for the
    // only listener.
    assertInitFails(false, config(freePort()), "EXP_GRP_NOCONNECTION");
    GroupConfig empty = config(0);
    empty.setListenerList(new Vector());
    assertInitFails(true, empty, "EXP_GRP_INVALIDADDR");
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
    {
      assertInitFails(true, config(taken.getLocalPort()), "EXP_GRP_PORTINUSE");
    }
  }

  @Test
  public void joinErrors() throws Exception
  {
    try (ServerSocket closes = fakeDaemon(new byte[0]);
         ServerSocket garbles = fakeDaemon("not an object stream".getBytes("ISO-8859-1")))
    {
      // An empty answer ends the stream before the object stream header arrives; that EOF is an
      // IOException, not an ObjectStreamException, so it maps to CON_TERMINATED. Text that is not
      // a stream header maps to INVALID_STREAM instead.
      assertInitFails(false, config(closes.getLocalPort()), "EXP_GRP_CON_TERMINATED");
      assertInitFails(false, config(garbles.getLocalPort()), "EXP_GRP_INVALID_STREAM");
    }
  }

  @Test
  public void listenerDeathIsDetected() throws Exception
  {
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(answer);
    Address address = new Address("localhost", 1, 0);
    Vector list = new Vector();
    list.addElement(address);
    out.writeObject(address);
    out.writeObject(list);
    out.close();
    try (ServerSocket listener = fakeDaemon(answer.toByteArray()))
    {
      GroupCommunication.init(false, config(listener.getLocalPort()));
      assertTrue(GroupCommunication.isReady());
      // The fake sends a valid Address and list, so the join succeeds; it then closes the
      // connection, the Monitor's next read fails, and because it was not stopped it marks the
      // listener as dead.
      await(() -> GroupCommunication.getGroupConfig().isNLDeathDetected());
    }
  }

  @Test
  public void sslClusterAndUnusableKeyStore() throws Exception
  {
    File store = new File(m_tmp.getRoot(), "group.p12");
    // One self-signed key pair in a PKCS12 store serves as both key and trust material, so this
    // process trusts the daemon it starts.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-alias", "group", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
      "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    GroupConfig config = config(freePort());
    config.setSSLEnabled(true);
    config.setSSLConfig(new SSLConfig(store.getPath(), "secret"));
    GroupCommunication.init(true, config);
    assertTrue(GroupCommunication.isReady());
    assertTrue(Transport.s_socket instanceof SSLSocket);
    assertEquals(0, Transport.getLocalAddress().getPosition());
    GroupCommunication.term();

    // The store file doesn't exist, so SSLManager.init fails while opening it and wraps the error
    // as SSL_CONFIG.
    config.setSSLConfig(new SSLConfig(new File(m_tmp.getRoot(), "none.p12").getPath(), "secret"));
    assertInitFails(true, config, "EXP_GRP_SSL_CONFIG");
  }

  @Test
  public void logLevelProperty() throws Exception
  {
    System.setProperty(GroupCommunication.LOGGING, "");
    System.setProperty(GroupCommunication.LOG_LEVEL, "WARNING");
    try
    {
      GroupCommunication.init(true, config(freePort()));
      assertTrue(GroupCommunication.shouldLog(GroupCommunication.WARNING));
      assertFalse(GroupCommunication.shouldLog(GroupCommunication.TRACE));
    }
    finally
    {
      System.clearProperty(GroupCommunication.LOGGING);
      System.clearProperty(GroupCommunication.LOG_LEVEL);
      // Restores the level that init changed, so later tests log at the default level.
      GroupCommunication.logLevel = GroupCommunication.DEFAULT;
    }
  }

  @Test
  public void httpModeJoinsAndRefusesGet() throws Exception
  {
    int port = freePort();
    GroupConfig config = config(port);
    config.setMode(GroupConfig.MODE_HTTPSTREAM);
    HashMap headers = new HashMap();
    headers.put("X-Cache-Cluster", "test");
    config.setExtraHeaders(headers);
    GroupCommunication.init(true, config);
    assertTrue(GroupCommunication.isReady());
    assertEquals(0, Transport.getLocalAddress().getPosition());
    try (Socket post = new Socket("localhost", port);
         Socket get = new Socket("localhost", port))
    {
      // A request line followed by a blank line is a complete header block; the daemon answers it
      // before any object stream starts.
      post.getOutputStream().write("POST / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
      assertEquals("HTTP/1.0 200 OK", Transport.readLine(post.getInputStream()));
      get.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
      // The daemon refuses a request that isn't a POST and closes the socket, so the first read
      // sees end of stream.
      assertEquals(-1, get.getInputStream().read());
    }
  }

  @Test
  public void wrongMode() throws Exception
  {
    GroupConfig config = config(freePort());
    // Neither the object stream nor the HTTP stream mode, so Transport.init rejects it before
    // opening anything.
    config.setMode(3);
    assertInitFails(true, config, "EXP_GRP_WRONG_MODE");
  }

  @Test
  public void daemonListensOnOverridePort() throws Exception
  {
    int listPort = freePort();
    int nlPort = freePort();
    GroupConfig config = config(listPort);
    config.setOverrideNLPort(nlPort);
    GroupCommunication.init(true, config);
    assertTrue(GroupCommunication.isReady());
    new Socket("localhost", nlPort).close();
    try
    {
      // With the override port set, the daemon binds only nlPort, so nothing accepts on the list's
      // port.
      new Socket("localhost", listPort).close();
      fail("the list's port is open");
    }
    catch (ConnectException e)
    {
      // nothing listens there
    }
  }

  /**
   * Binds port 0 so the OS picks an unused port, then releases it for the test to bind.
   */
  static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
    {
      return socket.getLocalPort();
    }
  }

  static GroupConfig config(int port)
  {
    GroupConfig config = new GroupConfig();
    config.getListenerList().addElement(new Address(port));
    // Binds every socket to the loopback host; the listener Address has no host, so connect also
    // targets this host.
    config.setLocalAddress("localhost");
    return config;
  }

  static void assertInitFails(boolean daemon, GroupConfig config, String key)
  {
    try
    {
      GroupCommunication.init(daemon, config);
      fail("init passed");
    }
    catch (GroupException e)
    {
      String message = CacheInternal.initExceptionLocale().getString(key);
      // Messages are the bundle text for the key followed by detail, so only the prefix is
      // compared.
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
    // A failed init must leave the package not ready, which lets the next init run.
    assertFalse(GroupCommunication.isReady());
  }

  /* Joins the daemon as a plain object-stream client and checks the position it gets */
  static ObjectInputStream join(int port, int position) throws Exception
  {
    Socket socket = new Socket("localhost", port);
    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
    // The tag goes first because the daemon reads it before it creates its output stream; the
    // ObjectInputStream below blocks until that stream's header arrives.
    out.writeObject("client");
    out.flush();
    ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
    assertEquals(position, ((Address) in.readObject()).getPosition());
    return in;
  }

  /* A listener that reads one join, answers with the given bytes and closes the connection */
  static ServerSocket fakeDaemon(final byte[] answer) throws IOException
  {
    final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
    new Thread(() ->
    {
      try (Socket socket = listener.accept())
      {
        // Reads the joiner's tag so that the answer follows the join in the order a real daemon
        // uses.
        new ObjectInputStream(socket.getInputStream()).readObject();
        socket.getOutputStream().write(answer);
      }
      catch (Exception e)
      {
        // the test sees what the joiner got
      }
    }).start();
    return listener;
  }

  static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
    // fails the test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
}
