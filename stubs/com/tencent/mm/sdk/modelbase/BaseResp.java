package com.tencent.mm.sdk.modelbase;

/** Stand-in for WeChat's answer base (sign-in, billing and share service: plain stand-in). */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
