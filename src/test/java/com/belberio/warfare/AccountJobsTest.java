/*
 * Drives the SDK's account dialogs from start to finish through GameRun. Each test opens the login
 * menu as Lua would, presses and types into the popup's views, and runs the main looper while the
 * gateway server answers. Results are checked in three places: the dialog's toasts and views, the
 * Lua calls recorded by Cocos2dxLuaJavaBridge, and the accounts the gateway holds. Saved accounts
 * are put on the device with UserAgency.transferUserInfo. launch() restarts the SDK's singletons,
 * so a later launch sees only what an earlier one saved.
 */
package com.belberio.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belberio.yeahsdk.UserAgency;

import org.junit.Test;

public class AccountJobsTest extends GameRun {
    /** On the reset dialog: the code sent to the phone or email, then the new password. */
    private void resetWithTheSentCode(String identifier, String password) {
        // The tip view appears only after the server answers, so the wait must come before reading
        // it.
        waitForView(R.id.textTip);
        assertEquals("验证码已发送至" + identifier, ((android.widget.TextView) view(R.id.textTip)).getText().toString());
        // gateway.lastCode gives the code the server sent to this phone or email, as the player
        // would read it.
        type(R.id.editValidCode, gateway.lastCode(identifier));
        type(R.id.editPassword, password);
        click(R.id.btnOK);
        waitForToast(string(R.string.tip_change_password));
        // Checks the server side, not just the toast: the account found by this identifier now
        // holds the new password.
        assertEquals(password, gateway.account(identifier).password);
    }

    /** The countdown just started takes two seconds from 60 to 58: a leftover timer would speed it up. */
    private void countsDownOncePerSecond() {
        long start = System.currentTimeMillis();
        // Removes every non-digit from the button label, so a label counting from 60 parses as 60,
        // then waits until it reads 58 or less.
        waitUntil("two seconds of countdown", () -> Integer.parseInt(((Button) view(R.id.btnGetCode)).getText().toString().replaceAll("\\D", "")) <= 58);
        // One timer needs about two seconds to go from 60 to 58. Two timers stepping together
        // would get there in about one second, which is under the 1500 ms floor.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void guestLoginSavesTheGuestAndLogsItInAgain() {
        // Lua handler 1 gets the guest's fields joined by ###, followed by a token.
        loginAsGuest(1);
        assertTrue(lua().get(0).startsWith("callLuaFunctionWithString(1, 10001###yw10001###"));
        // A successful login leaves no SDK dialog showing.
        assertNull(popup());

        // The second guest login gives back the same fields as the first, so the saved guest is
        // logged in again.
        loginAsGuest(2);
        assertTrue(lua().get(2).startsWith("callLuaFunctionWithString(2, 10001###yw10001###"));
        // Each login gives Lua two calls, the result and then the handler's release, so index 3 is
        // the second login's release.
        assertEquals("releaseLuaFunction(2)", lua().get(3));
        // The gateway's second-to-last request was a login call.
        assertTrue(gateway.received.get(gateway.received.size() - 2).startsWith("api/sdk/login "));
    }

    @Test
    public void accountLoginChecksItsFieldsAndTheServerAnswer() throws Exception {
        // The account is made directly through the gateway's API, so the dialog logs in to an
        // account it never saw.
        registerOnServer("alice", "secret1");
        openLoginDialog();
        // Empty fields are checked locally, name first and then password, each with its own toast.
        click(R.id.btnLogin);
        assertEquals(string(R.string.tip_need_user_name), toast());
        type(R.id.editUserName, "alice");
        click(R.id.btnLogin);
        assertEquals(string(R.string.tip_need_password), toast());
        type(R.id.editPassword, "wrong");
        click(R.id.btnLogin);
        // The wrong password goes to the server, and its error text comes back as a toast.
        waitForToast("用户名或密码错误");
        type(R.id.editPassword, "secret1");
        click(R.id.btnLogin);
        waitUntil("the login", () -> lua().size() == 2);
        // Handler 3 is the one openLoginDialog passes; the first argument shows the actual call if
        // the match fails.
        assertTrue(lua().get(0), lua().get(0).matches("callLuaFunctionWithString\\(3, 10001###alice###\\w+\\)"));
    }

    @Test
    public void loginDialogOffersTheSavedAccountsAndDeletesOne() {
        // Two accounts are saved, one flagged as a guest. The dialog fills in the other one, and
        // its drop-down lists a single entry.
        UserAgency.getInstance().transferUserInfo("bob", "pw2", false);
        UserAgency.getInstance().transferUserInfo("guest9", "guest9", true);
        openLoginDialog();
        waitForView(R.id.btnLogin);
        assertEquals("bob", ((EditText) view(R.id.editUserName)).getText().toString());
        assertEquals("pw2", ((EditText) view(R.id.editPassword)).getText().toString());

        click(R.id.imgSelectUser);
        // The drop-down is a PopupWindow, separate from the SDK's dialog, so it is fetched from
        // the application's shadow.
        PopupWindow dropDown = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) dropDown.getContentView();
        assertEquals(1, list.getAdapter().getCount());
        // Builds the row view as the list would and presses its delete icon; the drop-down then
        // closes and the adapter is empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgDelete).performClick();
        assertFalse(dropDown.isShowing());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void laterLaunchLogsTheSavedAccountInWithoutDialog() throws Exception {
        registerOnServer("carol", "pw3");
        // The account exists on the server and is also saved on the device before the launch.
        UserAgency.getInstance().transferUserInfo("carol", "pw3", false);
        launch();
        // The saved account logs in with no dialog, and the auto-login tip is toasted.
        AppActivity.showLoginMenu(4);
        waitUntil("the auto-login", () -> lua().size() == 2);
        assertTrue(lua().get(0).contains("###carol###"));
        assertEquals(string(R.string.tip_auto_login), toast());
        assertNull(popup());
    }

    @Test
    public void failedAutoLoginShowsTheUserCenter() throws Exception {
        // This saved account is not on the server. The auto-login fails, the server's error is
        // toasted, the user center with the guest icon opens, and Lua gets nothing.
        UserAgency.getInstance().transferUserInfo("nobody", "pw", false);
        launch();
        AppActivity.showLoginMenu(4);
        waitForView(R.id.imgLoginGuest);
        assertEquals("用户名或密码错误", toast());
        assertTrue(lua().isEmpty());
    }

    @Test
    public void registerByPhoneNeedsCodeAndAgreement() {
        openLoginDialog();
        click(R.id.btnRegByPhone);
        // Ten digits are refused locally with the phone tip before any request.
        type(R.id.editPhoneNumber, "1381234567");
        click(R.id.btnGetCode);
        assertEquals(string(R.string.tip_need_phone), toast());
        type(R.id.editPhoneNumber, "13812345678");
        click(R.id.btnGetCode);
        waitForToast(string(R.string.tip_sent_valid_code));
        // Once the code is sent, the button is disabled and counts down from 60, one step per
        // second.
        Button getCode = view(R.id.btnGetCode);
        assertFalse(getCode.isEnabled());
        assertEquals("60秒后重新获取", getCode.getText().toString());
        waitUntil("the countdown", () -> getCode.getText().toString().equals("59秒后重新获取"));

        type(R.id.editValidCode, gateway.lastCode("13812345678"));
        type(R.id.editPassword, "pw5");
        // Without the agreement ticked the dialog stops with a toast; once it is ticked, the same
        // fields go through.
        click(R.id.btnOK);
        assertEquals(string(R.string.tip_need_agree), toast());
        click(R.id.checkAgree);
        click(R.id.btnOK);
        waitUntil("the login", () -> lua().size() == 2);
        assertTrue(lua().get(0).contains("###13812345678###"));
        // The gateway stores the new account with the phone number as its mobile.
        assertEquals("13812345678", gateway.account("13812345678").mobile);

        // A second registration while the first countdown still runs.
        openLoginDialog();
        click(R.id.btnRegByPhone);
        type(R.id.editPhoneNumber, "13812345679");
        click(R.id.btnGetCode);
        // Waits for the server answer that disables the new dialog's button before timing its
        // countdown.
        waitUntil("the new countdown", () -> !((Button) view(R.id.btnGetCode)).isEnabled());
        countsDownOncePerSecond();
    }

    @Test
    public void registerByNameRefusesANameInUse() throws Exception {
        // The name dave is taken on the server, so the server's error is toasted. The fields stay
        // filled, so only the name changes before resubmitting.
        registerOnServer("dave", "x");
        openLoginDialog();
        click(R.id.btnRegByName);
        type(R.id.editUserName, "dave");
        type(R.id.editPassword, "pw6");
        click(R.id.checkAgree);
        click(R.id.btnOK);
        waitForToast("用户名已存在");
        type(R.id.editUserName, "erin");
        click(R.id.btnOK);
        waitUntil("the login", () -> lua().size() == 2);
        assertTrue(lua().get(0).contains("###erin###"));
    }

    @Test
    public void agreementShowsTheServerText() {
        openLoginDialog();
        click(R.id.btnRegByName);
        click(R.id.btnAgreement);
        // The agreement text comes from the server, so the test waits until the edit view shows
        // it.
        waitUntil("the agreement", () -> ((EditText) view(R.id.editAgreement)).getText().toString().startsWith("用户协议"));
    }

    @Test
    public void forgotPasswordByBoundPhoneSetsTheNewPassword() throws Exception {
        // First registers a phone account through the dialog, which binds the phone to that
        // account.
        openLoginDialog();
        click(R.id.btnRegByPhone);
        type(R.id.editPhoneNumber, "13900000001");
        click(R.id.btnGetCode);
        waitForToast(string(R.string.tip_sent_valid_code));
        type(R.id.editValidCode, gateway.lastCode("13900000001"));
        type(R.id.editPassword, "old");
        click(R.id.checkAgree);
        click(R.id.btnOK);
        waitUntil("the login", () -> lua().size() == 2);

        openLoginDialog();
        click(R.id.btnForgetPass);
        // By phone is the default way, so the typed value is the bound phone number.
        type(R.id.editUserName, "13900000001");
        click(R.id.btnSubmit);
        waitForView(R.id.textTip);
        // The player goes back and asks again: only the new dialog's countdown runs.
        click(R.id.imgBack);
        click(R.id.btnSubmit);
        waitForView(R.id.textTip);
        countsDownOncePerSecond();
        resetWithTheSentCode("13900000001", "new");

        // On a fresh launch, the auto-login succeeds only if the password saved on the device is
        // now the new one.
        launch();
        AppActivity.showLoginMenu(5);
        waitUntil("the auto-login with the new password", () -> lua().size() == 2);
    }

    @Test
    public void forgotPasswordByNameWithoutBindingSaysSo() throws Exception {
        registerOnServer("frank", "x");
        openLoginDialog();
        click(R.id.btnForgetPass);
        // Switches to the by-name way; an empty name is refused locally with a toast.
        click(R.id.radioByName);
        click(R.id.btnSubmit);
        assertEquals(string(R.string.tip_need_name), toast());
        type(R.id.editUserName, "frank");
        click(R.id.btnSubmit);
        // The account frank has neither a phone nor an email, so the server's answer leads to an
        // alert instead of the code dialog.
        waitForAlert(string(R.string.no_binding));
    }

    @Test
    public void forgotPasswordByNameWithBothBindingsLetsThePlayerPickTheWay() throws Exception {
        registerOnServer("ivy", "x");
        // Binds both a phone and an email on the gateway's record, so the dialog offers a choice
        // of way.
        gateway.account("ivy").mobile = "13600000000";
        gateway.account("ivy").email = "ivy@example.com";
        openLoginDialog();
        click(R.id.btnForgetPass);
        click(R.id.radioByName);
        type(R.id.editUserName, "ivy");
        click(R.id.btnSubmit);
        waitForView(R.id.imgByEmail);
        assertEquals(string(R.string.title_get_back_pass), ((android.widget.TextView) view(R.id.textTitle)).getText().toString());
        // Picking email sends the code to the address, which the tip then names.
        click(R.id.imgByEmail);
        resetWithTheSentCode("ivy@example.com", "y");
    }

    @Test
    public void unreachableServerToastsTheNetworkError() {
        // With the gateway stopped the guest login request fails, the network error is toasted,
        // and Lua gets nothing.
        gateway.stop();
        AppActivity.showLoginMenu(1);
        waitForView(R.id.imgLoginGuest);
        click(R.id.imgLoginGuest);
        waitForToast(string(R.string.network_error));
        assertTrue(lua().isEmpty());
    }
}
