/*
 * Runs an in-game payment flow on a stack of SDK views. showPayCenterDialog lists the allowed
 * channels; a tap either creates an order through WebServices and opens its redirect URL (in an
 * embedded WebView or another app), or checks the account's YCoin balance. With too little
 * balance, showRechargeDialog and showPickerDialog collect a prepaid card, whose type, value and
 * regexes are kept in fields of the singleton, and send a recharge before handing over to
 * showYCoinDailog, which buys with the balance. Network replies arrive through callback handler
 * objects, so each step starts inside the previous step's callback. The success paths (payment
 * check, the web page's dismissDialog(true) and the YCoin purchase) dismiss the dialog and report
 * transcationFinished(true) to the handler given to setCallbackHandler.
 */
package com.belberio.yeahsdk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.yeahsdk.handler.CheckPaymentCallbackHandler;
import com.belberio.yeahsdk.handler.CommonCallbackHandler;
import com.belberio.yeahsdk.handler.GetPrepaidCardsCallbackHandler;
import com.belberio.yeahsdk.handler.GetYCoinCallbackHandler;
import com.belberio.yeahsdk.handler.MakeOrderCallbackHandler;
import com.belberio.yeahsdk.handler.PayAgencyCallbackHandler;
import com.belberio.yeahsdk.handler.ShouldUsePayCenterCallbackHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayAgency {
	/**
	 * Lazily created single instance, so every dialog below shares the card selection and balance
	 * fields through it.
	 */
	private static PayAgency _instance = null;
	/**
	 * Receives transcationFinished(true) on success; it is null-checked at each use, so with no
	 * handler set a finished payment still closes the dialog but is reported to nobody.
	 */
	private PayAgencyCallbackHandler _payAgencyCallbackHandler;
	/**
	 * Gateway of the card chosen in the picker's card list; it is sent to rechargeYCoin as the
	 * card type, not the text shown in the recharge view.
	 */
	private String _cardType = "";
	/**
	 * Raw price_list entry chosen in the picker, without unit; it is sent to rechargeYCoin and
	 * multiplied by the card's ratio for the tip.
	 */
	private String _cardValue = "";
	/**
	 * Card number regex taken from card_regular[0] of the chosen card; the whole trimmed number
	 * must match (Matcher.matches) before a recharge is sent.
	 */
	private String _numberRegExp = "";
	/**
	 * Password regex from card_regular[1]; checked the same way as the number, after it.
	 */
	private String _passwordRegExp = "";
	/**
	 * Readable selection "name - value+unit" that the picker's OK copies into the recharge view;
	 * the recharge OK only checks that this copied text is non-empty.
	 */
	private String _cardTitle = "";
	/**
	 * Card object picked in the card list; the price list listener reads price_list, name, unit
	 * and ratio from it, so a card must be selected before a price.
	 */
	private JSONObject _selectedCard = null;
    /**
     * Cards offered for the current channel; each list row stores its index into this array.
     */
    private JSONArray _prepaidCards = null;
    /**
     * Balance recorded just before a recharge request; showYCoinDailog and its refresh compare
     * later balances with it to tell whether the recharge has been credited.
     */
    private int _curYCoin = 0;
    /**
     * True while a recharge was sent but the fetched balance has not risen above _curYCoin; it
     * selects the tips_recharge_later text.
     */
    private boolean _afterRecharge = false;
    
    private PayAgency() {
    	super();
    }
    
    /**
     * synchronized so two threads calling this for the first time cannot create two instances.
     */
    public static synchronized PayAgency getInstance() {
    	if (_instance == null) {
    		_instance = new PayAgency();
    	}
    	
    	return _instance;
    }
    
    /**
     * Pushes a view from which the user asks the server whether orderNumber has been paid, used
     * after handing the order to an external app.
     */
    private void showCheckPaymentDialog(final String orderNumber) {
    	View view = Utils.pushView(Utils.getResLayout("yw_layout_check_payment"));
    	
    	Button btnCheck = (Button) view.findViewById(Utils.getResId("btnCheck"));
    	
    	btnCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebServices.getInstance().checkPayment(orderNumber, new CheckPaymentCallbackHandler() {

					@Override
					public void succeed() {
						// Paid: close the whole SDK dialog and report success.
						Utils.dismissDialog();
						if (_payAgencyCallbackHandler != null)
							_payAgencyCallbackHandler.transcationFinished(true);
					}

					@Override
					public void failed() {
						// Not paid: show the error and pop only this view, returning to the pay
						// center so another channel can be tried.
						Toast.makeText(YeahSDK.getActivity(), Utils.getResString("tip_pay_error"), Toast.LENGTH_SHORT).show();
						Utils.popView();
					}
					
				});
			}
    		
    	});
    }
    
    /**
     * Pushes a view whose WebView loads the order's payment page; imgBack pops it without
     * reporting any result, while the page itself can end the flow through the bridge added below.
     */
    private void showBrowserDialog(String redirectUrl) {
    	View view = Utils.pushView(Utils.getResLayout("yw_layout_browser"));
    	
    	ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
    	final WebView webView = (WebView) view.findViewById(Utils.getResId("webView"));
    	
    	imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.popView();
			}
    		
    	});

    	WebSettings webSettings = webView.getSettings(); 
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	// Page JavaScript reaches JSInterface as YeahSDK: dismissDialog(true) closes everything
    	// with success, dismissDialog(false) or popView only removes this view.
    	webView.addJavascriptInterface(new JSInterface(), "YeahSDK");
    	webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Focus is requested again after each page load, as well as once at setup below,
				// so input fields on the loaded page can take touch focus and the soft keyboard.
				webView.requestFocus();
				webView.requestFocusFromTouch();
			}
			
		});
    	webView.setFocusable(true);
    	webView.setFocusableInTouchMode(true);
    	webView.requestFocus();
    	webView.requestFocusFromTouch();

		webView.loadUrl(redirectUrl);
    }
    
    /**
     * Entry point for a purchase; price is in hundredths of the display unit, and every parameter
     * is captured by the listeners and forwarded unchanged to makeOrder or the YCoin dialogs.
     */
    public void showPayCenterDialog(final String userName,
                                    final String serverId,
                                    final String roleName,
                                    final String roleId,
                                    final String productName,
                                    final String productId,
                                    final String attach,
                                    final int price) {
    	// Closes any SDK dialog already showing before this view is pushed.
    	Utils.dismissDialog();
    	
    	View view;
    	// The layout follows the current orientation; both layouts must hold every id looked up
    	// below, because the results are used without null checks.
    	if(YeahSDK.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		view = Utils.pushView(Utils.getResLayout("yw_layout_pay_center_portrait"));
    	} else {
    		view = Utils.pushView(Utils.getResLayout("yw_layout_pay_center_landscape"));
    	}
    	
    	ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
    	TextView textProductName = (TextView) view.findViewById(Utils.getResId("textProductName"));
    	TextView textPrice = (TextView) view.findViewById(Utils.getResId("textPrice"));
    	TextView textUserName = (TextView) view.findViewById(Utils.getResId("textUserName"));
    	ImageView imgUnionPay = (ImageView) view.findViewById(Utils.getResId("imgUnionPay"));
    	ImageView imgAlipay = (ImageView) view.findViewById(Utils.getResId("imgAlipay"));
    	ImageView imgWechat = (ImageView) view.findViewById(Utils.getResId("imgWechat"));
    	ImageView imgTenpay = (ImageView) view.findViewById(Utils.getResId("imgTenpay"));
        ImageView imgPhone = (ImageView) view.findViewById(Utils.getResId("imgPhone"));
        ImageView imgGame = (ImageView) view.findViewById(Utils.getResId("imgGame"));
        View alipayLayout = view.findViewById(Utils.getResId("alipayLayout"));
        View wechatLayout = view.findViewById(Utils.getResId("wechatLayout"));
        View tenpayLayout = view.findViewById(Utils.getResId("tenpayLayout"));
        View unionpayLayout = view.findViewById(Utils.getResId("unionpayLayout"));
        View phoneLayout = view.findViewById(Utils.getResId("phoneLayout"));
        View gameLayout = view.findViewById(Utils.getResId("gameLayout"));


        TextView textCustomerService2 = (TextView) view.findViewById(Utils.getResId("textCustomerService2"));
        textCustomerService2.setText(YeahSDK.serviceDes);

    	textProductName.setText(productName);
    	
    	// Example: price 650 becomes 6.50 followed by the price_unit string.
    	DecimalFormat df = new DecimalFormat("0.00");
    	textPrice.setText(String.format("%s%s", df.format((double) price / 100), Utils.getString("price_unit")));
    	
    	// The account name line appears only for a logged-in user; otherwise it is removed from
    	// the layout.
    	if (WebServices.getInstance().isLogin()) {
    		textUserName.setText(WebServices.getInstance().getAccount());
    	}
    	else {
    		textUserName.setVisibility(View.GONE);
    	}
        // A null or empty support list leaves all six channels visible; otherwise each channel
        // whose key is absent is hidden, e.g. ["alipay","phone"] hides the wechat, tenpay,
        // unionpay and game rows.
        if(WebServices.getInstance().getSupportPay() != null && WebServices.getInstance().getSupportPay().size() > 0){
            if(!WebServices.getInstance().getSupportPay().contains("alipay")){
                alipayLayout.setVisibility(View.GONE);
            }
            if(!WebServices.getInstance().getSupportPay().contains("wechat")){
                wechatLayout.setVisibility(View.GONE);
            }
            if(!WebServices.getInstance().getSupportPay().contains("tenpay")){
                tenpayLayout.setVisibility(View.GONE);
            }
            if(!WebServices.getInstance().getSupportPay().contains("unionpay")){
                unionpayLayout.setVisibility(View.GONE);
            }
            if(!WebServices.getInstance().getSupportPay().contains("phone")){
                phoneLayout.setVisibility(View.GONE);
            }
            if(!WebServices.getInstance().getSupportPay().contains("game")){
                gameLayout.setVisibility(View.GONE);
            }
        }

    	imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.popView();
			}
    		
    	});
    	
    	// The alipay, tenpay and unionpay handlers work alike: create an order on their channel
    	// and open its redirectUrl in the embedded browser; a null redirectUrl leaves the pay
    	// center as it is.
    	imgAlipay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebServices
					.getInstance()
					.makeOrder(YeahSDK.THIRD_PARTY_ALIPAY, 
					    userName, 
					    serverId, 
					    roleName, 
					    roleId, 
					    productName, 
					    productId, 
					    attach, 
					    price, 
				new MakeOrderCallbackHandler() {

					@Override
					public void succeed(String orderNumber,
							String redirectUrl) {
						if (redirectUrl != null) {
							showBrowserDialog(redirectUrl);
						}
					}
					
				});
			}
    		
    	});
    	
    	imgWechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getPackageInfo throws NameNotFoundException when the app is not installed, so
				// the catch below shows the same wechat_unavailable toast as the null branch.
				try {
					PackageInfo info = YeahSDK.getActivity().getPackageManager().getPackageInfo(YeahSDK.WECHAT_PACKAGE, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
					if (info != null) {
						WebServices
							.getInstance()
							.makeOrder(YeahSDK.THIRD_PARTY_WECHAT, 
							    userName, 
							    serverId, 
							    roleName, 
							    roleId, 
							    productName, 
							    productId, 
							    attach, 
							    price, 
						new MakeOrderCallbackHandler() {

							@Override
							public void succeed(String orderNumber,
									String redirectUrl) {
								if (redirectUrl != null) {
									// The check view is pushed before the other app starts, so it
									// is on top when the user returns and can confirm the payment.
									showCheckPaymentDialog(orderNumber);
									// ACTION_VIEW with the redirect URI hands the order to
									// whichever installed activity handles that URI.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(redirectUrl));
									YeahSDK.getActivity().startActivity(intent);
								}
							}
							
						});
					}
					else {
						Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_unavailable"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(YeahSDK.getActivity(), Utils.getResString("wechat_unavailable"), Toast.LENGTH_SHORT).show();
				}
			}
    		
    	});
    	
    	imgTenpay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebServices
					.getInstance()
					.makeOrder(YeahSDK.THIRD_PARTY_TENPAY, 
					    userName, 
					    serverId, 
					    roleName, 
					    roleId, 
					    productName, 
					    productId, 
					    attach, 
					    price, 
				new MakeOrderCallbackHandler() {

					@Override
					public void succeed(String orderNumber,
							String redirectUrl) {
						if (redirectUrl != null) {
							showBrowserDialog(redirectUrl);
						}
					}
					
				});
			}
    		
    	});
    	
    	imgUnionPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebServices
					.getInstance()
					.makeOrder(YeahSDK.THIRD_PARTY_UNIONPAY, 
					    userName, 
					    serverId, 
					    roleName, 
					    roleId, 
					    productName, 
					    productId, 
					    attach, 
					    price, 
				new MakeOrderCallbackHandler() {

					@Override
					public void succeed(String orderNumber,
							String redirectUrl) {
						if (redirectUrl != null) {
							showBrowserDialog(redirectUrl);
						}
					}
					
				});
			}
    		
    	});

            // The phone-card channel pays from the YCoin balance: fetch it, then recharge first
            // when it is below price, else offer purchase; e.g. balance 300 and price 650 opens
            // the recharge dialog, balance 800 the YCoin view.
            imgPhone.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    System.out.print("imgPhone");

                    WebServices.getInstance().getYCoinByUserName(userName, new GetYCoinCallbackHandler(){

                        @Override
                        public void succeed(int ycoin) {
                            if(ycoin < price){
                                showRechargeDialog(YeahSDK.THIRD_PARTY_YEEPAY,ycoin,price,userName,serverId,roleId,roleName,productName,productId,attach,false);
                            }else{
                                showYCoinDailog(YeahSDK.THIRD_PARTY_YEEPAY, ycoin, price, userName, serverId, roleId, roleName, productName, productId, attach, false);
                            }
                        }
                    });



                }
            });
        // Same flow as the phone channel, but THIRD_PARTY_YEEPAY_CARD is passed, which later
        // selects the game-card title and the game-card list in cardsInfo.
        imgGame.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                System.out.print("imgGame");
                WebServices.getInstance().getYCoinByUserName(userName, new GetYCoinCallbackHandler(){

                    @Override
                    public void succeed(int ycoin) {
                        if(ycoin < price){
                            showRechargeDialog(YeahSDK.THIRD_PARTY_YEEPAY_CARD, ycoin, price, userName, serverId, roleId, roleName, productName, productId, attach, false);
                        }else{
                            showYCoinDailog(YeahSDK.THIRD_PARTY_YEEPAY_CARD, ycoin, price, userName, serverId, roleId, roleName, productName, productId, attach, false);
                        }
                    }
                });

            }
        });
    }
    /**
     * Collects a prepaid card to top up YCoin; byPhoneOrGame keys the card list and title. With
     * continueRecharge true (called from the YCoin view) replaceView is used so this view takes
     * that view's place; otherwise it is pushed over the pay center.
     */
    public void showRechargeDialog(final String byPhoneOrGame,final int yCoin,final int price,final String userName,final String serverId,final String roleId,final String roleName,final String productName,final String productId,final String attach,boolean continueRecharge){

            View view;
            if(continueRecharge){
                view = Utils.replaceView(Utils.getResLayout("yw_layout_recharge"));
            }else{
                view =Utils.pushView(Utils.getResLayout("yw_layout_recharge"));
            }
        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        final EditText editCardPassword = (EditText) view.findViewById(Utils.getResId("editCardPassword"));
        final EditText editCardNumber = (EditText) view.findViewById(Utils.getResId("editCardNumber"));
        final TextView editConsumeValue = (TextView) view.findViewById(Utils.getResId("editConsumeValue"));
        TextView textPriceTip = (TextView) view.findViewById(Utils.getResId("textPriceTip"));
        TextView textTitle = (TextView) view.findViewById(Utils.getResId("textTitle"));
        // Any channel other than THIRD_PARTY_YEEPAY gets the game-card title.
        textTitle.setText(byPhoneOrGame.equals(YeahSDK.THIRD_PARTY_YEEPAY)?Utils.getString("title_iphone_card_recharge"):Utils.getString("title_game_card_recharge"));
        // Balance and shortfall are shown in display units, with the shortfall clamped at zero;
        // e.g. yCoin 300 and price 650 pass 3.0 and 3.5, while yCoin 800 passes 0 instead of -1.5.
        textPriceTip.setText(String.format(Utils.getString("tip_cur_price"),yCoin / 100f,Math.max(0,(price - yCoin) / 100f)));

        imgBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // This is the picker's title text; only its emptiness is checked here, and the
                // type and value actually sent come from _cardType and _cardValue.
                String cardType = editConsumeValue.getText().toString();
                String cardNumber = editCardNumber.getText().toString().trim();
                String cardPassword = editCardPassword.getText().toString().trim();
                // Checks run in order card type, number, password; the first failure shows its own
                // toast and nothing is sent.
                if(cardType.equals("")){
                    Toast.makeText(YeahSDK.getActivity(),
                            Utils.getString("tip_card_type"),
                            Toast.LENGTH_SHORT).show();
                }else{

                    // The patterns come from the card last chosen in the picker and are compiled
                    // again on each click.
                    Pattern pattern = Pattern.compile(_numberRegExp);
                    Matcher match = pattern.matcher(cardNumber);
                    if(cardNumber.equals("") || !match.matches()){
                        Toast.makeText(YeahSDK.getActivity(),
                                Utils.getString("tip_card_number"),
                                Toast.LENGTH_SHORT).show();
                    }else{
                        pattern = Pattern.compile(_passwordRegExp);
                        match = pattern.matcher(cardPassword);
                        if(cardPassword.equals("") || !match.matches()){
                            Toast.makeText(YeahSDK.getActivity(),
                                    Utils.getString("tip_card_password"),
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            // The balance before recharge is saved so showYCoinDailog can tell
                            // whether the recharge has arrived yet.
                            _curYCoin = yCoin;
                            WebServices.getInstance().rechargeYCoin(
                                    byPhoneOrGame,
                                    _cardType,
                                    _cardValue,
                                    cardNumber,
                                    cardPassword,
                                    userName,
                                    serverId,
                                    roleId,
                                    roleName,
                                    new CommonCallbackHandler(){

                                        @Override
                                        public void succeed() {
                                            // After the recharge request succeeds, the balance is
                                            // fetched again and the YCoin view replaces this one
                                            // with afterRecharge true.
                                            WebServices.getInstance().getYCoinByUserName(userName, new GetYCoinCallbackHandler(){

                                                @Override
                                                public void succeed(int ycoin) {
                                                    showYCoinDailog(byPhoneOrGame, ycoin, price, userName, serverId, roleId, roleName, productName, productId, attach, true);
                                                }
                                            });
                                        }
                                    }
                            );
                        }

                    }
                }
            }
        });

        // Opens the picker with this view as parent, so the picker's OK can write the chosen title
        // back into editConsumeValue.
        editConsumeValue.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(!byPhoneOrGame.equals("")){

                    showPickerDialog(byPhoneOrGame,view);
                }
            }
        });
    }
    /**
     * Pushes a two-list picker. Choosing a card fills the price list and sets the gateway and
     * regexes; choosing a price sets _cardValue, _cardTitle and the expected-YCoin tip. Both lists
     * stay empty until getPrepaidCardsWithCallbackHandler answers.
     */
    public void showPickerDialog(final String byPhoneOrGame,final View parentView){
        View view = Utils.pushView(Utils.getResLayout("yw_layout_pick_card"));
        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        Button btnOK = (Button) view.findViewById(Utils.getResId("btnOK"));
        final TextView textRechargePriceTip = (TextView) view.findViewById(Utils.getResId("textRechargePriceTip"));
        final ListView listViewCards = (ListView) view.findViewById(Utils.getResId("listViewCards"));
        final ListView listViewPrice = (ListView) view.findViewById(Utils.getResId("listViewPrice"));
        imgBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });
        // OK pops the picker first, then writes _cardTitle into the parent recharge view.
        btnOK.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Utils.popView();
                TextView editConsumeValue = (TextView) parentView.findViewById(Utils.getResId("editConsumeValue"));
                editConsumeValue.setText(_cardTitle);
            }
        });
        // Cleared so a title from an earlier picker does not carry over before a price is chosen
        // here.
        _cardTitle = "";
        WebServices.getInstance().getPrepaidCardsWithCallbackHandler(new GetPrepaidCardsCallbackHandler() {

            @Override
            public void succeed(final JSONObject cardsInfo) {
                // cardsInfo is keyed by channel; a missing or empty array for byPhoneOrGame only
                // logs a message and leaves both lists empty.
                _prepaidCards = cardsInfo.optJSONArray(byPhoneOrGame);
                if((_prepaidCards == null) || (_prepaidCards.length() <= 0)){
                    YeahSDK.Log("PayAgencyli lao keng wo|cardType is null", false);
                }else{
                    ArrayList<HashMap<String, String>> cardsList = new ArrayList<HashMap<String, String>>();
                    // Each row's "id" is its index in _prepaidCards, so the click listener can
                    // find the card object again.
                    for(int i = 0;i < _prepaidCards.length();i++){
                        JSONObject cardInfo = _prepaidCards.optJSONObject(i);
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("id", String.valueOf(i));
                        temp.put("name", cardInfo.optString("name"));
                        cardsList.add(temp);
                    }
                    final SelectCardAdapter cardAdapter = new SelectCardAdapter(YeahSDK.getActivity(),cardsList);

                    listViewCards.setAdapter(cardAdapter);


                    listViewCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // remember the selected row
                            cardAdapter.setSelectedIndex(position);
                            int parentCount = parent.getCount();
                            // reset the background of every visible row
                            for (int i = 0; i < parentCount; i++) {
                                if (parentCount <= 0) {
                                    break;
                                }
                                // getChildAt takes an index among visible rows, so subtracting the
                                // first visible position maps adapter position i to its row; e.g.
                                // first visible 3 and i 5 gives child 2, and rows scrolled out
                                // return null and are skipped.
                                View item = parent.getChildAt(i
                                        - listViewCards.getFirstVisiblePosition());
                                if (item != null) {

                                    if (i == position) {
                                        // selected row turns green
                                        item.setBackgroundColor(Color.rgb(165, 215, 60));
                                    } else {
                                        // other rows become transparent
                                        item.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }

                            }
                            HashMap<String,String> singleCardInfo = (HashMap<String,String>) parent.getItemAtPosition(position);

                            // The row's id string is turned back into an index into _prepaidCards.
                            _selectedCard = _prepaidCards.optJSONObject(Integer.valueOf(singleCardInfo.get("id")));

                            _cardType = _selectedCard.optString("gateway");
                            // card_regular holds the number regex at index 0 and the password
                            // regex at index 1.
                            _numberRegExp = _selectedCard.optJSONArray("card_regular").optString(0);
                            _passwordRegExp = _selectedCard.optJSONArray("card_regular").optString(1);

                            ArrayList<HashMap<String, String>> priceList = new ArrayList<HashMap<String, String>>();
                            JSONArray selectedPriceList = _selectedCard.optJSONArray("price_list");
                            for(int i = 0;i < selectedPriceList.length();i++){
                                HashMap<String, String> temp = new HashMap<String, String>();
                                temp.put("id", String.valueOf(i));
                                // The label is the price string followed by the card's unit; the
                                // row id again indexes price_list.
                                temp.put("name", selectedPriceList.optString(i)+_selectedCard.optString("unit"));
                                priceList.add(temp);
                            }
                            final SelectCardAdapter priceAdapter = new SelectCardAdapter(YeahSDK.getActivity(),priceList);
                            listViewPrice.setAdapter(priceAdapter);
                            listViewPrice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    // remember the selected row
                                    priceAdapter.setSelectedIndex(position);
                                    int parentCount = parent.getCount();
                                    // reset the background of every visible row
                                    for (int i = 0; i < parentCount; i++) {
                                        if (parentCount <= 0) {
                                            break;
                                        }
                                        View item = parent.getChildAt(i
                                                - listViewPrice.getFirstVisiblePosition());
                                        if (item != null) {

                                            if (i == position) {
                                                // selected row turns green
                                                item.setBackgroundColor(Color.rgb(165, 215, 60));
                                            } else {
                                                // other rows become transparent
                                                item.setBackgroundColor(Color.TRANSPARENT);
                                            }
                                        }

                                    }
                                    JSONArray selectedPriceList = _selectedCard.optJSONArray("price_list");
                                    HashMap<String,String> singlePriceInfo = (HashMap<String,String>) parent.getItemAtPosition(position);
                                    // _cardValue keeps the raw price_list string without unit,
                                    // because it is sent to rechargeYCoin and parsed as a number
                                    // below.
                                    _cardValue = selectedPriceList.optString(Integer.valueOf(singlePriceInfo.get("id")));
                                    _cardTitle = _selectedCard.optString("name") + " - " + _cardValue + _selectedCard.optString("unit");
                                    // Expected YCoin is ratio times card value; e.g. ratio 10 and
                                    // value "50" give 500.0 for tip_get_money.
                                    double yCoin = _selectedCard.optDouble("ratio")*Double.valueOf(_cardValue);
                                    textRechargePriceTip.setText(String.format(Utils.getString("tip_get_money"), yCoin));
                                }
                            });
                            // Clicks the first price for the user, so a price is always selected
                            // once a card is picked.
                            listViewPrice.performItemClick(listViewPrice.getChildAt(0),0,listViewPrice.getItemIdAtPosition(0));
                        }
                    });
                    // Clicks the first card, which in turn selects its first price, so the fields
                    // and tip are filled as soon as the data arrives.
                    listViewCards.performItemClick(listViewCards.getChildAt(0),0,listViewCards.getItemIdAtPosition(0));
                }
            }
        });
    }

    /**
     * Shows the YCoin balance with purchase, continue-recharge and refresh actions. afterRecharge
     * true replaces the recharge view; false pushes over the pay center.
     */
    public void showYCoinDailog(final String byPhoneOrGame, final int yCoin, final int price, final String userName, final String serverId, final String roleId, final String roleName, final String productName, final String productId, final String attach, boolean afterRecharge){
        // The flag survives only while the balance has not grown past _curYCoin; e.g. with
        // _curYCoin 300, a balance of 300 shows tips_recharge_later, and a balance of 5300 clears
        // it and shows the full or lacking tip.
        _afterRecharge = afterRecharge;
        if(yCoin > _curYCoin){
            _afterRecharge = false;
        }

        View view;
        if(afterRecharge) {
            view = Utils.replaceView(Utils.getResLayout("yw_layout_ycoin"));
        } else {
            view = Utils.pushView(Utils.getResLayout("yw_layout_ycoin"));
        }


        ImageView imgBack = (ImageView) view.findViewById(Utils.getResId("imgBack"));
        final TextView textBalanceStatusTip = (TextView) view.findViewById(Utils.getResId("textBalanceStatusTip"));
        final TextView textAfterRechargeTip = (TextView) view.findViewById(Utils.getResId("textAfterRechargeTip"));
        final Button btnSinglePurchase = (Button) view.findViewById(Utils.getResId("btnSinglePurchase"));
        Button btnContinueRecharge = (Button) view.findViewById(Utils.getResId("btnContinueRecharge"));
        TextView textRefreshYCoin = (TextView) view.findViewById(Utils.getResId("textRefreshYCoin"));
        TextView rechargeResultTitle = (TextView) view.findViewById(Utils.getResId("rechargeResultTitle"));

        rechargeResultTitle.setText(byPhoneOrGame.equals(YeahSDK.THIRD_PARTY_YEEPAY)?Utils.getString("title_iphone_card_recharge"):Utils.getString("title_game_card_recharge"));
        textBalanceStatusTip.setText(String.format(Utils.getString("tip_cur_price"),yCoin / 100f,Math.max(0,(price - yCoin) / 100f)));
        if(_afterRecharge){
            textAfterRechargeTip.setText(Utils.getString("tips_recharge_later"));
        }else{
            textAfterRechargeTip.setText((yCoin >= price) ? Utils.getString("tip_balance_full"):Utils.getString("tip_balance_lack"));
        }
        // The purchase button is hidden while the balance is below price; the refresh handler can
        // show it again.
        if(yCoin < price){
            btnSinglePurchase.setVisibility(View.GONE);
        }
        imgBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Utils.popView();
            }
        });
        btnSinglePurchase.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Pays with the balance by ordering on THIRD_PARTY_YCOIN; redirectUrl is ignored
                // and success closes the dialog and reports.
                WebServices
                    .getInstance()
                    .makeOrder(YeahSDK.THIRD_PARTY_YCOIN,
                        userName,
                        serverId,
                        roleName,
                        roleId,
                        productName,
                        productId,
                        attach,
                        price,
            new MakeOrderCallbackHandler() {

                @Override
                public void succeed(String orderNumber, String redirectUrl) {
                    Utils.dismissDialog();
                    if (_payAgencyCallbackHandler != null)
                        _payAgencyCallbackHandler.transcationFinished(true);
                    
                }
                
            });
        }
        
        });
        btnContinueRecharge.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Passes the balance this view was opened with, not a refreshed one, and true so
                // the recharge view replaces this view.
                showRechargeDialog(byPhoneOrGame,yCoin,price,userName,serverId,roleId,roleName,productName,productId,attach,true);
            }
        });
        textRefreshYCoin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Refresh repeats the opening logic with the new balance: it may clear
                // _afterRecharge, updates both tips and shows or hides the purchase button.
                WebServices.getInstance().getYCoinByUserName(userName, new GetYCoinCallbackHandler(){

                    @Override
                    public void succeed(int ycoin) {
                        if(ycoin > _curYCoin){
                            _afterRecharge = false;
                        }
                        textBalanceStatusTip.setText(String.format(Utils.getString("tip_cur_price"),ycoin / 100f,Math.max(0,(price - ycoin) / 100f)));
                        if(_afterRecharge){
                            textAfterRechargeTip.setText(Utils.getString("tips_recharge_later"));
                        }else{
                            textAfterRechargeTip.setText((ycoin >= price) ? Utils.getString("tip_balance_full"):Utils.getString("tip_balance_lack"));
                        }
                        btnSinglePurchase.setVisibility((ycoin < price) ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
    }
    
    /**
     * Must be called before a payment finishes for that payment to be reported; it replaces any
     * earlier handler.
     */
    public void setCallbackHandler(PayAgencyCallbackHandler callbackHandler) {
    	_payAgencyCallbackHandler = callbackHandler;
    }
    
    protected PayAgencyCallbackHandler getCallbackHandler() {
    	return _payAgencyCallbackHandler;
    }

    protected void alipayFinishWebToPayAgency(String resultStatus, String result, String memo) {

    }

    /**
     * Delegates straight to WebServices; the answer reaches callbackHandler.
     */
    public void shouldUsePayCenter(ShouldUsePayCenterCallbackHandler callbackHandler) {
    	WebServices.getInstance().shouldUsePayCenter(callbackHandler);
    }

    /**
     * Methods exposed to page JavaScript under the name YeahSDK by showBrowserDialog.
     */
    private class JSInterface {
    	
    	@JavascriptInterface
    	public void dismissDialog(final boolean succeed) {
    		// Bridge methods run on a WebView background thread, so the view work is posted to the
    		// UI thread.
    		YeahSDK.getActivity().runOnUiThread(new Runnable() {
    			
    			public void run() {
        			// true closes all SDK views and reports success; false pops only the browser
        			// view, back to the pay center.
        			if (succeed) {
        				Utils.dismissDialog();
        				if (_payAgencyCallbackHandler != null)
        					_payAgencyCallbackHandler.transcationFinished(true);
        			}
        			else {
        				Utils.popView();
        			}
    			}
        		
    		});
    	}
    	
    	@JavascriptInterface
    	public void popView() {
    		// Lets the page remove the browser view without any result, like the back arrow.
    		YeahSDK.getActivity().runOnUiThread(new Runnable() {
    			
    			public void run() {
    				Utils.popView();
    			}
    			
    		});
    	}
    	
    }
}
