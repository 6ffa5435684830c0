/*
 * Shows the welcome layout: the back button closes the screen, and the confirm button only has its
 * label set, again on every resume.
 */
package app.quanera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WelcomeActivity extends Activity {

    private Button backButton;
    private Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_page);
        bindViews();
        bindListeners();
    }

    protected void bindViews() {
        backButton = (Button) findViewById(R.id.back_button);
        confirmButton = (Button) findViewById(R.id.confirm_button);
    }

    protected void bindListeners() {
        // A layout without a back button is tolerated. onResume has no such check, so
        // confirm_button must be present.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        confirmButton.setText(R.string.title_220);
    }

}
