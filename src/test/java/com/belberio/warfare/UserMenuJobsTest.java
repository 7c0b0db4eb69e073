/*
 * Checks the user menu opened by showUserMenu after a login: its account details, switching
 * account, changing the password, binding and unbinding a phone or an email, and the real-name
 * form. loginAs registers the account on the gateway, logs in through the login dialog and waits
 * for the two Lua entries a login leaves; bind drives the bind dialog, typing the code the gateway
 * recorded for the account. Results are read from the gateway's accounts, from toasts and from
 * lua().
 */
package com.belberio.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class UserMenuJobsTest extends GameRun {
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void openUserMenu() {
        AppActivity.showUserMenu(9);
        // Waiting for btnSwitchAccount means the menu is laid out before any click.
        waitForView(R.id.btnSwitchAccount);
    }

    private void loginAs(String name, String password) throws Exception {
        registerOnServer(name, password);
        openLoginDialog();
        type(R.id.editUserName, name);
        type(R.id.editPassword, password);
        click(R.id.btnLogin);
        // A login leaves two Lua entries, so the menu's own calls start at index 2.
        waitUntil("the login", () -> lua().size() == 2);
    }

    /** Binds a phone or an email from the user menu, as the player types it. */
    private void bind(boolean phone, String account, String password) {
        click(R.id.btnBindAccount);
        // Waits for both the bind icons and the user_profile request; idle then applies that
        // request's answer before a way is chosen.
        waitUntil("the bindings", () -> popup().findViewById(R.id.imgByPhone) != null && gateway.received.get(gateway.received.size() - 1).startsWith("api/sdk/user_profile"));
        idle();
        click(phone ? R.id.imgByPhone : R.id.imgByEmail);
        type(R.id.editAccount, account);
        click(R.id.btnGetCode);
        waitForToast(string(R.string.tip_sent_valid_code));
        // The code typed is the last one the gateway recorded for this account.
        type(R.id.editValidCode, gateway.lastCode(account));
        type(R.id.editPassword, password);
        click(R.id.btnOK);
        waitForToast(string(R.string.tip_bind_account));
    }

    @Test
    public void userDetailShowsTheGuestAndHidesChangePassword() {
        loginAsGuest(1);
        openUserMenu();
        waitUntil("the account", () -> text(R.id.textAccount).equals("yw10001"));
        // For a guest the change-password button stays hidden, while the real-name button appears
        // once the account details arrive.
        assertEquals(View.GONE, view(R.id.btnChangePass).getVisibility());
        waitUntil("the real-name button", () -> view(R.id.btnAuth).getVisibility() == View.VISIBLE);
    }

    @Test
    public void switchAccountTellsLuaAndLogsOut() {
        loginAsGuest(1);
        openUserMenu();
        click(R.id.btnSwitchAccount);
        // Switching calls Lua's function 9 with true, releases it and closes the menu; afterwards
        // showUserMenu opens nothing.
        assertEquals("callLuaFunctionWithString(9, true)", lua().get(2));
        assertEquals("releaseLuaFunction(9)", lua().get(3));
        assertNull(popup());
        AppActivity.showUserMenu(10);
        idle();
        assertNull(popup());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        loginAs("gina", "old1");
        openUserMenu();
        assertEquals(View.VISIBLE, view(R.id.btnChangePass).getVisibility());
        click(R.id.btnChangePass);
        click(R.id.btnOK);
        assertEquals(string(R.string.tip_need_old_password), toast());
        type(R.id.editOldPass, "bad");
        type(R.id.editNewPass, "new1");
        click(R.id.btnOK);
        // The wrong old password gets past the local check and is refused by the server's message.
        waitForToast("原密码错误");
        type(R.id.editOldPass, "old1");
        click(R.id.btnOK);
        waitForToast(string(R.string.tip_change_password));
        assertNull(popup());
        assertEquals("new1", gateway.account("gina").password);

        // After a relaunch, showLoginMenu logs in without input using the saved new password.
        launch();
        AppActivity.showLoginMenu(4);
        waitUntil("the auto-login with the saved new password", () -> lua().size() == 2);
    }

    @Test
    public void guestBindsAPhoneWithANewPasswordThenUnbindsIt() {
        loginAsGuest(1);
        openUserMenu();
        bind(true, "13712345678", "guestpw");
        assertEquals("13712345678", gateway.account("yw10001").mobile);
        assertEquals("guestpw", gateway.account("yw10001").password);
        // Binding with a password turns the guest into an ordinary account, then shown by its
        // phone.
        assertFalse(gateway.account("yw10001").guest);
        waitUntil("the account shown by its phone", () -> text(R.id.textAccount).equals("13712345678"));

        click(R.id.btnBindAccount);
        // The phone is masked down to its first three and last three digits: 13712345678 shows as
        // 137***678.
        waitUntil("the masked phone", () -> text(R.id.textPhoneDetail).endsWith("137***678"));
        assertEquals("解绑手机号", text(R.id.textPhone));
        assertEquals(string(R.string.title_bind_email), text(R.id.textEmail));
        click(R.id.imgByPhone);
        assertEquals(string(R.string.title_unbind_phone), text(R.id.textTitle));
        type(R.id.editAccount, "13712345678");
        click(R.id.btnGetCode);
        waitForToast(string(R.string.tip_sent_valid_code));
        click(R.id.btnOK);
        // OK without a code is refused before any request is sent.
        assertEquals(string(R.string.tip_need_valid_code), toast());
        type(R.id.editValidCode, gateway.lastCode("13712345678"));
        click(R.id.btnOK);
        waitForToast("解绑成功");
        // Unbinding leaves the account's mobile as an empty string.
        assertEquals("", gateway.account("yw10001").mobile);
    }

    @Test
    public void accountBindsAnEmailWithItsPassword() throws Exception {
        loginAs("hank", "pw7");
        openUserMenu();
        bind(false, "hank@example.com", "pw7");
        assertEquals("hank@example.com", gateway.account("hank").email);

        // The name and the email saved for one account: the login offers the email alone.
        openLoginDialog();
        assertEquals("hank@example.com", text(R.id.editUserName));
        click(R.id.imgSelectUser);
        // The account picker is the latest popup window; its single entry shows the account is
        // offered once, by its email.
        android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void realNameFormSubmitsThenShowsTheStoredResult() {
        loginAsGuest(1);
        openUserMenu();
        waitUntil("the real-name button", () -> view(R.id.btnAuth).getVisibility() == View.VISIBLE);
        click(R.id.btnAuth);
        waitForView(R.id.editAuthIDCard);
        assertTrue(text(R.id.textAuthTips).contains(string(R.string.title_text_select_protocol)));
        click(R.id.btnOK);
        // An empty form is refused without the server; the ID 12345 is refused by the server, and
        // the 18-character ID passes.
        assertEquals("认证信息不完整，请检查", toast());
        type(R.id.editAuthRealName, "张三");
        type(R.id.editAuthIDCard, "12345");
        click(R.id.btnOK);
        waitForToast("实名认证失败!");
        type(R.id.editAuthIDCard, "11010519491231002X");
        click(R.id.btnOK);
        waitForToast("实名认证成功!");

        click(R.id.btnAuth);
        waitForView(R.id.textAuthRealName);
        assertEquals("真实姓名： 张三", text(R.id.textAuthRealName));
        assertEquals("身份证号： 11010519491231002X", text(R.id.textAuthIDCard));
        assertEquals("尊敬的yw10001:", text(R.id.textAuthUserName));

        // The player backs out of the last view before the server answers: the answer still shows.
        click(R.id.imgBack);
        // The view is opened and closed while the test holds the gateway's monitor, which keeps
        // the answer from coming in between when the gateway answers under that monitor; once
        // released, the result view still appears.
        synchronized (gateway) {
            click(R.id.btnAuth);
            click(R.id.imgBack);
            assertNull(popup());
        }
        waitForView(R.id.textAuthRealName);
    }
}
