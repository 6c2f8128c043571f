/*
 * A page that wraps a web view fragment, takes its title and description from the fragment's
 * arguments, and tells the page's JavaScript when it is shown or hidden. Each transition posts a
 * "Before" and an "After" custom event back to back through the Cordova web view, and opening also
 * activates the fragment's web view.
 */
package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.plugin.JavascriptEventModule;
import com.googlecode.totallylazy.Function1;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaWebView;

public class WebViewPage extends BrowserWebViewPage<WebViewFragment>
{
    /**
     * Only stored and read back here, and false until setIsUnique is called.
     */
    private boolean isUnique = false;


    public WebViewPage(final Context context, final WebViewFragment fragment, final String navigatorLevel)
    {
        super(context, fragment, navigatorLevel);

        final Function1<String, String> getArg =
                Functions.function(s -> fragment.getArguments().getString(s));
        // A missing argument becomes an empty string rather than null.
        setTitle(Option.option(getArg.apply("title")).getOrElse(""));
        setDescription(Option.option(getArg.apply("description")).getOrElse(""));
    }


    @Override
    public void onHidePage()
    {
        final CordovaWebView webView = getFragment().cordovaWebView();
        // With no Cordova web view yet, no events are posted.
        if (webView != null)
        {
            JavascriptEventModule.postJsCustomEvent(webView, new JavascriptEventModule.JsCustomEvent("onHidePageBefore"));
            JavascriptEventModule.postJsCustomEvent(webView, new JavascriptEventModule.JsCustomEvent("onHidePageAfter"));
        }
    }
    @Override
    public void onOpenPage()
    {
        final CordovaWebView webView = getFragment().cordovaWebView();
        if (webView != null)
        {
            JavascriptEventModule.postJsCustomEvent(webView, new JavascriptEventModule.JsCustomEvent("onOpenPageBefore"));
            JavascriptEventModule.postJsCustomEvent(webView, new JavascriptEventModule.JsCustomEvent("onOpenPageAfter"));
        }

        if (getFragment().webView() != null)
        {
            // Runs whether or not the Cordova events were posted, because it depends on a
            // different view from the fragment.
            getFragment().webView().onActive();
        }
    }


    public @Override WebViewFragment getFragment() { return (WebViewFragment) super.getFragment(); }

    public boolean isUnique() { return isUnique; }
    public void setIsUnique(final boolean unique) { isUnique = unique; }
}
