/*
 * Checks the full-screen image and the in-app web page. ImageAct gets a review image URL in
 * EXTRA_URL and first shows the loading drawable, then the bitmap the server returns. A Firebase
 * data message whose category is "98" and whose message is a URL starts WebViewAct, which loads
 * that URL. WebViewAct's WebViewClient is then driven directly with a tel: link, an https link and
 * "close".
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.milalia.gondesselaludihati.act.main.ImageAct;
import com.milalia.gondesselaludihati.act.main.WebViewAct;
import com.milalia.gondesselaludihati.hlp.FirebaseMessagingService;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The full-screen image (ImageAct) and the in-app web page (WebViewAct). */
public class ImageWebViewTest extends StandInTest {

    @Test
    public void fullScreenImageShowsThePictureItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageAct.class)
                .putExtra(Utility.EXTRA_URL, Utility.URL_REVIEW_IMAGE + "r-1.png");
        ImageAct activity = Robolectric.buildActivity(ImageAct.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.image);

        // getCreatedFromResId gives the resource the drawable came from; drawables not built from
        // a resource report -1.
        assertEquals(R.drawable.loading, shadowOf(image.getDrawable()).getCreatedFromResId());
        // the placeholder gives way to the picture the server sends (neither placeholder nor error image)
        idleUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aLinkNotificationOpensTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created; onMessageReceived is called by hand with a built
        // RemoteMessage in place of a delivery.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("gondes@fcm").addData("category", "98")
                .addData("message", "https://www.example.com/berita").build());

        // The service starts the page from the application context, so the started intent is read
        // from the application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewAct.class.getName(), intent.getComponent().getClassName());
        // Launching WebViewAct with the captured intent checks that the URL travels in that
        // intent.
        WebViewAct activity = Robolectric.buildActivity(WebViewAct.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("https://www.example.com/berita", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksInThePageDialCloseOrAreRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAct.class)
                .putExtra(Utility.EXTRA_URL, "bukan alamat");
        WebViewAct activity = Robolectric.buildActivity(WebViewAct.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // A value that is not a URL makes setup show wrong_url_format as a toast.
        assertEquals(activity.getString(R.string.wrong_url_format), ShadowToast.getTextOfLatestToast());

        // Calling the installed client's shouldOverrideUrlLoading stands for a tap on a link in
        // the page; a tel: link must start a dial activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0221234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        // An ordinary https link is loaded in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/lain");
        assertEquals("https://www.example.com/lain", shadowOf(web).getLastLoadedUrl());

        // The literal "close" finishes the activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "close");
        assertTrue(activity.isFinishing());
    }
}
