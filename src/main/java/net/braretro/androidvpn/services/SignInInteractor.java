/*
 * Signs a user in through three steps run in order: fetch a public token, log in with the email,
 * the password and that token, then download servers and subscriptions through the inherited
 * helpers. Each JSON reply must carry a boolean "result". A false result ends with failed(), a
 * parse error with occurredError(), and a null reply with connectionError(). Only when every step
 * succeeds does successed() receive the user id, the session token, the username, the given
 * password and the email the server returned.
 */
package net.braretro.androidvpn.services;

import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInInteractor extends SignInInteractorWrapper
{

    public SignInInteractor(ServersRepository serversRepository, SubscriptionsRepository subscriptionsRepository, RemoteAPI remoteAPI, UserRepository userRepository)
    {
        super(serversRepository, subscriptionsRepository, remoteAPI, userRepository);
    }

    @Override
    public void authAndDownloadData(String email, final String password, final Callback callback)
    {
        // ---  Fetching Public Token -------------------------------------------------------------------------------------------------------
        final byte[] tokenBytes = remoteAPI.fetchToken();
        // A null reply is treated as no connection, and nothing further is attempted.
        if (tokenBytes == null)
            callback.connectionError();
        else
        {
            String resultType;
            final String tokenStr;
            try
            {
                JSONObject obj = new JSONObject(new String(tokenBytes));
                // A missing or non-boolean "result" throws JSONException and ends in
                // occurredError(). The boolean is turned into "true" or "false" text for the check
                // below.
                resultType = obj.getBoolean("result") + "";

                if (resultType.equalsIgnoreCase("false"))
                {
                    callback.failed();
                    return;
                }
                else
                    tokenStr = obj.getString("key");

            } catch (JSONException er)
            {
                callback.occurredError();
                return;
            }

            // ---  Login User  -----------------------------------------------------------------------------------------------------------
            byte[] authBytes = remoteAPI.auth(email, password, tokenStr);
            // The login call uses the key from the token step, and a null reply again means
            // connectionError().
            if (authBytes == null)
                callback.connectionError();
            else
            {
                String loginResultType;
                String token;
                int loginUserId;
                String loginUsername = "";
                String loginEmail;


                try
                {
                    JSONObject obj = new JSONObject(new String(authBytes));
                    loginResultType = obj.getBoolean("result") + "";
                    if (loginResultType.equalsIgnoreCase("false"))
                    {
                        callback.failed();
                        return;
                    }
                    else
                    {
                        // The id, username and email under "user" and the top-level token are all
                        // required; if any one is missing, the flow ends in occurredError().
                        loginUserId = obj.getJSONObject("user").getInt("id");
                        loginUsername = obj.getJSONObject("user").getString("username");
                        loginEmail = obj.getJSONObject("user").getString("email");
                        token = obj.getString("token");
                        // The email handed to successed() is the one in the server's reply, not
                        // the one typed.
                        email = loginEmail;
                    }
                } catch (JSONException er)
                {
                    callback.occurredError();
                    return;
                }


                // && stops at the first failure, so subscriptions are fetched only after the
                // servers are stored. A failing fetch may already have called connectionError(),
                // and occurredError() is then called after it.
                if (fetchServers(loginUserId, token, callback) && fetchSubscriptions(loginUserId, token, callback))
                    callback.successed(loginUserId, token, loginUsername, password, email);
                else
                    callback.occurredError();
            }
        }
    }
}
