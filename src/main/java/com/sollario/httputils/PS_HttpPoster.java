/*
 * Sends one HTTP POST off the main thread with OkHttp, as either a JSON body or form fields, and
 * hands the response text back. doInBackground builds and runs the request on a worker thread and
 * calls the optional response-code and completion listeners there. onPostExecute then reports to
 * the main listener, treating an empty result as cancellation. Set the optional listeners before
 * execute so the background run sees them.
 */
package com.sollario.httputils;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PS_HttpPoster extends AsyncTask<Object, Integer, String>
{
	private String url;
	private HttpPosterListener listener;
	private List<Pair<String, String>> nameValuePairs;
	private JSONObject mJObject;
	/**
	 * Set only by the constructors: true posts mJObject as JSON, false posts nameValuePairs as
	 * form fields.
	 */
	private boolean jsonMode = false;
	public final MediaType JSON = MediaType.parse("application/json");

	public PS_HttpPoster(String url, List<Pair<String, String>> nameValuePairs, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.nameValuePairs = nameValuePairs;
		this.jsonMode = false;
	}

	public PS_HttpPoster(String url, JSONObject mJObject, HttpPosterListener listener)
	{
		this.url = url;
		this.listener = listener;
		this.mJObject = mJObject;
		this.jsonMode = true;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		// Stays empty if any step throws, so onPostExecute reports cancelled; a successful call
		// with an empty body looks the same.
		String result = "";

		try
		{
			Request.Builder request = new Request.Builder()
					.url(url);

			if (jsonMode)
			{
				request.addHeader("Accept", "application/json");
				request.addHeader("Content-type", "application/json");
				request.post(RequestBody.create(mJObject.toString().getBytes(), JSON));
			}
			else
			{
				FormBody.Builder formBody = new FormBody.Builder();

				// A null or empty list still posts an empty form body.
				if (nameValuePairs != null && nameValuePairs.size() > 0)
				{
					for (Pair<String, String> param : nameValuePairs)
					{
						formBody.add(param.first, param.second);
					}
				}

				request.post(formBody.build());
			}

			request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36");

			OkHttpClient client = new OkHttpClient();

			Request requestObj = request.build();
			Response response = client.newCall(requestObj).execute();
			// Read regardless of status, so a 500 response with a body still reaches
			// listener.finished.
			result = response.body().string();

			// These callbacks run on the worker thread, not the main thread.
			if (_codeListener != null)
			{
				_codeListener.responseCode(response.code());
			}

			if (_completionListener != null)
			{
				// Cookies are parsed only when a completion listener is set.
				List<Cookie> cookieArray = Cookie.parseAll(requestObj.url(), response.headers());

				client.cookieJar().saveFromResponse(requestObj.url(), cookieArray);
				_completionListener.finished(result, cookieArray);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		if (result != null)
		{
			if (result.length() > 0)
			{
				if (listener != null)
				{
					listener.finished(result);
				}
			}
			else
			{
				if (listener != null)
				{
					listener.cancelled();
				}
			}
		}
		else
		{
			if (listener != null)
			{
				listener.cancelled();
			}
		}

		// Cleared after a single report so the finished task no longer references its caller.
		listener = null;
	}

	private HttpResponseCodeListener _codeListener;
	private HttpCompletionListener _completionListener;

	public void setResponseCodeListener(HttpResponseCodeListener listener)
	{
		_codeListener = listener;
	}

	public void setCompletionListener(HttpCompletionListener listener)
	{
		_completionListener = listener;
	}

	public interface HttpResponseCodeListener
	{
		void responseCode(int code);
	}

	public interface HttpCompletionListener
	{
		void finished(String result, List<Cookie> cookies);
	}

	public interface HttpPosterListener
	{
		public void finished(String result);

		public void cancelled();
	}

}
