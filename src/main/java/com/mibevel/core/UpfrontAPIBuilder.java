/*
 * Builds GET request URLs for the backend API. prepareAPICall joins the configured endpoint, a
 * fixed set of version and client query parameters, the action name, the URL-encoded bundle
 * entries, and the current user's token when one is signed in. Each APIFor method only binds one
 * action name to that call, passing the caller's bundle through or null. buildHashMap gives
 * callers a smaller base parameter map instead of a URL. The signed-in state comes from the
 * UpfrontAppController singleton, so the same call yields a URL with or without a token depending
 * on login.
 */
package com.mibevel.core;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.mibevel.Constants;

public class UpfrontAPIBuilder {

    /**
     * Keys and p_sAction are appended without encoding, so they must already be URL-safe. Only
     * values are encoded. Every value in the bundle must be non-null because toString is called on
     * it. Example: key "q" with value "a b" becomes "&q=a+b".
     */
    public static String prepareAPICall(String p_sAction, Bundle p_aParams) {

        // Built by string concatenation, so each pair starts with "&" and joins onto the fixed
        // "a=" parameter below. Bundle keySet order is not defined, so pair order can vary between
        // calls.
        String strParams = "";
        if(p_aParams!=null)
        {
            for (String key : p_aParams.keySet())
            {
                Object value = p_aParams.get(key);
                try {
                    strParams += "&" + key + "=" + URLEncoder.encode(value.toString(),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // A signed-out user gets no token parameter. The token is appended without URL encoding.
        if(UpfrontAppController.getInstance().currentUser!=null) {
            strParams+="&token=" + UpfrontAppController.getInstance().currentUser.token;
        }

        return Constants.API_ENDPOINT + "?apv=50.06&apiversion=1&clientversion=1&android=1&wlId=3049544d&a=" + p_sAction + strParams;
    }

    /**
     * Returns a new mutable map on each call so callers can add their own keys. It carries
     * apiversion, clientversion and wlId, plus the token only when signed in, and lacks the apv,
     * android and a entries that prepareAPICall adds.
     */
    public static Map<String, Object> buildHashMap() {
        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("apiversion", "1");
        urlParams.put("clientversion", "1");
        urlParams.put("wlId", "");
        if(UpfrontAppController.getInstance().currentUser!=null) {
            urlParams.put("token", UpfrontAppController.getInstance().currentUser.token);
        }
        return urlParams;
    }

    public static String APIForLoadConfig() {
        // A null bundle skips the parameter loop, so the URL holds only the fixed parameters, the
        // action and any token.
        return prepareAPICall("loadConfig", null);
    }

    public static String APIForLogin(Bundle p_aParams) {
        // Login and register go through the same builder, so a token is still appended if
        // currentUser is set when they are called.
        return prepareAPICall("login", p_aParams);
    }

    public static String APIForUpdateDeviceToken(Bundle p_aParams) {
        return prepareAPICall("updateDeviceToken", p_aParams);
    }

    public static String APIForRegister(Bundle p_aParams) {
        return prepareAPICall("register", p_aParams);
    }

    public static String APIForForgot(Bundle p_aParams) {
        return prepareAPICall("forgot", p_aParams);
    }

    public static String APIForDashboard() {
        return prepareAPICall("dashboard", null);
    }

    public static String APIForGrid(Bundle p_aParams) {
        return prepareAPICall("getGrid", p_aParams);
    }

    public static String APIForAnswerPoll(Bundle p_aParams) {
        return prepareAPICall("answerPoll", p_aParams);
    }

    public static String APIForTerms() { return prepareAPICall("getTerms", null); }

    public static String APIForForums(Bundle p_aParams) {
        return prepareAPICall("getForums", p_aParams);
    }

    public static String APIForForumTopics(Bundle p_aParams) {
        return prepareAPICall("getForumTopics", p_aParams);
    }

    public static String APIForForumResponses(Bundle p_aParams) {
        return prepareAPICall("getForumResponses", p_aParams);
    }

    public static String APIForRemoveForumResponse(Bundle p_aParams) {
        return prepareAPICall("removeForumResponse", p_aParams);
    }

    public static String APIForFlagForumResponse(Bundle p_aParams) {
        return prepareAPICall("flagForumResponse", p_aParams);
    }

    public static String APIForRemoveForumTopic(Bundle p_aParams) {
        return prepareAPICall("removeForumTopic", p_aParams);
    }

    public static String APIForGetComments(Bundle p_aParams) {
        return prepareAPICall("getComments", p_aParams);
    }

    public static String APIForLove(Bundle p_aParams) {
        return prepareAPICall("love", p_aParams);
    }

    public static String APIForComment(Bundle p_aParams) {
        return prepareAPICall("comment", p_aParams);
    }

    public static String APIForRemoveComment(Bundle p_aParams) {
        return prepareAPICall("removeComment", p_aParams);
    }

    public static String APIForFlagComment(Bundle p_aParams) {
        return prepareAPICall("flagComment", p_aParams);
    }

    public static String APIForPostForumTopic(Bundle p_aParams) {
        return prepareAPICall("postForumTopic", p_aParams);
    }

    public static String APIForPostForumResponse(Bundle p_aParams) {
        return prepareAPICall("postForumResponse", p_aParams);
    }

    public static String APIForPostUserInfo(Bundle p_aParams) {
        return prepareAPICall("postUserInfo", p_aParams);
    }

    public static String APIForGetUser(Bundle p_aParams) {
        return prepareAPICall("getUser", p_aParams);
    }

    public static String APIForGetUserById(Bundle p_aParams) {
        return prepareAPICall("getUserById", p_aParams);
    }

    public static String APIForSetNotifications(Bundle p_aParams) {
        return prepareAPICall("setNotifications", p_aParams);
    }

    public static String APIForGetPackages(Bundle p_aParams) {
        return prepareAPICall("getPackages", p_aParams);
    }

    public static String APIForPostAvatar() {
        // No bundle is passed, so this URL names only the action and carries the token of the
        // signed-in user.
        return prepareAPICall("postAvatar", null);
    }

    public static String APIForCancelMembership(Bundle p_aParams) {
        return prepareAPICall("cancelMembership", p_aParams);
    }

    public static String APIForSaveIAB(Bundle p_aParams) {
        // Like the other builders, values in p_aParams are encoded but keys must already be
        // URL-safe.
        return prepareAPICall("saveIAB", p_aParams);
    }
}
