/*
 * Checks through Robolectric the launcher list and the two web screens. The launcher's rows come
 * from a string array of class names, and tapping a row starts that class. Each web screen loads
 * its page from the assets folder and hands tel: and mailto: links to other apps. The second web
 * screen also reloads from its refresh menu item. Each test builds its activity fresh with
 * buildActivity().setup(), which runs create, start and resume.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherAndWebTest
{
	@Test
	public void launcherListsTheScreensByTitleAndOpensTheOneTapped()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is taken as the first child of the content frame, so this relies on the list
		// being the root of the launcher's layout.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getCount());
		// The array holds fully qualified class names in row order, so the index of a class name
		// is also the row position tapped below.
		int web = Arrays.asList(classes).indexOf(Website615312.class.getName());
		// The row shows the screen's title string, not its class name.
		assertEquals(launcher.getString(R.string.Website615312_activity_title), list.getItemAtPosition(web));

		// The started intent is only recorded by the shadow, not launched, so it can be read back
		// with getNextStartedActivity.
		list.performItemClick(null, web, web);
		assertEquals(Website615312.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void webScreenLoadsItsPageAndHandsLinksOn()
	{
		Website615311 screen = Robolectric.buildActivity(Website615311.class).setup().get();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		// The first screen is built with no page extra, and it loads index.html from its own asset
		// folder.
		assertEquals("file:///android_asset/Website615311/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(screen.getString(R.string.Website615311_activity_title), screen.getTitle());
		// A secure page loads no script or frame over plain HTTP.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

		// No dialer installed: the code's toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), startActivity fails when nothing resolves the intent.
		// Returning true still means the WebView does not load the tel: link itself.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:555-0100"));
		assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());

		// With checking off, startActivity succeeds for any intent and is only recorded, so the
		// mailto intent can be read back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());
	}

	@Test
	public void secondWebScreenOpensARequestedAssetPageAndRefreshes()
	{
		Intent intent = new Intent().putExtra("net.mivorio.dev710560.app826776.NAVIGATION_PAGE", "/more.html");
		Website615312 screen = Robolectric.buildActivity(Website615312.class, intent).setup().get();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Website615312/more.html", shadowOf(webView).getLastLoadedUrl());

		// The count is read before the click, so the check holds whatever the setup left in it.
		int reloads = shadowOf(webView).getReloadInvocations();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

		// The refresh item shows its progress while the page loads.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The client's callbacks are called by hand because the shadow WebView loads nothing and
		// never fires them itself.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/Website615312/more.html", null);
		assertTrue(refresh.isActionViewExpanded());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/Website615312/more.html");
		assertFalse(refresh.isActionViewExpanded());
	}
}
