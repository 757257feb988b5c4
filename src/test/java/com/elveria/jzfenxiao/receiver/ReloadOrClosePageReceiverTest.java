/*
 * Checks ReloadOrClosePageReceiver by calling onReceive directly on bare WebViews and activities.
 * With no url extra it reloads, and with one it acts only when the page's URL contains that text.
 * A params extra makes it load the URL with those parameters appended. A close extra finishes the
 * matching activity, except the one named in nclose.
 */
package com.elveria.jzfenxiao.receiver;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elveria.jzfenxiao.ShopCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReloadOrClosePageReceiverTest extends ShopCase {

    /**
     * Loads the URL first so the receiver has an address to match against; no page content is
     * needed.
     */
    private WebView page(String url) {
        WebView web = new WebView(app);
        web.loadUrl(url);
        return web;
    }

    @Test
    public void reloadsAllOrOnlyMatchingPages() {
        WebView cart = page("http://shop/cart.jsp");
        ShadowWebView shadow = shadowOf(cart);
        ReloadOrClosePageReceiver receiver = new ReloadOrClosePageReceiver(cart);
        receiver.onReceive(app, new Intent("reloadPage"));
        assertEquals(1, shadow.getReloadInvocations());
        receiver.onReceive(app, new Intent("reloadPage").putExtra("url", "order.jsp"));
        assertEquals(1, shadow.getReloadInvocations());
        receiver.onReceive(app, new Intent("reloadPage").putExtra("url", "cart"));
        assertEquals(2, shadow.getReloadInvocations());
    }

    @Test
    public void extraParamsJoinWithQuestionMarkOrAmpersand() {
        WebView plain = page("http://shop/a.jsp");
        // With no query in the URL, the parameters follow a question mark.
        new ReloadOrClosePageReceiver(plain).onReceive(app, new Intent().putExtra("url", "a.jsp").putExtra("params", "x=1"));
        assertEquals("http://shop/a.jsp?x=1", shadowOf(plain).getLastLoadedUrl());
        // With a query already there they follow an ampersand, so "a.jsp?y=2" becomes
        // "a.jsp?y=2&x=1".
        WebView query = page("http://shop/a.jsp?y=2");
        new ReloadOrClosePageReceiver(query).onReceive(app, new Intent().putExtra("url", "a.jsp").putExtra("params", "x=1"));
        assertEquals("http://shop/a.jsp?y=2&x=1", shadowOf(query).getLastLoadedUrl());
    }

    @Test
    public void closesMatchingPagesButTheSender() {
        Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // nclose carries the sender's toString, which tells the sender apart from other screens
        // showing the same URL.
        Intent close = new Intent("reloadPage").putExtra("close", "close").putExtra("url", "order").putExtra("nclose", sender.toString());
        new ReloadOrClosePageReceiver(sender, page("http://shop/order.jsp")).onReceive(app, close);
        new ReloadOrClosePageReceiver(other, page("http://shop/order.jsp")).onReceive(app, close);
        // Both pages match "order", but only the one not named in nclose finishes.
        assertFalse(sender.isFinishing());
        assertTrue(other.isFinishing());
    }
}
