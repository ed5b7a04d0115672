package fenritro.com.fenritro.offer_wallet;

import android.support.v7.app.AppCompatActivity;

public class ActivityWallet extends AppCompatActivity {
}
