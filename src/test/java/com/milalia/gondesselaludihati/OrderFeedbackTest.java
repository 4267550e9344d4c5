package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.milalia.gondesselaludihati.act.item.ItemReviewActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.act.ord.OrderGiveComplainActivity;
import com.milalia.gondesselaludihati.act.ord.OrderGiveReviewActivity;
import com.milalia.gondesselaludihati.act.ord.OrderSubmittedComplainActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import standin.Server;

/**
 * Reviewing a received order, complaining about an order (o-terima, bought from Toko Sinar).
 *
 * ImageView.setImageURI decodes a picked file through ImageDecoder, whose file descriptor Robolectric cannot close on
 * this JDK (java.io is not opened to it), so the shadow below shows the picked image by reading the same Uri with
 * BitmapFactory instead.
 */
@Config(shadows = OrderFeedbackTest.ShadowPickedImageView.class)
public class OrderFeedbackTest extends OrderStandInTest {

    @Implements(ImageView.class)
    public static class ShadowPickedImageView extends ShadowView {
        /**
         * Robolectric injects the ImageView being shadowed here, which lets the method call the
         * view's own setImageBitmap.
         */
        @RealObject
        private ImageView real;

        @Implementation
        protected void setImageURI(Uri uri) {
            // try-with-resources closes the resolver's stream whether or not decoding succeeds.
            try (InputStream in = real.getContext().getContentResolver().openInputStream(uri)) {
                real.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // If the Uri cannot be opened, the view is given a null bitmap instead of letting
                // the IOException leave setImageURI.
                real.setImageBitmap(null);
            }
        }
    }

    /**
     * The review is started from the detail for a result, so the test hands that result back
     * itself and then looks for the review from the item's side.
     */
    @Test
    public void aReviewWithStarsTextAndAPhotoShowsOnTheItem() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-terima");
        detail.findViewById(R.id.button_give_review).performClick();
        // Building the review screen from the very intent the detail started keeps every extra the
        // detail put in it.
        Intent give = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(OrderGiveReviewActivity.class.getName(), give.getComponent().getClassName());
        OrderGiveReviewActivity review = Robolectric.buildActivity(OrderGiveReviewActivity.class, give).setup().get();
        // The order number shows once the order has loaded; clicking earlier would act on an empty
        // form.
        idleUntil(() -> "GDS/2404/0007".equals(text(review, R.id.order_no)));

        ((LinearLayout) review.findViewById(R.id.rating_layout)).getChildAt(3).performClick();
        ((EditText) review.findViewById(R.id.give_review_note)).setText("Kopinya harum, pengiriman cepat.");
        // The picture slot is clicked before pickImage runs, in the order a user taps and then
        // chooses; the BitmapDrawable check then relies on ShadowPickedImageView having decoded
        // the picked Uri.
        firstPage(review.findViewById(R.id.image_pager)).performClick();
        pickImage(review);
        assertTrue(firstPage(review.findViewById(R.id.image_pager)).getDrawable() instanceof BitmapDrawable);
        review.findViewById(R.id.button_give_review).performClick();

        idleUntil(review::isFinishing);
        // A successful submit finishes the screen with RESULT_OK, the result the detail is given
        // below.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        JSONObject stored = Server.store().first("reviews", v -> "o-terima".equals(v.optString("order")));
        assertEquals("i-kopi", stored.getString("item"));
        // The star at child index 3 was clicked and the stored rating is 4, so the rating is the
        // index plus one; the later test's index 4 gives 5.
        assertEquals(4, stored.getInt("rating"));
        // The stored image name joins the order id with slot number 1, for the single photo
        // picked.
        assertEquals("review-o-terima-1.jpg", stored.getString("image"));

        // Robolectric does not pass the review's result back to the detail on its own, so
        // receiveResult delivers RESULT_OK with the original intent; the detail then hides its
        // review button.
        shadowOf(detail).receiveResult(give, Activity.RESULT_OK, null);
        idleUntil(() -> !shown(detail, R.id.button_give_review));

        // The item's review list is opened straight from the item id the stored review carries.
        Intent reviewsOfItem = new Intent(RuntimeEnvironment.getApplication(), ItemReviewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-kopi");
        ItemReviewActivity item = Robolectric.buildActivity(ItemReviewActivity.class, reviewsOfItem).setup().get();
        ListView reviews = item.findViewById(R.id.review_list);
        idleUntil(() -> reviews.getAdapter() != null);
        // The list starts with an empty header row
        View first = reviews.getAdapter().getView(1, null, reviews);
        assertTrue(texts(first).containsAll(List.of("Budi Santoso", "Kopinya harum, pengiriman cepat.")));
        // One photo was attached, so the review's image pager has one page.
        assertEquals(1, ((ViewPager) first.findViewById(R.id.review_images_pager)).getAdapter().getCount());
    }

    /**
     * The complaint screen is started without a result request, read with getNextStartedActivity,
     * and its submit leads on to the submitted-complaint screen.
     */
    @Test
    public void aComplaintWithAPhotoEndsOnTheSubmittedScreen() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-terima");
        detail.findViewById(R.id.button_complain).performClick();
        Intent complain = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderGiveComplainActivity.class.getName(), complain.getComponent().getClassName());
        OrderGiveComplainActivity activity = Robolectric.buildActivity(OrderGiveComplainActivity.class, complain).setup().get();

        ((EditText) activity.findViewById(R.id.give_complain_note)).setText("Segel kemasan sudah terbuka.");
        firstPage(activity.findViewById(R.id.image_pager)).performClick();
        pickImage(activity);
        assertTrue(firstPage(activity.findViewById(R.id.image_pager)).getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.button_give_complain).performClick();

        idleUntil(activity::isFinishing);
        // Finishing the complaint screen goes together with starting the submitted screen, which
        // the test then builds from that intent.
        Intent submitted = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSubmittedComplainActivity.class.getName(), submitted.getComponent().getClassName());
        JSONObject stored = Server.store().first("complaints", c -> "o-terima".equals(c.optString("order")));
        assertEquals("Segel kemasan sudah terbuka.", stored.getString("note"));
        // The image name embeds the complaint's own view_uid, so the expectation reads it from the
        // record: a view_uid of abc must give complain-abc-1.jpg.
        assertEquals("complain-" + stored.getString("view_uid") + "-1.jpg", stored.getJSONArray("images").getString(0));

        OrderSubmittedComplainActivity done = Robolectric.buildActivity(OrderSubmittedComplainActivity.class, submitted).setup().get();
        assertEquals(done.getString(R.string.order_submitted_complain_title), text(done, R.id.toolbar_title));
        done.findViewById(R.id.button_finish).performClick();
        // The finish button closes the submitted screen.
        assertTrue(done.isFinishing());
    }

    /**
     * The review screen is opened straight from the order id, without the detail, to check its own
     * rules.
     */
    @Test
    public void aReviewNeedsStarsAndTakesPhotosOnlyIfGiven() throws Exception {
        signIn("budi");
        OrderGiveReviewActivity review = open(OrderGiveReviewActivity.class, "o-terima");
        idleUntil(() -> "GDS/2404/0007".equals(text(review, R.id.order_no)));

        // With no star chosen the click shows the no-rating toast, the button stays enabled and no
        // review reaches the store.
        review.findViewById(R.id.button_give_review).performClick();
        assertEquals(review.getString(R.string.order_give_review_no_rating), ShadowToast.getTextOfLatestToast());
        assertTrue(review.findViewById(R.id.button_give_review).isEnabled());
        assertTrue(Server.store().all("reviews", v -> "o-terima".equals(v.optString("order"))).isEmpty());

        ((LinearLayout) review.findViewById(R.id.rating_layout)).getChildAt(4).performClick();
        // Child index 4 is the fifth star, stored as 5; no photo was picked, so image is stored as
        // JSON null, which isNull reports.
        review.findViewById(R.id.button_give_review).performClick();
        idleUntil(review::isFinishing);
        JSONObject stored = Server.store().first("reviews", v -> "o-terima".equals(v.optString("order")));
        assertEquals(5, stored.getInt("rating"));
        assertTrue(stored.isNull("image"));

        // Reviewed once: a second review of the same order is refused
        OrderGiveReviewActivity again = open(OrderGiveReviewActivity.class, "o-terima");
        ((LinearLayout) again.findViewById(R.id.rating_layout)).getChildAt(0).performClick();
        // The refusal arrives as a toast after the server answers, so the test waits for its text;
        // the screen stays open and the order keeps exactly one review.
        again.findViewById(R.id.button_give_review).performClick();
        idleUntil(() -> "Pesanan ini tidak dapat diulas".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, Server.store().all("reviews", v -> "o-terima".equals(v.optString("order"))).size());
    }

    /**
     * Submitting with neither note nor photo keeps the user on the complaint screen.
     */
    @Test
    public void anEmptyComplaintIsNotSent() throws Exception {
        signIn("budi");
        OrderGiveComplainActivity activity = open(OrderGiveComplainActivity.class, "o-terima");

        activity.findViewById(R.id.button_give_complain).performClick();

        assertEquals(activity.getString(R.string.order_give_complain_no_complain), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button_give_complain).isEnabled());
        assertFalse(activity.isFinishing());
        // The predicate c -> true matches every complaint, so the store must hold none at all, not
        // merely none for this order.
        assertTrue(Server.store().all("complaints", c -> true).isEmpty());
    }

    /**
     * Builds any order screen straight from an order id, put in EXTRA_SELECTED_ORDER_ID, and runs
     * it through setup.
     */
    private static <T extends Activity> T open(Class<T> screen, String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The picture slot of the first image in an image pager, once the pager has laid out its pages. */
    static ImageView firstPage(ViewPager pager) {
        // Pages appear only after the pager lays out; indexing earlier would make getChildAt
        // return null and the findViewById call throw.
        idleUntil(() -> pager.getChildCount() > 0);
        // Each page is added in front of the pages before it, so the first page is the last child
        return pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.image);
    }
}
