/*
 * Stand-in for the Android support library's ActionBarActivity, which Maven Central serves only as
 * an AAR that Maven puts on no class path. It is a plain Activity and adds nothing.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
