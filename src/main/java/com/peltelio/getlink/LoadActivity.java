/*
 * Hosts the app's mobile site in two WebViews: a local welcome page in WV1 shows first, then WV2
 * loads the remote site after a delay and replaces it once its first page finishes. Links with
 * custom schemes are caught in the WebViewClient and turned into native actions: calendar events,
 * sharing, mail, dialling, video, and opening documents. Documents are first downloaded by
 * DownloadFileFromURL into a folder on external storage if they are not already there. When online
 * at creation, the activity also registers with GCM and shows pushed messages through a broadcast
 * receiver; onDestroy tears both down.
 */
package com.peltelio.getlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class LoadActivity extends Activity
{
  ProgressDialog progressDialog;
  // URL of the document last asked for; the link handler sets it just before starting a download,
  // and onPostExecute reads it to open the finished file.
  String fileURLdownloading = "";
  // Stays true until WV2 finishes its first page, which is when the welcome view is swapped out.
  boolean isInitialRequest = true;
  // Set when opening a PDF from the first page of the news view also reloads the home page;
  // onBackPressed then leaves the activity instead of returning to that news page.
  boolean isPDFviewerReset = false;
  // Measured once in onCreate and never refreshed, so later branches see the connection state from
  // launch.
  boolean hasInternet;
  static WebView WebViewMain = null;
  WebView WebViewWelcome = null;
  // Background registration with the app server; it is null when never started or already
  // finished, which onDestroy relies on.
  AsyncTask<Void, Void, Void> mRegisterTask;

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @SuppressLint({ "SetJavaScriptEnabled" })
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    CookieSyncManager.createInstance(this);
    
    // Everything GCM-related below runs only when a network was up at creation; offline launches
    // skip registration entirely.
    this.hasInternet = checkConnection();
    
    //GCM
    if(this.hasInternet){
    	checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(this);	
    	
        // Set the custom layout
        setContentView(R.layout.main);
    	
	    // Register custom Broadcast receiver such that it is triggered when new message arrives
        registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        
        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);

        // Check if regid already presents
        if (regId.equals("")) {
            // Register with GCM
            try{
            	GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
            }catch(Exception e){
            	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
        // A new id reaches the app server through GCMIntentService.onRegistered();
        // a kept one is registered here again.
        // Register on the app server, but not in the UI thread.
        // It's also necessary to cancel the thread onDestroy(),
        // hence the use of AsyncTask instead of a raw thread.
        final Context context = this;
        mRegisterTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A false result means the app server did not accept the id.
                boolean registered = ServerUtilities.register(context, regId);
                // Registration with the app server failed, so unregister
                // the device from GCM.
                if (!registered) {
                    GCMRegistrar.unregister(context);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mRegisterTask = null;
            }

        };
        mRegisterTask.execute(null, null, null);
        }
    }else{
    	// Set the custom layout
        setContentView(R.layout.main);
    }
    
    this.WebViewWelcome = findViewById(R.id.WV1);
    this.WebViewWelcome.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.WebViewWelcome.getSettings().setJavaScriptEnabled(true);
    this.WebViewWelcome.getSettings().setDomStorageEnabled(true); // use this for localStorage
    this.WebViewWelcome.getSettings().setDatabaseEnabled(true); // use this for sqlLite database 
    
    WebViewMain = findViewById(R.id.WV2);
    String myUserAgent = WebViewMain.getSettings().getUserAgentString();
    // Pages on the server can read the GCM id from the user agent; before the first registration
    // completes, the suffix is "REGID=" with nothing after it.
    myUserAgent = myUserAgent + " REGID=" + GCMRegistrar.getRegistrationId(this);
    WebViewMain.getSettings().setUserAgentString(myUserAgent);
    WebViewMain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    WebViewMain.getSettings().setJavaScriptEnabled(true);
    WebViewMain.getSettings().setDomStorageEnabled(true); // use this for localStorage
    WebViewMain.getSettings().setDatabaseEnabled(true); // use this for sqlLite database
    
    // getting the local path where our application will permanently store data
    final String databasePath = getApplicationContext().getDir("databases", MODE_PRIVATE).getPath();
    // set same database path for both webViews so the stored data is shared
    WebViewMain.getSettings().setDatabasePath(databasePath);
    WebViewWelcome.getSettings().setDatabasePath(databasePath);
    // show path of above database folder in the LOG Cat box
    Log.d("Jane Roe", databasePath);
    
    // The check ignores case, so any "Mobile" in the default agent string locks the screen to
    // portrait.
    if(myUserAgent.toLowerCase(Locale.ENGLISH).contains("mobile")){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    // 1024*1024*8 gives an application cache of 8,388,608 bytes.
    WebViewMain.getSettings().setAppCacheMaxSize(1024*1024*8);
    WebViewMain.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
    WebViewMain.getSettings().setAllowFileAccess(true);
    WebViewMain.getSettings().setAppCacheEnabled(true);
    WebViewMain.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    
    //show web viewer for PDF file
    WebViewMain.getSettings().setPluginState(WebSettings.PluginState.ON);
    
    //Forcing background to transparent
    WebViewMain.setBackgroundColor(Color.TRANSPARENT);
    
    WebViewMain.requestFocus();
    WebViewMain.setWebViewClient(new WebViewClient()
    {
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // external links are opened outside of the app
        if((url.startsWith("http://") || url.startsWith("https://")) && !url.startsWith("http://m.app.example/")){
      	  getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }else if (url.startsWith("ical://")){
      	  String[] urlParameters = url.substring(7).split("_");
      	  Calendar cal = Calendar.getInstance();
      	  
      	  // date is given as year/month/day[/hour/minute]
          cal.set(Integer.parseInt(urlParameters[1].split("/")[0]), Integer.parseInt(urlParameters[1].split("/")[1])-1, Integer.parseInt(urlParameters[1].split("/")[2]));
          // Five or more date parts mean an hour and minute are present; with only three, the time
          // of day stays at the current time, and the event is flagged all-day below.
          if(urlParameters[1].split("/").length>=5){
      		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(urlParameters[1].split("/")[3]));
      		cal.set(Calendar.MINUTE, Integer.parseInt(urlParameters[1].split("/")[4]));
          }
      	  
          // add calendar
          Intent add_calendar = new Intent(Intent.ACTION_EDIT);
          add_calendar.setType("vnd.android.cursor.item/event");
          
          // check if we have minute on the date and if not set allDay to TRUE else set to FALSE
          add_calendar.putExtra("allDay", !(urlParameters[1].split("/").length>=5));  
          
          add_calendar.putExtra("beginTime", cal.getTimeInMillis());
          // The end is the start plus 3,600,000 ms, so every event lasts one hour.
          add_calendar.putExtra("endTime", (cal.getTimeInMillis() + 60*60*1000));
      	  
          //code for adding the event title to add_calendar
          try {
          	add_calendar.putExtra("title", URLDecoder.decode(urlParameters[0], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
          	e.printStackTrace();
          }
          
          startActivity(add_calendar);
      	  return true;
        }else if (url.startsWith("ipdf://"))
        {
          // A document link is the same address with its scheme replaced, so the file is fetched
          // over plain http.
          String strSPDFurl = url.replace("ipdf://", "http://");
          fileURLdownloading = strSPDFurl;
          // A file already in the local folder is opened directly, without downloading it again.
          if (symexFileExists(strSPDFurl)) {
        	  symexViewer(strSPDFurl);
          } else {
        	  new DownloadFileFromURL().execute(strSPDFurl);
          }
          
          // reset the main page when the PDF was opened from the first page of the news view
          if (view.getOriginalUrl().contains("/news_view.php") && hasInternet
        		  && view.copyBackForwardList().getCurrentIndex() == 0) {
        	  isPDFviewerReset = true;
        	  WebViewMain.loadUrl("http://m.app.example/");
          }
          return true;
        }else
        {
          if (url.startsWith("snxx://"))
          {
            String[] strSHseparation = url.split("__");
            String strSHtitle = strSHseparation[1];
            String strSHurl = "http" + strSHseparation[0].substring(4);
            
            try {
    			strSHtitle = URLDecoder.decode(strSHtitle , "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
            
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSHtitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, strSHtitle + "\n" + strSHurl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "ACME Shareholders"));
            return true;
          }
          if (url.startsWith("xlsx://"))
          {
        	  // Spreadsheets follow the same rule as PDFs: open the local copy if present,
        	  // otherwise download and then open it.
        	  String strSXLSurl = url.replace("xlsx://", "http://");
        	  fileURLdownloading = strSXLSurl;
        	  if (symexFileExists(strSXLSurl)) {
        		  symexViewer(strSXLSurl);
        	  } else {
        		  new DownloadFileFromURL().execute(strSXLSurl);
        	  }
        	  
        	return true;  
          }
          if (url.startsWith("video://"))
          {
        	String strSVurl = url.replace("video://", "http://");
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The MIME type is guessed from the file name, so the outside player is chosen by the
            // URL's extension.
            i.setDataAndType(Uri.parse(strSVurl), URLConnection.guessContentTypeFromName(strSVurl));
            getApplicationContext().startActivity(i);
            return true;
          }
          if (url.startsWith("ioffline://")) {
        	  // The request is swallowed without action unless the current page is the offline
        	  // page.
        	  if(view.getOriginalUrl().contains("offline.php") == false) {
        		  return true;
        	  }
        	  
        	  // pass the names of the locally saved documents to the page
        	  String fnFind = "";
        	  String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
              File folder = new File(extStorageDirectory + "/" + "com.peltelio.getlink");
              
              // listFiles returns null when the folder does not exist, in which case an empty list
              // is passed to the page.
              File[] listOfFiles = folder.listFiles();
              if (listOfFiles != null) {
	              
				  for (int i = 0; i < listOfFiles.length; i++) 
				  {  
				      fnFind += (listOfFiles[i].getName()) + "^";
				  }
				  // Names are joined with "^" and the regex removes only the trailing one, so
				  // files a.pdf and b.xls give "a.pdf^b.xls".
				  fnFind = fnFind.replaceAll("\\^$", "");
              }
            
              Log.d("APP DEBUG", "Local files detected: \"" + fnFind + "\"");
              
              // The list reaches the page by calling its JavaScript function listSavedDocs through
              // a javascript: URL.
              WebViewMain.loadUrl("javascript:listSavedDocs(\""+fnFind+"\")");
              return true;
          }
          else {
        	  if(url.startsWith("exitapp://")){
        		System.exit( 0 );
        		return true;
        	  }
        	  else if(url.startsWith("mailto://")){
        		Uri uri = Uri.parse(url);
        		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        		sendIntent.setType("message/rfc822");
        		
        		try {
        			
        			// Each query parameter is added only when present, so a mail link without "to"
        			// opens the chooser with no recipient.
        			if(uri.getQueryParameter("to") != null)
        				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{URLDecoder.decode(uri.getQueryParameter("to"), "UTF-8")});
        			if(uri.getQueryParameter("subject") != null)
        				sendIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(uri.getQueryParameter("subject"), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
				}
        		
        		startActivity(sendIntent);
        		return true;
        	  }
	          else if(url.startsWith("tel:")){
	        	  Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        	  startActivity(callIntent);
	        	  return true;
	          }
        	  else{
    		  // Returning false lets the WebView load the URL itself; this covers the app's own
    		  // http pages and any scheme not handled above.
    		  return false;
        	  }
          }
        }
      }
      
      public void onPageFinished(WebView view, String url)
      {
        // The swap happens once, after the first page of the remote site has rendered, so the user
        // never sees a blank WV2.
        if (isInitialRequest) {
          isInitialRequest = false;
          findViewById(R.id.WV1).setVisibility(View.GONE);
          findViewById(R.id.WV2).setVisibility(View.VISIBLE);
        }
        // Cookies are flushed after every page so the language cookie read at the next launch is
        // current.
        CookieSyncManager.getInstance().sync();
        Log.i("___Jane___", "Synchronized!");
      }
    });
    WebViewMain.setWebChromeClient(new WebChromeClient());
    WebViewMain.requestFocus(View.FOCUS_DOWN);
    WebViewMain.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          // Taking focus on touch lets form fields in the page receive keyboard input.
          if (!v.hasFocus()) {
            v.requestFocus();
          }
          break;
        }
        return false;
      }
    });
    
    // The site's language cookie picks the welcome page; with the single-entry list the result is
    // always "en", found or not.
    String cookies = CookieManager.getInstance().getCookie("http://m.app.example/");
    final String[] listLangs = {"en"};
    String langDetected = "";
    for (String tmp : listLangs) {
    	if(cookies != null && cookies.contains("get_fr_lang="+tmp)){
    		langDetected = tmp;
    		Log.i("Jane", "Language is: "+tmp);
    	}
    }
    //when no language is detected use the first one in the list
    if(langDetected.length() == 0){
    	langDetected = listLangs[0];
    }
    
    // local welcome page for the detected language
	WebViewWelcome.loadUrl("file:///android_asset/www/index_"+langDetected+".html");
    
    //detect if online and show welcome screen
    if(hasInternet){
	    Bundle extras = getIntent().getExtras();
	    if(extras != null && extras.getString("app_entry") != null){
			// Loading is delayed by APP_DELAY so the welcome page shows first; a notification may
			// pass an "app_entry" path that is appended to the site address.
			new android.os.Handler().postDelayed(
			    new Runnable() {
			        public void run() {
			        	WebViewMain.loadUrl("http://m.app.example/"+getIntent().getExtras().getString("app_entry"));
			        }
			    }, CommonUtilities.APP_DELAY );			   	
	    }else{
			new android.os.Handler().postDelayed(
			    new Runnable() {
			        public void run() {
			        	WebViewMain.loadUrl("http://m.app.example/");
			        }
			    }, CommonUtilities.APP_DELAY );	    	
	    }
    }else{
    	// Offline launches get a dialog instead, and its only button loads the offline page in
    	// WV2.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	 builder.setMessage(R.string.message_no_net)
	   	        .setPositiveButton(R.string.btn_no_net, new DialogInterface.OnClickListener() {
	   	            public void onClick(DialogInterface dialog, int id) {
	   	                WebViewMain.loadUrl("http://m.app.example/offline.php");
	   	            }
	   	        });
 		// Create the AlertDialog object and show it
	   	AlertDialog dialog = builder.create();
	   	dialog.show();
    }
  }

  public void onBackPressed() {
	  if (WebViewMain.canGoBack())
	    {
	      if (WebViewMain.canGoBack()) {
	        if (this.isPDFviewerReset) {
	          // After a PDF reset, index 1 is the reloaded home page just above the news page, so
	          // back closes the activity rather than returning there.
	          if (WebViewMain.copyBackForwardList().getCurrentIndex() == 1) {
	            super.onBackPressed();
	          } else {
	            WebViewMain.goBack();
	          }
	        }
	        else
	          WebViewMain.goBack();
	      }
	      else {
	        super.onBackPressed();
	      }
	    }
	    else
	      super.onBackPressed();
  }
  
  public void onPause()
  {
    // WebView.onPause stops media and timers in the page while the activity is in the background.
    super.onPause();
    
    //for pausing of embedded HTML5 VIDEO
	WebViewMain.onPause();
  }

  public void onResume()
  {
    super.onResume();
    
    //for resuming of embedded HTML5 VIDEO
	WebViewMain.onResume();
  }
  
  class HTML5Audio extends WebChromeClient implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
  {
    public void onPrepared(MediaPlayer mediaplayer) {}

    public void onSeekComplete(MediaPlayer mp)
    {
    }

    public void onCompletion(MediaPlayer mp)
    {
      // The player is freed as soon as playback ends; onError returning false makes MediaPlayer
      // call onCompletion too, so errors also end in a release.
      mp.release();
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      return false;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
    }
  }

  // Downloads one file into the app's external storage folder while a horizontal progress dialog
  // is shown, then opens the file or reports failure.
  class DownloadFileFromURL extends AsyncTask<String, String, String>
  {
	/**
	 * Starts true and is cleared by any error, timeout or short download; onPostExecute reads it
	 * to choose between opening the file and a toast.
	 */
	private boolean isDownloaded = true;
	  
	protected void onPreExecute()
    {
      super.onPreExecute();
      // The dialog is kept in the activity field progressDialog, so only the most recent
      // download's dialog can be reached from it.
      progressDialog = new ProgressDialog(LoadActivity.this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCancelable(isFinishing());
      progressDialog.show();
    }

    protected String doInBackground(String... f_url)
    {
      String fnDownload = f_url[0].substring(f_url[0].lastIndexOf('/') + 1);
      // The folder was created earlier by symexFileExists, which the link handler always calls
      // before starting a download.
      String outFile = Environment.getExternalStorageDirectory() + "/com.peltelio.getlink/" + fnDownload;
      InputStream input = null;
      OutputStream output = null;
      try
      {
        URL url = new URL(f_url[0]);
        URLConnection conection = url.openConnection();
        // A read that stalls for 1500 ms raises SocketTimeoutException, which marks the download
        // failed.
        conection.setReadTimeout(1500);
        conection.connect();
        // getContentLength returns -1 when the server sends no length, and progress is then never
        // published.
        int lenghtOfFile = conection.getContentLength();

        byte[] data = new byte[1024];
        long total = 0L;
        
        input = new BufferedInputStream(conection.getInputStream());
        output = new FileOutputStream(outFile);

        int count;
        while ((count = input.read(data)) != -1) {
          total += count;
          if (lenghtOfFile > 0) {
            // The product is computed in long so large files do not overflow int; 512 bytes of
            // 2048 gives 25.
            publishProgress("" + (int)(100L * total / lenghtOfFile));
          }
          output.write(data, 0, count);
          
          // if cancelled then stop iteration
          if(isCancelled()){
        	  break;
          }
        }
        output.flush();
        output.close();
        input.close();
        
        // without a length (chunked, or empty) the download is whole when the stream ends
        if(lenghtOfFile > 0 && (int)(100L * total / lenghtOfFile) != 100){
        	this.isDownloaded = false;
        }
        
      } catch (SocketTimeoutException e) {
          this.isDownloaded = false;
          Log.d("APP DEBUG", "SocketTimeoutException");
      }catch (IOException e) {
    	  this.isDownloaded = false;
    	  Log.d("APP DEBUG", "IOException");
      } finally {
        closeQuietly(output);
        closeQuietly(input);
      }
      // A failed download's partial file is deleted so a later tap does not find it and open a
      // broken copy.
      if(!this.isDownloaded){
    	  File file = new File(outFile);
    	  file.delete();
    	  progressDialog.dismiss();
      }
      return null;
    }

    protected void onPostExecute(String file_url)
    {
      progressDialog.dismiss();
      
      if(this.isDownloaded){
    	  // Opens the URL saved in fileURLdownloading, not a value returned by doInBackground,
    	  // which is always null.
    	  symexViewer(fileURLdownloading);
      }else{
    	  Toast.makeText(getApplicationContext(), R.string.message_download_failed, Toast.LENGTH_SHORT).show();
      }
    }

    protected void onProgressUpdate(String... progress)
    {
      progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    /**
     * Null streams are skipped and close errors are only logged, so cleanup in finally never
     * throws.
     */
    private void closeQuietly(Closeable stream)
    {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
        Log.d("APP DEBUG", "IOException");
      }
    }
  }
  
  /** GCM **/
  @Override
	protected void onDestroy() {
	    super.onDestroy();

	    // Cancel AsyncTask
	    if (mRegisterTask != null) {
	        // Cancelling with interruption stops a server registration still running when the
	        // activity ends.
	        mRegisterTask.cancel(true);
	    }
	    
	    // the receiver may not be registered, so errors are ignored
	    try {
	      // The receiver is registered only on online launches, so unregistering can throw on
	      // offline ones; the catch keeps onDestroy going.
	      unregisterReceiver(mHandleMessageReceiver);
	    } catch (Throwable e) {
	    }
	    
	    Log.d("APP DEBUG", "onDestroy() is called!");
	    GCMRegistrar.onDestroy(getApplicationContext());
	}
	
	//final for GCM
	private final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        // Each broadcast carries the pushed text under EXTRA_MESSAGE, which is shown as a
		        // short toast.
		        String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
		        Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_SHORT).show();
		    }
		 };    
	
	// Fails fast at startup with the error_config message naming the missing setting.
	private void checkNotNull(Object reference, String name) {
	    if (reference == null) {
	        throw new NullPointerException(
	                getString(R.string.error_config, name));
	    }
	}
	
	// Returns true only when there is an active network that is both connected and available; no
	// network gives false.
	private boolean checkConnection() {
		final ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null &&
	    		activeNetwork.isConnected() &&
	    		activeNetwork.isAvailable()) {	    	
	        return true;
	    }
	    return false;
	}
	
	private void symexViewer(String link){
		// The extension is the text after the last "."; an extension not listed leaves the MIME
		// type empty.
		String fileExtension = link.substring(link.lastIndexOf(".") + 1);
		String mimeType = "";
		if (fileExtension.equals("pdf")){
			mimeType = "application/pdf";
		}else if(fileExtension.equals("mp4")){
			mimeType = "video/mp4";
        }else if(fileExtension.equals("xlsx")){
        	mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }else if(fileExtension.equals("xls")){
        	mimeType = "application/vnd.ms-excel";
        }
		
		try {
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The local path is built with the same last-segment rule as the download, so the
			// viewer opens the copy saved by DownloadFileFromURL.
			i.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/com.peltelio.getlink/" + link.substring(link.lastIndexOf('/') + 1)), mimeType);
			getApplicationContext().startActivity(i);
		} catch (Exception e) {
			// When no installed app can open the type, startActivity throws and the message is
			// shown as a toast.
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}		
	}
	
	// Besides answering whether the file is stored, this creates the download folder when it is
	// missing, which the later download needs.
	private boolean symexFileExists(String link){
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File folder = new File(extStorageDirectory + "/" + "com.peltelio.getlink");
        if (folder.exists()==false) 		
        	folder.mkdir();
        
        String localPathExist = Environment.getExternalStorageDirectory() + "/com.peltelio.getlink/" + link.substring(link.lastIndexOf('/') + 1);
        File fp = new File(localPathExist);
		return fp.exists();
	}

}
