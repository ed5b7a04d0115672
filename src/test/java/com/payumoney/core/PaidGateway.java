package com.payumoney.core;

/** Test code alone switches the payment stand-in to paid; reset it after the test. */
public final class PaidGateway {
    public static void set(boolean paid) {
        PayUmoneyGateway.paid = paid;
    }
}
