/*
 * Lets the user pick one of three coin packages and pay for it through WeChat or Alipay, or redeem
 * a gift-card code typed into a text field. selectCoin records the choice in selectedCoin and
 * swaps each option between its plain and highlighted layout, and getPrice turns that choice into
 * the amount passed to the chosen payment helper. Gift-card redemption runs on an AsyncTask and
 * reports back through a Handler built on the main thread, which closes the progress dialog and
 * shows the result. PayInfoManager is refreshed when the screen is built and after a successful
 * redemption.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.GiftCardApi;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.pay.AlipayPayHelper;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.pay.WeChatPay;

public class CoinMarketActivity extends Activity implements View.OnClickListener {
    /**
     * Index of the chosen package, 0 to 2. It starts at 0, and onCreate also calls selectCoin(0)
     * so the views match it.
     */
    private int selectedCoin = 0;
    private EditText coinInput;
    /**
     * Holds the GiftCardApi from the latest redemption; each tap of the activation button replaces
     * it.
     */
    private GiftCardApi activationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        selectCoin(0);
    }

    void initViews() {
        setContentView(R.layout.activity_coinmarket);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.giftcard_layout).setOnClickListener(this);
        findViewById(R.id.activation_btn).setOnClickListener(this);
        coinInput = (EditText) findViewById(R.id.coin_edittext);
        findViewById(R.id.coin1_layout).setOnClickListener(this);
        findViewById(R.id.coin2_layout).setOnClickListener(this);
        findViewById(R.id.coin3_layout).setOnClickListener(this);
        findViewById(R.id.wxpay).setOnClickListener(this);
        findViewById(R.id.alipay).setOnClickListener(this);

        // The WeChat option and its divider are hidden only when Alipay is installed and
        // isWxpayOpenWhenAlipayInstalled is off. Otherwise both stay visible.
        if (AlipayPayHelper.isAlipayInstalled(this)) {
            if (!ConfigManager.getInstance(this).isWxpayOpenWhenAlipayInstalled()) {
                findViewById(R.id.wxpay).setVisibility(View.GONE);
                findViewById(R.id.wxpaydivide).setVisibility(View.GONE);
            }
        }

        PayInfoManager.getInstance(this).update();
    }

    /**
     * Each package has an unselected layout, which is its tap target, and a selected layout. The
     * chosen index hides its tap target and shows its selected layout, while the other two show
     * the reverse. An index outside 0 to 2 still updates selectedCoin but leaves every view as it
     * was.
     */
    void selectCoin(int index) {
        selectedCoin = index;
        switch (selectedCoin) {
            case 0:
                findViewById(R.id.coin1_layout).setVisibility(View.GONE);
                findViewById(R.id.coin1_selected_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin2_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin2_selected_layout).setVisibility(View.GONE);
                findViewById(R.id.coin3_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin3_selected_layout).setVisibility(View.GONE);
                break;
            case 1:
                findViewById(R.id.coin1_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin1_selected_layout).setVisibility(View.GONE);
                findViewById(R.id.coin2_layout).setVisibility(View.GONE);
                findViewById(R.id.coin2_selected_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin3_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin3_selected_layout).setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.coin1_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin1_selected_layout).setVisibility(View.GONE);
                findViewById(R.id.coin2_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.coin2_selected_layout).setVisibility(View.GONE);
                findViewById(R.id.coin3_layout).setVisibility(View.GONE);
                findViewById(R.id.coin3_selected_layout).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps selectedCoin to the amount: 0 gives 6.0, 1 gives 18 and 2 gives 50. Any other value
     * falls back to the 6.0 default.
     */
    double getPrice() {
        double price = 6.0;
        switch (selectedCoin) {
            case 1:
                price = 18;
                break;

            case 2:
                price = 50;
                break;
        }

        return price;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.wxpay:
                // A payment request is made only when the matching app is installed. Otherwise a
                // long toast names the missing app and no request is sent.
                if (WeChatPay.isWeChatInstalled(this)) {
                    WeChatPay.getInstance(this).requestPay(getPrice(), this);
                }
                else {
                    Toast.makeText(this, "微信未安装", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.alipay:
                if (AlipayPayHelper.isAlipayInstalled(this)) {
                    AlipayPayHelper.getInstance(this).requestPay(getPrice(), this);
                }
                else  {
                    Toast.makeText(this, "支付宝未安装", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.activation_btn:
                // The handler below captures this dialog and dismisses it for either outcome.
                final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.Activationing));
                // Built here in the click handler on the main thread, so the callbacks below can
                // hand their results back through it from the background task. what 0 carries a
                // success text with the coin count, and what 1 carries an error text.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                new AlertDialog.Builder(CoinMarketActivity.this).setTitle(R.string.Success).setMessage((String) msg.obj)
                                        .setPositiveButton(getString(R.string.OK), null).show();
                                break;

                            case 1:
                                progressDialog.dismiss();
                                new AlertDialog.Builder(CoinMarketActivity.this).setTitle(null).setMessage((String) msg.obj).setPositiveButton(getString(R.string.OK), null)
                                        .show();
                                break;
                        }

                    }
                };

                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // The redemption call and its callbacks start inside doInBackground. The
                        // task returns null and has no onPostExecute, so results arrive only
                        // through the handler messages.
                        activationTask = new GiftCardApi(CoinMarketActivity.this);
                        activationTask.activateGiftCard(new GiftCardApi.GiftCardCallback() {

                            @Override
                            public void onSuccess(int coinNumber) {
                                Message msg = new Message();
                                msg.what = 0;
                                // For a coinNumber of 30, the dialog message reads 金币：30.
                                msg.obj = String.format("金币：%d", coinNumber);
                                handler.sendMessage(msg);

                                // Pay info is refreshed only after a successful redemption, not
                                // after an error.
                                PayInfoManager.getInstance(CoinMarketActivity.this).update();
                            }

                            @Override
                            public void onError(String error) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = error;
                                handler.sendMessage(msg);
                            }

                        }, coinInput.getText().toString());
                        return null;
                    }

                }.execute();
                break;
            case R.id.giftcard_layout:
                // Opens the gift-card web page, whose URL carries the user id and session id.
                startActivity(new Intent(this, GiftcardWebActivity.class));
                break;
            case R.id.coin1_layout:
                selectCoin(0);
                break;
            case R.id.coin2_layout:
                selectCoin(1);
                break;
            case R.id.coin3_layout:
                selectCoin(2);
                break;
        }
    }
}
