/*
 * Sends a signed-in user who has no recorded agreement to a signup form, and then to the main
 * screen once the form reports it is done. openIfNeeded is the entry check. onCreate places the
 * form fragment under a fixed tag, and that same tag is how activity and permission results are
 * passed on to the form. The form calls back through the SignupListener methods to set the title
 * and to report completion.
 */
package co.fenlafen.android.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.fenlafen.android.MainActivity;
import co.fenlafen.android.model.UserData;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.ui.BaseActivity;
import co.fenlafen.android.util.SignupListener;

/** Hosts the signup form, then goes on to the main screen. */
public class SignupActivity extends BaseActivity implements SignupListener {

    private static final String FRAGMENT_TAG = "signup";

    /** Opens signup when the signed-in user has no stored agreement; true when it did */
    public static boolean openIfNeeded(Activity from) {
        // With no signed-in user there is nothing to agree to, so the caller carries on without
        // opening signup.
        if (Services.get().getCurrentUser() == null) {
            return false;
        }
        UserData me = Services.get().getUserService().getMyUserDataOpt();
        // Each link is null-checked: a missing user record, legal block or agreement time all
        // count as not agreed, and signup opens.
        if (me != null && me.getLegal() != null && me.getLegal().getAgreedAt() != null) {
            return false;
        }
        from.startActivity(new Intent(from, SignupActivity.class));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the form itself; adding it again would stack
        // a second copy under the same tag.
        if (savedInstanceState == null) {
            // commitNow makes the fragment findable by its tag at once, before any result has to
            // be forwarded.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, UserSignupFragment.newInstance(), FRAGMENT_TAG)
                    .commitNow();
        }
    }

    @Override
    public void setScreenTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onComplete() {
        // finish takes signup off the back stack, so Back from the main screen does not return to
        // the form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // the attachments handler picks through this activity: its answers go on to the form

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the lookup finds nothing, because the form is not yet added or is already gone, the
        // result is dropped.
        Fragment form = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (form != null) {
            form.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment form = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (form != null) {
            form.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
