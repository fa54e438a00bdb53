package com.dormerio;

import android.os.*;
import android.widget.*;

import androidx.appcompat.app.*;

import com.dormerio.util.*;

/** Sign-in: a name is sent to the server, whose session id is stored; the screen then returns RESULT_OK. */
public class UserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        EditText name = new EditText(this);
        name.setHint(R.string.user_name);
        Button signIn = new Button(this);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(v -> {
            if (name.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.user_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            NetworkManager.signIn(this, name.getText().toString().trim(), new NetworkManager.OnCoursePassCallback() {
                @Override
                public void onSuccess() {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(UserActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        });
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);
    }
}
