/*
 * Holds a connection error's code and message and joins them into one display string.
 */
package com.payumoney.core.response;

public class ConnectionError {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Each part is added only when non-null and non-empty, so a message with no code starts
        // with a space, and with neither part the result is an empty string.
        String msg = "";

        if (this.code != null && !this.code.equals(""))
            msg += "Error code: " + this.code;

        if (this.msg != null && !this.msg.equals(""))
            msg += " Description: " + this.msg;

        return msg;
    }
}
