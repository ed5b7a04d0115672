package fenritro.com.fenritro.notification;

import android.support.v7.app.AppCompatActivity;

public class ActivityNotification extends AppCompatActivity {
}
