/*
 * Holds a network tag and its priority, plus the fixed list of tags that AdManager accepts into
 * its rotation lists through isSupported.
 */
package com.ralrodex.admanager;

public class AdNetwork
{
	public static String [] supportedNetworks = {"admob","amazon","ralrodex"};
	private String tag = "na";
	private int priority = 1;

	
	
	public AdNetwork(String tag, int priority) {
		super();
		this.tag = tag;
		this.priority = priority;
	}
	
	
	public static boolean isSupported(String  network){
		boolean yes = false;
		for (int i = 0; i < AdNetwork.supportedNetworks.length; i++){
			// Exact, case-sensitive match; AdManager lower-cases tags before calling it.
			if (network.equals(AdNetwork.supportedNetworks[i])){
				yes = true;
				break;
			}
		}
		return yes;
	}


	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}


	@Override
	public String toString() {
		return "AdNetwork [tag=" + tag + ", priority=" + priority + "]";
	}
	
}
