/*
 * A dialog that lists my company's members and hands the tapped member to the hosting activity
 * through GenericItemSelectionListener.
 */
package co.fenlafen.android.groups;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.fenlafen.android.R;
import co.fenlafen.android.model.User;
import co.fenlafen.android.service.Services;
import co.fenlafen.android.util.GenericItemSelectionListener;

/** Picks one of my company's members: the activity's onGenericItemSelected gets the User. */
public class SelectableMembersFragment extends DialogFragment {

    public static SelectableMembersFragment newInstance() {
        return new SelectableMembersFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayAdapter<User> members = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // The list starts empty and is filled when the service delivers the members;
        // ArrayAdapter.addAll then refreshes the visible list.
        Services.get().getUserService().listCompanyMembers(members::addAll);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.lbl_post_for)
                .setAdapter(members, (dialog, which) ->
                        ((GenericItemSelectionListener) requireActivity()).onGenericItemSelected(members.getItem(which)))
                .create();
    }
}
