package com.example.app;

import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;

/**
 * Builds what CordovaActivity.init builds from the app's config.xml, with a mocked web view in
 * place of the renderer: its sendPluginResult calls are what the JavaScript side would get.
 */
public class CordovaHost {
    /**
     * setup() drives the activity to resumed, so plugins can start activities and register
     * receivers on it.
     */
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final CordovaWebView webView = mock(CordovaWebView.class);
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final PluginManager pluginManager;

    public CordovaHost() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Plugins that read the context or preferences from the web view get the activity and the
        // config.xml preferences.
        when(webView.getContext()).thenReturn(activity);
        when(webView.getPreferences()).thenReturn(parser.getPreferences());
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        // This mirrors CordovaActivity.init, so activity and permission results sent through
        // cordova reach the plugins.
        cordova.onCordovaInit(pluginManager);
    }

    /** Calls as cordova.exec does with the callback id "cb", and gives the last result sent to it. */
    public PluginResult exec(String service, String action, String args) {
        // Every call reuses "cb", so if this call sends nothing, an earlier result for "cb" comes
        // back instead. A result sent only later is not seen either.
        pluginManager.exec(service, action, "cb", args);
        return lastResult("cb");
    }

    public PluginResult lastResult(String callbackId) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // This fails if nothing was ever sent for the id. getValue gives the most recent of all
        // captures.
        verify(webView, atLeastOnce()).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }
}
