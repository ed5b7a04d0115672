package com.payumoney.core;

/** Test code only: switches the payment stand-in to paid (true) or back to unpaid; reset it after the test. */
public final class PaidGateway {
    public static void set(boolean paid) {
        PayUmoneyGateway.paid = paid;
    }
}
