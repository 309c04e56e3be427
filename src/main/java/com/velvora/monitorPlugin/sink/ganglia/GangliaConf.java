package com.velvora.monitorPlugin.sink.ganglia;

/**
 * Title, units, tmax, dmax and sparse interval of a metric, as GangliaSink31.emitMetric sends them
 * in the metadata packet.
 */
public class GangliaConf {
	private final String title;
	private final String units;
	private final int tmax;
	private final int dmax;
	private final int interval;

	public GangliaConf(String title, String units, int tmax, int dmax, int interval) {
		this.title = title;
		this.units = units;
		this.tmax = tmax;
		this.dmax = dmax;
		this.interval = interval;
	}

	public String getTitle() {
		return title;
	}

	public String getUnits() {
		return units;
	}

	public int getTmax() {
		return tmax;
	}

	public int getDmax() {
		return dmax;
	}

	public int getInterval() {
		return interval;
	}
}
