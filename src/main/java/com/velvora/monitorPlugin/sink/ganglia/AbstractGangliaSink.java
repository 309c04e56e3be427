/*
 * Builds Ganglia messages in XDR form into one 1500-byte buffer and sends them over UDP to the
 * configured servers. init stores the config path, and loadConfig reads the hostname, servers,
 * port, multicast, TMAX and keepAlive settings and opens a fresh socket. After that, init stores
 * the instance type and key in static fields and sets up LOG. A subclass writes fields with
 * xdr_int and xdr_string, then calls emitToGangliaHosts, which sends the bytes up to offset to
 * every server and rewinds the buffer. Every tenth send reloads the config first, which replaces
 * the socket, so init must run before any message is built.
 */
package com.velvora.monitorPlugin.sink.ganglia;

import com.velvora.monitorPlugin.MetricsSink;
import com.velvora.monitorPlugin.util.Servers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

public abstract class AbstractGangliaSink implements MetricsSink{

	/**
	 * Per-instance logger; it is configured from the loaded properties, so it only takes file
	 * settings after loadConfig has run.
	 */
	public final LogHandler LOG = new LogHandler();
	public static final String GANGLIA_PROPERTY_PREFIX = "com.velvora.monitorPlugin.";
	
	public static final String DEFAULT_UNITS = "";
	public static final String DEFAULT_TMAX = "60";//监控项数据的超时时间
	public static final String DEFAULT_DMAX = "0";
	public static final String DEFAULT_SLOPE = "both";
	public static final String DEFAULT_SEND_SERVER = "192.168.60.248";
	public static final int DEFAULT_PORT = 8649;
	public static final boolean DEFAULT_MULTICAST_ENABLED = false;
	public static final String DEFAULT_MULTICAST_TTL = "1";

	public static final String SERVERS_PROPERTY = GANGLIA_PROPERTY_PREFIX + "sendServer";
	public static final String PORT_PROPERTY = GANGLIA_PROPERTY_PREFIX + "sendPort";
	public static final String gangliaHostNameProperty = GANGLIA_PROPERTY_PREFIX + "hostName";
	public static final String MULTICAST_ENABLED_PROPERTY = GANGLIA_PROPERTY_PREFIX + "isMulticastEnable";
	public static final String MULTICAST_TTL_PROPERTY = GANGLIA_PROPERTY_PREFIX + "multicastTtl";
	public static final String KEEP_ALIVE_PROPERTY = GANGLIA_PROPERTY_PREFIX + "keepAlive";
	public static final String TMAX_PROPERTY = GANGLIA_PROPERTY_PREFIX + "TMAX";
	
	/**
	 * Every message built between two sends must fit in these 1500 bytes, because the write
	 * methods index the array directly.
	 */
	public static final int BUFFER_SIZE = 1500;
	public static final boolean SUPPORT_SPARSE_METRICS_DEFAULT = false;
	/**
	 * Set from the TMAX property on each load, then forced to -1 when keepAlive is "false", which
	 * is its default; subclasses append it to the host field.
	 */
	public int instmax = Integer.parseInt(DEFAULT_TMAX);
  private String hostName = "UNKNOWN.example.com";
  private DatagramSocket datagramSocket;
  private List<? extends SocketAddress> metricsServers;
   
  private boolean multicastEnabled;
  private int multicastTtl;
  private byte[] buffer = new byte[BUFFER_SIZE];
  /**
   * Next write position in buffer and also the length of the pending message; every emit sets it
   * back to 0.
   */
  private int offset;
  private Properties confProperty;
  private String confFilePath=null;
  /**
   * Counts emitToGangliaHosts calls so the config can be reloaded on every tenth one.
   */
  private int configUpdateCounter = 0;
  /**
   * Static, so all sink instances in the JVM share one type and key and the last init wins.
   */
  public static String instanceType =null;//消费者or生产者类型
  public static String instanceKey = null;//多消费者情况下区分不同的消费者
  
  void resetBuffer() { offset = 0; }
  
  public enum GangliaSlope {
		    zero, positive, negative, both
		  }

  public enum GangliaConfType {
	 slope,units,dmax,tmax
  	}

  public enum GangliaOp {
    NA, GT, LT, GE, LE, EQ
  }
  
	/**
	 * Both insType and insKey must be non-null because contains is called on them; colons become
	 * dashes, e.g. "consumer:1" becomes "consumer-1", since the subclass joins these values with
	 * ':'.
	 */
	public void init(String confFilePath, String insType, String insKey) {
		this.confFilePath = confFilePath;
		this.loadConfig();// LOG的初始值要在loadprop之后
		if (insType.contains(":")) {
			insType = insType.replaceAll(":", "-");
		}
		if (insKey.contains(":")) {
			insKey = insKey.replaceAll(":", "-");
		}
		AbstractGangliaSink.setInstanceType(insType);
		AbstractGangliaSink.setInstanceKey(insKey);
		LOG.init(confProperty);
		LOG.debug("Initializing the GangliaSink for Ganglia metrics.");

	}
	  
  @Override
	public void flush() {
	}
  
  protected String getHostName(){
	  return hostName;
  }
  
  /**
   * The length prefix counts UTF-8 bytes, not characters; e.g. "中" encodes to 3 bytes, so it
   * writes int 3, the 3 bytes and 1 pad byte, 8 bytes in all.
   */
  protected void xdr_string(String s) {//考虑中文，字节截取，增加UTF－8编码
    byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
    int len = bytes.length;
    xdr_int(len);
    System.arraycopy(bytes, 0, buffer, offset, len);
    offset += len;
    pad();
  }
  
  private void pad() {
    // Rounds up to a multiple of 4, e.g. offset 9 gives 12 and three zero bytes are written, while
    // offset 12 stays 12.
    int newOffset = ((offset + 3) / 4) * 4;//每次加上3计算4的倍数,与二进制操作0000 0011
    while (offset < newOffset) {
      buffer[offset++] = 0;
    }
  }
  
  /**
   * Writes the int big-endian in 4 bytes, e.g. 133 becomes 00 00 00 85.
   */
  protected void xdr_int(int i) {
    buffer[offset++] = (byte)((i >> 24) & 0xff);
    buffer[offset++] = (byte)((i >> 16) & 0xff);
    buffer[offset++] = (byte)((i >> 8) & 0xff);
    buffer[offset++] = (byte)(i & 0xff);
  }
  
  protected void emitToGangliaHosts() throws IOException {
    // The counter increases before the check, so the 10th, 20th and later calls reload the config,
    // and with it the socket, before sending.
    configUpdateCounter += 1;
    if (configUpdateCounter % 10 == 0){//每10次发送重新加载一次配置文件
    	this.loadConfig();//实时加载配置文件
    	LOG.init(confProperty);
    }
    
    // metricsServers is null until loadConfig has run, so init must come first; with no servers or
    // no socket the message is discarded rather than kept.
    if (!metricsServers.isEmpty() && datagramSocket != null) {
      try {
        // The same bytes go to each server in turn; a non-inet or unresolved address throws and
        // skips the rest, but the finally block still rewinds the buffer.
        for (SocketAddress socketAddress : metricsServers) {
          if (socketAddress == null || !(socketAddress instanceof InetSocketAddress))
            throw new IllegalArgumentException("Unsupported Address type");

          InetSocketAddress inetAddress = (InetSocketAddress) socketAddress;
          if (inetAddress.isUnresolved()) {
            throw new UnknownHostException("Unresolved host: " + inetAddress);
          }

          DatagramPacket packet =
            new DatagramPacket(buffer, 0, offset, socketAddress);
          datagramSocket.send(packet);
        }
      } finally {
        // reset the buffer for the next metric to be built
        offset = 0;
      }
    } else {
      // nothing to send to: drop the message so the buffer does not fill up
      resetBuffer();
    }
  }
	  
/* Load prop*/
  	private void loadConfig(){
  		// A new Properties is created only once the file opens; if it is missing, a reload keeps
  		// the previous properties, and a failed load keeps whatever was read so far.
  		try (FileInputStream fis = new FileInputStream(confFilePath)) {
			confProperty = new Properties();
			confProperty.load(fis);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
			// Only reached with null on the very first load when the file could not be opened,
			// leaving all settings at their defaults.
			if (confProperty == null) {
				// no config could be read, fall back to the defaults
				confProperty = new Properties();
			}
			
			if (confProperty.isEmpty()) {
				LOG.warn("Config file is empty");
			}
			
		    // Correct and set hostname
			String configuredHostName = confProperty.getProperty(gangliaHostNameProperty);
		    // An empty or absent hostName property falls back to the environment or local host
		    // lookup.
		    if(null != configuredHostName && !configuredHostName.isEmpty()){
		    	hostName = configuredHostName;
		    }else{
		    	hostName = getMyHostName();
		    }
		    
		    // Colons are replaced because the host field sent later uses ':' as its separator.
		    if(hostName.contains(":")){
		    	hostName = hostName.replaceAll(":", "-");
		    }
			    
		    // The port defaults to 8649; a non-numeric port throws NumberFormatException out of
		    // init or out of the send that triggered the reload.
		    metricsServers = Servers.parse(confProperty.getProperty(SERVERS_PROPERTY, DEFAULT_SEND_SERVER),
										      Integer.parseInt(confProperty.getProperty(PORT_PROPERTY,
										                                                Integer.toString(DEFAULT_PORT))));
		
		    this.multicastEnabled = DEFAULT_MULTICAST_ENABLED;
		    String multicastEnabledStr = confProperty.getProperty(MULTICAST_ENABLED_PROPERTY, "false");
		    // Only the text "true", in any case, enables multicast; any other value leaves it off.
		    if(null!= multicastEnabledStr && !multicastEnabledStr.isEmpty() && multicastEnabledStr.equalsIgnoreCase("true")){
		    	this.multicastEnabled = true;
		    }
		    multicastTtl = Integer.parseInt(confProperty.getProperty(MULTICAST_TTL_PROPERTY, DEFAULT_MULTICAST_TTL));
		    instmax = Integer.parseInt(confProperty.getProperty(TMAX_PROPERTY, DEFAULT_TMAX));
		    String keepAlive = confProperty.getProperty(KEEP_ALIVE_PROPERTY,"false");
		    // Any keepAlive value other than "false" keeps the TMAX value, e.g. keepAlive=true
		    // with TMAX=120 gives 120.
		    if(keepAlive.equalsIgnoreCase("false")){
		    	instmax = -1;
		    }
		    
		    // The old socket is closed first so each reload holds just one open socket.
		    if (datagramSocket != null) {
		      datagramSocket.close();
		      datagramSocket = null;
		    }
		    try {
		      if (multicastEnabled) {
		        LOG.info("Enabling multicast for Ganglia with TTL " + multicastTtl);
		        datagramSocket = new MulticastSocket();
		        ((MulticastSocket) datagramSocket).setTimeToLive(multicastTtl);
		      } else {
		        // Port 0 binds to any free local port, because this socket only sends.
		        datagramSocket = new DatagramSocket(0);
		      }
		    } catch (IOException e) {
		      // On failure datagramSocket stays null, and emitToGangliaHosts then discards every
		      // message until a later reload succeeds.
		      LOG.error(e);
		    }
  	}
 
  void setDatagramSocket(DatagramSocket datagramSocket) {
    this.datagramSocket = datagramSocket;
  }
  
  DatagramSocket getDatagramSocket() {
    return datagramSocket;
  }
  
  private String getHostNameForLinux() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException uhe) {
      // Takes the text before the first colon of the exception message, e.g. "web01: Name or
      // service not known" gives "web01".
      String hostname = uhe.getMessage();
      if (hostname != null) {
        int colon = hostname.indexOf(':');
        if (colon > 0) {
          return hostname.substring(0,colon);
        }
      }
      return "UNKNOWN.example.com";
    }
  }
  
  /**
   * Get the name of this host, preferring the COMPUTERNAME environment variable.
   */
  private String getMyHostName() {
    // COMPUTERNAME is set on Windows; elsewhere it is normally absent and the local host lookup is
    // used.
    if(System.getenv("COMPUTERNAME")!=null){ 
    	return System.getenv("COMPUTERNAME");  
    }else{
    	return getHostNameForLinux();
    }
  }

public static String getInstanceType() {
	return instanceType;
}

public static void setInstanceType(String instanceType) {
	AbstractGangliaSink.instanceType = instanceType;
}

public static String getInstanceKey() {
	return instanceKey;
}
public static void setInstanceKey(String instanceKey) {
	AbstractGangliaSink.instanceKey = instanceKey;
}

}
