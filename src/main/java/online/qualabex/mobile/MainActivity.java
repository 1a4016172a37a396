/*
 * Presents a web game inside a WebView behind a native dashboard, and switches between the two
 * views inside one content frame. onCreate builds a header, a frame that stacks the WebView, a
 * spinner, a retry notice and the dashboard, and a bottom tab bar. Dashboard rows, buttons and
 * tabs call navigateTo or openWebsiteLanding. These reveal the WebView and then either run
 * JavaScript on the page that is already loaded, or load the home page and leave the destination
 * in pendingDestination for onPageFinished to replay. The WebViewClient callbacks share
 * pageLoadFailed and showingGame with showGame and showDashboard to decide whether the spinner and
 * the notice are visible. The stylesheet is read once from assets and injected again after each
 * home-origin page finishes.
 */
package online.qualabex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity {
  /**
   * Every "is the site loaded" decision in this class is a startsWith check against this prefix,
   * so a page on another origin counts as not loaded.
   */
  private static final String HOME = "https://loft-play.example/";
  private static final int NAVY = Color.rgb(12, 23, 42);
  private static final int CARD = Color.rgb(28, 46, 69);
  private static final int TEAL = Color.rgb(71, 224, 192);
  private static final int GOLD = Color.rgb(244, 190, 90);
  /**
   * showingGame is true while the WebView is in front. pendingDestination holds at most one
   * destination, and a later call overwrites an earlier one. An empty makeoverCss turns theming
   * off. pageLoadFailed is set only by a main-frame error and is cleared at the next page start.
   */
  private WebView web; private ProgressBar loading; private TextView connectionNotice; private LinearLayout dashboard; private FrameLayout content; private boolean showingGame=false; private String pendingDestination=null; private String makeoverCss=""; private boolean pageLoadFailed=false;

  /**
   * Converts dp to pixels and rounds to the nearest pixel by adding .5 before truncating: at
   * density 2.75, dp(10) gives 27.5 + .5 = 28.
   */
  private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+.5f);} 
  private GradientDrawable bg(int c,int r){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
  private TextView text(String t,int s,int c,boolean bold){ TextView v=new TextView(this); v.setText(t); v.setTextSize(s); v.setTextColor(c); if(bold)v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v; }
  private LinearLayout vertical(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
  /**
   * Negative arguments pass through unscaled, so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) keep
   * their meaning and only positive sizes are converted from dp.
   */
  private LinearLayout.LayoutParams lp(int w,int h){ return new LinearLayout.LayoutParams(w<0?w:dp(w),h<0?h:dp(h)); }
  private TextView action(String t,int bgc,int fg){ TextView v=text(t,15,fg,true); v.setGravity(Gravity.CENTER); v.setBackground(bg(bgc,15)); v.setPadding(dp(15),dp(14),dp(15),dp(14)); return v; }
  /**
   * Adds a 1dp-wide empty view of height h, which works as a vertical gap in the vertical layouts
   * it is used in.
   */
  private void spacer(LinearLayout parent,int h){ parent.addView(new View(this), lp(1,h)); }

  /**
   * The asset is read before any page can finish, so the first onPageFinished already has the CSS.
   * On API 35 and later the root is padded by the status and navigation bar insets so that content
   * stays clear of the system bars. The insets are returned unconsumed.
   */
  @Override public void onCreate(Bundle s){ super.onCreate(s); getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(NAVY); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); makeoverCss=readAsset("mobile-makeover.css"); LinearLayout root=vertical(); root.setBackgroundColor(NAVY); setContentView(root); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM){ root.setOnApplyWindowInsetsListener((v,i)-> { Insets ins=i.getInsets(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars()); v.setPadding(0,ins.top,0,ins.bottom); return i; }); root.requestApplyInsets(); }
    // The title column takes weight 1 and therefore pushes the badge to the right edge of the
    // header.
    LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(19),dp(14),dp(19),dp(14)); LinearLayout titles=vertical(); titles.addView(text("PIGEON RACING ONLINE",12,TEAL,true)); titles.addView(text("YOUR RACING WORLD",10,Color.rgb(164,188,207),false)); header.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); TextView badge=text("BETA 1.1",11,GOLD,true); badge.setPadding(dp(10),dp(8),dp(10),dp(8)); badge.setBackground(bg(CARD,14)); header.addView(badge); root.addView(header);
    // onReceivedError reacts only to main-frame failures, so a broken sub-resource never shows the
    // notice. onPageFinished also runs after a failed load, which is why it hides the notice and
    // replays pendingDestination only when pageLoadFailed is false, so it waits for the retry.
    // pendingDestination is cleared before navigateTo runs; the URL now matches HOME, so the call
    // runs the JavaScript instead of storing the destination again.
    // shouldOverrideUrlLoading keeps main-frame HTTPS links to the site's bare or www host inside
    // the WebView. Every other main-frame link goes to an ACTION_VIEW intent, a toast appears if
    // no app handles it, and the method returns true so the WebView never loads it.
    content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); web=new WebView(this); web.setBackgroundColor(Color.WHITE); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); web.getSettings().setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptCookie(true); web.setWebChromeClient(new WebChromeClient()); web.setWebViewClient(new WebViewClient(){ public void onPageStarted(WebView v,String u,Bitmap f){ pageLoadFailed=false; loading.setVisibility(showingGame?View.VISIBLE:View.GONE); connectionNotice.setVisibility(View.GONE);} public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){ if(r.isForMainFrame()){ pageLoadFailed=true; loading.setVisibility(View.GONE); connectionNotice.setVisibility(showingGame?View.VISIBLE:View.GONE); }} public void onPageFinished(WebView v,String u){ loading.setVisibility(View.GONE); if(!pageLoadFailed) connectionNotice.setVisibility(View.GONE); if(u.startsWith(HOME))applyMobileTheme(); if(pendingDestination!=null&&!pageLoadFailed&&u.startsWith(HOME)){String d=pendingDestination; pendingDestination=null; navigateTo(d);} } public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ if(!r.isForMainFrame())return false; Uri u=r.getUrl(); if("https".equalsIgnoreCase(u.getScheme())&&("loft-play.example".equalsIgnoreCase(u.getHost())||"www.loft-play.example".equalsIgnoreCase(u.getHost())))return false; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ex){Toast.makeText(MainActivity.this,"No app can open this link",Toast.LENGTH_SHORT).show();} return true;} }); content.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); loading=new ProgressBar(this); FrameLayout.LayoutParams pl=new FrameLayout.LayoutParams(dp(38),dp(38),Gravity.TOP|Gravity.CENTER_HORIZONTAL); pl.topMargin=dp(10); content.addView(loading,pl); loading.setVisibility(View.GONE);
    // A tap hides the notice and reloads; a new failure shows it again through onReceivedError.
    connectionNotice=text("Connection unavailable. Tap to retry.",14,Color.WHITE,true); connectionNotice.setGravity(Gravity.CENTER); connectionNotice.setPadding(dp(12),dp(14),dp(12),dp(14)); connectionNotice.setBackground(bg(Color.rgb(116,52,55),12)); FrameLayout.LayoutParams cn=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP); cn.setMargins(dp(14),dp(8),dp(14),0); content.addView(connectionNotice,cn); connectionNotice.setVisibility(View.GONE); connectionNotice.setOnClickListener(v->{connectionNotice.setVisibility(View.GONE); web.reload();});
    // After recreation the saved WebView history is restored instead of loading the home page. The
    // dashboard is added last, so it sits on top of the WebView in the frame.
    if(s!=null)web.restoreState(s); else web.loadUrl(HOME); dashboard=makeDashboard(); content.addView(dashboard,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    // The tab index picks the action: index 0 returns to the dashboard and the others map to site
    // sections. The final showDashboard call makes the app open on the dashboard while the home
    // page loads hidden behind it.
    LinearLayout nav=new LinearLayout(this); nav.setPadding(dp(10),dp(6),dp(10),dp(7)); nav.setBackgroundColor(Color.rgb(26,48,72)); String[] labels={"HOME","BIRDS","RACING","MARKET"}; for(int i=0;i<labels.length;i++){ TextView b=text(labels[i],12,i==0?TEAL:Color.WHITE,true); b.setGravity(Gravity.CENTER); b.setPadding(dp(2),dp(13),dp(2),dp(13)); final int idx=i; b.setOnClickListener(v->{ if(idx==0)showDashboard(); else if(idx==1)navigateTo("birds"); else if(idx==2)navigateTo("racing"); else navigateTo("marketplace"); }); nav.addView(b,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); } root.addView(nav); showDashboard(); }

  /**
   * items and targets are parallel arrays matched by index, so row i opens targets[i]; adding a
   * row needs an entry in both arrays. Both account buttons lead to the same site landing page.
   */
  private LinearLayout makeDashboard(){ ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); LinearLayout p=vertical(); p.setPadding(dp(18),dp(18),dp(18),dp(26)); scroll.addView(p); p.addView(text("YOUR RACING WORLD",12,TEAL,true)); spacer(p,8); p.addView(text("Welcome to the loft!",29,Color.WHITE,true)); spacer(p,7); p.addView(text("New racer or returning champion? Your racing world starts here.",14,Color.rgb(179,198,216),false)); spacer(p,20); LinearLayout card=vertical(); card.setPadding(dp(20),dp(20),dp(20),dp(20)); card.setBackground(bg(CARD,22)); card.addView(text("★  THE RACING HUB",12,GOLD,true)); spacer(card,9); card.addView(text("Every second counts.",24,Color.WHITE,true)); spacer(card,8); card.addView(text("Train your champions, manage your loft and follow the action — all connected to your live account.",14,Color.rgb(188,205,221),false)); spacer(card,17); TextView open=action("OPEN MY LIVE LOFT  →",TEAL,NAVY); open.setOnClickListener(v->navigateTo("loft")); card.addView(open); p.addView(card); spacer(p,13); LinearLayout authRow=new LinearLayout(this); authRow.setOrientation(LinearLayout.VERTICAL); TextView create=action("CREATE FREE ACCOUNT  →",GOLD,NAVY); create.setOnClickListener(v->openWebsiteLanding()); authRow.addView(create,lp(MATCH_PARENT,WRAP_CONTENT)); spacer(authRow,9); TextView login=action("ALREADY A MEMBER? LOG IN  →",CARD,Color.WHITE); login.setOnClickListener(v->openWebsiteLanding()); authRow.addView(login,lp(MATCH_PARENT,WRAP_CONTENT)); p.addView(authRow); spacer(p,22); p.addView(text("EXPLORE YOUR WORLD",13,GOLD,true)); spacer(p,11); String[][] items={{"♞","My pigeons","Manage your team and training"},{"⌂","My club","Club results, standings and clubhouse"},{"◎","Federation","Federation results, tables and programme"},{"⚑","Racing","Race entries, liberation and race day"},{"◉","Live race & results","Live Club result and arrivals"},{"◇","Marketplace","Birds, offers and sales"},{"✦","Breeding","Build your next generation"}}; String[] targets={"birds","club","federation","racing","live","marketplace","breeding"}; for(int i=0;i<items.length;i++){ LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(15),dp(15),dp(15),dp(15)); row.setBackground(bg(CARD,17)); TextView icon=text(items[i][0],24,TEAL,true); icon.setGravity(Gravity.CENTER); row.addView(icon,lp(38,45)); LinearLayout titles=vertical(); titles.setPadding(dp(10),0,dp(3),0); titles.addView(text(items[i][1],17,Color.WHITE,true)); spacer(titles,4); titles.addView(text(items[i][2],12,Color.rgb(177,196,213),false)); row.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(text("›",27,GOLD,false)); final String target=targets[i]; row.setOnClickListener(v->navigateTo(target)); p.addView(row); spacer(p,10); } spacer(p,10); p.addView(text("ANDROID BETA 1.1  •  Connected to loft-play.example",11,Color.rgb(150,173,194),false)); spacer(p,6); p.addView(text("Live game data • Android-only mobile styling",12,Color.rgb(150,173,194),false)); LinearLayout outer=vertical(); outer.setBackgroundColor(NAVY); outer.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); return outer; }
  /**
   * When a home-origin page is loaded, the page's own show('landing') runs, or the script
   * navigates to the site root if that function is absent. Otherwise the home page loads, which
   * already starts on the landing page.
   */
  private void openWebsiteLanding(){ showGame(); if(web.getUrl()!=null&&web.getUrl().startsWith(HOME)) web.evaluateJavascript("(function(){if(typeof show==='function')show('landing');else location.href='/';})();",null); else web.loadUrl(HOME); }
  // Runs the site's own section handler once the session is confirmed; otherwise loads the site and retries after the page finishes.
  private void navigateTo(String destination){ showGame(); if(web.getUrl()!=null&&web.getUrl().startsWith(HOME)){ String js="(function(){var d='"+destination+"';var actions={birds:function(){if(typeof openLoftBirdPage==='function')openLoftBirdPage('racing');else document.getElementById('myBirdsNav')?.click();},racing:function(){if(typeof show==='function')show('racingHome');},federation:function(){if(typeof loadFederationHub==='function')loadFederationHub();else if(typeof show==='function')show('federationHome');},live:function(){if(typeof loadClubhouse==='function'){loadClubhouse().then(function(){var box=document.getElementById('clubhouseLiveRace');if(box&&!box.classList.contains('hidden')){box.scrollIntoView({block:'start'});if(typeof openClubhouseRace==='function')openClubhouseRace();}else{var heading=document.getElementById('clubhouseClubName');if(heading)heading.scrollIntoView({block:'start'});}});}else if(typeof show==='function')show('clubhouse');},marketplace:function(){document.getElementById('marketplaceNav')?.click();},club:function(){if(typeof show==='function')show('clubHome');},breeding:function(){document.getElementById('breedingNav')?.click();},loft:function(){if(typeof openLoftHome==='function')openLoftHome();else document.getElementById('myBirdsNav')?.click();}};fetch('/api/me',{credentials:'same-origin'}).then(function(r){if(!r.ok){if(typeof show==='function')show('landing');return;}if(actions[d])actions[d]();}).catch(function(){if(typeof show==='function')show('landing');});})();"; applyMobileTheme(); web.evaluateJavascript(js,null); } else { pendingDestination=destination; web.loadUrl(HOME); }
  }
  /**
   * Returns an empty string on any read or decode failure, and applyMobileTheme then skips
   * theming.
   */
  private String readAsset(String name){ try(InputStream in=getAssets().open(name); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] buffer=new byte[4096]; int n; while((n=in.read(buffer))!=-1) out.write(buffer,0,n); return out.toString("UTF-8"); } catch(Exception e){ return ""; } }

  // Injects the bundled stylesheet into the page as a single style element, passed Base64-encoded to keep the JS literal safe.
  private void applyMobileTheme(){ if(makeoverCss.isEmpty()||web==null)return; String encoded=Base64.encodeToString(makeoverCss.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP); String js="(function(){if(!document.head)return;var s=document.getElementById('pro-android-mobile-theme');if(!s){s=document.createElement('style');s.id='pro-android-mobile-theme';document.head.appendChild(s);}s.textContent=decodeURIComponent(escape(atob('"+encoded+"')));document.documentElement.classList.add('pro-android-app');})();"; web.evaluateJavascript(js,null); }
  /**
   * showGame shows the notice again if the last main-frame load failed, so returning from the
   * dashboard still shows the error. showDashboard hides the spinner and the notice because both
   * overlay the frame the dashboard covers.
   */
  private void showGame(){ showingGame=true; dashboard.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); if(pageLoadFailed)connectionNotice.setVisibility(View.VISIBLE); } private void showDashboard(){ showingGame=false; web.setVisibility(View.GONE); dashboard.setVisibility(View.VISIBLE); loading.setVisibility(View.GONE); connectionNotice.setVisibility(View.GONE); }
  /**
   * Writes the WebView history into the bundle that onCreate passes to restoreState.
   */
  @Override protected void onSaveInstanceState(Bundle o){ web.saveState(o); super.onSaveInstanceState(o); }
  /**
   * Back steps through WebView history only while the page is off the home origin. On home-origin
   * pages it returns to the dashboard, and from the dashboard the default behaviour finishes the
   * activity.
   */
  @Override public void onBackPressed(){ if(showingGame&&web.canGoBack()&&web.getUrl()!=null&&!web.getUrl().startsWith(HOME))web.goBack(); else if(showingGame)showDashboard(); else super.onBackPressed(); }
  /**
   * Nulling web after destroy makes the null check in applyMobileTheme skip any later injection.
   */
  @Override protected void onDestroy(){ if(web!=null){web.destroy(); web=null;} super.onDestroy(); }
}
