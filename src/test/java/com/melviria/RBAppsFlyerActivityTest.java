/*
 * Robolectric tests that start the launcher activity from the manifest's launch intent, drive it
 * through lifecycle, input, device queries and the ad and analytics SDK calls, and check what
 * comes out. Calls that reach the engine are read back, in order, from the log tag "game", so a
 * test compares either the whole list via game() or its tail via last(n). Most tests begin from
 * started(), which runs setup and joins the activity's worker thread so startup calls are logged
 * before any check. Work handed to the main looper from other threads is drained with idle() or
 * polled with waitFor(), which fails the test if its condition never turns true.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.hockeyapp.android.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith( RobolectricTestRunner.class )
public class RBAppsFlyerActivityTest {

	// the launcher activity, as Android starts it from the manifest's MAIN/LAUNCHER intent
	@SuppressWarnings( "unchecked" )
	static ActivityController<RBAppsFlyerActivity> launcher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		// Class.forName on the launch intent's component makes the test follow whatever class the
		// manifest marks as launcher; the unchecked cast assumes it is RBAppsFlyerActivity, and a
		// manifest without a launcher entry leaves main null and fails here.
		return Robolectric.buildActivity( (Class<RBAppsFlyerActivity>) Class.forName( main.getComponent().getClassName() ), main );
	}

	// Google Play services installed, as on a phone with the Play store
	static void playServices( Context context ) {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		// Registering a PackageInfo under the Play services package name is enough for package
		// lookups to find it; deviceAndAppFacts does this before start, supersonic only after a
		// first init has failed.
		shadowOf( context.getPackageManager() ).installPackage( services );
	}

	static void idle() {
		// Runs the tasks queued on the paused main looper up to the current clock; delayed tasks
		// stay queued, which is why appLovin advances the clock separately.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	// the last n calls that reached the engine
	static List<String> last( int n ) {
		List<String> calls = game();
		// With fewer than n logged calls the start index goes negative and subList throws, failing
		// the test; n=3 on a list of 10 returns entries 7 to 9.
		return calls.subList( calls.size() - n, calls.size() );
	}

	// what reached the engine, in order
	static List<String> game() {
		List<String> calls = new ArrayList<String>();
		// Only the message text is kept, so entries compare as plain strings such as
		// "RBActivity.PutChar x".
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "game" ) )
			calls.add( item.msg );
		return calls;
	}

	@Test
	public void launchAndLifecycleReachTheEngine() throws Exception {
		// windowFocusChanged(true) after setup produces the "FocusEvent true" entry, which the
		// expected list places after the first NetworkChanged.
		ActivityController<RBAppsFlyerActivity> controller = launcher().setup().windowFocusChanged( true );
		RBAppsFlyerActivity activity = controller.get();
		// Joining the worker makes sure its Run entry is logged before the list is read.
		activity.worker.join();
		// The broadcast plus idle gives the second NetworkChanged entry; the first is logged
		// during setup, right after ResumeEvent.
		activity.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
		idle();
		activity.onLowMemory();
		// Stopping adds no engine call: the expected list goes straight from PauseEvent to
		// DestroyEvent.
		controller.pause().stop().destroy();
		List<String> calls = game();
		// remove returns false when the Run entry is missing, failing the test; taking it out
		// leaves the ordered comparison below to cover the other calls only.
		assertTrue( calls.remove( "RBActivity.Run " + activity.worker.getName() ) );
		String cls = " class com.melviria.RBAppsFlyerActivity";
		// Each init entry ends with the runtime class, here RBAppsFlyerActivity, and the seven
		// inits come in this fixed order before ResumeEvent.
		assertEquals( Arrays.asList( "RBActivity.NativeInit" + cls, "RBHockeyAppActivity.PlatformInitHockeyApp" + cls,
				"RBChartboostActivity.PlatformInitChartboost" + cls, "RBFlurryActivity.PlatformInitStatistics" + cls,
				"RBAppLovinActivity.PlatformInitAppLovin" + cls, "RBSupersonicActivity.PlatformInitSupersonic" + cls,
				"RBAppsFlyerActivity.PlatformInitStatistics" + cls, "RBActivity.ResumeEvent", "RBActivity.NetworkChanged",
				"RBActivity.FocusEvent true", "RBActivity.NetworkChanged", "RBActivity.LowMemoryEvent",
				"RBActivity.PauseEvent", "RBActivity.DestroyEvent" ), calls );
	}

	static RBAppsFlyerActivity started() throws Exception {
		RBAppsFlyerActivity activity = launcher().setup().get();
		activity.worker.join();
		return activity;
	}

	// runs the main looper until done, for work that other threads hand to it
	static void waitFor( Callable<Boolean> done ) throws Exception {
		// At most 500 rounds of idle plus a 20 ms sleep, about ten seconds of sleeping; the assert
		// after the loop fails the test if the condition never became true.
		for ( int i = 0; i < 500 && !done.call(); i++ ) {
			idle();
			Thread.sleep( 20 );
		}
		assertTrue( done.call() );
	}

	@Test
	public void inputReachesTheEngine() throws Exception {
		RBAppsFlyerActivity activity = started();
		KeyEvent down = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A );
		activity.onKeyDown( KeyEvent.KEYCODE_A, down );
		// The up event adds no engine entry: the expected tail holds a single Key entry for A, the
		// one from key down.
		activity.onKeyUp( KeyEvent.KEYCODE_A, new KeyEvent( 0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 0, 1 ) );
		EditText text = engineEditText( activity );
		text.setText( "xy" );
		// Text set on the engine's edit text is passed on as one PutChar per character, x then y,
		// and the field is left empty.
		assertEquals( "", text.getText().toString() );
		activity.showKeyboard();
		KeyEvent enter = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER );
		text.dispatchKeyEvent( enter );
		// Enter on the edit text after showKeyboard hides the soft input and logs KeyboardChanged
		// false as the last entry.
		assertFalse( shadowOf( (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE ) ).isSoftInputVisible() );
		assertEquals( Arrays.asList( "RBActivity.Key " + down, "RBActivity.PutChar x", "RBActivity.PutChar y", "RBActivity.Key " + enter,
				"RBActivity.KeyboardChanged false" ), last( 5 ) );
	}

	// the edit text that the engine puts in the window and hands to setEditText
	static EditText engineEditText( RBActivity activity ) {
		// Each call sets a new EditText as the content view, replacing whatever the activity
		// showed before.
		EditText text = new EditText( activity );
		activity.setContentView( text );
		activity.setEditText( text );
		return text;
	}

	// Robolectric's input method reports no result for a show, only for a hide
	@Test
	public void softKeyboard() throws Exception {
		RBAppsFlyerActivity activity = started();
		engineEditText( activity );
		InputMethodManager input = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		activity.showKeyboard();
		assertTrue( shadowOf( input ).isSoftInputVisible() );
		activity.hideKeyboard();
		assertFalse( shadowOf( input ).isSoftInputVisible() );
		assertEquals( Arrays.asList( "RBActivity.KeyboardChanged false" ), last( 1 ) );
	}

	@Test
	public void gameView() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.showGL();
		idle();
		ViewGroup layout = activity.getMainLayout();
		assertTrue( layout instanceof RelativeLayout );
		assertTrue( layout.getChildAt( 0 ) instanceof RBView );
		// The layout must be attached to the activity's window: its root view is the decor view.
		assertSame( activity.getWindow().getDecorView(), layout.getRootView() );
		MotionEvent touch = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0 );
		activity.onTouchEvent( touch );
		// The expected tail has a SetupViewParams entry on each side of the touch.
		assertEquals( Arrays.asList( "RBView.SetupViewParams class com.melviria.RBView", "RBActivity.Touch " + touch,
				"RBView.SetupViewParams class com.melviria.RBView" ), last( 3 ) );
	}

	@Test
	public void deviceAndAppFacts() throws Exception {
		// Play services is installed before started() so the activity sees it from launch; the
		// advertising id is checked at the end.
		playServices( RuntimeEnvironment.getApplication() );
		RBAppsFlyerActivity activity = started();
		assertFalse( activity.isTablet() );
		Settings.Secure.putString( activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789ABCDEF" );
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf( wifi ).setMacAddress( "AA:BB:CC:DD:EE:FF" );
		shadowOf( (WifiManager) activity.getSystemService( Context.WIFI_SERVICE ) ).setConnectionInfo( wifi );
		// The expected id is the ANDROID_ID lowercased, 16 characters, followed by the MAC
		// lowercased with colons dropped, 12 characters, 28 in all.
		assertEquals( "0123456789abcdefaabbccddeeff", activity.getUUID2() );
		// no ANDROID_ID, and Wi-Fi off where the MAC lookup gives null
		Settings.Secure.putString( activity.getContentResolver(), Settings.Secure.ANDROID_ID, null );
		shadowOf( wifi ).setMacAddress( null );
		// With both sources missing each part falls back to zeros, keeping the length at 28.
		assertEquals( "0000000000000000000000000000", activity.getUUID2() );
		assertEquals( "1.0", activity.getAppVersion() );
		// The advertising id is set asynchronously, so the test polls until it is non-null and
		// then compares it with what the client library itself returns.
		waitFor( () -> activity.getADID() != null );
		assertEquals( AdvertisingIdClient.getAdvertisingIdInfo( activity ).getId(), activity.getADID() );
	}

	@Test
	@Config( qualifiers = "w800dp-h1280dp-mdpi" )
	public void tabletScreen() throws Exception {
		// A screen 800dp wide at mdpi counts as a tablet; the default qualifiers used in
		// deviceAndAppFacts do not.
		assertTrue( started().isTablet() );
	}

	@Test
	public void connectionState() throws Exception {
		RBAppsFlyerActivity activity = started();
		ShadowConnectivityManager connectivity = shadowOf( (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE ) );
		connectivity.setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
		// The expected mapping is 2 for an active Wi-Fi network, 1 for mobile and 0 when no active
		// network is reported.
		assertEquals( 2, activity.getInternetConnectionState() );
		connectivity.setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED ) );
		assertEquals( 1, activity.getInternetConnectionState() );
		connectivity.setActiveNetworkInfo( null );
		assertEquals( 0, activity.getInternetConnectionState() );
	}

	@Test
	public void openUrl() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.openUrl( "https://example.com/news" );
		// getNextStartedActivity returns and removes the oldest intent the activity started, here
		// a view intent carrying the URL as its data.
		Intent browser = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, browser.getAction() );
		assertEquals( "https://example.com/news", browser.getDataString() );
	}

	@Test
	public void assetsPack() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.addAssetsPack( "/sdcard/pack1.obb" );
		// assets is a private field of RBActivity read by reflection, so renaming it breaks this
		// test.
		Field assets = RBActivity.class.getDeclaredField( "assets" );
		assets.setAccessible( true );
		// packs starts with the app's own sourceDir, and each added pack path is appended after
		// it.
		assertEquals( Arrays.asList( activity.getApplicationInfo().sourceDir, "/sdcard/pack1.obb" ), ( (RBAssets) assets.get( activity ) ).packs );
	}

	@Test
	public void hockeyApp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run ); // the SDK's background checks run at once
		RBAppsFlyerActivity activity = started();
		File dump = new File( activity.getDir( "dumps", 0 ), "crash.dmp" );
		// A small file in the dumps directory gives the session a native crash dump to handle.
		Files.write( dump.toPath(), new byte[] { 1, 2, 3 } );
		activity.StartSession_HockeyApp( "0123456789abcdef0123456789abcdef", "secret", true );
		idle();
		// With true as the last argument no activity is started, the dump is logged as kept, and
		// the file stays on disk.
		assertNull( shadowOf( activity ).getNextStartedActivity() );
		waitFor( () -> ShadowLog.getLogsForTag( RBActivity.TAG ).stream().anyMatch( item -> item.msg.startsWith( "HockeyApp: native crash dump kept" ) ) );
		assertTrue( dump.exists() );

		activity.StartSession_HockeyApp( "0123456789abcdef0123456789abcdef", "secret", false );
		idle();
		// With false the session starts the library's LoginActivity; running setup on it checks
		// that the intent can actually start that activity.
		Intent login = shadowOf( activity ).getNextStartedActivity();
		assertEquals( LoginActivity.class.getName(), login.getComponent().getClassName() );
		Robolectric.buildActivity( LoginActivity.class, login ).setup();
	}

	@Test
	public void chartboost() throws Exception {
		RBAppsFlyerActivity activity = started();
		// Before InitChartboost no banner can be shown; after the looper runs the init, one can.
		assertFalse( activity.CanShowBannerChartboost() );
		activity.InitChartboost( "appid", "signature" );
		idle();
		assertTrue( activity.CanShowBannerChartboost() );
		assertFalse( activity.UpdateVideoInProgressChartboost() );
		activity.ShowBannerChartboost();
		idle();
		assertEquals( Arrays.asList( "RBChartboostActivity.InterstitialFinished true" ), last( 1 ) );
		activity.PlayVideoChartboost();
		// The video counts as in progress from PlayVideo until the looper runs, which logs
		// VideoComplete true and clears the flag.
		assertTrue( activity.UpdateVideoInProgressChartboost() );
		idle();
		assertEquals( Arrays.asList( "RBChartboostActivity.VideoComplete true" ), last( 1 ) );
		assertFalse( activity.UpdateVideoInProgressChartboost() );
	}

	@Test
	public void flurry() throws Exception {
		ActivityController<RBAppsFlyerActivity> controller = launcher().setup();
		RBAppsFlyerActivity activity = controller.get();
		activity.StartSession( "FLURRYKEY" );
		// The pause and resume come after StartSession; by then the agent reports an active
		// session.
		controller.pause().resume();
		assertTrue( FlurryAgent.isSessionActive() );
		activity.StartEvent( "level", "stage;;2", true );
		activity.EndEvent( "level", "stage;;2;;mode" );
		File stream = new File( activity.getFilesDir(), ".fstreaming/fInProgress/currentFile" );
		// The events reach this file asynchronously, so it is polled until the entry with the
		// second event id appears.
		waitFor( () -> stream.exists() && new String( Files.readAllBytes( stream.toPath() ) ).contains( "\"fl.event.id\":2" ) );
		String frames = new String( Files.readAllBytes( stream.toPath() ) );
		// Flurry keeps names and values in base64: "level" and {"stage": "2"}, then no params
		assertTrue( frames.contains( "{\"fl.event.name\":\"bGV2ZWw=\",\"fl.event.id\":1" ) );
		assertTrue( frames.contains( "\"fl.event.user.parameters\":{\"c3RhZ2U=\":\"Mg==\"}" ) );
		// Unlike the first entry, the one with id 2 is stored as an untimed custom event.
		assertTrue( frames.contains( "\"fl.event.id\":2,\"fl.event.type\":\"CUSTOM_EVENT\",\"fl.event.timed\":false" ) );
		assertTrue( frames.contains( "\"fl.event.user.parameters\":{}" ) );
	}

	@Test
	public void appLovin() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.InitAppLovin();
		idle();
		assertTrue( activity.CanShowBannerAppLovin() );
		activity.ShowBannerAppLovin();
		assertTrue( activity.CanPlayVideoAppLovin() );
		activity.PlayVideoAppLovin();
		idle();
		// Cancelling the dialog ends the first video early, logged as VideoComplete false.
		ShadowDialog.getLatestDialog().cancel(); // closed before the end
		idle();
		activity.PlayVideoAppLovin();
		idle();
		// The second video is left to run; advancing the clock 30 seconds runs its delayed tasks,
		// which log VideoComplete true.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 30 ) );
		assertEquals( Arrays.asList( "RBAppLovinActivity.InterstitialFinished true", "RBAppLovinActivity.VideoComplete false",
				"RBAppLovinActivity.VideoComplete true" ), last( 3 ) );
	}

	@Test
	public void supersonic() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.InitSupersonic( "appkey" );
		// Without Play services the init logs an error under the Supersonic tag and no banner
		// becomes available.
		waitFor( () -> ShadowLog.getLogsForTag( "Supersonic" ).stream().anyMatch( item -> item.type == Log.ERROR ) );
		assertFalse( activity.CanShowBannerSupersonic() );
		playServices( activity );
		activity.InitSupersonic( "appkey" );
		waitFor( () -> activity.CanShowBannerSupersonic() );
		activity.ShowBannerSupersonic();
		// Shown twice in a row: the first logs InterstitialFinished true, the second false, as the
		// expected tail shows.
		activity.ShowBannerSupersonic();
		assertTrue( activity.CanPlayVideoSupersonic() );
		activity.PlayVideoSupersonic();
		idle();
		assertEquals( Arrays.asList( "RBSupersonicActivity.InterstitialFinished true", "RBSupersonicActivity.InterstitialFinished false",
				"RBSupersonicActivity.VideoComplete true" ), last( 3 ) );
	}

	@Test
	public void appsFlyer() throws Exception {
		RBAppsFlyerActivity activity = started();
		activity.StartSession_AppsFlyer( "DEVKEY" );
		activity.StartEvent_AppsFlyer( "level_up", "stage;;2", false );
		activity.StartPurchaseEvent_AppsFlyer( 1.5f, "EUR" );
		File cache = new File( activity.getFilesDir(), "AFRequestCache" );
		// "stage;;2" reaches AppsFlyer as the pair stage=2 alongside event_time false; the
		// purchase becomes af_purchase carrying currency EUR and revenue 1.5.
		List<String> expected = Arrays.asList( "\"eventName\":\"level_up\"", "\"eventValue\":\"{\\\"stage\\\":\\\"2\\\",\\\"event_time\\\":false}\"",
				"\"eventName\":\"af_purchase\"", "\"eventValue\":\"{\\\"af_currency\\\":\\\"EUR\\\",\\\"af_revenue\\\":1.5}\"" );
		// a request file can be listed before the SDK has written it, so the files are read until all are there
		waitFor( () -> {
			String requests = "";
			// A missing cache directory counts as no files, so polling continues instead of
			// failing on a null listing.
			for ( File request : cache.exists() ? cache.listFiles() : new File[0] )
				requests += new String( Files.readAllBytes( request.toPath() ) );
			return expected.stream().allMatch( requests::contains );
		} );
	}
}
