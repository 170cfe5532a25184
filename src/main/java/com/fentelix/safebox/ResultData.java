/*
 * Parses a JSON response with string fields "code", "msg" and "data", where "data" holds the text
 * of a JSON object. Typed getters over that inner object return a default instead of throwing. A
 * null response string yields a fixed error code and message.
 */
package com.fentelix.safebox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultData {
    static final int RESULT_CODE_OK = 1;
    static final int RESULT_CODE_RE_LOGIN = 8021;
    int code = 0;
    String msg = "";
    private JSONObject data = null;
    private String dataStr = "";

    public ResultData(String str) {
        if(str != null) {
            try {
                JSONObject jo = new JSONObject(str);
                // "data" is read first, so when it is missing the JSONException skips code and
                // msg, which keep 0 and "".
                dataStr = jo.getString("data");
                code = Integer.parseInt(jo.getString("code"));
                msg = jo.getString("msg");
                // An empty data string leaves data null, and every getter then returns its
                // default: {"code":"1","msg":"ok","data":""} gives code 1, and getData("x")
                // returns "".
                if(!dataStr.equals("")) {
                    data = new JSONObject(dataStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            code = 28001;
            msg = "读取数据失败";
        }
    }

    public String getData(String key) {
        if(data == null) return "";
        try {
            String re = data.getString(key);
            // org.json renders a JSON null as the text "null", which is mapped to "" here; a
            // stored string "null" is mapped the same way.
            return re.equals("null") ? "" : re;
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getData(String key, String defData) {
        if(data == null) return defData;
        try {
            String re = data.getString(key);
            // Same mapping as the one-argument form, but both the null value and any lookup
            // failure return defData.
            return re.equals("null") ? defData : re;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defData;
    }

    public int getIntData(String key) {
        // A missing object, a missing key or a non-numeric value all give 0.
        if(data == null) return 0;
        try {
            return data.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getLongData(String key) {
        if(data == null) return 0;
        try {
            return data.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public JSONArray getJsonArrData(String key) {
        // Unlike the string getters, this returns null on any failure, so callers must check for
        // it.
        if(data == null) return null;
        try {
            return data.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDataString() {
        return dataStr;
    }
}
