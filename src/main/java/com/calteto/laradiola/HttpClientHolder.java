/*
 * Lazily creates one shared OkHttpClient on the first getClient call and gives it a cookie manager
 * that accepts every cookie and is also set as the process-wide default cookie handler.
 */
package com.calteto.laradiola;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class HttpClientHolder
{
	static OkHttpClient client = null;
	static CookieManager cookieManager = null;
	
	public static OkHttpClient getClient()
	{
		if (client == null)
		{
			client = new OkHttpClient();
			
		    cookieManager = new CookieManager();
		    
		    CookieHandler.setDefault(cookieManager);
	        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		       
	        client.setCookieHandler(cookieManager);		    
		}
		
		return client;
	}
}
