/*
 * Asks a video service for a country by IP address and for signed URLs of an episode. A singleton
 * holds the base URL and executor, and each request extends the base URL with HttpUrl path
 * segments and encoded query parameters. It then runs the request as an HttpRequestTask and hands
 * the listener a parsed result or a failure marker. Signed-URL replies go through
 * getSignedUrlArrayListInfo, which accepts either an episode_files array or a single signed_url
 * entry.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import app.files.OneThreadExecutor;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VidApi {
    @SuppressWarnings("unused")
    public static final String TAG = "sssapi_vid";
    @SuppressWarnings("unused")
    public static final int VERSION = 1;

    public static VidApi instance = null;
    public static Context appContext = null;

    public ThreadPoolExecutor executor = null;
    @SuppressWarnings("FieldCanBeLocal")
    public String baseUrl = null;
    @SuppressWarnings("FieldCanBeLocal")
    public static final String SSSAPI_VID_URL = "https://vid.example";

    public VidApi() 
    {
        baseUrl = SSSAPI_VID_URL;
        setExecutor(ServiceApi.config_UseSeperateThreadPool ? new OneThreadExecutor(TAG) : ServiceApi.defaultExecutor);
    }
    
	  /**
	  * Set active a new Executor
	  * @param new_executor : (Optional) A specific Executor you want to be used in sending requests. 
	  *                        If you don't assign new executor, ServiceApi uses default one.
	  *                        W/ this param, etc can use Executor as you want.
	  */
    public synchronized void setExecutor (ThreadPoolExecutor new_executor)
    {
        executor = new_executor;
    }
    
  /**
   * Set active a new base URL for api
   * @param new_url : (Optional) A base URL what you want to use in sending request
   */

    public synchronized void setUrl(String new_url)
    {
        baseUrl = new_url;
    }

    public static synchronized VidApi inst() {
        if (instance == null)
            instance = new VidApi();
        return instance;
    }

    /**
     * Only the first call stores the application context and initializes ServiceApi; the saved
     * version under "vid" is raised to VERSION when lower.
     */
    public static synchronized void initialize(Context context) 
    {
        if (appContext == null) 
        {
            appContext = context.getApplicationContext();
            ServiceApi.initialize(appContext);
            if (ServiceApi.getVersion("vid") < VERSION) {
                ServiceApi.saveVersion("vid", VERSION);
            }
        }
    }

    /**
     *   GET /ip?ip=<ip_address>
     *   ip parameter is optional.
     */
    public interface OnGeoIpListener
    {
        void onSSSApiVidGeoIp (boolean success, String ip, String country);
    }
    public void vidRequestGeoIp(OnGeoIpListener listener)
    {
        // Passes a null ip, which leaves the ip query parameter out of the request.
        vidRequestGeoIp(null, listener);
    }
    public void vidRequestGeoIp(String ip, final OnGeoIpListener listener)
    {
        HttpUrl url = HttpUrl.parse (baseUrl);
        HttpUrl.Builder newUrl = url.newBuilder();
        // The segment is appended after the base path, so a base path of /v1 yields /v1/ip.
        newUrl.addEncodedPathSegment("ip");
        // Null and empty ip both skip the parameter; addQueryParameter percent-encodes a given
        // value.
        if(!TextUtils.isEmpty(ip)) {
        	newUrl.addQueryParameter("ip", ip);
        }
        url = newUrl.build();

        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url.toString(), null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) {

                if (success && json != null)
                {
                    try {
                        JSONObject jobj = new JSONObject(json);
                        // getString throws when ip or country is missing, which ends in the
                        // failure call. A country of "NOT FOUND", in any case, still counts as
                        // success but is passed on as null.
                        String returned_ip = jobj.getString("ip");
                        String country = jobj.getString("country");
                        if (country != null && !country.equalsIgnoreCase("NOT FOUND")) {
                            listener.onSSSApiVidGeoIp (true, returned_ip, country);
                        }
                        else
                        {
                            listener.onSSSApiVidGeoIp (true, returned_ip, null);
                        }
                        return;
                    }
                    catch (Exception ignored) {
                    }
                }
                // Reached on transport failure, a null body, bad JSON or a missing field; both
                // strings are then null.
                listener.onSSSApiVidGeoIp (false, null, null);
            }
        });
        task.execute(executor, new Long[0]);
    }

    /**
     *   GET /episode/url?category=..&group_id=..&lang=..&season_no=..&episode_no=..[&device=..]
     *   returns the signed urls of the episode.
     */
    public interface OnSignedUrlListener
    {
        void onSSSApiVidSignedUrl (ArrayList<SignedUrlInfo> signedUrlInfoArr);
    }
    @Deprecated
    public void vidSignedUrl(EpisodeParams params, final OnSignedUrlListener listener)
    {
        HttpUrl oldurl = HttpUrl.parse (baseUrl);
        HttpUrl.Builder newUrl = oldurl.newBuilder()
        .addEncodedPathSegment("episode")
        .addEncodedPathSegment("url")						
        .addQueryParameter("category", params.category)
        .addQueryParameter("group_id", params.groupId)
        .addQueryParameter("lang", params.language)
        .addQueryParameter("season_no", params.seasonNo)
        .addQueryParameter("episode_no", params.episodeNo);
        if(!TextUtils.isEmpty(params.device)) {
        	newUrl.addQueryParameter("device", params.device);
        }

        HttpUrl url = newUrl.build();
        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url.toString(), null, new HttpRequestTask.ResponseHandler()
        {
            @Override
            public void handleResponse(boolean success, String json) 
            {
                if (success && json != null)
                {
                    try {
                        ArrayList<SignedUrlInfo> result = getSignedUrlArrayListInfo(json);
                        listener.onSSSApiVidSignedUrl (result);
                        return;
                    }
                    catch (Exception ignored) 
                    {
                    }
                }
                listener.onSSSApiVidSignedUrl (null);
            }
        });
        task.execute(executor, new Long[0]);
    }
	
    /**
     * Same reply handling as the EpisodeParams overload, but the episode is identified by the
     * single uid parameter.
     */
    public void vidSignedUrl(String uid, final OnSignedUrlListener listener)
    {
        HttpUrl oldUrl = HttpUrl.parse(baseUrl);
        HttpUrl.Builder newUrl = oldUrl.newBuilder()
        .addEncodedPathSegment("episode")
        .addEncodedPathSegment("url")
        .addQueryParameter("uid", uid);
        
        HttpUrl url = newUrl.build();

        HttpRequestTask task = ServiceApi.createHttpRequestTask(appContext, url.toString(), null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String json) 
            {
                if (success && json != null)
                {
                    try {
                        ArrayList<SignedUrlInfo> result = getSignedUrlArrayListInfo(json);
                        listener.onSSSApiVidSignedUrl (result);
                        return;
                    }
                    catch (Exception ignored) 
                    {
                    }
                }
                listener.onSSSApiVidSignedUrl (null);
            }
        });
        task.execute(executor, new Long[0]);
    }

    /**
     * Holds the request values as text, including season and episode numbers; the five-argument
     * constructor leaves device null, which keeps it out of the query.
     */
    public static class EpisodeParams
    {
    	public final String category;
    	public final String groupId;
    	public final String language;
    	public final String seasonNo;
    	public final String episodeNo;
    	public final String device;

    	public EpisodeParams(String category, String groupId, String language, String seasonNo,
				String episodeNo) {
			super();
			this.category = category;
			this.groupId = groupId;
			this.language = language;
			this.seasonNo = seasonNo;
			this.episodeNo = episodeNo;
			this.device = null;
		}

		public EpisodeParams(String category, String groupId, String language, String seasonNo,
				String episodeNo, String device) {
			super();
			this.category = category;
			this.groupId = groupId;
			this.language = language;
			this.seasonNo = seasonNo;
			this.episodeNo = episodeNo;
			this.device = device;
		}
    }

	/**
	 * One playable URL with its key. quality is taken from mb_per_min; for a single signed_url
	 * reply it is 0.0 and isDefault is always true.
	 */
	public static class SignedUrlInfo 
	{
		public final String url;
		public final String key;
		public final boolean isDefault;
		public final double quality;
		
		public SignedUrlInfo(final String url, final String key,
				final boolean isDefault, final double quality) {
			super();
			this.url = url;
			this.key = key;
			this.isDefault = isDefault;
			this.quality = quality;
		}			
	}
	
	/**
	 * isNull is true both for an absent key and for one mapped to JSON null, so either counts as
	 * having no episode files.
	 */
	public static boolean hasEpisodeFiles(JSONObject jobj) 
	{
		if(jobj != null) {
			return (!jobj.isNull("episode_files")) ? true : false;
		} 
		else {
			 return false;
		 }
	}
	
	public static boolean hasSignedUrl(JSONObject jobj) 
	{

		if(jobj != null) {
			return (!jobj.isNull("signed_url")) ? true : false;
		} else {
			 return false;
		 }
	}
	
	 public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(String json) throws JSONException 
	 {
		 return getSignedUrlArrayListInfo(new JSONObject(json));
	 }
	 
	 /**
	  * episode_files wins: when present, signed_url is ignored. Every file needs url, key, default
	  * and mb_per_min, and one missing or mistyped field throws JSONException for the whole list.
	  * A reply of {signed_url: s, key: k} yields one entry (s, k, true, 0.0), and a reply with
	  * neither key yields an empty list.
	  */
	 public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(JSONObject jobj) throws JSONException 
	 {
		 ArrayList<SignedUrlInfo> list = new ArrayList<>();
		 if(hasEpisodeFiles(jobj)) 
		 {
			 JSONArray jarr = jobj.getJSONArray("episode_files");
			 for (int i=0; i < jarr.length(); i++)
			 {
			    JSONObject anEpisodeFile = jarr.getJSONObject(i);
			    String url = anEpisodeFile.getString("url");
		    	String key = anEpisodeFile.getString("key");
		    	boolean isDefault = anEpisodeFile.getBoolean("default");
		    	double quality = anEpisodeFile.getDouble("mb_per_min");
		    	
			    list.add(new SignedUrlInfo(url, key, isDefault, quality));
			     
			 }
		 } 
		 else if(hasSignedUrl(jobj))
		 {
			 String url = jobj.getString("signed_url");
	    	String key = jobj.getString("key");
		    list.add(new SignedUrlInfo(url, key, true, 0.0));
		 }
		 
		 return list;
	 }

}
