/*
 * Exposes native features to JavaScript in a web view: Bluetooth scanning and connection,
 * key-value storage, table queries and changes, and UI requests forwarded as events. Each bridge
 * method logs the call, parses any arg as a JSON object with Gson, then calls BDEBLEHelper,
 * SimpleStorage or DatabaseTools or dispatches a StringEvent. Where a callback name is given, it
 * answers through mView.runJsFunc. Replies start from getResultMap's status and message, which
 * callers extend with data or an error text; initDeviceBT's reply is built without getResultMap.
 */
package cn.aldevia.xwebkit;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.tools.AppUpdateUtils;
import cn.aldevia.tools.XLog;
import cn.aldevia.tools.database.DatabaseTools;
import cn.aldevia.tools.database.QueryEntity;
import cn.aldevia.tools.database.ResultEntity;
import cn.aldevia.tools.database.SimpleStorage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JavaScript 接口：网页通过这些方法调用蓝牙、存储、数据库等原生功能，结果经回调返回网页
 */
public class XJSInterface {
    /**
     * Web view whose runJsFunc delivers every reply to the page.
     */
    private XWebKit mView;
    private Context mContext;

    public XJSInterface(XWebKit webView) {
        mView = webView;
        mContext = mView.getContext();
    }

    @JavascriptInterface
    public void showToast(String text) {
        XLog.debug("getJsFunc:%s(%s)", "showToast", text);
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void getXDeviceInfo(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "getXDeviceInfo", arg);
    }

    @JavascriptInterface
    public void getXSystemInfo(String callback) {
        XLog.debug("getJsFunc:%s()", "getXSystemInfo");
        boolean blueStatus = BDEBLEHelper.getInstance().getBlueStatus();//蓝牙状态
        String appVersion = AppUpdateUtils.getVersionName(mContext);//获取版本号
        // Reply holds the status and message from getResultMap plus a data object with
        // localLanguage, blueStatus and appVersion.
        Map<String, Object> resultMap = getResultMap(true);
        Map<String, Object> data = new HashMap<>();
        // Locale.toString gives forms such as zh_CN or en_US.
        data.put("localLanguage", mContext.getResources().getConfiguration().locale.toString());//系统的当时设置的语言
        if (blueStatus) {
            data.put("blueStatus", "on");//蓝牙状态 on -开启状态  off-关闭状态
        } else {
            data.put("blueStatus", "off");//蓝牙状态 on -开启状态  off-关闭状态
        }
        data.put("appVersion", appVersion);//APP版本号
        resultMap.put("data", data);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void initDeviceBT(String callback) {
        XLog.debug("getJsFunc:%s()", "initDeviceBT");
        boolean blueStatus = BDEBLEHelper.getInstance().getBlueStatus();//蓝牙状态
        // Unlike the other replies this one is not built by getResultMap: the callback receives
        // only state on or off, with no status or message.
        Map<String, Object> data = new HashMap<>();
        if (blueStatus) {
            data.put("state", "on");//on -蓝牙开启
        } else {
            data.put("state", "off");//off-蓝牙关闭
        }
        mView.runJsFunc(callback, data);
    }

    @JavascriptInterface
    public void startScanXDevice(String callback) {
        XLog.debug("getJsFunc:%s()", "startScanXDevice");
        //"开启扫描设备"
        Log.v("scanlog", "调用扫描设备");
        boolean opt = true;
        // Only the code of the start call is reported; any value other than CODE_SUCCESS gives a
        // failure reply.
        if (BDEBLEHelper.getInstance().startScan() !=ConstantCode.CODE_SUCCESS) {
            opt = false;
        }
        Map<String, Object> resultMap = getResultMap(opt);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void stopScanXDevice(String callback) {
        XLog.debug("getJsFunc:%s()", "stopScanXDevice");
        //"停止扫描设备"
        boolean opt = true;
        // Same mapping as startScanXDevice: only CODE_SUCCESS counts as success.
        if (BDEBLEHelper.getInstance().stopScan() !=ConstantCode.CODE_SUCCESS) {
            opt = false;
        }
        Map<String, Object> resultMap = getResultMap(opt);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void connectXDevice(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "connectXDevice", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        // arg is expected like {"deviceid":"...","type":true}; under Map<String,Object> Gson
        // yields String for JSON strings and Boolean for true or false, so other JSON types make
        // these casts throw, and an absent key yields null.
        Map<String, Object> map = gson.fromJson(arg, type);
        String deviceId = (String) map.get("deviceid");//蓝牙设备的ID
        Boolean connType = (Boolean) map.get("type");//type: true（长连接）false（短链接）

        /**
         * opt:true-成功   false：失败
         */
        boolean opt = true;
        BDEBLEHelper bdeHelper = BDEBLEHelper.getInstance();
        int state = bdeHelper.connectXDevice(deviceId,connType);

        if (state !=ConstantCode.CODE_SUCCESS) {
            opt = false;
        }
        Map<String, Object> resultMap = getResultMap(opt);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void disconnectXDevice(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "disconnectXDevice", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // All values are read as strings here; only deviceid is used and any other key in arg is
        // ignored.
        Map<String, String> map = gson.fromJson(arg, type);
        String deviceId = map.get("deviceid");//蓝牙设备的ID

        boolean opt = true;
        //"断开设备连接"蓝牙设备
        BDEBLEHelper bdeHelper = BDEBLEHelper.getInstance();
        int state = bdeHelper.disconnectXDevice(deviceId);
        if (state != ConstantCode.CODE_SUCCESS) {
            opt = false;
        }
        Map<String, Object> resultMap = getResultMap(opt);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void sendXDeviceData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "sendXDeviceData", arg);
        //"发送数据给蓝牙设备
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SENDXDEVICEDATA, arg));

        // Success is reported as soon as the dispatch call returns; the reply says nothing about
        // whether the data reached the device.
        Map<String, Object> resultMap = getResultMap(true);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void putXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "putXData", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // arg looks like {"key":...,"data":...,"table":...}; because values are read as strings,
        // data must already be a string, for example JSON the page serialized itself.
        Map<String, String> map = gson.fromJson(arg, type);
        String key = map.get("key");//键
        String value = map.get("data");//要存储的数据
        String table = map.get("table");//表名

        // The reply status follows the boolean from save.
        boolean opt = SimpleStorage.getInstance().save(table, key, value);//opt:true-成功 false-失败
        Map<String, Object> resultMap = getResultMap(opt);
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void getXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "getXData", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(arg, type);
        String key = (String) map.get("key");//键
        String table = (String) map.get("table");//表名

        Map<String, Object> resultMap = getResultMap(true);

        // A missing or empty key returns everything SimpleStorage holds for the table, otherwise
        // the single value for that key; the status is success whatever get returns.
        if (key == null || "".equals(key)) {
            resultMap.put("data", SimpleStorage.getInstance().get(table));
        } else {
            resultMap.put("data", SimpleStorage.getInstance().get(table, key));
        }
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void deleteXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "deleteXData", arg);
        //"删除数据"
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = gson.fromJson(arg, type);

        String key = map.get("key");//键
        String table = map.get("table");//表名

        // The reply status follows the boolean from delete.
        Map<String, Object> resultMap = getResultMap(SimpleStorage.getInstance().delete(table, key));
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void queryXData(String arg, String callback) {
        /**
         * table
         * offset
         * limit
         * filter
         * order
         * query
         * group
         */
        XLog.debug("getJsFunc:%s(%s)", "queryXData", arg);
        //"查询数据"
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(arg, type);

        // offset and limit must be JSON numbers and are truncated to int, e.g. 20.0 becomes 20;
        // these lines run outside the try below, so only errors thrown by the query itself become
        // a failure reply.
        String table = (String) map.get("table");
        int offset = (int) ((double) (Double) map.get("offset"));//Gson 将数字解析为 Double
        int limit = (int) ((double) (Double) map.get("limit"));
        // JSON arrays arrive as Lists and objects as Maps; these casts are unchecked, so the
        // element types are not verified here.
        List<String> filter = (List<String>) map.get("filter");
        Map<String, String> order = (Map<String, String>) map.get("order");
        Map<String, String> query = (Map<String, String>) map.get("query");
        List<String> group = (List<String>) map.get("group");

        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = table;
        queryEntity.limit = limit;
        queryEntity.offset = offset;
        queryEntity.filter = filter;
        queryEntity.order = order;
        queryEntity.query = query;
        queryEntity.group = group;

        // A database error becomes a failure reply whose message is the exception's message in
        // place of JS_ERROR.
        try {
            ResultEntity resultEntity = DatabaseTools.getInstance().query(queryEntity);
            Map<String, Object> resultMap = getResultMap(true);
            resultMap.put("data", resultEntity);
            mView.runJsFunc(callback, resultMap);
        } catch (Exception e) {
            Map<String, Object> resultMap = getResultMap(false);
            resultMap.put(ConstantCode.JS_MSG, e.getMessage());
            mView.runJsFunc(callback, resultMap);
        }
    }

    @JavascriptInterface
    public void insertXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "insertXData", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(arg, type);
        String table = (String) map.get("table");
        // data maps column names to values; numbers in it are Doubles, as with every number Gson
        // reads into Object.
        Map<String, Object> data = (Map<String, Object>) map.get("data");
        try {
            DatabaseTools.getInstance().insert(table, data);
            Map<String, Object> resultMap = getResultMap(true);
            mView.runJsFunc(callback, resultMap);
        } catch (Exception e) {
            Map<String, Object> resultMap = getResultMap(false);
            resultMap.put(ConstantCode.JS_MSG, e.getMessage());
            mView.runJsFunc(callback, resultMap);
        }
    }

    @JavascriptInterface
    public void updateXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "updateXData", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(arg, type);
        String tableName = (String) map.get("table");
        Map<String, Object> newData = (Map<String, Object>) map.get("data");
        // query selects the rows to change and newData holds the new values; only table and query
        // are set on the QueryEntity.
        Map<String, String> query = (Map<String, String>) map.get("query");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = tableName;
        queryEntity.query = query;
        try {
            DatabaseTools.getInstance().update(newData, queryEntity);
            Map<String, Object> resultMap = getResultMap(true);
            mView.runJsFunc(callback, resultMap);
        } catch (Exception e) {
            Map<String, Object> resultMap = getResultMap(false);
            resultMap.put(ConstantCode.JS_MSG, e.getMessage());
            mView.runJsFunc(callback, resultMap);
        }
    }

    @JavascriptInterface
    public void removeXData(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "removeXData", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(arg, type);
        String tableName = (String) map.get("table");
        // Rows of the table matching query are deleted; an exception becomes a failure reply, as
        // in queryXData.
        Map<String, String> query = (Map<String, String>) map.get("query");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.table = tableName;
        queryEntity.query = query;
        try {
            DatabaseTools.getInstance().delete(queryEntity);
            Map<String, Object> resultMap = getResultMap(true);
            mView.runJsFunc(callback, resultMap);
        } catch (Exception e) {
            Map<String, Object> resultMap = getResultMap(false);
            resultMap.put(ConstantCode.JS_MSG, e.getMessage());
            mView.runJsFunc(callback, resultMap);
        }
    }

    @JavascriptInterface
    public void openDebugInfo() {
        XLog.debug("getJsFunc:%s()", "openDebugInfo");
        //"打开调试接口"
    }

    @JavascriptInterface
    public void closeDebugInfo() {
        XLog.debug("getJsFunc:%s()", "closeDebugInfo");
        //"关闭调试接口"
    }

    @JavascriptInterface
    public void debugInfo(String text) {
        // Lets the page write its own lines into the native log.
        XLog.debug("JSdebugInfo:%s", text);
    }

    @JavascriptInterface
    public void showTitleBar() {
        XLog.debug("getJsFunc:%s()", "showTitleBar");
        //"显示标题"
    }

    @JavascriptInterface
    public void hideTitleBar() {
        XLog.debug("getJsFunc:%s()", "hideTitleBar");
        //"隐藏标题"
    }

    @JavascriptInterface
    public void setTitleBar(String arg) {
        XLog.debug("getJsFunc:%s(%s)", "setTitleBar", arg);
        //"设置标题内容"
    }

    @JavascriptInterface
    public void setTitleBarColor(int arg) {
        XLog.debug("getJsFunc:%s(%s)", "setTitleBarColor", arg);
        //"设置标题栏颜色"
    }

    @JavascriptInterface
    public void closeWindows() {
        // Dispatched with a null payload; no reply goes back to the page.
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_CLOSEWINDOWS, null));

        XLog.debug("getJsFunc:%s()", "closeWindows");
        //"关闭Windows"
    }

    @JavascriptInterface
    public void setNotification(String arg) {
        XLog.debug("getJsFunc:%s(%s)", "setNotification", arg);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> map = gson.fromJson(arg, type);
        // Only the text value is forwarded; other keys in arg are ignored and nothing is sent back
        // to the page.
        String message = map.get("text");
        //"设置通知"
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_NOTIFICATION, message));
    }

    @JavascriptInterface
    public void showPicker(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "showPicker", arg);
        //显示选择
        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPICKER, arg));

        //回调方法，发送json数据
        Map<String, Object> resultMap = getResultMap(true);
        // This success reply only confirms the event was dispatched; it is sent right after the
        // dispatch and carries no selection.
        mView.runJsFunc(callback, resultMap);
    }

    @JavascriptInterface
    public void showPhotoPicker(String arg, String callback) {
        XLog.debug("getJsFunc:%s(%s)", "showPhotoPicker", arg);

        EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER, arg));
        //"显示照片的选择"
        //回调方法，发送json数据

        Map<String, Object> resultMap = getResultMap(true);
        // As in showPicker, this reply acknowledges the dispatch only and carries no chosen photo.
        mView.runJsFunc(callback, resultMap);
    }

    /**
     * Returns a new mutable map on each call, so callers can add data or replace the message; flag
     * false gives status CODE_ERROR with message JS_ERROR.
     */
    public static Map<String, Object> getResultMap(boolean flag) {
        Map<String, Object> resultMap = new HashMap<>();
        if (flag) {
            resultMap.put(ConstantCode.JS_STATUS, ConstantCode.CODE_SUCCESS);
            resultMap.put(ConstantCode.JS_MSG, ConstantCode.JS_SUCCESS);
        } else {
            resultMap.put(ConstantCode.JS_STATUS, ConstantCode.CODE_ERROR);
            resultMap.put(ConstantCode.JS_MSG, ConstantCode.JS_ERROR);
        }
        return resultMap;
    }
}
