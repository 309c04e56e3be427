package com.velvora.monitorPlugin.sink.ganglia;

//声明顺序即级别高低，比较时 info 最低
enum LogLevel{
	/**
	 * LogHandler filters with compareTo, so reordering these changes which messages are written.
	 */
	info,debug,warn,error;
	
}
