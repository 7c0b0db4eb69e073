package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stand-in for WeChat's payment answer. */
public class PayResp extends BaseResp {
}
