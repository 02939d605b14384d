/*
 * Routes a preference screen's lifecycle and content view through one lazily made
 * AppCompatDelegate, calling it before the platform in onCreate and after it in onPostCreate and
 * onDestroy.
 */
package lanbenor.opcode8085;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity whose content view and action bar come from an AppCompatDelegate, so that
 * it gets the AppCompat action bar that AppCompatActivity screens have.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate inflates anything, so that the
        // delegate can supply AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated through the delegate, so it sits in the delegate's content area.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        // The delegate is made on first use, and the same one serves every later call; the null
        // callback means no AppCompatCallback is passed to it.
        if (delegate == null) delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
