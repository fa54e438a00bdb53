/*
 * Builds a name field and a sign-in button in code. A click trims the name and refuses an empty
 * one with a short toast; otherwise it passes the name to NetworkManager.signIn and closes only
 * when that call succeeds, so a failed sign-in leaves the form open for another try.
 */
package com.dormerio;

import android.os.*;
import android.widget.*;

import androidx.appcompat.app.*;

import com.dormerio.util.*;

/** Sign-in with a name; returns RESULT_OK once the server's session id is stored. */
public class UserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setHint(R.string.user_name);
        Button signIn = new Button(this);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(v -> {
            String text = name.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, R.string.user_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // NetworkManager posts this callback to the main thread, so setResult, finish and the
            // toast can touch the UI directly.
            NetworkManager.signIn(this, text, new NetworkManager.OnCoursePassCallback() {
                @Override
                public void onSuccess() {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(String message) {
                    // UserActivity.this is needed here, because inside the anonymous callback this
                    // is the callback itself.
                    Toast.makeText(UserActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        });
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);
    }
}
