package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.WindowManager;

abstract public class BaseModuleFragment
		  extends BaseFragment
{
	/**
	 * Derived from moduleType in initFragment; subclasses use it to choose what a tap does.
	 */
	protected int	styleKind  = 0;		// 0 = none, 1 = switch screen, 2 = switch item,
										// 3 and 4 = run action
	boolean			reloadPending	= false;
	/** The module's title: its stored property 1. */
	String			moduleName		= "";

	public interface ValueListener
	{
		public void onValue(int field, String value);
	}

	public interface SelectionListener
	{
		public void onSelected(
				  ModuleRecord module,
				  boolean hasDefaultScreen,
				  ContactAction action,
				  String path,
				  long itemId,
				  String title,
				  String code
		);

	}

	@Override
	void onResult(int requestId, String resultValue)
	{
		super.onResult(requestId, resultValue);
		if(requestId == 1 && resultValue != null)
			moduleName = resultValue;
	}

	/**
	 * A timer of the module runs or stops: the screen is kept on while it runs.
	 */
	void setTimerActive(boolean active)
	{
		if(getActivity() == null)
			return;
		if(active)
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onReset()
	{
		reloadPending = false;
	}

	/**
	 * styleKind is only changed when super.initFragment succeeds; otherwise it keeps its previous
	 * value.
	 */
	@Override
	public boolean initFragment()
	{
		boolean res = super.initFragment();
		if(res)
		{
			switch(moduleType)
			{
				case 20:
				case 22:
				case 45:
				case 46:
				case 112:
				case 113:

					styleKind = 1; // switch screen links
					break;

				case 25:
				case 26:
				case 43:
				case 44:

					styleKind = 2; // switch item views
					break;

				case 27:
					styleKind = 3;
					break;

				case 103:
				case 104:
				case 105:

					styleKind = 4;
					break;

				default:

					styleKind = 0;
					break;
			}

		}
		return res;
	}

	@Override
	public void restoreDisplayState(Bundle state)
	{
	}

	@Override
	public boolean isCloseable()
	{
		return true;
	}

	@Override
	public boolean isScrollable()
	{
		return false;
	}

	@Override
	public void onPrepare()
	{
	}

	/**
	 * Whether the module's content can be shared.
	 */
	public boolean canShare()
	{
		return true;
	}
}
