/*
 * Builds one row per MabUser for a list. Each row shows a checkbox tied to the user's pending
 * flag, the display name, the user name in the email field, and an optional role label. Checkbox
 * clicks write straight into the same list the adapter was built with.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

public class MabUserContactAdapter extends ArrayAdapter<MabUser> {
    private Context context;
    private List<MabUser> users;
    private int itemLayout;
    private Resources res;

    public MabUserContactAdapter(Context context, int layoutResourceId, List<MabUser> users) {
        super(context, layoutResourceId, users);
        this.context = context;
        this.users = users;
        this.itemLayout = layoutResourceId;
        this.res = context.getResources();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and rebound; a new row is only inflated when none is given.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(itemLayout, null);
        }

        final MabUser user = users.get(position);

        CheckBox checkBox = view.findViewById(R.id.cb_mab_user_contact_selection);
        if (checkBox != null) {
            String dn = user.getDisplayName();
            // A null display name falls back to the avatar URL as the checkbox label.
            checkBox.setText((dn == null) ? user.getAvatarUrl() : dn);
            checkBox.setChecked(user.isPending());
            // The listener is replaced on every bind, so a recycled row writes to its current
            // position and not to the one it first showed.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This changes the shared list entry; the checkbox state is read back from it
                    // on the next bind.
                    users.get(position).setPending(((CheckBox) v).isChecked());
                }
            });
        }

        TextView name = view.findViewById(R.id.tv_mab_user_contact_name);
        if (name != null) {
            name.setText(user.getDisplayName());
        }

        // Unlike the other fields, this view has no null check, so every row layout must contain
        // it.
        TextView email = view.findViewById(R.id.tv_mab_user_email);
        email.setText(user.getName());

        TextView role = view.findViewById(R.id.tv_mab_user_role);
        if (role != null) {
            // A role of -1 hides the label and clears its text, so a recycled row does not keep an
            // earlier user's role.
            if (user.getEffectiveRole() != -1) {
                role.setVisibility(View.VISIBLE);
                role.setText("("
                        + AppUtils.getRoleLabel(res, user.getEffectiveRole(), user.isAdmin())
                        + ")");
            } else {
                role.setVisibility(View.GONE);
                role.setText("");
            }
        }

        return view;
    }
}
