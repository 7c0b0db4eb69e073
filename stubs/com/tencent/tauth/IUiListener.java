package com.tencent.tauth;

/** Stand-in for QQ's result listener interface. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
