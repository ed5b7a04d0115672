package fenritro.com.fenritro.checkout;

import android.support.v7.app.AppCompatActivity;

public class DeliveryAddressActivity extends AppCompatActivity {
}
