import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.GroupCommunication;
import oracle.ias.cache.group.GroupConfig;

/**
 * Joins the cluster whose group daemon listens on a port of this host,
 * and starts that daemon when asked to. Each line read from standard
 * input dumps the group state again; the end of input leaves the cluster.
 *
 * Run after the build as:
 * java -cp target/classes examples/GroupExample.java true|false port [tag]
 */
public class GroupExample
{
  public static void main(String[] args) throws Exception
  {
    GroupConfig config = new GroupConfig();
    Vector list = new Vector();
    list.addElement(new Address(Integer.parseInt(args[1])));
    config.setListenerList(list);
    if (args.length > 2)
      config.setTag(args[2]);
    GroupCommunication.init(Boolean.valueOf(args[0]).booleanValue(), config);
    System.out.println("isReady: " + GroupCommunication.isReady());
    System.out.println("temp file path: " + GroupCommunication.getTempFilePath());
    GroupCommunication.dump();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    while (in.readLine() != null)
      GroupCommunication.dump();
    GroupCommunication.term();
  }
}
