/*
 * Turns each metric of a record into Ganglia packets: a metadata message (id 128) from time to
 * time, then a string value message (id 133) on every emit. putMetrics visits each metric with a
 * fresh visitor to pick its Ganglia type and slope, then calls emitMetric with fixed units, tmax
 * and dmax and a rate of 1. emitMetric keeps a per-metric call count in a static map shared by all
 * instances to decide when metadata is due. Each message is encoded into the inherited buffer and
 * sent on its own.
 */
package com.velvora.monitorPlugin.sink.ganglia;

import com.velvora.monitorPlugin.AbstractMetric;
import com.velvora.monitorPlugin.MetricsInfo;
import com.velvora.monitorPlugin.MetricsRecord;
import com.velvora.monitorPlugin.MetricsVisitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GangliaSink31 extends AbstractGangliaSink {
	/**
	 * Keyed by groupName concatenated with the metric name; the value is the number of emits since
	 * the last metadata send.
	 */
	public static Map<String,Integer> metricCountMap = new HashMap<String,Integer>();//用于对监控项的计数
	
	/**
	 * A null name, value or type makes it log a warning and return; gConf, gSlope and op must be
	 * non-null since they are dereferenced, and rate must not be 0.
	 */
	public void emitMetric(String groupName, String name, String type, String value, GangliaConf gConf, GangliaSlope gSlope, GangliaOp op, String warnTh, String critTh, int rate)
		      throws IOException {
		    if (name == null) {
		      LOG.warn("Metric was emitted with no name.");
		      return;
		    } else if (value == null) {
		      LOG.warn("Metric name " + name + " was emitted with a null value.");
		      return;
		    } else if (type == null) {
		      LOG.warn("Metric name " + name + ", value " + value + " has no type.");
		      return;
		    }

		    if (LOG.isDebugEnabled()) {
		      LOG.debug("Emitting metric " + name + ", type " + type + ", value " +
		                value + ", slope " + gSlope.name() + " from hostname " + getHostName());
		    }
		    
		    String title = name;
		    if(null!=gConf.getTitle() && !gConf.getTitle().isEmpty()){
		    	title = gConf.getTitle();
		    }
		    String metricKey  = groupName + name;
		    int count = 0;
		    if(metricCountMap.containsKey(metricKey)){
		    	count = metricCountMap.get(metricKey);
		    }
		    // Metadata goes out when the count is a multiple of rate; with rate 3 the counts run
		    // 0, 1, 2, 3, so metadata goes with calls 1, 4 and 7, and the reset keeps the count
		    // from growing without bound.
		    if(count%rate==0){//考虑监控频率，达到频率再发送元数据
			      // First we send out a metadata message
			      xdr_int(128);                     // metric_id = metadata_msg
			      // The host field packs four ':'-separated parts, e.g. "web01:consumer:k1:-1".
			      xdr_string(getHostName()+":"+instanceType+":"+instanceKey+":"+instmax);            // hostname
			      xdr_string(name);                 // metric name
			      xdr_int(0);                       // spoof = False
			      xdr_string(type);                 // metric type
			      xdr_string(name);                 // metric name
			      xdr_string(gConf.getUnits());               // units
			      xdr_string(warnTh);		     // warn threshold
			      xdr_string(critTh);			// crit threshold
			      xdr_string(op.name());				// compare op
			      xdr_int(gSlope.ordinal());        // slope
			      xdr_int(gConf.getTmax());                    // tmax
			      xdr_int(gConf.getDmax());                    // dmax
		
			      xdr_int(gConf.getInterval());                // sparse interval
			      xdr_int(2);                       // two extra values for a group metadata
			      xdr_string("GROUP");              // extra value "GROUP"
			      xdr_string(groupName);            // group name value
			      xdr_string("TITLE");              // extra value "TITLE"
			      xdr_string(title);            	// title value
			      // Sending the metadata here rewinds the buffer, so the value message below is
			      // built and sent as a separate packet.
			      emitToGangliaHosts();
			      if(count != 0){//发送元数据后重新开始计数
			    	  count =0;
			      }
		    }
		    
		    count ++;//下轮次数
		    metricCountMap.put(metricKey, count);//更新次数统计表
		    
		    // Every value goes as a string with format "%s", whatever type was declared in the
		    // metadata.
		    xdr_int(133);                    // we are sending a string value
		    xdr_string(getHostName()+":"+instanceType+":"+instanceKey+":"+instmax);   // hostName
		    xdr_string(name);                // metric name
		    xdr_int(0);                      // spoof = False
		    xdr_string("%s");                // format field
		    xdr_string(value);               // metric value
		emitToGangliaHosts();
	}

	@Override
	public synchronized void putMetrics(MetricsRecord record) {
		for (AbstractMetric metric : record.metrics()) {
			// A fresh visitor per metric stops the type and slope of one metric from carrying over
			// to the next.
			GangliaMetricVisitor visitor = new GangliaMetricVisitor();
			metric.visit(visitor);
			try {
				emitMetric(record.name(), metric.name(), visitor.type, String.valueOf(metric.value()),
						new GangliaConf(metric.description(), DEFAULT_UNITS, Integer.parseInt(DEFAULT_TMAX), Integer.parseInt(DEFAULT_DMAX), 0),
						visitor.slope, GangliaOp.NA, "", "", 1);
			} catch (IOException e) {
				// A failed send is logged and the loop goes on with the next metric.
				LOG.error(e);
			}
		}
	}

	@Override
	public void init(String confFilePath, String instanceType, String instanceKey) {
		super.init(confFilePath, instanceType, instanceKey);
	}
	
	@Override
	public void init(String confFilePath) {
		// Empty type and key give a host field such as "web01:::-1".
		init(confFilePath, "", "");
	}

	/**
	 * Takes the Ganglia type and slope of one metric from its visit.
	 */
	private static class GangliaMetricVisitor implements MetricsVisitor {
		String type;
		/**
		 * Gauges keep the default slope "both" and counters switch to positive; if visit calls no
		 * method, type stays null and emitMetric drops the metric with a warning.
		 */
		GangliaSlope slope = GangliaSlope.valueOf(DEFAULT_SLOPE);

		public void gauge(MetricsInfo info, int value) { type = "int32"; }
		/**
		 * Long gauges and long counters are both declared as "double".
		 */
		public void gauge(MetricsInfo info, long value) { type = "double"; }
		public void gauge(MetricsInfo info, float value) { type = "float"; }
		public void gauge(MetricsInfo info, double value) { type = "double"; }
		public void counter(MetricsInfo info, int value) { type = "int32"; slope = GangliaSlope.positive; }
		public void counter(MetricsInfo info, long value) { type = "double"; slope = GangliaSlope.positive; }
	}
}
