/*
 * Drives an Alipay payment in two steps for the shared SDK layer, which calls exeSDKFun with a
 * command type. For a create-order command, it sends the bean and device details as a GET query to
 * the bean's order URL; on server code 0 it stores the returned orderInfo in the bean and passes
 * the bean to SDKManager.doPayCmd. For a pay command, openPay runs PayTask.payV2 on a new thread
 * and posts the result map to mHandler. mHandler maps the status string to a success, cancel or
 * failure callback and shows a toast.
 */
package com.raldetia.sdk.alipay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.bjd.SDKSup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself under SDK_NAME, so every callback below reports "zfb" through getSdkName().
 */
public class AlipaySDK extends SDKSup {

    public static final String SDK_NAME="zfb";
    public AlipaySDK()
    {
        super();
        setSdkName(SDK_NAME);
    }
    /**
     * No setup is done, so initialisation always reports success.
     */
    @Override
    public boolean initSDK() {
        return true;
    }

    ///获取平台传回数据并根据功能类型调用相应的支付功能
    @Override
    public boolean exeSDKFun(int type, SDKBean bean) {
        // Any other command type does nothing, and the method returns false whatever the type.
        switch (type) {
            case SDKManager.SDKCOMND_TYPE_PAY:
                openPay(bean);
                break;
            case SDKManager.SDKCOMND_TYPE_CREATEORDER:
                onCreateOrder(bean);
                break;
        }
        return false;
    }
    //利用平台传回的数据，结合我们自己的功能再传入我们自己的后台获取订单信息，平台协议中的createorderurl这个参数存
    //放的就是向我们自己的服务器获取订单的链接地址
    private void onCreateOrder(final SDKBean bean)
    {
        String soft_code = SDKManager.getInstance().getGameid();
        // An empty game id only shows a toast, and no order is requested.
        if (soft_code == null ||soft_code.equals("")) {
            Toast.makeText(getMainActivity(), "请设置游戏编号", Toast.LENGTH_LONG).show();
            return;
        }
        String url = bean.getCreateorderurl();
        // The generated order number goes to the server as order_id, so the server's order is
        // keyed by it.
        String orderid = bean.createOrderNo();
        //下面这些参数都传递给我们后台，用于生成订单信息
        HashMap<String,String> map = new HashMap<String,String> ();
        map.put("order_id",orderid);//订单号
        map.put("goods_number",  bean.getGoodsID()); //商品id
        map.put("price",  bean.getMoney()+"");//商品金额
        map.put("account",  bean.getAccount()); //账号
        map.put("game_id", SDKManager.getInstance().getGameid() + ""); //本游戏的编号
        map.put("soft_code", soft_code); //游戏编号
        map.put("emsi",  UtilTools.getIMEI(getMainActivity()));//IMEI
        map.put("imei", UtilTools.getDeviceId(getMainActivity())); //设备id
        map.put("mac",UtilTools.getMacAddress(getMainActivity())); //mac地址
        map.put("zfbversion", "1"); //协议版本
        map.put("goodsname", bean.getGoodsname()); //商品名称
        map.put("platform_type","0"); //平台类型
        map.put("channel", UtilTools.getChannelName()); //渠道名称

        // The query string is appended straight onto the bean's createorderurl, with nothing added
        // between them.
        String urlMap =url+  UtilTools.mapToUrlGetPar(map);
        Log.d("SDKManager","onCreateOrder URL is:"+urlMap);
        //向我们后台发送链接以及参数，获取订单信息
        UtilTools.sendHttpRequestBack(getMainActivity(), urlMap, new UtilTools.HttpResponseCallback() {

            @Override
            public void success(byte[] buff) {
                // Decodes the reply with the platform default charset before parsing it as JSON.
                String result = new String(buff);
                try {
                    //返回的这个状态码是我们服务器返回的状态码，不是平台返回的状态码，一定要区分
                    JSONObject job = new JSONObject(result);
                    int code = job.getInt("code");
                    if (code == 0) {
                        Toast.makeText(getMainActivity(), "创建订单成功!", Toast.LENGTH_LONG).show();
                        //状态码0代表订单获取成功，有订单信息时发起支付
                        if (job.has("orderInfo")){
                            String payorderInfo = job.getString("orderInfo");
                            bean.setOrderInfo(payorderInfo);
                            // The payment is started before the create-order success callback
                            // fires, and that callback fires even when no orderInfo came back.
                            SDKManager.getInstance().doPayCmd(bean);
                        }

                        SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result, "创建订单成功!");
                    } else {
                        SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result, "创建订单失败!");
                        // An absent "msg" shows as empty, so the failure is reported once.
                        Toast.makeText(getMainActivity(), "创建订单失败！" + job.optString("msg"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getMainActivity(), "创建订单异常！", Toast.LENGTH_LONG).show();
                    SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result, "创建订单异常!");
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(int code) {
                Toast.makeText(getMainActivity(), "创建订单失败！", Toast.LENGTH_LONG).show();
                SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), "", "创建订单异常!");
            }
        });

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * results from the pay thread are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the map returned by payV2; msg.what is not checked before the cast.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */

            payResult.getResult();
            // Any status other than 9000 or 6001 is treated as failure and parsed as an integer,
            // so "4000" is reported as "支付失败:4000".
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_PAY, getSdkName(), "", "支付成功");
                Toast.makeText(getMainActivity(), "支付成功", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                //回调取消支付
                SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_PAY, getSdkName(), "", "支付取消");
                // 该笔订单取消支付
                Toast.makeText(getMainActivity(), "支付取消", Toast.LENGTH_SHORT).show();
            } else {
                // 该笔订单支付失败
                SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_PAY, getSdkName(), "", "支付失败:" + Integer.parseInt(resultStatus));
                Toast.makeText(getMainActivity(), "支付失败:" + Integer.parseInt(resultStatus), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Set as msg.what on the pay result, though handleMessage never reads it.
     */
    private static final int SDK_PAY_FLAG = 3;
    //利用支付宝支付模块调用支付功能
    private void openPay(SDKBean bean) {
        try {
            final String orderInfo = bean.getOrderInfo();
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(getMainActivity());
                    // payV2 blocks until the payment flow ends. orderInfo is the string that
                    // onCreateOrder stored from the server reply.
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
