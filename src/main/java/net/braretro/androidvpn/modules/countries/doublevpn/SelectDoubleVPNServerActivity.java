/*
 * Lists servers for the double-VPN picker. It reads the entry server id from the launch intent,
 * asks the presenter to load the list, and shows it in a RecyclerView with a search filter.
 * Tapping a row returns that server as the activity result and closes the screen. The presenter
 * must be set through setPresenter before onCreate runs, and Assembly.assemble builds the
 * launching intent.
 */
package net.braretro.androidvpn.modules.countries.doublevpn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.models.ServerModel;
import net.braretro.androidvpn.di.SelectDoubleVPNServerModule;
import net.braretro.androidvpn.modules.BaseActivity;
import net.braretro.androidvpn.modules.countries.CountriesActivity;
import net.braretro.androidvpn.utils.AndroidUtils;

public class SelectDoubleVPNServerActivity extends BaseActivity
        implements SelectDoubleVPNServerContract.View {


    // MARK: - Constants
    public static String IN_SERVER_ID = "IN_SERVER_ID";


    // MARK: - Members
    private RecyclerView recyclerView;
    private SelectDoubleVPNServerAdapter adapter;
    private SelectDoubleVPNServerContract.Presenter presenter;
    /**
     * A row tap returns the server under CountriesActivity.SERVER with RESULT_OK and closes the
     * screen.
     */
    private final SelectDoubleVPNServerAdapter.OnClickListener onServerClickListener
            = new SelectDoubleVPNServerAdapter.OnClickListener() {

        @Override
        public void onClick(ServerModel item) {
            Intent intent = new Intent();
            intent.putExtra(CountriesActivity.SERVER, item);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onFavoriteClick(ServerModel item) {}
    };
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only the left_button id closes the screen. Other views with this listener do
            // nothing.
            if (R.id.left_button == view.getId()) {
                finish();
            }
        }
    };


    // MARK: - Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_double_vpn_activity);
        // The view is bound before prepareUI starts loading, so the presenter has somewhere to
        // deliver the list.
        presenter.bindView(this);
        prepareUI();
    }


    // MARK: - Init UI Methods
    private void prepareUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(AndroidUtils.getString(R.string.select_server_title));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Bundle extras = getIntent().getExtras();
        // getExtras is non-null only if the intent carried extras, as one built by Assembly does.
        // A missing key reads as 0, not -1.
        int inServerId = extras.getInt(IN_SERVER_ID);
        presenter.onUpdateList(inServerId);
    }


    // MARK: - DI
    @Override
    protected void initDI() {
        SelectDoubleVPNServerModule.inject(this);
    }

    @Override
    protected void destroyDI() {
        // Unbinding here makes the presenter drop any list that arrives after the screen is gone.
        presenter.unbindView();
    }


    // MARK: - Mutations
    public void setPresenter(SelectDoubleVPNServerContract.Presenter presenter) {
        this.presenter = presenter;
    }


    // MARK: - Methods
    @Override
    public void showServerList(List<ServerModel> serverList) {
        // A new adapter is built for every list, so any earlier filter state goes with the old
        // adapter. Passing false hides the star buttons.
        adapter = new SelectDoubleVPNServerAdapter(serverList, onServerClickListener, false);
        recyclerView.setAdapter(adapter);
    }


    // MARK: - Overrides
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        EditText searchEditText = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));
        searchView.setQueryHint(getString(R.string.select_server_search_title));
        // Opens the search field at once, then clears its focus so the field is shown but not
        // active.
        searchItem.expandActionView();
        searchView.clearFocus();
        searchEditText.setBackgroundResource(R.drawable.background_search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters the full list again, and an empty query restores it.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search view brings back the unfiltered list.
                adapter.getFilter().reset();
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The search starts expanded, so collapsing it is treated as back and leaves the
                // screen.
                onBackPressed();
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // MARK: - Assembly
    /**
     * <p><b>This class for show current screen and create activity</b></p>
     */
    public static final class Assembly {

        /**
         * <p><b>This method for show activity current screen and create activity</b></p>
         * @param context         - context
         * @param inServerId      - inServerId - start server id
         * @return                - Intent
         */
        public static Intent assemble(Context context, int inServerId) {
            // The id is read back in prepareUI under the same key.
            Intent intent = new Intent(context, SelectDoubleVPNServerActivity.class);
            intent.putExtra(IN_SERVER_ID, inServerId);
            return intent;
        }
    }
}
