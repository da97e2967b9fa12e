/*
 * Builds a list of streaming server nodes and ranks them by measured latency. start() fetches a
 * JSON list over HTTP with Volley and fills the "all" and "opt" lists. Then each "all" host is
 * resolved by asynchronous DNS. Each resolved node is pinged, and its latency is folded into the
 * node. After each update an EventBus event is posted, so readers of getNodes() can re-sort. One
 * shared instance holds the lists, the client IP reported by the server and the retry counter that
 * all the callbacks change.
 */
package media.itsme.common.streamrouter;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.braletro.tookkit.MainHandler;
import com.braletro.tookkit.log.Logger;
import com.braletro.tookkit.net.DnsResolver;
import com.braletro.tookkit.net.Pinger;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import media.itsme.common.TurtleApplication;
import media.itsme.common.event.BaseEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamServerRouter {

	private static StreamServerRouter instance = null;
	private StreamNode currentNode = null;
	private int dnsResolvedCount=0;
	private int focusRegion = -1;
	/**
	 * Static and shared: a node list whose "opt" section has a region-6 entry switches it to
	 * "hls", and start() does not reset it.
	 */
	public static String streamProtocol = "kax";
	
	public void setFocusRegion(int focusRegion) {
		this.focusRegion = focusRegion;
	}

	private String[] protocols=null;
	
	/**
	 * The request queue is only created here, so requestNodeList depends on the router being
	 * obtained through this method.
	 */
	public static StreamServerRouter getInstance() {
		if (instance == null) {
			instance = new StreamServerRouter();
			instance.requestQueue = Volley.newRequestQueue(TurtleApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	private int retryCount;

	public int getFocusRegion() {
		return focusRegion;
	}
	
	/**
	 * 从流媒体服务器地址获取各区地区
	 * @param host
	 * @return < 0: unknown; >=0: region number
	 */
	public int hostToRegion(String host) {
		int region = -1;
		if (focusRegion>=0) {
			Logger.info(TAG, "hostToRegion,foucs region:"+focusRegion);
			region=focusRegion;
		}
		
		
		return region;
	}
	/**
	 * 设置协议列表
	 * @param protocols 如，tcp,udp
	 */
	public void setProtocols(String[] protocols) {
		this.protocols = protocols;
	}
	private static final String TAG = "StreamServerRouter";
	private List<StreamNode> nodes = new ArrayList<>();
	private List<StreamNode> optNodes = new ArrayList<>();
	
	/**
	 * One server from the list, with its parsed host and port, its region and the latest latency.
	 * A slaps value of -1 means not yet measured.
	 */
	public class StreamNode {
		
		String url = "";
		String host="";
		String resolvedIp="";
		int region;
		int port=80;
		int slaps = -1;
		boolean isCloudFront = false; //是否是CloudFront的域名
		long lastPingTime = 0;
		
		/**
		 * 
		 * @param url rtmp://host.com:1234
		 * @param region
		 */
		public StreamNode(String url, int region) {
			this.url = url;
			this.region = region;
			Uri u = Uri.parse(url);
			this.host = u.getHost();
			int p = u.getPort();
			if (p>0) {
				this.port = p;
			}
			if (!TextUtils.isEmpty(host)) {
				// The test is indexOf > 0, so ".cloudfront." only counts when it does not start
				// the host.
				isCloudFront = host.indexOf(".cloudfront.")>0;
			}
		}
		
		public int getPort() {
			return port;
		}
		
		public boolean matchesHost(String host) {
			// A ping reply can name either the host or its resolved IP, so both are accepted.
			if (this.host.compareToIgnoreCase(host)==0
					|| resolvedIp.compareToIgnoreCase(host)==0) {
				return true;
			}
			return false;
		}
		
		public String getHost() {
			return host;
		}

		public int getSlaps() {
			return slaps;
		}

		@Override
		public String toString() {
			String m="["+region+"]-["+slaps+" ms]: "+host;
			return m;
		}

	}

	/**
	 * 开始解析及路由
	 */
	public void start() {

		Logger.info(TAG, "start");
		// New list objects are made rather than the old ones cleared, so a list fetched earlier
		// from getNodes() keeps the old nodes.
		this.nodes = new ArrayList<>();
		this.optNodes = new ArrayList<>();
		requestNodeList();


	}
	
	private String ip = "";

	public String getIp() {
		return ip;
	}

	private RequestQueue requestQueue = null;
	private boolean started = false;
	private void requestNodeList() {
		// The JVM property itsme.nodes (host:port) replaces the node list server's address.
		String url = "http://" + System.getProperty("itsme.nodes", "nodes.example:9999") + "/index.php?name=Test";
		Logger.info(TAG, url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						procHttpNodeList(response);
						resolveNodes();
						// A success resets the failure count, so a later start() gets the full set
						// of retries.
						retryCount = 0;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						retryCount++;
						// The wait grows by one second per failure: 1 s after the first, 10 s
						// after the tenth. The eleventh failure in a row stops retrying.
						if (retryCount>10) {
							Logger.error(TAG, "onErrorResponse max");
							started = false;
						} else {
							MainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Logger.error(TAG, "retry again");
									requestNodeList();
								}
							}, 1000*retryCount);
						}

					}
				});

		requestQueue.add(jsObjRequest);


	}

	private void procHttpNodeList(JSONObject resp) {

		
		if (resp == null) {
			Logger.error(TAG, "procHttpNodeList,empty response");
			return;
		}
		Logger.info(TAG,resp.toString());

		// The "opt" array is read only when "all" has at least one entry. Entries with an empty
		// url are skipped.
		String k = "all";
		ip = resp.optString("ip");
		JSONArray array = resp.optJSONArray(k);
		if (array!=null && array.length()>0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				String url = obj.optString("url");
				int region = obj.optInt("region");
				if (TextUtils.isEmpty(url)) {
					continue;
				}
				
				nodes.add(new StreamNode(url, region));
			}
			
			k = "opt";
			array = resp.optJSONArray(k);
			if (array!=null && array.length()>0) {
				//options
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					String url = obj.optString("url");
					int region = obj.optInt("region");
					// This check comes before the empty-url check, so even an "opt" entry without
					// a url can switch the protocol.
					if (region==6) {
						streamProtocol = "hls";
					}
					if (TextUtils.isEmpty(url)) {
						continue;
					}
					try {
						optNodes.add(new StreamNode(url, region));
					} catch (Exception e) {
						try {
							Logger.info(TAG, "procHttpNodeList",e);
						} catch (Exception e2) {
							Logger.info(TAG, "procHttpNodeList",e2);
						}
					}
					
				}
				
			} else {
				Logger.warn(TAG, "empty opt list!");
			}
			
			
			
		} else {
			Logger.warn(TAG, "empty list!");
		}
		

	}
	

	private void resolveNodes() {
		Logger.info(TAG, "startNetTest");
		
		// One asynchronous lookup per node. Results come back in any order and are matched back to
		// a node by host name.
		for (int i=0;i<nodes.size();i++) {
			StreamNode nodeInfo = nodes.get(i);
			String host = nodeInfo.getHost();
			Logger.info(TAG, "startDNS resolve:%s",host);
			DnsResolver.resolveAsync(host, new DnsResolver.ResolveListener() {
				@Override
				public void onResolved(String host, InetAddress ia) {
					// Counts every answer, failed lookups included.
					dnsResolvedCount++;
					if (ia!=null) {
						String ip = ia.getHostAddress();
						Logger.info(TAG, "getIP:%s:%s",host, ip);
						if (!TextUtils.isEmpty(host)) {
							for (int i = 0; i < nodes.size(); i++) {
								StreamNode nodeInfo = nodes.get(i);
								if (nodeInfo.matchesHost(host)) {
									nodeInfo.resolvedIp = ip;
									pingNode(nodeInfo);
									// Only the first node with a matching host is updated and
									// pinged. A second node with the same host stays unmeasured.
									break;
								}
							}
						}
					} else {
						Logger.warn(TAG, "dns error,"+host);
					}
				}
			});
		}
	}


	
	private void pingNode(StreamNode nodeInfo) {
		String host = nodeInfo.getHost();
		int port = nodeInfo.getPort();
		Pinger ping = new Pinger();
		
		// The reply carries the host that was pinged, so updateSlaps finds the node by name, not
		// by reference.
		ping.ping(host, port, new Pinger.PingListener() {
			
			@Override
			public void onPing(String url, int slaps) {
				Logger.info(TAG, "onPingRet,%dms:%s",slaps,url);
				updateSlaps(url, slaps);
			}
		});
	}
	

	
	private void updateSlaps(String host, int slaps) {
		
		// A failed ping counts as 10000 ms, so the node sorts behind any that answered.
		if (slaps<0) {
			slaps = 10000;
		}
		for (int i=0;i<nodes.size();i++) {
			StreamNode node = nodes.get(i);
			if (node.matchesHost(host)) {
				int oslap = node.slaps;
				if (oslap<0) {
					node.slaps = slaps;
				} else {
					long tick = System.currentTimeMillis();
					int ms = (int)(tick-node.lastPingTime);
					// A value more than 3,000,000 ms (50 minutes) old is replaced. A newer one is
					// averaged: an old 120 ms and a new 80 ms give 100 ms.
					if (ms>3000*1000) {
						node.slaps = slaps;
					} else {
						node.slaps = (oslap+slaps)/2;
					}
					
				}
				// remember when this node was last measured
				node.lastPingTime = System.currentTimeMillis();
				
				// Posted once per updated node, so listeners can re-read the ranking after each
				// measurement.
				EventBus.getDefault().post(new BaseEvent(24));
				return;
			}
		}
		Logger.warn(TAG, "updateNodeInfo,"+host+" not found!");
		
	}
	

	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<StreamNode> getNodes() {
		return nodes;
	}

	@Override
	public String toString() {
		// Writes the client IP, then the "opt" nodes, then the "all" nodes, one per CRLF line. An
		// unmeasured node shows as "[2]-[-1 ms]: host".
		StringBuilder b1=new StringBuilder();
		b1.append("ip:"+ip+"\r\n");

		b1.append("opt:\r\n");
		//options
		
		for (int i = 0; i < optNodes.size(); i++) {
			StreamNode node = optNodes.get(i);
			String m = node.toString();
			b1.append(m+"\r\n");
		}
		
		b1.append("all:\r\n");
		
		for (int i = 0; i < nodes.size(); i++) {
			StreamNode node = nodes.get(i);
			String m = node.toString();
			b1.append(m+"\r\n");
		}
		
		b1.append("\r\n");
		return b1.toString();
	}

}
