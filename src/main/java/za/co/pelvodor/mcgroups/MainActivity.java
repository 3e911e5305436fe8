/*
 * Hosts the member portal in a WebView and keeps the native shell in step with it. Each resume
 * checks the network, then refreshFeatures fetches the server's feature list, which shows or hides
 * drawer items, sets the home path, FAB target, endpoint and session timeout, and when the session
 * has lapsed calls navigate to post the stored card credentials to the authenticate endpoint
 * inside the WebView. Drawer and option-menu taps load server pages with cache modes chosen by
 * per-section flags that expire after five minutes. msWebViewClient keeps in-domain https links
 * inside the WebView and swaps HTTP errors of app-started loads for bundled error pages, while
 * WebAppInterface lets page scripts store card, mobile and password, fetch the app signature and
 * start the push-permission flow. Shared state lives in McGroupSettings statics, the default
 * SharedPreferences and this activity's flags.
 */
package za.co.pelvodor.mcgroups;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import za.co.pelvodor.mcgroups.utils.AppSignatureUtils;
import za.co.pelvodor.mcgroups.utils.FirebaseTokenUtils;
import za.co.pelvodor.mcgroups.utils.NetworkUtils;
import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

/**
 * Main Activity that hosts the group WebView
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Tag for the token-refresh failure warning; the other error logs in this class use the
     * literal "MainActivity" instead.
     */
    private static final String TAG = "mcMainActivity";
    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    // Member variables
    private static WebView myWebView;
    /**
     * Spinner made visible before each app-started load and hidden in onPageFinished, so it stays
     * up across redirects until a page completes.
     */
    private ProgressBar mcProgressBar;
    private FloatingActionButton fab;
    /**
     * lastURL holds the URL of the last finished page and drives the back-button decision; homeUrl
     * is a path appended after the endpoint and can be replaced by the server's homeurl; fabTarget
     * is the server's FAB default, used only while no fab_preference is stored. Example: endpoint
     * mcgroups and homeUrl /promos give GROUP_URL + "/mcgroups/promos".
     */
    private String lastURL = "/promos", homeUrl = "/promos", fabTarget = "otp";

    /**
     * Per-section flags meaning the section has already been loaded from the network since the
     * last resetCached; while a flag is true, that section loads with LOAD_CACHE_ELSE_NETWORK.
     * hasOTP and hasScan mirror the server's otp and scan features and control FAB visibility and
     * the scan-related option items.
     */
    private boolean cacheReset     = true,    cacheMember     = false,   cacheInbox   = false,
            cacheStatement = false,    cacheTickets    = false,   cacheVGCards = false, cacheRewards = false, cacheMore = false,
            hasOTP         = false,    hasScan          = false;
    /**
     * Start of the current cache window, taken from SystemClock.elapsedRealtime so wall-clock
     * changes do not affect it; onNavigationItemSelected compares it against CACHE_TIMEOUT and
     * resetCached restarts it.
     */
    private long lastTime = 0;
    private final long CACHE_TIMEOUT = 300000; // 5 minutes
    /**
     * Idle time after which refreshFeatures re-authenticates; the server can replace it through
     * reauthtimeout, which is given in minutes.
     */
    private long SESSION_TIMEOUT = 900000; // 15 minutes default (in milliseconds)
    /**
     * elapsedRealtime of the last authenticateAndNavigate; it starts at 0, so the first difference
     * equals the whole time since boot.
     */
    private long lastAuthTime = 0;

    /**
     * Request codes passed with permission requests; onRequestPermissionsResult tells the results
     * apart only by these values, so they must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int QR_SCAN_REQUEST_CODE = 101;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    /**
     * Launcher for the scanner activity; it is registered in onCreate because activity-result
     * launchers must be registered before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> qrScannerLauncher;
    private RequestQueue requestQueue; // started by the first refreshFeatures, stopped in onDestroy

    /**
     * Splash keep-on-screen condition; onPageFinished and each local error or offline page load
     * set it false, so the splash stays until some page is shown.
     */
    private boolean stillLoading = true;
    /**
     * Set true by any close of the push dialog (either button, or back or an outside tap through
     * the dismiss listener) and reset only when the inbox is opened; it guards the dialog paths
     * from the bridge and after card updates.
     */
    private boolean askedForPush = false; // Only tracks the current app session
    /**
     * Forces the first successful refreshFeatures in this activity instance to authenticate even
     * when the session has not timed out; it is cleared right after that call.
     */
    private boolean isFirstLaunch = true; // Track if this is the first launch
    /**
     * Read in onCreate before the flag is written to preferences, so it stays false for the whole
     * first session and is true in later ones; requestPush uses it to skip the reminder snackbar
     * on first run.
     */
    private boolean hasLaunchedBefore = false; // Track if the app launched before

    // UI visibility control for scroll-based hide/show
    private int lastScrollY = 0;
    private boolean isAppBarVisible = true;
    private AppBarLayout appBarLayout;
    private View contentContainer;
    /**
     * Read on every scroll event, so changing it takes effect at once without reinstalling the
     * listener.
     */
    private boolean enableAppBarHideOnScroll = false; // Set to true to enable

    // Track programmatically loaded URLs to handle errors appropriately
    private Set<String> programmaticLoadUrls = new HashSet<>();
    /**
     * Builds the UI and its wiring only: it does not load the portal, because onResume, which
     * follows onCreate, runs refreshFeatures and that decides whether to authenticate. Offline at
     * creation it loads the offline page, and onResume repeats the network check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash remains while stillLoading is true, so every path that shows a page must
        // clear it or the app stays on the splash.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> stillLoading);
        /**
         * IMPORTANT
         * During startup we get all the app settings and info from the res values
         */
        McGroupSettings.loadSettings(this);
        // Must run before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Initialize UI components for hide/show functionality
        appBarLayout = findViewById(R.id.app_bar_layout);
        contentContainer = findViewById(R.id.content_container);
        mcProgressBar = findViewById(R.id.awv_progressBar);
        mcProgressBar.setVisibility(View.VISIBLE);
        lastTime = SystemClock.elapsedRealtime();
        // Assigned to a static field so the static sendOTP can reach the WebView without an
        // activity reference; a newer activity instance overwrites it.
        myWebView = findViewById(R.id.webview1);
        fab = findViewById(R.id.fab);
        // Initial FAB action opens the OTP page; updateFabBehavior replaces this listener once
        // features arrive.
        fab.setOnClickListener(view -> {
            mcProgressBar.setVisibility(View.VISIBLE);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/otp");
        });
        fab.setColorFilter(Color.WHITE);
        // Stays hidden until onPageFinished sees a promos or deck page with OTP enabled.
        fab.hide();
        // Always show the newer Scanner in Budiyev
        qrScannerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a successful result with a non-null qr_content extra reaches
                    // sendResultToAPI; cancelled scans are dropped without a message.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String qrCodeResult = data.getStringExtra("qr_content");
                            if (qrCodeResult != null) {
                                sendResultToAPI(qrCodeResult);
                            }
                        }
                    }
                }
        );
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        // Locate and gift cards start hidden; the feature response makes them visible when
        // enabled.
        MenuItem locateItem = menu.findItem(R.id.nav_locate);
        locateItem.setVisible(false);
        MenuItem giftCardItem = menu.findItem(R.id.nav_giftcards);
        giftCardItem.setVisible(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle binds the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Setup modern back button handling
        setupBackPressedHandling();

        // Check if app has launched before
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // First run: the default false is read, then true is written, so later launches see true
        // while this session keeps false.
        hasLaunchedBefore = preferences.getBoolean("has_launched_before", false);
        if (!hasLaunchedBefore) {
            // Mark app as launched
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("has_launched_before", true);
            editor.apply();
        }
        // Obtained before the network check, so menu handlers that log events have an instance
        // even when the app starts offline.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Check network connectivity before doing anything else
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Load offline page and return - don't do anything else
            runOnUiThread(this::loadOfflinePage);
            return;
        }
    }
    /**
     * Load error_500
     */
    private void loadErrorPage() {
        // Clearing stillLoading here releases the splash even if the asset page finishes loading
        // later.
        stillLoading = false;
        WebView webView = findViewById(R.id.webview1);
        webView.loadUrl("file:///android_asset/error_500.html");
    }
    /**
     * Load error_404
     */
    private void load404Page() {
        // Same as loadErrorPage, but with the not-found asset.
        stillLoading = false;
        WebView webView = findViewById(R.id.webview1);
        webView.loadUrl("file:///android_asset/error_404.html");
    }
    /**
     * Load offline page
     */
    private void loadOfflinePage() {
        // Used when the network check fails at create or resume time; it releases the splash the
        // same way.
        stillLoading = false;
        WebView webView = findViewById(R.id.webview1);
        webView.loadUrl("file:///android_asset/offline.html");
    }
    /**
     * Common initialization logic for both valid and invalid card scenarios
     */
    private boolean initializeApp() {
        // Fuller start-up variant: reads the saved endpoint, sends one getfeatures request on a
        // new queue, then creates the channel, calls PreferenceUtils.getUniqueId and calls
        // navigate without any session check. It returns false only if building or queueing
        // throws; feature or HTTP failures arrive later in the listeners and do not change the
        // return value.
        try {
            // Load the saved endpoint preference
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored endpoint is used for this request; the response may overwrite it, which
            // affects only later requests.
            McGroupSettings.GROUP_ENDPOINT = sharedPreferences.getString("app_endpoint", "mcgroups"); // default to "mcgroups"
            McGroupSettings.logIt("Loaded endpoint from preferences: " + McGroupSettings.GROUP_ENDPOINT);

            // Construct the API URL using VERSION and GROUP_ENDPOINT
            String mUrl = McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + "/api/getfeatures/" + McGroupSettings.VERSION;
            // Volley delivers both listeners on the main thread, so they can touch views directly.
            JsonObjectRequest jsonobj = new JsonObjectRequest(com.android.volley.Request.Method.GET, mUrl, null, response -> {
                McGroupSettings.logIt("Got getfeatures");
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    // Each getBoolean throws JSONException when its key is missing, which jumps to
                    // the catch; items handled before the missing key keep their new state and
                    // later ones keep their old state. Example: a response lacking rewards updates
                    // inbox and locate, then stops.
                    if ( response.getBoolean("inbox")) {
                        navigationView.getMenu().findItem(R.id.nav_inbox).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_inbox).setVisible(false);
                    }
                    if ( response.getBoolean("locate")) {
                        navigationView.getMenu().findItem(R.id.nav_locate).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_locate).setVisible(false);
                    }
                    if ( response.getBoolean("rewards")) {
                        navigationView.getMenu().findItem(R.id.nav_rewards).setVisible(true);
                        McGroupSettings.logIt("Rewards menu show.");
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_rewards).setVisible(false);
                        McGroupSettings.logIt("Rewards menu hide.");
                    }
                    if ( response.getBoolean("scan")) {
                        navigationView.getMenu().findItem(R.id.nav_scan).setVisible(true);
                        hasScan = true;
                        McGroupSettings.logIt("Scan menu show.");
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_scan).setVisible(false);
                        hasScan = false;
                        McGroupSettings.logIt("Scan menu hide.");
                        // set FAB
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("fab_preference", "otp");
                        editor.apply();
                    }
                    if ( response.getBoolean("statement")) {
                        navigationView.getMenu().findItem(R.id.nav_statement).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_statement).setVisible(false);
                    }
                    if ( response.getBoolean("tickets")) {
                        navigationView.getMenu().findItem(R.id.nav_tickets).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_tickets).setVisible(false);
                    }
                    if ( response.getBoolean("vgcards")) {
                        navigationView.getMenu().findItem(R.id.nav_giftcards).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_giftcards).setVisible(false);
                    }
                    if ( response.getBoolean("help")) {
                        navigationView.getMenu().findItem(R.id.nav_help).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_help).setVisible(false);
                    }
                    // Optional keys are checked with has, so their absence leaves the current
                    // label in place.
                    if ( response.has("tickets_label")) {
                        String ticketsLabel = response.getString("tickets_label");
                        navigationView.getMenu().findItem(R.id.nav_tickets).setTitle(ticketsLabel);
                    }



                    // Handle OTP availability and set it to true if missing
                    if (response.has("otp")) {
                        // hasOTP also decides whether onPageFinished can show the FAB.
                        if (response.getBoolean("otp")) {
                            navigationView.getMenu().findItem(R.id.nav_otp).setVisible(true);
                            hasOTP = true;
                            McGroupSettings.logIt("OTP feature enabled.");
                        } else {
                            navigationView.getMenu().findItem(R.id.nav_otp).setVisible(false);
                            hasOTP = false;
                            McGroupSettings.logIt("OTP feature disabled.");
                        }
                    } else {
                        // Default to true if "otp" is missing
                        navigationView.getMenu().findItem(R.id.nav_otp).setVisible(true);
                        hasOTP = true;
                        McGroupSettings.logIt("OTP feature enabled.");
                    }

                    // Handle otplabel update
                    if (response.has("otplabel")) {
                        String otpLabel = response.getString("otplabel");
                        navigationView.getMenu().findItem(R.id.nav_otp).setTitle(otpLabel);
                    }

                    // Handle homeurl and fabtarget assignments
                    if (response.has("homeurl")) {
                        homeUrl = response.getString("homeurl");
                    }

                    if (response.has("fabtarget")) {
                        fabTarget = response.getString("fabtarget");
                    }

                    // Handle endpoint update from server
                    if (response.has("endpoint")) {
                        // The server endpoint is stored and used for later requests; without the
                        // key only the in-memory value returns to mcgroups, while the stored
                        // preference keeps its earlier value, which initializeApp reads back on
                        // its next run.
                        String serverEndpoint = response.getString("endpoint");
                        // Update stored preference
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("app_endpoint", serverEndpoint);
                        editor.apply();
                        // Update runtime variable
                        McGroupSettings.GROUP_ENDPOINT = serverEndpoint;
                        McGroupSettings.logIt("Endpoint updated from server: " + serverEndpoint);
                    } else {
                        // Default to "mcgroups" if no endpoint specified
                        McGroupSettings.GROUP_ENDPOINT = "mcgroups";
                    }

                    // Call the method to update FAB behavior
                    updateFabBehavior();
                    // Rebuilds the options menu so onCreateOptionsMenu sees the new hasScan value.
                    invalidateOptionsMenu();
                } catch (Exception e) {
                    McGroupSettings.logIt("Exception in getfeatures");
                }
            }, error -> {
                McGroupSettings.logIt("Exception in json L424");
                // Only 404 and 502 load the error page here; 404 also resets the endpoint in
                // memory and in preferences so the next request goes to mcgroups. Other codes, and
                // failures with no response at all, are only logged.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 404) {
                        // Handle 404 error - likely invalid endpoint
                        Log.e("MainActivity", "404 Error - Invalid endpoint, reverting to 'mcgroups'");
                        // Revert to default endpoint
                        McGroupSettings.GROUP_ENDPOINT = "mcgroups";
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("app_endpoint", "mcgroups");
                        editor.apply();
                        // Load error page
                        runOnUiThread(() -> loadErrorPage());
                    } else if (statusCode == 502) {
                        // Handle 502 Bad Gateway error
                        Log.e("MainActivity", "502 Bad Gateway Error");
                        runOnUiThread(() -> loadErrorPage());
                    } else {
                        Log.e("MainActivity", "Error in API call: " + statusCode);
                    }
                } else {
                    Log.e("MainActivity", "Error in API call: " + error.toString());
                }
            });
            // 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes) on-disk cache in the app cache
            // directory.
            DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024 * 10);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // This queue lives in a local variable, separate from the requestQueue field that
            // refreshFeatures reuses and onDestroy stops.
            RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.add(jsonobj);
            createNotificationChannel();
            PreferenceUtils.getUniqueId(this);
            // Obtain the Firebase Analytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // navigate runs at once, without waiting for the feature response, so it uses the
            // endpoint read from preferences above.
            navigate();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error during initialization: ", e);
            return false;
        }
    }
    /**
     * Refresh features when app resumes (lightweight version)
     * Only re-authenticate if forced or session timeout reached
     */
    private boolean refreshFeatures() {
        // Resume-time path: queues a getfeatures request and returns at once; the listener applies
        // the features, then decides about re-authentication. Unlike initializeApp, any exception
        // in the listener and every HTTP or network failure load the error page. It returns false
        // only when building or queueing the request throws, and onResume turns that into the
        // error page.
        try {
            // Construct the API URL using VERSION and GROUP_ENDPOINT
            String mUrl = McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + "/api/getfeatures/" + McGroupSettings.VERSION;
            // The response handler repeats initializeApp's feature mapping, then adds the session
            // timeout, forced re-authentication and the elapsed-time check.
            JsonObjectRequest jsonobj = new JsonObjectRequest(com.android.volley.Request.Method.GET, mUrl, null, response -> {
                McGroupSettings.logIt("Got getfeatures");
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    if ( response.getBoolean("inbox")) {
                        navigationView.getMenu().findItem(R.id.nav_inbox).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_inbox).setVisible(false);
                    }
                    if ( response.getBoolean("locate")) {
                        navigationView.getMenu().findItem(R.id.nav_locate).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_locate).setVisible(false);
                    }
                    if ( response.getBoolean("rewards")) {
                        navigationView.getMenu().findItem(R.id.nav_rewards).setVisible(true);
                        McGroupSettings.logIt("Rewards menu show.");
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_rewards).setVisible(false);
                        McGroupSettings.logIt("Rewards menu hide.");
                    }
                    if ( response.getBoolean("scan")) {
                        navigationView.getMenu().findItem(R.id.nav_scan).setVisible(true);
                        hasScan = true;
                        McGroupSettings.logIt("Scan menu show.");
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_scan).setVisible(false);
                        hasScan = false;
                        McGroupSettings.logIt("Scan menu hide.");
                        // set FAB
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("fab_preference", "otp");
                        editor.apply();
                    }
                    if ( response.getBoolean("statement")) {
                        navigationView.getMenu().findItem(R.id.nav_statement).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_statement).setVisible(false);
                    }
                    if ( response.getBoolean("tickets")) {
                        navigationView.getMenu().findItem(R.id.nav_tickets).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_tickets).setVisible(false);
                    }
                    if ( response.getBoolean("vgcards")) {
                        navigationView.getMenu().findItem(R.id.nav_giftcards).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_giftcards).setVisible(false);
                    }
                    if ( response.getBoolean("help")) {
                        navigationView.getMenu().findItem(R.id.nav_help).setVisible(true);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_help).setVisible(false);
                    }
                    if ( response.has("tickets_label")) {
                        String ticketsLabel = response.getString("tickets_label");
                        navigationView.getMenu().findItem(R.id.nav_tickets).setTitle(ticketsLabel);
                    }
                    // Handle OTP availability and set it to true if missing
                    if (response.has("otp")) {
                        if (response.getBoolean("otp")) {
                            navigationView.getMenu().findItem(R.id.nav_otp).setVisible(true);
                            hasOTP = true;
                            McGroupSettings.logIt("OTP feature enabled.");
                        } else {
                            navigationView.getMenu().findItem(R.id.nav_otp).setVisible(false);
                            hasOTP = false;
                            McGroupSettings.logIt("OTP feature disabled.");
                        }
                    } else {
                        // Default to true if "otp" is missing
                        navigationView.getMenu().findItem(R.id.nav_otp).setVisible(true);
                        hasOTP = true;
                        McGroupSettings.logIt("OTP feature enabled.");
                    }
                    // Handle otplabel update
                    if (response.has("otplabel")) {
                        String otpLabel = response.getString("otplabel");
                        navigationView.getMenu().findItem(R.id.nav_otp).setTitle(otpLabel);
                    }
                    // Handle homeurl and fabtarget assignments
                    if (response.has("homeurl")) {
                        homeUrl = response.getString("homeurl");
                    }
                    if (response.has("fabtarget")) {
                        fabTarget = response.getString("fabtarget");
                    }
                    // Handle endpoint update from server
                    if (response.has("endpoint")) {
                        String serverEndpoint = response.getString("endpoint");
                        // Update stored preference
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("app_endpoint", serverEndpoint);
                        editor.apply();
                        // Update runtime variable
                        McGroupSettings.GROUP_ENDPOINT = serverEndpoint;
                        McGroupSettings.logIt("Endpoint updated from server: " + serverEndpoint);
                    } else {
                        // Default to "mcgroups" if no endpoint specified
                        McGroupSettings.GROUP_ENDPOINT = "mcgroups";
                    }
                    
                    // Handle session timeout from server
                    if (response.has("reauthtimeout")) {
                        int timeoutMinutes = response.getInt("reauthtimeout");
                        // The product is computed in int before being stored in the long; for
                        // example 30 gives 30 × 60 × 1000 = 1,800,000 ms. Values above 35,791
                        // minutes exceed the int range and wrap.
                        SESSION_TIMEOUT = timeoutMinutes * 60 * 1000; // Convert minutes to milliseconds
                        McGroupSettings.logIt("Session timeout updated to " + timeoutMinutes + " minutes");
                    }
                    
                    // Check for forced re-authentication
                    boolean forceReauth = false;
                    // An absent reauth key means false; a true value re-authenticates on this
                    // resume regardless of elapsed time.
                    if (response.has("reauth")) {
                        forceReauth = response.getBoolean("reauth");
                        if (forceReauth) {
                            McGroupSettings.logIt("Server requested force re-authentication");
                        }
                    }

                    // Call the method to update FAB behavior
                    updateFabBehavior();
                    invalidateOptionsMenu();
                    
                    // Check if we need to re-authenticate
                    long currentTime = SystemClock.elapsedRealtime();
                    // Example: last auth at 1,000,000 ms and now 1,600,000 ms gives 600,000, under
                    // the 900,000 default, so there is no re-authentication unless it is forced or
                    // this is the first launch.
                    long timeSinceLastAuth = currentTime - lastAuthTime;
                    
                    // Checked after the menu and FAB updates, so navigate sees the endpoint this
                    // response just set.
                    if (forceReauth || timeSinceLastAuth > SESSION_TIMEOUT || isFirstLaunch) {
                        // Re-authenticate and navigate
                        McGroupSettings.logIt("Re-authentication required: forceReauth=" + forceReauth + 
                              ", timeSinceAuth=" + (timeSinceLastAuth/1000) + "s, timeout=" + (SESSION_TIMEOUT/1000) + "s, isFirstLaunch=" + isFirstLaunch);
                        authenticateAndNavigate();
                        // Cleared after the call even when authentication fails, since
                        // authenticateAndNavigate reports failure only through its return value,
                        // which this branch does not read.
                        isFirstLaunch = false;
                    }
                } catch (Exception e) {
                    McGroupSettings.logIt("Exception in getfeatures");
                    // A missing required key, or any other exception in the handler, lands here
                    // and replaces the page with the server-error asset.
                    runOnUiThread(() -> loadErrorPage());
                }
            }, error -> {
                McGroupSettings.logIt("Exception in json L424");
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 404) {
                        // Handle 404 error - likely invalid endpoint
                        Log.e("MainActivity", "404 Error - Invalid endpoint, reverting to 'mcgroups'");
                        // Revert to default endpoint
                        McGroupSettings.GROUP_ENDPOINT = "mcgroups";
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("app_endpoint", "mcgroups");
                        editor.apply();
                        // Load error page
                        runOnUiThread(() -> loadErrorPage());
                    } else if (statusCode == 502) {
                        // Handle 502 Bad Gateway error
                        Log.e("MainActivity", "502 Bad Gateway Error");
                        runOnUiThread(() -> loadErrorPage());
                    } else {
                        Log.e("MainActivity", "Error in API call: " + statusCode);
                        runOnUiThread(() -> loadErrorPage());
                    }
                } else {
                    Log.e("MainActivity", "Error in API call: " + error.toString());
                    runOnUiThread(() -> loadErrorPage());
                }
            });
            // Created once and kept in the field, so later resumes reuse the same started queue
            // and cache; onDestroy stops it.
            if (requestQueue == null) {
                DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024 * 10);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                requestQueue = new RequestQueue(cache, network);
                requestQueue.start();
            }
            requestQueue.add(jsonobj);
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error during feature refresh: ", e);
            return false;
        }
    }
    /**
     * Perform authentication and navigation
     * This is called only when re-authentication is needed
     */
    private boolean authenticateAndNavigate() {
        // Registers the notification channel, calls PreferenceUtils.getUniqueId and calls
        // navigate, then stamps lastAuthTime. The stamp happens even when navigate opens
        // SignupActivity because no card is stored, so the next timeout is counted from this call.
        try {
            createNotificationChannel();
            PreferenceUtils.getUniqueId(this);
            // Obtain the Firebase Analytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            navigate();
            // Update last authentication time
            lastAuthTime = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error during authentication: ", e);
            return false;
        }
    }

    /**
     * NotificationChannel needs API 26. Creating a channel whose id already exists is allowed and
     * only refreshes its name and description, so repeated calls on each authentication keep a
     * single channel.
     */
    private void createNotificationChannel() {
        CharSequence name = McGroupSettings.GROUP_TOPIC;
        String description = getString(R.string.default_notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(McGroupSettings.GROUP_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Asks FirebaseTokenUtils to refresh the token; success and failure are only logged, so
     * callers learn nothing of the outcome.
     */
    public void updateRegistrations()  {
        FirebaseTokenUtils.refreshFirebaseToken(this, new FirebaseTokenUtils.TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                McGroupSettings.logIt("MainActivity updateRegistrations completed successfully");
            }
            @Override
            public void onTokenFailed(Exception e) {
                Log.w(TAG, "MainActivity updateRegistrations failed", e);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The elapsed time is measured from lastTime, the cache-window start, not from the last
        // pause.
        McGroupSettings.logIt("App resumed, time elapsed = " + (SystemClock.elapsedRealtime()-lastTime));
        // Clear programmatic load tracking when app resumes to start fresh
        if (programmaticLoadUrls.size() > 10) { // Only clear if we have accumulated some URLs
            programmaticLoadUrls.clear();
            McGroupSettings.logIt("Cleared programmatic load tracking list");
        }
        // Logs each extra of the launching intent; the values are not used otherwise.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                McGroupSettings.logIt( "Key: " + key + " Value: " + value);
            }
        }
        // Offline shows the offline page and skips the feature request entirely, so the menus keep
        // their previous state.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Load offline page
            runOnUiThread(this::loadOfflinePage);
        } else {
            // Use refreshFeatures for lightweight resume instead of full initializeApp
            if (!refreshFeatures()) {
                runOnUiThread(this::loadErrorPage);
            }
        }
    }
    
    @Override
    protected void onPause() {
        // Errors for loads started before the pause are then no longer matched in
        // onReceivedHttpError, so they get default handling.
        super.onPause();
        // Clear programmatic load tracking when app goes to background
        programmaticLoadUrls.clear();
        McGroupSettings.logIt("Cleared programmatic load tracking list on pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of the shared queue; it is null when no refresh ran.
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * Registered with this activity as lifecycle owner, so the callback is active only while the
     * activity is at least started. On the home page, or with no WebView history, back opens the
     * exit dialog; elsewhere, when history exists, it loads the home URL instead of stepping back
     * one page. Example: back from /mcgroups/statement loads /mcgroups/promos, and a second back
     * there shows the dialog.
     */
    private void setupBackPressedHandling() {
        // Use OnBackPressedCallback for back button handling
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle back button presses
                if (lastURL.contains(McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + homeUrl)) {
                    // The user is on the home page. Show the exit dialog
                    showExitDialog();
                } else if (myWebView.canGoBack()) {
                    // The user is on a different page within the WebView. Load the home page.
                    loadUrlWithTracking(McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + homeUrl);
                } else {
                    // There's no page to go back to. Show the exit dialog
                    showExitDialog();
                }
            }
        };
        // Add the callback to the dispatcher
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    /** Method to show the exit dialog **/
    private void showExitDialog() {
        // Leaving finishes only this activity; the dialog is cancelable, so back or an outside tap
        // dismisses it just like Stay.
        new AlertDialog.Builder(this, R.style.ExitDialog)
            .setIcon(R.drawable.ic_exit_dialog)
            .setTitle(getString(R.string.exit_dialog_title, McGroupSettings.GROUP_PROPER_NAME))
            .setMessage(R.string.exit_dialog_message)
            .setPositiveButton(R.string.exit_dialog_leave, (dialog, which) -> {
                dialog.dismiss();
                finish(); // Close the app
            })
            .setNegativeButton(R.string.exit_dialog_stay, (dialog, which) -> dialog.dismiss())
            .setCancelable(true)
            .show();
    }
    /**
     * Shows the server's message text after a scan, or the local failure text, with a single OK
     * button.
     */
    private void showResultDialog(String message) {
        new AlertDialog.Builder(this, R.style.QRResultDialog)
                .setTitle("QR Code Scan Result")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }
    /**
     * Preselects the stored preference, falling back to the server's fabTarget. Picking an item
     * stores it and rewires the FAB at once; Cancel leaves the stored preference unchanged.
     */
    private void showFabPreferenceDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String fabPreference = sharedPreferences.getString("fab_preference", null);
        // Stays -1, meaning no item is checked, when the value is neither otp nor scan.
        int selectedIndex = -1;
        final CharSequence[] items = {getString(R.string.fab_preference_otp), getString(R.string.fab_preference_scan)};
        // Check if the preference is not set, use fabTarget as a fallback
        if (fabPreference == null) {
            fabPreference = fabTarget;
        }
        // Determine the selected index based on fabPreference
        if ("otp".equals(fabPreference)) {
            selectedIndex = 0;
        } else if ("scan".equals(fabPreference)) {
            selectedIndex = 1;
        }
        new AlertDialog.Builder(this, R.style.ExitDialog)
                .setTitle(getString(R.string.fab_preference_dialog_title))
                .setSingleChoiceItems(items, selectedIndex, (dialog, which) -> {
                    // The indices follow the items array order: 0 is OTP, 1 is scan.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (which == 0) {
                        editor.putString("fab_preference", "otp");
                    } else if (which == 1) {
                        editor.putString("fab_preference", "scan");
                    }
                    editor.apply();
                    updateFabBehavior();
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }
    /**
     * The stored preference wins over fabTarget. Example: server fabtarget scan with no stored
     * preference gives the scan action, but a scan-disabled response writes otp first, so the FAB
     * opens OTP. Any value other than otp, including unknown server values, selects the scan
     * action.
     */
    private void updateFabBehavior() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String fabPreference = sharedPreferences.getString("fab_preference", null);
        String fabTargetPreference = (fabPreference != null) ? fabPreference : fabTarget;
        if ("otp".equals(fabTargetPreference)) {
            fab.setOnClickListener(view -> {
                mcProgressBar.setVisibility(View.VISIBLE);
                loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/otp");
            });
        } else {
            fab.setOnClickListener(view -> {
                // Without camera permission the request is made and onRequestPermissionsResult
                // starts the scan on grant, so a single tap can still lead to a scan.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    startQRCodeScan();
                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Runs on the first menu build and again after each invalidateOptionsMenu from the feature
        // response; both scan-related items follow hasScan, which is false until features arrive.
        MenuItem fabPreferenceMenuItem = menu.findItem(R.id.action_fab_preference);
        // Set visibility based on hasScan
        fabPreferenceMenuItem.setVisible(hasScan);
        MenuItem toggleCamera = menu.findItem(R.id.action_camera);
        // Set visibility based on hasScan
        toggleCamera.setVisible(hasScan);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The scan branch and exit do not return here, so they continue to the superclass call and
        // return its result.
        if (id == R.id.action_scan) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                startQRCodeScan();
            }
        }
        if (id == R.id.action_notifications) {
            openNotificationSettings();
            return true;
        }
        if (id == R.id.action_camera) {
            openCameraSettings();
            return true;
        }
        if (id == R.id.action_fab_preference) {
            showFabPreferenceDialog();
            return true;
        }
        if (id == R.id.privacy) {
            // Privacy Policy
            mcProgressBar.setVisibility(View.VISIBLE);
            // Cache-else-network for this page; the mode stays on the WebView until another
            // handler or onPageFinished changes it.
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            loadUrlWithTracking("https://privacy.loyaltyclub.example/");
            return true;
        }
        if (id == R.id.delete) {
            mcProgressBar.setVisibility(View.VISIBLE);
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/deleteprofile/");
            return true;
        }
        if (id == R.id.exit) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Hands a code to the page's autoOTP function; JSONObject.quote turns it into a quoted,
     * escaped JavaScript string, so quotes or backslashes in the code cannot end the literal. It
     * needs the static WebView set in onCreate, and evaluateJavascript must be called on the UI
     * thread.
     */
    public static void sendOTP(String extractedOTP) {
        myWebView.evaluateJavascript("autoOTP(" + JSONObject.quote(extractedOTP) + ");", null);
    }
    /**
     * Logs a screen_view, then opens the system notification settings for this package; reached
     * from the menu, the push dialog and the page bridge.
     */
    private void openNotificationSettings() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Notifications");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }
    /**
     * Logs a screen_view, then opens the app's system details page, where camera permission can be
     * changed after a denial.
     */
    private void openCameraSettings() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Camera Permissions");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Records whether notifications are allowed, both in McGroupSettings.NOTIFICATIONS and in the
     * notifications preference, then refreshes the token registration in either case. It never
     * shows the permission prompt; on denial it only shows a reminder snackbar.
     */
    private void requestPush() {
        // Check the notification permission and store the result
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            McGroupSettings.NOTIFICATIONS = false;
            // The reminder is skipped during the very first session, because hasLaunchedBefore was
            // read before it was saved.
            if (hasLaunchedBefore ) {
                Snackbar.make(myWebView, "Enable push notifications to stay informed.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            }
        } else {
            McGroupSettings.NOTIFICATIONS = true;
        }
        editor.putBoolean("notifications", McGroupSettings.NOTIFICATIONS);
        editor.apply();
        try {
            updateRegistrations();
        } catch (Exception e) {
            Log.e("MainActivity", "Unexpected error occurred", e);
            Toast.makeText(this, "An unexpected error occurred", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Check if we have a card number and request push notifications if we haven't asked yet
     * This is called after successful card number updates from JavaScript
     */
    private void checkAndRequestPushAfterCardUpdate() {
        // Check if we have a card number
        String cardNumber = PreferenceUtils.getCardNumber(this);
        // Runs on the UI thread through updateCard's posted task; with a stored card and no dialog
        // yet this session, it starts the push flow.
        if (cardNumber == null) {
            return;
        }
        // Check if we haven't asked for push notifications in this session
        if (!askedForPush) {
            McGroupSettings.logIt("Card number stored, checking if we should request push notifications");
            requestPushNotificationPermission();
        }
    }
    
    /**
     * Check if we should request push notification permissions after navigating to deck
     */
    private void checkAndRequestPushAfterDeckNavigation() {
        // Check if we have a card number
        String cardNumber = PreferenceUtils.getCardNumber(this);
        // Same guards as after a card update: a card must be stored and the dialog must not have
        // been shown this session.
        if (cardNumber == null) {
            return;
        }
        // Check if we haven't asked for push notifications in this session
        if (!askedForPush) {
            McGroupSettings.logIt("Navigated to deck with stored card number, requesting push notifications");
            requestPushNotificationPermission();
        }
    }
    /**
     * Shows a permission dialog for push notifications,
     * or enables notifications directly if permission is already granted
     */
    private void requestPushNotificationPermission() {
        // Check if we already have permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // With permission missing it shows an explanation dialog first, and the system prompt
            // follows only a tap on Enable. With permission held it just records the state and
            // refreshes the token.
            McGroupSettings.logIt("Requesting push notification permission");
            // Show permission dialog
            new AlertDialog.Builder(this, R.style.ExitDialog)
                .setTitle("Enable Notifications")
                .setMessage("Stay updated with the latest offers, rewards, and account activity by enabling push notifications.")
                .setPositiveButton("Enable", (dialog, which) -> {
                    // For Android 13+, check if we need to redirect to settings
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Check if we should show the request permission rationale
                        boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);

                        // Track if we've previously requested permission
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Written before the first system prompt, so later taps can tell a first
                        // request from a permanent denial.
                        boolean hasRequestedBefore = prefs.getBoolean("has_requested_notification_permission", false);

                        // Example: the first Enable sees hasRequestedBefore false, so the system
                        // prompt shows. After one denial the rationale flag becomes true and the
                        // prompt shows again. Once the system stops offering it, rationale is
                        // false while hasRequestedBefore is true, so the app opens settings
                        // instead.
                        if (hasRequestedBefore && !shouldShowRequest) {
                            // User has permanently denied by checking "Don't ask again"
                            // Show a toast message directing them to settings
                            Toast.makeText(getApplicationContext(),
                                "Please enable notifications in Settings",
                                Toast.LENGTH_LONG).show();
                            // Direct user to notification settings
                            openNotificationSettings();
                        } else {
                            // First time or rationale should be shown, request permission normally
                            // Mark that we've requested permission
                            prefs.edit().putBoolean("has_requested_notification_permission", true).apply();

                            ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                NOTIFICATION_PERMISSION_REQUEST_CODE);
                        }
                    } else {
                        // For Android 12 and below, notifications are enabled by default
                        McGroupSettings.NOTIFICATIONS = true;
                        // Below API 33 there is no runtime prompt, so this branch records
                        // notifications as on and refreshes the token directly.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("notifications", McGroupSettings.NOTIFICATIONS);
                        editor.apply();
                        try {
                            updateRegistrations();
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error updating registrations", e);
                        }
                        Toast.makeText(getApplicationContext(), "Push notifications enabled.", Toast.LENGTH_LONG).show();
                    }
                    // Mark that we've asked for this session
                    askedForPush = true;
                })
                .setNegativeButton("Not Now", (dialog, which) -> {
                    // Mark that we've asked for this session
                    askedForPush = true;
                    dialog.dismiss();
                })
                .setCancelable(true)
                .setOnDismissListener(dialog -> {
                    // Mark that we've asked for this session when dialog is dismissed
                    askedForPush = true;
                })
                .show();
        } else {
            // Permission already granted, enable notifications
            McGroupSettings.NOTIFICATIONS = true;
            // Matches the granted branch of onRequestPermissionsResult, but shows a toast only
            // when the token refresh throws.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("notifications", McGroupSettings.NOTIFICATIONS);
            editor.apply();
            try {
                updateRegistrations();
            } catch (Exception e) {
                Log.e("MainActivity", "Unexpected error occurred", e);
                Toast.makeText(this, "An unexpected error occurred", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Drawer handler. The cache window is checked first: past CACHE_TIMEOUT the section flags
     * reset. Each section then chooses LOAD_NO_CACHE on its first visit in the window and
     * cache-else-network after that, loads its path under the current endpoint, then the drawer
     * closes and a screen_view is logged.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        McGroupSettings.logIt("Cache timeout value: " + (SystemClock.elapsedRealtime() - lastTime));
        // Example: lastTime at 100,000 ms and a tap at 450,000 ms gives 350,000 > 300,000, so the
        // flags reset and the window restarts at 450,000.
        if ((SystemClock.elapsedRealtime() - lastTime) > CACHE_TIMEOUT) {
            resetCached();
        }
        Bundle params = new Bundle();
        int id = item.getItemId();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        if (id == R.id.nav_profile) {
            mcProgressBar.setVisibility(View.VISIBLE);
            // The first visit in the window fetches from the network and sets the flag; later
            // visits may use cached content.
            if (cacheMember) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading from cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading from network");
                cacheMember = true;
            }
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Profile");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/memberpage");
        } else if (id == R.id.nav_promo) {
            mcProgressBar.setVisibility(View.VISIBLE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Landing");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+this.homeUrl);
        } else if (id == R.id.nav_otp) {
            // requestPush runs on each OTP visit to refresh the notification state and token
            // registration; OTP always loads from the network.
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "OTP");
            requestPush();
            mcProgressBar.setVisibility(View.VISIBLE);
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/otp");
        } else if (id == R.id.nav_inbox) {
            // Allow push requests again when the inbox is opened
            askedForPush = false;
            // Clearing askedForPush lets later bridge or card-update paths show the dialog again;
            // requestPush itself does not consult the flag.
            requestPush();
            if (cacheInbox) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading network");
                cacheInbox = true;
            }
            mcProgressBar.setVisibility(View.VISIBLE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Inbox");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/inbox");
        } else if (id == R.id.nav_statement) {
            if (cacheStatement) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading network");
                cacheStatement = true;
            }
            mcProgressBar.setVisibility(View.VISIBLE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Statement");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/statement");
        } else if (id == R.id.nav_tickets) {
            if (cacheTickets) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading network");
                cacheTickets = true;
            }
            mcProgressBar.setVisibility(View.VISIBLE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Vouchers");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/tickets");
        } else if (id == R.id.nav_rewards) {
            if (cacheRewards) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading network");
                cacheRewards = true;
            }
            // Rewards, gift cards and more set no SCREEN_NAME, so their screen_view carries only
            // the class.
            mcProgressBar.setVisibility(View.VISIBLE);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/rewards");
        } else if (id == R.id.nav_help) {
            // Always load from network
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            McGroupSettings.logIt("Loading network");
            mcProgressBar.setVisibility(View.VISIBLE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Helpdesk");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/helpdesk");
        } else if (id == R.id.nav_giftcards) {
            if (cacheVGCards) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                McGroupSettings.logIt("Loading cached");
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                McGroupSettings.logIt("Loading network");
                cacheVGCards = true;
            }
            mcProgressBar.setVisibility(View.VISIBLE);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/vgcards");
        } else if (id == R.id.nav_more) {
            if (cacheMore) {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                cacheMore = true;
            }
            mcProgressBar.setVisibility(View.VISIBLE);
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/more");
        } else if (id == R.id.nav_locate) {
            mcProgressBar.setVisibility(View.VISIBLE);
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Locate");
            loadUrlWithTracking(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/locate");
        } else if (id == R.id.nav_scan) {
            // Camera permission comes first; on grant onRequestPermissionsResult starts the scan.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                startQRCodeScan();
            }
        } else if (id == R.id.nav_exit) {
            this.finish();
        }

        // Runs for every item, including scan and exit, so the drawer closes and an event is
        // logged even when no page loads.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        return true;
    }
    private void startQRCodeScan() {
        // Always use Budiyev scanner
        Intent intent = new Intent(this, QRScannerBudiyevActivity.class);
        // Opens the scanner activity through qrScannerLauncher, whose callback in onCreate handles
        // the result.
        qrScannerLauncher.launch(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles a result returned under QR_SCAN_REQUEST_CODE the same way as the launcher
        // callback: an OK result with a qr_content extra is sent on.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QR_SCAN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String qrCodeResult = data.getStringExtra("qr_content");
            if (qrCodeResult != null) {
                // Use the QR code result as needed
                sendResultToAPI(qrCodeResult);
            }
        }
    }
    /**
     * Posts the scanned text to the qrcodedata endpoint for the stored mobile and card,
     * asynchronously with OkHttp. A successful reply's message is shown in a dialog, a network
     * failure shows a local message, and an unsuccessful HTTP status shows nothing beyond the
     * sending snackbar.
     */
    private void sendResultToAPI(String qrCodeResult) {
        // Inform the user that the scan is being sent
        Snackbar.make(myWebView, "Sending accumulation...", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        // Fetch necessary data from PreferenceUtils
        Context context = getApplicationContext();
        // Missing values become "-" so the URL path keeps both segments. Example: no mobile and
        // card 123 give .../api/qrcodedata/-/123.
        String cardNumber = PreferenceUtils.getCardNumberWithDefault(context, "-");
        String mobileNumber = PreferenceUtils.getMobileNumberWithDefault(context, "-");
        // Build a custom OkHttpClient that includes the User-Agent header
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The interceptor sets User-Agent on every request of this client, replacing
                    // any existing value, so the server sees the same agent string as the WebView.
                    Request originalRequest = chain.request();
                    Request requestWithUserAgent = originalRequest.newBuilder()
                            .header("User-Agent", McGroupSettings.USER_AGENT)
                            .build();
                    return chain.proceed(requestWithUserAgent);
                })
                .build();
        // Create the request, add content type and body
        MediaType JSON = MediaType.parse("application/json");
        // JSONObject.quote makes the scan a valid JSON string, escaping quotes and backslashes.
        // Example: ab"c becomes {"qr_code_result":"ab\"c"}.
        RequestBody body = RequestBody.create(JSON, "{\"qr_code_result\":" + JSONObject.quote(qrCodeResult) + "}");
        Request request = new Request.Builder()
                .url(McGroupSettings.GROUP_URL+"/"+McGroupSettings.GROUP_ENDPOINT+"/api/qrcodedata/" + mobileNumber + "/" + cardNumber)
                .post(body)
                .build();
        // Send the request
        client.newCall(request).enqueue(new Callback() {
            // OkHttp calls back on its own thread, so the dialog is posted to the UI thread.
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                // Tell the user, who was told it is being sent
                runOnUiThread(() -> showResultDialog("The accumulation could not be sent. Please check network connectivity and scan again."));
            }
            @Override
            public void onResponse(Call call, Response response) throws java.io.IOException {
                // Only 2xx replies are parsed; the body is read once, as a string.
                if (response.isSuccessful()) {
                    final String responseData = response.body().string();
                    // Parse the JSON response
                    Gson gson = new Gson();
                    // Gson fills the private fields by name from the JSON keys status and message;
                    // getStatus is not read here.
                    ApiResponse apiResponse = gson.fromJson(responseData, ApiResponse.class);
                    final String message = apiResponse.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog( message);
                        }
                    });
                }
                // Closing releases the connection for both successful and unsuccessful replies.
                response.close();
            }
            // Define a class to parse the JSON response
            class ApiResponse {
                private String status;
                private String message;

                public String getStatus() {
                    return status;
                }

                public String getMessage() {
                    return message;
                }
            }
        });
    }
    /**
     * Process the result from user permission request
     **/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location results return early from the switch; camera and notification results are then
        // checked by request code. An empty grantResults, as on a cancelled request, counts as
        // denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location results only toast; the page itself was already allowed geolocation by
            // GeoWebChromeClient.
            case MY_PERMISSIONS_REQUEST_LOCATION:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Location access granted.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Location access required to locate nearest store.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
        // A grant continues the scan the user started; a denial only toasts.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQRCodeScan();
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
        // Handle notification permission result
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // A grant stores notifications as on and refreshes the token; a denial stores off
            // without touching the registration.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                McGroupSettings.NOTIFICATIONS = true;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("notifications", McGroupSettings.NOTIFICATIONS);
                editor.apply();
                try {
                    updateRegistrations();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error updating registrations after permission granted", e);
                }
                Toast.makeText(getApplicationContext(), "Push notifications enabled.", Toast.LENGTH_LONG).show();
            } else {
                McGroupSettings.NOTIFICATIONS = false;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("notifications", McGroupSettings.NOTIFICATIONS);
                editor.apply();
                Toast.makeText(getApplicationContext(), "Push notifications disabled.", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Builds a chat link for the given number and hands it to whatever app handles ACTION_VIEW for
     * it.
     */
    private void openWhatsApp(String phone) {
        String url = "https://api.whatsapp.com/send?phone=" + phone;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    /**
     * Sets up the WebView and then authenticates. With network it installs the clients, enables
     * JavaScript, DOM storage and geolocation, adds the Android bridge and the app user agent,
     * resets the cache flags, and either posts the stored credentials and calls requestPush, or
     * opens SignupActivity when no card is stored. Without network it loads the offline asset.
     */
    private void navigate() {
        McGroupSettings.logIt("In navigate");
        // Retrieve user credentials from preferences
        String card = PreferenceUtils.getCardNumber(this);
        String password = PreferenceUtils.getPassword(this);
        String mobile   = PreferenceUtils.getMobileNumber(this);
        // These stored values and the app signature below make up the login body; they are read
        // before the network check.
        String fp       = PreferenceUtils.getUniqueId(this);
        // Retrieve the app signature
        String appSignature = AppSignatureUtils.getAppSignature(this);
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Network is available, proceed with online loading
            myWebView.setWebViewClient(new msWebViewClient());
            GeoWebChromeClient geoWebChromeClient = new GeoWebChromeClient();
            myWebView.setWebChromeClient(geoWebChromeClient);
            // Enable JavaScript
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            // Enable storage features
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // Assign permissions for navigator.geolocation to return the device location
            String databasePath = getApplicationContext().getFilesDir().getPath();
            webSettings.setGeolocationDatabasePath(databasePath);
            // Add JavaScript interface for getting app signature
            myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
            McGroupSettings.logIt("JavaScript interface 'Android' added to WebView");
            // Keep app user agent
            webSettings.setUserAgentString(McGroupSettings.USER_AGENT);
            // reset ssl Preferences
            myWebView.clearSslPreferences();
            // The login load goes to the network; onPageFinished then sets the mode for later
            // loads from cacheReset.
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAllowFileAccess(true);
            // Reset all cached
            resetCached();
            // Include card in authenticate
            if (card != null) {
                McGroupSettings.logIt("Calling login");
                // Clears the WebView resource cache, disk files included, before logging in;
                // together with resetCached above, every section fetches fresh content after
                // authentication.
                myWebView.clearCache(true);
                // Each value is encoded with Uri.encode so characters such as & or = cannot split
                // fields. Example: password a&b is sent as a%26b.
                String postData = "card="+Uri.encode(card)+"&password="+Uri.encode(password)+"&mobile="+Uri.encode(mobile)+"&deviceid="+Uri.encode(fp)+"&appsignature="+Uri.encode(appSignature);
                // postUrl sends the bytes as an application/x-www-form-urlencoded POST, and the
                // server's reply becomes the WebView page, so its onPageFinished ends the splash.
                myWebView.postUrl(McGroupSettings.GROUP_URL + "/" + McGroupSettings.GROUP_ENDPOINT + "/api/authenticate/" + McGroupSettings.VERSION, postData.getBytes());
                McGroupSettings.logIt("Called login");
                // Request push permissions
                requestPush();
            } else {
                // No card stored, go to signup
                startActivity(new Intent(this, SignupActivity.class));
            }
        } else {
            // Network is not available, load offline page
            try {
                // Load offline page
                myWebView.loadUrl("file:///android_asset/offline.html");
            } catch (Exception e) {
                McGroupSettings.logIt("Show Dialog: " + e.getMessage());
            }
        }
    }
    /**
     * Listens to WebView scroll changes (View.setOnScrollChangeListener needs API 23) and slides
     * the app bar away on downward scroll and back on upward scroll, but only while
     * enableAppBarHideOnScroll is true.
     */
    private void setupWebViewScrollListener() {
        // Use modern scroll change listener (API 23+)
        myWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Only handle scroll events if feature is enabled
                if (!enableAppBarHideOnScroll) return;
                
                // lastScrollY is updated only while the feature is enabled, so the first delta
                // after enabling is measured from the last recorded position.
                int deltaY = scrollY - lastScrollY;
                lastScrollY = scrollY;
                
                // Minimum scroll threshold to avoid jittery behavior
                if (Math.abs(deltaY) > 5) {
                    // Moves of 5 px or less are ignored, but lastScrollY still advances. Example:
                    // 100 to 103 is ignored and stored, then 103 to 109 gives 6 and hides the bar.
                    if (deltaY > 0 && isAppBarVisible) {
                        // User is scrolling down - hide app bar
                        hideAppBar();
                    } else if (deltaY < 0 && !isAppBarVisible) {
                        // User is scrolling up - show app bar
                        showAppBar();
                    }
                }
            }
        });
    }
    
    /**
     * Slides the bar and the content up by the bar's current height over 200 ms; the visibility
     * flag makes repeated calls do nothing until showAppBar runs.
     */
    private void hideAppBar() {
        if (appBarLayout != null && contentContainer != null && isAppBarVisible) {
            // Get the app bar height before hiding
            int appBarHeight = appBarLayout.getHeight();
            
            // Use animation for smooth transition
            appBarLayout.animate().translationY(-appBarHeight).setDuration(200).start();
            contentContainer.animate().translationY(-appBarHeight).setDuration(200).start();
            
            isAppBarVisible = false;
        }
    }
    
    /**
     * Returns both views to translation 0, which undoes hideAppBar whatever height it used.
     */
    private void showAppBar() {
        if (appBarLayout != null && contentContainer != null && !isAppBarVisible) {
            // Use animation for smooth transition
            appBarLayout.animate().translationY(0).setDuration(200).start();
            contentContainer.animate().translationY(0).setDuration(200).start();
            
            isAppBarVisible = true;
        }
    }
    
    /**
     * Starts a new cache window: cacheReset is set so onPageFinished keeps LOAD_NO_CACHE, the
     * listed section flags clear, and lastTime restarts. Called from navigate on each
     * authentication and from the drawer when the window has expired.
     */
    public void resetCached()
    {
        cacheReset     = true;
        cacheMember     = false;
        cacheStatement = false;
        cacheTickets    = false;
        cacheRewards    = false;
        cacheInbox      = false;
        cacheMore      = false;
        lastTime       = SystemClock.elapsedRealtime();
        McGroupSettings.logIt("App cache reset [ resetCached() ].");
    }
    
    /**
     * Helper method to load URLs programmatically and track them
     */
    private void loadUrlWithTracking(String url) {
        // Records the exact URL string before loading so onReceivedHttpError can match it; the
        // match is by string equality, so a redirected or rewritten request URL is not recognised.
        McGroupSettings.logIt("Loading URL programmatically: " + url);
        programmaticLoadUrls.add(url);
        // Keep the set from growing too large (max 50 URLs)
        if (programmaticLoadUrls.size() > 50) {
            // When an add makes the size 51, the whole set is emptied, including the URL just
            // added, so an error on that load gets default handling.
            programmaticLoadUrls.clear();
        }
        myWebView.loadUrl(url);
    }
    
    /**
     * Helper method to load URLs with extra headers and track them
     */
    private void loadUrlWithTracking(String url, Map<String, String> headers) {
        // Same tracking as the single-argument overload, with the extra request headers passed on
        // to loadUrl.
        McGroupSettings.logIt("Loading URL programmatically with headers: " + url);
        programmaticLoadUrls.add(url);
        // Keep the set from growing too large (max 50 URLs)
        if (programmaticLoadUrls.size() > 50) {
            programmaticLoadUrls.clear();
        }
        myWebView.loadUrl(url, headers);
    }
    
    /**
     * Sets light navigation-bar icons on a colorPrimaryDark background; any exception is only
     * logged.
     */
    private void styleNavigationBar() {
        try {
            // Get the current UI mode (light/dark)
            int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            boolean isDarkMode = nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            
            // We're using WindowCompat.getInsetsController for modern Android versions
            androidx.core.view.WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            
            // Use light navigation bar icons
            windowInsetsController.setAppearanceLightNavigationBars(false);
            
            // Set the navigation bar background color
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            
        } catch (Exception e) {
            // Log error for debugging
            McGroupSettings.logIt("NAVBAR Navigation bar styling failed: " + e.getMessage());
        }
    }
    /**
     * Method will Handle WebView to catch url and response events.
     **/
    public class msWebViewClient extends WebViewClient {

        /**
         * Logs only; callers show the progress bar before they start a load.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            McGroupSettings.logIt("onPageStarted: " + url);
        }
        
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String requestUrl = request.getUrl().toString();
            // Called for error statuses on any resource, subresources included; only URLs found in
            // programmaticLoadUrls can replace the page.
            boolean isProgrammaticLoad = programmaticLoadUrls.contains(requestUrl);
            
            // Always log the error for debugging
            McGroupSettings.logIt("HTTP Error - Status: " + errorResponse.getStatusCode() + 
                  ", URL: " + requestUrl + 
                  ", IsProgrammaticLoad: " + isProgrammaticLoad);
            
            // Example: an app-started statement load answering 503 is removed from the set and
            // replaced by the server-error asset; a 403 on such a load is removed and left to
            // default handling; a failing image the app never loaded is only logged.
            if (isProgrammaticLoad) {
                // Only handle errors for our tracked programmatic loads
                programmaticLoadUrls.remove(requestUrl);
                
                int statusCode = errorResponse.getStatusCode();
                if (statusCode == 404) {
                    // Load the 404 error page to replace the web page content completely
                    view.loadUrl("file:///android_asset/error_404.html");
                    return;
                } else if (statusCode >= 500) {
                    // Load the server error page for 5xx errors  
                    view.loadUrl("file:///android_asset/error_500.html");
                    return;
                }
                // For other error codes, let the default handling proceed
                super.onReceivedHttpError(view, request, errorResponse);
            } else {
                // This is likely an automatic request (favicon, etc.) - log but don't handle
                McGroupSettings.logIt("Automatic browser request error ignored: " + requestUrl);
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }
        
        /**
         * Decides each navigation the page starts. https URLs on a host ending with GROUP_DOMAIN
         * stay inside, with reauth handed to SignupActivity and deck or static paths forced to the
         * network. Everything else, including plain http links to the same domain, opens in an
         * outside app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Check if the URL is https
            if (url.startsWith("https:")) {
                // A host matches when its text ends with GROUP_DOMAIN, so subdomains match too.
                String host = Uri.parse(url).getHost();
                // Check if the app must intercept this site
                if (host.endsWith(McGroupSettings.GROUP_DOMAIN )) {
                    // Check if the URL matches the reauth path and intercept it with SignupActivity
                    if (url.contains(McGroupSettings.GROUP_ENDPOINT + "/reauth")) {
                        // Returning true after starting SignupActivity leaves the current page in
                        // place behind it.
                        Intent signupIntent = new Intent(MainActivity.this,SignupActivity.class);
                        MainActivity.this.startActivity(signupIntent);
                        return true; // Stop loading the URL in WebView
                    }
                    // Deck pages are always loaded from the network
                    if (url.contains( McGroupSettings.GROUP_ENDPOINT + "/deck") ) {
                        // Set before the headered load below, so deck and static pages bypass the
                        // cache; other in-domain links use whatever mode is current.
                        McGroupSettings.logIt("Setting to cache mode for decks");
                        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    }
                    // Static pages are always loaded from the network
                    if (url.contains( McGroupSettings.GROUP_ENDPOINT + "/static") ) {
                        McGroupSettings.logIt("Setting to cache mode for static");
                        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    }
                    // Display the progress bar
                    mcProgressBar.setVisibility(View.VISIBLE);
                    // Open all links within the WebView with an extra header
                    Map<String, String> extraHeaders = new HashMap<>();
                    // The app header is attached to each in-domain navigation. These loads do not
                    // go through loadUrlWithTracking, so their HTTP errors get default handling.
                    extraHeaders.put("Maxiclub-App", "Native");
                    view.loadUrl(url, extraHeaders);
                    // Return true: the URL was loaded above, with the header, so the WebView must not load it again.
                    return true;
                }
            }
            // Create an intent to open the default browser or a suitable app based on the URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Hands the URL to the system, which picks a browser or another app for it.
            MainActivity.this.startActivity(intent);
            // Return true means Java code will handle the url.
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Never continue loading over an invalid certificate
            handler.cancel();
            // The load was already cancelled above, so the dialog only informs; its single button
            // just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Oops we have a security certificate issue");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        /**
         * Runs when any page finishes, error assets included. The parameter shadows the field,
         * hence the MainActivity.this qualifier when storing it. It decides FAB visibility, hides
         * the spinner, sets the cache mode for the next load and ends the splash.
         */
        @Override
        public void onPageFinished(WebView view, final String lastURL) {
            McGroupSettings.logIt("onPageFinished: " + lastURL);
            McGroupSettings.logIt(lastURL);
            // Check curr page then show or hide FAB
            if (hasOTP) {
                // Example: with otp enabled, .../promos and .../deck/1 show the FAB and
                // .../statement hides it; with otp disabled it is always hidden.
                if (lastURL.contains("promos") || lastURL.contains("deck")) {
                    fab.show();
                } else {
                    fab.hide();
                }
            } else {
                fab.hide();
            }
            MainActivity.this.lastURL = lastURL;
            super.onPageFinished(view, lastURL);
            // Hide progress bar
            mcProgressBar.setVisibility(View.INVISIBLE);
            // Set cache mode
            if (cacheReset) {
                // With cacheReset set, as after every resetCached, later loads default to the
                // network; the drawer and link handlers override this per load.
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
            // Signal the splash screen that we can finish now
            stillLoading = false;
        }
        /**
         * Any load failure reported here replaces the page with the offline asset and shows a
         * connectivity snackbar, whatever the error code.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load the custom error page
            myWebView.loadUrl("file:///android_asset/offline.html");
            // Inform the user with a Snackbar
            Snackbar.make(myWebView, "Please check network connectivity", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    // Class to handle permissions for the HTML5 Geo Location API
    // Required to permit navigator.geolocation 
    public class GeoWebChromeClient extends WebChromeClient 
    {
        // This method is only fired if the permission
        // has not already been set for this site  
        @Override 
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Both branches make the same system request, so the prompt appears whether or not a
            // rationale applies; the result comes back under MY_PERMISSIONS_REQUEST_LOCATION and
            // only toasts. The web origin is allowed right away, before the system answers, and
            // because retain is false the page is asked again on later requests.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    McGroupSettings.logIt("shouldShowRequestPermissionRationale");
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                } else {
                    McGroupSettings.logIt("requestPermissions");
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                    // The callback method gets the result of the request.
                }
            }
            // Allow geolocation for the origin without remembering the decision
            callback.invoke(origin, true, false);
            McGroupSettings.logIt("Getting onGeolocationPermissionsShowPrompt");
        }
    }
    /**
     * Bridge object exposed to page scripts as Android. WebView calls these methods on a
     * background thread, so each one that touches views or the activity posts its work to the UI
     * thread; mContext must be this activity because of the casts.
     */
    public class WebAppInterface {
        Context mContext;
        SharedPreferences accountPrefs;
        /**
         * Keeps the context and the default preferences that getAppSignature writes to.
         */
        WebAppInterface(Context c) {
            mContext = c;
            accountPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        }
        /**
         * Returns the signature to the script synchronously, stores it under app_signature, and on
         * the UI thread starts the SMS retriever so an incoming code message can be picked up.
         */
        @JavascriptInterface
        public String getAppSignature() {
            McGroupSettings.logIt("getAppSignature() called from JavaScript");
            String signature = AppSignatureUtils.getAppSignature(mContext);
            // Store the signature in preferences
            SharedPreferences.Editor editor = accountPrefs.edit();
            editor.putString("app_signature", signature);
            editor.apply();
            McGroupSettings.logIt("App signature: "+signature);

            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Also start SMS retriever to listen for auto-read OTP
                Task<Void> task = SmsRetriever.getClient(mContext).startSmsRetriever();
                // The listener outcomes are ignored; the signature is returned whether or not the
                // retriever starts.
                task.addOnSuccessListener(aVoid -> {
                    // SMS Retriever started successfully
                });
                task.addOnFailureListener(e -> {
                    // Failure is silently ignored
                });
            });

            return signature;
        }
        
        /**
         * Stores the card and then, in the same posted task, may start the push flow, so the store
         * runs before the check reads it.
         */
        @JavascriptInterface
        public void updateCard(String card) {
            McGroupSettings.logIt("updateCard() called from JavaScript with: " + card);
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Store the card number in preferences
                PreferenceUtils.setCardNumber(mContext, card);
                // Check if we need to request push notifications after successful card number update
                checkAndRequestPushAfterCardUpdate();
            });
        }
        /**
         * Stores the mobile number that navigate and the scan request read.
         */
        @JavascriptInterface
        public void updateMobile(String mobile) {
            McGroupSettings.logIt("updateMobile() called from JavaScript with: " + mobile);
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Store the mobile number in preferences
                PreferenceUtils.setMobileNumber(mContext, mobile);
            });
        }
        
        /**
         * Opens the system notification settings from the page, with a screen_view event.
         */
        @JavascriptInterface
        public void updateNotificationSettings() {
            McGroupSettings.logIt("updateNotificationSettings() called from JavaScript");
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Open the system notification settings
                openNotificationSettings();
            });
        }
        
        /**
         * Stores the password used by the next login post, then closes the drawer and unlocks it.
         */
        @JavascriptInterface
        public void updatePassword(String password) {
            McGroupSettings.logIt("updatePassword() called from JavaScript");
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Store the password in preferences
                PreferenceUtils.setPassword(mContext, password);
                // Close the drawer and unlock it
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            });
        }
        
        /**
         * Shows the given text as a long toast.
         */
        @JavascriptInterface
        public void showError(String error) {
            McGroupSettings.logIt("showError() called from JavaScript with: " + error);
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Show an error message
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            });
        }
        
        /**
         * Reads card_number directly from the default preferences rather than through
         * PreferenceUtils, and starts the dialog only when it is set and none was shown this
         * session.
         */
        @JavascriptInterface
        public void requestPushNotifications() {
            McGroupSettings.logIt("requestPushNotifications() called from JavaScript");
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Check if we have stored card number and haven't asked yet
                String cardNumber = PreferenceManager.getDefaultSharedPreferences(mContext).getString("card_number", null);
                if (cardNumber != null && !askedForPush) {
                    ((MainActivity) mContext).requestPushNotificationPermission();
                }
            });
        }
        
        @JavascriptInterface
        public boolean isPushNotificationPermissionGranted() {
            // Synchronous check the page can use before asking; it reads the current system grant,
            // not the stored notifications flag.
            McGroupSettings.logIt("isPushNotificationPermissionGranted() called from JavaScript");
            // Check if push notification permission is granted
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        
        @JavascriptInterface
        public boolean hasAskedForPushNotifications() {
            // Reads askedForPush on the bridge thread without posting to the UI thread, returning
            // the session flag as last written.
            McGroupSettings.logIt("hasAskedForPushNotifications() called from JavaScript");
            // Check if we have already asked for push notifications in this session
            return askedForPush;
        }
        
        /**
         * Method to handle signup/add card action from the web page
         * Redirects to SignupActivity for manual card entry
         */
        @JavascriptInterface
        public void signup() {
            // Opens SignupActivity on top of this activity, leaving the WebView as it is.
            McGroupSettings.logIt("signup() called from JavaScript");
            // Ensure we're on the UI thread
            ((MainActivity) mContext).runOnUiThread(() -> {
                // Redirect to SignupActivity for manual card entry
                Intent signupIntent = new Intent(mContext, SignupActivity.class);
                mContext.startActivity(signupIntent);
            });
        }
    }
}
