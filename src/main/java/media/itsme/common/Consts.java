/*
 * Network settings held as mutable statics: host and API path set in a static block, plus a retry
 * count and timeouts.
 */
package media.itsme.common;

import android.app.Application;

/**
 * 常量类
 */
public class Consts extends Application {
	static
	{
		host = "service.example";
		apiPath = "/index.php";
	}
	/**重试次数*/
	public static int retryCount=5;
	/**域名*/
	public static String host  ;
	
    public static String apiPath ;
    
    /**
     * Timeouts are in milliseconds, so 30 seconds to connect and 60 seconds to read.
     */
    public static int connectTimeout = 1000*30;
    public static int readTimeout = 1000*60;

}
