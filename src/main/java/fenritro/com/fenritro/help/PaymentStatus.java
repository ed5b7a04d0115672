/*
 * Shows the outcome of a payment and where to go next, taken from the starting intent's extras.
 * onCreate reads status and callfrom once and sets the heading, message and button text from them.
 * The button and Back both run onBackPressed, which picks the next screen from the same two fields
 * and finishes this one.
 */
package fenritro.com.fenritro.help;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.main.MyCart;
import fenritro.com.fenritro.offer_wallet.ActivityWallet;
import fenritro.com.fenritro.oldorder.OrderHistoryList;

/**
 * The payment result. Extras: "status" ("s" success, "f" failure), Utility.KEY_CALL_FROM ("wallet"
 * or "checkout") and, on failure, "message" (the gateway's ConnectionError text). Its button goes
 * back to the wallet, or after checkout to the order history (paid) or the cart (not paid).
 */
public class PaymentStatus extends AppCompatActivity {
    /**
     * Both stay "" when the intent has no extras. That reads as a failed payment outside the
     * wallet, so the cart is opened next.
     */
    String status = "", callfrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_status);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            status = Utility.checknull(extras.getString("status"));
            callfrom = Utility.checknull(extras.getString(Utility.KEY_CALL_FROM));
        }
        TextView tvpaymentstatus = (TextView) findViewById(R.id.tvpaymentstatus);
        TextView tvpaymentmessage = (TextView) findViewById(R.id.tvpaymentmessage);
        Button bpaymentcontinue = (Button) findViewById(R.id.bpaymentcontinue);
        // Only "s", in any case, counts as success; any other or missing status shows the failure
        // texts.
        boolean success = status.equalsIgnoreCase("s");
        tvpaymentstatus.setText(success ? "Payment successful" : "Payment failed");
        tvpaymentstatus.setTextColor(success ? ContextCompat.getColor(this, R.color.green) : Color.RED);
        // On failure the message extra is shown as given, or "" when it is absent. checknull also
        // turns the text "null" into "".
        tvpaymentmessage.setText(success ? (callfrom.equalsIgnoreCase("wallet") ?
                "The amount is added to your wallet." : "Your order is placed.")
                : extras != null ? Utility.checknull(extras.getString("message")) : "");
        bpaymentcontinue.setText(callfrom.equalsIgnoreCase("wallet") ? "Go to wallet"
                : success ? "View my orders" : "Back to cart");
        bpaymentcontinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A wallet call always goes back to the wallet, paid or not. Otherwise success opens the
        // order history and failure the cart, e.g. status "f" from checkout opens MyCart.
        Class<?> next = callfrom.equalsIgnoreCase("wallet") ? ActivityWallet.class
                : status.equalsIgnoreCase("s") ? OrderHistoryList.class : MyCart.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
