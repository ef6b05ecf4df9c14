/*
 * Fetches JSON and plain text over HTTP GET with Apache DefaultHttpClient and parses the results
 * with org.json. Most methods send the auth token as a "box=" cookie. Most catch their own
 * failures, log or print them, and return null, while getJSONFromUrlToFile passes network and file
 * errors to its caller. The fields json, jObj and jsonArray are shared by every call on one
 * instance, so one method's results can show up in another's. Only getJSONFromUrlToFile needs the
 * Context, so it must be used on an instance built with the Context constructor.
 */
package com.teltafen.tvepg.misc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdnJSONParser  {
	/**
	 * Null when the no-argument constructor was used; getJSONFromUrlToFile dereferences it.
	 */
	Context context;
	/**
	 * Neither field is cleared at the start of a call. getJSONFromUrl returns whatever jObj last
	 * held when parsing fails, and it reparses the old json text when reading fails;
	 * getStreamerFromUrl also writes json.
	 */
	private JSONObject jObj = null;
    private String json = "";
    private JSONArray jsonArray = null;
	
	// constructor
    public CdnJSONParser() {
 
    }

    public CdnJSONParser(Context context) {
        this.context = context;
    }
	
    /**
     * Reads the whole body, adding a newline after each line, and parses it as one object. The
     * status code is not checked, so an error page body is parsed too.
     */
    public JSONObject getJSONFromUrl(String url, String authToken) {
 
    	InputStream is = null;

        // Making HTTP request
        try {
        	
            // defaultHttpClient
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGetRequest = new HttpGet(url);
            // The token is put in by string concatenation, so a null token is sent as "box=null".
            httpGetRequest.addHeader("Cookie", "box=" + authToken);

            HttpResponse httpResponse = httpClient.execute(httpGetRequest);                
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();           
            
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        // If the request failed, is is still null here; the reader constructor then throws, the
        // generic catch logs it, and json keeps its previous text.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();
            if (is != null) {
                is.close();
            }
            json = sb.toString();

        } catch (Exception e) {
            Log.e("getJSONFromUrl", "Error converting result to String " + e.toString());
        }
 
        // try parse the string to a JSON object
        try {
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("getJSONFromUrl", "Error parsing data to a JSON Object " + e.toString());
        }
 
        return jObj;
 
    }

    /**
     * Returns only the first line of the body, or null if the body is empty or any step fails. The
     * status code is not checked.
     */
    public String getStreamerFromUrl(String url, String authToken) {
    	InputStream is = null;
    	String streamerFromJSON = null;

        // Making HTTP request
        try {
        	
            // defaultHttpClient
            DefaultHttpClient httpClient = new DefaultHttpClient();
            url = url.replaceAll("\\r\\n", "").trim();
            
            HttpGet httpGetRequest = new HttpGet(url);
            httpGetRequest.addHeader("Cookie", "box=" + authToken);

            HttpResponse httpResponse = httpClient.execute(httpGetRequest);                
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();           
            
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            // only the first line of the response holds the streamer
            streamerFromJSON = reader.readLine();
            sb.append(streamerFromJSON);

            reader.close();
            if (is != null) {
                is.close();
            }
            json = sb.toString();

        } catch (Exception e) {
            Log.e("getStreamerFromUrl", "Error converting result to String " + e.toString());
        }
 
        return streamerFromJSON;
 
    }

    // get a JSON array from url by HTTP GET, retrying once when the first attempt fails
    public JSONArray getJSONArrayFromUrl(String url, String authToken) {
    	// The third argument only changes the printed log line, so the second attempt sends
    	// exactly the same request. The result is also stored in the jsonArray field.
    	jsonArray = getJSONArrayFromUrl(url, authToken, 0);
    	if (jsonArray == null){
    		jsonArray = getJSONArrayFromUrl(url, authToken, 1);
    	}

    	return jsonArray;
    }
    /**
     * Returns null on a non-200 status, an empty body, a parse error or a network error, and logs
     * or prints each case.
     */
    public JSONArray getJSONArrayFromUrl(String url, String authToken, int retry){
	        JSONArray jsonArray = null;
	
	        // Making HTTP request
	        
	        try {
	        	System.out.println("JSON Parser URL :: " + url + " Retry: "+ retry);
	            // defaultHttpClient
	            DefaultHttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpGetRequest = new HttpGet(url);
	            httpGetRequest.addHeader("Cookie", "box=" + authToken);
	
	            Log.d("getJSONArrayFromUrl", "getJSONArrayFromUrl - " + httpGetRequest.getURI());
	            
	            HttpResponse httpResponse = httpClient.execute(httpGetRequest);                
	            StatusLine statusLine = httpResponse.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            // Only exactly 200 is accepted, so other 2xx codes such as 204 are handled as
	            // errors.
	            if (statusCode == 200) {
	            	HttpEntity httpEntity = httpResponse.getEntity();
	            	InputStream is = httpEntity.getContent();

	            	try {
	            		// The 16-character buffer size only affects how often the stream is read,
	            		// not the result.
	            		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 16);
	            		StringBuilder sb = new StringBuilder();
	            		String line = null;
	            		while ((line = reader.readLine()) != null) {
	            			sb.append(line + "\n");
	            		}
	            		reader.close();

	            		if(is != null) {
	            			is.close();
	            		}

	            		String jsonArrayString = sb.toString();

	            		// sb.toString() is never null, and because a newline follows every line
	            		// the string is empty only when the body had no lines at all.
	            		if (jsonArrayString != null && !jsonArrayString.isEmpty()) {

	            			jsonArray = new JSONArray(jsonArrayString);

	            		} else {
	            			Log.d("getJSONArrayFromUrl::Error Converting to Json: ", jsonArrayString);
	            		}

	            	} catch (JSONException e) {
	            		Log.e("getJSONArrayFromUrl", "Error parsing data " + e.toString());
	            	} catch (Exception e) {
	            		Log.e("getJSONArrayFromUrl", "Error converting result " + e.toString());
	            	}
	            } else {
	            	Log.d("getJSONArrayFromUrl::Error In Response Status: ", statusCode +"- "+ statusLine.getReasonPhrase());
	            }
	   
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        return jsonArray;
    	
    }
    
    public JSONObject getRequestConfigData(String tvanywhereurl, String request) {
    	
		System.out.println("postRequestConfigData " + tvanywhereurl + request);
		BasicHttpParams httpParam = new BasicHttpParams();
		HttpClient httpClient = new DefaultHttpClient(httpParam);
		HttpGet httpGetRequest = new HttpGet(tvanywhereurl + request);
		
		HttpResponse httpResponse = null;
		InputStream is = null;
		JSONObject jsonObject = null;
		
		try {
			httpResponse = httpClient.execute(httpGetRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200 ) {
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

				Log.d("RetrieveConfig", "RetrieveConfig Result -> " + statusCode);

				if (httpEntity != null) {
					try {
						// ISO-8859-1 turns each byte into one character, so any non-ASCII UTF-8
						// text arrives as several characters per symbol.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 16);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							// Lines are joined with no newline between them; whitespace between
							// JSON tokens is optional, so the parse is unaffected.
							sb.append(line);
						}
						reader.close();

						String jsonArrayString = sb.toString();

						if (jsonArrayString != null && ! jsonArrayString.isEmpty()) {
							jsonObject = new JSONObject(jsonArrayString);
						} else {
							Log.d("getJSONArrayFromUrl::Error Converting to Json: ", jsonArrayString);
						}

						if (is != null) {
							is.close();
						}

					} catch (JSONException e) {
						Log.e("getJSONArrayFromUrl", "Error parsing data " + e.toString());
						e.printStackTrace();
					} catch (Exception e) {
						Log.e("getJSONArrayFromUrl", "Error converting result " + e.toString());
						e.printStackTrace();
					}
				} else {
					Log.e("getRequestConfigData", "Error httpEntity = null");
				}
			} else {
				Log.d("RetrieveConfig", "RetrieveConfig JSON HTTP ERROR REQUEST Result -> " + statusCode);
			}
			
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
    
	/**
	 * Reads and parses only the first line of the body. Network and file errors go to the caller.
	 * A parse failure is printed and leaves jsonObject null, and that null is then written out;
	 * a parsed object is written as its JSON text.
	 */
	public void getJSONFromUrlToFile(String URL) throws FileNotFoundException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGetRequest = new HttpGet(URL);
		HttpResponse httpResponse = httpClient.execute(httpGetRequest);                
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream content = httpEntity.getContent();
		BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "UTF-8"));
		// readLine returns null on an empty body, and new JSONObject(null) then throws inside the
		// try, leaving jsonObject null.
		String s = buffer.readLine();
	
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// FileOutputStream creates the file or truncates an existing one, so each call replaces
		// the earlier cache contents.
		ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), "") + "cacheFile.srl"));
		// Write object out to disk
		out.writeObject(jsonObject == null ? null : jsonObject.toString());
		out.close();
	}
	
	
}
