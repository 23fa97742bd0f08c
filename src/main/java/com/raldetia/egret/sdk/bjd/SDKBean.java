/*
 * Carries the arguments of one script-side SDK command: the manager fills it from the command
 * JSON, stamps the command number and handler name, and passes it to the chosen handler. Login,
 * pay, ad, share and event fields sit side by side, and each handler reads only its own group.
 * Several accessor pairs are aliases over one field: goods ID over goods_number, goods name over
 * toolname, money over price, and ad type over renderMode. Writing through either name changes
 * both. createOrderNo builds order numbers from the character ID, the clock and a counter shared
 * by every bean.
 */
package com.raldetia.egret.sdk.bjd;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKBean {
    /**
     * Holds only the "data" sub-object of the command, set through setCmdJson. It stays null when
     * the command has no "data" key.
     */
    public JSONObject cmdJson = null;

    public String sdkname = null;
    public int sdkcmd = 0;

    // 上报事件
    public String eventname = "";
    public String eventdata = "";

    //LOGIN  SWITCHACCOUNT
    public String account = "";
    public int chrid = 0;
    public String loginurl = "";

    //  PAY
    public int goods_number = 0;
    public int toolprice = 0;
    public int price = 0;
    public String toolname = null;
    public String toolmemo = null;
    public int givegold = 0;
    public String orderno = null;
    public String createorderurl = null;
    public String notifyurl = null;
    public String orderInfo = null;

    //MOBAD
    public int renderMode = 0;
    public String slotID = "";

    //SHARE
    public int shareType = 1;
    public String picPath = "";
    public int imgType = 2;
    public int shareScene = 0;
    public String title = "";
    public String contents = "";
    public String link = "";

    public String getSdkname() {
        return sdkname;
    }

    public void setSdkname(String _sdk_key) {
        this.sdkname = _sdk_key;
    }

    public int getSdkcmd() {
        return sdkcmd;
    }

    public void setSdkcmd(int _type) {
        this.sdkcmd = _type;
    }

    public String getEventname() {
        return eventname;
    }

    public void setEventname(String eventname) {
        this.eventname = eventname;
    }

    public String getEventdata() {
        return eventdata;
    }

    public void setEventdata(String eventdata) {
        this.eventdata = eventdata;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getChrid() {
        return chrid;
    }

    public void setChrid(int chrid) {
        this.chrid = chrid;
    }

    public String getLoginurl() {
        return loginurl;
    }

    public void setLoginurl(String loginurl) {
        this.loginurl = loginurl;
    }

    public int getGoods_number() {
        return goods_number;
    }

    public void setGoods_number(int goods_number) {
        this.goods_number = goods_number;
    }

    public int getToolprice() {
        return toolprice;
    }

    public void setToolprice(int toolprice) {
        this.toolprice = toolprice;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getToolname() {
        return toolname;
    }

    public void setToolname(String toolname) {
        this.toolname = toolname;
    }

    public String getToolmemo() {
        return toolmemo;
    }

    public void setToolmemo(String toolmemo) {
        this.toolmemo = toolmemo;
    }

    public int getGivegold() {
        return givegold;
    }

    public void setGivegold(int givegold) {
        this.givegold = givegold;
    }

    /**
     * Returns the number as decimal text, so 7 becomes "7" with no padding.
     */
    public String getGoodsID() {
        return "" + goods_number;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a plain decimal integer,
     * such as "A12" or "", and the exception reaches the caller.
     */
    public void setGoodsID(String goodsID) {
        this.goods_number = Integer.parseInt(goodsID);
    }

    public String getGoodsname() {
        return toolname;
    }

    public void setGoodsname(String goodsname) {
        this.toolname = goodsname;
    }

    public int getMoney() {
        return price;
    }

    public void setMoney(int money) {
        this.price = money;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getCreateorderurl() {
        return createorderurl;
    }

    public void setCreateorderurl(String createorderurl) {
        this.createorderurl = createorderurl;
    }

    public String getNotifyurl() {
        return notifyurl;
    }

    public void setNotifyurl(String notifyurl) {
        this.notifyurl = notifyurl;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * The ad type is stored in renderMode, so getAdType and the renderMode field always agree.
     */
    public int getAdType() {
        return renderMode;
    }

    public void setAdType(int adType) {
        this.renderMode = adType;
    }

    public String getSlotID() {
        return slotID;
    }

    public void setSlotID(String slotID) {
        this.slotID = slotID;
    }

    //SHARE 获取分享的方式
    public int getShareType() { return shareType; }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    //获取保存的图片路径
    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    //获取图片的类型
    public int getImgType() { return imgType; }

    public void setImgType(int imgType) {
        this.imgType = imgType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getShareScene() {
        return shareScene;
    }

    public void setShareScene(int shareScene) {
        this.shareScene = shareScene;
    }

    public JSONObject getCmdJson() {
        return cmdJson;
    }

    /**
     * A null argument leaves the current value. Otherwise only the object under "data" is kept.
     * When that key is missing or not an object, the field is left as it was, and the
     * JSONException is printed rather than thrown.
     */
    public void setCmdJson(JSONObject cmdJson) {
        if (cmdJson == null) {
            return;
        }
        if (cmdJson.has("data")) {
            try {
                this.cmdJson = cmdJson.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This counter is static, so every bean shares it. Only its last decimal digit reaches the
     * order number.
     */
    private static int orderCount = 0;

    /**
     * Concatenates the character ID zero-padded to 8 digits, the current time in milliseconds
     * padded to 13, and the counter modulo 10, then stores and returns the result. For example,
     * chrid 42, clock 1234567890123 and counter 5 give "00000042" + "1234567890123" + "5" =
     * "0000004212345678901235". Calls within the same millisecond differ only by that last digit,
     * so ten calls can share a millisecond before numbers repeat.
     */
    public String createOrderNo() {
        this.orderno = String.format("%08d%013d%d",
                this.getChrid(),
                System.currentTimeMillis(),
                (orderCount++) % 10);
        return orderno;
    }
}
