/*
 * Shows the saved favourite servers in a searchable list and returns the chosen server, or an
 * entry and exit pair in double VPN mode, to the caller through the activity result. The activity
 * is the View half of FavoriteServersContract. onCreate binds it to the presenter, reads the
 * IS_DOUBLE_VPN extra and passes it on, then asks the presenter to load the list, which comes back
 * through updateServers or showEmptyListText. Taps on rows, the floating button and the star go to
 * the presenter. The presenter answers with dialogs, star images, the sliding action layout or one
 * of the finish overloads that set RESULT_OK.
 */
package net.braretro.androidvpn.modules.favourite;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.core.view.AlertDialog;
import net.braretro.androidvpn.core.view.FabButton;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.di.FavoriteServersModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.countries.doublevpn.SelectDoubleVPNServerAdapter;
import net.braretro.androidvpn.utils.AndroidUtils;
import net.braretro.androidvpn.utils.BitmapUtils;

public class FavoriteServersActivity extends BaseActivity
        implements FavoriteServersContract.View {

    /**
     * Intent extra key read in prepareUI and written by FavouriteServersAssemby; the finish
     * overloads put the same string into the result.
     */
    public static String IS_DOUBLE_VPN = "IS_DOUBLE_VPN";

    /**
     * Copied from the launching intent in prepareUI; it decides whether the star is shown and
     * which kind of favourite update a star tap on a row sends.
     */
    private boolean isDoubleVPN;

    /**
     * Set through setPresenter, and it must be non-null by the time onCreate reaches bindView.
     */
    private FavoriteServersContract.Presenter presenter;

    /**
     * Null until the presenter delivers a non-empty list, and replaced on each updateServers call,
     * so search filtering and showActionServerLayout always work on the latest list.
     */
    private SelectDoubleVPNServerAdapter adapter;

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private ImageView favoriteButton;
    private RelativeLayout actionServerLayout;

    /**
     * Row callbacks from the adapter. A row tap stores the server as the presenter's in server and
     * runs the floating-button action at once, so a single tap either finishes the screen or asks
     * whether to reconnect.
     */
    private final SelectDoubleVPNServerAdapter.OnClickListener onClickItem = new SelectDoubleVPNServerAdapter.OnClickListener() {
        @Override
        public void onClick(ServerModel server) {
            presenter.setInServer(server);
            presenter.onFabAction();
        }

        @Override
        public void onFavoriteClick(ServerModel server) {
            // In double mode the whole model is passed so the presenter can read its paired
            // server; otherwise only the id and the isFavourite value read at click time are
            // passed.
            if (isDoubleVPN) {
                presenter.onUpdateDoubleFavorite(server);
            } else {
                presenter.onUpdateSingleFavorite(server.getId(), server.isFavourite());
            }
        }
    };

    private TextView choosedLocationTextView;

    /**
     * Both padding animators are built once in prepareUI and reused. The single ObjectAnimator
     * below is reconfigured for both the slide-in and the slide-out, so show and hide drive the
     * same animator instead of two separate ones.
     */
    private ValueAnimator addPaddingValueAnimator;
    private ValueAnimator removePaddingValueAnimator;
    private ObjectAnimator animator = new ObjectAnimator();

    /**
     * Two tinted copies of one star icon, swapped by showActiveStarImage and
     * showInActiveStarImage.
     */
    private Bitmap inActiveFavoriteBitmap;
    private Bitmap activeFavoriteBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_server);
        // The order matters. bindView comes first so callbacks have a view. prepareUI runs before
        // onUpdateServerList so the presenter knows the mode before its background load reads it,
        // and so the RecyclerView exists when the result arrives.
        presenter.bindView(this);
        prepareUI();
        presenter.onUpdateServerList();
    }

    @Override
    protected void initDI() {
        FavoriteServersModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        presenter.unbindView();
    }

    public void prepareUI() {

        // getExtras returns null when the intent has no extras; intents built by
        // FavouriteServersAssemby.assemble always carry this key.
        isDoubleVPN = getIntent().getExtras().getBoolean(IS_DOUBLE_VPN, false);
        presenter.setDoubleVPN(isDoubleVPN);

        // With one value the animator runs up to that value, here 100 dp of bottom padding over
        // 400 ms. It is the reverse of removePaddingValueAnimator below.
        addPaddingValueAnimator = ValueAnimator.ofInt(AndroidUtils.dpToPx(100));
        addPaddingValueAnimator.setDuration(400);

        removePaddingValueAnimator = ValueAnimator.ofInt(AndroidUtils.dpToPx(100), 0);
        removePaddingValueAnimator.setDuration(400);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(AndroidUtils.getString(R.string.favourites_server_title));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyTextView = findViewById(R.id.emptyTextView);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        actionServerLayout = findViewById(R.id.actions_server_layout);
        // Hide the action layout below the screen once its height is known
        actionServerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        actionServerLayout.setTranslationY(actionServerLayout.getHeight());
                        // Removing the listener means the off-screen offset is applied only after
                        // the first layout; otherwise every later layout pass would push a shown
                        // action layout back off screen.
                        actionServerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        choosedLocationTextView = findViewById(R.id.selected_location);
        FabButton fabButton = findViewById(R.id.fab_button);
        fabButton.setOnClickListener(onClickListener);

        favoriteButton = findViewById(R.id.star_view);

        Drawable drawable = AndroidUtils.getVectorDrawable(R.drawable.ic_star_black_24dp);

        // The same vector drawable is rendered twice with both gradient ends set to one colour:
        // silver for not favourite and light green for favourite.
        inActiveFavoriteBitmap = BitmapUtils.drawableToBitmap(drawable);
        inActiveFavoriteBitmap = BitmapUtils.addGradientToBitmap(inActiveFavoriteBitmap, AndroidUtils.getColor(R.color.silver), AndroidUtils.getColor(R.color.silver));

        activeFavoriteBitmap = BitmapUtils.drawableToBitmap(drawable);
        activeFavoriteBitmap = BitmapUtils.addGradientToBitmap(activeFavoriteBitmap, AndroidUtils.getColor(R.color.light_green), AndroidUtils.getColor(R.color.light_green));

        // The star applies only to entry and exit pairs, so single mode hides it.
        if (isDoubleVPN) {
            favoriteButton.setImageBitmap(inActiveFavoriteBitmap);
            favoriteButton.setOnClickListener(onClickListener);
        } else {
            invisibleStarImage();
        }
    }

    /**
     * Besides hiding the star, this drops the START_OF rule on the info block so the block is no
     * longer laid out against the hidden star.
     */
    public void invisibleStarImage() {
        favoriteButton.setVisibility(View.GONE);
        LinearLayout layout = findViewById(R.id.info);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.START_OF);
    }

    /**
     * Dispatches by view id. prepareUI registers the floating button in both modes and the star
     * only in double mode. The star toggles the pair of the server last stored in the presenter.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_button:
                    deselectAndFinish();
                    break;
                case R.id.fab_button:
                    presenter.onFabAction();
                    break;
                case R.id.star_view:
                    presenter.onUpdateDoubleFavorite();
                    break;
            }
        }
    };

    private void deselectAndFinish() {
        // Sets no result data, so the caller receives a plain cancel.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void showActionServerLayout() {

        // Listeners are cleared first because the animator is reused; without this, each show
        // would stack another padding listener and possibly another scroll listener.
        addPaddingValueAnimator.removeAllUpdateListeners();
        addPaddingValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                recyclerView.setPadding(0, 0, 0, value);
            }
        });

        // When the last row is on screen, the list is also scrolled by the animated value on each
        // frame, so that row moves up with the growing padding instead of ending under the action
        // layout. This needs adapter to be set, which is true once a list has loaded.
        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            addPaddingValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (int) animator.getAnimatedValue();
                    recyclerView.scrollBy(0, value);
                }
            });
        }

        addPaddingValueAnimator.start();


        animator.setDuration(400);
        animator.setTarget(actionServerLayout);
        animator.setProperty(View.TRANSLATION_Y);
        // A single value makes the animator start from the layout's current translation, its full
        // height after the first layout, and end at 0, sliding it into view.
        animator.setFloatValues(0f);
        animator.start();
    }

    @Override
    public void hideActionServerLayout() {
        removePaddingValueAnimator.removeAllUpdateListeners();
        removePaddingValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                recyclerView.setPadding(0, 0, 0, value);
            }
        });
        removePaddingValueAnimator.start();

        animator.setDuration(400);
        animator.setTarget(actionServerLayout);
        animator.setProperty(View.TRANSLATION_Y);
        // Slides the layout back down by its own height, the same off-screen position set after
        // the first layout.
        animator.setFloatValues(actionServerLayout.getHeight());
        animator.start();
    }

    @Override
    public void updateServers(List<ServerModel> servers, boolean isDoubleVPN) {
        // A new adapter is created for each load, so any search filter typed earlier is not
        // carried over to the new list.
        adapter = new SelectDoubleVPNServerAdapter(servers, onClickItem, true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showEmptyListText() {
        emptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyListText() {
        emptyTextView.setVisibility(View.GONE);
    }

    @Override
    public void showActiveStarImage() {
        favoriteButton.setImageBitmap(activeFavoriteBitmap);
    }

    @Override
    public void showInActiveStarImage() {
        favoriteButton.setImageBitmap(inActiveFavoriteBitmap);
    }

    @Override
    public void showDoubleVPNActiveDialog(final ServerModel inServer, final ServerModel outServer) {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.vpn_is_connected_reconnect);
        // Cancel has no listener and only closes the dialog. OK returns the pair with auto start
        // set to true, while the presenter's direct path passes false when no VPN is active.
        new AlertDialog(this)
                .configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(inServer, outServer, true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showSingleVPNActiveDialog(final ServerModel server) {
        String title = AndroidUtils.getString(R.string.attention_title);
        String message = AndroidUtils.getString(R.string.vpn_is_connected_reconnect);
        new AlertDialog(this)
                .configureBuilder(title, message, false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flow as the double version, returning only the single server.
                        finish(server, true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void updateFavoriteServer(ServerModel server, String doubleFavourite) {
    }

    @Override
    public void finish(ServerModel inServer, ServerModel outServer, boolean isAutoStart) {
        // Result contract for the caller: IS_DOUBLE_VPN set to true tells it to read IN_SERVER and
        // OUT_SERVER. The single overload sets the flag to false and uses SERVER instead.
        Intent intent = new Intent();
        intent.putExtra("IS_AUTO_START", isAutoStart);
        intent.putExtra("IS_DOUBLE_VPN", true);
        intent.putExtra("IN_SERVER", inServer);
        intent.putExtra("OUT_SERVER", outServer);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish(ServerModel server, boolean isAutoStart) {
        Intent intent = new Intent();
        intent.putExtra("IS_AUTO_START", isAutoStart);
        intent.putExtra("IS_DOUBLE_VPN", false);
        intent.putExtra("SERVER", server);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showLocationServer(String city) {
        choosedLocationTextView.setText(city);
    }

    /**
     * Injection entry point for the presenter; it must run before onCreate reaches bindView.
     */
    public void setPresenter(FavoriteServersContract.Presenter presenter) {
        this.presenter = presenter;
    }

    // SEARCH ACTION VIEW responses
     	@Override
     	public boolean onCreateOptionsMenu(Menu menu) {
     		// The search field opens expanded with focus cleared, so the list shows in full
     		// without raising the keyboard. Expansion happens before the expand listener below is
     		// attached, so that listener's false return does not block it.
     		getMenuInflater().inflate(R.menu.search_menu, menu);

     		MenuItem item = menu.findItem(R.id.action_search);
     		SearchView searchView = (SearchView)item.getActionView();
     		EditText searchSrcTextView = searchView.findViewById(R.id.search_src_text);
     		searchSrcTextView.setTextColor(getResources().getColor(R.color.white));
     		searchSrcTextView.setHintTextColor(getResources().getColor(R.color.white));
    		searchView.setQueryHint(getString(R.string.select_server_search_title));
    			item.expandActionView();
    			searchView.clearFocus();
    			searchSrcTextView.setBackgroundResource(R.drawable.background_search_view);

     		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
     			@Override
     			public boolean onQueryTextSubmit(String query) {
     				return false;
     			}

     			@Override
     			public boolean onQueryTextChange(String query) {
     			     // The adapter is only created once a non-empty list has been loaded
     			     if (adapter != null) {
     			         // Each keystroke filters the rows through the adapter's filter.
     			         adapter.getFilter().filter(query);
     			     }
     				return true;
     			}
     		});

    		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
    			@Override
    			public boolean onClose () {
    			     if (adapter != null) {
    			         // Closing the search brings back the full list.
    			         adapter.getFilter().reset();
    			     }

    			     return true;
    			}
    		});

    		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
     			@Override
     			public boolean onMenuItemActionExpand(MenuItem item) {
     				return false;
     			}

     			@Override
     			public boolean onMenuItemActionCollapse(MenuItem item) {
    				// Collapsing the search view leaves the screen through onBackPressed;
    				// returning false keeps the item itself from collapsing.
    				onBackPressed();
     				return false;
     			}
     		});

     		return true;
     	}

           @Override
           public boolean onOptionsItemSelected(MenuItem item) {
           int idItem = item.getItemId();
           // The up arrow, enabled in prepareUI, is handled the same way as back.
           if (idItem == android.R.id.home) {
              onBackPressed();
              return true;
             }
           return super.onOptionsItemSelected(item);
           }
}
