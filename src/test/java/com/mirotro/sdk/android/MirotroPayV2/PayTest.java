/*
 * Robolectric tests for the MirotroPayV2 payment flow, in which the test class is itself the
 * listener. Init and product-list callbacks are recorded as short strings in calls, and the latest
 * buy result is kept in bought, so assertions read outcomes through last() or bought. Each test
 * gets fresh DartPlayer state and a started game activity. initPay sets up the user center, logs
 * in and initialises pay. productList answers the product-list request with a canned reply. Buys
 * need a product list that has already succeeded, because param takes the first product. Flutter
 * replies are scripted with DartPlayer.answer and delivered by DartPlayer.idle, and pay pages are
 * built from the intents the SDK starts.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirotro.sdk.android.DartPlayer;
import com.mirotro.sdk.android.MirotroUserV2.SdkFixture;
import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;
import com.mirotro.sdk.pay.mirotro.PayActivity;
import com.mirotro.sdk.pay.mirotro.PayManager;
import com.talvidor.xylib.XYActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayTest implements MirotroPayV2Listener {
    /**
     * One active product, gem-60 with amount 6.0, inside a code-0 answer. The tests expect it to
     * give "Products 0 1", meaning code 0 and a list of one.
     */
    private static final String PRODUCTS = "{\"code\": 0, \"msg\": \"ok\", \"data\": {\"list\": [{\"appId\": \"game-1001\", "
            + "\"status\": 1, \"data\": {}, \"productId\": \"gem-60\", \"productName\": \"60 gems\", \"productDes\": \"gems\", "
            + "\"productAmount\": 6.0, \"productChannelInfo\": {\"Google\": \"g.gem.60\"}}]}}";

    /**
     * Each Init or GetProductList callback appends a string such as "Init 0 <message>" or
     * "Products 8 0". Tests assert only on the newest entry.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Replaced only when a product-list callback reports code 0, so a failed list keeps the
     * products loaded earlier for param.
     */
    private final List<MirotroPayV2Product> products = new ArrayList<>();
    /**
     * Null until a buy callback arrives. The tests set it back to null so they can tell whether a
     * later action delivered a new result.
     */
    private MirotroPayV2BuyResult bought;
    private XYActivity activity;

    @Before
    public void setUp() {
        DartPlayer.reset();
        activity = SdkFixture.startGame();
    }

    /**
     * Throws IndexOutOfBoundsException when no callback has been recorded, so call it only after
     * at least one callback.
     */
    private String last() {
        return calls.get(calls.size() - 1);
    }

    /**
     * Init depends on the user center set up by SdkFixture.init (see
     * initNeedsTheUserCenterAndHappensOnce). The login supplies the user id u1 that later appears
     * in userInfo. idle delivers the InitCallback that the channel init produces.
     */
    private void initPay() {
        SdkFixture.init(activity, SdkFixture.profile()).login(activity, SdkFixture.user("u1"));
        MirotroPayV2.Init(this);
        DartPlayer.idle();
    }

    /**
     * The answer must be registered before GetProductList asks. answer may be a reply string or a
     * handler lambda, and idle then delivers GetProductListCallback.
     */
    private void productList(Object answer) {
        DartPlayer.answer(DartPlayer.SDK, "pay_nativeCallFlutterMethodGetProductList", answer);
        MirotroPayV2.GetProductList();
        DartPlayer.idle();
    }

    /**
     * Precondition: a product list has already succeeded, because products.get(0) throws on an
     * empty list.
     */
    private MirotroPayV2BuyParam param(String ext) {
        MirotroPayV2BuyParam param = new MirotroPayV2BuyParam();
        param.mirotroProduct = products.get(0);
        param.ext = ext;
        return param;
    }

    /**
     * Advances the main looper's clock, so delayed posts such as a pending buy's time-out run
     * without real waiting.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Full buy path. Init reports 0 and the channel name. The product list fills products. Buy
     * sends the buy param and user info through syncPayParams and starts PayActivity. An
     * onPayResult call from Dart then finishes that page and hands the listener the code, message,
     * order id and the ext given to the buy.
     */
    @Test
    public void buyThroughTheFlutterPayPage() throws Exception {
        initPay();
        assertTrue(last(), last().startsWith("Init 0 "));
        assertTrue(last().contains("CHANNEL_MIROTRO"));
        // The pay database is expected to be openable once pay init has run.
        assertNotNull(MirotroPaySQLTools.getInstance(activity).getReadDBLink());
        productList(PRODUCTS);
        assertEquals("Products 0 1", last());
        assertEquals("gem-60", products.get(0).mirotroProductId);

        // An empty reply to syncPayParams counts as success, so the buy goes on to start the pay
        // page.
        DartPlayer.answer(DartPlayer.PAY, "syncPayParams", "");
        MirotroPayV2.Buy(param("order-ext"));
        DartPlayer.idle();

        // askedWith is keyed by "channel method" and holds the call's arguments. buyParam and
        // userInfo arrive as JSON strings, so the test checks them with contains.
        Map<?, ?> synced = (Map<?, ?>) DartPlayer.askedWith.get(DartPlayer.PAY + " syncPayParams");
        assertTrue(((String) synced.get("buyParam")).contains("order-ext"));
        assertTrue(((String) synced.get("userInfo")).contains("u1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // The page is built from the intent the SDK started, so it exists and can be finished when
        // onPayResult arrives.
        PayActivity page = Robolectric.buildActivity(PayActivity.class, intent).setup().get();

        Map<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("message", "支付成功");
        result.put("data", Map.of("orderId", "order-1"));
        // The map mirrors the Dart payload: code, message and a data map carrying orderId. The
        // handler replies with an empty string on success.
        assertEquals("", DartPlayer.fromDart(DartPlayer.PAY, "onPayResult", result));

        assertTrue(page.isFinishing());
        assertEquals(0, bought.code);
        assertEquals("支付成功", bought.message);
        assertEquals("order-1", bought.orderId);
        assertEquals("order-ext", bought.ext);
        // A completed buy also reports a pay statistic through the SDK channel.
        assertTrue(DartPlayer.asked.contains(DartPlayer.SDK + " pay_nativeCallFlutterMethodStatisticsPay"));
    }

    /**
     * Without the user center, Init answers code 1 at once, with no idle needed. After a proper
     * setup it succeeds. A later Init call answers code 0 with the already-initialised message
     * straight away and does not redo the channel init.
     */
    @Test
    public void initNeedsTheUserCenterAndHappensOnce() {
        // Clears the setup from setUp so that no user center exists for the first Init.
        DartPlayer.reset();
        MirotroPayV2.Init(this);
        assertTrue(last().startsWith("Init 1 "));

        activity = SdkFixture.startGame();
        initPay();
        assertTrue(last(), last().startsWith("Init 0 ") && last().contains("CHANNEL_MIROTRO"));
        productList(PRODUCTS);
        assertEquals("Products 0 1", last());
        MirotroPayV2.Init(this);
        assertEquals("Init 0 已经初始化。", last());
    }

    /**
     * Init with PayManager's flutterManager nulled reports -1, and after the field is restored a
     * second Init succeeds. This shows a failed channel init is not remembered as done. No login
     * is needed here.
     */
    @Test
    public void aFailedChannelInitCanBeTriedAgain() {
        SdkFixture.init(activity, SdkFixture.profile());
        // PayManager is a singleton shared by every test, so the original field value is saved and
        // put back; leaving it null would break the tests that run after this one.
        Object flutterManager = ReflectionHelpers.getField(PayManager.getInstance(), "flutterManager");
        ReflectionHelpers.setField(PayManager.getInstance(), "flutterManager", null);
        MirotroPayV2.Init(this);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Init -1 "));

        ReflectionHelpers.setField(PayManager.getInstance(), "flutterManager", flutterManager);
        MirotroPayV2.Init(this);
        DartPlayer.idle();
        assertTrue(last(), last().startsWith("Init 0 ") && last().contains("CHANNEL_MIROTRO"));
    }

    /**
     * Product-list result codes as seen by the listener. An empty or null list gives 8. A non-zero
     * server code gives 7, with the server msg after a fixed prefix. Unparseable JSON gives 6. An
     * empty reply or a channel error gives 1. After a list has loaded, later calls are served from
     * the cache.
     */
    @Test
    public void productListErrorsAndTheCache() {
        initPay();
        productList("{\"code\": 0, \"msg\": \"ok\", \"data\": {\"list\": []}}");
        assertEquals("Products 8 0", last());
        productList("{\"code\": 0, \"msg\": \"ok\", \"data\": {\"list\": null}}");
        assertEquals("Products 8 0", last());
        productList("{\"code\": 2001, \"msg\": \"no app\"}");
        assertEquals("Products 7 0", last());
        // lastMessage holds the message of the latest product-list callback whatever its code, so
        // the server's msg text can be checked here.
        assertEquals("服务器错误: no app", lastMessage);
        productList("{oops");
        assertEquals("Products 6 0", last());
        productList("");
        assertEquals("Products 1 0", last());
        // A handler that fails the Flutter call with an error reports code 1, the same code as an
        // empty reply.
        DartPlayer.answer(DartPlayer.SDK, "pay_nativeCallFlutterMethodGetProductList",
                (call, result) -> result.error("500", "down", null));
        MirotroPayV2.GetProductList();
        DartPlayer.idle();
        assertEquals("Products 1 0", last());

        productList(PRODUCTS);
        assertEquals("Products 0 1", last());
        // Clearing the log ensures the check below sees only calls made after the cache was
        // filled.
        DartPlayer.asked.clear();
        productList("{\"code\": 0, \"msg\": \"ok\", \"data\": {\"list\": []}}");
        // The empty-list answer registered just before is never requested. The cached product is
        // reported instead, with code 0 and a count of 1.
        assertEquals("Products 0 1", last());
        assertTrue(DartPlayer.asked.stream().noneMatch(a -> a.endsWith("pay_nativeCallFlutterMethodGetProductList")));
    }

    /**
     * The syncPayParams handler never replies, so the first buy stays pending. A second buy is
     * refused with code 1 and carries its own ext. After two minutes of looper time the pending
     * buy is released, and a third buy reaches syncPayParams, whose error turns into code -1.
     */
    @Test
    public void oneBuyAtATimeAndTheTimeOutFreesABuyThatNeverAnswers() {
        initPay();
        productList(PRODUCTS);
        DartPlayer.answer(DartPlayer.PAY, "syncPayParams", (call, result) -> { });
        MirotroPayV2.Buy(param("first"));
        DartPlayer.idle();
        MirotroPayV2.Buy(param("second"));
        DartPlayer.idle();
        assertEquals(1, bought.code);
        assertEquals("second", bought.ext);

        bought = null;
        idleFor(Duration.ofMinutes(2));
        DartPlayer.answer(DartPlayer.PAY, "syncPayParams", (call, result) -> result.error("1", "page gone", null));
        MirotroPayV2.Buy(param("third"));
        DartPlayer.idle();
        assertEquals(-1, bought.code);
        assertEquals("third", bought.ext);
    }

    /**
     * Dart calls from the pay page. openWeb takes a JSON string with url and starts
     * MirotroPayActivity carrying that url. openBrowser takes a map and starts an ACTION_VIEW
     * intent. A missing url replies "error -1", and an unknown method replies "notImplemented". An
     * empty string means success.
     */
    @Test
    public void payPageCallsOpenPagesAndRejectTheRest() {
        initPay();
        assertEquals("", DartPlayer.fromDart(DartPlayer.PAY, "openWeb", "{\"url\": \"https://pay.example/help\"}"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MirotroPayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://pay.example/help", web.getStringExtra("url"));

        assertEquals("", DartPlayer.fromDart(DartPlayer.PAY, "openBrowser", Map.of("url", "https://pay.example/out")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals("error -1", DartPlayer.fromDart(DartPlayer.PAY, "openWeb", "{}"));
        assertEquals("error -1", DartPlayer.fromDart(DartPlayer.PAY, "openBrowser", Map.of()));
        assertEquals("notImplemented", DartPlayer.fromDart(DartPlayer.PAY, "refund", ""));
    }

    /**
     * Calls a method on the JavaScript interface registered as "mirotro", the way page script
     * would. The first public method with the given name is picked and args are passed as they
     * are, so their boxed types must fit its parameters. setAccessible avoids
     * IllegalAccessException when the bridge class is not public. An unknown name fails with
     * AssertionError.
     */
    private static Object js(WebView webView, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("mirotro");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError(method);
    }

    /**
     * A buy is left pending, because syncPayParams never answers, so the bridge has a current buy
     * to expose. The web pay page loads its url extra. The bridge serves the buy param, product,
     * ext, user info and a key-value store only to the page's own origin. It loads a local 404
     * page on load errors, can reload the failed url from there, and reports buyResult through
     * BuyProductCallback.
     */
    @Test
    public void theWebPayPageBridgesToThePayLogic() throws Exception {
        initPay();
        productList(PRODUCTS);
        DartPlayer.answer(DartPlayer.PAY, "syncPayParams", (call, result) -> { });
        MirotroPayV2.Buy(param("web-ext"));
        DartPlayer.idle();

        Intent intent = new Intent(activity, MirotroPayActivity.class).putExtra("url", "https://pay.example/cashier");
        MirotroPayActivity page = Robolectric.buildActivity(MirotroPayActivity.class, intent).setup().get();
        // The WebView id is looked up by its resource name at run time.
        WebView webView = page.findViewById(page.getResources().getIdentifier("XinyuePayV2web", "id", page.getPackageName()));
        assertEquals("https://pay.example/cashier", shadowOf(webView).getLastLoadedUrl());

        assertEquals("web-ext", new JSONObject((String) js(webView, "getBuyParam")).getString("ext"));
        assertTrue(((String) js(webView, "getProduct")).contains("gem-60"));
        assertEquals("web-ext", js(webView, "getPayExt"));
        assertTrue(((String) js(webView, "getUserInfo")).contains("u1"));
        js(webView, "setValueWithKey", "k", "v");
        assertEquals("v", js(webView, "getValueFromKey", "k"));

        // a page of another origin gets nothing from the bridge and can't report a buy
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling the client directly stands in for navigation, so the bridge now sees a page of
        // another origin.
        client.onPageStarted(webView, "https://other.example/cashier", null);
        assertNull(js(webView, "getUserInfo"));
        assertNull(js(webView, "getBuyParam"));
        js(webView, "setValueWithKey", "k", "forged");
        js(webView, "buyResult", 0, "paid", "forged", "web-ext");
        DartPlayer.idle();
        assertNull(bought);
        // The same scheme and host with another path and query counts as the pay origin again.
        // Reading "v" shows that the forged write from the other origin was dropped.
        client.onPageStarted(webView, "https://pay.example/cashier?step=2", null);
        assertEquals("v", js(webView, "getValueFromKey", "k"));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The failed url is remembered so that reload can
        // return to it.
        client.onReceivedError(webView, -2, "offline", "https://pay.example/cashier?step=2");
        assertEquals("file:///android_asset/404page/404.html", shadowOf(webView).getLastLoadedUrl());
        // The bridge accepts reload from the local 404 page, which then loads the remembered
        // failed url again.
        client.onPageStarted(webView, "file:///android_asset/404page/404.html", null);
        js(webView, "reload");
        DartPlayer.idle();
        assertEquals("https://pay.example/cashier?step=2", shadowOf(webView).getLastLoadedUrl());

        // buyResult takes code, message, orderId and ext. From the pay origin it now reaches the
        // listener.
        js(webView, "buyResult", 0, "paid", "order-9", "web-ext");
        DartPlayer.idle();
        assertEquals("order-9", bought.orderId);
        assertEquals("paid", bought.message);
        js(webView, "close");
        assertTrue(page.isFinishing());
    }

    /**
     * An order written with insert is found again by queryParam using its order id, and an unknown
     * id gives an empty list. Both database links are opened first.
     */
    @Test
    public void anInsertedOrderIsFoundByItsOrderId() {
        MirotroPaySQLTools db = MirotroPaySQLTools.getInstance(activity);
        db.getReadDBLink();
        db.getWriteDBLink();
        MirotroPaySQLParam order = new MirotroPaySQLParam();
        order.mirotroOrderId = "order-7";
        order.mirotroProductId = "gem-60";
        order.ext = "ext-7";
        db.insert(order);

        List<MirotroPaySQLParam> found = db.queryParam("order-7");
        assertEquals(1, found.size());
        assertEquals("ext-7", found.get(0).ext);
        assertEquals(0, db.queryParam("order-8").size());
    }

    /**
     * Set on every product-list callback, including failed ones.
     */
    private String lastMessage = "";

    @Override
    public void InitCallback(int code, String message) {
        calls.add("Init " + code + " " + message);
    }

    /**
     * Reads list.size() even on failure, so the list passed here is expected to be non-null; the
     * failures in this file report a size of 0.
     */
    @Override
    public void GetProductListCallback(int code, String message, List<MirotroPayV2Product> list) {
        calls.add("Products " + code + " " + list.size());
        lastMessage = message;
        if (code == 0) {
            products.clear();
            products.addAll(list);
        }
    }

    @Override
    public void BuyProductCallback(MirotroPayV2BuyResult result) {
        bought = result;
    }
}
