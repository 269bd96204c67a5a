/*
 * Builds the RecyclerView rows for the settings list from a fixed list of models. getItemViewType
 * returns each model's Type ordinal, onCreateViewHolder inflates the checkbox or list layout for
 * that number, and onBindViewHolder fills the shared title before a kind-specific bind. Checkbox
 * rows toggle on a tap anywhere in the row; list rows open a single-choice dialog of protocols or
 * languages. Each change is shown in the row and reported through OnClickListener; list choices
 * are also written into the model.
 */
package net.braretro.androidvpn.modules.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

import net.braretro.androidvpn.Constants;
import net.braretro.androidvpn.R;
import net.braretro.androidvpn.data.models.settings.CheckBoxSettingsModel;
import net.braretro.androidvpn.data.models.settings.ListSettingsModel;
import net.braretro.androidvpn.data.models.settings.SettingsModel;

//SettingsAdapter
public class SettingsAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Row order and content; the positions passed to the binding methods index this list.
     */
    private final List<SettingsModel> items;
    private final OnClickListener onClickListener;

    /**
     * onClickCheckBox gets the state after the toggle; onClickList gets a protocol name for the
     * protocol row and a language code for the language row.
     */
    public interface OnClickListener {
        void onClickCheckBox(SettingsModel settingsModel, boolean isChecked);
        void onClickList(SettingsModel settingsModel, String title);
    }

    public SettingsAdapter(Context context,
                           List<SettingsModel> items,
                           OnClickListener onClickListener) {
        this.context = context;
        this.items = items;
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is the ordinal returned by getItemViewType, so each Type constant maps to one
        // layout and holder class.
        if (viewType == SettingsModel.Type.CHECKBOX.ordinal()) {
            return new CheckBoxSettingsViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkbox_settings, parent, false));
        } else if (viewType == SettingsModel.Type.LIST.ordinal()) {
            return new ListSettingsViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_settings, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SettingsModel item = items.get(position);
        // Both holder classes extend SettingsViewHolder, so the title shared by every row is set
        // here before the kind-specific binding.
        SettingsViewHolder settingsViewHolder = (SettingsViewHolder) holder;

        settingsViewHolder.title.setText(item.getTitle());

        if (item.getType() == SettingsModel.Type.CHECKBOX) {
            onBindCheckBoxViewHolder((CheckBoxSettingsViewHolder) settingsViewHolder, (CheckBoxSettingsModel) item);
        } else if (item.getType() == SettingsModel.Type.LIST) {
            onBindListViewHolder((ListSettingsViewHolder) settingsViewHolder, position, (ListSettingsModel) item);
        }
    }

    private void onBindCheckBoxViewHolder(final CheckBoxSettingsViewHolder viewHolder, final CheckBoxSettingsModel item) {
        viewHolder.checkBox.setChecked(item.isChecked());

        // The whole row, not just the box, takes the tap: the current box state is read and
        // flipped, then reported, e.g. a checked box becomes unchecked and the listener gets
        // false.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = !viewHolder.checkBox.isChecked();
                viewHolder.checkBox.setChecked(isChecked);
                onClickListener.onClickCheckBox(item, isChecked);
            }
        });
    }

    private void onBindListViewHolder(final ListSettingsViewHolder viewHolder, final int position, final ListSettingsModel item) {
        if(item.getItem() == SettingsModel.Item.PROTOCOL) {
            // Dialog entries come from Constants.allProtocols; the enum ordinal found below is
            // used as an index into this list, so its order must match the Protocols enum.
            final List listDialogItems = Arrays.asList(Constants.allProtocols);

            final int selectedItem;
            // The stored title is an enum name; anything other than UDP or TCP gives -1, which
            // leaves no radio button checked in the dialog.
            if (item.getSelectedTitle().equals(Constants.Protocols.UDP.name())){
                selectedItem = Constants.Protocols.UDP.ordinal();
            } else if (item.getSelectedTitle().equals(Constants.Protocols.TCP.name())){
                selectedItem = Constants.Protocols.TCP.ordinal();
            } else {
                selectedItem = -1;
            }

            viewHolder.selectedItemTitle.setText(item.getSelectedTitle());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh dialog is built on each tap, using the selectedItem captured at bind
                    // time as the preselected entry.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                            context,
                            R.layout.select_dialog_singlechoice);
                    arrayAdapter.addAll(listDialogItems);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setSingleChoiceItems(arrayAdapter, selectedItem, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The title is written into the model before notifyItemChanged, so the
                            // rebind recomputes selectedItem from it and the next dialog
                            // preselects the new choice.
                            String title = (String) listDialogItems.get(i);
                            item.setSelectedTitle(title);
                            viewHolder.selectedItemTitle.setText(title);
                            onClickListener.onClickList(item, title);
                            notifyItemChanged(position);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        } else if (item.getItem() == SettingsModel.Item.LANGUAGE) {
            // Display names come from allLanguages and codes from allLanguagesCode; both are
            // indexed by the Languages ordinal, so the two arrays and the enum must keep one
            // order.
            final List listDialogItems = Arrays.asList(Constants.allLanguages);

            final int selectedItem;
            // The title is a language code, matched against the codes; an unmatched code gives -1,
            // so no choice is preselected and the row shows the code itself.
            if (item.getSelectedTitle().equals(Constants.Languages.ENGLISH.getIsoCode())) {
                selectedItem = Constants.Languages.ENGLISH.ordinal();
            } else if (item.getSelectedTitle().equals(Constants.Languages.RUSSIAN.getIsoCode())) {
                selectedItem = Constants.Languages.RUSSIAN.ordinal();
            } else if (item.getSelectedTitle().equals(Constants.Languages.CHINESE.getIsoCode())) {
                selectedItem = Constants.Languages.CHINESE.ordinal();
            } else if (item.getSelectedTitle().equals(Constants.Languages.UKRAINIAN.getIsoCode())) {
                selectedItem = Constants.Languages.UKRAINIAN.ordinal();
            } else if (item.getSelectedTitle().equals(Constants.Languages.SPANISH.getIsoCode())) {
                selectedItem = Constants.Languages.SPANISH.ordinal();
            } else {
                selectedItem = -1;
            }

            // A matched code shows its name, e.g. the Russian code gives selectedItem
            // RUSSIAN.ordinal() and the row shows allLanguages at that index.
            viewHolder.selectedItemTitle.setText(selectedItem != -1 ? Constants.allLanguages[selectedItem] : item.getSelectedTitle());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                            context,
                            R.layout.select_dialog_singlechoice);
                    arrayAdapter.addAll(listDialogItems);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setSingleChoiceItems(arrayAdapter, selectedItem, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The model keeps the code while the row shows the name at the same
                            // index i; the listener receives the code.
                            String langCode = Constants.allLanguagesCode[i];
                            item.setSelectedTitle(langCode);
                            viewHolder.selectedItemTitle.setText(Constants.allLanguages[i]);
                            onClickListener.onClickList(item, langCode);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the Type ordinal that onCreateViewHolder switches on.
        SettingsModel item = items.get(position);
        return item.getType().ordinal();
    }
}
