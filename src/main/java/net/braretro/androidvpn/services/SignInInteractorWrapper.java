/*
 * Downloads the signed-in user's server list and subscriptions from the remote API, parses the
 * JSON replies and stores the results in local repositories, for subclasses that carry out the
 * sign-in in authAndDownloadData. fetchServers builds server models and may drop servers that fail
 * a reachability probe. It then attaches the double-VPN out-server lists, marks servers that share
 * a city, carries over stored favourites and sorts the list before replacing the stored one.
 * fetchSubscriptions replaces the stored subscriptions. Each returns true only when its data was
 * stored, and connection failures are reported through Callback.
 */
package net.braretro.androidvpn.services;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.data.models.SubscriptionModel;
import net.braretro.androidvpn.data.network.api.RemoteAPI;
import net.braretro.androidvpn.data.repository.servers.ServersRepository;
import net.braretro.androidvpn.data.repository.subscriptions.SubscriptionsRepository;
import net.braretro.androidvpn.data.repository.user.UserRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SignInInteractorWrapper
{
    private final ServersRepository serversRepository;
    private final SubscriptionsRepository subscriptionsRepository;
    /**
     * Package-private so that the subclass can make its own token and login calls.
     */
    final RemoteAPI remoteAPI;
    private final UserRepository userRepository;

    SignInInteractorWrapper(ServersRepository serversRepository, SubscriptionsRepository subscriptionsRepository, RemoteAPI remoteAPI, UserRepository userRepository)
    {
        this.serversRepository = serversRepository;
        this.subscriptionsRepository = subscriptionsRepository;
        this.remoteAPI = remoteAPI;
        this.userRepository = userRepository;
    }

    /**
     * Returns true only after the double-map reply has result true and the list is stored. A null
     * server or map reply calls connectionError(). A false result returns false with no callback.
     * Any exception, including a missing JSON field, is logged to Crashlytics and returns false.
     */
    boolean fetchServers(final int userId, final String token, final Callback callback)
    {
        final byte[] jsonBytes = remoteAPI.getServers(userId, token);
        if (jsonBytes != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(new String(jsonBytes));
                boolean ans = jsonObj.getBoolean("result");
                if (ans)
                {
                    JSONArray data = jsonObj.getJSONArray("data");

                    final ArrayList<ServerModel> servers = new ArrayList<>(data.length());
                    int ServerId = 0;
                    String ServerName = "";
                    String CountryNameEn = "";
                    String CountryNameRu = "";
                    String IsoCode = "";
                    String CityNameEn = "";
                    String CityNameRu = "";
                    String Ip = "";
                    boolean IsFreeServer = false;
                    // Every entry must have id, name, ip, isFree and the five fields under
                    // geo.def, or the whole call fails. isFree is read as text, so only "true" in
                    // any letter case marks a free server.
                    for (int i = 0; i < data.length(); i++)
                    {
                        ServerId = data.getJSONObject(i).getInt("id");
                        ServerName = data.getJSONObject(i).getString("name");
                        CountryNameEn = data.getJSONObject(i).getJSONObject("geo").getJSONObject("def").getString("countryNameEn");
                        CountryNameRu = data.getJSONObject(i).getJSONObject("geo").getJSONObject("def").getString("countryNameRu");
                        IsoCode = data.getJSONObject(i).getJSONObject("geo").getJSONObject("def").getString("countryIso");
                        CityNameEn = data.getJSONObject(i).getJSONObject("geo").getJSONObject("def").getString("cityNameEn");
                        CityNameRu = data.getJSONObject(i).getJSONObject("geo").getJSONObject("def").getString("cityNameRu");
                        Ip = data.getJSONObject(i).getString("ip");
                        IsFreeServer = Boolean.parseBoolean(data.getJSONObject(i).getString("isFree"));

                        ServerModel srv = new ServerModel();
                        srv.setId(ServerId);
                        srv.setName(ServerName);
                        srv.setCountryNameEn(CountryNameEn);
                        srv.setCountryNameRu(CountryNameRu);
                        srv.setIsoCode(IsoCode);
                        srv.setCityNameEn(CityNameEn);
                        srv.setCityNameRu(CityNameRu);
                        srv.setIp(Ip);
                        srv.isFreeServer = IsFreeServer;
                        // Defaults that later steps may overwrite: not a favourite, no double
                        // favourite, no out servers, alone in its city.
                        srv.setFavourite(false);
                        srv.setDoubleFavourite("");
                        srv.setOutServers("");
                        srv.isSingleInCity = true;
                        servers.add(srv);
                    }

                    // Optional reachability filter. remove(i--) steps the index back so the
                    // element that slid into slot i is checked next; removing slot 2 of 5 moves
                    // old slot 3 to slot 2, which the next pass tests. Each probe can wait up to
                    // five seconds, one server at a time.
                    if (userRepository.isCheckServersAtApp())
                    {
                        for (int i = 0; i < servers.size(); i++)
                        {
                            if (!isOnline(servers.get(i).getIp()))
                                servers.remove(i--);
                        }
                    }

                    // -----------------------------------------------------------
                    // Get the double VPN map of out servers
                    final byte[] jsonDoubleMap = remoteAPI.getDoubleMapIn(userId, token);
                    // Fetched after filtering, so out lists are attached only to the servers that
                    // remain.
                    if (jsonDoubleMap != null)
                    {
                        JSONObject jsonObj_DoubleMap = new JSONObject(new String(jsonDoubleMap));
                        boolean ans_doubleMap = jsonObj_DoubleMap.getBoolean("result");
                        if (ans_doubleMap)
                        {
                            JSONObject doubleMapObj = jsonObj_DoubleMap.getJSONObject("map");
                            for (ServerModel curSrv : servers)
                            {
                                int server_id = curSrv.getId();
                                // The map is keyed by server id as text. Its array is joined with
                                // a trailing ";", so ["5","9"] becomes "5;9;". The elements must
                                // be strings, or the cast throws and the call returns false.
                                if (doubleMapObj.has(String.valueOf(server_id)))
                                {
                                    JSONArray arrayOut = doubleMapObj.getJSONArray(String.valueOf(server_id));
                                    String srvLst = "";
                                    for (int outIndex = 0; outIndex < arrayOut.length(); outIndex++)
                                        srvLst += (String) arrayOut.get(outIndex) + ";";

                                    curSrv.setOutServers(srvLst);
                                }
                            }

                            // Check isSingleInCity
                            for (int i_in = 0; i_in < servers.size(); i_in++)
                            {
                                // Any two different servers whose getCountry() plus getCity()
                                // strings are equal both get isSingleInCity false. Each pair is
                                // visited twice, which sets the same flags.
                                for (int i_out = 0; i_out < servers.size(); i_out++)
                                {
                                    if (i_in != i_out)
                                    {
                                        ServerModel curSrvIn = servers.get(i_in);
                                        ServerModel curSrvOut = servers.get(i_out);
                                        if ((curSrvIn.getCountry() + curSrvIn.getCity()).equals(curSrvOut.getCountry() + curSrvOut.getCity()))
                                        {
                                            curSrvIn.isSingleInCity = false;
                                            curSrvOut.isSingleInCity = false;
                                        }
                                    }
                                }
                            }

                            // Set DoubleFavorite
                            for (ServerModel storedDoubleFavorite : this.serversRepository.getLocalFavoriteServers(true))
                            {
                                // Values are matched by id against the locally stored favourite
                                // lists, so stored favourites survive the replace below. Stored
                                // entries whose id is no longer listed are ignored.
                                for (ServerModel server : servers)
                                {
                                    if (server.getId() == storedDoubleFavorite.getId())
                                        server.setDoubleFavourite(storedDoubleFavorite.getDoubleFavourite());
                                }

                            }

                            // Set Favorite
                            for (ServerModel storedFavorite : this.serversRepository.getLocalFavoriteServers(false))
                            {
                                for (ServerModel server : servers)
                                    if (server.getId() == storedFavorite.getId())
                                        server.setFavourite(storedFavorite.isFavourite());

                            }

                            // Sort by city, then by country
                            Collections.sort(servers, new Comparator<ServerModel>()
                            {
                                public int compare(ServerModel o1, ServerModel o2)
                                {
                                    return o1.getCity().compareTo(o2.getCity());
                                }
                            });

                            // Collections.sort is stable, so this second sort by country keeps the
                            // earlier city order within each country. The list ends up grouped by
                            // country, with cities ordered inside each group.
                            Collections.sort(servers, new Comparator<ServerModel>()
                            {
                                public int compare(ServerModel o1, ServerModel o2)
                                {
                                    return o1.getCountry().compareTo(o2.getCountry());
                                }
                            });

                            // Replace stored servers
                            this.serversRepository.replace(servers);
                        } else
                            return false;
                    } else
                    {
                        // A null double-map reply counts as no connection, and the servers are not
                        // stored.
                        callback.connectionError();
                        return false;
                    }
                    // -----------------------------------------------------------
                    return true;
                }
            } catch (Exception er)
            {
                Crashlytics.logException(er);
            }
        } else
            callback.connectionError();
        // Reached after a false top-level result, any caught exception, or a null server reply.
        return false;
    }

    /**
     * A server counts as reachable when a TCP connection to port 444 completes within five
     * seconds. Any IOException, such as an unresolved name, a refusal or a timeout, gives false.
     * The name lookup runs before the timed connect.
     */
    private Boolean isOnline(String addr)
    {
        int timeoutMS = 5000;
        int port = 444;

        try
        {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(InetAddress.getByName(addr), port), timeoutMS);
            sock.close();
            return true;
        } catch (IOException er)
        {
            return false;
        }
    }

    /**
     * Returns true once the subscriptions are stored, and an empty data array stores an empty
     * list. A false result returns false with no callback, a null reply calls connectionError(),
     * and a JSONException is logged and returns false.
     */
    boolean fetchSubscriptions(final int userId, final String token, final Callback callback)
    {
        final byte[] jsonByte = remoteAPI.getSubscriptions(userId, token);
        if (jsonByte != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(new String(jsonByte));
                final boolean ans = jsonObj.getBoolean("result");
                final ArrayList<SubscriptionModel> subs = new ArrayList<>();
                if (ans)
                {
                    JSONArray data = jsonObj.getJSONArray("data");

                    int id = 0;
                    int type = 0;
                    String typeName = "";
                    long timeCreated = 0;
                    long timeEnd = 0;

                    for (int i = 0; i < data.length(); i++)
                    {
                        id = data.getJSONObject(i).getInt("id");
                        type = data.getJSONObject(i).getInt("type");
                        typeName = data.getJSONObject(i).getString("typeName");
                        timeCreated = data.getJSONObject(i).getLong("timeCreated");
                        timeEnd = data.getJSONObject(i).getLong("timeEnd");

                        SubscriptionModel sub = new SubscriptionModel();
                        sub.id = id;
                        sub.type = type;
                        sub.typeName = typeName;
                        sub.timeCreated = timeCreated;
                        sub.timeEnd = timeEnd;
                        subs.add(sub);
                    }
                    this.subscriptionsRepository.replace(subs);
                    return true;
                }
            } catch (JSONException er)
            {
                Crashlytics.logException(er);
            }
        } else
            callback.connectionError();
        return false;
    }

    public abstract void authAndDownloadData(String mail, String pass, Callback callback);

    /**
     * Outcomes of authAndDownloadData: failed() for a false result, occurredError() for bad data,
     * connectionError() for no reply, and successed() with the session details.
     */
    public interface Callback
    {
        void failed();

        void occurredError();

        void connectionError();

        void successed(int uID, String token, String uName, String uPW, String uEmail);
    }

}
