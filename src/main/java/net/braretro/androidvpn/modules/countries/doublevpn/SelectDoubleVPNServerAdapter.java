/*
 * RecyclerView adapter for server rows. Each row shows a flag, "country, city", alternating
 * backgrounds and an optional star. Flags are resolved on the background queue and set through a
 * main-thread Handler. The inner Filter narrows the shown list with a case-insensitive substring
 * match on country or city, and keeps the full list for reset. Clicks report the model at the
 * holder's current position.
 */
package net.braretro.androidvpn.modules.countries.doublevpn;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.services.BackgroundQueue;
import net.braretro.androidvpn.utils.AndroidUtils;

public class SelectDoubleVPNServerAdapter extends RecyclerView.Adapter<DoubleVPNViewHolder> {


    // MARK: - Callbacks
    public interface OnClickListener {
        void onClick(ServerModel item);
        void onFavoriteClick(ServerModel item);
    }


    // MARK: - Members
    private final Handler mainQueue = new Handler();
    private final BackgroundQueue backgroundQueue = BackgroundQueue.getInstance();
    private final OnClickListener onClickListener;
    /**
     * Created lazily by getFilter.
     */
    private Filter filter;
    private List<ServerModel> items;
    private boolean showStar;


    // MARK: - Init
    public SelectDoubleVPNServerAdapter(List<ServerModel> items, OnClickListener onClickListener,
                                        boolean showStar) {
        this.items = items;
        this.onClickListener = onClickListener;
        this.showStar = showStar;
    }


    // MARK: - Overrides
    @Override
    public DoubleVPNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DoubleVPNViewHolder holder = new DoubleVPNViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_double_vpn, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // NO_POSITION means the holder is no longer bound to a position, so the click is
                // ignored. Otherwise the position indexes the current, possibly filtered, list.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onClickListener.onClick(items.get(pos));
                }
            }
        });

        holder.starButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ServerModel server = items.get(pos);
                    // Flips the flag on the shared model in place, recolours the star, and only
                    // then tells the listener.
                    server.setFavourite(!server.isFavourite());
                    holder.setFavourite(server.isFavourite());
                    onClickListener.onFavoriteClick(server);
                }
            }
        });

        // INVISIBLE keeps the star's space, so rows line up whether or not stars are shown.
        holder.starButton.setVisibility(showStar ? View.VISIBLE : View.INVISIBLE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final DoubleVPNViewHolder serverHolder, int position) {
        final ServerModel server = items.get(position);

        backgroundQueue.execute(new Runnable() {

            @Override
            public void run() {
                // For example, ISO code "DE" becomes the drawable name "ic_flag_de".
                String drawableName = "ic_flag_" + server.getIsoCode().toLowerCase();
                final Drawable drawable = AndroidUtils.getVectorDrawableForName(drawableName);
                mainQueue.post(new Runnable() {

                    @Override
                    public void run() {
                        serverHolder.flagImage.setImageDrawable(drawable);
                    }
                });
            }
        });

        serverHolder.setFavourite(server.isFavourite());
        serverHolder.serverName.setText(server.getCountry() + ", " + server.getCity());
        // Stripes follow positions in the current list, so filtering restripes the rows: position
        // 0 has no background and position 1 is silver.
        if (position % 2 == 0) {
            serverHolder.itemView.setBackground(null);
        } else {
            serverHolder.itemView.setBackgroundResource(R.color.silverBackground);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    // MARK: - Methods
    public Filter getFilter() {
        if (filter == null) {
            // The Filter captures items when it is built, so the first call must come before any
            // filtering, which is the case when a search creates it.
            filter = new Filter();
        }
        return filter;
    }


    /**
     * <p><b>This class for work with adapter and filter items</b></p>
     */
    public class Filter {

        // MARK: - Members
        private List<ServerModel> allItems = items;


        // MARK: - Init
        Filter() {}


        // MARK: - Methods
        /**
         * <p><b>This method for filter item and update view</b></p>
         * @param constraint          search text matched against country and city
         */
        public void filter(String constraint){
            // Matches against allItems, so narrowing a query never searches an already-filtered
            // list.
            List<ServerModel> filteredList = new ArrayList<>();
            if (constraint.length() > 0){
                for(ServerModel server : allItems) {
                    // The query "ber" keeps "Germany, Berlin" through the city, even though the
                    // country does not match.
                    if (server.getCountry().toLowerCase().contains(constraint.toLowerCase()) ||
                            server.getCity().toLowerCase().contains(constraint.toLowerCase())){
                        filteredList.add(server);
                    }
                }
            }

            // An empty query skips the loop and restores the full list.
            if (constraint.length() == 0) {
                reset();
            } else {
                // Only the shown list is replaced, and allItems stays as it is for reset.
                items = filteredList;
                notifyDataSetChanged();
            }
        }

        /**
         * <p><b>This method for reset filter and update view</b></p>
         */
        public void reset() {
            items = allItems;
            notifyDataSetChanged();
        }
    }
}
