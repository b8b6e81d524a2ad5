/*
 * Builds its content in code: a FrameLayout with a fixed id that the fragment is committed into
 * and later looked up by.
 */
package net.fentalio.vsfa.v003v.component;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Test-side host of PhotoTakerGridViewFragment, which the app only embeds in other screens: a
 * plain FragmentActivity that shows the fragment with its intent's extras as arguments
 * (ReadOnlyMode). Started by the tests and by the README's start command.
 */
public class PhotoTakerGridViewHostActivity extends FragmentActivity {
    /**
     * The id is given to the container in code, and getFragment finds the fragment by it.
     */
    public static final int CONTAINER_ID = 0x7f7f0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout lContainer = new FrameLayout(this);
        lContainer.setId(CONTAINER_ID);
        setContentView(lContainer);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding it again would put two in the container.
        if (savedInstanceState == null) {
            PhotoTakerGridViewFragment lFragment = new PhotoTakerGridViewFragment();
            lFragment.setArguments(getIntent().getExtras());
            // commitNow adds the fragment synchronously, so getFragment returns it as soon as
            // setup ends.
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, lFragment).commitNow();
        }
    }

    public PhotoTakerGridViewFragment getFragment() {
        return (PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(CONTAINER_ID);
    }
}
