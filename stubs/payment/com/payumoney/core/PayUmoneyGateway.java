// Stand-in for the PayUmoney payment gateway SDK (it cannot be had here): always answers unpaid outside tests.
package com.payumoney.core;

import com.payumoney.core.response.ConnectionError;

/**
 * Stand-in for the PayUmoney payment gateway SDK, which can't be had here. It takes no payment:
 * every call answers unpaid with a ConnectionError that says why. Only test code (a class of the
 * tests in this package) may switch it to paid; then it answers with a new transaction id.
 */
public final class PayUmoneyGateway {

    /** Set by test code alone. */
    static boolean paid;

    private static int transactions;

    public interface PaymentListener {
        void onPaymentSuccess(String transactionId);

        void onPaymentFailure(ConnectionError error);
    }

    private PayUmoneyGateway() {
    }

    /** Pays amount (rupees, as text) and answers listener at once, on the caller's thread. */
    public static void startPayment(String amount, PaymentListener listener) {
        if (!paid) {
            ConnectionError error = new ConnectionError();
            error.setCode("503");
            error.setMsg("Payment gateway not available in this build; nothing was charged");
            listener.onPaymentFailure(error);
            return;
        }
        transactions++;
        listener.onPaymentSuccess("TXN" + System.currentTimeMillis() + "-" + transactions);
    }
}
