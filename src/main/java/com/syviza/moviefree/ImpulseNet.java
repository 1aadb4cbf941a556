package com.syviza.moviefree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

//Fetches ad html in the background and shows it in ImpulseAd
public class ImpulseNet extends AsyncTask<Void, Void, Void> {

  public static String mUrl = "https://ads.example/a10/movie?a=1";
  Context mContext;
  StringBuilder sb;

  public ImpulseNet(Context context) {
      mContext = context;
  }

  @Override
  protected Void doInBackground(Void... arg0) {

    try {
        URL url = new URL(mUrl);
        BufferedInputStream bis = new BufferedInputStream(url.openStream());
        byte[] buffer = new byte[1024];
        int bytesRead;
        sb = new StringBuilder();
        String text;
        while ((bytesRead = bis.read(buffer)) > 0) {
            text = new String(buffer, 0, bytesRead);
            sb.append(text);
        }
        bis.close();
    } catch (MalformedURLException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
        sb = null;
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    //Nothing, or only part, was fetched, so there is no ad to show
    if (sb == null) {
        return;
    }
    //Create the new intent and pass the html to be loaded
    Intent i = new Intent(mContext, ImpulseAd.class);
    i.putExtra("html",sb.toString());
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(i);
  }

}
