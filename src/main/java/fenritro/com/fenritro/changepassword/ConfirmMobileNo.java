package fenritro.com.fenritro.changepassword;

import android.support.v7.app.AppCompatActivity;

public class ConfirmMobileNo extends AppCompatActivity {
}
