package fenritro.com.fenritro.help;

import android.support.v7.app.AppCompatActivity;

public class PaymentStatus extends AppCompatActivity {
}
