/*
 * Stand-in for the RB engine (libgame.so), a whole native game engine and renderer that is not
 * part of this project. Each native method of the activities and RBView logs its class, name and
 * arguments under the tag "game", so that a run or a test sees what reached the engine.
 * There is no game loop: Run returns at once.
 */
#include <jni.h>

static void say( JNIEnv *env, const char *what, jobject arg ) {
	jclass string = (*env)->FindClass( env, "java/lang/String" );
	jclass log = (*env)->FindClass( env, "android/util/Log" );
	jstring text = (*env)->NewStringUTF( env, what );
	if ( arg ) {
		jobject value = (*env)->CallStaticObjectMethod( env, string,
			(*env)->GetStaticMethodID( env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;" ), arg );
		text = (*env)->CallObjectMethod( env, text,
			(*env)->GetMethodID( env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;" ), value );
	}
	(*env)->CallStaticIntMethod( env, log,
		(*env)->GetStaticMethodID( env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I" ),
		(*env)->NewStringUTF( env, "game" ), text );
}

#define NAME( cls, name ) Java_com_melviria_##cls##_##name
#define VOID( cls, name ) JNIEXPORT void JNICALL NAME( cls, name )( JNIEnv *env, jobject self ) \
	{ say( env, #cls "." #name, NULL ); }
#define OBJECT( cls, name, type ) JNIEXPORT void JNICALL NAME( cls, name )( JNIEnv *env, jobject self, type arg ) \
	{ say( env, #cls "." #name " ", arg ); }
#define BOOLEAN( cls, name ) JNIEXPORT void JNICALL NAME( cls, name )( JNIEnv *env, jobject self, jboolean arg ) \
	{ say( env, arg ? #cls "." #name " true" : #cls "." #name " false", NULL ); }

OBJECT( RBActivity, NativeInit, jclass )
VOID( RBActivity, DestroyEvent )
VOID( RBActivity, ResumeEvent )
VOID( RBActivity, PauseEvent )
VOID( RBActivity, LowMemoryEvent )
BOOLEAN( RBActivity, FocusEvent )
BOOLEAN( RBActivity, KeyboardChanged )
VOID( RBActivity, NetworkChanged )
OBJECT( RBActivity, Touch, jobject )
OBJECT( RBActivity, Key, jobject )
OBJECT( RBView, SetupViewParams, jclass )
OBJECT( RBHockeyAppActivity, PlatformInitHockeyApp, jclass )
OBJECT( RBChartboostActivity, PlatformInitChartboost, jclass )
BOOLEAN( RBChartboostActivity, InterstitialFinished )
BOOLEAN( RBChartboostActivity, VideoComplete )
OBJECT( RBFlurryActivity, PlatformInitStatistics, jclass )
OBJECT( RBAppLovinActivity, PlatformInitAppLovin, jclass )
BOOLEAN( RBAppLovinActivity, InterstitialFinished )
BOOLEAN( RBAppLovinActivity, VideoComplete )
OBJECT( RBSupersonicActivity, PlatformInitSupersonic, jclass )
BOOLEAN( RBSupersonicActivity, InterstitialFinished )
BOOLEAN( RBSupersonicActivity, VideoComplete )
OBJECT( RBAppsFlyerActivity, PlatformInitStatistics, jclass )

JNIEXPORT void JNICALL NAME( RBActivity, PutChar )( JNIEnv *env, jobject self, jchar code ) {
	say( env, "RBActivity.PutChar ", (*env)->NewString( env, &code, 1 ) );
}

/* the engine's loop: it runs on the worker thread, and says which thread that is */
JNIEXPORT void JNICALL NAME( RBActivity, Run )( JNIEnv *env, jobject self ) {
	jclass thread = (*env)->FindClass( env, "java/lang/Thread" );
	jobject current = (*env)->CallStaticObjectMethod( env, thread,
		(*env)->GetStaticMethodID( env, thread, "currentThread", "()Ljava/lang/Thread;" ) );
	say( env, "RBActivity.Run ", (*env)->CallObjectMethod( env, current,
		(*env)->GetMethodID( env, thread, "getName", "()Ljava/lang/String;" ) ) );
}

/* the engine keeps its native crash dumps in the app's own folder "dumps" */
JNIEXPORT jstring JNICALL NAME( RBHockeyAppActivity, GetDumpPath )( JNIEnv *env, jobject self ) {
	say( env, "RBHockeyAppActivity.GetDumpPath", NULL );
	jobject dir = (*env)->CallObjectMethod( env, self, (*env)->GetMethodID( env, (*env)->GetObjectClass( env, self ),
		"getDir", "(Ljava/lang/String;I)Ljava/io/File;" ), (*env)->NewStringUTF( env, "dumps" ), 0 );
	return (*env)->CallObjectMethod( env, dir, (*env)->GetMethodID( env, (*env)->GetObjectClass( env, dir ),
		"getAbsolutePath", "()Ljava/lang/String;" ) );
}
