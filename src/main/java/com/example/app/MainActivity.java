package com.example.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, creates the plugins and loads the launch page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is only filled once super.onCreate has read config.xml, so loadUrl must come
        // after it.
        loadUrl(launchUrl);
    }
}
