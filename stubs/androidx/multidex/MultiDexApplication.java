// Stand-in for the multidex support Application: a plain Application.
package androidx.multidex;

import android.app.Application;

/**
 * Unlike the library class, this never calls MultiDex.install in attachBaseContext.
 */
public class MultiDexApplication extends Application {
}
