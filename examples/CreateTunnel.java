// Creates a tunnel from the two numbers given, then reads one window for each window size given.
// Run after the build: java -cp target/classes examples/CreateTunnel.java VALUE TIMEOUT WINDOW...
import com.jetbrains.gateway.ssh.KeyTable;
import com.jetbrains.gateway.ssh.SshTunnel;

public class CreateTunnel {
  public static void main(String[] args) {
    SshTunnel tunnel = KeyTable.create(Long.parseLong(args[0]), Long.parseLong(args[1]), new Object());
    for (int i = 2; i < args.length; i++) {
      long windowSize = Long.parseLong(args[i]);
      System.out.println(windowSize + " " + tunnel.adjustWindow(windowSize));
    }
  }
}
