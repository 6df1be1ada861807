// Stand-in for the deprecated alias that support library 28 no longer has.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
