package com.garrolia.deyanshop.utils.java;

import com.garrolia.deyanshop.utils.HttpUtils;

import java.security.SecureRandom;
import java.util.Random;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends SMS through the gateway at BASE_URL/sms/send: a form POST of phone, code and content.
 * The codes are made here and checked on the phone, so the gateway only delivers them. The result
 * goes to the caller's Callback on an OkHttp thread.
 */
public class JAVASMSUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Random random = new SecureRandom();

    /**
     * A random code of length digits, e.g. getCode(6) gives "042917".
     */
    public static String getCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    public static void sendReg(String phone, String code, Callback callback) {
        send(phone, code, "您的登录验证码是" + code + "，请勿泄露给他人。", callback);
    }

    public static void sendBind(String phone, String code, Callback callback) {
        send(phone, code, "您正在绑定手机号，验证码是" + code + "，请勿泄露给他人。", callback);
    }

    public static void sendPasswd(String phone, String code, Callback callback) {
        send(phone, code, "您正在找回密码，验证码是" + code + "，请勿泄露给他人。", callback);
    }

    /**
     * A notice with no code: characters is the text, sent in the name of portalname with the
     * contact teachername and principalPhone.
     */
    public static void sendCheck(String phone, String portalname, String characters, String teachername, String principalPhone, Callback callback) {
        send(phone, "", "【" + portalname + "】" + characters + "，联系人：" + teachername + "，电话：" + principalPhone, callback);
    }

    private static void send(String phone, String code, String content, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("code", code)
                .add("content", content)
                .build();
        Request request = new Request.Builder()
                .url(HttpUtils.INSTANCE.getBASE_URL() + "/sms/send")
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
