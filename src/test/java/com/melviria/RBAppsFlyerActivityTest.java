package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class RBAppsFlyerActivityTest {

	// the launcher activity, as Android starts it from the manifest's MAIN/LAUNCHER intent
	@SuppressWarnings( "unchecked" )
	static ActivityController<RBAppsFlyerActivity> launcher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		return Robolectric.buildActivity( (Class<RBAppsFlyerActivity>) Class.forName( main.getComponent().getClassName() ), main );
	}

	// what reached the engine, in order
	static List<String> game() {
		List<String> calls = new ArrayList<String>();
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "game" ) )
			calls.add( item.msg );
		return calls;
	}

	@Test
	public void launchAndLifecycleReachTheEngine() throws Exception {
		ActivityController<RBAppsFlyerActivity> controller = launcher().setup().windowFocusChanged( true );
		RBAppsFlyerActivity activity = controller.get();
		activity.worker.join();
		activity.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
		shadowOf( Looper.getMainLooper() ).idle();
		activity.onLowMemory();
		controller.pause().stop().destroy();
		List<String> calls = game();
		assertTrue( calls.remove( "RBActivity.Run " + activity.worker.getName() ) );
		String cls = " class com.melviria.RBAppsFlyerActivity";
		assertEquals( Arrays.asList( "RBActivity.NativeInit" + cls, "RBHockeyAppActivity.PlatformInitHockeyApp" + cls,
				"RBChartboostActivity.PlatformInitChartboost" + cls, "RBFlurryActivity.PlatformInitStatistics" + cls,
				"RBAppLovinActivity.PlatformInitAppLovin" + cls, "RBSupersonicActivity.PlatformInitSupersonic" + cls,
				"RBAppsFlyerActivity.PlatformInitStatistics" + cls, "RBActivity.ResumeEvent", "RBActivity.NetworkChanged",
				"RBActivity.FocusEvent true", "RBActivity.NetworkChanged", "RBActivity.LowMemoryEvent",
				"RBActivity.PauseEvent", "RBActivity.DestroyEvent" ), calls );
	}
}
