/*
 * Enables AppCompat's loading of vector drawables from resources once, when the class loads, for
 * every activity that extends it.
 */
package org.norletra.activitis;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

public class BaseActivity  extends AppCompatActivity {

    static {

        //启用从资源加载矢量图的兼容支持
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
