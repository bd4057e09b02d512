package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download task that parses the string result as JSON and hands it to the listener.
 */
public class JsonResultTask extends DownloadTask {
	
	@Override
	protected void onPostExecute(String result) {
		String resultStr = (String)result;
		deliverResult(resultStr);
	}
	
	public JsonResultTask(JsonListener listener)
	{
		super(listener);
	}

	@Override
	protected void deliverResult(String result)
	{
		// The JSON object to parse starts at the second opening brace
		int startIndex = result.indexOf("{");
		int nextStart = result.indexOf("{", startIndex + 1);
		int endIndex = result.lastIndexOf("}");
		if (nextStart < 0 || endIndex < nextStart)
		{
			// Not the expected shape; treated like malformed JSON.
			return;
		}
		String jsonToParse = result.substring(nextStart, endIndex);
		
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonToParse);
			if (jsonListener != null)
			{
				jsonListener.onJson(jsonObject);
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged; the listener is not called.
			e.printStackTrace();
		}
    	
	}


}
