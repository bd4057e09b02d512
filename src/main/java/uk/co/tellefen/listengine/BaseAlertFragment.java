/*
 * Builds an alert panel in code: a vertical LinearLayout with primaryView, which setMessage fills,
 * and secondaryView, hidden at first. A tap on the panel swaps the view that getPrimaryView
 * returns for the other, but only when a subclass makes isToggleable return true. The views exist
 * only after onCreateView, so setMessage and the getters give usable views only after it.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Base of the alert fragments: a message in primaryView, and a secondaryView that a toggleable
 * alert swaps with it on a tap. Subclasses show the alert through showDialog.
 */
public abstract class BaseAlertFragment extends Fragment {

	protected TextView primaryView;
	protected TextView secondaryView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		primaryView = new TextView(getActivity());
		secondaryView = new TextView(getActivity());
		// Starts hidden, so only the message shows until a toggleable alert is tapped.
		secondaryView.setVisibility(View.GONE);
		layout.addView(primaryView);
		layout.addView(secondaryView);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isToggleable()) {
					// With the base getPrimaryView, which always returns primaryView, a tap hides
					// primaryView and shows secondaryView, and later taps do the same again.
					View shown = getPrimaryView();
					View other = shown == primaryView ? secondaryView : primaryView;
					shown.setVisibility(View.GONE);
					other.setVisibility(View.VISIBLE);
				}
			}
		});
		return layout;
	}

	void setMessage(String text) {
		// primaryView is null until onCreateView has run.
		primaryView.setText(text);
	}

	/** The view showing now. */
	View getPrimaryView() {
		return primaryView;
	}

	View getSecondaryView() {
		return secondaryView;
	}

	boolean isToggleable() {
		return false;
	}

	abstract void showDialog(String id, String text);
}
