package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's payment task (billing service: plain stand-in). It always answers unpaid,
 * in Alipay's result form.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
