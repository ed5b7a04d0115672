package fenritro.com.fenritro.profile;

import android.support.v7.app.AppCompatActivity;

public class MyProfile extends AppCompatActivity {
}
