package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's account and payment server (a game's server is not rebuilt here): a
 * small in-memory HTTP server on 127.0.0.1, answering the SDK's gateway API as WebServices calls
 * it (shared/GATEWAY.md). Verification codes are "sent" by printing them. It answers unpaid:
 * nothing here credits a balance or marks an order paid but a Y-coin purchase from the balance.
 */
public class GatewayServer {
    public static class Account {
        public int uid;
        public String username;
        public String password;
        public boolean guest;
        public String mobile = "";
        public String email = "";
        public String realname = "";
        public String identityCard = "";
        public int balance = 0;
    }

    private static class Order {
        String tradeType;
        String username;
        boolean paid;
    }

    private static final String[][] CARDS = {
            // trade type, name, gateway, number pattern, password pattern, prices, ratio
            {"yeepay", "移动充值卡", "SZX", "^\\d{17}$", "^\\d{18}$", "10,20,30,50,100", "1"},
            {"yeepay", "联通充值卡", "UNICOM", "^\\d{15}$", "^\\d{19}$", "20,30,50,100", "1"},
            {"yeepay_card", "骏网一卡通", "JUNNET", "^\\d{16}$", "^\\d{16}$", "5,10,15,30", "0.8"},
            {"yeepay_card", "盛大卡", "SNDACARD", "^[A-Za-z0-9]{15}$", "^\\d{8}$", "10,30,50", "0.8"},
    };

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<String> mTokens = new HashSet<String>();
    private final List<Account> mAccounts = new ArrayList<Account>();
    private final Map<String, Account> mSessions = new HashMap<String, Account>();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, Account> mLinks = new HashMap<String, Account>();
    private final Map<String, Order> mOrders = new HashMap<String, Order>();
    private int mNextUid = 10001;
    private int mNextOrder = 1;

    /** How the server has WeChat orders paid: "APP" through the WeChat app, "WEB" on WeChat's pay page. */
    public String wechatGateway = "APP";

    /** Every call received, as "path" and its form, in order. */
    public final List<String> received = new ArrayList<String>();

    private GatewayServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
    }

    public static GatewayServer start() throws IOException {
        GatewayServer gateway = new GatewayServer();
        gateway.mServer.start();
        return gateway;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The account with this name, bound phone or bound email, or null. */
    public synchronized Account account(String identifier) {
        for (Account account : mAccounts) {
            if (identifier.equals(account.username) || identifier.equals(account.mobile) || identifier.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** The last code "sent" to a phone, an email or an account name. */
    public synchronized String lastCode(String account) {
        return mCodes.get(account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            received.add(path + " " + form);
            System.out.println("[gateway] " + path + " " + form);
            try {
                if (path.equals("pay/page.html")) {
                    answer = payPage(query.get("order_num"));
                    type = "text/html; charset=utf-8";
                } else if (path.equals("api/sdk/token.html")) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    mTokens.add(token);
                    answer = ok(new JSONObject().put("access_token", token).put("expires_in", 7200));
                } else if (!mTokens.contains(query.get("access_token"))) {
                    answer = error(408, "access_token无效");
                } else {
                    answer = api(path, form);
                    if (answer == null) {
                        status = 404;
                        answer = error(404, "not found");
                    }
                }
            } catch (JSONException e) {
                status = 500;
                answer = e.getMessage();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String api(String path, Map<String, String> form) throws JSONException {
        switch (path) {
        case "api/sdk/fast_register": {
            Account guest = newAccount("yw" + mNextUid, null, true);
            guest.password = guest.username;
            return login(guest);
        }
        case "api/sdk/login": {
            Account account = account(value(form, "username"));
            if (account == null || !account.password.equals(form.get("password"))) {
                return error(101, "用户名或密码错误");
            }
            return login(account);
        }
        case "api/sdk/verification_code": {
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCodes.put(value(form, "account"), code);
            System.out.println("[gateway] verification code for " + form.get("account") + " (" + form.get("verify_type") + "): " + code);
            return ok(new JSONObject());
        }
        case "api/sdk/register": {
            if (account(value(form, "username")) != null) {
                return error(170, "用户名已存在");
            }
            return login(newAccount(form.get("username"), form.get("password"), false));
        }
        case "api/sdk/verification_register": {
            String account = value(form, "account");
            if (!codeMatches(account, form)) {
                return error(103, "验证码错误");
            }
            if (account(account) != null) {
                return error(170, "该账号已注册");
            }
            Account created = newAccount(account, form.get("password"), false);
            bind(created, account);
            return login(created);
        }
        case "api/sdk/reset_password": {
            Account account = account(value(form, "username"));
            if (account == null || !account.password.equals(form.get("oldpassword"))) {
                return error(102, "原密码错误");
            }
            account.password = form.get("newpassword");
            return ok(new JSONObject());
        }
        case "api/sdk/bind_account": {
            Account account = account(value(form, "username"));
            if (!codeMatches(value(form, "account"), form)) {
                return error(103, "验证码错误");
            }
            if (account == null || !account.password.equals(form.get("password"))) {
                return error(102, "密码错误");
            }
            if (account(form.get("account")) != null) {
                return error(171, "该手机或邮箱已被绑定");
            }
            if (account.guest) {
                account.password = value(form, "newpassword");
                account.guest = false;
            }
            bind(account, form.get("account"));
            return login(account);
        }
        case "api/sdk/unbind_account": {
            String bound = value(form, "account");
            Account account = account(bound);
            if (!codeMatches(bound, form)) {
                return error(103, "验证码错误");
            }
            if (account == null || bound.equals(account.username)) {
                return error(104, "该手机或邮箱未绑定");
            }
            if (bound.equals(account.mobile)) {
                account.mobile = "";
            } else {
                account.email = "";
            }
            return answer(200, "解绑成功", new JSONObject());
        }
        case "api/sdk/user_profile": {
            Account account = account(value(form, "username"));
            if (account == null) {
                return error(105, "账号不存在");
            }
            return ok(new JSONObject().put("uid", account.uid).put("username", account.username)
                    .put("mobile", account.mobile).put("email", account.email));
        }
        case "api/sdk/forgot_password": {
            Account account = account(value(form, "account"));
            if (!codeMatches(value(form, "account"), form)) {
                return error(103, "验证码错误");
            }
            if (account == null) {
                return error(105, "账号不存在");
            }
            account.password = form.get("password");
            return ok(new JSONObject().put("uid", account.uid));
        }
        case "api/sdk/license":
            return ok(new JSONObject().put("license", (form.containsKey("ver") ? "服务协议" : "用户协议")
                    + "\n一、用户注册的账号仅限本人使用。\n二、请妥善保管账号和密码。\n三、充值前请确认订单信息。"));
        case "api/sdk/check_connect":
            return mLinks.containsKey(form.get("user_type") + ":" + form.get("user_id"))
                    ? error(201, "该账号已绑定") : ok(new JSONObject());
        case "api/sdk/login_connect": {
            String link = form.get("user_type") + ":" + form.get("user_id");
            Account account = mLinks.get(link);
            if (account == null) {
                Account guest = form.containsKey("username") ? account(form.get("username")) : null;
                if (guest != null && guest.guest && guest.password.equals(form.get("password"))) {
                    account = guest;
                } else {
                    account = newAccount(form.get("user_type") + "_" + form.get("user_id"), UUID.randomUUID().toString(), false);
                }
                mLinks.put(link, account);
            }
            return login(account);
        }
        case "api/sdk/payment_detect":
            return ok(new JSONObject().put("show_payment", 1));
        case "api/sdk/payment/crtorder":
            return order(form);
        case "api/sdk/get_balance.html": {
            Account account = account(value(form, "username"));
            return account == null ? error(105, "账号不存在") : ok(new JSONObject().put("balance", account.balance));
        }
        case "api/sdk/prepaid_cards": {
            JSONObject cards = new JSONObject().put("yeepay", new JSONArray()).put("yeepay_card", new JSONArray());
            for (String[] card : CARDS) {
                JSONArray prices = new JSONArray();
                for (String price : card[5].split(",")) {
                    prices.put(Integer.parseInt(price));
                }
                cards.getJSONArray(card[0]).put(new JSONObject().put("name", card[1]).put("gateway", card[2])
                        .put("card_regular", new JSONArray().put(card[3]).put(card[4])).put("price_list", prices)
                        .put("unit", "元").put("ratio", Double.parseDouble(card[6])));
            }
            return ok(cards);
        }
        case "api/sdk/check_payment_result.html": {
            Order order = mOrders.get(form.get("order_num"));
            return order == null ? error(106, "订单不存在") : ok(new JSONObject().put("result", order.paid ? 1 : 0));
        }
        case "api/sdk/anti_addiction/detect.html": {
            Account account = mSessions.get(form.get("session_id"));
            if (account == null) {
                return error(107, "登录已失效");
            }
            return ok(new JSONObject().put("show", 1).put("is_pass", account.realname.isEmpty() ? 0 : 1)
                    .put("realname", account.realname).put("identity_card", account.identityCard));
        }
        case "api/sdk/anti_addiction/create.html": {
            Account account = mSessions.get(form.get("session_id"));
            if (account == null) {
                return error(107, "登录已失效");
            }
            String realname = value(form, "realname").trim();
            String card = value(form, "identity_card").trim();
            boolean pass = !realname.isEmpty() && card.matches("\\d{17}[\\dXx]");
            if (pass) {
                account.realname = realname;
                account.identityCard = card;
            }
            return ok(new JSONObject().put("is_pass", pass ? 1 : 0));
        }
        default:
            return null;
        }
    }

    private String order(Map<String, String> form) throws JSONException {
        Account account = account(value(form, "username"));
        if (account == null) {
            return error(105, "账号不存在");
        }
        String tradeType = value(form, "trade_type");
        Order order = new Order();
        order.tradeType = tradeType;
        order.username = account.username;
        String orderNum = String.format("YW%08d", mNextOrder++);
        JSONObject data = new JSONObject();
        String gateway = "APP";
        switch (tradeType) {
        case "yb": {
            double amount = Double.parseDouble(value(form, "amount"));
            if (account.balance < amount) {
                return error(110, "游币余额不足");
            }
            account.balance -= (int) Math.ceil(amount);
            order.paid = true;
            break;
        }
        case "yeepay":
        case "yeepay_card":
            // A card recharge is taken and left unpaid: the balance does not grow.
            break;
        case "tenpay":
        case "unionpay":
            gateway = "WEB";
            data.put("url", baseUrl() + "pay/page.html?order_num=" + orderNum);
            break;
        case "alipay":
            data.put("discription", "partner=\"2088\"&out_trade_no=\"" + orderNum + "\"&subject=\"" + value(form, "subject")
                    + "\"&total_fee=\"" + value(form, "amount") + "\"").put("sign", UUID.randomUUID().toString()).put("sign_type", "RSA");
            break;
        case "wechat":
            if ("WEB".equals(wechatGateway)) {
                gateway = "WEB";
                data.put("url", baseUrl() + "pay/page.html?order_num=" + orderNum);
                break;
            }
            data.put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "1900000109").put("prepayid", "wx" + orderNum)
                    .put("noncestr", UUID.randomUUID().toString().replace("-", "")).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("package", "Sign=WXPay").put("sign", UUID.randomUUID().toString());
            break;
        default:
            return error(111, "不支持的支付方式");
        }
        mOrders.put(orderNum, order);
        return ok(new JSONObject().put("order_num", orderNum).put("gateway", gateway).put("transaction_data", data));
    }

    private String payPage(String orderNum) {
        Order order = mOrders.get(orderNum);
        String title = order == null ? "订单不存在" : order.tradeType + " " + orderNum;
        return "<html><body><h3>" + title + "</h3>"
                + "<button onclick=\"YeahSDK.dismissDialog(true)\">完成</button>"
                + "<button onclick=\"YeahSDK.dismissDialog(false)\">返回</button></body></html>";
    }

    private Account newAccount(String username, String password, boolean guest) {
        Account account = new Account();
        account.uid = mNextUid++;
        account.username = username;
        account.password = password;
        account.guest = guest;
        mAccounts.add(account);
        return account;
    }

    private static void bind(Account account, String phoneOrEmail) {
        if (phoneOrEmail.contains("@")) {
            account.email = phoneOrEmail;
        } else {
            account.mobile = phoneOrEmail;
        }
    }

    private boolean codeMatches(String account, Map<String, String> form) {
        String code = mCodes.get(account);
        return code != null && code.equals(form.get("verification_code"));
    }

    private String login(Account account) throws JSONException {
        String session = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(session, account);
        return ok(new JSONObject().put("uid", account.uid).put("username", account.username)
                .put("session_id", session).put("is_guest", account.guest ? 1 : 0));
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    private static String ok(JSONObject response) throws JSONException {
        return answer(200, "success", response);
    }

    private static String error(int code, String message) throws JSONException {
        return answer(code, message, new JSONObject());
    }

    private static String answer(int code, String message, JSONObject response) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message).put("response", response).toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
