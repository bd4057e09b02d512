/*
 * Base fragment for button modules: it turns a module type into an icon placement, builds a list
 * of actions when the style calls for one, and carries out the chosen action. initFragment sets
 * buttonPlacement and the actions list once the base setup succeeds. onResult gathers email, phone
 * and web values into contactData as properties arrive, and performAction later reads contactData
 * to dial, browse, send email, start a custom intent or ask the host MabActivity to open a screen.
 * launchScreen and loadItem check the database and hand screens or modules to the host activity
 * through its listener interfaces, and applyIconToButton sizes and places the icon once the button
 * has been laid out.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import java.util.ArrayList;

abstract public class ButtonActionsModule extends BaseModuleFragment {

    /**
     * Action names, matched by index with the mab_module_intent_targets resource array when the
     * action list is built; actionNameAt reads this array with a bound check.
     */
    protected static final String[] actionNames = { "", "", "", "", "", "", "",
            "", "", };
    /**
     * Names that mark an action as special, tested by isReservedName with an exact string match.
     */
    protected static final String[] reservedNames = { "", "", "", "", "",
            "", };
    /**
     * Contact values filled in by onResult; while it is null, performAction uses an empty string
     * for each field.
     */
    ContactAction contactData = null;
    /**
     * Stays null unless initFragment runs with style kind 3 or 4.
     */
    ArrayList<ActionItem> actions = null;
    ActionItem selectedAction = null;
    // General variables
    int buttonPlacement = 3; // 1: Left, 2: Top, 3: Covered by orientation

    @Override
    public boolean isCloseable() {
        return false;
    }

    /**
     * Work out where the icon goes from the module type and set up the
     * action list.
     */
    @Override
    public boolean initFragment() {
        if (super.initFragment()) {
            // Module types 20, 22, 26 and 105 follow the orientation, 43, 45, 103 and 113 put the
            // icon on the left, and 44, 46, 104 and 112 put it on top; any other type keeps the
            // current value, which starts at 3.
            switch (moduleType) {
                case 20:
                case 22:
                case 26:
                case 105:
                    buttonPlacement = 3;
                    break;
                case 43:
                case 45:
                case 103:
                case 113:
                    buttonPlacement = 1;
                    break;
                case 44:
                case 46:
                case 104:
                case 112:
                    buttonPlacement = 2;
                    break;
                default:
                    break;
            }
            // Setup our action names
            if (styleKind == 3
                || styleKind == 4) {
                // The name at index i pairs with the resource entry at index i, so the resource
                // array needs at least as many entries as actionNames or the loop throws
                // ArrayIndexOutOfBoundsException. The resource entry goes in as the label and the
                // name as the target, and whether the name is in reservedNames sets isSpecial.
                actions = new ArrayList<>();
                String[] intentTargets = getResources().getStringArray(R.array.mab_module_intent_targets);
                for (int actionIndex = 0; actionIndex < actionNames.length; actionIndex++) {
                    actions.add(new ActionItem(
                            intentTargets[actionIndex],
                            actionNames[actionIndex],
                            isReservedName(actionNames[actionIndex])
                    ));
                }
            }
            // Returns true only when the base setup succeeded; a false base result skips the
            // placement and action setup entirely.
            return true;
        }
        return false;
    }

    /**
     * Use activity to launch a screen
     */
    void launchScreen(int viewLinkId) {
        // Zero means no screen is linked, so the user only gets a toast.
        if (viewLinkId == 0) {
            DialogUtils.showShortToast(getActivity(),
                    getResources().getString(R.string.mab_screen_launch_not_set));
        } else {
            // If the host activity doesn't implement ValueListener, nothing happens and no message
            // is shown.
            if (getActivity() instanceof BaseModuleFragment.ValueListener) {
                // Get the screen record from the db
                ListDatabase listDb = new ListDatabase(getActivity());
                // The database stays open only for the two lookups and is closed before any toast
                // or callback.
                AppUtils.openDatabase(listDb, null, null);
                String viewLink = listDb.getScreenLayout(viewLinkId);
                // Reads a boolean property of the screen, which blocks the launch only when the
                // user also fails the transition check below.
                boolean restricted = listDb.getPropertyBoolean(viewLinkId, null,
                        168,
                        2);
                // A restricted screen stays blocked only when MabUser refuses the transition for
                // this user; in every other case the flag is cleared, so an unrestricted screen
                // opens whatever the user's rights.
                if (restricted && !MabUser.isAllowedTransition(userId, 0)) {
                    // If user cannot read list they can't open screen
                    restricted = true;
                } else {
                    restricted = false;
                }
                listDb.closeDatabase();
                // Now act on it
                if (restricted) {
                    DialogUtils.showShortToast(
                            getActivity(),
                            getResources().getString(
                                    R.string.mab_screen_launch_not_allowed));
                } else {
                    // A screen id with no stored layout, null or empty, is reported to the user
                    // rather than passed on.
                    if (viewLink == null || viewLink.equals("")) {
                        DialogUtils.showShortToast(
                                getActivity(),
                                getResources().getString(
                                        R.string.mab_screen_launch_not_exist));
                    } else {
                        // Send the message to the activity
                        ((BaseModuleFragment.ValueListener) getActivity()).onValue(
                                viewLinkId, viewLink);
                    }
                }
            }
        }
    }

    /**
     * Ask the host activity to load the selected module
     */
    void loadItem(ModuleRecord selected, boolean changeObject) {
        // Module type -1 marks an unset module. This check comes first, so a null selection never
        // reaches the screen-id test.
        if (selected == null || selected.getModuleType() == -1) {
            DialogUtils.showShortToast(getActivity(), getResources()
                    .getString(R.string.mab_module_load_not_set));
        } else if (!changeObject && selected.getScreenId() == 0) {
            // Without changeObject the module needs a screen position, and screen id 0 means it
            // has none.
            DialogUtils.showShortToast(getActivity(), getResources()
                    .getString(R.string.mab_module_load_position_not_set));
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseModuleFragment.SelectionListener) {
                // For a group, the module type is replaced by the id that findModuleIdForGroup
                // returns for the group index and screen, narrowed to int; a result of -1 leaves
                // the type unchanged.
                if (selected.isGroup()) {
                    int aGroupIndex = selected.getGroupIndex();
                    ListDatabase listDb = new ListDatabase(getActivity());
                    AppUtils.openDatabase(listDb, null, null);
                    long slot = findModuleIdForGroup(aGroupIndex, listDb,
                            selected.getScreenId());
                    if (slot != -1) {
                        selected.setModuleType((int) slot);
                    }
                    listDb.closeDatabase();
                }
                if (selected.getModuleType() != -1) {
                    ((BaseModuleFragment.SelectionListener) activity).onSelected(selected, changeObject, null,
                            null, -1, null, null);
                }
            }
        }
    }

    /**
     * Carry out action set for button.
     */
    void performAction(ActionItem selectedAction) {
		// A null action does nothing.
		if (selectedAction != null) {
			// Special actions are matched by their target string against a fixed set of branches,
			// while custom actions below use the target as an intent action string.
			if (selectedAction.isSpecial) {
				// Now process the contact action
				if (selectedAction.target.equals("")) {
					// Each MabActivity call happens only when the host is a MabActivity; otherwise
					// the branch does nothing.
					if (getActivity() instanceof MabActivity) {
						((MabActivity) getActivity())
								.publishAndOpen(1, false);
					}
				} else if (selectedAction.target.equals("")) {
					if (getActivity() instanceof MabActivity) {
						((MabActivity) getActivity()).openUserManagement();
					}
				} else if (selectedAction.target.equals("")) {
					if (getActivity() instanceof MabActivity) {
						((MabActivity) getActivity()).openPublish();
					}
				} else if (selectedAction.target.equals("")) {
					// The recipient is an empty string when no contact data has arrived. The
					// subject is the resource subject line followed by getEmailBody, which returns
					// the module name.
					AppUtils.sendEmail(appContext, contactData != null ? contactData
							.getEmail() : "", appContext.getResources().getString(
							R.string.mab_ad_unit_email_subject_line)
							+ ""
							+ getEmailBody() + "","");
				} else if (selectedAction.target.equals("")) {
					// The phone value passes through formatValue with argument 2 before it is
					// parsed into the dial URI.
					String phoneNum = ContactAction.formatValue(
							contactData != null ? contactData.getPhone() : "",
							2);
					Uri number = null;
					// From API 16, normalizeScheme lowercases only the URI scheme; older devices
					// lowercase the whole string instead.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						// Available in SDK API 16 and above
						number = Uri.parse(phoneNum).normalizeScheme();
					} else {
						number = Uri.parse(phoneNum.toLowerCase());
					}
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(number);
					// The dial intent is wrapped in a chooser and started only when some activity
					// can handle it; otherwise a fixed toast is shown.
					if (DialogUtils.isIntentHandled(appContext, intent)) {
						appContext.startActivity(Intent.createChooser(intent,""));
					} else {
						DialogUtils.showShortToast(appContext,
								"Can't make a phone call on this device");
					}
				} else if (selectedAction.target.equals("")) {
					// Same formatting and scheme steps as the phone branch, with formatValue
					// argument 1; if no activity can handle the view intent, it is dropped without
					// a message.
					String url = ContactAction.formatValue(contactData != null ? contactData.getUrl() : "",
							1);
					Uri uri = null;
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						// Available in SDK API 16 and above
						uri = Uri.parse(url).normalizeScheme();
					} else {
						uri = Uri.parse(url.toLowerCase());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if (DialogUtils.isIntentHandled(appContext, intent)) {
						appContext.startActivity(intent);
					}
				}
			} else {
				// If none of the above, then this is a custom item.
				// Here we use the selected action as the target.
				Intent intent = new Intent(selectedAction.target);
				// Started from the activity rather than appContext so that the fade transition can
				// be applied straight after; an intent nothing can handle is ignored.
				if (DialogUtils.isIntentHandled(getActivity(), intent)) {
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.fade_in, R.anim.fade_out);
				}
			}
		}
	}

    /** The text after the enquiry subject of an email: the module's title. */
    String getEmailBody() {
        return moduleName;
    }

    /**
     * The properties are loaded: the buttons are shown for the contact data they hold and spaced.
     */
    @Override
    public void onPrepare() {
        // The base preparation runs first, then the two hooks below.
        super.onPrepare();
        updateBackgroundVisibility();
        layoutButtonMargins();
    }

    /**
     * Empty here, so onPrepare adds nothing unless a subclass overrides it.
     */
    void updateBackgroundVisibility() {
    }

    void layoutButtonMargins() {
    }

    /**
     * An index past the end gives an empty string; a negative index still throws.
     */
    static String actionNameAt(int idx) {
        if (idx < actionNames.length) {
            return actionNames[idx];
        } else {
            return "";
        }
    }

    /**
     * Linear scan over reservedNames; a null name throws NullPointerException at equals.
     */
    static boolean isReservedName(String name) {
        for (String reservedName : reservedNames) {
            if (name.equals(reservedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assign incoming strings to the contact action object
     */
    @Override
    public void onResult(int sourceElem, String data) {
        // Load the data into the contact action.
        super.onResult(sourceElem, data);
        // Codes 203, 204 and 131 carry the email, phone and URL. The first of them to arrive
        // creates contactData with first argument 3, 2 or 1 and only that field set; later ones
        // fill the other fields on the same object.
        switch (sourceElem) {
            case 203:
                if (contactData == null) {
                    contactData = new ContactAction(3, null, null, data, 0);
                } else {
                    contactData.setEmail(data);
                }
                break;
            case 204:
                if (contactData == null) {
                    contactData = new ContactAction(2, null, data, null, 0);
                } else {
                    contactData.setPhone(data);
                }
                break;
            case 131:
                if (contactData == null) {
                    contactData = new ContactAction(1, data, null, null, 0);
                } else {
                    contactData.setUrl(data);
                }
                break;
            default:
                break;
        }
    }

    // Scale the icon and place it on the button according to buttonPlacement
    void applyIconToButton(Button button, Drawable icon,
			ViewTreeObserver.OnGlobalLayoutListener iconShifter) {
		// The icon side is the smaller button dimension divided by 2.5, capped at 80. A 300 by 150
		// button gives 60, while a 400 by 300 button gives 120, which is capped to 80. A button
		// that hasn't been laid out yet has zero size and gives 0.
		int scaledSide = (int)Math.min(80, Math.min(button.getWidth(), button.getHeight()) / 2.5);
		icon.setBounds(0, 0, scaledSide, scaledSide);
		// Placement 3 uses the left edge in portrait and the top in other orientations; any other
		// value leaves the button's drawables untouched.
		switch (buttonPlacement) {
			case 1: // Left
				button.setCompoundDrawables(icon, null, null, null);
				break;
			case 2: // Top
				button.setCompoundDrawables(null, icon, null, null);
				break;
			case 3:
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					button.setCompoundDrawables(icon, null, null, null);
				} else {
					button.setCompoundDrawables(null, icon, null, null);
				}
				break;
		}
		// Remove iconShifter listener
		if (Build.VERSION.SDK_INT < 16) {
			button.getViewTreeObserver()
					.removeGlobalOnLayoutListener(iconShifter);
		} else {
			button.getViewTreeObserver()
					.removeOnGlobalLayoutListener(iconShifter);
		}
	}

    /**
     * One button action: performAction uses target either in its special branches or as an intent
     * action string, depending on isSpecial.
     */
    class ActionItem {
        String label;
        String target;
        boolean isSpecial;

        public ActionItem(String label, String target, boolean isSpecial) {
            this.label = label;
            this.target = target;
            this.isSpecial = isSpecial;
        }
    }

}
