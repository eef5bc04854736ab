package co.fenlafen.android.util;

/** The host of the signup form: shows its title and goes on when signup is done. */
public interface SignupListener {

    void onComplete();

    void setScreenTitle(String title);
}
