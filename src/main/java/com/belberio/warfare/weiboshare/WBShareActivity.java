/*
 * Subclasses YeahWBShareActivity unchanged, so every behavior comes from its parent.
 */
package com.belberio.warfare.weiboshare;

import com.belberio.yeahsdk.YeahWBShareActivity;

public class WBShareActivity extends YeahWBShareActivity {}
