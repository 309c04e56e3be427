package com.velvora.monitorPlugin.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses host names separated by spaces or commas, all using the default port.
 * 
 */
public class Servers {
	
    private Servers() {
        // unused
    }
    
    public static List<InetSocketAddress> parse(String specs, int defaultPort) {
        List<InetSocketAddress> result=new ArrayList<InetSocketAddress>();
        if (specs != null) {
            // Runs of spaces or commas count as one separator, so "a, b" gives two hosts.
            for(String specString:specs.split("[ ,]+")){
            	 if (specString.isEmpty()) continue; // a leading separator gives an empty first element
            	 result.add(new InetSocketAddress(specString, defaultPort));
            }
           
        } else {
            // Null specs yield a single localhost address.
            result.add(new InetSocketAddress("localhost", defaultPort));
        }
        return result;
    }
}
