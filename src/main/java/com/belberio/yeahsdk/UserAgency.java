/*
 * Drives the account screens of an Android SDK: a user-center entry point with guest, third-party
 * and password login, plus registration, password reset, binding or unbinding a phone or email,
 * password change and real-name verification. Each screen is inflated through Utils.pushView, its
 * controls are found by resource name, and its buttons are wired to WebServices requests whose
 * callbacks push the next screen, pop back or dismiss the dialog. Successful logins are passed to
 * the UserAgencyCallbackHandler given to setCallbackHandler, when one is set. The one shared
 * instance keeps the verification-code countdown timers and counters, the bind/unbind flags set by
 * a binding lookup, and a flag that allows saved-credential auto-login only on the first
 * showUserCenterDialog call.
 */
package com.belberio.yeahsdk;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.yeahsdk.handler.CheckAuthRealNameInfoCallbackHandler;
import com.belberio.yeahsdk.handler.CheckBindingCallbackHandler;
import com.belberio.yeahsdk.handler.CommonCallbackHandler;
import com.belberio.yeahsdk.handler.LoginCallbackHandler;
import com.belberio.yeahsdk.handler.NormalCallbackHandler;
import com.belberio.yeahsdk.handler.ReadAgreementCallbackHandler;
import com.belberio.yeahsdk.handler.SubmitAuthRealNameInfoCallbackHandler;
import com.belberio.yeahsdk.handler.UserAgencyCallbackHandler;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View references stay local to each show method, so each screen gets fresh views; only the fields
 * below last across screens.
 */
public class UserAgency {
    /**
     * Created lazily by getInstance. Because the constructor is private, that method is the only
     * way outside code obtains an instance.
     */
    private static UserAgency _instance = null;

    /**
     * Receives login results from the login, registration and auto-login paths, and is asked
     * before an account switch. Every use checks it for null first, so leaving it unset just skips
     * notification and lets account switching go ahead.
     */
    private UserAgencyCallbackHandler _userAgencyCallbackHandler;

    // 解绑手机或邮箱
    private Boolean unbind_phone=false,unbind_mail=false;

    private UserAgency() {

    }

    /**
     * The synchronized modifier keeps two threads that call this at the same moment from each
     * creating their own instance.
     */
    public static synchronized UserAgency getInstance() {
        if (_instance == null)
            _instance = new UserAgency();

        return _instance;
    }

    /**
     * Four code-sending flows each own a Timer and a seconds counter: bind, unbind, password reset
     * and phone registration. The counter is set to 60 when a code is sent and decremented once
     * per tick on the UI thread. The Timer is cancelled and set to null when the counter reaches
     * zero.
     */
    private Timer _timerBindAccount = null;
    private int _counterBindAccount = 0;

    private Timer _timerUnbindAccount = null;
    private int _counterUnbindAccount = 0;

    private Timer _timerResetPass = null;
    private int _counterResetPass = 0;

    private Timer _timerRegByPhone = null;
    private int _counterRegByPhone = 0;

    /**
     * True until the first showUserCenterDialog call, which clears it. Later calls skip the
     * saved-login attempt and open the user center directly.
     */
    private boolean _autoLogin = true;

    /**
     * When forResetOrBind is true the screen resets a password, using the phone and email passed
     * in. When it is false the screen binds or unbinds for the logged-in user: the passed values
     * go unused and the binding lookup fills the labels. Either way this method only sets up the
     * screen, and the two image buttons decide which screen comes next.
     */
    private void showPickWayDialog(boolean forResetOrBind, final String phone, final String email) {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_pick_way"));

        // Cleared here because the fields outlive the screen. A value left over from an earlier
        // visit would otherwise send a tap to the unbind screen before the new lookup has
        // answered.
        unbind_phone = false;
        unbind_mail = false;

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        final TextView textTitle = (TextView) view.findViewById(Utils.getResId("textTitle"));
        final TextView textPhone = (TextView) view.findViewById(Utils.getResId("textPhone"));
        final TextView textPhoneDetail = (TextView) view.findViewById(Utils.getResId("textPhoneDetail"));
        final TextView textEmail = (TextView) view.findViewById(Utils.getResId("textEmail"));
        final TextView textEmailDetail = (TextView) view.findViewById(Utils.getResId("textEmailDetail"));
        ImageView imgByPhone = (ImageView) view.findViewById(Utils.getResId("imgByPhone"));
        ImageView imgByEmail = (ImageView) view.findViewById(Utils.getResId("imgByEmail"));

        // Only bind mode queries the server. Reset mode already has both values from its only
        // caller, the forgot-password screen, which opens this screen when a user has both a phone
        // and an email bound.
        if (forResetOrBind) {
            textTitle.setText(Utils.getResString("title_get_back_pass"));
            textPhone.setText(Utils.getResString("title_get_back_by_phone"));
            textPhoneDetail.setText(Utils.getResString("reset_by_phone"));
            textEmail.setText(Utils.getResString("title_get_back_by_email"));
            textEmailDetail.setText(Utils.getResString("reset_by_email"));
        } else {
            textTitle.setText(Utils.getResString("title_bind_account"));
            textPhone.setText(Utils.getResString("title_bind_phone"));
            textPhoneDetail.setText(Utils.getResString("bind_phone"));
            textEmail.setText(Utils.getResString("title_bind_email"));
            textEmailDetail.setText(Utils.getResString("bind_email"));

            // The lookup runs asynchronously, so the labels and flags change after the screen is
            // already visible. The callback's phone and email parameters shadow the method's,
            // which are null in this mode.
            WebServices.getInstance().checkBinding(WebServices.getInstance().getUserName(),new CheckBindingCallbackHandler() {

                @Override
                public void succeed(String userName, String phone, String email) {
                    // A non-null phone switches the phone row to unbinding even when the number is
                    // not 11 characters long. Only an 11-character number also gets the masked
                    // detail: for 13812345678 the line below already_bound shows 138***678, the
                    // first three and last three digits.
                    if(phone!=null) {
                        unbind_phone = true;
                        textPhone.setText("解绑手机号");
                        if (phone.length() == 11) {
                            textPhoneDetail.setText(String.format("%s\n%s***%s", Utils.getString("already_bound"), phone.substring(0, 3), phone.substring(8, 11)));
                        }
                    }
                    if(email!=null) {
                        unbind_mail = true;
                        textEmail.setText("解绑邮箱");
                        // The address is split at @, and only a result of exactly two parts is
                        // masked: up to three characters of the local part, two asterisks, then
                        // the domain. A local part ab with domain d gives ab**@d. An address with
                        // no @, or with two, keeps the default detail text, but the row still
                        // switches to unbinding.
                        String[] mail_array = email.split("@");
                        if (mail_array.length == 2) {
                            textEmailDetail.setText(String.format("%s\n%s**@%s", Utils.getString("already_bound"), mail_array[0].substring(0, Math.min(3, mail_array[0].length())), mail_array[1]));
                        }
                    }
                }
            });
        }

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        // In reset mode the button sends a reset code to the given phone and opens the reset
        // screen. In bind mode the flag set by the lookup picks the unbind or bind screen, and
        // true is passed to mean phone.
        imgByPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forResetOrBind) {
                    sendCodeAndShowResetPassDialog(phone);
                } else {
                	if(unbind_phone){
                        showUnbindAccountDialog(true);
                    }else {
                        showBindAccountDialog(true);
                    }
                }
            }
        });

        // Same routing as the phone button, but false is passed to mean email, and the email value
        // is the reset target.
        imgByEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forResetOrBind) {
                    sendCodeAndShowResetPassDialog(email);
                } else {

                	if(unbind_mail){
                        showUnbindAccountDialog(false);
                    }else {
                        showBindAccountDialog(false);
                    }
                }
            }
        });
    }

    /**
     * bindPhoneOrMail is true for phone and false for email. It only changes the title, the hint
     * and the empty-field toast; the account text goes to the server trimmed but otherwise
     * unchanged. Requesting the code and binding are separate buttons, and the bind request needs
     * the account, the code and the password together.
     */
    private void showBindAccountDialog(final boolean bindPhoneOrMail) {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_bind_account"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        TextView textTitle = (TextView) view.findViewById(Utils.getResId("textTitle"));
        final EditText editAccount = (EditText) view.findViewById(Utils.getResId("editAccount"));
        final EditText editValidCode = (EditText) view.findViewById(Utils.getResId("editValidCode"));
        final EditText editPassword = (EditText) view.findViewById(Utils.getResId("editPassword"));
        final Button btnGetCode = (Button) view.findViewById(Utils.getResId("btnGetCode"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        CheckBox checkSee = (CheckBox) view.findViewById(Utils.getResId("checkSee"));

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        if (bindPhoneOrMail) {
            textTitle.setText(Utils.getResString("title_bind_phone"));
            editAccount.setHint(Utils.getResString("hint_fill_phone"));
        } else {
            textTitle.setText(Utils.getResString("title_bind_email"));
            editAccount.setHint(Utils.getResString("hint_fill_email"));
        }

        // A guest account is asked to set a new password while binding, and any other account is
        // asked for its existing one. The typed value is sent the same way in both cases.
        editPassword.setHint(Utils.getResString(WebServices.getInstance().isGuest() ? "hint_fill_new_password" : "hint_fill_old_password"));

        // The account must be non-empty after trimming. Its format is not checked here, so any
        // format check is left to the server's send request.
        btnGetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString().trim();
                if (account.isEmpty()) {
                    editAccount.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString(bindPhoneOrMail ? "tip_need_phone" : "tip_need_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                WebServices.getInstance().sendVerificationCode(account, WebServices.CODE_TYPE_BIND_ACCOUNT, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_sent_valid_code"), Toast.LENGTH_SHORT).show();

                        // The button is disabled at once and its label is formatted with 60. The
                        // first tick comes a second later and shows 59, so after sixty ticks,
                        // about a minute, the counter reaches 0 and the button is re-enabled with
                        // its normal label.
                        _counterBindAccount = 60;
                        btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterBindAccount));
                        btnGetCode.setEnabled(false);

                        // A second successful send during a countdown cancels the old Timer before
                        // a new one starts, so the old timer schedules no further ticks on the
                        // same counter.
                        if (_timerBindAccount != null){
                            _timerBindAccount.cancel();
                        }
                        // Passing true makes the timer thread a daemon, so a pending countdown
                        // does not keep the process alive.
                        _timerBindAccount = new Timer(true);
                        _timerBindAccount.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs on the timer's own thread. The counter change
                                // and the button update are posted to the UI thread because
                                // Android views may only be touched there, which also keeps every
                                // write to the counter on that one thread.
                                YeahSDK.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        --_counterBindAccount;
                                        // At zero the timer is cancelled and cleared before the
                                        // button is restored, so the next send starts with no
                                        // timer left over.
                                        if (_counterBindAccount > 0) {
                                            btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterBindAccount));
                                        } else {
                                            if (_timerBindAccount != null){
                                                _timerBindAccount.cancel();
                                                _timerBindAccount = null;
                                            }
                                            btnGetCode.setText(Utils.getResString("title_get_code"));
                                            btnGetCode.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                });
            }
        });

        // Fields are checked in screen order: account, then code, then password. The first empty
        // one gets focus and a toast and ends the handler, so no request is sent with a missing
        // value.
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString().trim();
                if (account.isEmpty()) {
                    editAccount.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString(bindPhoneOrMail ? "tip_need_phone" : "tip_need_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String validCode = editValidCode.getText().toString().trim();
                if (validCode.isEmpty()) {
                    editValidCode.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_valid_code"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = editPassword.getText().toString().trim();
                if (password.isEmpty()) {
                    editPassword.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // On success the dialog is dismissed and the user detail screen is rebuilt so it
                // reflects the new binding; the toast comes last. Only the success case is handled
                // here.
                WebServices.getInstance().bindAccount(account, password, validCode, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        Utils.dismissDialog();

                        showUserDetailDialog();

                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_bind_account"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Switches between visible and masked password input by replacing the input type.
        // TYPE_CLASS_TEXT is kept in both cases so the field stays a text field.
        checkSee.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                editPassword.setSelection(editPassword.length());
            }

        });
    }


    /**
     * Uses the same layout pattern and countdown as the bind screen, but has no password field:
     * unbinding needs only the bound phone or email and a code sent with the unbind code type.
     * True means phone, false means email.
     */
    private void showUnbindAccountDialog(final boolean bindPhoneOrMail) {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_unbind_account"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        TextView textTitle = (TextView) view.findViewById(Utils.getResId("textTitle"));
        final EditText editAccount = (EditText) view.findViewById(Utils.getResId("editAccount"));
        final EditText editValidCode = (EditText) view.findViewById(Utils.getResId("editValidCode"));
        final Button btnGetCode = (Button) view.findViewById(Utils.getResId("btnGetCode"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        if (bindPhoneOrMail) {
            textTitle.setText(Utils.getResString("title_unbind_phone"));
            editAccount.setHint(Utils.getResString("hint_fill_phone"));
        } else {
            textTitle.setText(Utils.getResString("title_unbind_email"));
            editAccount.setHint(Utils.getResString("hint_fill_email"));
        }

        btnGetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString().trim();
                if (account.isEmpty()) {
                    editAccount.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString(bindPhoneOrMail ? "tip_need_phone" : "tip_need_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                WebServices.getInstance().sendVerificationCode(account, WebServices.CODE_TYPE_UNBIND_ACCOUNT, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_sent_valid_code"), Toast.LENGTH_SHORT).show();

                        // Same 60-second countdown as binding, but with its own timer and counter,
                        // so the bind and unbind buttons count down independently.
                        _counterUnbindAccount = 60;
                        btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterUnbindAccount));
                        btnGetCode.setEnabled(false);

                        if (_timerUnbindAccount != null){
                            _timerUnbindAccount.cancel();
                        }
                        _timerUnbindAccount = new Timer(true);
                        _timerUnbindAccount.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                YeahSDK.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        --_counterUnbindAccount;
                                        if (_counterUnbindAccount > 0) {
                                            btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterUnbindAccount));
                                        } else {
                                            if (_timerUnbindAccount != null){
                                                _timerUnbindAccount.cancel();
                                                _timerUnbindAccount = null;
                                            }
                                            btnGetCode.setText(Utils.getResString("title_get_code"));
                                            btnGetCode.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                });
            }
        });

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString().trim();
                if (account.isEmpty()) {
                    editAccount.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString(bindPhoneOrMail ? "tip_need_phone" : "tip_need_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String validCode = editValidCode.getText().toString().trim();
                if (validCode.isEmpty()) {
                    editValidCode.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_valid_code"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Success and failure are handled the same way: the dialog is dismissed, the
                // detail screen is rebuilt to show the current binding, and the server's message
                // is shown in a toast.
                WebServices.getInstance().unbindAccount(account, validCode, new NormalCallbackHandler() {
                    @Override
                    public void succeed(String message) {
                        Utils.dismissDialog();

                        showUserDetailDialog();

                        Toast.makeText(YeahSDK.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void failed(String message) {
                        Utils.dismissDialog();

                        showUserDetailDialog();

                        Toast.makeText(YeahSDK.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shared by the reset screen's first display and its resend button. It sets the counter to 60,
     * disables the button and cancels any timer left from an earlier call. It then ticks once a
     * second on the UI thread until the counter hits zero.
     */
    private void startResetPassTimer(final Button btnGetCode) {
        _counterResetPass = 60;
        btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterResetPass));
        btnGetCode.setEnabled(false);

        if (_timerResetPass != null){
            _timerResetPass.cancel();
        }
        _timerResetPass = new Timer(true);
        _timerResetPass.schedule(new TimerTask() {
            @Override
            public void run() {
                YeahSDK.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        --_counterResetPass;
                        if (_counterResetPass > 0) {
                            btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterResetPass));
                        } else {
                            _timerResetPass.cancel();
                            _timerResetPass = null;

                            btnGetCode.setText(Utils.getResString("title_get_code"));
                            btnGetCode.setEnabled(true);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * identifier is the phone or email the reset code was sent to. It is reused for resending and
     * for the final forgotPassword call, so the user types only the code and a new password.
     */
    private void showResetPassDialog(final String identifier) {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_reset_pass"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        TextView textTip = (TextView) view.findViewById(Utils.getResId("textTip"));
        final Button btnGetCode = (Button) view.findViewById(Utils.getResId("btnGetCode"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        final EditText editValidCode = (EditText) view.findViewById(Utils.getResId("editValidCode"));
        final EditText editPassword = (EditText) view.findViewById(Utils.getResId("editPassword"));
        CheckBox checkSee = (CheckBox) view.findViewById(Utils.getResId("checkSee"));

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        // The tip shows the identifier, which may be a phone number or an address; turning off
        // link clicks keeps it from acting as a link.
        textTip.setLinksClickable(false);
        // sending_valid_code is a format string with one slot, which is filled with the
        // identifier.
        textTip.setText(String.format(Utils.getString("sending_valid_code"), identifier));

        // Resending uses the same identifier and the reset code type. The countdown restarts only
        // after the server accepts the request.
        btnGetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebServices.getInstance().sendVerificationCode(identifier, WebServices.CODE_TYPE_RESET_PASSWORD, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_sent_valid_code"), Toast.LENGTH_SHORT).show();

                        startResetPassTimer(btnGetCode);
                    }
                });
            }
        });

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String validCode = editValidCode.getText().toString().trim();
                if (validCode.isEmpty()) {
                    editValidCode.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_valid_code"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = editPassword.getText().toString().trim();
                if (password.isEmpty()) {
                    editPassword.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unlike the back button's single popView, a successful reset calls popToRootView,
                // after a toast confirming the change.
                WebServices.getInstance().forgotPassword(identifier, password, validCode, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_change_password"), Toast.LENGTH_SHORT).show();

                        Utils.popToRootView();
                    }
                });
            }
        });

        checkSee.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                editPassword.setSelection(editPassword.length());
            }

        });

        // Called last, after the listeners are set, so the get-code button stays disabled from the
        // moment the screen appears until 60 ticks have passed.
        startResetPassTimer(btnGetCode);
    }

    // The reset dialog tells that the code was sent and starts the countdown, so the code goes out first.
    private void sendCodeAndShowResetPassDialog(final String identifier) {
        WebServices.getInstance().sendVerificationCode(identifier, WebServices.CODE_TYPE_RESET_PASSWORD, new CommonCallbackHandler() {
            @Override
            public void succeed() {
                Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_sent_valid_code"), Toast.LENGTH_SHORT).show();

                showResetPassDialog(identifier);
            }
        });
    }

    /**
     * The account can be identified in two ways, chosen by radio button. A bound phone or email
     * goes straight to sending a reset code, while a user name is first looked up to find what is
     * bound to it.
     */
    private void showForgetPassDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_forget_pass"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        final EditText editUserName = (EditText) view.findViewById(Utils.getResId("editUserName"));
        final RadioButton radioByPhone = (RadioButton) view.findViewById(Utils.getResId("radioByPhone"));
        final RadioButton radioByName = (RadioButton) view.findViewById(Utils.getResId("radioByName"));
        Button btnSubmit = (Button) view.findViewById(Utils.getResId("btnSubmit"));

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        // The radio buttons only swap the hint. The chosen mode is read from radioByPhone when the
        // form is submitted.
        radioByPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setHint(Utils.getResString("hint_fill_binding"));
            }
        });

        radioByName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setHint(Utils.getResString("hint_fill_name"));
            }
        });

        btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = editUserName.getText().toString().trim();

                // In this branch the typed text itself is the reset target, so it must be a bound
                // phone or email; the server's send request is its only check.
                if (radioByPhone.isChecked()) {
                    if (userName.isEmpty()) {
                        editUserName.requestFocus();
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_binding"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    sendCodeAndShowResetPassDialog(userName);
                } else {
                    if (userName.isEmpty()) {
                        editUserName.requestFocus();
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_name"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The callback's userName parameter shadows the typed name, and the lookup
                    // result decides the route.
                    WebServices.getInstance().checkBinding(userName, new CheckBindingCallbackHandler() {
                        @Override
                        public void succeed(String userName, String phone, String email) {
                            // With nothing bound, an alert with a single OK button is shown. With
                            // one binding, the code goes straight to it. With both, the pick-way
                            // screen in reset mode lets the user choose.
                            if (phone == null && email == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(YeahSDK.getActivity());
                                builder.setMessage(Utils.getResString("no_binding")).setNegativeButton(Utils.getResString("title_ok"), null).create().show();
                            } else if (phone == null) {
                                sendCodeAndShowResetPassDialog(email);
                            } else if (email == null) {
                                sendCodeAndShowResetPassDialog(phone);
                            } else {
                                showPickWayDialog(true, phone, email);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the agreement text fetched from the server in an EditText. The text appears when
     * readAgreement calls back, so the field is empty until then.
     */
    private void showAgreementDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_agreement"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        final EditText editAgreement = (EditText) view.findViewById(Utils.getResId("editAgreement"));
        TextView titleAgreementLabel = (TextView)view.findViewById(Utils.getResId("title_agressment_label"));

        // When getYWDisplayValue returns false, the title becomes title_other_agreement. The same
        // flag swaps the agreement button label on both registration screens and hides the logo in
        // the user center.
        if (!YeahSDK.getYWDisplayValue()){
            titleAgreementLabel.setText(Utils.getResString("title_other_agreement"));
        }

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        // With no key listener, the EditText takes no typed input, so the agreement text cannot be
        // edited.
        editAgreement.setKeyListener(null);

        WebServices.getInstance().readAgreement(new ReadAgreementCallbackHandler() {
            @Override
            public void succeed(String agreement) {
                editAgreement.setText(agreement);
            }
        });
    }

    /**
     * Registers with a phone number, a code sent with the register code type, and a password; the
     * agreement box must be ticked. A successful registration is reported to the callback handler
     * as a login and then the dialog is dismissed.
     */
    private void showRegByPhoneDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_reg_by_phone"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnAgreement = (Button) view.findViewById(Utils.getResId("btnAgreement"));
        final Button btnGetCode = (Button) view.findViewById(Utils.getResId("btnGetCode"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        CheckBox checkSee = (CheckBox) view.findViewById(Utils.getResId("checkSee"));
        final CheckBox checkAgree = (CheckBox) view.findViewById(Utils.getResId("checkAgree"));
        final EditText editPhoneNumber = (EditText) view.findViewById(Utils.getResId("editPhoneNumber"));
        final EditText editValidCode = (EditText) view.findViewById(Utils.getResId("editValidCode"));
        final EditText editPassword = (EditText) view.findViewById(Utils.getResId("editPassword"));

        if (!YeahSDK.getYWDisplayValue()){
            btnAgreement.setText(Utils.getResString("title_other_btn_agreement"));
        }

        // This back action also stops the phone-registration countdown and zeroes its counter, so
        // no more ticks are scheduled for a button on a screen that is being removed.
        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_timerRegByPhone != null){
                    _counterRegByPhone = 0;
                    _timerRegByPhone.cancel();
                    _timerRegByPhone = null;
                }

                Utils.popView();
            }
        });

        btnAgreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog();
            }
        });

        btnGetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = editPhoneNumber.getText().toString().trim();
                // Any number shorter than 11 characters is rejected, so a 10-digit entry gets the
                // tip_need_phone toast. Longer entries pass and are left to the server.
                if (phoneNumber.isEmpty() || phoneNumber.length() < 11) {
                    editPhoneNumber.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_phone"), Toast.LENGTH_SHORT).show();
                    return;
                }

                WebServices.getInstance().sendVerificationCode(phoneNumber, WebServices.CODE_TYPE_REGISTER, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_sent_valid_code"), Toast.LENGTH_SHORT).show();

                        _counterRegByPhone = 60;
                        btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterRegByPhone));
                        btnGetCode.setEnabled(false);

                        if (_timerRegByPhone != null){
                            _timerRegByPhone.cancel();
                        }
                        _timerRegByPhone = new Timer(true);
                        _timerRegByPhone.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                YeahSDK.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        --_counterRegByPhone;
                                        if (_counterRegByPhone > 0) {
                                            btnGetCode.setText(String.format(Utils.getString("retry_counter"), _counterRegByPhone));
                                        } else {
                                            _timerRegByPhone.cancel();
                                            _timerRegByPhone = null;

                                            btnGetCode.setText(Utils.getResString("title_get_code"));
                                            btnGetCode.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                });
            }
        });

        // The agreement is checked before any field, so an unticked box is reported even when
        // every field is empty.
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkAgree.isChecked()) {
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_agree"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String phoneNumber = editPhoneNumber.getText().toString().trim();
                if (phoneNumber.isEmpty() || phoneNumber.length() < 11) {
                    editPhoneNumber.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_phone"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String validCode = editValidCode.getText().toString().trim();
                if (validCode.isEmpty()) {
                    editValidCode.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_valid_code"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = editPassword.getText().toString().trim();
                if (password.isEmpty()) {
                    editPassword.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // regByPhoneOrMail receives the trimmed phone number as the account, followed by
                // the password and the code.
                WebServices.getInstance().regByPhoneOrMail(phoneNumber, password, validCode, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Utils.dismissDialog();
                    }
                });
            }
        });

        checkSee.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                editPassword.setSelection(editPassword.length());
            }

        });
    }

    /**
     * Works like phone registration but takes only a user name and a password, so no verification
     * code or countdown is involved.
     */
    private void showRegByNameDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_reg_by_name"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnAgreement = (Button) view.findViewById(Utils.getResId("btnAgreement"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        CheckBox checkSee = (CheckBox) view.findViewById(Utils.getResId("checkSee"));
        final CheckBox checkAgree = (CheckBox) view.findViewById(Utils.getResId("checkAgree"));
        final EditText editUserName = (EditText) view.findViewById(Utils.getResId("editUserName"));
        final EditText editPassword = (EditText) view.findViewById(Utils.getResId("editPassword"));

        if (!YeahSDK.getYWDisplayValue()){
            btnAgreement.setText(Utils.getResString("title_other_btn_agreement"));
        }

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        btnAgreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog();
            }
        });

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // As on the phone screen, the agreement check comes first, then the name, then the
                // password.
                if (!checkAgree.isChecked()) {
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_agree"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String userName = editUserName.getText().toString().trim();
                if (userName.isEmpty()) {
                    editUserName.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_name"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = editPassword.getText().toString().trim();
                if (password.isEmpty()) {
                    editPassword.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A successful registration notifies the handler as a login before the dialog is
                // dismissed.
                WebServices.getInstance().regByUserName(userName, password, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Utils.dismissDialog();
                    }
                });
            }
        });

        checkSee.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                editPassword.setSelection(editPassword.length());
            }

        });
    }

    /**
     * Password login screen, prefilled from the last login profile, with links to both
     * registration screens and to password recovery. A drop-down beside the user name lists saved
     * profiles and fills both fields from the one chosen.
     */
    private void showLoginDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_user_login"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnRegByPhone = (Button) view.findViewById(Utils.getResId("btnRegByPhone"));
        Button btnRegByName = (Button) view.findViewById(Utils.getResId("btnRegByName"));
        final Button btnForgetPass = (Button) view.findViewById(Utils.getResId("btnForgetPass"));

        final EditText editUserName = (EditText) view.findViewById(Utils.getResId("editUserName"));
        final EditText editPassword = (EditText) view.findViewById(Utils.getResId("editPassword"));
        final ImageView imgClear = (ImageView) view.findViewById(Utils.getResId("imgClear"));
        final ImageView imgSelectUser = (ImageView) view.findViewById(Utils.getResId("imgSelectUser"));
        Button btnLogin = (Button) view.findViewById(Utils.getResId("btnLogin"));

        // A null result leaves both fields empty. Otherwise the account and password values are
        // cast to String from a map of Objects.
        HashMap<String, Object> userInfo = Utils.readLastLoginProfile(false);
        if (userInfo != null) {
            editUserName.setText((String) userInfo.get("account"));
            editPassword.setText((String) userInfo.get("password"));
        }

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        btnRegByPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegByPhoneDialog();
            }
        });

        btnRegByName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegByNameDialog();
            }
        });

        btnForgetPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPassDialog();
            }
        });

        // Clears only the password. The watcher below then shows the forgot-password button again.
        imgClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editPassword.setText("");
            }
        });

        // Only afterTextChanged does any work. An empty password shows the forgot-password button
        // and hides the clear icon, and any text does the opposite, so after an edit the two never
        // show together.
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editPassword.getText().toString().isEmpty()) {
                    btnForgetPass.setVisibility(View.VISIBLE);
                    imgClear.setVisibility(View.GONE);
                } else {
                    btnForgetPass.setVisibility(View.GONE);
                    imgClear.setVisibility(View.VISIBLE);
                }
            }
        });

        // The list of saved profiles is rebuilt on each tap, inside a PopupWindow as wide as the
        // user name field and anchored below it.
        imgSelectUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(YeahSDK.getActivity());
                ListView listSelectUser = (ListView)inflater.inflate(Utils.getResLayout("yw_layout_select_user"), null);

                // The last argument makes the popup focusable, so it takes input while it is
                // shown.
                final PopupWindow popupWindow = new PopupWindow(listSelectUser, editUserName.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setTouchable(true);
                // Returning false passes every touch on to the popup's normal handling.
                popupWindow.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                popupWindow.showAsDropDown(editUserName);

                // The adapter receives the popup window as well as the entries from
                // readProfiles(false).
                listSelectUser.setAdapter(new SelectUserAdapter(YeahSDK.getActivity(), popupWindow, Utils.readProfiles(false)));
                listSelectUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                       // Each item is a map with account and password keys. Both values are copied
                       // into the fields before the popup closes.
                       HashMap<String, String> userInfo = (HashMap<String, String>)parent.getItemAtPosition(position);

                       editUserName.setText(userInfo.get("account"));
                       editPassword.setText(userInfo.get("password"));

                        popupWindow.dismiss();
                    }
                });
            }
        });

        // The trimmed user name and password must both be non-empty. On success the handler is
        // notified and the dialog is dismissed.
        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = editUserName.getText().toString().trim();
                if (userName.isEmpty()) {
                    editUserName.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_user_name"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = editPassword.getText().toString().trim();
                if (password.isEmpty()) {
                    editPassword.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                WebServices.getInstance().loginByAccount(userName, password, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Utils.dismissDialog();
                    }
                });
            }
        });
    }

    /**
     * Builds the main login choice screen after calling Utils.dismissDialog. The guest icon, the
     * two third-party icons and the password login icon each start a request or open a screen. The
     * third-party rows are hidden when YeahSDK reports them invisible, and every login success
     * here notifies the handler and dismisses the dialog.
     */
    private void showUserCenterDialogInside() {
        Utils.dismissDialog();

        View view = Utils.pushView(Utils.getResLayout("yw_layout_user_center"));

        LinearLayout layoutLoginWechat = (LinearLayout) view.findViewById(Utils.getResId("layoutLoginWechat"));
        LinearLayout layoutLoginWeibo = (LinearLayout) view.findViewById(Utils.getResId("layoutLoginWeibo"));
        ImageView imgLoginGuest = (ImageView) view.findViewById(Utils.getResId("imgLoginGuest"));
        ImageView imgLoginWechat = (ImageView) view.findViewById(Utils.getResId("imgLoginWechat"));
        ImageView imgLoginWeibo = (ImageView) view.findViewById(Utils.getResId("imgLoginWeibo"));
        ImageView imgLoginUser = (ImageView) view.findViewById(Utils.getResId("imgLoginUser"));
        ImageView imgYWLogo = (ImageView) view.findViewById(Utils.getResId("imgYWLogo"));

        if (!YeahSDK.getYWDisplayValue()){
            imgYWLogo.setVisibility(View.INVISIBLE);
        }

        if (!YeahSDK.isLoginWechatVisible()) {
            layoutLoginWechat.setVisibility(View.GONE);
        }

        if (!YeahSDK.isLoginWeiboVisible()) {
            layoutLoginWeibo.setVisibility(View.GONE);
        }

        // A saved guest account is reused by logging in with its stored account and password. Only
        // when none is saved does the button call guestLogin.
        imgLoginGuest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userInfo = Utils.readLastLoginGuest();
                if (userInfo != null) {
                    YeahSDK.Log("last guset"+userInfo.get("account"),false);
                    WebServices.getInstance().loginByAccount(userInfo.get("account"), userInfo.get("password"), new LoginCallbackHandler() {
                        @Override
                        public void succeed(int userId, String userName, String sessionId, int loginType) {
                            if (_userAgencyCallbackHandler != null)
                                _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                            Utils.dismissDialog();
                        }
                    });
                } else {
                    WebServices.getInstance().guestLogin(new LoginCallbackHandler() {
                        @Override
                        public void succeed(int userId, String userName, String sessionId, int loginType) {
                            if (_userAgencyCallbackHandler != null)
                                _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                            Utils.dismissDialog();
                        }
                    });
                }
            }
        });

        // The saved guest info, which may be null, is passed along with the third-party request.
        imgLoginWechat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userInfo = Utils.readLastLoginGuest();
                WebServices.getInstance().wechatLogin(userInfo, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Utils.dismissDialog();
                    }
                });
            }
        });

        // Mirrors the button above, with weiboLogin in place of wechatLogin.
        imgLoginWeibo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userInfo = Utils.readLastLoginGuest();
                WebServices.getInstance().weiboLogin(userInfo, new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Utils.dismissDialog();
                    }
                });
            }
        });

        // Opens the password login screen on top of this one.
        imgLoginUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });
    }

    /**
     * Public entry point. On the first call only, it compares the lastLogin value of the last
     * account profile with that of the last third-party login and tries the newer one silently.
     * Success notifies the handler and shows a toast, and failure falls back to the login choice
     * screen. Any later call, or a first call with nothing saved, opens the choice screen
     * directly.
     */
    public void showUserCenterDialog() {
        if (_autoLogin) {
            _autoLogin = false;

            HashMap<String, Object> profile = Utils.readLastLoginProfile(true);
            // A missing profile or third-party record counts as 0, so it never wins against a
            // positive value in the comparison below.
            int profileLastLogin = (profile != null) ? ((Integer) profile.get("lastLogin")) : 0;

            HashMap<String, Object> oauthMap = Utils.readLastLoginOAuth();
            int oauthLastLogin = (oauthMap != null) ? ((Integer) oauthMap.get("lastLogin")):0;

            // Only a positive lastLogin on either side counts as a saved login worth trying.
            if (oauthLastLogin > 0 || profileLastLogin > 0) {
                LoginCallbackHandler handler = new LoginCallbackHandler() {
                    @Override
                    public void succeed(int userId, String userName, String sessionId, int loginType) {
                        if (_userAgencyCallbackHandler != null)
                            _userAgencyCallbackHandler.userLoginSucceed(userId, userName, sessionId, loginType);

                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_auto_login"), Toast.LENGTH_SHORT).show();
                    }

                    // Any failure, whatever the value of sessionExpired, shows the choice screen
                    // so the user can log in by hand.
                    @Override
                    public void failed(boolean sessionExpired) {
                        showUserCenterDialogInside();
                    }
                };

                // Ties go to the third-party record. Since one side is positive here, taking this
                // branch means oauthLastLogin is positive and oauthMap is present. For example, 5
                // against 0 picks the third-party login, and 3 against 7 picks the account. The
                // third-party call gets null instead of guest info.
                if (oauthLastLogin >= profileLastLogin) {
                    String thirdParty = (String) oauthMap.get("type");
                    if (thirdParty.equals(YeahSDK.THIRD_PARTY_WECHAT)) {
                        WebServices.getInstance().wechatLogin(null, handler);
                    } else if (thirdParty.equals(YeahSDK.THIRD_PARTY_WEIBO)) {
                        WebServices.getInstance().weiboLogin(null, handler);
                    }
                }
                else {
                    // The saved account and password are cast from the profile map and sent as an
                    // ordinary account login.
                    WebServices.getInstance().loginByAccount((String) profile.get("account"), (String) profile.get("password"), handler);
                }

                // Returns without showing a screen; the login callback decides whether the choice
                // screen appears.
                return;
            }
        }

        showUserCenterDialogInside();
    }

    /**
     * Needs the old and new passwords, both trimmed and non-empty. The visibility box affects only
     * the new-password field, and success dismisses the dialog and shows a toast.
     */
    private void showChangePassDialog() {
        View view = Utils.pushView(Utils.getResLayout("yw_layout_change_pass"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        final EditText editOldPass = (EditText) view.findViewById(Utils.getResId("editOldPass"));
        final EditText editNewPass = (EditText) view.findViewById(Utils.getResId("editNewPass"));
        CheckBox checkSee = (CheckBox) view.findViewById(Utils.getResId("checkSee"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        checkSee.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editNewPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editNewPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                editNewPass.setSelection(editNewPass.length());
            }

        });

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = editOldPass.getText().toString().trim();
                if (oldPassword.isEmpty()) {
                    editOldPass.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_old_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String newPassword = editNewPass.getText().toString().trim();
                if (newPassword.isEmpty()) {
                    editNewPass.requestFocus();
                    Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_need_password"), Toast.LENGTH_SHORT).show();
                    return;
                }

                WebServices.getInstance().changePassword(oldPassword, newPassword, new CommonCallbackHandler() {
                    @Override
                    public void succeed() {
                        Utils.dismissDialog();

                        Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_change_password"), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * Does nothing when no user is logged in. Otherwise it shows the account screen and fills the
     * account label from a server lookup. It hides change-password for some login types and shows
     * the verification button only if the server reports it open.
     */
    public void showUserDetailDialog() {
        if (!WebServices.getInstance().isLogin())
            return;

        Utils.dismissDialog();

        View view = Utils.pushView(Utils.getResLayout("yw_layout_user_detail"));

        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnSwitchAccount = (Button) view.findViewById(Utils.getResId("btnSwitchAccount"));
        Button btnChangePass = (Button) view.findViewById(Utils.getResId("btnChangePass"));
        Button btnBindAccount = (Button) view.findViewById(Utils.getResId("btnBindAccount"));
        Button btnAuth = (Button) view.findViewById(Utils.getResId("btnAuth"));
        final TextView textAccount = (TextView)view.findViewById(Utils.getResId("textAccount"));

        WebServices.getInstance().checkUserInfo(new CheckBindingCallbackHandler() {

            @Override
            public void succeed(String userName, String phone, String email) {
                // The label prefers the phone, then the email, then the user name. Null and empty
                // strings are both skipped, and if all three are missing the layout's own text
                // stays.
                if(phone!=null && !phone.equals("")) {
                	textAccount.setText(phone);
                }else{
                    if(email!=null && !email.equals("")){
                    	textAccount.setText(email);
                    }else {
                    	if(userName!=null && !userName.equals(""))
                    	textAccount.setText(userName);
                    }
                }
            }
        });

        // Hidden first; the checkIsOpenAuthRealName callback at the end shows it again on success,
        // so without a successful reply the button stays hidden.
        btnAuth.setVisibility(View.GONE);

        int type = WebServices.getInstance().getLoginType();

        // Login types 1, 2 and 3 all hide the change-password button, and any other type leaves it
        // visible.
        switch (type){
            case 1:{
                btnChangePass.setVisibility(View.GONE);
                break;
            }
            case 2:{
                btnChangePass.setVisibility(View.GONE);
                break;
            }

            case 3:{
                btnChangePass.setVisibility(View.GONE);
                break;
            }

            default:
                break;
        }

        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });

        btnSwitchAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler set the switch always goes ahead; otherwise shouldSwitchUser can
                // refuse it. Logout is requested before the dialog is dismissed.
                if (_userAgencyCallbackHandler == null || _userAgencyCallbackHandler.shouldSwitchUser()) {
                    WebServices.getInstance().logout();

                    Utils.dismissDialog();
                }
            }
        });

        btnChangePass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePassDialog();
            }
        });

        btnBindAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // False selects bind/unbind mode, in which the two null values are not read.
                showPickWayDialog(false, null, null);
            }
        });

        btnAuth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthRealNameInfoDialog();
            }
        });

        // Only a success callback is given; it shows the verification button that was hidden
        // above.
        CommonCallbackHandler checkAuthOpenHandler = new CommonCallbackHandler() {
            @Override
            public void succeed() {
                btnAuth.setVisibility(View.VISIBLE);
            }
        };

        WebServices.getInstance().checkIsOpenAuthRealName(checkAuthOpenHandler);
    }

    /**
     * May be given null, which the null checks throughout treat as having no listener.
     */
    public void setCallbackHandler(UserAgencyCallbackHandler handler) {
        _userAgencyCallbackHandler = handler;
    }

    /**
     * Saves credentials supplied by the caller, into guest storage or into the account profile
     * depending on isGuest; both calls pass 0 as the last value.
     */
    public void transferUserInfo(String userName, String password, Boolean isGuest) {
        if (isGuest) {
            Utils.saveGuest(userName, password, 0);
        } else {
            Utils.saveProfile(userName, password, 0);
        }
    }

    /**
     * Checks the login state, then asks the server for the user's verification record. Success
     * shows the stored real name and ID as text, and failure shows a form to submit them. The
     * login state is checked again inside each callback because the reply arrives later, after the
     * user may have logged out.
     */
    private void showAuthRealNameInfoDialog() {

        if (!WebServices.getInstance().isLogin())
            return;

        CheckAuthRealNameInfoCallbackHandler checkHandler = new CheckAuthRealNameInfoCallbackHandler() {
            @Override
            public void succeed(String username, final String realname, final String id_card) {

                if (!WebServices.getInstance().isLogin())
                    return;

                View view = Utils.pushView(Utils.getResLayout("yw_layout_auth_result"));

                ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
                TextView textAuthUserName = (TextView) view.findViewById(Utils.getResId("textAuthUserName"));

                TextView textAuthRealName = (TextView) view.findViewById(Utils.getResId("textAuthRealName"));
                TextView textAuthIDCard = (TextView) view.findViewById(Utils.getResId("textAuthIDCard"));

                imgBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.popView();
                    }
                });

                // The name is drawn in black inside the prefixed label. If the name first appears
                // right after a 6-character prefix, for username u123 fstart is 6 and fend is 10,
                // so the trailing colon stays outside the span.
                String callName = Utils.getString("title_text_pre_username") + username + ":";

                int fstart = callName.indexOf(username);
                int fend = fstart + username.length();

                SpannableStringBuilder style1 = new SpannableStringBuilder(callName);
                // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end would take the
                // colour, but text inserted at its start would not.
                style1.setSpan(new ForegroundColorSpan(Color.BLACK), fstart, fend, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                textAuthUserName.setText(style1);

                // realname and id_card are shown as received, each after its label and a space.
                textAuthRealName.setText(Utils.getString("title_text_real_name_auth") + " " + realname);

                textAuthIDCard.setText(Utils.getString("title_text_id_card") + " " + id_card);
            }

            // Builds the submission form when the server has no verification record, labelled with
            // the same black user-name span as the result screen.
            @Override
            public void failed(String username) {
                if (!WebServices.getInstance().isLogin())
                    return;

                View view = Utils.pushView(Utils.getResLayout("yw_layout_auth_reg"));

                final ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
                final TextView textAuthUserName = (TextView) view.findViewById(Utils.getResId("textAuthUserName"));

                final TextView textAuthTips = (TextView) view.findViewById(Utils.getResId("textAuthTips"));

                final EditText editAuthRealName = (EditText) view.findViewById(Utils.getResId("editAuthRealName"));
                final EditText editAuthIDCard = (EditText) view.findViewById(Utils.getResId("editAuthIDCard"));

                Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));

                imgBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.popView();
                    }
                });

                String callName = Utils.getString("title_text_pre_username") + username + ":";

                int fstart = callName.indexOf(username);
                int fend = fstart + username.length();

                SpannableStringBuilder style1 = new SpannableStringBuilder(callName);
                style1.setSpan(new ForegroundColorSpan(Color.BLACK), fstart, fend, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                textAuthUserName.setText(style1);

                YeahSDK.Log("textAuthTips:" + textAuthTips.getText().length(),false);

                String authTips = Utils.getString("title_real_name_auth");

                // The span covers the first match of title_text_select_protocol inside
                // title_real_name_auth, so the tip string must contain that phrase for the index
                // to be valid.
                int fstart2 = authTips.indexOf(Utils.getString("title_text_select_protocol"));
                int fend2 = fstart2 + Utils.getString("title_text_select_protocol").length();

                SpannableString style2 = new SpannableString(authTips);
                // The matched phrase is drawn in the colour with RGB values 235, 156 and 46.
                style2.setSpan(new ForegroundColorSpan(Color.rgb(235, 156, 46)), fstart2, fend2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                textAuthTips.setText(style2);


                btnOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Both fields must be non-empty, compared without trimming, so a value of
                        // only spaces passes here and is left to the server.
                        if (!editAuthIDCard.getText().toString().equals("") &&
                                !editAuthRealName.getText().toString().equals("")) {
                            // Success shows a toast and pops the form. Failure only shows a toast,
                            // so the entered values stay in place for another try.
                            SubmitAuthRealNameInfoCallbackHandler submitHandler = new SubmitAuthRealNameInfoCallbackHandler() {
                                @Override
                                public void succeed() {
                                    Toast.makeText(YeahSDK.getActivity(), "实名认证成功!", Toast.LENGTH_SHORT).show();
                                    Utils.popView();
                                }

                                @Override
                                public void failed() {
                                    Toast.makeText(YeahSDK.getActivity(), "实名认证失败!", Toast.LENGTH_SHORT).show();
                                }
                            };


                            // Both values are sent exactly as typed, untrimmed.
                            WebServices.getInstance().submitAuthRealNameInfo(editAuthRealName.getText().toString(), editAuthIDCard.getText().toString(), submitHandler);

                        } else {
                            Toast.makeText(YeahSDK.getActivity(), "认证信息不完整，请检查", Toast.LENGTH_SHORT).show();
                        }
                    }

                });
            }
        };

        // The check is asynchronous. This method returns at once, and the screens are pushed from
        // the callbacks.
        WebServices.getInstance().checkAuthRealNameInfo(checkHandler);

    }


}
