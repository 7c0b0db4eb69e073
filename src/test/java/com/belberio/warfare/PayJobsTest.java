/*
 * Drives the pay center dialog for a guest buying a product priced 600, one test per payment way,
 * each starting from the dialog that openPayCenter leaves on screen. Each test checks what the
 * player sees, which requests land in gateway.received (the tests read its last entry as the
 * newest request), and whether the game was told of a finished purchase. Success is seen only
 * through a printed line, so standard output goes into out before the dialog opens and restoreOut
 * puts the real stream back after every test. Where a way hands control to a web page or another
 * app, callPageScript or a started activity plays that side's reply.
 */
package com.belberio.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberio.warfare.wxapi.WXEntryActivity;
import com.belberio.yeahsdk.YeahSDK;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PayJobsTest extends GameRun {
    /**
     * Holds everything printed during one test; finishedTrue searches it, so it must be in place
     * before any purchase can print.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void openPayCenter() {
        // Kept so restoreOut can put it back; without it System.out would stay redirected after
        // this class.
        stdout = System.out;
        // Autoflush is on, so each println is already in out when a test reads it.
        System.setOut(new PrintStream(out, true));
        loginAsGuest(1);
        AppActivity.setServiceDes("客服QQ:800800");
        // The last argument is the price in hundredths, as the dialog shows it: 600 is displayed
        // as 6.00元, and 1 in the first test as 0.01元.
        AppActivity.UsePayCenter("yw10001", "s1", "hero", "r1", "宝石", "p1", "attach", 600);
        // Waiting for the price field makes every test start with the dialog laid out.
        waitForView(R.id.textPrice);
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A false result and no report at all both give false; only the true line counts, spelled
     * exactly as it is printed.
     */
    private boolean finishedTrue() {
        return out.toString().contains("transcationFinished result = true");
    }

    /**
     * Registers a package under the name the wechat paths look for, so they stop treating the app
     * as missing.
     */
    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /**
     * Plays the page's script: takes the object registered for the page under the name YeahSDK and
     * calls its dismissDialog(boolean) by reflection. setAccessible lets the call through even
     * when the bridge's class is not public; idle lets the UI react before the test checks it.
     */
    private void callPageScript(boolean succeed) throws Exception {
        WebView webView = view(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("YeahSDK");
        Method dismiss = bridge.getClass().getMethod("dismissDialog", boolean.class);
        dismiss.setAccessible(true);
        dismiss.invoke(bridge, succeed);
        idle();
    }

    @Test
    public void payCenterShowsTheProductAndOnlyTheSupportedWays() {
        assertEquals("宝石", text(R.id.textProductName));
        assertEquals("6.00元", text(R.id.textPrice));
        assertEquals("yw10001", text(R.id.textUserName));
        assertEquals("客服QQ:800800", text(R.id.textCustomerService2));
        assertEquals(View.VISIBLE, view(R.id.phoneLayout).getVisibility());

        // Narrows the supported ways to two; only a pay center opened after this call reflects it.
        YeahSDK.setSupportPay(new HashSet<String>(Arrays.asList("alipay", "tenpay")));
        AppActivity.UsePayCenter("yw10001", "s1", "hero", "r1", "金币", "p2", "", 1);
        // The second UsePayCenter replaces the open dialog, so the new product name is the sign
        // that it is in place.
        waitUntil("the new pay center", () -> text(R.id.textProductName).equals("金币"));
        assertEquals("0.01元", text(R.id.textPrice));
        assertEquals(View.VISIBLE, view(R.id.alipayLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tenpayLayout).getVisibility());
        for (int id : new int[] {R.id.wechatLayout, R.id.unionpayLayout, R.id.phoneLayout, R.id.gameLayout}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void tenpayAndUnionpayPayOnTheServerPage() throws Exception {
        // tenpay loads a page from the gateway whose order number starts with YW.
        click(R.id.imgTenpay);
        waitForView(R.id.webView);
        String url = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(gateway.baseUrl() + "pay/page.html?order_num=YW"));
        // The order request carries the price as amount=6.00, converted from 600.
        assertTrue(gateway.received.get(gateway.received.size() - 1).contains("amount=6.00"));
        // A false answer from the page returns to the pay center instead of closing it.
        callPageScript(false);
        assertNotNull(popup().findViewById(R.id.textPrice));

        click(R.id.imgUnionPay);
        waitForView(R.id.webView);
        // A true answer closes every popup and reports success.
        callPageScript(true);
        assertNull(popup());
        assertTrue(finishedTrue());
    }

    @Test
    public void alipayAnswersUnpaidAndGoesBack() {
        // PayTask.pay always returns the unpaid status, so the player gets tip_pay_error and stays
        // on the pay center.
        click(R.id.imgAlipay);
        waitForToast(string(R.string.tip_pay_error));
        assertNotNull(popup().findViewById(R.id.textPrice));
        assertTrue(gateway.received.get(gateway.received.size() - 1).contains("trade_type=alipay"));
    }

    @Test
    public void wechatPayNeedsWechatAndAnswersUnpaid() {
        // Without the package no order is sent; the toast is the whole answer.
        click(R.id.imgWechat);
        assertEquals(string(R.string.wechat_unavailable), toast());

        installWechat();
        click(R.id.imgWechat);
        // The order has to reach the gateway before the launch is looked for, because the launch
        // comes after the order's answer.
        waitUntil("the order", () -> gateway.received.get(gateway.received.size() - 1).contains("trade_type=wechat"));
        waitUntil("WeChat", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belberio.warfare.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        // Building the entry activity from the launched intent plays the app's reply; the pay
        // center stays open and no success is printed.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertNotNull(popup().findViewById(R.id.textPrice));
        assertTrue(!finishedTrue());
    }

    @Test
    public void phoneCardRechargeChecksTheCardAndWaitsForTheBalance() {
        click(R.id.imgPhone);
        waitForView(R.id.editCardNumber);
        assertEquals(string(R.string.title_iphone_card_recharge), text(R.id.textTitle));
        // With a 0.00 balance the tip shows the whole 6.00 price as still needed.
        assertEquals("当前余额0.00元，还需6.00元", text(R.id.textPriceTip));
        click(R.id.btnOK);
        assertEquals(string(R.string.tip_card_type), toast());

        click(R.id.editConsumeValue);
        waitUntil("the cards", () -> popup().findViewById(R.id.listViewCards) != null && ((ListView) view(R.id.listViewCards)).getAdapter() != null);
        assertEquals("可获得10.00游币", text(R.id.textRechargePriceTip));
        ListView prices = view(R.id.listViewPrice);
        // Position 1 picks the second face value; the tip goes from 10.00 to 20.00 coins.
        prices.performItemClick(null, 1, 1);
        assertEquals("可获得20.00游币", text(R.id.textRechargePriceTip));
        click(R.id.btnOK);
        assertEquals("移动充值卡 - 20元", text(R.id.editConsumeValue));

        // Here a 3-digit number and a 1-character password are refused, and 17 digits and 18
        // characters pass.
        type(R.id.editCardNumber, "123");
        click(R.id.btnOK);
        assertEquals(string(R.string.tip_card_number), toast());
        type(R.id.editCardNumber, "12345678901234567");
        type(R.id.editCardPassword, "1");
        click(R.id.btnOK);
        assertEquals(string(R.string.tip_card_password), toast());
        type(R.id.editCardPassword, "123456789012345678");
        click(R.id.btnOK);
        waitForView(R.id.textAfterRechargeTip);
        assertEquals(string(R.string.tips_recharge_later), text(R.id.textAfterRechargeTip));
        // While the balance is short of the price, the purchase button stays hidden.
        assertEquals(View.GONE, view(R.id.btnSinglePurchase).getVisibility());
        assertTrue(gateway.received.toString().contains("card_no=12345678901234567"));
        assertTrue(gateway.received.toString().contains("gateway=SZX"));

        click(R.id.textRefreshYCoin);
        waitUntil("the balance", () -> gateway.received.get(gateway.received.size() - 1).startsWith("api/sdk/get_balance.html"));
        // The balance is still 0, so once the refresh answer is applied the wait tip is unchanged.
        idle();
        assertEquals(string(R.string.tips_recharge_later), text(R.id.textAfterRechargeTip));

        // The recharge has gone through: refreshed, the balance covers the price and buys it.
        gateway.account("yw10001").balance = 10;
        click(R.id.textRefreshYCoin);
        waitUntil("the new balance", () -> text(R.id.textAfterRechargeTip).equals(string(R.string.tip_balance_full)));
        assertEquals(View.VISIBLE, view(R.id.btnSinglePurchase).getVisibility());
        click(R.id.btnSinglePurchase);
        waitUntil("the purchase", () -> popup() == null);
        assertTrue(finishedTrue());
    }

    @Test
    public void gameCardBalanceBuysOnceAndReportsTheTransaction() {
        // A balance of 10 covers the price of 6; after one purchase the account holds 4, so
        // exactly one price was deducted.
        gateway.account("yw10001").balance = 10;
        click(R.id.imgGame);
        waitForView(R.id.btnSinglePurchase);
        assertEquals(string(R.string.title_game_card_recharge), text(R.id.rechargeResultTitle));
        assertEquals(string(R.string.tip_balance_full), text(R.id.textAfterRechargeTip));
        assertEquals(View.VISIBLE, view(R.id.btnSinglePurchase).getVisibility());
        click(R.id.btnSinglePurchase);
        waitUntil("the purchase", () -> popup() == null);
        assertTrue(finishedTrue());
        assertEquals(4, gateway.account("yw10001").balance);
    }

    @Test
    public void checkPaymentAsksTheServer() {
        // With the gateway answering WEB, the order opens the pay page through an ACTION_VIEW
        // intent instead of the app, and the dialog offers btnCheck to ask the server; the server
        // still reports unpaid.
        gateway.wechatGateway = "WEB";
        installWechat();
        click(R.id.imgWechat);
        waitForView(R.id.btnCheck);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith(gateway.baseUrl() + "pay/page.html"));
        click(R.id.btnCheck);
        waitForToast(string(R.string.tip_pay_error));
        assertNotNull(popup().findViewById(R.id.textPrice));
    }
}
