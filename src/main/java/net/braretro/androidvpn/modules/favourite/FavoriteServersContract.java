/*
 * Defines the two halves of the favourites screen. The View is what the activity implements to
 * show the list, stars, dialogs and results. The Presenter loads favourites, stores the selected
 * server and handles favourite changes. Results of the presenter's background work reach the View
 * through runOnUiThread, and the View's finish overloads end the screen with either one server or
 * an entry and exit pair.
 */
package net.braretro.androidvpn.modules.favourite;

import java.util.List;

import net.braretro.androidvpn.data.models.ServerModel;

public interface FavoriteServersContract {
    interface View {
        void showActionServerLayout();

        void hideActionServerLayout();

        void updateServers(List<ServerModel> servers, boolean isDoubleVPN);

        void showEmptyListText();

        void hideEmptyListText();

        void showActiveStarImage();

        void showInActiveStarImage();

        /**
         * Satisfied by Activity.runOnUiThread; the presenter's background tasks post their view
         * updates through it.
         */
        void runOnUiThread(Runnable runnable);

        void showDoubleVPNActiveDialog(ServerModel inServer, ServerModel outServer);

        void showSingleVPNActiveDialog(ServerModel server);

        void finish(ServerModel server, boolean isAutoStart);

        void finish(ServerModel inServer, ServerModel outServer, boolean isAutoStart);

        void showLocationServer(String city);

        void updateFavoriteServer(ServerModel server, String doubleFavourite);
    }

    interface Presenter {
        void bindView(View view);

        void onUpdateServerList();

        void unbindView();

        void setDoubleVPN(boolean isDoubleVPN);

        void onUpdateSingleFavorite(int id, boolean isFavourite);

        void onUpdateDoubleFavorite(ServerModel server);

        void onUpdateDoubleFavorite();

        void setInServer(ServerModel inServer);

        void onFabAction();

        void onSelectedSingleServer(ServerModel inServer);
    }
}
