package fenritro.com.fenritro.main;

import android.support.v7.app.AppCompatActivity;

public class AddReviewActivity extends AppCompatActivity {
}
