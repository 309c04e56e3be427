/*
 * Stand-in for the Ganglia monitor that receives this sink's packets; no package serves one that
 * reads this sink's own layout. It listens on UDP, decodes each packet, metadata (128) and string
 * value (133), and prints one line a packet.
 * Run: java stubs/GangliaReceiver.java [port [count]]   (port 8649 by default; exits after count packets)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GangliaReceiver {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8649;
    int count = args.length > 1 ? Integer.parseInt(args[1]) : -1;
    try (DatagramSocket socket = new DatagramSocket(port)) {
      System.out.println("listening on UDP port " + port);
      byte[] buf = new byte[65536];
      for (int i = 0; count < 0 || i < count; i++) {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        System.out.println(decode(ByteBuffer.wrap(buf, 0, packet.getLength())));
      }
    }
  }

  static String decode(ByteBuffer in) {
    int id = in.getInt();
    if (id == 128) {
      StringBuilder line = new StringBuilder("metadata host=" + string(in) + " name=" + string(in)
          + " spoof=" + in.getInt() + " type=" + string(in) + " name=" + string(in)
          + " units=" + string(in) + " warn=" + string(in) + " crit=" + string(in)
          + " op=" + string(in) + " slope=" + slope(in.getInt()) + " tmax=" + in.getInt()
          + " dmax=" + in.getInt() + " interval=" + in.getInt());
      for (int extras = in.getInt(); extras > 0; extras--) {
        line.append(' ').append(string(in)).append('=').append(string(in));
      }
      return line.toString();
    }
    if (id == 133) {
      return "value host=" + string(in) + " name=" + string(in) + " spoof=" + in.getInt()
          + " format=" + string(in) + " value=" + string(in);
    }
    return "unknown packet id " + id + ", " + in.remaining() + " bytes";
  }

  /** An XDR string: a byte length, the UTF-8 bytes, zero padding to a multiple of 4. */
  static String string(ByteBuffer in) {
    byte[] bytes = new byte[in.getInt()];
    in.get(bytes);
    in.position(in.position() + (4 - bytes.length % 4) % 4);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  static String slope(int ordinal) {
    String[] names = {"zero", "positive", "negative", "both"};
    return ordinal >= 0 && ordinal < names.length ? names[ordinal] : String.valueOf(ordinal);
  }
}
