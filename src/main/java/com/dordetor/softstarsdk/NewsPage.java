/*
 * Loads a page URL supplied by the SDK server for the given game into a full-screen WebView. The
 * "fansflag" extra picks the fans-page endpoint or the news endpoint. The test or production host
 * is chosen when the activity is constructed. Each endpoint replies with JSON holding auth and
 * desc: auth 1 means desc is the URL to load, and anything else ends in a toast. Back returns
 * RESULT_OK.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

import org.json.JSONObject;

public class NewsPage extends Activity
{
  String fansUrl;
  WebView webView;
  private String baseUrl;
  private String gameId;
  private int webViewId;
  private int layoutId;
  private String fansFlag;
  String newsUrl;
  private boolean testMode;

  public NewsPage()
  {
    // Fixed at construction, so every request this activity makes goes to the same host.
    this.testMode = AnalyticsApplication.isDebug();
  }

  @Override
  public void onBackPressed()
  {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.layoutId = getResources().getIdentifier("newspage", "layout", getPackageName());
    setContentView(this.layoutId);
    this.webViewId = getResources().getIdentifier("webViewpage", "id", getPackageName());
    this.webView = ((WebView)findViewById(this.webViewId));
    Bundle extras = getIntent().getExtras();
    // getExtras is null when the intent carries no extras, so callers must supply at least
    // GAME_ID.
    this.gameId = extras.getString("GAME_ID");
    this.fansFlag = extras.getString("fansflag");
    ResponseFuture<String> future;
    FutureCallback<String> callback;
    // Only the exact value "fansflag" selects the fans endpoint. Any other value, including a
    // missing extra, falls to the news endpoint.
    if ("fansflag".equals(this.fansFlag))
    {
      this.baseUrl = this.testMode ? "https://sdk-test.example/auth_sdk/FansUrl/"
          : "https://sdk.example/auth_sdk/FansUrl/";
      // A POST with no body to the base URL plus the raw game id. A null id becomes the text
      // "null".
      future = Ion.with(getApplicationContext()).load("POST", this.baseUrl + this.gameId).asString();
      callback = new FutureCallback<String>()
      {
        // The error argument is never checked. A bad response, a missing field, or an auth value
        // that is not an integer string all throw into the catch and show a generic toast.
        @Override
        public final void onCompleted(Exception error, String result)
        {
          try
          {
            JSONObject json = new JSONObject(result);
            if (Integer.valueOf(json.getString("auth")).intValue() == 1)
            {
              NewsPage.this.fansUrl = json.getString("desc");
              // The client is set before loadUrl so that links followed inside the page stay in
              // this WebView.
              NewsPage.this.webView.setWebViewClient(new NoRedirectWebClient());
              NewsPage.this.webView.loadUrl(NewsPage.this.fansUrl);
              return;
            }
            // The fans failure shows the server's desc text, while the news branch shows a fixed
            // message.
            Toast.makeText(NewsPage.this, json.getString("desc"), Toast.LENGTH_LONG).show();
            return;
          }
          catch (Exception exception)
          {
            Toast.makeText(NewsPage.this, "錯誤:讀取頁面出現錯誤", Toast.LENGTH_LONG).show();
          }
        }
      };
    }
    else
    {
      this.baseUrl = this.testMode ? "https://sdk-test.example/auth_sdk/SDK_NewsUrl/"
          : "https://sdk.example/auth_sdk/SDK_NewsUrl/";
      future = Ion.with(getApplicationContext()).load("POST", this.baseUrl + this.gameId).asString();
      callback = new FutureCallback<String>()
      {
        @Override
        public final void onCompleted(Exception error, String result)
        {
          try
          {
            JSONObject json = new JSONObject(result);
            if (Integer.valueOf(json.getString("auth")).intValue() == 1)
            {
              NewsPage.this.newsUrl = json.getString("desc");
              NewsPage.this.webView.setWebViewClient(new NoRedirectWebClient());
              NewsPage.this.webView.loadUrl(NewsPage.this.newsUrl);
              return;
            }
            Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
            return;
          }
          catch (Exception exception)
          {
            Toast.makeText(NewsPage.this, "錯誤:讀取頁面出現錯誤", Toast.LENGTH_LONG).show();
          }
        }
      };
    }
    future.setCallback(callback);
  }

  /**
   * Returning false from shouldOverrideUrlLoading lets the WebView load every URL itself instead
   * of handing it to another app.
   */
  final class NoRedirectWebClient extends WebViewClient
  {
    private NoRedirectWebClient()
    {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      return false;
    }
  }
}
