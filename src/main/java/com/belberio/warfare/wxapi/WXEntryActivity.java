/*
 * Subclasses YeahWXEntryActivity unchanged, so every behavior comes from its parent.
 */
package com.belberio.warfare.wxapi;

import com.belberio.yeahsdk.YeahWXEntryActivity;

public class WXEntryActivity extends YeahWXEntryActivity {}
