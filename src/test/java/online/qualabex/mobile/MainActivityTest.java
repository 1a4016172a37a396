/*
 * Robolectric tests that launch MainActivity through its resolved launcher intent and check what
 * it shows, which URL it loads and which JavaScript it evaluates. Every test first calls start,
 * which fills the shared controller, activity and web fields for that test. The helpers find views
 * by their exact text in the decor view tree and click them. They then read the ShadowWebView's
 * last loaded URL and last evaluated script. Most assertions compare the visibility of the WebView
 * with the dashboard container, or look for fragments in the injected script.
 */
package online.qualabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each job of MainActivity, started from the launcher intent; the tests play the page engine through the WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * HOME is the site origin the activity loads first. Any URL under it, such as HOME +
   * "clubhouse", is a home-origin page, while ELSEWHERE stands for any other origin.
   */
  private static final String HOME = "https://loft-play.example/";
  private static final String ELSEWHERE = "https://elsewhere.example/page";
  /**
   * Filled by start. JUnit 4 makes a new test instance per method, so no state carries between
   * tests.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * Limiting the intent to this app's package means resolution can only find this app's own
   * launcher activity.
   */
  private static Intent launcherIntent() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  /**
   * Resolves the launcher entry and then builds the activity from an explicit class name. A
   * non-null bundle goes through setup(Bundle), so the activity restores from saved state as it
   * would after recreation.
   */
  private void start(Bundle saved) {
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcherIntent(), 0);
    Intent intent = launcherIntent().setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    controller = Robolectric.buildActivity(MainActivity.class, intent);
    controller = saved == null ? controller.setup() : controller.setup(saved);
    activity = controller.get();
    // web is the first WebView in a depth-first walk of the window.
    web = find(activity.getWindow().getDecorView(), WebView.class, null);
  }

  /**
   * Pre-order depth-first search that returns the first match. When text is given, the view is
   * cast to TextView, so text must only be passed with TextView types. Matching is exact, so "OPEN
   * MY LIVE LOFT  →" needs both spaces and the arrow.
   */
  private static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T found = find(((ViewGroup) v).getChildAt(i), type, text); if (found != null) return found; }
    return null;
  }

  /**
   * Returns null when no view shows exactly this text.
   */
  private TextView text(String text) { return find(activity.getWindow().getDecorView(), TextView.class, text); }

  /** Clicks the view that takes the click for this text: the text itself, or the row around it. */
  private void click(String text) { View v = text(text); while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); }

  private ShadowWebView engine() { return shadowOf(web); }
  private WebViewClient client() { return engine().getWebViewClient(); }
  /**
   * Climbs from the welcome text to the ancestor that shares the WebView's parent. That sibling is
   * the container the activity swaps with the WebView.
   */
  private View dashboard() { View v = text("Welcome to the loft!"); while (v.getParent() != web.getParent()) v = (View) v.getParent(); return v; }
  /**
   * Null until the activity evaluates a script; the theme test relies on this.
   */
  private String lastScript() { return engine().getLastEvaluatedJavascript(); }

  /** The page engine follows a redirect from the home page to a page on another origin. */
  private void leaveSite() { engine().pushEntryToHistory(HOME); engine().pushEntryToHistory(ELSEWHERE); client().onPageFinished(web, ELSEWHERE); }

  /**
   * Minimal request stub in which only the URL and the main-frame flag vary; it always reports a
   * GET with a gesture and no redirect.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private void assertGameShows() {
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(View.GONE, dashboard().getVisibility());
  }

  /**
   * The destination must appear as a JavaScript literal, e.g. var d='birds', next to an /api/me
   * call. The script itself is the failure message, so a mismatch prints it.
   */
  private void assertSection(String destination) {
    assertGameShows();
    assertTrue(lastScript(), lastScript().contains("var d='" + destination + "'") && lastScript().contains("/api/me"));
  }

  /**
   * Covers the manifest and first-launch state. Insets of 24 at the status bar and 48 at the
   * navigation bar must end up as the root's top and bottom padding.
   */
  @Test public void launchOpensOnDashboardWithHomeLoadingBehind() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    start(null);
    assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launcherIntent(), 0).activityInfo.name);
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
    assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET));
    int icon = app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName());
    assertTrue(icon != 0);
    assertEquals(icon, app.getApplicationInfo().icon);
    assertNull(activity.getActionBar());
    for (String t : new String[] {"PIGEON RACING ONLINE", "OPEN MY LIVE LOFT  →", "CREATE FREE ACCOUNT  →", "ALREADY A MEMBER? LOG IN  →", "My pigeons", "My club", "Federation", "Racing", "Live race & results", "Marketplace", "Breeding", "Live game data • Android-only mobile styling", "HOME", "BIRDS", "RACING", "MARKET"})
      assertNotNull(t, text(t));
    assertEquals(View.VISIBLE, dashboard().getVisibility());
    assertEquals(View.GONE, web.getVisibility());
    assertEquals(HOME, engine().getLastLoadedUrl());
    View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Only the root content view gets the insets here, so the padding must come from the
    // activity's own inset handling.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
    assertEquals(24, root.getPaddingTop());
    assertEquals(48, root.getPaddingBottom());
  }

  /**
   * While the home page is loaded, each section runs its script on the click. After leaving the
   * site, the click reloads HOME and holds the section. The held section survives a finish on
   * another origin and a finish after a main-frame error. It runs on the first finish that follows
   * a fresh onPageStarted, and only once: the next finish carries no var d=.
   */
  @Test public void sectionsRunAtOnceOnTheSiteAndWaitForTheHomePageElsewhere() {
    start(null);
    String[][] rows = {{"My pigeons", "birds"}, {"My club", "club"}, {"Federation", "federation"}, {"Racing", "racing"}, {"Live race & results", "live"}, {"Marketplace", "marketplace"}, {"Breeding", "breeding"}, {"OPEN MY LIVE LOFT  →", "loft"}};
    for (String[] row : rows) {
      click("HOME");
      click(row[0]);
      assertSection(row[1]);
    }
    leaveSite();
    click("HOME");
    click("Breeding");
    assertGameShows();
    assertEquals(HOME, engine().getLastLoadedUrl());
    client().onPageFinished(web, ELSEWHERE);
    assertFalse(lastScript().contains("var d='breeding'"));
    client().onReceivedError(web, request(HOME, true), null);
    client().onPageFinished(web, HOME);
    assertFalse(lastScript().contains("var d='breeding'"));
    client().onPageStarted(web, HOME, null);
    client().onPageFinished(web, HOME);
    assertSection("breeding");
    client().onPageFinished(web, HOME);
    assertFalse(lastScript().contains("var d="));
  }

  /**
   * On the site, the account buttons run show('landing') at once. Off the site, they fall back to
   * reloading HOME.
   */
  @Test public void accountButtonsShowTheLandingPage() {
    start(null);
    click("CREATE FREE ACCOUNT  →");
    assertGameShows();
    assertTrue(lastScript().contains("show('landing')"));
    leaveSite();
    click("HOME");
    click("ALREADY A MEMBER? LOG IN  →");
    assertGameShows();
    assertEquals(HOME, engine().getLastLoadedUrl());
  }

  /**
   * Bottom tabs map to sections: BIRDS to birds, RACING to racing and MARKET to marketplace. HOME
   * swaps back to the dashboard.
   */
  @Test public void tabsOpenSectionsAndHomeReturnsToDashboard() {
    start(null);
    click("BIRDS");
    assertSection("birds");
    click("RACING");
    assertSection("racing");
    click("MARKET");
    assertSection("marketplace");
    click("HOME");
    assertEquals(View.VISIBLE, dashboard().getVisibility());
    assertEquals(View.GONE, web.getVisibility());
  }

  /**
   * A finish on another origin evaluates nothing. A finish on a home-origin path injects the
   * theme, whose CSS travels base64-encoded inside atob('...').
   */
  @Test public void themeIsInjectedAfterEveryHomeOriginPageOnly() throws Exception {
    start(null);
    client().onPageFinished(web, ELSEWHERE);
    assertNull(lastScript());
    client().onPageFinished(web, HOME + "clubhouse");
    String script = lastScript();
    // 6 is the length of "atob('". The encoded text runs from there to the next "')".
    String encoded = script.substring(script.indexOf("atob('") + 6, script.indexOf("')", script.indexOf("atob('")));
    // Read relative to the test working directory, so the decoded CSS must match the asset byte
    // for byte.
    String css = new String(Files.readAllBytes(Paths.get("src/main/assets/mobile-makeover.css")), StandardCharsets.UTF_8);
    assertEquals(css, new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
    assertTrue(script.contains("classList.add('pro-android-app')"));
  }

  /**
   * A main-frame error recorded while the dashboard shows stays hidden until a section opens. HOME
   * hides the notice, and a later page finish does not clear it. Tapping the notice hides it and
   * reloads exactly once. A subresource error never shows it, and an error followed by a fresh
   * start and finish clears it.
   */
  @Test public void connectionNoticeFollowsMainFrameErrorsAndRetries() {
    start(null);
    TextView notice = text("Connection unavailable. Tap to retry.");
    client().onReceivedError(web, request(HOME, true), null);
    assertEquals(View.GONE, notice.getVisibility());
    click("My club");
    assertEquals(View.VISIBLE, notice.getVisibility());
    click("HOME");
    assertEquals(View.GONE, notice.getVisibility());
    click("RACING");
    assertEquals(View.VISIBLE, notice.getVisibility());
    client().onPageFinished(web, HOME);
    assertEquals(View.VISIBLE, notice.getVisibility());
    notice.performClick();
    assertEquals(View.GONE, notice.getVisibility());
    assertEquals(1, engine().getReloadInvocations());
    client().onReceivedError(web, request(HOME + "logo.png", false), null);
    assertEquals(View.GONE, notice.getVisibility());
    client().onReceivedError(web, request(HOME, true), null);
    client().onPageStarted(web, HOME, null);
    client().onPageFinished(web, HOME);
    click("HOME");
    click("RACING");
    assertEquals(View.GONE, notice.getVisibility());
  }

  /**
   * Same host, its www subdomain and subframes stay in the WebView. The same host over http goes
   * out as an ACTION_VIEW intent.
   */
  @Test public void siteLinksStayAndOthersGoToAnotherApp() {
    start(null);
    assertFalse(client().shouldOverrideUrlLoading(web, request(HOME + "market", true)));
    assertFalse(client().shouldOverrideUrlLoading(web, request("https://www.loft-play.example/race", true)));
    assertFalse(client().shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("http://loft-play.example/", true)));
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("http://loft-play.example/"), view.getData());
    // With checkActivities on, a start that nothing can resolve fails, so the mailto link must end
    // in the toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:club@elsewhere.example", true)));
    assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
  }

  /**
   * The first back goes back once through history that still holds another origin and keeps the
   * game showing. The second returns to the dashboard without another goBack, and the third
   * finishes the activity.
   */
  @Test public void backStepsThroughOtherOriginsThenDashboardThenFinishes() {
    start(null);
    click("Racing");
    leaveSite();
    activity.onBackPressed();
    assertEquals(1, engine().getGoBackInvocations());
    assertGameShows();
    activity.onBackPressed();
    assertEquals(1, engine().getGoBackInvocations());
    assertEquals(View.VISIBLE, dashboard().getVisibility());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * Destroying the controller must also destroy the WebView. The new activity restores the saved
   * history, ending on ELSEWHERE, rather than loading HOME again.
   */
  @Test public void recreationRestoresHistoryAndDestroyDestroysTheWebView() {
    start(null);
    leaveSite();
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved).pause().stop().destroy();
    assertTrue(engine().wasDestroyCalled());
    start(saved);
    assertEquals(ELSEWHERE, web.getUrl());
    assertEquals(ELSEWHERE, engine().getLastLoadedUrl());
  }
}
