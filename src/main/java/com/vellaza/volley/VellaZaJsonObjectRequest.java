/*
 * A Volley JSON request that carries cookies between calls through CookieUtils.
 * parseNetworkResponse saves the cookies from each response, and getHeaders sends the stored
 * cookies on each request. Bodies that VellaZaUtils.isJsonData rejects are converted by
 * parseJsonData before being parsed into a JSONObject. Encoding and JSON failures are returned as
 * ParseError responses, and the success listener is kept so deliverResponse can call it directly.
 */
package com.vellaza.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.vellaza.activity.util.CookieUtils;
import com.vellaza.activity.util.VellaZaUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求封装类
 * */
public class VellaZaJsonObjectRequest extends JsonObjectRequest {

	/**
	 * Needed only to look up the CookieUtils instance when parsing and when building headers.
	 */
	private Context context;
    private final Response.Listener<JSONObject> sucListener;

    public VellaZaJsonObjectRequest(Context context,int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> sucListener, Response.ErrorListener listener) {
        super(method, url, jsonRequest, sucListener, listener);
        this.context = context;
        this.sucListener = sucListener;         
    }
    
    public VellaZaJsonObjectRequest(Context context, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Defaults to GET while still passing the JSON body to the superclass.
        this(context,Method.GET, url, jsonRequest, listener, errorListener);
    }

    /**
     * 说明： 分发http的响应结果 参数： JSONObject response http的响应结果
     */
    protected void deliverResponse(JSONObject response) {
        sucListener.onResponse(response); 
    }
    
    /**
     * 说明： 解析http响应的字节流结果 参数： NetworkResponse response http响应的字节流结果
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {        	
        // Cookies are saved before the body is parsed, so they are stored even when parsing fails.
        try { 	
        	//存储Cookie信息
        	CookieUtils.getInstance(context).saveCookie(response.headers);
            //获取Json字符串
            String jsonStr = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
            //不是Json格式时进行转换
            if(!VellaZaUtils.isJsonData(jsonStr)){
            	jsonStr = VellaZaUtils.parseJsonData(jsonStr);
            }   
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The cache entry is derived from the response headers, so server caching rules apply
            // to the parsed object.
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    } 
    
    /**添加Cookie请求头**/
    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
    	// A fresh map holds only the stored cookie headers; no other headers are added here.
    	Map<String,String> mHeader= new HashMap<String,String>();  	    	
    		mHeader.putAll(CookieUtils.getInstance(context).getCookieMsg());		    	
    	return mHeader;
    }

}
