// Stand-in for afinal (net.tsz.afinal): written from this app's calls; not the library's code.
package net.tsz.afinal;

import android.app.Activity;

/**
 * The Activity base that BaseActivity extends. The app uses nothing beyond Activity itself.
 */
public class FinalActivity extends Activity {
}
