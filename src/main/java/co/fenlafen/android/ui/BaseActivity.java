/*
 * Gives each screen that extends it showMessage, which shows the text as a long info toast.
 */
package co.fenlafen.android.ui;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    public void showMessage(String message) {
        Salute.info(this, message, Toast.LENGTH_LONG).show();
    }
}
