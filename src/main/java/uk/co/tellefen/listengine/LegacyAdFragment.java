/*
 * Adds open, collapse and group-reset clicks to the group chat screen. The open button notifies a
 * live CompletionListener activity, then hides itself and collapses the chat. As a ToggleListener,
 * it expands the chat and reports chatOpen as its state.
 */
package uk.co.tellefen.listengine;

import android.view.View;

@Deprecated
public class LegacyAdFragment extends GroupChatFragment implements ToggleListener {

    @Override
    public void bindListeners() {
        super.bindListeners();
        openChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (getActivity() instanceof CompletionListener) {
                        ((CompletionListener) getActivity()).onCompleted();
                    }
                }
                // The button is hidden and the chat collapsed even when the activity is finishing.
                view.setVisibility(View.GONE);
                collapseChat();
            }
        });

        selectGroupToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle and its surrounding layout both reset the group selection.
                resetGroupSelection();
            }
        });
        selectGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGroupSelection();
            }
        });
    }

    @Override
    public void onToggle() {
        expandChat();
    }

    @Override
    public boolean isToggled() {
        return chatOpen;
    }
}
