/*
 * Downloads the body of one URL with an HTTP GET on a background thread and passes the text to a
 * ResultListener on the main thread, tagged with the id given at construction. doInBackground
 * calls fetch, which reads only the first URL through downloadUrl; onPostExecute hands the text to
 * deliverResult. An IOException becomes a fixed message string that is delivered just like a real
 * body, so a listener sees no type difference between the two.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, Void, String> {
    
    interface ResultListener {
        void onResult(int resultId, String result);
    }
    
    interface JsonListener {
        void onJson(JSONObject jo);
    }

    ResultListener listener;
    JsonListener jsonListener;
    private int resultId;
    
    public DownloadTask(int resultId, ResultListener resultListener) {
        this.resultId = -1;
        listener = resultListener;
        this.resultId = resultId;
    }
    
    /**
     * With this constructor resultId stays -1 and listener stays null, so deliverResult calls no
     * one.
     */
    public DownloadTask(JsonListener resultListener) {
        resultId = -1;
        jsonListener = resultListener;
    }
    
    protected String fetch(String... urls) {
        String result = null;
        try {
            result = downloadUrl(urls[0]);
        } catch (IOException e) {
            return "Unable to download the requested url.";
        }
        return result;
    }

    protected void deliverResult(String resultStr) {
        String result = resultStr;
        if (listener != null) {
            listener.onResult(resultId, result);
        }
    }
    
    @Override
    protected String doInBackground(String... urls) {
        return fetch(urls);
    }

    @Override
    // runs on the main thread once doInBackground() completes
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    private String downloadUrl(String url) throws IOException {
    	InputStream is = null;
    	try {
    		URL u = new URL(url);
    		// Play Services check before connecting; failures are only logged
    		try { 
    			com.google.android.gms.security.ProviderInstaller.installIfNeeded(AppContextProvider.getAppContext());
    		}
			catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			}
			catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}

    		HttpURLConnection huc = (HttpURLConnection) u.openConnection();
    		// The read timeout is 10 s between bytes and the connect timeout is 15 s. When either
    		// expires, an IOException reaches fetch, which returns the fixed message.
    		huc.setReadTimeout(10000 /* milliseconds */);
    		huc.setConnectTimeout(15000 /* milliseconds */);
    		huc.setRequestMethod("GET");
    		huc.setDoInput(true);
    		huc.connect();
    		huc.getResponseCode();
    		is = huc.getInputStream();
    		return readStream(is);
    	}
    	finally {
    		if (is!=null) is.close();
    	}
    }

    /**
     * The reader takes the platform default charset and rebuilds the text line by line, adding
     * "\n" after each line. For example, "a\r\nb" comes back as "a\nb\n". A read error is logged
     * and the text read so far is returned, and the stream is closed here as well as in
     * downloadUrl.
     */
    protected static final String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));     
        StringBuilder sb = new StringBuilder(); 
        String line = null; 
        try { 
            while ((line = reader.readLine()) != null) { 
                sb.append(line + "\n"); 
            } 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } finally { 
            try { 
            	is.close(); 
            } catch (IOException e) { 
                e.printStackTrace(); 
            } 
        }
        return sb.toString();
	}

}
