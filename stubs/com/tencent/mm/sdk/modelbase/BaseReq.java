package com.tencent.mm.sdk.modelbase;

/** Stand-in for WeChat's request base (sign-in, billing and share service: plain stand-in). */
public abstract class BaseReq {
    public String transaction;
}
