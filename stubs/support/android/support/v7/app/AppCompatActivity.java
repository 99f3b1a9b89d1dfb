// Stand-in for com.android.support:appcompat-v7's AppCompatActivity, which cannot load here (see README):
// a plain Activity whose support action bar is the framework's action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * It extends Activity; appcompat's AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
