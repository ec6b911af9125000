/*
 * Gathers the common device parameters sent with requests, signs them and turns them into one
 * encoded string. getSignedParams builds the parameters; md5Sign adds a sign value computed over
 * the sorted non-empty pairs; serialize renders the map as JSON; encrypt passes that JSON to
 * CryptUtil; the result is URL-encoded as UTF-8. The instance is a lazily created singleton, and
 * the parameter map is rebuilt on every call.
 */
package com.evrirel.store.util;

import android.os.Build;
import android.text.TextUtils;

import com.common.util.CryptUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class RequestSigner {

    private static RequestSigner instance;

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized RequestSigner getInstance() {
        if (instance == null) {
            instance = new RequestSigner();
        }
        return instance;
    }

    private RequestSigner() {
    }

    // 参数签名加密
    public String getSignedParams() {
        // A new map is built on every call, so MACs and version values are read again each time.
        Map<String, String> params = buildCommonParams();
        return signAndEncode(params);
    }

    // 参数签名加密
    private String signAndEncode(final Map<String, String> params) {
        // sign is computed before it is put in the map, and md5Sign removes any earlier sign
        // first, so the signature never covers itself.
        params.put("sign", md5Sign(params));
        final int TYPE_JSON = 2;
        // 2 selects the JSON branch of serialize, and the JSON includes sign.
        final String data = serialize(params, TYPE_JSON);// 序列化
        final String encodeURIData;
        try {
            // 先加密JSON参数，再对加密字符串进行URI编码:URLEncoder.encode()
            encodeURIData = URLEncoder.encode(encrypt(data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the output of encrypt without URL encoding.
            return encrypt(data);
        }
        return encodeURIData;
    }

    /**
     * Replaced by each buildCommonParams call. The map returned to the caller is this same object.
     */
    private static Map<String, String> commonParams;

    public static Map<String, String> buildCommonParams() {
        commonParams = new HashMap<String, String>();
        commonParams.put("brand", Build.BRAND);// 品牌
        commonParams.put("system", Build.VERSION.RELEASE);// 操作系统版本
        commonParams.put("model", Build.MODEL);// model
        commonParams.put("launcher", DeviceInfo.defaultPackageName);// launcher
        commonParams.put("serial", DeviceInfo.getCpuSerial());// 设备序列号
        commonParams.put("mac", DeviceInfo.getEthernetMac());// mac地址
        commonParams.put("wifimac", DeviceInfo.getWifiMac());// mac地址
        commonParams.put("versioncode", DeviceInfo.getVersionCode());// 客户端版本号
        commonParams.put("versionname", DeviceInfo.getVersionName());// 客户端版本名
        commonParams.put("pkgname", DeviceInfo.getPackageName());// 包名
        // user is always empty, so md5Sign leaves it out of the signature while serialize still
        // writes it.
        commonParams.put("clienttype", "1");
        commonParams.put("user", "");
        return commonParams;
    }

    public String md5Sign(final Map<String, String> params) {
        // Changes the caller's map in place.
        params.remove("sign");
        try {
            //对map进行自然排序，将非空的key–value 拼接为字符串
            Map<String, String> sorted = new TreeMap<String, String>(params);
            Set<Map.Entry<String, String>> entrys = sorted.entrySet();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : entrys) {
                if (entry.getValue() != null) {
                    if (!(TextUtils.isEmpty(entry.getValue().trim()))) {
                        sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                    }
                }
            }
            //拼接 key
            sb.append("key").append("=").append(DeviceInfo.defaultPackageName);
            //对字符串进行MD5摘要，得到32位小写十六进制字符串，即sign
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                final byte[] digestBytes = digest.digest(sb.toString().getBytes("UTF-8"));
                // The 16 digest bytes become 32 hex characters.
                return toHex(digestBytes);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the sign is "", and the caller still receives a map containing that
            // empty sign.
            return "";
        }
    }

    /**
     * @param data       待序列化参数
     * @param dataFormat 0-XML, 1-URI, 2-JSON
     * @return 序列化后的字符串，格式未知时为null
     */
    public String serialize(final Map<String, String> data, final int dataFormat) {
        final int TYPE_XML = 0;
        final int TYPE_URI = 1;
        final int TYPE_JSON = 2;
        // Removes any md5 entry; the map is changed in place.
        data.remove("md5");
        final Set<String> keys = data.keySet();
        final StringBuilder sb = new StringBuilder();
        String result = null;
        if (dataFormat == TYPE_XML) {
            sb.append("<xml version=\"1.0\" encoding=\"UTF-8\">");
            for (final String key : keys) {
                // Values go inside CDATA without escaping, in the map's own key order.
                sb.append("<").append(key).append("><![CDATA[").append(data.get(key)).append("]]></").append(key).append(">");
            }
            sb.append("</xml>");
            result = sb.toString();

        } else if (dataFormat == TYPE_URI) {
            for (final String key : keys) {
                sb.append(key).append("=").append(data.get(key)).append("&");
            }
            result = sb.toString();
            // Cuts the final '&'. For an empty map, lastIndexOf returns -1 and substring throws.
            result = result.substring(0, result.lastIndexOf("&"));

        } else if (dataFormat == TYPE_JSON) {
            final JSONObject jsonObject = new JSONObject(data);
            result = jsonObject.toString();
        }
        return result;
    }

    public String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes 255 and then "ff". A
            // single digit gets a leading zero, so 10 gives "0a".
            final String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 加密字符串，调用者无须考虑CryptUtil的实现细节
     */
    public String encrypt(final String in) {
        // Null or empty input returns "" without calling CryptUtil; an exception from CryptUtil
        // also leaves "".
        if (TextUtils.isEmpty(in)) {
            return "";
        }
        String result = "";
        try {
            result = new CryptUtil().ifc_encrypt(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
