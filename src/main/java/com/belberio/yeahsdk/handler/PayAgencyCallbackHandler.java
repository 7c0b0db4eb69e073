/*
 * Abstract callback whose one method reports whether a payment transaction succeeded.
 */
package com.belberio.yeahsdk.handler;

public abstract class PayAgencyCallbackHandler {
    // 支付完成回调
    public abstract void transcationFinished(boolean success);
}
