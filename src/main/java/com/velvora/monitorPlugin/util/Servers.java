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
        String[] specStrings;
        if (specs != null) {
            // Runs of spaces or commas count as one separator, so "a, b" gives two hosts.
            specStrings = specs.split("[ ,]+");
            for(String specString:specStrings){
            	 if (specString.isEmpty()) continue; // a leading separator gives an empty first element
            	 InetSocketAddress addr = new InetSocketAddress(specString, defaultPort);
            	 result.add(addr);
            }
           
        } else {
            // Null specs yield a single localhost address.
            InetSocketAddress addr = new InetSocketAddress("localhost", defaultPort);
            result.add(addr);
        }
        return result;
    }
}
