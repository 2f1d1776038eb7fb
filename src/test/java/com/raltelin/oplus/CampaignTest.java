/*
 * Drives the campaign screens against the BackendServer that AppTest starts: the home screen's
 * campaigns button and its two choice dialogs produce the intent CampaignActivity is built from,
 * and its rows lead to CampaignDetailsActivity. The details test goes on into ImagePagerActivity,
 * where a page's image hides and shows its caption, saves into an album folder and shares.
 * Robolectric records started activities instead of launching them, so each helper builds the next
 * activity from the intent the previous one recorded. RefusingGallery takes the media store's
 * place for the last share.
 */
package com.raltelin.oplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Campaigns by region, and a campaign's details and images. */
public class CampaignTest extends AppTest {

    /** Home → campaigns button → province dialog → region dialog → the CampaignActivity it starts. */
    private static CampaignActivity openCampaigns(int province, int region) {
        // MainActivity is set up in full so its startup work runs. The wait then idles the main
        // looper until that work has stored a "campaigns" preference, and only after that is the
        // campaigns button pressed.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().contains("campaigns"));
        // Building CampaignActivity from the intent that choose returns does what starting it
        // would do, with the chosen province and region as extras.
        return Robolectric.buildActivity(CampaignActivity.class, choose(home, province, region)).setup().get();
    }

    /** The campaigns button's two dialogs, each confirmed after a tap on its item (none for -1). */
    private static Intent choose(MainActivity home, int province, int region) {
        // The click shows the province dialog. Each loop pass takes the latest alert dialog, so
        // the second pass gets the region dialog that the first confirm opened.
        home.findViewById(R.id.campainsButton).performClick();
        for (int item : new int[] {province, region}) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // An item of -1 skips the tap, so the dialog is confirmed with nothing chosen; the
            // last test uses this for the region.
            if (item >= 0)
                shadowOf(dialog).clickOnItem(item);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the confirm's work run, so the next dialog is shown or, after the second
            // pass, the activity start is recorded.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This returns the latest recorded start and removes it, so two choose calls on one home
        // each get their own intent.
        return shadowOf(home).getNextStartedActivity();
    }

    private static ListView list(CampaignActivity campaigns) {
        // The list has no view id; it is read as the first child of the activity's content frame.
        return (ListView) ((ViewGroup) campaigns.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String[] titles(ListView list) {
        // Each adapter item is cast to String, the title of that row.
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = (String) list.getAdapter().getItem(i);
        return titles;
    }

    private static ActivityController<CampaignDetailsActivity> details(String id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CampaignDetailsActivity.class);
        // These are the same two extras a row tap is checked to carry in the first test, so
        // details opens a campaign the way the list would.
        intent.putExtra("campaignId", id).putExtra("campaignTitle", title);
        return Robolectric.buildActivity(CampaignDetailsActivity.class, intent).setup();
    }

    @Test
    public void campaignsOfChosenRegionListedAndTapOpensDetails() {
        // مكة المكرمة (1) → جدة (1)
        CampaignActivity campaigns = openCampaigns(1, 1);
        ListView list = list(campaigns);
        // The region has exactly one campaign, and this is its title.
        assertArrayEquals(new String[] {"حملة جدة للتبرع بالدم"}, titles(list));

        // The id "2" comes from the campaign and not from the tapped position, which is 0.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(campaigns).getNextStartedActivity();
        assertEquals(CampaignDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("campaignId"));
        assertEquals("حملة جدة للتبرع بالدم", next.getStringExtra("campaignTitle"));
    }

    @Test
    public void detailsShownAndImagesPagedToggledSavedShared() throws Exception {
        // no album folder yet: the save makes it
        File album = new File(Environment.getExternalStorageDirectory(), "OPlus/Media/OPlus");
        CampaignDetailsActivity details = details("1", "حملة التبرع بالدم في الرياض").get();
        TextView description = details.findViewById(R.id.campaignDescriptionTextView);
        View imagesButton = details.findViewById(R.id.campaignImagesButton);
        // The test uses the images button's visibility to know the details fetch has finished. The
        // last test shows that it stays gone when the fetch fails.
        waitFor(() -> imagesButton.getVisibility() == View.VISIBLE);
        assertTrue(description.getText().toString().startsWith("حملة تبرع بالدم في المستشفى العام بالرياض"));

        imagesButton.performClick();
        Intent pagerIntent = shadowOf(details).getNextStartedActivity();
        // The pager is built from the intent that the images button recorded.
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pagerIntent).setup().get();
        ViewGroup viewPager = pager.findViewById(R.id.pager);
        View page = null;
        // The page is found by its caption rather than by position, looking only at the pages the
        // pager has made as child views.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            TextView caption = viewPager.getChildAt(i).findViewById(R.id.text);
            if (caption.getText().toString().equals("موقع الحملة"))
                page = viewPager.getChildAt(i);
        }
        TextView caption = page.findViewById(R.id.text);
        TouchImageView image = page.findViewById(R.id.image);
        // the long press is bound once the image has loaded from the server
        waitFor(image::isLongClickable);
        // Once the long press is bound, the loading wheel must be gone.
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());

        // Each tap flips the caption, first to invisible and then back to visible.
        image.performClick();
        assertEquals(View.INVISIBLE, caption.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, caption.getVisibility());

        // The positive button of the long-press dialog saves. Idling lets the save finish and show
        // its toast.
        image.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("تم حفظ الصورة في ألبوم OPlus", ShadowToast.getTextOfLatestToast());
        File[] saved = album.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, saved.length);
        try (InputStream in = new FileInputStream(saved[0])) {
            // The first four bytes must be the PNG file signature, so the file holds PNG data.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, in.readNBytes(4));
        }

        image.performLongClick();
        // The neutral button shares. The app starts a chooser that wraps an ACTION_SEND intent
        // carrying the image as a stream.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        // a gallery that refuses the image: the text alone is shared
        Robolectric.buildContentProvider(RefusingGallery.class).create(MediaStore.AUTHORITY);
        image.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent wrapped in this chooser now has the text but no stream.
        share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("هذه الصورة من OPlus", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A media store that takes no new image. */
    public static class RefusingGallery extends ContentProvider {
        /**
         * Returning true lets the provider be created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every insert answers null, so no image gets a content Uri.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void onlyTheChosenRegionIsListed() {
        // مكة المكرمة (1) → الطائف (2): the province has a campaign, but in جدة
        assertEquals(0, list(openCampaigns(1, 2)).getAdapter().getCount());

        // a second search from the same home, confirmed without a region, keeps none from the first
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 of the second dialog gives جدة here, as in the first test. The region is read
        // straight from the recorded intent.
        assertEquals("جدة", choose(home, 1, 1).getStringExtra("region"));
        Intent second = choose(home, 0, -1);
        assertEquals("الرياض", second.getStringExtra("province"));
        assertNull(second.getStringExtra("region"));
    }

    @Test
    public void failedDetailFetchTellsTheUser() throws Exception {
        // an unknown campaign: the server answers NotFound
        ActivityController<CampaignDetailsActivity> first = details("999", "حملة");
        // Robolectric starts each test with no toasts, so a count of one means this fetch's
        // failure has been reported.
        CampaignDetailsActivity unknown = first.get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("تعذر تحميل تفاصيل الحملة", ShadowToast.getTextOfLatestToast());
        // After the failure the images button stays hidden, and the title remains the one passed
        // in the intent.
        assertEquals(View.GONE, unknown.findViewById(R.id.campaignImagesButton).getVisibility());
        assertEquals("حملة", ((TextView) unknown.findViewById(R.id.campaignTitleTextView)).getText().toString());

        // the server refuses the caller (salt not its own): the fetch fails
        first.destroy();
        // signIn stores the new phone with its real salt. The next line overwrites that salt.
        signIn(newPhone());
        prefs().edit().putString("hash_salt", "00").commit();
        details("1", "حملة");
        // The count has to reach two, because the toast from the first part still counts.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("تعذر تحميل تفاصيل الحملة", ShadowToast.getTextOfLatestToast());
    }
}
