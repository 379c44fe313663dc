/*
 * Fetches reply messages for the logged-in user and appends them through VpnUtils.appendReplies,
 * at most once per ten-minute interval. The interval counts from the last successful fetch, so a
 * failed request does not delay the next attempt.
 */
package net.meldemex.app.vpn.task;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.io.HttpsClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyThread extends Thread {
    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes.
     */
    private static long REPLY_INTERVAL_MS = 1000 * 60 * 10;
    private static long lastReplyTime;

    @Override
    public synchronized void start() {
        // When the interval has not passed, the thread is never started and run does not execute;
        // start is synchronized on this instance only.
        if (System.currentTimeMillis() - lastReplyTime < REPLY_INTERVAL_MS)
            return;

        super.start();
    }

    @Override
    public void run() {
        UserInfo userInfo = AppSession.userInfo;
        // Without session user info there are no credentials to send, and lastReplyTime stays
        // unchanged.
        if (userInfo == null)
            return;
        try {
            JSONObject params = new JSONObject();
            params.put("name", userInfo.loginName);
            params.put("password", userInfo.loginPassword);
            String url = ApiEndpoints.getUrl(ApiEndpoints.Endpoint.USER_REPLY);
            HttpsClient httpsClient = HttpsClient.getInstance();
            JSONObject result = new JSONObject(httpsClient.postJson(url, params));
            JSONArray repliesArray = result.optJSONArray("replies");
            VpnUtils.appendReplies(repliesArray);
            // Set only after the replies are appended, so any exception above leaves the timer
            // alone.
            lastReplyTime = System.currentTimeMillis();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
